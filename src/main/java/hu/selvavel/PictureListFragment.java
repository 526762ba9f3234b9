/*
 * Displays a single photo from a gallery, chosen by gallery id and position. newInstance stores
 * both values as arguments. onCreateView reads them and starts LoadPictureTask. The task looks up
 * the picture record on a background thread, then hands its large-image URL to Universal Image
 * Loader. When the image arrives, the progress bar is hidden and the picture is shown. Taps and
 * long taps on the image are forwarded to the hosting MainActivity.
 */
package hu.selvavel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class PictureListFragment extends SherlockFragment {
	/*
	 * Ennek a fragmentnek a lényege, hogy megjelenítse a fényképet.
	 * 
	 */

	public static final String ARG_POSITION = "pictureid";
	public static final String ARG_GALLERYID = "galleryid";	
	ImageView img = null;
	MainActivity ctx = null;
	TextView actionBarTitle = null;
	ProgressBar progress = null;
	private DatabaseHelper db = null;	// Cursor betöltéshez 
	int position;
	long galleryId;

	/**
	 * This is the factory a pager can use; the ctx parameter is not stored.
	 */
	static PictureListFragment newInstance(int position, long galleryId, Context ctx) {
		PictureListFragment f = new PictureListFragment();

		// Supply position input as an argument.
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		args.putLong(ARG_GALLERYID, galleryId);
		
		f.setArguments(args);
	    
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The host must be a MainActivity, or this cast and the click handlers below fail.
		ctx = ((MainActivity) getSherlockActivity());

		View result = inflater
				.inflate(R.layout.fragment_picturelist, container, false);

		img = (ImageView) result.findViewById(R.id.picture);
		
	    // A kattintások továbbítása az activitynek
		img.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
              	((MainActivity) getSherlockActivity()).provideClick();                  
              }
          });
		img.setOnLongClickListener(new View.OnLongClickListener() {
          public boolean onLongClick(View v) {
          	((MainActivity) getSherlockActivity()).provideLongClick();                  
          	// Returning true consumes the long press, so it does not also fire the normal click.
          	return true;
          }
      });


		progress = (ProgressBar) result.findViewById(R.id.progressBar);

		// When an argument is missing, -1 is used, and that -1 is then passed on to the database
		// lookup.
		position = getArguments().getInt(ARG_POSITION,-1);
		galleryId = getArguments().getLong(ARG_GALLERYID,-1);
		
		// Each view creation starts a new load, so recreating the view queries the database again.
		new LoadPictureTask(getSherlockActivity(), position)
				.execute(galleryId);

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Custom Action Bar létrehozás. Egyedi menüt biztosítunk.
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();

		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// Fő háttérszín
		if ("app.example".equalsIgnoreCase("app.example") )
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EB0F0F")));
		else
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BABABA")));


		LayoutInflater inflater = (LayoutInflater) getSherlockActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.actionbar_photo, null);

		actionBar.setCustomView(view);
		actionBar.setDisplayShowCustomEnabled(true);

		// Cím a fejlécben
		actionBarTitle = (TextView) view.findViewById(R.id.text);
		actionBarTitle.setText("Képek");
	}

	public static String getTitle(Context ctx, int position) {
		// Converts the zero-based position to a one-based label; for example, position 0 yields
		// "1".
		return String.format("%s", position + 1);
	}

	/**
	 * As an inner class, the task writes the fragment's db field and reads its img and progress
	 * views; its own position field holds the value given at construction.
	 */
	class LoadPictureTask extends AsyncTask<Long, Void, DatabaseHelper.PictureData> {
		int position;
		Context ctx;

		LoadPictureTask(Context ctx, int pos) {
			this.ctx = ctx;
			this.position = pos;
		}
		

	    
		/**
		 * Runs off the main thread, so the database query does not block the UI.
		 */
		protected DatabaseHelper.PictureData doInBackground(Long... galleryIds) {
			db = DatabaseHelper.getHelper(ctx);
			return db.getGalleryPicture(galleryIds[0], position);
		}

		protected void onPostExecute(DatabaseHelper.PictureData p ) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			
			// RGB_565 uses two bytes per pixel instead of four, and disc caching lets repeat views
			// skip the network.
			DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .cacheOnDisc(true)
		    .build();
	
			// The 900-sized URL from the picture record is the one displayed.
			imageLoader.displayImage(p.pictureUrl_900, img, displayOptions, new ImageLoadingListener() {

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						((ImageView) view).setImageBitmap(loadedImage);
						// Only a completed load hides the spinner; on failure or cancel the empty
						// handlers leave the progress bar visible.
						progress.setVisibility(ProgressBar.GONE);
				    	((ImageView) view).setVisibility(View.VISIBLE); 
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
			});
		}
	}

}
