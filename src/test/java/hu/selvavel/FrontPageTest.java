/*
 * Exercises the front page and article lists through MainActivity. Data goes from the API through
 * the Updater service into SQLite, then through loaders into MainFragment's pull-to-refresh list.
 * Tests trigger refreshes through the list's refresh listener, settle, read row titles off the
 * adapter and inspect the database with q. Result broadcasts are also sent by hand to see which
 * codes reload the list.
 */
package hu.selvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Front page, pull to refresh / load more, side menu header, offline. */
@RunWith(RobolectricTestRunner.class)
public class FrontPageTest {
	/**
	 * The single big front-page title, the oldest Friss cikkek title, and the title of the row
	 * appended to the data file in the pull-down test.
	 */
	static final String BIG = "Átadták az új gyalogoshidat", OLDEST = "Új villamosmenetrend a fővárosban",
			NEW = "Esti hír a belvárosból";

	@Test
	public void frontPageComesFromApiThroughSqliteAndMarksGaps() {
		App app = App.start();
		assertEquals("Címlap", app.actionBarText());
		// The first service intent is the refresh that MainActivity.onCreate queues on a fresh
		// start.
		Intent first = app.serviceIntents.get(0);
		assertEquals("doMainPageRefresh", first.getStringExtra("function"));
		assertEquals("primary", first.getStringExtra("heading"));
		assertEquals(1, first.getIntExtra("first_run", 0));
		MainFragment f = (MainFragment) app.content();
		// Only the big item uses big_title; all other rows use row_title.
		assertEquals(Arrays.asList(BIG), titles(f, R.id.big_title));
		List<String> rows = titles(f, R.id.row_title);
		// front page positions 2..5, then "Friss cikkek" newest first: 10 from new_articles, 2 from next10
		assertEquals(Arrays.asList("Kupadöntőbe jutott a csapat", "Tetőzik a Duna Budapestnél",
				"Öt egészséges reggeli percek alatt", "Turnéra indul a népszerű énekesnő",
				"Így készülj a tavaszi maratonra"), rows.subList(0, 5));
		// 4 front-page rows plus 10 + 2 Friss cikkek rows give 16, with the oldest last.
		assertEquals(16, rows.size());
		assertEquals(OLDEST, rows.get(15));
		// homeScreenOrder sets the front-page order, with 1011 first as the big item.
		assertEquals("1011,1008,1006,1009,1003", q("SELECT _id FROM articles WHERE inHomeScreen = 1 ORDER BY homeScreenOrder"));
		assertEquals("12", q("SELECT count(*) FROM headingsvsarticles WHERE heading_id = 99999"));
		// findGap on rows 1008, 1006, 1009, 1003 (15:10, 12:40, 16:25, 09:45): spacings 2h30, -3h45,
		// 6h40 average 1h48; only the article before the 6h40 gap exceeds twice that
		assertEquals("1009", q("SELECT _id FROM articles WHERE grap_flag = 'grap'"));
	}

	@Test
	public void pullDownFetchesAMarkedGapOnceAndPullUpLoadsOlderArticles() throws Exception {
		App app = App.start();
		MainFragment f = (MainFragment) app.content();
		int n = app.serviceIntents.size();
		Path data = Paths.get("stubs", "data", "articles.tsv");
		byte[] served = Files.readAllBytes(data);
		try {
			// A newer article is appended to the data file only for this pull-down, and the
			// original bytes are written back in finally.
			Files.write(data, ("1013\t49\t2024-03-04 21:10:00\t0\t0\t\t\tKiss Anna\testi-hir\t" + NEW
					+ "\tLead.\t<p>Szöveg.</p>\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			refresher(f).onPullDownToRefresh(f.list);
			app.settle();
		} finally {
			Files.write(data, served);
		}
		// The pull-down produced two service intents: the plain refresh, then a second carrying
		// the gap article's id.
		assertEquals(2, app.serviceIntents.size() - n);
		// the plain refresh leaves before fillGap adds the gap to the same Intent
		assertFalse(app.serviceIntents.get(n).hasExtra("grap"));
		assertEquals("1009", app.serviceIntents.get(n + 1).getStringExtra("grap"));
		assertEquals(NEW, titles(f, R.id.row_title).get(4));
		// After the gap request, 1009 is marked grap_resolved and the appended article is the
		// fifth row.
		assertEquals("grap_resolved", q("SELECT grap_flag FROM articles WHERE _id = 1009"));
		n = app.serviceIntents.size();
		refresher(f).onPullDownToRefresh(f.list);
		app.settle();
		// With no gap left, a second pull-down sends only the plain refresh.
		assertEquals(1, app.serviceIntents.size() - n);
		assertFalse(app.serviceIntents.get(n).hasExtra("grap"));

		app.menu(R.id.menu_friss);
		f = (MainFragment) app.content();
		// keep only the newest page of the list
		db().execSQL("DELETE FROM headingsvsarticles WHERE heading_id = 99999 AND article_id < 1004");
		app.activity.getSupportLoaderManager().restartLoader(2, null, f);
		app.settle();
		assertEquals(10, titles(f, R.id.row_title).size());
		n = app.serviceIntents.size();
		refresher(f).onPullUpToRefresh(f.list);
		app.settle();
		// Pull-up asks for the next10 page, which brings back the three deleted older rows: 10 + 3
		// gives 13, with the oldest last.
		assertEquals("next10", app.serviceIntents.get(n).getStringExtra("mode"));
		List<String> rows = titles(f, R.id.row_title);
		assertEquals(13, rows.size());
		assertEquals(OLDEST, rows.get(12));
	}

	@Test
	public void menuHeaderShowsDateNamedayAndSavedCount() {
		App app = App.start();
		// Two articles are marked saved directly in SQLite; opening the menu makes the header show
		// the count 2.
		db().execSQL("UPDATE articles SET favorite = 1 WHERE _id IN (1008, 1011)");
		app.activity.menu.showMenu();
		app.settle();
		// The device's long date format is used, so the expected text matches under any locale.
		String today = android.text.format.DateFormat.getLongDateFormat(app.activity).format(new Date());
		assertEquals(today + " - Ádám, Éva", text(app, R.id.tv_datename));
		assertEquals("Elmentett cikkek (2)", text(app, R.id.tv_bookmark));
	}

	@Test
	public void offlineRefreshShowsSqliteAndOnlyResultZeroReloads() throws Exception {
		App app = App.start();
		MainFragment f = (MainFragment) app.content();
		// With no active network, the pull-down downloads nothing. The list reloads from SQLite,
		// so the locally changed title shows and refreshing stops.
		shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		db().execSQL("UPDATE articles SET title = 'Helyben' WHERE _id = 1011");
		// Clearing the refreshing state first makes isRefreshing reflect only what follows.
		f.list.setRefreshing(false);
		refresher(f).onPullDownToRefresh(f.list);
		app.settle();
		// nothing downloaded (the title would come back from the API); the reload shows SQLite
		assertEquals(Arrays.asList("Helyben"), titles(f, R.id.big_title));
		assertFalse(f.list.isRefreshing());

		db().execSQL("UPDATE articles SET title = 'Később' WHERE _id = 1011");
		f.list.setRefreshing(false);
		// NIO_ERROR leaves the list as it was and keeps refreshing on; OK reloads from SQLite,
		// shows the later title and stops refreshing.
		app.activity.sendBroadcast(new Intent(Updater.BROADCAST_ACTION).putExtra("result", Updater.NIO_ERROR));
		app.settle();
		assertEquals(Arrays.asList("Helyben"), titles(f, R.id.big_title));
		assertTrue(f.list.isRefreshing());
		app.activity.sendBroadcast(new Intent(Updater.BROADCAST_ACTION).putExtra("result", Updater.OK));
		app.settle();
		assertEquals(Arrays.asList("Később"), titles(f, R.id.big_title));
		assertFalse(f.list.isRefreshing());
	}

	@SuppressWarnings("unchecked")
	static PullToRefreshBase.OnRefreshListener2<ListView> refresher(MainFragment f) throws Exception {
		// The listener is a private field of the pull-to-refresh library, so it is read by
		// reflection and called directly instead of simulating a drag.
		Field l = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		l.setAccessible(true);
		return (PullToRefreshBase.OnRefreshListener2<ListView>) l.get(f.list);
	}

	static List<String> titles(MainFragment f, int id) {
		ListView lv = f.list.getRefreshableView();
		return App.titles(lv.getAdapter(), id, lv);
	}

	static String text(App app, int id) {
		return ((TextView) app.activity.findViewById(id)).getText().toString();
	}

	static SQLiteDatabase db() {
		// Uses the same helper singleton as the app, so edits made here are seen by its loaders.
		return DatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	static String q(String sql) {
		StringBuilder out = new StringBuilder();
		Cursor c = db().rawQuery(sql, null);
		while (c.moveToNext()) {
			// Joins the first column of all rows with commas; no rows give an empty string.
			out.append(out.length() > 0 ? "," : "").append(c.getString(0));
		}
		c.close();
		return out.toString();
	}
}
