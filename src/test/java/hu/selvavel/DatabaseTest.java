/*
 * Checks DatabaseHelper directly against Robolectric's SQLite, without starting the activity.
 * setUp clears the helper singleton, so each test's first getHelper builds a new helper that
 * creates or upgrades that test's database. Tests call the helper's insert, query and upgrade
 * methods and read results back through raw SQL with one.
 */
package hu.selvavel;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		App.resetDatabase();
	}

	/**
	 * Returns column 0 of the first row as a string, so counts compare as "1". The result of
	 * moveToFirst is not checked, so the query must return a row.
	 */
	static String one(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	@Test
	public void createSeedsHeadingsAndGalleryTypes() {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		assertEquals(1, helper.getHeadingId("primary"));
		assertEquals(52, helper.getHeadingId("Sport"));
		assertEquals(99999, helper.getHeadingId("Friss cikkek"));
		// Gallery types are seeded at creation together with the fixed heading ids.
		assertEquals("Cikk galéria", one(helper.getReadableDatabase(), "SELECT name FROM gallerytypes WHERE _id = 2"));
	}

	@Test
	public void upgradeFromVersion1AddsGrapFlagInPlace() {
		// A version-1 database is built by hand under the helper's file name "db" without
		// grap_flag, so getHelper must upgrade it rather than create it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("db"), null);
		old.execSQL("CREATE TABLE articles (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, favorite INTEGER, activeFrom TEXT)");
		old.execSQL("INSERT INTO articles (_id, title) VALUES (7, 'Régi cikk')");
		old.setVersion(1);
		old.close();

		SQLiteDatabase db = DatabaseHelper.getHelper(context).getReadableDatabase();
		assertEquals("Régi cikk", one(db, "SELECT title FROM articles WHERE _id = 7"));
		// The old row keeps its data and gets "no_grap" in the added column, which shows the
		// version-1 step alters the table in place.
		assertEquals("no_grap", one(db, "SELECT grap_flag FROM articles WHERE _id = 7"));
	}

	@Test
	public void otherUpgradesKeepOnlySavedArticles() {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		helper.insertArticle(1, "2024-03-04 07:15:00", 0, "Író", "<p>Mentett</p>", "Lead", "Mentett cikk", "/a/1");
		helper.insertArticle(2, "2024-03-04 08:15:00", 0, "Író", "<p>Más</p>", "Lead", "Másik cikk", "/a/2");
		helper.toggleFavorite(1);
		ContentValues cv = new ContentValues();
		cv.put("name", "Tag");
		db.insert("labels", null, cv);

		// Any other version pair takes the rebuild path: only saved articles survive, labels are
		// emptied, and the heading seed is back.
		helper.onUpgrade(db, 3, 2);

		assertEquals("1", one(db, "SELECT count(*) FROM articles"));
		assertEquals("Mentett cikk", one(db, "SELECT title FROM articles WHERE favorite = 1"));
		assertEquals("0", one(db, "SELECT count(*) FROM labels"));
		assertEquals(1, helper.getHeadingId("primary"));
	}

	@Test
	public void articleReadsKeepTheirFirstRow() {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		// The last argument of insertGallery links gallery 301 to article 5, which is why
		// Article(5).galleries finds it.
		helper.insertArticle(5, "2024-03-04 07:15:00", 1, 0, 1, 0, "Lead", "kep550", "kep150", "Egyetlen", "Sport");
		helper.insertGallery(301, "galeria550", "", "", "Árvíz", 5);
		assertEquals("galeria550", helper.new Article(5).galleries.get("Árvíz"));
		DatabaseHelper.Article any = helper.new Article();
		// With a gallery linked, each read still returns article 5 once, not once per joined row.
		assertEquals(1, any.getArticles(new long[] { 5 }).size());
		assertEquals(1, any.getArticlesByCategory("Sport").size());
		assertEquals(1, any.getArticlesByMainPage().size());
	}

	@Test
	public void galleryQueriesRunAndEmptyLinksKeepDefaults() {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		helper.insertGalleryCategory(11, "Hírek", "kep");
		helper.insertGallery(301, "kep550", "Fekete Zoltán", "/g/301", "Árvíz");
		helper.insertGalleryCategoryVsGallery(301, 11, 0);
		DatabaseHelper.Article any = helper.new Article();
		// getCategoryQuery and getGalleryByCategory return SQL strings rather than cursors, so
		// they are run here through one.
		assertEquals("11", one(db, any.getCategoryQuery()));
		assertEquals("301", one(db, any.getGalleryByCategory(11)));

		// nothing linked yet: the defaults, not a crash
		assertEquals("0", helper.getPosGCategory(12));
		assertEquals("2050-12-31", helper.getPosHeading(50));
		assertEquals("2050-12-31", helper.getPosTag(205));

		// a link whose article row is already gone is cleaned up too
		helper.insertArticle(7, "2024-03-04 07:15:00", 0, 0, 0, 0, "Lead", "kep550", "kep150", "Friss", "Friss cikkek");
		// removeArticles(false) deletes the article row but leaves its heading link, which
		// cleanNextArticle must then remove.
		helper.removeArticles(false);
		helper.cleanNextArticle(7, 99999);
		assertEquals("0", one(db, "SELECT count(*) FROM headingsvsarticles WHERE article_id = 7"));
	}
}
