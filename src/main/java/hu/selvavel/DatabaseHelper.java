/*
 * Keeps a local SQLite cache of articles, headings, labels, galleries, pictures, comments,
 * related-article links, search results and a nameday string, and offers insert, upsert, delete
 * and query helpers over it. One shared helper, obtained through getHelper, opens a writable
 * database in its constructor. Every later method, including those of the inner Article and
 * PictureData classes, runs against that single handle. Link tables such as headingsvsarticles and
 * labelvsarticles join articles to headings and labels by id. Several methods return raw SQL text
 * or open cursors for the caller to run or close, and deleteArticle and the onUpgrade rebuild both
 * keep favorite articles.
 */
package hu.selvavel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this above 2 sends onUpgrade into its rebuild branch, because only the step from 1
	 * to 2 is handled in place.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "db";
	/**
	 * Shared instance handed out by getHelper; the shown code creates it once and never sets it
	 * back to null.
	 */
	private static DatabaseHelper instance = null;
	/**
	 * Assigned only after getWritableDatabase returns in the constructor. onCreate and onUpgrade
	 * run inside that call, so they must use their own db parameter instead of this field.
	 */
	private SQLiteDatabase db;
	private Context context;

	public static final String ARTICLES_TABLE = "articles";
	public static final String ARTICLES_GRAP_TABLE = "articlesgrap";
	public static final String COMMENTS_TABLE = "comments";
	public static final String GALLERIES_TABLE = "galleries";
	public static final String GALLERYTYPES_TABLE = "gallerytypes";
	public static final String GALLERYTYPESVSGALLERIES_TABLE = "gallerytypesvsgalleries";
	public static final String HEADINGS_TABLE = "headings";
	public static final String HEADINGVSARTICLES_TABLE = "headingsvsarticles";
	public static final String LABELS_TABLE = "labels";
	public static final String LABELVSARTICLES_TABLE = "labelvsarticles";
	public static final String PICTURES_TABLE = "pictures";
	public static final String SEARCH_TABLE = "search";
	public static final String RELATED_ARTICLES_TABLE = "related_articles";
	public static final String NAMEDAY_TABLE = "nameday";
	public static final String GALLERYCATEGORY_TABLE = "gallerycategory";
	public static final String GALLERYCATEGORYVSGALLERY_TABLE = "gallerycategoryvsgallery";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		// Opening here runs onCreate on a fresh install, or onUpgrade when the stored version is
		// lower, before the constructor returns.
		db = getWritableDatabase();
	}

	/**
	 * synchronized makes concurrent first calls build only one helper. The Context from the first
	 * call is the one kept, and the arguments of later calls are ignored.
	 */
	public synchronized static DatabaseHelper getHelper(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}

		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every CREATE uses IF NOT EXISTS, so a table that dropTablesIfExists did not drop keeps
		// its rows when onUpgrade calls this method again.
		db.execSQL("CREATE Table IF NOT EXISTS "
				+ ARTICLES_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "galleries_id INTEGER, headingVsArticles_id INTEGER, activeFrom TEXT, adultContent INTEGER, author TEXT, body TEXT, downloaded TEXT, favorite INTEGER, flag_type TEXT, grap_flag TEXT DEFAULT 'no_grap', homeHeadingOrder INTEGER, homeScreenOrder INTEGER, inHomeHeading INTEGER, inHomeScreen INTEGER,"
				+ "kezddatum TEXT, lastModifyBO TEXT, lead TEXT, mainPictureUrl_550 TEXT, pictureUrl_150 TEXT, seen INTEGER, title TEXT, SEOlink TEXT, newHeadingArticleHTML TEXT, newHomeArticleHTML TEXT, headingHTML TEXT);");

		db.execSQL("CREATE Table IF NOT EXISTS " + RELATED_ARTICLES_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "article_id INTEGER, related_article_id INTEGER, "
				+ "type INTEGER);");

		db.execSQL("CREATE Table IF NOT EXISTS " + COMMENTS_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "article_id INTEGER, commentBody TEXT, order_num INTEGER, "
				+ "posttime INTEGER, user TEXT);");

		db.execSQL("CREATE Table IF NOT EXISTS " + GALLERIES_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "article_id INTEGER, gallerytypeVsGalleries_id INTEGER, "
				+ "imageURL_550 TEXT, photographer TEXT, "
				+ "seoLink TEXT, title TEXT);");

		db.execSQL("CREATE Table IF NOT EXISTS " + GALLERYTYPES_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name TEXT, order_num INTEGER);");

		db.execSQL("CREATE Table IF NOT EXISTS " + GALLERYTYPESVSGALLERIES_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "gallery_id INTEGER, Gallerytype_id INTEGER, order_num INTEGER);");

		db.execSQL("CREATE Table IF NOT EXISTS " + HEADINGS_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name TEXT, order_num INTEGER);");

		db.execSQL("CREATE Table IF NOT EXISTS " + HEADINGVSARTICLES_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "article_id INTEGER, heading_id INTEGER, order_num INTEGER);");

		db.execSQL("CREATE Table IF NOT EXISTS " + LABELS_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name TEXT);");

		db.execSQL("CREATE Table IF NOT EXISTS " + LABELVSARTICLES_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "article_id INTEGER, label_id INTEGER, order_num INTEGER);");

		db.execSQL("CREATE Table IF NOT EXISTS " + PICTURES_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "gallery_id INTEGER, desc TEXT, order_num INTEGER, "
				+ "photographer TEXT, pictureUrl_900 TEXT, title TEXT);");

		// Mirrors the articles columns up to title, without grap_flag, SEOlink or the HTML
		// columns; insertSearch fills every one of these columns.
		db.execSQL("CREATE Table IF NOT EXISTS " + SEARCH_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "galleries_id INTEGER, headingVsArticles_id INTEGER, activeFrom TEXT, adultContent INTEGER, author TEXT, body TEXT, downloaded TEXT, favorite INTEGER, flag_type TEXT, homeHeadingOrder INTEGER, homeScreenOrder INTEGER, inHomeHeading INTEGER, inHomeScreen INTEGER,"
				+ "kezddatum TEXT, lastModifyBO TEXT, lead TEXT, mainPictureUrl_550 TEXT, pictureUrl_150 TEXT, seen INTEGER, title TEXT);");

		db.execSQL("CREATE Table IF NOT EXISTS " + NAMEDAY_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, nameday TEXT);");

		db.execSQL("CREATE Table IF NOT EXISTS " + GALLERYCATEGORY_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, image TEXT);");

		db.execSQL("CREATE Table IF NOT EXISTS " + GALLERYCATEGORYVSGALLERY_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + " gallery_id INTEGER, " +
				"gallerycategory_id INTEGER, " + "order_num INTEGER);");

		// Inserted without an _id, so in a just-created table this row gets _id 1, the heading
		// whose links deletePrimaryArticles clears. The other seeds fix their _id so that heading
		// ids arriving later match them; order_num runs from 0 to 6.
		db.execSQL("INSERT INTO headings(name, order_num) VALUES('primary', 0)");
		db.execSQL("INSERT INTO headings(_id, name, order_num) VALUES(49, 'Aktuális', 1)");
		db.execSQL("INSERT INTO headings(_id, name, order_num) VALUES(50, 'Celeb', 2)");
		db.execSQL("INSERT INTO headings(_id, name, order_num) VALUES(52, 'Sport', 3)");
		db.execSQL("INSERT INTO headings(_id, name, order_num) VALUES(53, 'Életmód', 4)");
		db.execSQL("INSERT INTO headings(_id, name, order_num) VALUES(100, 'Vélemény', 5)");
		db.execSQL("INSERT INTO headings(_id, name, order_num) VALUES(99999, 'Friss cikkek', 6)");

		// Seeds gallery types 1 and 2. insertGalleryType with either of these ids is rejected
		// while the seeded rows exist, unless removeGalleryTypes runs first.
		db.execSQL("INSERT INTO gallerytypes(_id, name, order_num) VALUES(1, 'Főoldal galéria', 0)");
		db.execSQL("INSERT INTO gallerytypes(_id, name, order_num) VALUES(2, 'Cikk galéria', 0)");
	}

	/**
	 * Drops fourteen tables. related_articles is not among them, so its rows outlive a rebuild,
	 * and onCreate's IF NOT EXISTS then leaves that table as it is.
	 */
	private void dropTablesIfExists(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + ARTICLES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + COMMENTS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + GALLERIES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + GALLERYTYPES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + GALLERYTYPESVSGALLERIES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + HEADINGS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + HEADINGVSARTICLES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + LABELS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + LABELVSARTICLES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + PICTURES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + SEARCH_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + NAMEDAY_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + GALLERYCATEGORY_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + GALLERYCATEGORYVSGALLERY_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Only the step from 1 to 2 is done in place: it adds grap_flag when the column is missing
		// and keeps every row.
		if (newVersion == 2 && oldVersion == 1) {
			Log.d("test-update", "database update ha 2-es verziós vagyok!!");
			// SELECT * with LIMIT 1 still reports column names on an empty table, and
			// getColumnIndex reads those names.
			Cursor c = db.rawQuery("SELECT * FROM " + ARTICLES_TABLE
					+ " LIMIT 1", null);
			// check for grap_flag column
			if (c.getColumnIndex("grap_flag") == -1) {
				Log.d("test-update-db", "alter!");
				db.execSQL("ALTER TABLE " + ARTICLES_TABLE
						+ " ADD COLUMN grap_flag TEXT DEFAULT 'no_grap'");
			}
			c.close();
		} else {
			// Any other version change rebuilds the schema. Favorites are read first through the
			// db argument, because the helper's field is not yet set while the constructor is
			// opening the database. The tables are then dropped and recreated with fresh seed
			// rows, and the favorites are inserted again.
			Log.w("Constants",
					"Upgrading database which will all old data");

			// Preserve favorite articles
			List<Article> fav = getFavouritedArticles(db);

			dropTablesIfExists(db);
			onCreate(db);

			// Insert back favorited articles
			insertArticle(fav, db);
		}
	}

	/**
	 * Method checks gap state for the given article, and updates state if its
	 * necessary.
	 * 
	 * @param id
	 * @param gap_type
	 */
	public void updateArticleGapState(long id, String gap_type) {
		// Get articles state from DB
		Cursor c = db.rawQuery("SELECT grap_flag FROM " + ARTICLES_TABLE
				+ " WHERE _id = " + id
				+ " AND grap_flag <> 'grap_resolved'", null);
		// The query matches only an existing row whose grap_flag is not 'grap_resolved', so a
		// resolved flag is never overwritten here. A NULL flag also fails the <> test and is left
		// alone. A null gap_type is bound as the text "null" by String.valueOf.
		if (c.getCount() > 0) {
			c.moveToFirst();

			// Update gap status to the given type
			db.execSQL("UPDATE " + ARTICLES_TABLE
					+ " SET grap_flag = ? WHERE _id = " + id,
					new Object[] { String.valueOf(gap_type) });
		}
		c.close();
	}

	/**
	 * Getter method to gap state of the article at the highest position.
	 * 
	 * @return Article gap status
	 */
	public Article getFirstGap() {
		// Rows are sorted by activeFrom as text, descending, so the first row holds the greatest
		// activeFrom string among the 'grap' rows. When there are none, null is returned. Only
		// _id, activeFrom and grap_flag are filled in.
		Article gap = null;
		// Getting gap info
		Cursor c = db
				.rawQuery(
						"SELECT _id, activeFrom, grap_flag  FROM "
								+ ARTICLES_TABLE
								+ " WHERE grap_flag = 'grap' ORDER BY activeFrom DESC",
						null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			gap = new Article();
			gap._id = c.getLong(0);
			gap.activeFrom = c.getString(1);
			gap.grap_flag = c.getString(2);
		}
		c.close();
		return gap;
	}

	/**
	 * Getter method to list articles with unresolved gap state.
	 * 
	 * @return list of Article
	 */
	public List<Article> getGaps() {
		// Uses the same filter and order as getFirstGap but also reads title. An empty result
		// returns an empty list, not null.
		Article gap = null;
		List<Article> articleList = new ArrayList<Article>();
		// Getting gap info
		Cursor c = db
				.rawQuery(
						"SELECT _id, activeFrom, grap_flag, title  FROM "
								+ ARTICLES_TABLE
								+ " WHERE grap_flag = 'grap' ORDER BY activeFrom DESC",
						null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				gap = new Article();
				gap._id = c.getLong(0);
				gap.activeFrom = c.getString(1);
				gap.grap_flag = c.getString(2);
				gap.title = c.getString(3);
				articleList.add(gap);
			} while (c.moveToNext());
		}
		c.close();
		return articleList;
	}

	/**
	 * Counts the articles with unresolved gap state.
	 * 
	 * @return number of articles flagged as 'grap'
	 */
	public int getUnresolvedGapCount() {
		int count = 0;
		// Getting gap info
		Cursor c = db.rawQuery("SELECT * FROM " + ARTICLES_TABLE
				+ " WHERE grap_flag = 'grap'", null);
		// The cursor's row count is the answer; it is zero when no row is flagged 'grap'.
		count = c.getCount();
		c.close();

		return count;
	}

	public void deleteHeadingVsArticles() {
		// Deletes only links whose heading_id is exactly 9999999; links to the seeded heading
		// 99999 stay.
		db.execSQL("DELETE FROM " + HEADINGVSARTICLES_TABLE
				+ " WHERE heading_id=9999999");
	}

	/**
	 * Favorites are never deleted here. Heading links go with the article, also when its row is
	 * already gone; label, gallery, comment and related rows stay.
	 */
	public void deleteArticle(long aid) {
		Cursor c = db.rawQuery("SELECT favorite FROM " + ARTICLES_TABLE
				+ " WHERE _id=" + aid, null);

		// On an empty cursor moveToFirst just returns false. The getCount check below
		// short-circuits before getInt, so a missing article row still has its heading links
		// deleted.
		c.moveToFirst();

		if (c.getCount() == 0 || c.getInt(0) != 1) {
			db.execSQL("DELETE FROM " + ARTICLES_TABLE + " WHERE _id=" + aid);
			db.execSQL("DELETE FROM " + HEADINGVSARTICLES_TABLE
					+ " WHERE article_id=" + aid);
		}
		c.close();
	}

	public void cleanNextArticle(long aid, long hid) {
		// Collects every article linked to heading hid whose id is at least aid, aid included.
		// Example: heading 52 linked to 300, 305 and 310, with aid 305, deletes 305 and 310
		// through deleteArticle, which spares favorites and their heading links.
		Cursor c = db.rawQuery("SELECT article_id FROM "
				+ HEADINGVSARTICLES_TABLE + " WHERE heading_id=" + hid
				+ " AND article_id>=" + aid, null);
		if (c.getCount() > 0) {
			c.moveToFirst();

			for (int i = 0; i < c.getCount(); i++) {
				long id = c.getLong(0);
				Log.d("DEBUG", "DELETE " + id);
				deleteArticle(id);
				c.moveToNext();
			}
		}
		c.close();
	}

	public void insertGalleryCategory(long id, String name, String image) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("name", name);
		cv.put("image", image);

		// Upsert keyed on _id: an existing category has its name and image replaced, otherwise a
		// new row is inserted under the given id.
		Cursor cursor = db.rawQuery("SELECT _id FROM " + GALLERYCATEGORY_TABLE
				+ " WHERE _id = " + id, null);
		if (cursor.getCount() > 0) {
			db.update(GALLERYCATEGORY_TABLE, cv, "_id=" + id, null);
		} else {
			db.insert(GALLERYCATEGORY_TABLE, "_id", cv);
		}
		cursor.close();
	}

	public void insertGalleryCategoryVsGallery(long gallery_id, long gallerycategory_id, int order) {
		Cursor c = db.rawQuery("SELECT _id FROM "
				+ GALLERYCATEGORYVSGALLERY_TABLE + " WHERE gallery_id = "
				+ gallery_id + " AND gallerycategory_id = "
				+ gallerycategory_id, null);
		// Inserted only when the gallery-category pair is new; an existing pair keeps its earlier
		// order_num instead of taking the new order.
		if (c.getCount() == 0) {
			ContentValues cv = new ContentValues();

			cv.put("gallery_id", gallery_id);
			cv.put("gallerycategory_id", gallerycategory_id);
			cv.put("order_num", order);

			db.insert(GALLERYCATEGORYVSGALLERY_TABLE, "_id", cv);
		}
		c.close();
	}

	/**
	 * Returns the smallest gallery_id in the category as URL-encoded text. Example: ids 12, 7 and
	 * 30 give "7". The "0" default remains if the category has no galleries or encoding throws.
	 */
	public String getPosGCategory(long categoryID) {
		String res = "0";

		Cursor c = db.rawQuery(
				"SELECT min(gallery_id) FROM gallerycategoryvsgallery "
						+ "WHERE gallerycategory_id = " + categoryID, null);

		c.moveToFirst();

		try {
			// min() over zero rows still returns one row holding NULL, so moveToFirst succeeds and
			// the isNull test is what keeps the default.
			if (!c.isNull(0)) res = URLEncoder.encode(c.getString(0), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		c.close();
		return res;
	}

	public void removeGalleryCategory() {
		db.execSQL("DELETE FROM " + GALLERYCATEGORY_TABLE);
	}

	public void removeGalleryCategoryVsGallery() {
		db.execSQL("DELETE FROM " + GALLERYCATEGORYVSGALLERY_TABLE);
	}

	public long getGalleryCategoryId(String name) {
		long returnValue = 0;
		// Looks up by exact name and returns 0 when nothing matches. getInt narrows the id to int
		// before it is widened back to long.
		Cursor c = db.rawQuery("SELECT _id FROM " + GALLERYCATEGORY_TABLE
				+ " WHERE name = ?", new String[] { String.valueOf(name) });
		Log.d("DB", "SELECT _id FROM " + GALLERYCATEGORY_TABLE
				+ " WHERE name = \"" + name + "\"");

		if (c.getCount() > 0) {
			c.moveToFirst();
			returnValue = c.getInt(0);
		}
		c.close();

		return returnValue;
	}

	public void insertArticle(long id, String title) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("title", title);

		// Upsert by _id that writes only title. On update every other column keeps its value; on
		// insert the other columns start NULL, apart from column defaults such as grap_flag
		// 'no_grap'.
		Cursor cursor = db.rawQuery("SELECT _id FROM " + ARTICLES_TABLE
				+ " WHERE _id = " + id, null);
		if (cursor.getCount() > 0) {
			db.update(ARTICLES_TABLE, cv, "_id=" + id, null);
		} else {
			db.insert(ARTICLES_TABLE, "_id", cv);
		}
		cursor.close();

		Log.d("test-DATABASEHELPER", "inserteltem egy uj article-t");
	}

	public void insertArticle(long id, String activeFrom, int adultContent,
			String author, String body, String lead, String title,
			String SEOlink) {
		Log.d("test--", "BODY: " + body);
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("activeFrom", activeFrom);
		cv.put("adultContent", adultContent);
		cv.put("author", author);
		cv.put("body", body);
		cv.put("lead", lead);
		cv.put("title", title);
		cv.put("SEOlink", SEOlink);

		// Same _id upsert with the detail columns. Heading links, home-screen fields and favorite
		// are not touched, so a favorite stays a favorite when its body is refreshed.
		Cursor cursor = db.rawQuery("SELECT _id FROM " + ARTICLES_TABLE
				+ " WHERE _id = " + id, null);
		if (cursor.getCount() > 0) {
			db.update(ARTICLES_TABLE, cv, "_id=" + id, null);
		} else {
			db.insert(ARTICLES_TABLE, "_id", cv);
		}
		cursor.close();
	}

	public void deletePrimaryArticles() {
		// Clears the links of heading 1, which in a freshly created database is the seeded
		// 'primary' heading. The article rows themselves stay.
		db.execSQL("DELETE FROM " + HEADINGVSARTICLES_TABLE
				+ " WHERE heading_id = 1");
	}

	public void insertArticle(long id, String activeFrom, int homeHeadingOrder,
			int homeScreenOrder, int inHomeHeading, int inHomeScreen,
			String lead, String mainPictureUrl_550, String pictureUrl_150,
			String title, String category) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("activeFrom", activeFrom);
		cv.put("homeHeadingOrder", homeHeadingOrder);
		// A value of -1 for homeScreenOrder or inHomeScreen leaves that column out. On update the
		// column keeps its stored value; on insert it stays NULL. Example: inHomeScreen -1 for an
		// article already stored with 1 keeps it on the home screen.
		if (homeScreenOrder != -1) {
			cv.put("homeScreenOrder", homeScreenOrder);
		}
		cv.put("inHomeHeading", inHomeHeading);
		if (inHomeScreen != -1) {
			cv.put("inHomeScreen", inHomeScreen);
		}
		cv.put("lead", lead);
		cv.put("mainPictureUrl_550", mainPictureUrl_550);
		cv.put("pictureUrl_150", pictureUrl_150);
		cv.put("title", title);

		Log.d("test-beszúrás", title + ", " + activeFrom);

		Cursor cursor = db.rawQuery("SELECT _id FROM " + ARTICLES_TABLE
				+ " WHERE _id = " + id, null);

		if (cursor.getCount() > 0) {
			db.update(ARTICLES_TABLE, cv, "_id=" + id, null);
		} else {
			db.insert(ARTICLES_TABLE, "_id", cv);
			Log.d("DEBUG", "homeScreenOrder: " + homeScreenOrder);
		}

		Log.d("DEBUG", "category: " + category);
		cursor.close();
		// The heading is found by exact name. An unknown category adds no link, but the article
		// row above is saved either way.
		cursor = db.rawQuery("SELECT _id FROM " + HEADINGS_TABLE
				+ " WHERE name = ?", new String[] { String.valueOf(category) });
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			long headingid = cursor.getLong(0);
			Log.d("DEBUG", "headingid :" + headingid);

			cv = new ContentValues();
			cv.put("article_id", id);
			cv.put("heading_id", headingid);

			cursor.close();
			cursor = db.rawQuery("SELECT _id FROM " + HEADINGVSARTICLES_TABLE
					+ " WHERE article_id = " + id + " AND heading_id = "
					+ headingid, null);

			// A link is added only when this article-heading pair is absent, so repeated downloads
			// of the same article do not duplicate it.
			if (cursor.getCount() == 0) {
				db.insert(HEADINGVSARTICLES_TABLE, "_id", cv);
			}
		}
		cursor.close();
	}

	public void updateHeadingVsArticles(long aid, String category) {
		// An unknown category makes getHeadingId return 0, so the article is linked to heading 0
		// rather than skipped. getArticle treats heading 0 as a fallback and prefers any other
		// heading the article is linked to.
		int headingid = getHeadingId(category);

		ContentValues cv = new ContentValues();
		cv.put("article_id", aid);
		cv.put("heading_id", headingid);

		Cursor c = db.rawQuery("SELECT _id FROM " + HEADINGVSARTICLES_TABLE
				+ " WHERE article_id = " + aid + " AND heading_id = "
				+ headingid, null);

		if (c.getCount() == 0) {
			db.insert(HEADINGVSARTICLES_TABLE, "_id", cv);
		}
		c.close();
	}

	public void removeArticles(boolean flaggedOnly) {
		if (flaggedOnly) {
			// flag_type is a TEXT column, so SQLite compares it with the literal 7 as '7', which
			// matches the rows set by flagArticles(7). Unlike deleteArticle, this ignores
			// favorites and leaves heading links in place.
			db.execSQL("DELETE FROM " + ARTICLES_TABLE
					+ " WHERE flag_type = 7");
		} else {
			db.execSQL("DELETE FROM " + ARTICLES_TABLE);
		}
	}

	/**
	 * Returns the smallest article_id in the heading as URL-encoded text. Example: ids 410, 388
	 * and 395 give "388". The date-like default survives if the heading has no articles or encoding
	 * throws.
	 */
	public String getPosHeading(long categoryID) {
		String res = "2050-12-31";

		Cursor c = db.rawQuery(
				"SELECT min(article_id) FROM headingsvsarticles "
						+ "WHERE heading_id = " + categoryID, null);

		c.moveToFirst();

		try {
			if (!c.isNull(0)) res = URLEncoder.encode(c.getString(0), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		c.close();
		return res;
	}

	public String getPosTag(long tagid) {
		// Works like getPosHeading but over label links: it returns the smallest article_id for
		// tagid, URL-encoded, or the date-like default when the label has no articles.
		String res = "2050-12-31";

		Cursor c = db.rawQuery(
				"SELECT min(article_id) FROM " + LABELVSARTICLES_TABLE
						+ " WHERE label_id = " + tagid, null);
		c.moveToFirst();

		try {
			if (!c.isNull(0)) res = URLEncoder.encode(c.getString(0), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		c.close();
		return res;
	}

	public void flagArticles(int flag_type) {
		// Sets the same flag on every article row, since there is no WHERE clause. An integer
		// written to this TEXT column is stored as text, so 7 is kept as '7'.
		db.execSQL("UPDATE " + ARTICLES_TABLE + " SET flag_type = " + flag_type);
	}

	public void removeFavorite(long id) {
		db.execSQL("UPDATE " + ARTICLES_TABLE
				+ " SET favorite = 0 WHERE _id = " + id);
	}

	/**
	 * Toggle article's favorite status in database, and returns with new status
	 * 
	 * @param id
	 *            long ID of Article
	 * @return 1 if article set as favorite, 0 if not as a flag in DB
	 */
	public int toggleFavorite(long id) {
		// Returns 0 both when the article was a favorite and when no row has this id; in the
		// second case nothing is written. Any stored value other than 1 toggles to 1.
		int favorite = 0;
		Cursor c = db.rawQuery("SELECT favorite FROM " + ARTICLES_TABLE
				+ " WHERE _id = " + id, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			if (c.getInt(0) == 1) // already favorite
				favorite = 0;
			else
				// not favorite
				favorite = 1;

			db.execSQL("UPDATE " + ARTICLES_TABLE + " SET favorite = "
					+ favorite + " WHERE _id = " + id);
		}
		c.close();
		return favorite;
	}

	public void insertComment(long articleId, String commentBody, int order,
			String posttime, String user) {
		// Plain insert with no duplicate check, so loading the same comments twice stores them
		// twice; removeComments clears them all. posttime arrives as text, but the column has
		// INTEGER affinity, so numeric text is stored as a number.
		ContentValues cv = new ContentValues();

		cv.put("article_id", articleId);
		cv.put("commentBody", commentBody);
		cv.put("order_num", order);
		cv.put("posttime", posttime);
		cv.put("user", user);

		db.insert(COMMENTS_TABLE, "_id", cv);
	}

	public Cursor getComments(long articleId) {
		// The open cursor is handed to the caller, who must close it. Rows come highest order_num
		// first.
		Cursor c = db
				.rawQuery(
						"SELECT _id, commentBody, posttime, user, order_num FROM "
								+ COMMENTS_TABLE + " WHERE article_id = "
								+ articleId + " ORDER BY order_num DESC", null);

		return c;
	}

	public void removeComments() {
		db.execSQL("DELETE FROM " + COMMENTS_TABLE);
	}

	public void insertSearch(long id, String title, String lead,
			String pictureURL_150, String time, String seoLink, int adult) {
		// Fills every column of the search row: title, lead, pictureUrl_150 and adultContent come
		// from the arguments, and the rest get 0 or "0". insert reports a rejected row, such as a
		// repeated _id, by returning -1 instead of throwing, so an id already present keeps its
		// old row until flushSearch.
		ContentValues cv = new ContentValues();

		cv.put("_id", id);
		cv.put("galleries_id", 0);
		cv.put("headingVsArticles_id", 0);
		cv.put("activeFrom", "0");
		cv.put("adultContent", adult);
		cv.put("author", "0");
		cv.put("body", "0");
		cv.put("downloaded", "0");
		cv.put("favorite", 0);
		cv.put("flag_type", "0");
		cv.put("homeHeadingOrder", 0);
		cv.put("homeScreenOrder", 0);
		cv.put("inHomeHeading", 0);
		cv.put("inHomeScreen", 0);
		cv.put("kezddatum", "0");
		cv.put("lastModifyBO", "0");
		cv.put("lead", lead);
		cv.put("mainPictureUrl_550", "0");
		cv.put("pictureUrl_150", pictureURL_150);
		cv.put("seen", 0);
		cv.put("title", title);

		db.insert(SEARCH_TABLE, "_id", cv);
	}

	public void insertRelatedArticle(long article_id, long related_article_id,
			int type) {
		// type decides how getArticle reads the link: 1 fills preArticle, 2 fills postArticle, and
		// 0 is joined into relatedArticles. No duplicate check is made.
		ContentValues cv = new ContentValues();

		cv.put("article_id", article_id);
		cv.put("related_article_id", related_article_id);
		cv.put("type", type);

		db.insert(RELATED_ARTICLES_TABLE, "_id", cv);
	}

	public void insertNameday(String nameday) {
		ContentValues cv = new ContentValues();

		cv.put("nameday", nameday);

		db.insert(NAMEDAY_TABLE, "_id", cv);
	}

	public void flushNameday() {
		db.execSQL("DELETE FROM " + NAMEDAY_TABLE);
	}

	public String getNameday() {
		Cursor c = db.rawQuery("SELECT nameday FROM " + NAMEDAY_TABLE, null);
		// Returns the first stored row. An empty table yields the text "null", which is a non-null
		// String.
		String nameday = "null";
		if (c.getCount() > 0) {
			c.moveToFirst();
			nameday = c.getString(0);
		}
		c.close();
		return nameday;
	}

	/**
	 * Get number of favorited articles in database
	 * 
	 * @return non-negative integer
	 */
	public int getFavoritesCount() {
		int count = 0;
		// count(*) always returns exactly one row, so zero favorites gives 0.
		Cursor c = db.rawQuery("SELECT count(*) FROM " + ARTICLES_TABLE
				+ " WHERE favorite = 1", null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			count = c.getInt(0);
		}
		c.close();
		return count;
	}

	public void flushSearch() {
		db.execSQL("DELETE FROM " + SEARCH_TABLE);
	}

	public void insertGallery(long id, String imageURL_550,
			String photographer, String seoLink, String title) {
		// Upsert without article_id. A new row keeps article_id NULL and so appears in
		// getGalleryQuery, while an update keeps whatever article_id the row already had.
		Cursor c = db.rawQuery("SELECT _id FROM " + GALLERIES_TABLE
				+ " WHERE _id = " + id, null);
		ContentValues cv = new ContentValues();

		cv.put("_id", id);
		cv.put("imageURL_550", imageURL_550);
		cv.put("photographer", photographer);
		cv.put("seoLink", seoLink);
		cv.put("title", title);

		if (c.getCount() == 0) {
			db.insert(GALLERIES_TABLE, "_id", cv);
		} else {
			db.update(GALLERIES_TABLE, cv, "_id = " + id, null);
		}
		c.close();
	}

	public void insertGallery(long id, String imageURL_550,
			String photographer, String seoLink, String title, long article_id) {
		// This form also sets article_id, which attaches the gallery to that article for
		// getArticle and takes it out of getGalleryQuery's results.
		Cursor c = db.rawQuery("SELECT _id FROM " + GALLERIES_TABLE
				+ " WHERE _id = " + id, null);
		ContentValues cv = new ContentValues();

		cv.put("_id", id);
		cv.put("imageURL_550", imageURL_550);
		cv.put("photographer", photographer);
		cv.put("seoLink", seoLink);
		cv.put("title", title);
		cv.put("article_id", article_id);

		if (c.getCount() == 0) {
			db.insert(GALLERIES_TABLE, "_id", cv);
		} else {
			db.update(GALLERIES_TABLE, cv, "_id = " + id, null);
		}
		c.close();
	}

	public String getGalleryQuery(String heading) {
		// Selects only galleries that are not tied to any article.
		return "SELECT _id, imageURL_550, seoLink, title FROM galleries WHERE article_id IS NULL";
	}

	public void removeGalleries() {
		db.execSQL("DELETE FROM " + GALLERIES_TABLE);
	}

	public String getCategoryQuery() {
		// The literal 1 fills the third result column, between image and name.
		String query = "SELECT _id, image, 1, name FROM " + GALLERYCATEGORY_TABLE;
		return query;
	}

	public String getGalleryByCategory(long galleryCID) {
		// Returns SQL text, not a cursor. galleries.title is selected twice, so the result has
		// five columns and the last two are equal. galleryCID is concatenated as a number.
		String query = "SELECT galleries._id, galleries.imageURL_550, "
				+ "galleries.seoLink, galleries.title, galleries.title "
				+ "FROM gallerycategory JOIN gallerycategoryvsgallery ON "
				+ "gallerycategoryvsgallery.gallerycategory_id = gallerycategory._id "
				+ "JOIN galleries ON gallerycategoryvsgallery.gallery_id = galleries._id "
				+ "WHERE gallerycategory._id = " + galleryCID;

		return query;
	}

	public void insertGalleryType(long id, String name, int order) {
		// Plain insert. _id is the primary key, so an id already present, such as the seeded 1 or
		// 2, makes insert return -1 and the old row stays.
		ContentValues cv = new ContentValues();

		cv.put("_id", id);
		cv.put("name", name);
		cv.put("order_num", order);

		db.insert(GALLERYTYPES_TABLE, "_id", cv);
	}

	public void removeGalleryTypes() {
		db.execSQL("DELETE FROM " + GALLERYTYPES_TABLE);
	}

	public void insertGalleryTypesVsGalleries(long gallery_id,
			long gallerytype_id, int order) {
		Cursor c = db.rawQuery("SELECT _id FROM "
				+ GALLERYTYPESVSGALLERIES_TABLE + " WHERE gallery_id = "
				+ gallery_id + " AND Gallerytype_id = " + gallerytype_id, null);

		// Inserted only for a new gallery-type pair; a repeated pair keeps its first order_num.
		if (c.getCount() == 0) {

			ContentValues cv = new ContentValues();

			cv.put("gallery_id", gallery_id);
			cv.put("Gallerytype_id", gallerytype_id);
			cv.put("order_num", order);

			db.insert(GALLERYTYPESVSGALLERIES_TABLE, "_id", cv);
		}
		c.close();
	}

	public void removeGalleryTypesVsGalleries() {
		db.execSQL("DELETE FROM " + GALLERYTYPESVSGALLERIES_TABLE);
	}

	public void insertHeading(long id, String name, int order) {
		// Plain insert. The seeded ids 1, 49, 50, 52, 53, 100 and 99999 reject a repeat unless
		// removeHeadings ran first.
		ContentValues cv = new ContentValues();

		cv.put("_id", id);
		cv.put("name", name);
		cv.put("order_num", order);

		db.insert("headings", "_id", cv);
	}

	public void removeHeadings() {
		db.execSQL("DELETE FROM " + HEADINGS_TABLE);
	}

	public int getHeadingId(String heading) {
		// Returns 0 for an unknown name; updateHeadingVsArticles uses that 0 as a real heading id.
		int returnValue = 0;
		Cursor c = db.rawQuery("SELECT _id FROM " + HEADINGS_TABLE
				+ " WHERE name = ?", new String[] { String.valueOf(heading) });
		Log.d("DB", "SELECT _id FROM " + HEADINGS_TABLE + " WHERE name = \""
				+ heading + "\"");

		if (c.getCount() > 0) {
			c.moveToFirst();
			returnValue = c.getInt(0);
		}
		c.close();
		return returnValue;
	}

	public void insertHeadingVsArticles(long id, int order) {
		ContentValues cv = new ContentValues();

		cv.put("_id", id);
		cv.put("order_num", order);

		db.insert("headingsvsarticles", "_id", cv);
	}

	public void removeHeadingVsArticles() {
		db.execSQL("DELETE FROM " + HEADINGVSARTICLES_TABLE);
	}

	public void insertLabel(long id, String name) {
		ContentValues cv = new ContentValues();

		cv.put("_id", id);
		cv.put("name", name);
		Cursor c = db.rawQuery("SELECT _id FROM " + LABELS_TABLE
				+ " WHERE _id = " + id, null);
		// Insert only: an existing label keeps its old name, unlike insertGalleryCategory, which
		// updates.
		if (c.getCount() == 0) {
			db.insert(LABELS_TABLE, "_id", cv);
		}
		c.close();

	}

	public void removeLabels() {
		db.execSQL("DELETE FROM " + LABELS_TABLE);
	}

	public void insertLabelVsArticles(long article_id, long label_id, int order) {
		ContentValues cv = new ContentValues();

		cv.put("article_id", article_id);
		cv.put("label_id", label_id);
		cv.put("order_num", order);

		Cursor c = db.rawQuery("SELECT _id FROM " + LABELVSARTICLES_TABLE
				+ " WHERE article_id = " + article_id + " AND label_id = "
				+ label_id, null);

		// Inserted only when this article-label pair is absent; a repeated pair keeps its first
		// order_num.
		if (c.getCount() == 0) {
			db.insert(LABELVSARTICLES_TABLE, "_id", cv);
		}
		c.close();
	}

	public void removeLabelVsArticles() {
		db.execSQL("DELETE FROM " + LABELVSARTICLES_TABLE);
	}

	public int getGalleryPictureCount(long galleryId) {
		int count = 0;
		// count(*) yields one row even for an unknown gallery, so the result is then 0.
		Cursor c = db.rawQuery("SELECT count(*) FROM " + PICTURES_TABLE
				+ " WHERE gallery_id = " + galleryId, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			count = c.getInt(0);
		}

		c.close();
		return count;
	}

	public PictureData getGalleryPicture(long galleryId, int pos) {
		PictureData pd = null;

		// pos is matched against order_num, not used as a row offset, and null is returned when no
		// picture has it. Example: order_num values 1, 2 and 3 make pos 0 return null.
		Cursor c = db.rawQuery("SELECT _id FROM " + PICTURES_TABLE
				+ " WHERE gallery_id = " + galleryId + " AND order_num = "
				+ pos, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			// The constructor loads the other picture fields and the gallery's seoLink with two
			// more queries.
			pd = new PictureData(c.getLong(0));
		}
		c.close();
		return pd;
	}

	public void insertPicture(long id, long gallery_id, String desc,
			int order, String photographer, String pictureUrl_900, String title) {
		ContentValues cv = new ContentValues();

		cv.put("_id", id);
		cv.put("gallery_id", gallery_id);
		cv.put("desc", desc);
		cv.put("order_num", order);
		cv.put("photographer", photographer);
		cv.put("pictureUrl_900", pictureUrl_900);
		cv.put("title", title);

		db.insert(PICTURES_TABLE, "_id", cv);
	}

	public void removePictures() {
		db.execSQL("DELETE FROM " + PICTURES_TABLE);
	}

	public void updateMainPage() {
		// Clears the home flags and orders on every article. insertArticle calls with real values
		// can then set the current home set, while its -1 arguments leave these zeros in place.
		db.execSQL("UPDATE " + ARTICLES_TABLE + " SET "
				+ "inHomeHeading = 0, homeHeadingOrder = 0, "
				+ "inHomeScreen = 0, homeScreenOrder = 0");
	}

	public void setSeen(long articleId) {
		db.execSQL("UPDATE " + ARTICLES_TABLE + " SET seen = 1 where _id = "
				+ articleId);
	}

	public Cursor getPicturesByGId(long galleryId) {

		// Returns an open cursor ordered by order_num, ascending; the caller closes it.
		Cursor c = db
				.rawQuery(
						"SELECT _id, desc, order_num, photographer, pictureUrl_900, title "
								+ "FROM "
								+ PICTURES_TABLE
								+ " WHERE gallery_id = "
								+ galleryId
								+ " " + "ORDER by order_num ASC", null);

		return c;
	}

	public ArrayList<Article> getArticlesFromCursor(Cursor cursor) {
		// Expects the column order of getArticleQuery, in which index 19 is grap_flag; only the
		// first nine columns and grap_flag are copied. An empty cursor returns null, not an empty
		// list, and the cursor is left open for the caller.
		ArrayList<Article> retval = null;

		if (cursor.getCount() > 0) {
			retval = new ArrayList<Article>();

			Article art;
			cursor.moveToFirst();

			do {
				art = new Article();

				art._id = cursor.getLong(0);
				art.activeFrom = cursor.getString(1);
				art.adultContent = cursor.getInt(2);
				art.author = cursor.getString(3);
				art.body = cursor.getString(4);
				art.downloaded = cursor.getString(5);
				art.favorite = cursor.getInt(6);
				art.flag_type = cursor.getString(7);
				art.homeHeadingOrder = cursor.getInt(8);
				art.grap_flag = cursor.getString(19);

				retval.add(art);
			} while (cursor.moveToNext());

		}
		return retval;
	}

	public List<Article> getFavouritedArticles(SQLiteDatabase db) {
		// Takes the database as a parameter so onUpgrade can call it before the db field exists.
		// grap_flag and headingHTML are not selected, so they are not carried across a rebuild.
		List<Article> articleList = new ArrayList<Article>();

		String favQuery = "SELECT _id, activeFrom, adultContent, "
				+ "author, body, downloaded, favorite, flag_type, homeHeadingOrder, "
				+ "homeScreenOrder, inHomeHeading, inHomeScreen, kezddatum, lastModifyBO, "
				+ "lead, mainPictureUrl_550, pictureUrl_150, seen, title, SEOlink, "
				+ "newHeadingArticleHTML, newHomeArticleHTML FROM " + ARTICLES_TABLE
				+ " WHERE favorite = 1";
		Cursor articleResult = db.rawQuery(favQuery, null);

		if (articleResult.moveToFirst()) {
			do {
				Article article = new Article();
				article._id = articleResult.getLong(0);
				article.activeFrom = articleResult.getString(1);
				article.adultContent = articleResult.getInt(2);
				article.author = articleResult.getString(3);
				article.body = articleResult.getString(4);
				article.downloaded = articleResult.getString(5);
				article.favorite = articleResult.getInt(6);
				article.flag_type = articleResult.getString(7);
				article.homeHeadingOrder = articleResult.getInt(8);
				article.homeScreenOrder = articleResult.getInt(9);
				article.inHomeHeading = articleResult.getInt(10);
				article.inHomeScreen = articleResult.getInt(11);
				article.kezddatum = articleResult.getString(12);
				article.lastModifyBO = articleResult.getString(13);
				article.lead = articleResult.getString(14);
				article.mainPictureUrl_550 = articleResult.getString(15);
				article.pictureUrl_150 = articleResult.getString(16);
				article.seen = articleResult.getInt(17);
				article.title = articleResult.getString(18);
				article.SEOlink = articleResult.getString(19);
				article.newHeadingArticleHTML = articleResult.getString(20);
				article.newHomeArticleHTML = articleResult.getString(21);

				articleList.add(article);
			} while (articleResult.moveToNext());
		}
		articleResult.close();

		return articleList;
	}

	// Insert articles
	public void insertArticle(List<Article> articles, SQLiteDatabase db) {
		// No _id is put, so AUTOINCREMENT gives each article a new id. grap_flag is not put either
		// and takes its 'no_grap' default.
		for (int i = 0; i < articles.size(); i++) {
			// Insert article
			ContentValues cv = new ContentValues();
			Article article = articles.get(i);
			cv.put("activeFrom", article.activeFrom);
			cv.put("adultContent", article.adultContent);
			cv.put("author", article.author);
			cv.put("body", article.body.toString());
			cv.put("downloaded", article.downloaded);
			cv.put("favorite", article.favorite);
			cv.put("flag_type", article.flag_type);
			cv.put("homeHeadingOrder", article.homeHeadingOrder);
			cv.put("homeScreenOrder", article.homeScreenOrder);
			cv.put("inHomeHeading", article.inHomeHeading);
			cv.put("inHomeScreen", article.inHomeScreen);
			cv.put("kezddatum", article.kezddatum);
			cv.put("lastModifyBO", article.lastModifyBO);
			cv.put("lead", article.lead);
			cv.put("mainPictureUrl_550", article.mainPictureUrl_550);
			cv.put("pictureUrl_150", article.pictureUrl_150);
			cv.put("seen", article.seen);
			cv.put("title", article.title);
			cv.put("SEOlink", article.SEOlink);
			cv.put("newHeadingArticleHTML", article.newHeadingArticleHTML);
			cv.put("newHomeArticleHTML", article.newHomeArticleHTML);
			// A null nullColumnHack is enough here because cv always holds columns.
			db.insert(ARTICLES_TABLE, null, cv);
		}
	}

	/**
	 * Container for one article row.
	 */
	public class Article {

		public long _id;
		public String activeFrom;
		/**
		 * Seconds since the epoch as text, taken from strftime('%s', activeFrom) in getArticle; it
		 * is NULL when activeFrom does not parse as a date.
		 */
		public String activeFromTS;
		public int adultContent;
		public String author;
		public String body;
		public String downloaded;
		public int favorite;
		public String flag_type;
		public int homeHeadingOrder;
		public int homeScreenOrder;
		public int inHomeHeading;
		public int inHomeScreen;
		public String kezddatum;
		public String lastModifyBO;
		public String lead;
		public String mainPictureUrl_550;
		public String pictureUrl_150;
		public int seen;
		public String title;
		public String SEOlink;
		public String headingName;
		public int headingID;
		public String headingHTML;
		public String newHeadingArticleHTML;
		public String newHomeArticleHTML;
		public String grap_flag;

		/**
		 * getArticle fills these maps: relatedArticles maps a related id to its title, galleries
		 * maps a gallery title to its imageURL_550, and tags maps a label id to its name.
		 */
		public HashMap<Long, String> relatedArticles;
		public HashMap<String, String> galleries;
		public HashMap<Integer, String> tags;
		public Object headings;

		public Bitmap downloaded_550_img;
		public Bitmap downloaded_150_img;

		/**
		 * Ids from related_articles rows of type 1 and 2; they stay 0 on a new object when no such
		 * row exists.
		 */
		public long preArticle;
		public long postArticle;

		/**
		 * This is an inner class, so it needs an enclosing helper and uses that helper's db. _id
		 * is set to -1 first, so an id with no row leaves _id at -1 and the other fields at their
		 * defaults; grap_flag then stays null because the default constructor does not run.
		 */
		public Article(long article_id) {
			this._id = -1;
			this.getArticle(article_id);
		}

		/*
		 * Alapértelmezett konstruktor sima ArrayListes resitéhez
		 */
		public Article() {
			// Matches the column default, so an Article built in memory carries the same flag as a
			// new row.
			this.grap_flag = "no_grap"; // Default value
		}

		public Article getArticle(long article_id) {
			// Fills this object rather than a new one and returns it, or returns null when no row
			// has article_id; in that case the fields are left untouched.
			Article art;

			Cursor cc = db.rawQuery("SELECT _id, activeFrom, adultContent, "
					+ "author, body, downloaded, favorite, flag_type, homeHeadingOrder, "
					+ "homeScreenOrder, inHomeHeading, inHomeScreen, kezddatum, lastModifyBO, "
					+ "lead, mainPictureUrl_550, pictureUrl_150, seen, title, SEOlink, strftime('%s', activeFrom), "
					+ "newHeadingArticleHTML, newHomeArticleHTML, headingHTML FROM " + ARTICLES_TABLE
					+ " WHERE _id=" + article_id, null);
			if (cc.getCount() == 0) {
				art = null;
				cc.close();
			} else {
				cc.moveToFirst();

				art = this;

				art._id = cc.getInt(0);
				art.activeFrom = cc.getString(1);
				art.adultContent = cc.getInt(2);
				art.author = cc.getString(3);
				art.body = cc.getString(4);
				art.downloaded = cc.getString(5);
				art.favorite = cc.getInt(6);
				art.flag_type = cc.getString(7);
				art.homeHeadingOrder = cc.getInt(8);
				art.homeScreenOrder = cc.getInt(9);
				art.inHomeHeading = cc.getInt(10);
				art.inHomeScreen = cc.getInt(11);
				art.kezddatum = cc.getString(12);
				art.lastModifyBO = cc.getString(13);
				art.lead = cc.getString(14);
				art.mainPictureUrl_550 = cc.getString(15);
				art.pictureUrl_150 = cc.getString(16);
				art.seen = cc.getInt(17);
				art.title = cc.getString(18);
				art.SEOlink = cc.getString(19);
				art.activeFromTS = cc.getString(20);
				art.newHeadingArticleHTML = cc.getString(21);
				art.newHomeArticleHTML = cc.getString(22);
				art.headingHTML = cc.getString(23);
				cc.close();

				// Headings come highest id first. If the top one is 0 or 99999 (Friss cikkek) and
				// another exists, the next one is used. Example: links to 99999 and 52 give 52.
				Cursor headingResult = db.rawQuery(
						"SELECT name, h._id FROM headings as h "
								+ "INNER JOIN headingsvsarticles as vs ON (h._id = vs.heading_id) "
								+ "WHERE vs.article_id = " + art._id
								+ " ORDER BY vs.heading_id DESC", null);
				if (headingResult.getCount() > 0) {
					headingResult.moveToFirst();
					art.headingName = headingResult.getString(0);
					art.headingID = headingResult.getInt(1);
					if (art.headingID == 0 || art.headingID == 99999) {
						if (headingResult.getCount() > 1) {
							headingResult.moveToNext();
							art.headingName = headingResult.getString(0);
							art.headingID = headingResult.getInt(1);
						}
					}
				} else {
					// With no heading link at all, the article falls back to this name and to
					// heading 0.
					art.headingName = "Egyéb";
					art.headingID = 0;
				}
				Log.d("DEBUG", "Article heading " + art.headingName);

				headingResult.close();

				Cursor galleryResult = db.rawQuery(
						"SELECT _id, imageURL_550, photographer, title "
								+ " FROM " + GALLERIES_TABLE
								+ " WHERE article_id=" + article_id, null);
				// Keyed by title, so two galleries with the same title keep only the last image
				// URL read.
				art.galleries = new HashMap<String, String>();
				// A fresh cursor sits before the first row, so moveToNext alone reads every row
				// without moveToFirst.
				while (galleryResult.moveToNext()) {
					art.galleries.put(galleryResult.getString(3),
							galleryResult.getString(1));
				}
				galleryResult.close();

				// Getting tags
				Cursor tagsResult = db
						.rawQuery(
								"SELECT labels._id, labels.name"
										+ " FROM labels JOIN labelvsarticles ON labelvsarticles.label_id = labels._id"
										+ " WHERE labelvsarticles.article_id = "
										+ article_id, null);

				art.tags = new HashMap<Integer, String>();

				while (tagsResult.moveToNext()) {
					art.tags.put(tagsResult.getInt(0), tagsResult.getString(1));
				}

				tagsResult.close();

				Cursor preArticleResult = db
						.rawQuery(
								"SELECT related_articles.related_article_id "
										+ " FROM related_articles WHERE related_articles.article_id = "
										+ article_id + " AND type=1", null);
				// Only the first type-1 row is used; without one, preArticle keeps its earlier
				// value.
				if (preArticleResult.getCount() > 0) {
					preArticleResult.moveToFirst();
					art.preArticle = preArticleResult.getLong(0);
				}
				preArticleResult.close();

				Cursor postArticleResult = db
						.rawQuery(
								"SELECT related_articles.related_article_id "
										+ " FROM related_articles WHERE related_articles.article_id = "
										+ article_id + " AND type=2", null);
				if (postArticleResult.getCount() > 0) {
					postArticleResult.moveToFirst();
					art.postArticle = postArticleResult.getLong(0);
				}
				postArticleResult.close();

				// The inner join drops related ids that have no local article row, because there
				// is no title for them.
				Cursor relatedArticlesResult = db
						.rawQuery(
								"SELECT related_articles.related_article_id, articles.title"
										+ " FROM related_articles JOIN articles ON related_articles.related_article_id = articles._id"
										+ " WHERE related_articles.article_id = "
										+ article_id
										+ " AND related_articles.type=0", null);

				art.relatedArticles = new HashMap<Long, String>();
				while (relatedArticlesResult.moveToNext()) {
					art.relatedArticles.put(relatedArticlesResult.getLong(0),
							relatedArticlesResult.getString(1));
				}
				relatedArticlesResult.close();

			}
			return art;
		}

		public ArrayList<Article> getArticles(long[] article_id) {
			// Precondition: the array must not be empty, or where stays empty and substring(0, -1)
			// throws StringIndexOutOfBoundsException. Example: {12, 40} builds IN(12,40). Results
			// come in SQLite's order, not the array's, and ids with no row are skipped.
			ArrayList<Article> retval = new ArrayList<Article>();
			Article art;

			String where = "";

			for (int i = 0; i < article_id.length; i++) {
				where += article_id[i] + ",";
			}

			// Removing last ',' character.
			where = where.substring(0, where.length() - 1);
			Cursor cc = db.rawQuery("SELECT _id, activeFrom, adultContent, "
					+ "author, body, downloaded, favorite, flag_type, homeHeadingOrder, "
					+ "homeScreenOrder, inHomeHeading, inHomeScreen, kezddatum, lastModifyBO, "
					+ "lead, mainPictureUrl_550, pictureUrl_150, seen, title, SEOlink, "
					+ "newHeadingArticleHTML, newHomeArticleHTML, headingHTML FROM " + ARTICLES_TABLE
					+ " WHERE _id IN(" + where + ")", null);
			while (cc.moveToNext()) {
				art = new Article();

				art._id = cc.getLong(0);
				art.activeFrom = cc.getString(1);
				art.adultContent = cc.getInt(2);
				art.author = cc.getString(3);
				art.body = cc.getString(4);
				art.downloaded = cc.getString(5);
				art.favorite = cc.getInt(6);
				art.flag_type = cc.getString(7);
				art.homeHeadingOrder = cc.getInt(8);
				art.homeScreenOrder = cc.getInt(9);
				art.inHomeHeading = cc.getInt(10);
				art.inHomeScreen = cc.getInt(11);
				art.kezddatum = cc.getString(12);
				art.lastModifyBO = cc.getString(13);
				art.lead = cc.getString(14);
				art.mainPictureUrl_550 = cc.getString(15);
				art.pictureUrl_150 = cc.getString(16);
				art.seen = cc.getInt(17);
				art.title = cc.getString(18);
				art.SEOlink = cc.getString(19);
				art.newHeadingArticleHTML = cc.getString(20);
				art.newHomeArticleHTML = cc.getString(21);
				art.headingHTML = cc.getString(22);
				retval.add(art);
			}
			cc.close();

			return retval;
		}

		public String getCategoryQuery() {
			// Column order is _id, name, image, unlike the outer getCategoryQuery, which puts
			// image second and a literal 1 third.
			return "SELECT _id, name, image FROM " + GALLERYCATEGORY_TABLE;
		}

		public String getArticleSearchQuery() {
			// Search rows, highest _id first, in the first nineteen columns of the articles
			// layout, _id through title.
			return "SELECT _id, activeFrom, adultContent, author, body, "
					+ "downloaded, favorite, flag_type, homeHeadingOrder, "
					+ "homeScreenOrder, inHomeHeading, inHomeScreen, "
					+ "kezddatum, lastModifyBO, lead, mainPictureUrl_550, "
					+ "pictureUrl_150, seen, title FROM search " + "ORDER BY _id DESC";
		}

		public String getArticleQueryByTag(long tag, int limit, int offset) {
			// Joins articles to the label links of one tag, newest activeFrom first.
			return "SELECT a._id, a.activeFrom, a.adultContent, "
					+ "a.author, a.body, a.downloaded, a.favorite, a.flag_type, a.homeHeadingOrder, "
					+ "a.homeScreenOrder, a.inHomeHeading, a.inHomeScreen, a.kezddatum, a.lastModifyBO, "
					+ "a.lead, a.mainPictureUrl_550, a.pictureUrl_150, a.seen, a.title "
					+ "FROM articles a, labelvsarticles l " + "WHERE a._id = l.article_id "
					+ "AND l.label_id = " + tag + " " + "ORDER BY activeFrom DESC";
		}

		public String getGalleryByCategory(long galleryCID) {
			// galleryCID is compared as quoted text such as '5'. The INTEGER primary key converts
			// it to 5 before comparing, so it matches like the unquoted form in the outer method.
			String query = "SELECT galleries._id, galleries.article_id, galleries.gallerytypeVsGalleries_id, "
					+ "galleries.imageURL_550, galleries.photographer, galleries.seoLink, galleries.title "
					+ "FROM gallerycategory JOIN gallerycategoryvsgallery ON "
					+ "gallerycategoryvsgallery.gallerycategory_id = gallerycategory._id "
					+ "JOIN galleries ON gallerycategoryvsgallery.gallery_id = galleries._id "
					+ "WHERE gallerycategory._id = '" + galleryCID + "'";

			return query;
		}

		public String getArticleQuery(String category, int limit, int offset) {
			// All three forms select twenty columns ending in grap_flag, the layout
			// getArticlesFromCursor reads. The favorites form ignores headings; the primary form
			// keeps only rows with inHomeScreen = 1, ordered by homeScreenOrder; the last form
			// lists one heading by name, newest activeFrom first. Example: limit 20 with offset 40
			// returns the third page of twenty.
			String query = "";
			// Quotes are doubled so the name stays a single SQL string literal
			String escapedCategory = String.valueOf(category).replace("'", "''");

			if (category == "favorites") {
				query = "SELECT articles._id, articles.activeFrom, "
						+ "articles.adultContent, articles.author, articles.body, articles.downloaded, "
						+ "articles.favorite, articles.flag_type, articles.homeHeadingOrder, articles.homeScreenOrder, "
						+ "articles.inHomeHeading, articles.inHomeScreen, articles.kezddatum, articles.lastModifyBO, "
						+ "articles.lead, articles.mainPictureUrl_550, articles.pictureUrl_150, "
						+ "articles.seen, articles.title, articles.grap_flag "
						+ "FROM " + ARTICLES_TABLE + " WHERE articles.favorite = 1 "
						+ "ORDER BY activeFrom " + "DESC LIMIT " + limit + " " + "OFFSET "
						+ offset;
			} else if (category == "primary") {
				query = "SELECT articles._id, articles.activeFrom, "
						+ "articles.adultContent, articles.author, articles.body, articles.downloaded, "
						+ "articles.favorite, articles.flag_type, articles.homeHeadingOrder, articles.homeScreenOrder, "
						+ "articles.inHomeHeading, articles.inHomeScreen, articles.kezddatum, articles.lastModifyBO, "
						+ "articles.lead, articles.mainPictureUrl_550, articles.pictureUrl_150, "
						+ "articles.seen, articles.title, articles.grap_flag "
						+ "FROM headings JOIN headingsvsarticles ON headingsvsarticles.heading_id = headings._id "
						+ "JOIN articles ON headingsvsarticles.article_id = articles._id "
						+ "WHERE headings.name = '" + escapedCategory + "' "
						+ "AND inHomeScreen = 1 " + "ORDER BY articles.homeScreenOrder " + "LIMIT "
						+ limit + " OFFSET " + offset;
			} else {
				query = "SELECT articles._id, articles.activeFrom, "
						+ "articles.adultContent, articles.author, articles.body, articles.downloaded, "
						+ "articles.favorite, articles.flag_type, articles.homeHeadingOrder, articles.homeScreenOrder, "
						+ "articles.inHomeHeading, articles.inHomeScreen, articles.kezddatum, articles.lastModifyBO, "
						+ "articles.lead, articles.mainPictureUrl_550, articles.pictureUrl_150, "
						+ "articles.seen, articles.title,articles.grap_flag "
						+ "FROM headings JOIN headingsvsarticles ON headingsvsarticles.heading_id = headings._id "
						+ "JOIN articles ON headingsvsarticles.article_id = articles._id "
						+ "WHERE headings.name = '" + escapedCategory + "' "
						+ "ORDER BY activeFrom " + "DESC LIMIT " + limit + " " + "OFFSET "
						+ offset;
			}
			return query;
		}

		public ArrayList<Article> getArticlesByCategory(String category) {
			// The heading name is bound as a parameter, so it needs no quoting. There is no ORDER
			// BY or LIMIT, so every linked article comes back in SQLite's order.
			ArrayList<Article> retval = new ArrayList<Article>();
			Article art;

			Cursor cc = db.rawQuery("SELECT articles._id, articles.activeFrom, "
					+ "articles.adultContent, articles.author, articles.body, articles.downloaded, "
					+ "articles.favorite, articles.flag_type, articles.homeHeadingOrder, articles.homeScreenOrder, "
					+ "articles.inHomeHeading, articles.inHomeScreen, articles.kezddatum, articles.lastModifyBO, "
					+ "articles.lead, articles.mainPictureUrl_550, articles.pictureUrl_150, "
					+ "articles.seen, articles.title, articles.SEOlink, articles.newHeadingArticleHTML, "
					+ "articles.newHomeArticleHTML "
					+ "FROM headings JOIN headingsvsarticles ON headingsvsarticles.heading_id = headings._id "
					+ "JOIN articles ON headingsvsarticles.article_id = articles._id "
					+ "WHERE headings.name = ? ", new String[] { String.valueOf(category) });
			while (cc.moveToNext()) {
				art = new Article();

				art._id = cc.getLong(0);
				art.activeFrom = cc.getString(1);
				art.adultContent = cc.getInt(2);
				art.author = cc.getString(3);
				art.body = cc.getString(4);
				art.downloaded = cc.getString(5);
				art.favorite = cc.getInt(6);
				art.flag_type = cc.getString(7);
				art.homeHeadingOrder = cc.getInt(8);
				art.homeScreenOrder = cc.getInt(9);
				art.inHomeHeading = cc.getInt(10);
				art.inHomeScreen = cc.getInt(11);
				art.kezddatum = cc.getString(12);
				art.lastModifyBO = cc.getString(13);
				art.lead = cc.getString(14);
				art.mainPictureUrl_550 = cc.getString(15);
				art.pictureUrl_150 = cc.getString(16);
				art.seen = cc.getInt(17);
				art.title = cc.getString(18);
				art.SEOlink = cc.getString(19);
				art.newHeadingArticleHTML = cc.getString(20);
				art.newHomeArticleHTML = cc.getString(21);
				retval.add(art);
			}
			cc.close();

			return retval;
		}

		public ArrayList<Article> getArticlesByMainPage() {
			// Articles flagged for the home heading, in ascending homeHeadingOrder; updateMainPage
			// resets these flags to 0 on every row.
			ArrayList<Article> retval = new ArrayList<Article>();
			Article art;

			Cursor cc = db.rawQuery("SELECT _id, activeFrom, adultContent, "
					+ "author, body, downloaded, favorite, flag_type, homeHeadingOrder, "
					+ "homeScreenOrder, inHomeHeading, inHomeScreen, kezddatum, lastModifyBO, "
					+ "lead, mainPictureUrl_550, pictureUrl_150, seen, title, SEOlink, "
					+ "newHeadingArticleHTML, newHomeArticleHTML FROM " + ARTICLES_TABLE
					+ " WHERE inHomeHeading = 1 ORDER BY homeHeadingOrder", null);
			while (cc.moveToNext()) {
				art = new Article();

				art._id = cc.getLong(0);
				art.activeFrom = cc.getString(1);
				art.adultContent = cc.getInt(2);
				art.author = cc.getString(3);
				art.body = cc.getString(4);
				art.downloaded = cc.getString(5);
				art.favorite = cc.getInt(6);
				art.flag_type = cc.getString(7);
				art.homeHeadingOrder = cc.getInt(8);
				art.homeScreenOrder = cc.getInt(9);
				art.inHomeHeading = cc.getInt(10);
				art.inHomeScreen = cc.getInt(11);
				art.kezddatum = cc.getString(12);
				art.lastModifyBO = cc.getString(13);
				art.lead = cc.getString(14);
				art.mainPictureUrl_550 = cc.getString(15);
				art.pictureUrl_150 = cc.getString(16);
				art.seen = cc.getInt(17);
				art.title = cc.getString(18);
				art.SEOlink = cc.getString(19);
				art.newHeadingArticleHTML = cc.getString(20);
				art.newHomeArticleHTML = cc.getString(21);
				retval.add(art);
			}
			cc.close();

			return retval;
		}

		@Override
		public String toString() {
			return "Article [_id=" + _id + ", activeFrom=" + activeFrom
					+ ", adultContent=" + adultContent + ", author=" + author
					+ ", body=" + body + ", downloaded=" + downloaded + ", favorite=" + favorite
					+ ", flag_type=" + flag_type + ", homeHeadingOrder=" + homeHeadingOrder
					+ ", homeScreenOrder=" + homeScreenOrder + ", inHomeHeading=" + inHomeHeading
					+ ", inHomeScreen=" + inHomeScreen + ", kezddatum=" + kezddatum
					+ ", lastModifyBO=" + lastModifyBO + ", lead=" + lead
					+ ", mainPictureUrl_550=" + mainPictureUrl_550
					+ ", pictureUrl_150=" + pictureUrl_150 + ", seen=" + seen + ", title="
					+ title + ", galleries=" + galleries + ", tags=" + tags
					+ ", headings=" + headings + ", downloaded_550_img="
					+ downloaded_550_img + ", downloaded_150_img=" + downloaded_150_img + "]";
		}

	}

	/**
	 * Value holder whose private fields are set only through the constructor.
	 */
	public class ArticlesDetails {
		private String activeFrom;
		private int adultContent;
		private String author;
		private String body;
		private String downloaded;
		private int favorite;
		private String flag_type;
		private int homeHeadingOrder;
		private int homeScreenOrder;
		private int inHomeHeading;
		private int inHomeScreen;
		private String kezddatum;
		private String lastModifyBO;
		private String lead;
		private String mainPictureUrl_550;
		private String pictureUrl_150;
		private int seen;
		private String title;

		public ArticlesDetails(String activeFrom, int adultContent, String author, String body,
							   String downloaded, int favorite, String flag_type, int homeHeadingOrder, int homeScreenOrder, int inHomeHeading,
							   int inHomeScreen, String kezddatum, String lastModifyBO, String lead, String mainPictureUrl_550,
							   String pictureUrl_150, int seen, String title) {
			this.activeFrom = activeFrom;
			this.adultContent = adultContent;
			this.author = author;
			this.body = body;
			this.downloaded = downloaded;
			this.favorite = favorite;
			this.flag_type = flag_type;
			this.homeHeadingOrder = homeHeadingOrder;
			this.homeScreenOrder = homeScreenOrder;
			this.inHomeHeading = inHomeHeading;
			this.inHomeScreen = inHomeScreen;
			this.kezddatum = kezddatum;
			this.lastModifyBO = lastModifyBO;
			this.lead = lead;
			this.mainPictureUrl_550 = mainPictureUrl_550;
			this.pictureUrl_150 = pictureUrl_150;
			this.seen = seen;
			this.title = title;
		}
	}

	/**
	 * Holds one comment's values; its fields are private and set only by the constructor.
	 */
	public class CommentsDetails {
		private String commentBody;
		private int order_num;
		private int posttime;
		private String user;

		public CommentsDetails(String commentBody, int order, int posttime, String user) {
			this.commentBody = commentBody;
			this.order_num = order;
			this.posttime = posttime;
			this.user = user;
		}
	}

	public class GalleriesDetails {
		private String imageURL_550;
		private String photographer;
		private String seoLink;
		private String title;

		public GalleriesDetails(String imageURL_550, String photographer, String seoLink, String title) {
			this.imageURL_550 = imageURL_550;
			this.photographer = photographer;
			this.seoLink = seoLink;
			this.title = title;
		}
	}

	public class GalleryTypesDetails {
		private String name;
		private int order_num;

		public GalleryTypesDetails(String name, int order) {
			this.name = name;
			this.order_num = order;
		}
	}

	public class GalleryTypesVsGalleriesDetails {

		private int order_num;

		public GalleryTypesVsGalleriesDetails(int order) {
			this.order_num = order;
		}
	}

	public class HeadingsDetails {

		private String name;
		private int order_num;

		public HeadingsDetails(String name, int order) {
			this.name = name;
			this.order_num = order;
		}
	}

	public class HeadingVsArticlesDetails {

		private int order_num;

		public HeadingVsArticlesDetails(int order) {
			this.order_num = order;
		}
	}

	public class LabelsDetails {

		private String name;

		public LabelsDetails(String name) {
			this.name = name;
		}
	}

	public class LabelVsArticles {

		private int order_num;

		public LabelVsArticles(int order) {
			this.order_num = order;
		}
	}

	/**
	 * Picture record that loads itself from the pictures table and takes seoLink from its gallery.
	 */
	public class PictureData {

		public long id;
		public long gallery_id;
		public String desc;
		public int order_num;
		public String photographer;
		public String pictureUrl_900;
		public String title;
		public String seoLink;

		/**
		 * Loads its own fields as soon as it is built, so constructing one runs two queries.
		 */
		public PictureData(long id) {
			this.id = id;
			fillPictureData();
		}

		private void fillPictureData() {
			Cursor c = db.rawQuery("SELECT gallery_id, desc, order_num, photographer, pictureUrl_900, title "
					+ "FROM " + PICTURES_TABLE
					+ " WHERE _id = " + id, null);
			// If the picture row is missing, gallery_id stays 0, and the seoLink lookup below then
			// searches gallery 0, leaving seoLink null unless such a gallery exists.
			if (c.getCount() > 0) {
				c.moveToFirst();
				// Columns are read by name through getColumnIndex, so reordering the select list
				// does not change which field gets which value.
				gallery_id = c.getLong(c.getColumnIndex("gallery_id"));
				desc = c.getString(c.getColumnIndex("desc"));
				order_num = c.getInt(c.getColumnIndex("order_num"));
				photographer = c.getString(c.getColumnIndex("photographer"));
				pictureUrl_900 = c.getString(c.getColumnIndex("pictureUrl_900"));
				title = c.getString(c.getColumnIndex("title"));
			}
			c.close();

			c = db.rawQuery("SELECT seoLink FROM " + GALLERIES_TABLE
					+ " WHERE _id = " + gallery_id, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				seoLink = c.getString(c.getColumnIndex("seoLink"));
			}
			c.close();
		}

		/**
		 * Returns this same object, which is already filled by the constructor.
		 */
		public PictureData getPictureData() {
			return this;
		}

	}

}
