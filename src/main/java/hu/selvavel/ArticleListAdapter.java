/*
 * Turns each article cursor row into a row_article view. The title, lead and small picture come
 * from the title, lead and pictureUrl_150 columns. The picture is loaded asynchronously by the
 * shared ImageLoader into the row's ImageView.
 */
package hu.selvavel;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A list row of an article query: the small picture beside the title and the lead.
 */
public class ArticleListAdapter extends CursorAdapter {

	public ArticleListAdapter(Context context, Cursor c) {
		// Flags 0 register no content observer; the list changes only when a new cursor is swapped
		// in.
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.row_article, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.row_title)).setText(cursor.getString(cursor.getColumnIndex("title")));
		((TextView) view.findViewById(R.id.row_lead)).setText(cursor.getString(cursor.getColumnIndex("lead")));
		// Column indices are resolved by name on every bind, so the query feeding this adapter
		// must include all three columns.
		ImageLoader.getInstance().displayImage(cursor.getString(cursor.getColumnIndex("pictureUrl_150")),
				(ImageView) view.findViewById(R.id.row_picture));
	}
}
