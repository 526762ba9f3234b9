/*
 * Fills row_gallery views from a gallery cursor. Each bind sets gallery_title and starts an
 * asynchronous ImageLoader load into gallery_image. Columns are read by position, so every query
 * fed to this adapter must keep that column order.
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
 * A gallery or gallery category row: column 1 is the image, column 3 the title.
 */
public class GalleryAdapter extends CursorAdapter {

	public GalleryAdapter(Context context, Cursor c) {
		// Flags 0 register no content observer, so new rows appear only when a fresh cursor is
		// swapped in.
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.row_gallery, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.gallery_title)).setText(cursor.getString(3));
		ImageLoader.getInstance().displayImage(cursor.getString(1), (ImageView) view.findViewById(R.id.gallery_image));
	}
}
