/*
 * Runs as a wakeful intent service that fetches article, gallery, search and tag data from a JSON
 * web API, writes it into the local database through DatabaseHelper, and uploads reader reports
 * with attached files. doWakefulWork reads the intent extras, creates the shared authenticated
 * HTTP client and database helper, dispatches on the "function" extra to one of the methods, and
 * broadcasts the resulting status code. Every download method except the upload goes through
 * downloadIfNewer. downloadIfNewer uses per-key timestamps in the "status" shared preferences to
 * decide whether to download at all. It returns an empty string when nothing was fetched, which
 * callers treat as success with no changes.
 */
package hu.selvavel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intents are handled one at a time on the service's worker thread, so the client and db fields
 * set at the start of each doWakefulWork call are not shared between concurrent jobs.
 */
public class Updater extends WakefulIntentService {
	/**
	 * Status codes returned by the refresh methods and sent as the "result" extra of the
	 * broadcast; negative values mark failures, and doWakefulWork also broadcasts -1 when the
	 * function name matches no branch.
	 */
	public static final int OK=0;
	public static final int NO_UPDATE=11;
	public static final int JSON_ERROR=-5;
	public static final int NIO_ERROR=-6;
	public static final int DB_ERROR=-7;
	public static final int MISC_ERROR=-10;
	/**
	 * Action of the broadcast sent after every job, carrying the status code.
	 */
	public static final String BROADCAST_ACTION = "com.fps.borsonline.updaterbroadcast";
	public final int uploadStatus = 0;
	/**
	 * HTTP client with the API credentials, created anew for each intent in doWakefulWork and shut
	 * down after it; downloadIfNewer uses it, so downloadIfNewer can only run after doWakefulWork
	 * has set it.
	 */
	private DefaultHttpClient client = null;
	 	 	 	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
  	
	/**
	 * Database helper obtained at the start of each doWakefulWork call; every refresh method
	 * writes through it.
	 */
	private DatabaseHelper db = null;

	public Updater() {
		super("Updater");
	}

	/**
	 * Returns the body of apiUrl, or an empty string when the device is offline, the online check
	 * throws, or the stored timestamp shows the data is current. The timestamp lives under what +
	 * "_modified" in the "status" preferences, in seconds.
	 */
	protected String downloadIfNewer(String apiUrl, String what, boolean forceload) throws ClientProtocolException,
			IOException {
		HttpResponse response;
		boolean loadData = true;
		
		try{
			if(!Util.isOnline(getApplicationContext())) return "";
		}
		catch (Exception e){
			return "";
		}
		
		/* checking that was I last viewed the content available on the server? */
		String objectData = "";
		SharedPreferences prefs = getSharedPreferences("status",0);
		long lastmodified = prefs.getLong(what + "_modified", 0);
		
		// Without a stored timestamp, or when forced, the time check is skipped and loadData stays
		// true. Otherwise the server is asked for its time by adding getTime=true with ? or &,
		// depending on whether the URL already has a query string.
		if (lastmodified > 0 && !forceload) {
			String caturl = apiUrl;
			try{
				if (caturl.indexOf("?") == -1 ) caturl = caturl + "?getTime=true";
				else caturl = caturl +  "&getTime=true";
				Log.d("test - Updater debug","debug " + caturl);
				response = client.execute(new HttpGet(caturl));
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new IOException("Invalid status code returned");
				}
			    Long cacheTime = Long.parseLong(inputStreamToString(response.getEntity().getContent()).toString());
			    // The download is skipped only when the stored time is strictly newer: stored 500
			    // against a server value of 400 skips, while 500 against 500 or 600 downloads
			    // again.
			    if (lastmodified > cacheTime) {
			    	loadData = false;
			    }
			}	
			catch (NumberFormatException e){
				loadData = true;
				e.printStackTrace();
			}
			catch (ClientProtocolException e) {
				loadData = true;
				e.printStackTrace();
			}
			catch (IOException e) {
				loadData = true;
				e.printStackTrace();
			}
		}
		
		if (loadData || forceload) {
			Log.d("debug", "debug: loading data");
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// The full download uses the plain URL, without the getTime parameter.
			response = client.execute(new HttpGet(apiUrl));
	        // Taken after the response headers arrive but before the body is read, then stored
	        // divided by 1000 as seconds.
	        Date d1 = new Date();
			InputStream is = response.getEntity().getContent();
			Log.d("test - Updater - downloadIfNewer - debug", "debug: " + apiUrl);
			objectData =inputStreamToString(is).toString(); 
			// The body is read and returned whatever the status code, but the timestamp is stored
			// only for a 200 reply, so a failed fetch does not suppress the next one.
			if (response.getStatusLine().getStatusCode() == 200) {
				prefsEditor.putLong(what + "_modified", d1.getTime() / 1000);
				prefsEditor.commit();
			}
		}		
		return objectData;
	}
	
	/**
	 * Loads the galleries of one gallery category; "next10" mode asks for the page after the
	 * position db.getPosGCategory reports. The download is forced, so the stored timestamp never
	 * skips it.
	 */
	protected int doGalleryRefresh(long galleryid, String mode){
		int retval = OK;		
        String api ="";
        
        if (mode.equals("next10")){
        	api = "gallerylist?id=" + galleryid + "&pos=" + db.getPosGCategory(galleryid);
        }
        else{
        	api = "gallerylist" + "?id=" + galleryid;
        }
        String rawJSON = "";	
		
        try {
			rawJSON = downloadIfNewer("http://m.tabloid.example/api/v1.0/" + api, "gallery", true);
		} catch (Exception e) {
			return NIO_ERROR;
		}
		
		try {
			// An empty body, from being offline or from a skipped download, leaves retval at OK
			// with nothing written.
			if (rawJSON.length() > 0) {
				
				JSONArray jArray = new JSONArray(rawJSON);
				
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					// The photographer column gets "0" here, and each gallery is linked to the
					// requested category with 0 as the last argument.
					db.insertGallery(jObj.getLong("id"), jObj.getString("galleryMainPictureUrl_150"),"0", jObj.getString("seoLink"), jObj.getString("title"));					 	
					db.insertGalleryCategoryVsGallery(jObj.getLong("id"),galleryid,0);
				}
			}	
	
		} catch (JSONException e) 	{
			retval = JSON_ERROR;
		}
		catch (SQLException e){
			retval = DB_ERROR;
		}
		
		return retval;		
	}
			
	/**
	 * Loads the general gallery list without forcing, so it is skipped when the stored "gallery"
	 * timestamp is newer than the server's; each gallery is linked to gallery type 1. The
	 * "gallery" key is shared with the per-category overload, whose forced downloads also refresh
	 * it.
	 */
	protected int doGalleryRefresh(){
		String rawJSON;
		int retval = OK;		
		
		try {
			rawJSON = downloadIfNewer("http://m.tabloid.example/api/v1.0/" + "gallerylist", "gallery", false);
		} catch (Exception e) {
			return NIO_ERROR;
		}
		
		try {
			if (rawJSON.length() > 0) {
				JSONArray jArray = new JSONArray(rawJSON);
				
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					
					// insert galleries
					db.insertGallery(jObj.getLong("id"), jObj.getString("galleryMainPictureUrl_150"),jObj.getString("photographer"), jObj.getString("seoLink"), jObj.getString("title"));					 
					// insert galleries 2 gallery_types relations
					db.insertGalleryTypesVsGalleries(jObj.getLong("id"),1,0);
				}
			}	
	
		} catch (JSONException e) 	{
			retval = JSON_ERROR;
		}
		catch (SQLException e){
			retval = DB_ERROR;
		}
		
		return retval;		
	}


	/**
	 * Loads the gallery categories (id, name and image) with a forced download.
	 */
	public int doGalleryCategoryRefresh() {
		String rawJSON;
		int retval = OK;
		
		try {
			rawJSON = downloadIfNewer("http://m.tabloid.example/api/v1.0/" + "gallerytype", "gallerytype",true);
			Log.d("debug","api URL: " + "http://m.tabloid.example/api/v1.0/" + "gallerytype");
		} catch (Exception e) {
			e.printStackTrace();
			return NIO_ERROR;
		}
		
		try {
			if (rawJSON.length() > 0) {
				JSONArray jArray = new JSONArray(rawJSON);
				
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					Log.d("DEBUG","GC: " + jObj);
					db.insertGalleryCategory(jObj.getLong("id"),jObj.getString("name"),jObj.getString("image"));					
				}
			}	
	
		} catch (JSONException e) 	{
			e.printStackTrace();
			retval = JSON_ERROR;
		}
		catch (SQLException e){
			e.printStackTrace();
			retval = DB_ERROR;
		}
		
		return retval;		
	}

	/**
	 * Replaces the search results with those for the given keyword, which Uri.encode
	 * percent-encodes before it goes into the query string.
	 */
	public int doSearch(String search) {
		search = Uri.encode(search);
		String rawJSON;
		int retval = OK;
		// Old results are cleared before the download, so a network failure leaves the search
		// table empty rather than showing the previous query's hits.
		db.flushSearch();
		
		try {
			rawJSON = downloadIfNewer("http://m.tabloid.example/api/v1.0/" + "search?keyword=" + search, "search", true);
		} catch (Exception e) {
			return NIO_ERROR;
		}
		
		try {
			if (rawJSON.length() > 0) {
				JSONObject obj = new JSONObject(rawJSON);
				JSONArray jArray = obj.getJSONArray("search");
				
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					Log.d("DEBUG","item " + jObj);
					// Optional fields fall back to "0"; adultContent counts only when its string
					// value is exactly "true".
					String pictureUrl = "0", seoLink = "0";
					int adultContent = 0;
					
					if (jObj.has("pictureUrl_150")) {
						pictureUrl = jObj.getString("pictureUrl_150");
					}
					
					if (jObj.has("SEOlink")) {
						seoLink = jObj.getString("SEOlink");
					}
					
					if (jObj.has("adultContent")){
						if ("true".equals(jObj.getString("adultContent"))) {
							adultContent=1;
						}				
					}
					
					db.insertSearch(jObj.getLong("id"),
									jObj.getString("title"),
									jObj.getString("lead"),
									pictureUrl,
									jObj.getString("time"),
									seoLink,
									adultContent);					
				}	
			}

		} catch (JSONException e) 	{
			e.printStackTrace();
			retval = JSON_ERROR;
		}
		catch (SQLException e){
			retval = DB_ERROR;
		}
		
		return retval;		
	}		
	
	/**
	 * Replaces the stored pictures with those of one gallery; each picture's index in the response
	 * array is stored as its order.
	 */
	protected int refreshGalleryItem(long galleryid) {
		String rawJSON;
		
		int retval = OK;
		
		// All pictures are removed before the download, so a failure leaves none stored.
		db.removePictures();
		
		try {
			// The download is forced, so the per-gallery timestamp is written but never used to
			// skip this call.
			rawJSON = downloadIfNewer("http://m.tabloid.example/api/v1.0/" + "gallery?id=" + galleryid, "gallery_" + galleryid, true);
		} catch (Exception e) {
			e.printStackTrace();
			return NIO_ERROR;
		}
		
		try {
			if (rawJSON.length() > 0) {
				Log.d("DEBUG", "RawGallery: " + rawJSON);
				JSONObject obj = new JSONObject(rawJSON);
				JSONArray jArray = obj.getJSONArray("gallery");

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);

					// insert pictures

					String photographer = jObj.getString("photographer");

					db.insertPicture(jObj.getLong("id"),
							galleryid,
							jObj.getString("description"),						
							i, 
							photographer, 
							jObj.getString("pictureUrl_900"),					
							jObj.getString("title"));
				
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			retval = JSON_ERROR;
		} catch (SQLException e) {
			e.printStackTrace();
			retval = DB_ERROR;
		}
		
		return retval;		
	}
	
	/**
	 * Loads the article list for a tag; "next10" continues from the position db.getPosTag returns.
	 */
	public int doTag(long tagid, String mode){
		String api ="";
		String rawJSON;
		int retval = OK;
		
		if (mode.equals("next10")) {
				String pos = db.getPosTag(tagid);		
				api = "articlelist?type=label&typeID=" + tagid + "&pos=" + pos;
				Log.d("debug","debug " + api);

		} else {
				api = "articlelist?type=label&typeID=" + tagid;
				Log.d("debug","debug " + api);
		}

		
		try {
			rawJSON = downloadIfNewer("http://m.tabloid.example/api/v1.0/" + api, "label", true);
		} catch (Exception e) {
			e.printStackTrace();
			return NIO_ERROR;
		}

		try {
			if (rawJSON.length() > 0) {

				// updateMainPage runs before the body is parsed, so it takes effect even if the
				// JSON then turns out to be malformed.
				db.updateMainPage();
				JSONObject responseObject = new JSONObject(rawJSON);
				JSONArray jArray = responseObject.getJSONArray("articles");

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					// Articles from a tag list are stored under the "label" category with zeroed
					// flags and position, then linked to each of their tags.
					db.insertArticle(jObj.getLong("id"),jObj.getString("time"), 0,0,0,0,jObj.getString("lead"),jObj.getString("pictureUrl_550"),jObj.getString("pictureUrl_150"),jObj.getString("title"), "label");					
					JSONArray tagJArray ;
					if (jObj.has("tags")) {
						tagJArray = jObj.getJSONArray("tags") ;
						JSONObject tObj;
						for (int j =0; j < tagJArray.length(); j++){							
							tObj = tagJArray.getJSONObject(j);
							db.insertLabel(tObj.getLong("id"),tObj.getString("title"));
							db.insertLabelVsArticles(jObj.getLong("id"),tObj.getLong("id"),0);
						}					
					}
				}
				
				JSONArray gJArray;
				// Galleries embedded in the list are linked to gallery type 2 before the gallery
				// row itself is inserted.
				if (responseObject.has("galleries")){
					gJArray = responseObject.getJSONArray("galleries");
					for (int j =0; j < gJArray.length(); j++){	
						Log.d("Gallery", "" + j);
						JSONObject gObj = gJArray.getJSONObject(j);
						db.insertGalleryTypesVsGalleries(gObj.getLong("id"), 2, 0);
						db.insertGallery(gObj.getLong("id"), gObj.getString("imageURL_550"), "", "", gObj.getString("title"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			retval = JSON_ERROR;
		} catch (SQLException e) {
			e.printStackTrace();
			retval = DB_ERROR;
		}
		
		return retval;
		
	}
	
	/**
	 * Loads one article list and stores its articles, tags, galleries and name days. "primary"
	 * fetches the main list, "new_articles" fetches the latest list, paged by the stored
	 * nextposid, and any other value is looked up as a heading by name. A gap other than "none"
	 * replaces the URL built for any of these.
	 */
	public int doMainPageRefresh(boolean forceload, String categoryName, String mode,String gap) {
		String rawJSON;
		int retval = OK;
		String category="primary";

		SharedPreferences prefs = getSharedPreferences("status",0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		String api ="";
		
		if (!categoryName.equals("primary")) {
			if (categoryName.equals("new_articles")) {
				if (mode.equals("next10")){
					categoryName="Friss cikkek";
					int cid = 9999999;
					// Paging of the latest list uses the next_article_id saved from the previous
					// response: 0 requests the first page, while 1234 first calls
					// cleanNextArticle(1234, 9999999) and then asks for pos=1234.
					Long nextposid = prefs.getLong("nextposid", 0);
					Log.d("test-Updater-DEBUG","NEXTPOS " + nextposid);
					if (nextposid == 0 ) {
						api = "articlelist?type=new_articles";
					}
					else {
					 db.cleanNextArticle(nextposid,cid);
					 api = "articlelist?type=new_articles" + "&pos=" + nextposid;
					}
					Log.d("debug","debug " + api);
					} else {
					api = "articlelist?type=new_articles";
					Log.d("debug","debug " + api);
				}
			} else if (mode.equals("next10")) {
				// Other headings are resolved to their database id by name; next10 appends the
				// position db.getPosHeading returns for that id.
				int cid = db.getHeadingId(categoryName);
				String categoryId = Long.toString(cid);						
				String pos = db.getPosHeading(cid);	
				api = "articlelist?type=heading&typeID=" + categoryId + "&pos=" + pos;
				Log.d("test - debug - next10","debug " + api);
			} else {
				int cid = db.getHeadingId(categoryName);
				category = Long.toString(cid);
				api = "articlelist?type=heading&typeID=" + category;
				Log.d("test- debug - nem a next10","debug " + api);
			}
		} else {
			api = "articlelist?type=" + category;
		}		
		
		// From here on the latest list is handled under its display name, which also becomes the
		// timestamp key and the category stored with its articles.
		if (categoryName.equals("new_articles")) {
			categoryName ="Friss cikkek";
		}		
		
		// load the heading's list from the given gap article on
		if (!gap.equals("none")) {
			// The heading id is looked up by categoryName after the rename above, and the
			// URL-encoded gap becomes the position in the new URL.
			int cid = db.getHeadingId(categoryName);
			category = Long.toString(cid);						
			String pos =  db.getPosHeading(cid);	
			Log.d("test-Update","pos: " + pos);
			String encodedGap = null;
			try {
				encodedGap = URLEncoder.encode(gap, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			api = "articlelist?type=heading&typeID=" + category + "&pos=" + encodedGap;
		}
			
		
		Log.d("DEBUG","APIURL :" + api + " category " + categoryName);
		
		try {
			rawJSON = downloadIfNewer("http://m.tabloid.example/api/v1.0/" + api, categoryName, true);
		} catch (Exception e) {
			e.printStackTrace();
			return NIO_ERROR;
		}

		try {
			if (rawJSON.length() > 0) {
				// Only the primary list calls updateMainPage before its articles are inserted.
				if (categoryName.equals("primary")){
					db.updateMainPage();
				}

				JSONObject responseObject = new JSONObject(rawJSON);
				
				// nextposid is written only when the response has a meta object: a next_article_id
				// there is saved, a meta without it resets the value to 0, and no meta leaves the
				// previous value in place.
				if (responseObject.has("meta")){
					JSONObject metaobj = responseObject.getJSONObject("meta");
					if (metaobj.has("next_article_id")) {
						Long nextposid = metaobj.getLong("next_article_id");
						Log.d("DEBUG","newarticles " + metaobj);
						prefsEditor.putLong("nextposid", nextposid);
						prefsEditor.commit();						
					} else {
						prefsEditor.putLong("nextposid", 0);
						prefsEditor.commit();
					}
				}
				
				JSONArray jArray = responseObject.getJSONArray("articles");
				
				int itemcount = jArray.length();
				
				for (int i = 0; i < itemcount; i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					// Primary articles are stored with their index i as position and both flags
					// set to 1; articles of any other list get -1, 0 and -1 in those places, so
					// only the primary insert records an order.
					if (categoryName.equals("primary")) {
						Log.d("debug","I AM PRIMARY: " + i);
						db.insertArticle(jObj.getLong("id"),jObj.getString("time"), 0,	i,1,1,jObj.getString("lead"),jObj.getString("pictureUrl_550"),jObj.getString("pictureUrl_150"),jObj.getString("title"), categoryName);
					}
					else{
						db.insertArticle(jObj.getLong("id"),jObj.getString("time"), 0,-1,0,-1,jObj.getString("lead"),jObj.getString("pictureUrl_550"),jObj.getString("pictureUrl_150"),jObj.getString("title"), categoryName);
					}					
					JSONArray tagJArray;
					if (jObj.has("tags")) {						
						tagJArray = jObj.getJSONArray("tags");
						JSONObject tObj;
						for (int j =0; j < tagJArray.length(); j++){							
							tObj = tagJArray.getJSONObject(j);
							db.insertLabel(tObj.getLong("id"),tObj.getString("title"));
							db.insertLabelVsArticles(jObj.getLong("id"),tObj.getLong("id"),0);
						}					
					}
				}
				JSONArray gJArray;
				if (responseObject.has("galleries")){
					gJArray = responseObject.getJSONArray("galleries");
					for (int j =0; j < gJArray.length(); j++){
						Log.d("Gallery", "" + j);
						JSONObject gObj = gJArray.getJSONObject(j);
						db.insertGalleryTypesVsGalleries(gObj.getLong("id"), 2, 0);
						db.insertGallery(gObj.getLong("id"), gObj.getString("imageURL_550"), "", "", gObj.getString("title"));
					}
				}
				
				// Name days are replaced as a whole: the table is flushed and the raw string
				// inserted as one value.
				if (responseObject.has("namedays")) {
					String namedays = responseObject.getString("namedays");
					db.flushNameday();
					db.insertNameday(namedays);
					Log.d("DEBUG","NAMEDAYS " + namedays);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			retval = JSON_ERROR;
		} catch (SQLException e) {
			e.printStackTrace();
			retval = DB_ERROR;
		}
		
		return retval;
	}

	
	/**
	 * Fetches one article's full text with its heading, comments, tags, galleries and related
	 * articles. The download is not forced, so when the "article_" + aid timestamp is newer than
	 * the server's it returns OK having written nothing.
	 */
	private int updateArticle(boolean forceload, long aid, String from) {
		String apiUrl = "http://m.tabloid.example/api/v1.0/" + "article?id=" + aid + "&from=" + from;
		int retval = OK;


		String rawJSON;
		try {
			
			rawJSON = downloadIfNewer(apiUrl, "article_" + aid, false);
			
			if (rawJSON.length() > 0) {
						
				JSONObject responseObject = new JSONObject(rawJSON);
				JSONObject metaObj;
				// article_section is read only for its side effect: a meta object without that key
				// throws JSONException, and the whole update returns JSON_ERROR.
				if (responseObject.has("meta")){
					metaObj	= responseObject.getJSONObject("meta");
					Log.d("DEBUG", "metaObj: " + metaObj);	
					metaObj.getString("article_section");
				}
				// heading
				String heading ="nincs";
				JSONObject headingObj;
				if (responseObject.has("heading")) {
					headingObj = responseObject.getJSONObject("heading");
					Log.d("DEBUG", "metaObj: " + headingObj);		
					heading = headingObj.getString("name");
					Long hid = headingObj.getLong("id");
					// A heading unknown to the database (id 0) is inserted with the id from the
					// response and 15 as its third argument, so that the link by name below can
					// find it.
					if (db.getHeadingId(heading) == 0 ) {
						db.insertHeading(hid,heading,15);
					}	
				}
				
				// adultContent 
				int adultcontent=0;
				if (responseObject.has("adultContent")) {
					if ("true".equals(responseObject.getString("adultContent"))){
						adultcontent = 1;
					} else {
						adultcontent = 0;
					}
				}

				// insert articles
				Long receivedId = responseObject.getLong("id");

				db.insertArticle(receivedId,responseObject.getString("activeFrom"),adultcontent,responseObject.getString("author"),responseObject.getString("body"),responseObject.getString("lead"),responseObject.getString("title"),responseObject.getString("SEOlink"));
				if (!heading.equals("nincs"))	 db.updateHeadingVsArticles(receivedId,heading);				
				 
				if (responseObject.has("comments")){
					// Comments are stored under the requested aid, not the id in the response,
					// after removeComments clears the old ones.
					db.removeComments();
					JSONArray gJArray = responseObject.getJSONArray("comments");
					for (int j =0; j < gJArray.length(); j++){						
						JSONObject gObj = gJArray.getJSONObject(j);
						db.insertComment(aid,gObj.getString("commentBody"),gObj.getInt("order"),gObj.getString("posttime"),gObj.getString("user"));
					}
				}
				
				if (responseObject.has("tags")) {
					JSONArray tagJArray = responseObject.getJSONArray("tags");
					JSONObject tObj;
					for (int j =0; j < tagJArray.length(); j++){							
						tObj = tagJArray.getJSONObject(j);
						db.insertLabel(tObj.getLong("id"),tObj.getString("title"));
						db.insertLabelVsArticles(responseObject.getLong("id"),tObj.getLong("id"),0);
					}	
				}

				JSONArray gJArray;
				if (responseObject.has("galleries")){
					gJArray = responseObject.getJSONArray("galleries");
					for (int j =0; j < gJArray.length(); j++){
						JSONObject gObj = gJArray.getJSONObject(j);
						db.insertGalleryTypesVsGalleries(gObj.getLong("id"), 2, 0);
						// Unlike list responses, galleries here are inserted with the article id
						// as an extra argument.
						db.insertGallery(gObj.getLong("id"), gObj.getString("imageURL_550"), "", "", gObj.getString("title"),responseObject.getLong("id"));
					}
				}
				
				if (responseObject.has("relatedArticles")){
					JSONArray relatedArticle = responseObject.getJSONArray("relatedArticles");
					JSONObject jObj;
					for (int j =0; j < relatedArticle.length(); j++){	
						jObj = relatedArticle.getJSONObject(j);
						// Related articles are linked with kind 0 and get a minimal row holding
						// only id and title; the previous and next articles below use kinds 1 and
						// 2.
						db.insertRelatedArticle(responseObject.getLong("id"), jObj.getLong("id"),0);
						db.insertArticle(jObj.getLong("id"), jObj.getString("title"));
					}
				}
				
				if (responseObject.has("preArticle")) {
					JSONObject relatedArticle = responseObject.getJSONObject("preArticle");
					if (relatedArticle != null) {
						// A previous or next article without an id is only logged, so the rest of
						// the update still counts as successful.
						try {
							Long preArticleId = relatedArticle.getLong("id");
							db.insertRelatedArticle(responseObject.getLong("id"), preArticleId, 1);
						} catch (JSONException e) {
							Log.d("DEBUG", "nincs prearticle");
						}
						
					}
				}
				
				if (responseObject.has("postArticle")) {
					JSONObject relatedArticle = responseObject.getJSONObject("postArticle");
					if (relatedArticle != null) {
						try{
							Long postArticleId = relatedArticle.getLong("id");
							db.insertRelatedArticle(responseObject.getLong("id"), postArticleId,2);
						}
						catch (JSONException e) {
							Log.d("DEBUG","nincs postarticle");
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("test--", "Json exception: " + e.getMessage());
			retval = JSON_ERROR;
		} catch (SQLException e) {
			e.printStackTrace();			
			Log.d("test--", "SQL exception: " + e.getMessage());
			retval = DB_ERROR;
		} catch(Throwable t){
			t.printStackTrace();
			Log.d("test--","Mit tudom \u00e9n: " + t.getMessage());
			retval = MISC_ERROR;
		}
		
		return retval;
	}
	
	/**
	 * Repeats the storage steps of updateArticle under the "related_article_" + aid key. The
	 * heading name comes from meta's article_section and no heading row is created for it.
	 * Related, previous and next articles are not stored. Errors are only printed and nothing is
	 * returned.
	 */
	private void updateRelatedArticle(boolean forceload, long aid, String from) {
		String apiUrl = "http://m.tabloid.example/api/v1.0/" + "article?id=" + aid + "&from=" + from;

		String rawJSON;
		try {
			
			rawJSON = downloadIfNewer(apiUrl, "related_article_" + aid, false);
			
			if (rawJSON.length() > 0) {
						
				JSONObject responseObject = new JSONObject(rawJSON);
				JSONObject metaObj;
				
				String category="nincs";
				if (responseObject.has("meta")){
					metaObj	= responseObject.getJSONObject("meta");
					Log.d("DEBUG", "metaObj: " + metaObj);	
					category = metaObj.getString("article_section");
				}

				int adultcontent=0;
				if (responseObject.has("adultContent")) {
					if ("true".equals(responseObject.getString("adultContent"))){
						adultcontent = 1;
					} else {
						adultcontent = 0;
					}
				}

				// insert articles
				Long receivedId = responseObject.getLong("id");

				db.insertArticle(receivedId,responseObject.getString("activeFrom"),adultcontent,responseObject.getString("author"),responseObject.getString("body"),responseObject.getString("lead"),responseObject.getString("title"),responseObject.getString("SEOlink"));
				if (!category.equals("nincs")) db.updateHeadingVsArticles(receivedId,category);							
				 
				if (responseObject.has("comments")){
					db.removeComments();
					JSONArray gJArray = responseObject.getJSONArray("comments");
					for (int j =0; j < gJArray.length(); j++){						
						JSONObject gObj = gJArray.getJSONObject(j);
						db.insertComment(aid,gObj.getString("commentBody"),gObj.getInt("order"),gObj.getString("posttime"),gObj.getString("user"));
					}
				}
				
				if (responseObject.has("tags")) {
					JSONArray tagJArray = responseObject.getJSONArray("tags");
					JSONObject tObj;
					for (int j =0; j < tagJArray.length(); j++){							
						tObj = tagJArray.getJSONObject(j);
						db.insertLabel(tObj.getLong("id"),tObj.getString("title"));
						db.insertLabelVsArticles(responseObject.getLong("id"),tObj.getLong("id"),0);
					}	
				}

				JSONArray gJArray;
				if (responseObject.has("galleries")){
					gJArray = responseObject.getJSONArray("galleries");
					for (int j =0; j < gJArray.length(); j++){						
						JSONObject gObj = gJArray.getJSONObject(j);
						db.insertGalleryTypesVsGalleries(gObj.getLong("id"), 2, 0);
						db.insertGallery(gObj.getLong("id"), gObj.getString("imageURL_550"), "", "", gObj.getString("title"),responseObject.getLong("id"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch(Throwable t){
			t.printStackTrace();
		}
		
	}
	
	/**
	 * Reads the stream line by line with the platform default charset and joins the lines without
	 * their terminators, so a multi-line body comes back as one line; this method does not close
	 * the stream.
	 */
	private StringBuilder inputStreamToString(InputStream is) throws IOException {
		String line = "";
		StringBuilder total = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			Log.w(getClass().getName(), "Read error", e);
			throw e;
		}
		return total;
	}
	
	/**
	 * Sends a reader report in two steps: a GET to the start endpoint returns a session id, then
	 * one multipart POST goes out per 100 KB part of each file. When there are no files, a single
	 * POST with empty file fields is sent instead. The outcome is shown to the user as a
	 * notification.
	 */
	private int uploadArticle(String name, String email, String title,
			String description, List<String> files) {
		int retval = OK;
			
		String filesizes = "";
		int filenum = 0; 
		long fileLength=0;
		
		if (files != null) {
			if (files.size() > 0) {
				filenum = files.size();
				
				for (String file : files) {
					File f = new File(file);									
				    // Sizes are joined with commas and the trailing comma is cut when the start
				    // URL is built: files of 250000 and 1000 bytes give filesizes=250000,1000.
				    filesizes += f.length() + ",";
				}			
			}
		}
		
		String start_api = "upload/?start=1&site=1&filenums=" + filenum + "&filesizes=" + (filesizes.length() > 0 ? filesizes.substring(0,filesizes.length()-1) : "") + "&mobileos=ios";		
		String do_upload_api = "upload/?do_upload=1";
		String session_id;
		
		final String encoding = "UTF-8";
		Charset chars = Charset.forName(encoding);
		
	    // This method uses its own client rather than the shared field, and shuts it down at the
	    // end.
	    DefaultHttpClient httpclient = new DefaultHttpClient();	           
	    HttpResponse response;
		
	    httpclient
		 .getCredentialsProvider()
		 .setCredentials(
		         new AuthScope("m.tabloid.example", 80), 
		         new UsernamePasswordCredentials(getString(R.string.api_user), getString(R.string.api_password)));	    	    	    
	    
		try{
			response = httpclient.execute(new HttpGet("http://m.tabloid.example/" + start_api));
			
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.d("upload status code", "" + response.getStatusLine().getStatusCode());
				throw new IOException("Invalid status code returned");
			}
			
			String session_result = inputStreamToString(response.getEntity().getContent()).toString();
			
			// The start reply is used verbatim as the session id unless it contains ERROR, which
			// is handled like a network failure.
			if(session_result.indexOf("ERROR") != -1) {
				throw new IOException("ERROR returned from api call");
			}
						
				session_id = session_result;
				
				JSONObject o = new JSONObject();
				
				o.put("reporter_name", name);
				o.put("reporter_email", email);
				o.put("report_title", title);
				o.put("report_body", description);
				o.put("article_id", 0);
				
				
				filenum=0;
				if (files != null && files.size()>0) {
					for (String file: files) {
						filenum++;
						File f = new File(file);
						fileLength = f.length();
						String fsize = Long.toString(fileLength);
						
						// the file is sent in 100 KB parts
						int parts = (int)((fileLength - 1) / 102400L);					
						
						for (int a = 0; a <= parts; a++) {						
							HttpPost httppost = new HttpPost("http://m.tabloid.example/" + do_upload_api);			
							
							MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
							
							reqEntity.addPart("SESSIONID", new StringBody(session_id, chars));        
							reqEntity.addPart("FORMDATA", new StringBody(o.toString(),chars));
							// Each file is sent under its 1-based number plus the extension
							// MimeTypeMap derives from the path, such as 2.jpg.
							String fname = filenum + "." + MimeTypeMap.getFileExtensionFromUrl(file);
							reqEntity.addPart("FILE_NAME", new StringBody(fname,chars));
							reqEntity.addPart("FILE_NO", new StringBody(Integer.toString(filenum),chars));
							Log.d("update", "FILE_NO = " + Integer.toString(filenum));
							reqEntity.addPart("PARTS_SUM", new StringBody(Integer.toString(parts+1),chars));
							Log.d("update", "PARTS_SUM = " + Integer.toString(parts+1));
							reqEntity.addPart("PART_NO", new StringBody(Integer.toString(a + 1),chars));
							Log.d("update", "PART_NO = " + Integer.toString(a + 1));
														
							int bytesRead;
							byte[] bytes = new byte[100 * 1024];
							// Each part reopens the file and skips to a * 102400; the bytes read
							// go into a temporary file in the cache dir, and FILE_SIZE reports
							// that file's real length rather than the chunk size.
							BufferedInputStream buf = new BufferedInputStream(
									new FileInputStream(f));
							buf.skip(100 * 1024 * a);
							bytesRead = buf.read(bytes, 0, 100 * 1024);
							Log.d("file upload", "bytes: " + bytesRead);
							buf.close();
							File outputDir = this.getCacheDir();
							File tempFile = File.createTempFile("tmp", "."	+ MimeTypeMap.getFileExtensionFromUrl(file), outputDir);
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(tempFile));
							if (bytesRead > 0) bos.write(bytes, 0, bytesRead);
							bos.flush();
							bos.close();		
							reqEntity.addPart("FILE_SIZE", new StringBody(""+tempFile.length(),chars));
							Log.d("FILE_SIZE", fsize);
							reqEntity.addPart("FILE", new FileBody(tempFile));
							
							httppost.setEntity(reqEntity);						
							
							try {
								response = httpclient.execute(httppost);
							} finally {
								tempFile.delete();
							}
							
							// Reading the response to the end releases the connection, so the same
							// client can send the next part.
							Log.d("upload response", inputStreamToString(response.getEntity().getContent()).toString());
							
							
						}
					}
				} else {
					// Without files, one POST carries the form data with every file field zeroed
					// or empty.
					HttpPost httppost = new HttpPost("http://m.tabloid.example/" + do_upload_api);			
					MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					
					reqEntity.addPart("SESSIONID", new StringBody(session_id, chars));        
					reqEntity.addPart("FORMDATA", new StringBody(o.toString(),chars));
					reqEntity.addPart("FILE_NAME", new StringBody("",chars));
					reqEntity.addPart("FILE_NO", new StringBody("0",chars));
					reqEntity.addPart("FILE_SIZE", new StringBody("0",chars));
					reqEntity.addPart("PARTS_SUM", new StringBody("0",chars));
					reqEntity.addPart("PART_NO", new StringBody("0",chars));
					reqEntity.addPart("FILE", new StringBody("",chars));
					
					httppost.setEntity(reqEntity);						
					
					response = httpclient.execute(httppost);
				}				
				
								
				// Reached only if no step threw; a failure at any step shows the retry
				// notification instead.
				Util.showNotification(getApplicationContext(), 0,"Tud\u00f3s\u00edt\u00e1s","Sikeresen elk\u00fcldve.");
				
		} catch (ClientProtocolException e) {
			Util.showNotification(getApplicationContext(), 0,"Tud\u00f3s\u00edt\u00e1s","A tud\u00f3s\u00edt\u00e1s elk\u00fcld\u00e9se sikertelen. K\u00e9rj\u00fck, pr\u00f3b\u00e1lja meg \u00fajra.");
			e.printStackTrace();
		} catch (IOException e) {
			Util.showNotification(getApplicationContext(), 0,"Tud\u00f3s\u00edt\u00e1s","A tud\u00f3s\u00edt\u00e1s elk\u00fcld\u00e9se sikertelen. K\u00e9rj\u00fck, pr\u00f3b\u00e1lja meg \u00fajra.");
			e.printStackTrace();
		} catch (JSONException e) {
			Util.showNotification(getApplicationContext(), 0,"Tud\u00f3s\u00edt\u00e1s","A tud\u00f3s\u00edt\u00e1s elk\u00fcld\u00e9se sikertelen. K\u00e9rj\u00fck, pr\u00f3b\u00e1lja meg \u00fajra.");
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();

		return retval;
	}
	
	/**
	 * Collects the optional extras with defaults, creates the authenticated client, runs the
	 * method named by the "function" extra and broadcasts its status; an unknown name leaves the
	 * result at -1.
	 */
	@Override
	protected void doWakefulWork(Intent intent) {
		db = DatabaseHelper.getHelper(getApplication());
		int result = -1;
		Bundle extras = intent.getExtras();
		String functionName = extras.getString("function");
		boolean forceReload = false;
		boolean firstRun = false;
		long articleid=0;
		String heading = "primary";	
		String search = "";
		String mode = "normal";
		String gap = "none";
		long tag =0;
		String from ="heading";
		long galleryid = 0;

		if (intent.getIntExtra("force_reload", 0) == 1) {
			forceReload = true;
		}
		
		if (intent.getIntExtra("first_run", 0) == 1) {
			firstRun = true;
		}
		
		if (intent.hasExtra("articleid")) {		
			articleid=intent.getLongExtra("articleid", 0);
		}

		if (intent.hasExtra("from")) {
			from=intent.getStringExtra("from");
		}

		if (intent.hasExtra("heading")) {		
			heading=intent.getStringExtra("heading");
		}
		// The search keyword is read only when the heading is "search"; otherwise doSearch
		// receives an empty string.
		if (heading != null) {
			if (heading.equals("search")){
				if (intent.hasExtra("search")) {
					search=intent.getStringExtra("search");
				}					
			}
		}
		if (intent.hasExtra("mode")) {
			mode = intent.getStringExtra("mode");
		}
		
		// The gap value is read from the extra named "grap".
		if (intent.hasExtra("grap")) {
			gap = intent.getStringExtra("grap");
		}
		
		if (intent.hasExtra("gallery_id")) {
			galleryid = intent.getLongExtra("gallery_id", 0);
		}
		
		if (intent.hasExtra("tag")) {
			tag=intent.getLongExtra("tag", 0);
		}

		try {	
			client = new DefaultHttpClient();
		
		    client
			 .getCredentialsProvider()
			 .setCredentials(
			         new AuthScope("m.tabloid.example", 80), 
			         new UsernamePasswordCredentials(getString(R.string.api_user), getString(R.string.api_password)));
		    
			if (functionName.equals("doMainPageRefresh")) {					
				
				// For the primary heading, next10 pages only the latest list. Otherwise both the
				// primary list and the latest list are refreshed. On a first run a second page of
				// the latest list is also loaded.
				if (heading.equals("primary")){
					if (mode.equals("next10")) {
						result = doMainPageRefresh(forceReload, "new_articles", mode,gap);
					}
					else {
						result = doMainPageRefresh(forceReload, heading, mode,gap);
						int newarts = doMainPageRefresh(forceReload, "new_articles", mode,gap);
						int firstRunArts = newarts;
						if (firstRun){
							firstRunArts = doMainPageRefresh(forceReload, "new_articles", "next10",gap);
						}
						// A failure of the later calls overrides the primary result, with the
						// first latest-list call taking precedence: primary OK, latest -6 and
						// first-run -5 broadcast -6.
						if (firstRunArts != 0) result = firstRunArts;
						if (newarts != 0) result = newarts;
					}
				} else {
					result = doMainPageRefresh(forceReload, heading, mode, gap);
				}
			} else if (functionName.equals("updateArticle")) {				
				result = updateArticle(forceReload, articleid,from);
			} else if (functionName.equals("uploadArticle")) {
				// Report fields and the list of file paths come straight from the extras;
				// uploadArticle handles a null list as no files.
				result = uploadArticle(extras.getString("reporterName"), extras.getString("reporter_email"),extras.getString("report_title"), extras.getString("report_body"), extras.getStringArrayList("image"));
			} else if (functionName.equals("doGalleryRefresh")){
				if (galleryid>0) {
					result = doGalleryRefresh(galleryid,"normal");
				} else {
					result = doGalleryRefresh();
				}
			} else if (functionName.equals("doGalleryCategoryRefresh")) {
				result = doGalleryCategoryRefresh();
			} else if (functionName.equals("refreshGalleryItem")) {
				result = refreshGalleryItem(galleryid);
			} else if (functionName.equals("doSearch")) {
				result = doSearch(search);
			} else if (functionName.equals("doTag")) {
				result=doTag(tag,mode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = MISC_ERROR;
		}
		// The client is shut down after every job, which is why each intent creates a new one.
		client.getConnectionManager().shutdown();
		Intent returnIntent = new Intent(BROADCAST_ACTION);
		returnIntent.putExtra("result", result);
		sendBroadcast(returnIntent);
	}
}
