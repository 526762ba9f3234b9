/*
 * Shows a pull-to-refresh list of articles whose content depends on the "heading" argument: the
 * front page merges one big article, a short list and a fresh-articles list, while the search,
 * tag, favorites and other headings each use a single list adapter. Rows come from SQLite cursor
 * loaders keyed by integer ids; onCreateLoader maps each id to a query, and onLoadFinished maps it
 * to an adapter and to the visibility of the list, progress bar and empty-state views. Refreshes
 * go to the Updater service as wakeful intents. Its OK broadcast, received only while resumed and
 * outside favorites, restarts the loaders for the current heading. While front-page or main-page
 * lists load, large time gaps between articles are marked in the database, and each pull may send
 * one extra request to fill the first marked gap.
 */
package hu.selvavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.commonsware.cwac.merge.MergeAdapter;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	LayoutInflater layoutInflater;
	ActionBar actionBar;
	/**
	 * Selects the loaders, title, analytics screen and refresh function used; onCreate replaces it
	 * with the "heading" argument.
	 */
	String heading = "primary";
	long tag = 0;
	/**
	 * Controls the refresh on resume: 0 sends an Updater request, 1 skips it once and moves to 2,
	 * and 2 restarts the front-page loaders and then goes back to 0.
	 */
	int firstRun = 0;
	String search = "";
	String tagname="";
	ImageView nofavorites = null;
	LinearLayout adult = null;
	TextView notFound = null;
	private ArticleListAdapter listAdapter;
	private ArticleListAdapter newsAdapter;
	private ArticleBigAdapter bigAdapter;
	private MergeAdapter mainAdapter;
	private DatabaseHelper db=null;
	PullToRefreshListView list;
	ProgressBar progress;
	DatabaseHelper.Article article =null;
	WebView myWebView;
    String myUrl;
    final static String myAddr = "file:///android_asset/ArticleBO_content.html";
	/**
	 * Set just before the search loader restarts after an OK broadcast, so an empty result then
	 * shows the not-found text instead of the progress bar.
	 */
	boolean showNotFound=false;
	SherlockFragment mContent;
	/**
	 * Set for the tag list so its first load, made before any update arrives, keeps the progress
	 * bar showing; the OK broadcast clears it before reloading.
	 */
	boolean forceShowProgress=false;
	TextView nolist;

	@Override
	public void onStart()
	{
		super.onStart();
		
		// The screen name sent depends on heading: favorites, search, or the front screen for
		// every other heading.
		Tracker t = GoogleAnalytics.getInstance(getSherlockActivity()).getTracker("UA-XXXXXXXX-X");

		if(heading.equals("favorites"))
			t.send(MapBuilder.createAppView().set("&cd", "Elmentett cikkek oldal").build());
		else if(heading.equals("search"))
		{
			t.send(MapBuilder.createAppView().set("&cd", "Keresés oldal").build());	
		}
		else
			t.send(MapBuilder.createAppView().set("&cd", "Fő képernyő Android").build());
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Restores the opened article fragment if the fragment manager saved one under "mContent".
		if (savedInstanceState != null) 
		    mContent = (SherlockFragment) getFragmentManager().getFragment(savedInstanceState, "mContent");
		db = DatabaseHelper.getHelper(getActivity().getApplicationContext());
		
	    // Arguments must be present and carry "heading", because heading is later used with equals
	    // in onStart and onResume.
	    final Bundle b = getArguments(); 
		if(b.containsKey("first_run"))
			firstRun = b.getInt("first_run");
		
		heading = b.getString("heading");
	
		if(b.containsKey("tag"))
			tag = b.getLong("tag");
		else
			tag=0;
	
		tag = b.getLong("tag");
		if(b.containsKey("search"))
			search = b.getString("search");
		else
			search="";
		
		if(b.containsKey("tagName"))
		{
			tagname = b.getString("tagName");
			  
			Log.d("main_fragment",b.getString("tagName"));
		}
		else
			tagname="";
		
		Log.d("main_fragment",heading);
		Log.d("main_fragment",tagname);
		db = DatabaseHelper.getHelper(getActivity());
		
		// Article is an inner class of the helper, so it is created through the db instance; it
		// builds the SQL the loaders run.
		article = db.new Article();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		list = (PullToRefreshListView) view.findViewById(R.id.articleList);
		nofavorites = (ImageView)view.findViewById(R.id.nofavorites);
		progress = (ProgressBar)view.findViewById(R.id.progressBar);
		notFound =(TextView)view.findViewById(R.id.notFound);
		// Only the progress bar shows at first; onLoadFinished swaps in the list or an empty-state
		// view once data arrives.
		progress.setVisibility(View.VISIBLE);	
		list.setVisibility(View.GONE);
		nofavorites.setVisibility(View.GONE);
	    notFound.setVisibility(View.GONE);
				
		// Adapters are merged in the order they are added, so on the front page the big article
		// comes first, then the list, then the fresh-articles list.
		mainAdapter = new MergeAdapter();
		if("primary".equals(heading))
		{
			bigAdapter = new ArticleBigAdapter(getActivity(),null);
			// restartLoader discards any earlier loader under the same id, so a recreated view
			// always runs a fresh query.
			getActivity().getSupportLoaderManager().restartLoader(1, null, this);
			mainAdapter.addAdapter(bigAdapter);
			
			listAdapter = new ArticleListAdapter(getActivity(),null);
			getActivity().getSupportLoaderManager().restartLoader(0, null, this);
			mainAdapter.addAdapter(listAdapter);
			
			newsAdapter = new ArticleListAdapter(getActivity(),null);
			getActivity().getSupportLoaderManager().restartLoader(8, null, this);
			mainAdapter.addAdapter(newsAdapter);
		
		}else if("search".equals(heading))
		{
			// No loader starts here for search. Loader 5 runs only after Updater broadcasts OK, so
			// the progress bar shows until the search request completes.
			listAdapter = new ArticleListAdapter(getActivity(),null);	
			mainAdapter.addAdapter(listAdapter);
		}
		else if("tags".equals(heading))
		{
			forceShowProgress=true;
			listAdapter = new ArticleListAdapter(getActivity(),null);
			getActivity().getSupportLoaderManager().restartLoader(4, null, this);
			mainAdapter.addAdapter(listAdapter);
		}
		else if("favorites".equals(heading))
		{
			listAdapter = new ArticleListAdapter(getActivity(),null);
			getActivity().getSupportLoaderManager().restartLoader(3, null, this);
			mainAdapter.addAdapter(listAdapter);
		}
		else
		{
			listAdapter = new ArticleListAdapter(getActivity(),null);
			getActivity().getSupportLoaderManager().restartLoader(2, null, this);
			mainAdapter.addAdapter(listAdapter);
		}
		
		
		list.setAdapter(mainAdapter);
		
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle b = new Bundle();
                    // The row id from the merged adapter is passed on as the article id. Adding
                    // the transaction to the back stack makes Back return to this list.
                    b.putLong("articleId",id);
                    mContent = new ArticleFragment();
                    mContent.setArguments(b);           
                    getSherlockActivity().getSupportFragmentManager()
                     .beginTransaction()
                     .addToBackStack(null)
                     .replace(R.id.content_frame,mContent)
                     .commit();
            }
		});
		
		// Favorites and search lists cannot be pulled to refresh; instead, a long press opens a
		// CommonDialog for that row id.
		if("favorites".equals(heading)||"search".equals(heading)){
			list.setMode(PullToRefreshBase.Mode.DISABLED);
			list.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> parent,
									View view, int pos, long id) {
								CommonDialog d=CommonDialog.newInstance(id, "Törlés a mentett cikkek közül", "Biztos törölni akarod?");
								FragmentManager manager = getSherlockActivity().getSupportFragmentManager();
								d.show(manager,"mydialog");
								return true;
							}
					
			});
		}
		else
		{
			// Both directions refresh: pulling down requests the main-page or tag update, and
			// pulling up sends the same request with mode "next10".
			list.setMode(PullToRefreshBase.Mode.BOTH);
			list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {

						Intent i = new Intent(getActivity(), Updater.class);
						// A positive tag selects the tag update; tag 0 means no tag was given.
						if(tag>0)
							i.putExtra("function", "doTag");
						else
							i.putExtra("function", "doMainPageRefresh");
							
						i.putExtra("force_reload", 0);
						i.putExtra("heading", heading);
						i.putExtra("tag",tag);
						WakefulIntentService.sendWakefulWork(getActivity(), i);
						// After the normal request, fillGap may send the same intent a second time
						// with a gap id added.
						fillGap(i);

					
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {

					 	Intent i = new Intent(getActivity(), Updater.class);
						if(tag>0)
							i.putExtra("function", "doTag");
						else
							i.putExtra("function", "doMainPageRefresh");
						
						i.putExtra("force_reload", 0);
						i.putExtra("heading", heading);
						i.putExtra("tag",tag);
						i.putExtra("mode","next10");
						WakefulIntentService.sendWakefulWork(getActivity(), i);
						fillGap(i);
					
				}
			});
		}
		  
		return view;
	}
	

	
	@Override
	public void onResume() {
		super.onResume();	
		
		// The action bar is set up again on every resume, so the title shows this fragment's
		// heading when it returns from the back stack.
		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EB0F0F")));
		layoutInflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.actionbar_main, null);
		actionBar.setCustomView(view);
		if(!actionBar.isShowing())
			actionBar.show();

		final TextView s = (TextView) view.findViewById(R.id.news_text);			
		if(heading.equalsIgnoreCase("Primary")){
			s.setText("Címlap");
		}
		else if(heading.equalsIgnoreCase("search")){
			String mysearch = search; 
			// Texts longer than seven characters are cut to seven plus an ellipsis: "abcdefghij"
			// shows as "abcdefg...".
			if(mysearch.length()>7) mysearch = mysearch.substring(0,7)+"...";
			s.setText("Keresés: "+ mysearch);
		}
		else if(heading.equalsIgnoreCase("tags")){
		  String mytagname = tagname;
		  if(mytagname.length()>7) mytagname = mytagname.substring(0,7)+"...";
		  s.setText("Címke: " + mytagname);
		}
		else if(heading.equalsIgnoreCase("favorites")){
			s.setText("Elmentett cikkek");
		}
		else{
			s.setText(heading);
		}

		actionBar.setDisplayShowCustomEnabled(true);
	
		if(!"favorites".equals(heading))
		{
		   // Registered here and unregistered in onPause under the same favorites check. The two
		   // conditions must stay identical, or unregisterReceiver is called for a receiver that
		   // was never registered.
		   getActivity().registerReceiver(broadcastReceiver, new IntentFilter(Updater.BROADCAST_ACTION));
		
		
		   if(firstRun ==0){
			   Intent i = new Intent(getActivity(),Updater.class);		
				// Search takes precedence over tag, and either one over the main-page refresh.
				if(search.length()>0){
					i.putExtra("function", "doSearch");
				}else if(tag>0){
					i.putExtra("function", "doTag");
				}else{
					i.putExtra("function", "doMainPageRefresh");
				}
				i.putExtra("force_reload", 0);
				i.putExtra("heading", heading);
				i.putExtra("tag",tag);
				i.putExtra("search",search);
				WakefulIntentService.sendWakefulWork(getActivity(), i);
		   }
		   else if(firstRun ==1){
			   // With firstRun 1, the first resume after creation skips the update request.
			   firstRun = 2;
		   }else{
			   
			   if("primary".equals(heading))
			   {
				   	getActivity().getSupportLoaderManager().restartLoader(0, null, this);
					getActivity().getSupportLoaderManager().restartLoader(1, null, this);
					getActivity().getSupportLoaderManager().restartLoader(8, null, this);
			   }
			   // Resetting to 0 makes the next resume send an Updater request again.
			   firstRun = 0;
		   }
		}	
		
	}

	@Override
	public void onPause() {
		super.onPause();
		if(!"favorites".equals(heading))
		   getActivity().unregisterReceiver(broadcastReceiver);	
		
	}
	
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Only Updater.OK triggers a reload; any other status leaves the list and the refresh
	        // indicator unchanged.
	        int updaterStatus=intent.getExtras().getInt("result");
	       
	        if(updaterStatus==Updater.OK){  	
		        if("primary".equals(heading))
				{
		        	getActivity().getSupportLoaderManager().restartLoader(0, null, MainFragment.this);
		        	getActivity().getSupportLoaderManager().restartLoader(1, null, MainFragment.this);
		        	getActivity().getSupportLoaderManager().restartLoader(8, null, MainFragment.this);
				}else if("search".equals(heading))
				{
					showNotFound =true;
					getActivity().getSupportLoaderManager().restartLoader(5, null, MainFragment.this);
				}else if("tags".equals(heading))
				{
					forceShowProgress=false;
					getActivity().getSupportLoaderManager().restartLoader(4, null, MainFragment.this);
				}
				else
					getActivity().getSupportLoaderManager().restartLoader(2, null, MainFragment.this);
		
		        // Ends the pull-to-refresh animation only after an OK result.
		        list.onRefreshComplete();
	        }
	    }
	};

	@Override
	public Loader<Cursor> onCreateLoader(int num, Bundle args) {
		// Ids 2, 3 and any unknown id all run the heading query with the arguments 9999 and 0. Id
		// 8 always queries the "Friss cikkek" heading, whatever this fragment's heading is.
		SQLiteCursorLoader loader =null;
		Log.d("debug","onCrate" + heading );
		switch(num){
		case 0://first news items list
			loader = new SQLiteCursorLoader(getActivity(), db, article.getArticleQuery(heading, 9, 1), null);
		break;
		case 1://first news items bigger one
			loader = new SQLiteCursorLoader(getActivity(), db, article.getArticleQuery(heading, 1, 0), null);
		break;
		case 2://main page
			loader = new SQLiteCursorLoader(getActivity(), db, article.getArticleQuery(heading, 9999, 0), null);
		break;
		case 3://go to favorites list
			loader = new SQLiteCursorLoader(getActivity(), db, article.getArticleQuery(heading, 9999, 0), null);
		break;
		case 4://order by tag select
			loader = new SQLiteCursorLoader(getActivity(), db, article.getArticleQueryByTag(tag, 9999, 0), null);
		break;
		case 5:
			loader = new SQLiteCursorLoader(getActivity(), db, article.getArticleSearchQuery(), null);
		break;
		case 8:
			Log.d("debug","LOADING FRISS CIKKEK");
			loader = new SQLiteCursorLoader(getActivity(), db, article.getArticleQuery("Friss cikkek", 9999, 0), null);
		break;
		default:
			loader = new SQLiteCursorLoader(getActivity(), db, article.getArticleQuery(heading, 9999, 0), null);
		break;
		}
		return loader;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	
			// Cases 0 and 2 scan for gaps and then fall through into case 4, so all three share
			// the list adapter and the visibility rule.
			switch(loader.getId())
					{
						case 0://first news items list
						case 2://main page
							Log.d("debug","Searching for graps!");
							findGap(cursor);
						case 4://order by tag select
							listAdapter.changeCursor(cursor);
							// The list shows only when the cursor has rows and progress is not
							// forced; otherwise the progress bar stays up.
							if(cursor.getCount()!=0 && !forceShowProgress){
								list.setVisibility(View.VISIBLE);
								progress.setVisibility(View.GONE);
							}else{
								list.setVisibility(View.GONE);
								progress.setVisibility(View.VISIBLE);
							}	
						break;
						case 1://first news items bigger one
							bigAdapter.changeCursor(cursor);
							// On the front page the big article also drives visibility, so
							// whichever of loaders 0 and 1 finishes last decides it.
							if(cursor.getCount()==0){
								list.setVisibility(View.GONE);
								progress.setVisibility(View.VISIBLE);	
							}else{
								list.setVisibility(View.VISIBLE);
								progress.setVisibility(View.GONE);	
							}	
							break;
						case 3://go to favorites list
							listAdapter.changeCursor(cursor);
							if(cursor.getCount()==0){
								nofavorites.setVisibility(View.VISIBLE);
								progress.setVisibility(View.GONE);
								list.setVisibility(View.GONE);
							}else{
								nofavorites.setVisibility(View.GONE);
								progress.setVisibility(View.GONE);
								list.setVisibility(View.VISIBLE);
							}
							// Logs the title of each stored gap; the display is unaffected.
							List<DatabaseHelper.Article> gaps = db.getGaps();
							for(int i =0;i<gaps.size();i++)
							{
								Log.d("test", gaps.get(i).title);
							
							}
						break;
						case 5:
							listAdapter.changeCursor(cursor);
							Log.d("debug","getcount: "+cursor.getCount() +" shownotfound: "+ showNotFound);
								// Without showNotFound, an empty result means the search has not
								// run yet, so progress stays; after an OK broadcast it means no
								// match.
								if(cursor.getCount()==0 && !showNotFound)
								{
									list.setVisibility(View.GONE);
									progress.setVisibility(View.VISIBLE);
									notFound.setVisibility(View.GONE);
								}
								else if(cursor.getCount()==0)
								{
									notFound.setVisibility(View.VISIBLE);
									list.setVisibility(View.GONE);
									progress.setVisibility(View.GONE);
								}	
								else
								{
									notFound.setVisibility(View.GONE);
									list.setVisibility(View.VISIBLE);
									progress.setVisibility(View.GONE);
								}
						break;
						case 8:
							// Changes only the adapter; visibility is left to loaders 0 and 1.
							newsAdapter.changeCursor(cursor);
						break;
					}
			
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Each adapter gets a null cursor so it stops referring to the cursor its loader is
		// releasing.
		switch(loader.getId())
		{	
			case 0:
			case 2:
			case 4:
			case 5:
	 			list.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				listAdapter.changeCursor(null);
			break;
			case 1:
				bigAdapter.changeCursor(null);
			break;
			case 3:
				listAdapter.changeCursor(null);
			break;
			case 8:
				newsAdapter.changeCursor(null);
			break;		
		}
	}
	
	/**
	 * Marks an article as a gap ("grap") when the time to the next article is more than twice the
	 * average spacing. With spacings of 10, 10 and 70 the average is 30, so the article before the
	 * 70 gap is marked. Units are those of Util.getDifferenceBetweenTimes.
	 */
	private void findGap(Cursor cursor)
	{
		ArrayList<DatabaseHelper.Article> articles = db.getArticlesFromCursor(cursor);
		if(articles!=null && articles.size()>0)
		{
			double averagePublishGap = getAveragePublishGap(articles);	
			int size = articles.size();
			// Only the first 50 articles are checked, though the average uses the whole list.
			if(articles.size()>50) 
				size = 50;
			DatabaseHelper.Article prevArticle = articles.get(0);
			for(int i=1;i<size;i++)
			{
				DatabaseHelper.Article currArticle = articles.get(i);
				if(Util.getDifferenceBetweenTimes(prevArticle.activeFrom, currArticle.activeFrom)>2*averagePublishGap){
					  Log.d("test-on","Ez egy lehetséges grap, amit beillesztek");
					  // The earlier article of the pair is marked, so the gap lies just after it.
					  db.updateArticleGapState(prevArticle._id, "grap");
				}
				prevArticle = currArticle;
	
			}
		}
		
	}
	
	private double getAveragePublishGap(ArrayList<DatabaseHelper.Article> articles)
	{
		
		// An empty list returns -1. With one article the loop does not run and 0/0 gives NaN, so
		// findGap's comparison is false and nothing is marked.
		if(articles.size()==0) return -1;

		double d=0;
		
		String prevActiveFromDate = articles.get(0).activeFrom;
		
		for(int i=1;i<articles.size();i++)
		{
			DatabaseHelper.Article actual = articles.get(i);
			d+= Util.getDifferenceBetweenTimes(prevActiveFromDate, actual.activeFrom); 
			
			prevActiveFromDate = actual.activeFrom;
		}
		
		// Example: three articles spaced 10 and 20 units apart sum to 30, and 30 divided by 2
		// gives 15.
		d=d/(articles.size()-1);
		
		return d;
	} 

	private void fillGap(Intent i)
	{
		//get one gap and fill its content.
		DatabaseHelper.Article g = db.getFirstGap();
		if(g!=null)
		{
			
			// The gap id is sent as a string under "grap".
			i.putExtra("grap", ""+g._id);
			// The gap is marked grap_resolved when the request is sent, not when it completes.
			db.updateArticleGapState(g._id, "grap_resolved");
			
			// The intent is reused, so this request repeats the function, heading, tag and mode of
			// the one already sent, plus the gap id.
			WakefulIntentService.sendWakefulWork(getActivity(), i);
		}
		
		Log.d("test-debug","Unresolved Graps: " + db.getUnresolvedGapCount());
	}

	 
}
