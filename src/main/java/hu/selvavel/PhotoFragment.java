/*
 * Lists either the galleries of one heading, the gallery categories, or the galleries of one
 * category, depending on the fragment arguments, and keeps the list fresh. onCreate reads the
 * arguments and starts a wakeful background refresh through Updater. onCreateView attaches an
 * empty adapter and restarts the matching loader. When Updater broadcasts a successful result, the
 * receiver restarts that same loader. The loader callbacks then swap new cursors into the adapter.
 * The receiver is registered in onResume and unregistered in onPause, so broadcasts only arrive
 * while the fragment is resumed.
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
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

/**
 * Loader callbacks here serve three loader IDs: 0 for the galleries of a heading, 1 for
 * categories, and 2 for the galleries of one category.
 */
public class PhotoFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/*
	
	Galéria listaoldal fragment
	
	*/
	
	String heading = "primary";
	/**
	 * Holds the fragment opened by the last list click; it can also be restored from saved state.
	 */
	SherlockFragment mContent;
	TextView nolist;
	/**
	 * Chooses between the category list and a gallery list; read from the arguments and defaulting
	 * to false when absent.
	 */
	boolean categoryMode = false;
	ActionBar actionBar;	// Szükség lesz rá majd a háttérkép beállításhoz 
	LayoutInflater layoutInflater;		// ActionBar-hoz kell
	private DatabaseHelper db = null;	// Cursor betöltéshez
	DatabaseHelper.Article article = null;
	private GalleryAdapter listAdapter;				// galéria CURSOR lista adapter
	ListView list;
	long galleryID= 0;		// Ha nem 0, akkor az adott kategória galériái töltődnek be.
	  
	// Broadcast receiver, ami a cursor frissítését fogja csinálni, ha szükség van rá.
	  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
		
      @Override
      public void onReceive(Context context, Intent intent)
      {	   
    	// The broadcast must carry extras with an int "result"; the loader choice below must stay
    	// identical to the one in onCreateView so the refreshed data reaches the list that is
    	// shown.
    	int updaterStatus = intent.getExtras().getInt("result");
    	
    	   if (updaterStatus == Updater.OK)		// Ha 0, akkor sikerült az adatfrissítés.
        	{
					// Restart Loader to retrieve the updated data.
					if (!categoryMode) {
						// Loaders live on the activity's LoaderManager, so IDs 0, 1 and 2 are
						// shared with any other fragment using that manager, and restarting hands
						// the callbacks to this instance.
						if (galleryID >0) getActivity().getSupportLoaderManager().restartLoader(2, null, PhotoFragment.this);
						else getActivity().getSupportLoaderManager().restartLoader(0, null, PhotoFragment.this);
					}
					else {
						getActivity().getSupportLoaderManager().restartLoader(1, null, PhotoFragment.this);
					}
			}
      }
    };
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The saved fragment reference is only looked up when there is saved state, under the key
    	// "mContent".
    	if (savedInstanceState != null)
    		mContent = (SherlockFragment) getFragmentManager().getFragment(savedInstanceState, "mContent");

    	// Arguments are required, because a missing bundle would fail on the next line.
    	Bundle b = getArguments();
    	heading = b.getString("heading");
    	
    	// Missing keys fall back to false and 0. For example, a fragment opened from a category
    	// click carries only "galleryID", so it runs in gallery mode and, with an id above 0, uses
    	// loader 2.
    	categoryMode = b.getBoolean("categoryMode");

    	galleryID = b.getLong("galleryID");
    	
    	db = DatabaseHelper.getHelper(getActivity());
    	
    	//Start Wakeful Service az adatfrissítéshez
        Intent i = new Intent(getActivity(), Updater.class);

        // Updater picks its refresh routine from the "function" extra, so these strings must match
        // what Updater expects.
        if (!categoryMode) i.putExtra("function","doGalleryRefresh"); 
        else i.putExtra("function","doGalleryCategoryRefresh");
        
        i.putExtra("gallery_id", galleryID);
        
        // A value of 0 asks Updater for a normal, non-forced refresh.
        i.putExtra("force_reload", 0);
        i.putExtra("heading", heading);
               
        // Sending the work through WakefulIntentService keeps the device awake until Updater
        // finishes, and the result comes back as the broadcast handled above.
        WakefulIntentService.sendWakefulWork(getActivity(), i);
    }
    
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_photo, container, false);

		heading = getArguments().getString("heading");
			
		list = (ListView) view.findViewById(R.id.galleryList);

		// Adapter létrehozása és összekötése
		
		listAdapter = new GalleryAdapter(getActivity(),(Cursor)null);
		// The adapter starts without a cursor and stays empty until onLoadFinished supplies one.
		list.setAdapter(listAdapter);
		
		// Both the loader ID and the click behaviour depend on the mode, so one branch handles
		// each mode.
		if (!categoryMode) {
			if (galleryID>0) getActivity().getSupportLoaderManager().restartLoader(2, null, this);
			else getActivity().getSupportLoaderManager().restartLoader(0, null, this);
			
			// Kattintás: a galéria megnyitása
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {					
					
					Bundle b = new Bundle();
					// The id is the adapter's row id for the clicked gallery, passed under
					// "galleryId". This spelling differs from the "galleryID" key that this class
					// reads.
					b.putLong("galleryId", id);
            		mContent = new PictureListPagerFragment();
            		mContent.setArguments(b);
            		// Adding the transaction to the back stack lets Back return to this list.
            		getSherlockActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).addToBackStack(null).commit();
            		
				}
			});
		}
		else {
			getActivity().getSupportLoaderManager().restartLoader(1, null, this);
			
			// Kattintás: a kategória galériáinak megnyitása
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {					
					
					Bundle b = new Bundle();
					// The new PhotoFragment gets no "categoryMode" flag, so it opens in gallery
					// mode and lists this category's galleries through loader 2.
					b.putLong("galleryID", id);
            		mContent = new PhotoFragment();
            		mContent.setArguments(b);
            		getSherlockActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).addToBackStack(null).commit();
            		
				}
			});
			
		}
		
		return view;
	}

    
	@Override
	public void onStart() {
		// Képernyőmegtekintés küldése az Analytics felé
		
		super.onStart();
		
		// Sends one screen view per start, with the screen name in the "&cd" field.
		Tracker easyTracker = GoogleAnalytics.getInstance(getSherlockActivity()).getTracker("UA-XXXXXXXX-X");
		easyTracker.send(MapBuilder
			    .createAppView()
			    .set("&cd","Galéria listaoldal")
  			    .build()
			);

	}

	
    @Override
    public void onResume() {
    	
    	super.onResume();
    	  
    	  // A Broadcast receiver összekötése a listával
      getActivity().registerReceiver(
          broadcastReceiver,
          new IntentFilter(Updater.BROADCAST_ACTION));

	    // Custom Action Bar létrehozás. Egyedi menüt biztosítunk.
	    actionBar = getSherlockActivity().getSupportActionBar();

	    // Home and title are hidden so that only the custom view set below shows in the action
	    // bar.
	    actionBar.setDisplayShowHomeEnabled(false);
	    
	    actionBar.setDisplayShowTitleEnabled(false);
	    
		
		// Fő háttérszín
		if ("app.example".equalsIgnoreCase("app.example") )
	    	actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EB0F0F")));
		else
	    	actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BABABA")));

	    // Új nézet betöltése 
	    layoutInflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    View view;
	    
	    // Kiválasztás attól függően, hogy melyik appot szeretnénk használni
		if ("app.example".equalsIgnoreCase("app.example") )
		    view = layoutInflater.inflate(R.layout.actionbar_main, null);
		else
		    view = layoutInflater.inflate(R.layout.actionbar_gallery, null);
	    
	    
	    actionBar.setCustomView(view);
  	    actionBar.setDisplayShowCustomEnabled(true);
	    	    
    }
    
    
    
    @Override
    public void onPause() {    	  
      // Unregistering here mirrors the registration in onResume; calling unregister without a
      // matching register would throw.
      super.onPause();
      // A receiver leválasztása
     
      getActivity().unregisterReceiver(broadcastReceiver);   
    }
    
    // Ezek a szükséges metódusok a Loader interfészből
  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
	  SQLiteCursorLoader loader;
	  
	  // IDs not handled by a case, including 0, fall to the heading query in the default branch.
	  switch (loaderId) {
	  case 1: 	// kategóriák listája
		  loader = new SQLiteCursorLoader(getActivity(), db, db.getCategoryQuery(), null); 
		  break; 
	  case 2: // egy kategória galériái
		  Log.d("loading gallery in a category", " id:" + Long.toString(galleryID));
		  // Reads the galleryID field at creation time, so galleryID must be set before loader 2
		  // starts.
		  loader = new SQLiteCursorLoader(getActivity(), db, db.getGalleryByCategory(galleryID), null);
		  break; 
		  default: 
			  // Galéria listája
			  loader = new SQLiteCursorLoader(getActivity(), db, db.getGalleryQuery(heading), null);
			  break; 
		  }
	  
    
    return loader;
  }
    
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	  // Each finished load replaces the adapter's cursor, so the list shows the latest query
	  // result.
	  listAdapter.changeCursor(cursor);
  }
    
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
	  // Clearing the cursor stops the list from reading a cursor the loader is releasing.
	  listAdapter.changeCursor(null);
  }
}
