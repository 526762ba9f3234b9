/*
 * Drives the article screen end to end through App. Each test starts MainActivity and opens an
 * article by tapping its list row. It then acts through the article views, the WebView's client
 * and long-click listener, and the action bar. It checks the HTML given to the WebView,
 * SharedPreferences, the database, toasts and started intents. Each action is followed by
 * app.settle, so service work, loaders and the main looper finish before asserting. One test
 * rewrites the API data file and restores it in finally.
 */
package hu.selvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.List;

/** Article page, reading settings, adult gate, saving and sharing. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
	/**
	 * Links under this base are routed inside the app; other hosts open an ACTION_VIEW intent, as
	 * articlePageRendersAndLinks checks.
	 */
	static final String BASE = "http://m.portal.example/";

	/** Taps the row of article id on the list shown. */
	static ArticleFragment open(App app, long id) {
		ListView lv = ((MainFragment) app.content()).list.getRefreshableView();
		ListAdapter a = lv.getAdapter();
		for (int p = 0; p < a.getCount(); p++) {
			// For a cursor adapter the item id is the _id column. Clicking through the ListView
			// lets the app's own item listener open the article.
			if (a.getItemId(p) == id) {
				lv.performItemClick(a.getView(p, null, lv), p, id);
				app.settle();
				return article(app, id);
			}
		}
		throw new AssertionError("no row " + id);
	}

	static ArticleFragment article(App app, long id) {
		ArticleFragment f = (ArticleFragment) app.content();
		// Fails at once if the shown fragment is a different article, for example after a prev or
		// next step.
		assertEquals(id, f.articleId);
		return f;
	}

	static String html(ArticleFragment f) {
		// The page is loaded with loadDataWithBaseURL, so the last data recorded by the shadow is
		// the full generated HTML.
		return shadowOf(f.body).getLastLoadDataWithBaseURL().data;
	}

	static void tap(App app, View v, int id) {
		v.findViewById(id).performClick();
		app.settle();
	}

	static void back(App app) {
		app.activity.onBackPressed();
		app.settle();
	}

	static void link(App app, ArticleFragment f, String url) {
		// Calls the client's shouldOverrideUrlLoading directly, since a tap on a link inside the
		// page cannot be simulated; the app's routing decides what opens.
		shadowOf(f.body).getWebViewClient().shouldOverrideUrlLoading(f.body, url);
		app.settle();
	}

	@Test
	public void articlePageRendersAndLinks() {
		App app = App.start();
		ArticleFragment f = open(app, 1006);
		// Opening the article sends an updateArticle request, which is the newest service intent
		// recorded.
		Intent update = app.serviceIntents.get(app.serviceIntents.size() - 1);
		assertEquals("updateArticle", update.getStringExtra("function"));
		assertEquals(1006, update.getLongExtra("articleid", 0));
		String h = html(f);
		// both tags of a two-tag article (the mended slip), and the related articles
		for (String s : new String[] { "Tetőzik a Duna Budapestnél", "A rakpartokat lezárták", "A Duna vízszintje",
				"2024-03-04 12:40:00", "Kiss Anna", ">Budapest<", ">Közélet<", "Új villamosmenetrend a fővárosban",
				"Átadták az új gyalogoshidat" }) {
			assertTrue(s, h.contains(s));
		}

		assertEquals("Aktuális", app.actionBarText());

		// Gallery and article links carry bracketed markers after BASE. Each opens a new screen,
		// and back returns to 1006 so the next link is followed from there.
		link(app, f, BASE + "[GALLERY_[301]]");
		assertEquals(301, ((PictureListPagerFragment) app.content()).getArguments().getLong("galleryId"));
		back(app);
		link(app, article(app, 1006), BASE + "[ARTICLE_1001]");
		assertTrue(html(article(app, 1001)).contains("Hétfőtől öt percenként"));
		back(app);
		link(app, article(app, 1006), "http://example.org/cikk");
		Intent view = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/cikk", view.getDataString());

		// neighbours in the heading: 1001 < 1006 < 1011
		tap(app, article(app, 1006).view, R.id.nextArticle);
		assertTrue(html(article(app, 1011)).contains("Az új híd"));
		// 1011 is the newest in the heading, so next only shows a toast and stays. Back then
		// returns to 1006.
		tap(app, article(app, 1011).view, R.id.nextArticle);
		assertEquals("Nincs újabb cikk.", ShadowToast.getTextOfLatestToast());
		back(app);
		tap(app, article(app, 1006).view, R.id.prevArticle);
		// Two prev steps from 1006 reach 1001, the oldest, where prev only shows a toast.
		tap(app, article(app, 1001).view, R.id.prevArticle);
		assertEquals("Nincs több cikk.", ShadowToast.getTextOfLatestToast());
	}

	static void css(ArticleFragment f, boolean large, boolean night) {
		// The generated page's CSS uses 15px text on #FFFFFF by default, and 20px on #121212 with
		// both settings on.
		assertTrue(html(f).contains(large ? "font-size: 20px" : "font-size: 15px"));
		assertTrue(html(f).contains(night ? "#121212" : "#FFFFFF"));
	}

	@Test
	public void readingSettingsAndFullScreen() {
		App app = App.start();
		ArticleFragment f = open(app, 1006);
		// Reading settings are kept as 0/1 ints in the "olvaso" preferences file. The assertions
		// use the opposite default, so a missing key fails.
		SharedPreferences olvaso = app.activity.getSharedPreferences("olvaso", 0);
		css(f, false, false);
		tap(app, f.view, R.id.fontSize);
		tap(app, f.view, R.id.nightmode);
		assertEquals(1, olvaso.getInt("text_size", 0));
		assertEquals(1, olvaso.getInt("night_mode", 0));
		css(f, true, true);
		back(app);
		// Settings chosen on 1006 must already apply to another article; turning them off writes 0
		// back.
		f = open(app, 1008); // kept for the next article
		css(f, true, true);
		tap(app, f.view, R.id.fontSize);
		tap(app, f.view, R.id.nightmode);
		assertEquals(0, olvaso.getInt("text_size", 1));
		assertEquals(0, olvaso.getInt("night_mode", 1));
		css(f, false, false);

		// WebView.performLongClick does not reach the listener under Robolectric
		View.OnLongClickListener press = shadowOf(f.body).getOnLongClickListener();
		// The first long press hides the action bar and the button row for full screen; the second
		// restores both.
		press.onLongClick(f.body);
		app.settle();
		assertFalse(app.activity.getSupportActionBar().isShowing());
		assertEquals(View.GONE, f.buttons.getVisibility());
		press.onLongClick(f.body);
		app.settle();
		assertTrue(app.activity.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, f.buttons.getVisibility());
	}

	@Test
	public void adultGate() {
		App app = App.start();
		app.menu(R.id.menu_celeb);
		ArticleFragment f = open(app, 1007);
		// Article 1007 is gated: the adult panel hides the body. im17 leaves for the Celeb list
		// without storing an age, so the gate shows again. im18 stores 18 under "age" and reveals
		// the body, and a later open skips the gate.
		assertEquals(View.VISIBLE, f.adult.getVisibility());
		assertEquals(View.GONE, f.body.getVisibility());
		tap(app, f.view, R.id.im17);
		assertEquals("Celeb", ((MainFragment) app.content()).getArguments().getString("heading"));
		f = open(app, 1007);
		assertEquals(View.VISIBLE, f.adult.getVisibility());
		tap(app, f.view, R.id.im18);
		assertEquals(18, PreferenceManager.getDefaultSharedPreferences(app.activity).getInt("age", 0));
		assertEquals(View.GONE, f.adult.getVisibility());
		assertEquals(View.VISIBLE, f.body.getVisibility());
		assertTrue(html(f).contains("Merész fotókkal"));
		back(app);
		f = open(app, 1007);
		assertEquals(View.GONE, f.adult.getVisibility());
		assertEquals(View.VISIBLE, f.body.getVisibility());
	}

	static int icon(App app) {
		View bar = app.activity.getSupportActionBar().getCustomView();
		// The resource id the drawable was created from tells the filled and light bookmark icons
		// apart.
		return shadowOf(((ImageView) bar.findViewById(R.id.bookmark_icon)).getDrawable()).getCreatedFromResId();
	}

	static void bookmark(App app, int favorite, int icon, String toast) {
		tap(app, app.activity.getSupportActionBar().getCustomView(), R.id.bookmark_icon);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(icon, icon(app));
		// A fresh Article read of 1006 checks that the stored favorite flag agrees with the toast
		// and icon.
		assertEquals(favorite, DatabaseHelper.getHelper(app.activity).new Article(1006).favorite);
	}

	@Test
	public void bookmarkToggles() {
		App app = App.start();
		open(app, 1006);
		bookmark(app, 1, R.drawable.bookmark_icon, "Cikk elmentve");
		back(app);
		open(app, 1006);
		assertEquals(R.drawable.bookmark_icon, icon(app));
		bookmark(app, 0, R.drawable.bookmark_light_icon, "Cikk törölve az elmentettek közül");
	}

	@Test
	public void shareSendsSiteLink() {
		App app = App.start();
		tap(app, open(app, 1006).view, R.id.share);
		Intent chooser = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a send intent whose text is the article's web address on the site.
		assertEquals("http://portal.example/aktualis/arviz-duna-1006", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	static int lastResult(App app) {
		List<Intent> sent = shadowOf(app.activity.getApplication()).getBroadcastIntents();
		// Result of the newest broadcast, or -1 if it has no result extra.
		return sent.get(sent.size() - 1).getIntExtra("result", -1);
	}

	@Test
	public void failedArticleFetchIsReportedAndFetchedAgain() throws Exception {
		App app = App.start();
		Path data = Paths.get("stubs/data/articles.tsv");
		byte[] all = Files.readAllBytes(data);
		FileTime modified = Files.getLastModifiedTime(data);
		// Both the bytes and the modification time of the data file are restored in finally, so
		// later tests see it unchanged even if an assertion fails.
		try {
			// the API answers "Not found" for 1011 for a while
			Files.write(data, new String(all, "UTF-8").replaceAll("(?m)^1011\t.*\n", "").getBytes("UTF-8"));
			open(app, 1011);
			// The API reply "Not found" must come back to the app as JSON_ERROR in the broadcast.
			assertEquals(Updater.JSON_ERROR, lastResult(app));
		} finally {
			Files.write(data, all);
			Files.setLastModifiedTime(data, modified);
		}
		back(app);
		// With the file restored, reopening 1011 fetches it again, so the failed fetch does not
		// stick.
		assertTrue(html(open(app, 1011)).contains("Az új híd"));
	}
}
