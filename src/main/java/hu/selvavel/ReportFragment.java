/*
 * A form for sending a report with contact details, a label, a description and attached images.
 * Name, email and phone are filled from the default shared preferences in onResume and saved back
 * in onPause. Attachments live in MainActivity.images: the chooser button starts an image picker
 * on the activity, and updateImages rebuilds thumbnails from that list, where tapping one can
 * remove it from both the layout and the list. Sending checks the fields and the email format,
 * then passes the data to MainActivity.startUpload.
 */
package hu.selvavel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.List;

public class ReportFragment extends SherlockFragment {

	private View view;
	public List <String> images = new ArrayList<String>();
	ActionBar actionBar;
	/**
	 * Set in onCreate; holds the saved name, email and phone under their "article_upload_" keys.
	 */
	private SharedPreferences settings;
	LayoutInflater layoutInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	settings = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());


    }

	@Override
	public void onStart() {
		super.onStart();		
	    // Get an instance of GoogleAnalytics.
	    GoogleAnalytics analytics = GoogleAnalytics.getInstance(getSherlockActivity());
	    
	    // Get a Tracker. Use GoogleAnalytics.getTracker() to specify the Tracker to use
	    Tracker tracker = analytics.getTracker("UA-XXXXXXXX-X");
	    // Sends one app-view hit with this screen's name on every start.
	    tracker.send(MapBuilder.createAppView().set("&cd", "Tudósítás beküldése oldal").build());
	}

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the action bar title with a custom layout and refreshes the form each time the
        // fragment resumes.
        actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EB0F0F")));
        layoutInflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    @SuppressLint("InflateParams")
	View view = layoutInflater.inflate(R.layout.actionbar_report, null);
    	actionBar.setCustomView(view);
    	actionBar.setDisplayShowCustomEnabled(true);
    	// Rebuilds the thumbnails so any change to the activity's image list since the last resume
    	// is shown.
    	updateImages();
    	
		EditText editName = (EditText) getView().findViewById(R.id.nameReport);
		EditText editEmail = (EditText) getView().findViewById(R.id.emailReport);
		EditText editTel = (EditText) getView().findViewById(R.id.telReport);
		
		// Empty strings are the defaults until the fields are first saved in onPause.
		editName.setText(settings.getString("article_upload_name", ""));
		editEmail.setText(settings.getString("article_upload_email", ""));
		editTel.setText(settings.getString("article_upload_tel", ""));
     }

    @Override
    public void onPause() {
        super.onPause();
        // Only name, email and phone are kept; label and description are not saved. commit writes
        // synchronously before the pause finishes.
        SharedPreferences.Editor edit = settings.edit();
        EditText editName = (EditText) getView().findViewById(R.id.nameReport);
        edit.putString("article_upload_name", editName.getText().toString());
        editName = (EditText) getView().findViewById(R.id.emailReport);
        edit.putString("article_upload_email", editName.getText().toString());
        editName = (EditText) getView().findViewById(R.id.telReport);
        edit.putString("article_upload_tel", editName.getText().toString());
        edit.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_report, container, false);
		this.view = view;
		
		Button fileChooser = (Button)view.findViewById(R.id.btnFileChooser);
		// The button with id btnReportCancel is wired as the send action below.
		Button send = (Button)view.findViewById(R.id.btnReportCancel);
		LinearLayout uploadinfo = (LinearLayout)view.findViewById(R.id.uploadInfo);
		
		// Opens the terms page in a WebViewFragment inside content_frame; the back stack entry
		// lets Back return to this form.
		uploadinfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Bundle bundle = new Bundle();
				 bundle.putString("webFile", "https://m.regionalnews.example/mobilapi/report_termsBO.php");
				 WebViewFragment mContent = new WebViewFragment();
				 mContent.setArguments(bundle);
					FragmentTransaction transaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.content_frame, mContent);
					transaction.addToBackStack(null);
					transaction.commit();
			}
		});
		fileChooser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Started from the activity, not the fragment, so the picker result with request
				// code 100 goes to the activity.
				getSherlockActivity().startActivityForResult(Intent.createChooser(intent,"Válasszon képet"), 100);
				
			}
		});
		
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String error = "";
				EditText edit = (EditText) view.findViewById(R.id.nameReport);
				// Hides the soft keyboard using the name field's window token before the form is
				// read.
				InputMethodManager  imm = (InputMethodManager)getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				edit = (EditText) view.findViewById(R.id.nameReport);
				String name = edit.getText().toString();
				edit = (EditText) view.findViewById(R.id.emailReport);
				String email = edit.getText().toString();
				edit = (EditText) view.findViewById(R.id.telReport);
				String tel = edit.getText().toString();
				edit = (EditText) view.findViewById(R.id.labelReport);
				String label = edit.getText().toString();
				edit = (EditText) view.findViewById(R.id.descriptionReport);
				String description = edit.getText().toString();
				
				
				// Name, email, label and description are required, and phone is optional; only an
				// exactly empty string fails, so spaces pass.
				if (name.equals("") || email.equals("") || label.equals("") || description.equals("")) {
					error = "A mezők kitöltése kötelező!"; 
			    }
				// The email format is checked only once the required fields are present, so one
				// error is shown at a time.
				if (error.equals("") && !Util.isValidEmail(email)) {
					error = "Hibás email cím formátum!";
				}
				// The info dialog is shown and the upload starts right away; pressing its button
				// pops the back stack and leaves the form.
				if (error.equals("")) {
					new AlertDialog.Builder(getSherlockActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Feltöltés folyamatban")
					.setMessage("Értesítjük, amint a feltöltés elkészült.")
					.setPositiveButton("Rendben", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {        	
							getSherlockActivity().getSupportFragmentManager().popBackStack();
						}
					})
					.show();
			    ((MainActivity) getSherlockActivity()).startUpload(name, email, label, description, tel);					
				} else {
					new AlertDialog.Builder(getSherlockActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Hiba!")
					.setMessage(error)
					.setPositiveButton("Ok", null)
					.show();
				
				}
			}
		});
		return(view);
	
	}

	/**
	 * Clears the thumbnail row and adds one clickable thumbnail per file path in the activity's
	 * image list, in list order.
	 */
	public void updateImages() {
		LinearLayout imageHolder = (LinearLayout)view.findViewById(R.id.imageList);
		imageHolder.removeAllViews();
		for(final String u:((MainActivity) getSherlockActivity()).images) {
			 LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 // Converts 15dp to pixels; at a display density of 2.0 this gives a 30 px margin on
			 // each side.
			 int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
			 layoutParams.setMargins(px, px, px, px);
			 final ImageView img = new ImageView(getSherlockActivity());

			  // First decode with inJustDecodeBounds=true to check dimensions
			  final BitmapFactory.Options options = new BitmapFactory.Options();
			  // Decoding with only bounds fills in the width and height without allocating the
			  // bitmap.
			  options.inJustDecodeBounds = true;
			  BitmapFactory.decodeFile(u, options);
			  Bitmap bmp;
			  // Pictures over 96 px on either side are decoded with a sample size from Util to
			  // save memory; smaller ones are decoded at full size.
			  if (options.outHeight > 96 || options.outWidth > 96) {
				  // Calculate inSampleSize
				  int inSampleSize = Util.calculateInSampleSize(options,96,96);
				  // Decode bitmap with inSampleSize set
				  BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
				  sampledOptions.inSampleSize = inSampleSize;
				  bmp = BitmapFactory.decodeFile(u, sampledOptions);
			  } else {
				  bmp = BitmapFactory.decodeFile(u);
			  }
			  
			  img.setImageBitmap(bmp);
			  // Asks for confirmation; "Igen" removes the thumbnail and its path, and "Nem" does
			  // nothing.
			  img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(getSherlockActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Kép törlés")
					.setMessage("Törölni szeretnéd a képet?")
					.setPositiveButton("Igen", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity act = (MainActivity)getSherlockActivity();
							((ViewManager) img.getParent()).removeView(img);
							// Removing the path from the activity's list keeps the next
							// updateImages from adding the picture again.
							act.removeimage(u);	
						}
					})
					.setNegativeButton("Nem", null)
					.show();
				}
			});
			  
			  // Each thumbnail gets its own 15dp margin on every side.
			  imageHolder.addView(img, layoutParams);
		 }
	}

}
