/*
 * Fills the side menu's header with today's long-form date and a name read from the database, and
 * shows the count of saved articles. onOpen starts an AsyncTask that reads both values off the
 * main thread and then writes them into the text views on the UI thread. It must therefore be
 * called after onCreateView has found those views.
 */
package hu.selvavel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.DateFormat;
import java.util.Date;

public class MenuFragment extends SherlockFragment {
	
	TextView datename=null;
	TextView bookmark=null;
	private DatabaseHelper db=null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		datename = (TextView)view.findViewById(R.id.tv_datename);
		bookmark = (TextView)view.findViewById(R.id.tv_bookmark);
		return view;
	}
	public void onOpen(){
		 new loadMenu(getSherlockActivity()).execute();	
		 Log.d("nameset","nameset");
	}
	
	public void setNameDate(String name){
		
		// Uses the user's long date format, giving a header of the date, " - ", then the name.
		DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getSherlockActivity());
		String datestring = dateFormat.format(new Date());
		
		datename.setText(datestring + " - "  + name);
		
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	class loadMenu extends AsyncTask<Void,Void,Bundle> {
        Context ctx;
        public loadMenu(Context ctx){
            this.ctx = ctx;
        }

    @Override
    protected Bundle doInBackground(Void... params) {
    	
        // The helper is fetched on the background thread and stored in the fragment's field.
        db = DatabaseHelper.getHelper(getSherlockActivity());
        Bundle b = new Bundle();
        b.putInt("count",db.getFavoritesCount());
        b.putString("nameday",db.getNameday());
        return b;
     }

    @Override
    protected void onPostExecute(Bundle b){
    	// Runs on the UI thread, so the text views can be updated directly.
    	setNameDate(b.getString("nameday"));
    	bookmark.setText("Elmentett cikkek" + " ("+ Integer.toString(b.getInt("count"))+")");
    }

}
	
}
