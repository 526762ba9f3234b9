/*
 * Robolectric tests open article lists from the side menu, from an article's tag link and from the
 * search box. For each list they check the heading key, the action-bar text, the request sent to
 * the update service, and the rows against the articles data file, filtered and ordered the same
 * way. The saved-articles test fills the database directly, then removes rows through the
 * long-press confirmation dialog until the empty view shows. The helpers below read the shown
 * MainFragment and its pull-to-refresh list.
 */
package hu.selvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Heading lists, saved articles, tag list and search. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/** Titles of the stand-in's articles (stubs/data/articles.tsv) that match, newest first. */
	static List<String> expected(Predicate<String[]> p) throws Exception {
		// Skips '#' lines and splits each row on tabs. Column 0 is the article id, 1 its heading
		// type id, 5 its comma-separated tag ids and 9 its title. Comparing b to a sorts column 2
		// in descending string order.
		return Files.readAllLines(Paths.get("stubs/data/articles.tsv")).stream()
				.filter(l -> !l.startsWith("#")).map(l -> l.split("\t"))
				.filter(p).sorted((a, b) -> b[2].compareTo(a[2]))
				.map(r -> r[9]).collect(Collectors.toList());
	}

	static MainFragment shown(App app, String heading) {
		MainFragment f = (MainFragment) app.content();
		// The heading is a key, not always the shown name: saved, tag, search and front lists use
		// favorites, tags, search and primary.
		assertEquals(heading, f.heading);
		return f;
	}

	static List<String> rows(MainFragment f) {
		// The list field is a pull-to-refresh wrapper, and getRefreshableView gives the ListView
		// inside it.
		ListView lv = f.list.getRefreshableView();
		return App.titles(lv.getAdapter(), R.id.row_title, lv);
	}

	static Intent lastService(App app) {
		// The most recent intent sent to the service; this throws if none has been sent yet.
		return app.serviceIntents.get(app.serviceIntents.size() - 1);
	}

	@Test
	public void headingListsFromSideMenu() throws Exception {
		App app = App.start();
		// entries, names and typeIds are parallel arrays, so index i describes one menu entry in
		// all three.
		int[] entries = { R.id.menu_aktualis, R.id.menu_celeb, R.id.menu_sport, R.id.menu_eletmod,
				R.id.menu_velemeny, R.id.menu_friss };
		String[] names = { "Aktuális", "Celeb", "Sport", "Életmód", "Vélemény", "Friss cikkek" };
		String[] typeIds = { "49", "50", "52", "53", "100", "99999" };
		for (int i = 0; i < entries.length; i++) {
			app.menu(entries[i]);
			MainFragment f = shown(app, names[i]);
			assertEquals(names[i], app.actionBarText());
			Intent u = lastService(app);
			// Each entry asks the service for a refresh of its heading, so the function and
			// heading extras are checked per entry.
			assertEquals("doMainPageRefresh", u.getStringExtra("function"));
			assertEquals(names[i], u.getStringExtra("heading"));
			String id = typeIds[i];
			// Friss cikkek (99999) holds every article; the others only their heading's, newest first.
			assertEquals(names[i], expected(r -> id.equals("99999") || r[1].equals(id)), rows(f));
			assertEquals(View.VISIBLE, f.list.getVisibility());
		}
	}

	@Test
	public void savedArticlesShowAndLongPressRemoves() throws Exception {
		App app = App.start();
		app.menu(R.id.tv_bookmark);
		MainFragment f = shown(app, "favorites");
		assertEquals("Elmentett cikkek", app.actionBarText());
		// With nothing saved, the empty message replaces the list.
		assertEquals(View.VISIBLE, f.nofavorites.getVisibility());
		assertEquals(View.GONE, f.list.getVisibility());

		DatabaseHelper db = DatabaseHelper.getHelper(app.activity);
		// Each id is toggled once, so both articles become saved.
		db.toggleFavorite(1003);
		db.toggleFavorite(1011);
		// Opening the menu entry again refreshes the count in the menu label, here 2.
		app.menu(R.id.tv_bookmark);
		assertEquals("Elmentett cikkek (2)",
				((TextView) app.activity.findViewById(R.id.tv_bookmark)).getText().toString());
		f = shown(app, "favorites");
		List<String> saved = expected(r -> r[0].equals("1003") || r[0].equals("1011"));
		assertEquals(2, saved.size());
		assertEquals(saved, rows(f));
		assertEquals(View.GONE, f.nofavorites.getVisibility());

		longPressAnswer(app, f, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(saved, rows(f));
		longPressAnswer(app, f, DialogInterface.BUTTON_POSITIVE);
		// The positive answer removed the first row, leaving only the second saved title.
		assertEquals(saved.subList(1, 2), rows(f));
		longPressAnswer(app, f, DialogInterface.BUTTON_POSITIVE);
		// Deleting the last row switches back to the empty message and leaves no favorites in the
		// database.
		assertEquals(View.VISIBLE, f.nofavorites.getVisibility());
		assertEquals(View.GONE, f.list.getVisibility());
		assertEquals(0, db.getFavoritesCount());
	}

	/** Long-presses the first row and answers the CommonDialog question. */
	static void longPressAnswer(App app, MainFragment f, int button) {
		ListView lv = f.list.getRefreshableView();
		// The listener is called directly with a null view, so it must not rely on the view.
		// Position 1 is the first article row, as the front list's position 1 being article 1011
		// also shows.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, lv.getItemIdAtPosition(1));
		app.settle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Biztos törölni akarod?", shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		app.settle();
	}

	@Test
	public void articleTagLinkOpensTagList() throws Exception {
		App app = App.start();
		ListView front = ((MainFragment) app.content()).list.getRefreshableView();
		assertEquals(1011, front.getItemIdAtPosition(1));
		// Opening article 1011 loads its body into the WebView, and the tag links are read from
		// that body.
		front.performItemClick(null, 1, 1011);
		app.settle();
		tagLink(app, 201);

		MainFragment f = shown(app, "tags");
		Intent u = lastService(app);
		assertEquals("doTag", u.getStringExtra("function"));
		// The tag goes as a long extra; 0 is only the default used when the extra is missing.
		assertEquals(201, u.getLongExtra("tag", 0));
		assertEquals("Címke: Budapes...", app.actionBarText());
		assertEquals(expected(r -> Arrays.asList(r[5].split(",")).contains("201")), rows(f));
		assertEquals(View.VISIBLE, f.list.getVisibility());
		assertEquals(View.GONE, f.progress.getVisibility());

		// a tag name with a percent sign
		app.activity.onBackPressed();
		app.settle();
		tagLink(app, 206);
		assertEquals(206, shown(app, "tags").tag);
		// The tag name contains a percent sign, which has to reach the title unchanged after the
		// href is handled.
		assertEquals("Címke: Áfa 27%", app.actionBarText());
	}

	/** Follows the article page's link of tag id. */
	static void tagLink(App app, long id) {
		WebView body = ((ArticleFragment) app.content()).body;
		// Tag links have the form [TAG_<id>_TAGNAME_...]. The group takes the whole href up to the
		// closing quote, from the HTML last passed to loadDataWithBaseURL.
		Matcher m = Pattern.compile("href=\"(\\[TAG_" + id + "_TAGNAME_[^\"]*)\"")
				.matcher(shadowOf(body).getLastLoadDataWithBaseURL().data);
		assertTrue(m.find());
		// Handing the href to the WebViewClient has the same effect as a tap on that link.
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, m.group(1));
		app.settle();
	}

	static void search(App app, String term) {
		// The search field and its button are in the side menu, so the menu is opened and settled
		// first.
		app.activity.menu.showMenu();
		app.settle();
		((EditText) app.activity.findViewById(R.id.menu_search)).setText(term);
		app.menu(R.id.menu_search_go);
	}

	@Test
	public void searchFromSideMenu() throws Exception {
		App app = App.start();
		// A term made only of spaces starts no search, and the front list stays shown.
		search(app, "   ");
		shown(app, "primary");

		search(app, "tavaszi");
		MainFragment f = shown(app, "search");
		assertEquals("Keresés: tavaszi", app.actionBarText());
		Intent u = lastService(app);
		assertEquals("doSearch", u.getStringExtra("function"));
		assertEquals("tavaszi", u.getStringExtra("search"));
		assertEquals(expected(r -> Arrays.asList("1004", "1007", "1012").contains(r[0])), rows(f));
		assertEquals(View.VISIBLE, f.list.getVisibility());
		assertEquals(View.GONE, f.notFound.getVisibility());

		search(app, "nincsilyenszo");
		f = shown(app, "search");
		// Long terms are cut in the title: the 13-letter term keeps 7 letters plus "...", while
		// the 7-letter tavaszi shows whole.
		assertEquals("Keresés: nincsil...", app.actionBarText());
		// No hits shows the not-found view and hides both the list and the progress view.
		assertEquals(View.VISIBLE, f.notFound.getVisibility());
		assertEquals(View.GONE, f.list.getVisibility());
		assertEquals(View.GONE, f.progress.getVisibility());
	}
}
