/*
 * Shows the pictures of one gallery in a swipeable pager, with a caption panel and share, download
 * and info buttons for the current picture. onCreateView shows a loading dialog and sends a
 * wakeful "refreshGalleryItem" request to Updater, but gives the pager no adapter yet. While the
 * fragment is resumed, a broadcast receiver waits for Updater's OK result and then runs
 * CountPicturesTask, which reads the picture count, removes the dialog, installs
 * PicturePagerAdapter and shows the first caption. Each page change rebinds the caption and
 * buttons to that picture, and MainActivity.pagerFragment points at this fragment only between
 * onResume and onPause.
 */
package hu.selvavel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PictureListPagerFragment extends SherlockFragment {

	/**
	 * Chunk size in bytes for each read in copy, so a picture is moved 4096 bytes at a time.
	 */
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	
	String heading = "primary";
	LayoutInflater layoutInflater;
	View view;
	TextView nolist;
	ListView list;
	/**
	 * Read from the "galleryId" argument in onCreateView and used for the updater request, the
	 * picture count and every caption lookup.
	 */
	long galleryid;
	MainActivity act = null;
	/**
	 * Toggled by longClick; false means the command bar and action bar are visible.
	 */
	boolean fullScreen = false;
	SherlockFragment mContent;
	ViewPager pager;
	private DatabaseHelper db = null;
	DatabaseHelper.Article article = null;
	ImageView share = null;
	ImageView download = null;
	ImageView info = null;
	LinearLayout text = null;
	TextView title = null;
	TextView desc = null;
	TextView photographer = null;
	ActionBar actionBar;
	private GalleryAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
  		// There is no saved state on first creation, so mContent stays null then.
  		if (savedInstanceState != null) {
            mContent = (SherlockFragment) getFragmentManager().getFragment(savedInstanceState, "mContent");
        }
    }

	@Override
	public void onStart() {
		super.onStart();		
	    // Get an instance of GoogleAnalytics.
	    GoogleAnalytics analytics = GoogleAnalytics.getInstance(getSherlockActivity());
	    
	    // Get a Tracker. Use GoogleAnalytics.getTracker() to specify the Tracker to use
	    Tracker tracker = analytics.getTracker("UA-XXXXXXXX-X");
	    // Sends one app-view hit with this screen's name each time the fragment starts.
	    tracker.send(MapBuilder.createAppView().set("&cd", "Galéria oldal").build());

	}
	

	/**
	 * Uses the child fragment manager, so the page fragments are nested in and owned by this
	 * fragment rather than the activity.
	 */
	private FragmentStatePagerAdapter buildAdapter(long galleryId, int count) {
		return new PicturePagerAdapter(galleryId, count, getSherlockActivity(), getChildFragmentManager());
	}

	/**
	 * Looks up the picture at this pager position and shows its title, description and
	 * photographer, hiding each field that is null; it also rebinds the three buttons so they act
	 * on this picture. If no picture is found, nothing changes, and the buttons keep acting on the
	 * previously shown picture.
	 */
	private void showPictureText(int position) {
		db = DatabaseHelper.getHelper(getSherlockActivity());
		final DatabaseHelper.PictureData p = db.getGalleryPicture(galleryid, position);
		if (p != null) {
			if (p.title != null) {
				title.setText(p.title);
				title.setVisibility(View.VISIBLE);
			} else {
				title.setVisibility(View.GONE);
			}
			// The description is also hidden when it holds the literal text "null", not just a
			// null reference.
			if (p.desc != null && !p.desc.equals("null")) {
				desc.setText(p.desc);
				desc.setVisibility(View.VISIBLE);
			} else {
				desc.setVisibility(View.GONE);
			}
			if (p.photographer != null) {
				photographer.setText(p.photographer);
				photographer.setVisibility(View.VISIBLE);
			} else {
				photographer.setVisibility(View.GONE);
			}

			// Same toggle as click(): flips the caption container between shown and gone.
			info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int vis = text.getVisibility();
					if (vis == View.GONE) {
						text.setVisibility(View.VISIBLE);
					} else {
						text.setVisibility(View.GONE);
					}
				}
			});

			
			// Saves the picture's 900-size version into the public Downloads folder.
			download.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					// Copied off the UI thread: an uncached picture is streamed from the network.
					new Thread(new Runnable() {
					public void run() {
					try {
					// The disc-cache file for the URL is looked up even when it does not exist,
					// because its name is reused for the saved file below.
					File cachedImage = ImageLoader.getInstance().getDiscCache().get(p.pictureUrl_900);
					InputStream in;
					if (cachedImage.exists()) {
						in = new FileInputStream(cachedImage);
					} else {
						// Not cached yet, so the picture is streamed straight from its URL
						// instead.
						ImageDownloader d = new BaseImageDownloader(act);
				        in = d.getStream(p.pictureUrl_900,null);
					}
				        File targetLocation = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
			        
				        // The name is "kep" plus the cache file name plus ".jpg", so saving the
				        // same picture again overwrites the earlier copy.
				        final File image = new File(targetLocation, "kep" + cachedImage.getName() + ".jpg");
				        image.setReadable(true, false);
				        OutputStream out = new FileOutputStream(image);
				        // Any IOException during opening, copying or closing is only printed, and
				        // no toast is shown then.
				        copy(in, out);
				        out.close();
				        in.close();
				        
				        // Toasts must be shown on the UI thread, and this code runs on the worker
				        // thread started above.
				        act.runOnUiThread(new Runnable() {
				        	public void run() {
				        Toast.makeText(act, "Kép elmentve a következő helyre:" + image.getAbsolutePath(), Toast.LENGTH_LONG).show();					
				        	}
				        });
					} catch (IOException e) {
						e.printStackTrace();
					}
					}
					}).start();
				}
			});
			
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The subject is built from a fixed prefix and the picture title, and shareIt
					// builds the link from seoLink.
					shareIt(p.seoLink, "newsportal.example: " + p.title);
				}
			});
		}
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; the fragment manager adds the returned view to the
		// container.
		this.view = inflater.inflate(R.layout.pager_picturelist, container,false);
		galleryid = getArguments().getLong("galleryId");
		
		share = (ImageView)view.findViewById(R.id.share);
		download = (ImageView)view.findViewById(R.id.download);
		info = (ImageView)view.findViewById(R.id.info);
		text = (LinearLayout)view.findViewById(R.id.text);
		title = (TextView)view.findViewById(R.id.title);
		desc = (TextView)view.findViewById(R.id.desc);
		photographer = (TextView)view.findViewById(R.id.photographer);
		
		
		pager = (ViewPager) view.findViewById(R.id.pager);
		// Only onPageSelected has work to do; the scroll callbacks are left empty.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// sliding menu only on the first picture
				if (position == 0) {
					((MainActivity) getSherlockActivity()).menu.setSlidingEnabled(true);
				} else {
					((MainActivity) getSherlockActivity()).menu.setSlidingEnabled(false);
				}
				// The caption and buttons are refreshed on every page change so they always match
				// the visible picture.
				showPictureText(position);
			}
		});
		// Cached for the download thread, which uses it as a context and to post back to the UI
		// thread.
		act = (MainActivity) getSherlockActivity();

		// Tagged "mydialog" on the activity's fragment manager; CountPicturesTask looks it up by
		// this tag to remove it.
		CommonDialog dialog = CommonDialog.newInstance(1, new String[] { "Töltés", "Kérem várjon..." });
		FragmentManager fm = getActivity().getSupportFragmentManager();
		dialog.show(fm, "mydialog");
		
		// Asks Updater to refresh this gallery without a forced reload; the result arrives through
		// broadcastReceiver.
		Intent i = new Intent(getActivity(), Updater.class);
		i.putExtra("function", "refreshGalleryItem");
		i.putExtra("force_reload", 0);
		i.putExtra("gallery_id", galleryid);
		Log.d("debug", "debug " + galleryid);
		// The pager gets no adapter here. It is filled only after the updater broadcasts result 0,
		// which triggers countPictures.
		WakefulIntentService.sendWakefulWork(getSherlockActivity(), i);
		 
		return(view);		
	}
	
	void countPictures() {
		// Called from broadcastReceiver each time Updater reports OK.
		new CountPicturesTask(this, galleryid).execute(galleryid);
		
	}
	/**
	 * Reads the picture count on a background thread, then on the UI thread removes the loading
	 * dialog, installs the pager adapter and shows the caption for position 0.
	 */
	private class CountPicturesTask extends AsyncTask<Long, Void, Integer> {
		PictureListPagerFragment fragment;
		long galleryId;

			
		public CountPicturesTask(PictureListPagerFragment fragment, long galleryId) {
			this.fragment = fragment;
			this.galleryId = galleryId;
		}

		protected Integer doInBackground(Long... params) {
		    	db = DatabaseHelper.getHelper(getSherlockActivity());
			// params[0] is the galleryid passed to execute in countPictures.
			return db.getGalleryPictureCount(params[0]);
		}

		protected void onPostExecute(Integer count) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment prev = fm.findFragmentByTag("mydialog");				
			// The dialog may already be gone, in which case removal is skipped.
			if (prev != null) {fm.beginTransaction().remove(prev).commit();}				
	        // Each OK broadcast builds a new adapter that replaces any earlier one.
	        pager.setAdapter(buildAdapter(galleryId, count));
	        // The page listener only runs on page changes, so the first picture's caption is
	        // filled in here.
	        showPictureText(0);
		
		}
	}
	
    /**
     * Sets up the action bar, starts listening for Updater broadcasts and publishes this fragment
     * to MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("Fot\ufffdk");
		actionBar.setBackgroundDrawable(new ColorDrawable("newsportal.example".equalsIgnoreCase("newsportal.example")
				? Color.parseColor("#EB0F0F") : Color.parseColor("#BABABA")));
        layoutInflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	// Registered only while resumed; an Updater result broadcast while paused is not received,
    	// and the pager then stays without an adapter until another OK arrives.
    	getSherlockActivity().registerReceiver(broadcastReceiver, new IntentFilter(Updater.BROADCAST_ACTION));
    	((MainActivity) getSherlockActivity()).pagerFragment = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        getSherlockActivity().unregisterReceiver(broadcastReceiver);
    	((MainActivity) getSherlockActivity()).pagerFragment = null;

 	}    
    /**
     * Public form of the info-button toggle for the caption container.
     */
    public void click() {
		int vis = text.getVisibility();
		if (vis == View.GONE) {
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.GONE);
		}
    }
    /**
     * The first call hides the command bar and action bar; the next call shows both again.
     */
    public void longClick() {
		if (!fullScreen) {
			view.findViewById(R.id.commandbar).setVisibility(View.GONE);
    		actionBar.hide();
    		fullScreen = true;
		} else {
			view.findViewById(R.id.commandbar).setVisibility(View.VISIBLE);
    		fullScreen = false;
    		actionBar.show();		
		}
    	
    }
	/**
	 * Page count is fixed when the adapter is built; a new count needs a new adapter, as
	 * CountPicturesTask does.
	 */
	public class PicturePagerAdapter extends FragmentStatePagerAdapter {
		Context ctxt = null;
		long galleryId=0;
		int count = 0;

		public PicturePagerAdapter(long galleryId, int count, Context ctxt, FragmentManager mgr) {
			super(mgr);
			this.ctxt = ctxt;
			this.galleryId = galleryId;
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is a fresh PictureListFragment for its position in this gallery.
			return(PictureListFragment.newInstance(position, galleryId, ctxt));
		}

		@Override
		public String getPageTitle(int position) {
			// Title and total, for example the position's title followed by " / 12" for a gallery
			// of 12 pictures.
			return(PictureListFragment.getTitle(ctxt, position) +" / " + count);
		}
	}
	
	/**
	 * Writes exactly the bytes each read returns until read gives -1; it closes neither stream, so
	 * the caller must.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Only the "result" extra matters; every status other than Updater.OK is ignored.
			int updaterStatus = bundle.getInt("result");
			// 0: the updater has finished
			if (updaterStatus == Updater.OK) {
				countPictures();
			}
		}
	};
	
	
	private void shareIt(String URL, String title) {
		
		String s; 
		// A non-null URL is treated as a path and appended to the site root; null shares the site
		// root alone.
		if (URL != null) {
			s = "http://newsportal.example"+URL;
		} else {
			s = "http://newsportal.example";
		}
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
		// The chooser lets the user pick the target app each time.
		startActivity(Intent.createChooser(sharingIntent,"Megoszt\ufffds"));
	}	
	/**
	* @return A set of all storage paths
	*/
	public static String[] getStorageDirectories() {
		// Final set
		Set<String> rv = new HashSet<String>();
		
		// Storage roots come from these environment variables; any of them may be unset.
		String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
	
		// Without an emulated storage target, EXTERNAL_STORAGE is used, falling back to
		// "/storage/sdcard0" when it is empty.
		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			if (TextUtils.isEmpty(rawExternalStorage)) {
				rv.add("/storage/sdcard0");
			} else {
				rv.add(rawExternalStorage);
			}
		} else {
			String rawUserId;
			// From API 17 on, a numeric last segment of the external storage path is taken as the
			// user id; for "/storage/emulated/0" that gives "0".
			if (Build.VERSION.SDK_INT < 17) {
				rawUserId = "";
			} else {
				final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				final String[] folders = path.split(File.separator);
				final String lastFolder = folders.length > 0 ? folders[folders.length - 1] : "";
				boolean isDigit = false;
				try {
					Integer.valueOf(lastFolder);
					isDigit = true;
				} catch (NumberFormatException ignored) {
				}
				rawUserId = isDigit ? lastFolder : "";
			}
			if (TextUtils.isEmpty(rawUserId)) {
				rv.add(rawEmulatedStorageTarget);
			} else {
				// For example, target "/storage/emulated" with user "0" gives
				// "/storage/emulated/0".
				rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
			}
		}
		
		// Several secondary roots are joined by the path separator; "/mnt/a:/mnt/b" adds both
		// entries.
		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
			Collections.addAll(rv, rawSecondaryStorages);
		}
		// The HashSet drops duplicate paths and does not keep insertion order.
		return rv.toArray(new String[rv.size()]);
	}
	
}
