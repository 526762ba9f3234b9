/*
 * Builds one of two dialogs from its arguments Bundle. The factory taking an article id produces a
 * question whose positive button removes that saved article. The factory taking a type and two
 * texts produces an indeterminate ProgressDialog. Keeping everything in arguments lets the
 * fragment be recreated with the same content.
 */
package hu.selvavel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * The app's dialogs: the Yes/No question that removes an article from the saved ones, and the
 * loading dialog of the picture pager.
 */
public class CommonDialog extends DialogFragment {

	public static CommonDialog newInstance(long articleId, String title, String message) {
		CommonDialog d = new CommonDialog();
		Bundle b = new Bundle();
		b.putLong("articleId", articleId);
		b.putString("title", title);
		b.putString("message", message);
		d.setArguments(b);
		return d;
	}

	/**
	 * texts needs at least two elements: index 0 becomes the title and index 1 the message.
	 */
	public static CommonDialog newInstance(int type, String[] texts) {
		CommonDialog d = new CommonDialog();
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putString("title", texts[0]);
		b.putString("message", texts[1]);
		d.setArguments(b);
		return d;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = getArguments();
		// Only the absence of articleId selects the progress dialog; the stored type plays no part
		// in the choice.
		if (!b.containsKey("articleId")) {
			ProgressDialog progress = new ProgressDialog(getActivity());
			progress.setTitle(b.getString("title"));
			progress.setMessage(b.getString("message"));
			progress.setIndeterminate(true);
			return progress;
		}
		final long articleId = b.getLong("articleId");
		return new AlertDialog.Builder(getActivity())
				.setTitle(b.getString("title"))
				.setMessage(b.getString("message"))
				.setPositiveButton("Igen", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DatabaseHelper.getHelper(getActivity()).removeFavorite(articleId);
						Fragment list = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
						// After the database row is removed, only a visible favourites list is
						// refreshed. Restarting loader 3 with that MainFragment as callbacks makes
						// the deleted article disappear; any other screen is left as it is.
						if (list instanceof MainFragment && "favorites".equals(((MainFragment) list).heading)) {
							getActivity().getSupportLoaderManager().restartLoader(3, null, (MainFragment) list);
						}
					}
				})
				.setNegativeButton("Nem", null)
				.create();
	}
}
