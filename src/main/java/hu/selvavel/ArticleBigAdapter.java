/*
 * Binds rows of an article cursor to the row_big layout. newView inflates the layout without
 * attaching it to the parent. bindView sets the title and passes the mainPictureUrl_550 column to
 * the shared ImageLoader, which MainActivity.onCreate has already initialised.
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
 * The front page's big item: the title over the large picture.
 */
public class ArticleBigAdapter extends CursorAdapter {

	public ArticleBigAdapter(Context context, Cursor c) {
		// Flags 0 register no content observer, so new data appears only when a fresh cursor is
		// swapped in.
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.row_big, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.big_title)).setText(cursor.getString(cursor.getColumnIndex("title")));
		// Columns are looked up by name on each bind, so the query must select title and
		// mainPictureUrl_550.
		ImageLoader.getInstance().displayImage(cursor.getString(cursor.getColumnIndex("mainPictureUrl_550")),
				(ImageView) view.findViewById(R.id.big_picture));
	}
}
