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
		assertEquals("Cikk galéria", one(helper.getReadableDatabase(), "SELECT name FROM gallerytypes WHERE _id = 2"));
	}

	@Test
	public void upgradeFromVersion1AddsGrapFlagInPlace() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("db"), null);
		old.execSQL("CREATE TABLE articles (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, favorite INTEGER, activeFrom TEXT)");
		old.execSQL("INSERT INTO articles (_id, title) VALUES (7, 'Régi cikk')");
		old.setVersion(1);
		old.close();

		SQLiteDatabase db = DatabaseHelper.getHelper(context).getReadableDatabase();
		assertEquals("Régi cikk", one(db, "SELECT title FROM articles WHERE _id = 7"));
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

		helper.onUpgrade(db, 3, 2);

		assertEquals("1", one(db, "SELECT count(*) FROM articles"));
		assertEquals("Mentett cikk", one(db, "SELECT title FROM articles WHERE favorite = 1"));
		assertEquals("0", one(db, "SELECT count(*) FROM labels"));
		assertEquals(1, helper.getHeadingId("primary"));
	}
}
