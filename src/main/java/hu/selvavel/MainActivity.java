/*
 * Hosts every screen as a fragment swapped into content_frame, with a MenuFragment in the
 * SlidingMenu, and routes the menu's onClick handlers to the matching list, gallery, report or
 * search fragment. On a fresh start it queues a front-page refresh on the Updater service and
 * shows the primary list at once, without waiting for the download. Fragments reach back through
 * public fields: subContent takes bookmark taps, pagerFragment takes forwarded clicks, and images
 * collects picked picture paths until startUpload sends and clears them.
 */
package hu.selvavel;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's only activity: every screen is a fragment in content_frame, and the side menu
 * (MenuFragment) slides in beside it.
 */
public class MainActivity extends SherlockFragmentActivity {

	/**
	 * Created in onCreate before any fragment is shown; show() and onMenuToggle rely on it being
	 * non-null.
	 */
	public SlidingMenu menu;
	/**
	 * When non-null, bookmark taps on the action bar are forwarded to it; while it is null they
	 * are ignored.
	 */
	public ArticleFragment subContent;
	public PictureListPagerFragment pagerFragment;
	/**
	 * Paths of pictures picked for a report, in pick order. onActivityResult fills it, removeimage
	 * trims it, and startUpload copies it into the upload intent and then empties it.
	 */
	public List<String> images = new ArrayList<String>();
	private MenuFragment menuFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// ImageLoader is a process-wide singleton, so a recreated activity must not initialise it
		// a second time.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}

		menu = new SlidingMenu(this);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_frame);
		// Kept in a field so the open listener can tell this same fragment each time the menu
		// opens.
		menuFragment = new MenuFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menuFragment).commit();
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				menuFragment.onOpen();
			}
		});
		// The picture pager locks sliding past its first page; any other screen slides again.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				menu.setSlidingEnabled(true);
			}
		});

		// Runs only on a first creation. After a configuration change the fragment manager
		// restores content_frame itself, and no second refresh is queued.
		if (savedInstanceState == null) {
			Intent i = new Intent(this, Updater.class);
			i.putExtra("function", "doMainPageRefresh");
			i.putExtra("heading", "primary");
			i.putExtra("first_run", 1);
			i.putExtra("force_reload", 0);
			WakefulIntentService.sendWakefulWork(this, i);

			Bundle b = new Bundle();
			b.putString("heading", "primary");
			b.putInt("first_run", 1);
			show(new MainFragment(), b);
		}
	}

	private void show(Fragment f, Bundle args) {
		f.setArguments(args);
		FragmentManager fm = getSupportFragmentManager();
		// Popping the whole back stack makes the new screen the root, so Back from it does not
		// return to an earlier menu choice. The replace is not added to the stack.
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.content_frame, f).commit();
		menu.showContent();
	}

	private void showList(String heading) {
		Bundle b = new Bundle();
		b.putString("heading", heading);
		show(new MainFragment(), b);
	}

	/** The side menu's entries (android:onClick in fragment_menu). */
	public void onMenuClick(View v) {
		// This Bundle serves the branches that build their own arguments; showList makes a fresh
		// one.
		int id = v.getId();
		Bundle b = new Bundle();
		if (id == R.id.menu_cimlap) {
			// Each heading string is passed unchanged as the list's heading argument.
			// DatabaseHelper resolves these names; in DatabaseTest, "Sport" is heading id 52 and
			// "Friss cikkek" is 99999.
			showList("primary");
		} else if (id == R.id.menu_friss) {
			showList("Friss cikkek");
		} else if (id == R.id.menu_aktualis) {
			showList("Aktuális");
		} else if (id == R.id.menu_celeb) {
			showList("Celeb");
		} else if (id == R.id.menu_sport) {
			showList("Sport");
		} else if (id == R.id.menu_eletmod) {
			showList("Életmód");
		} else if (id == R.id.menu_velemeny) {
			showList("Vélemény");
		} else if (id == R.id.tv_bookmark) {
			showList("favorites");
		} else if (id == R.id.menu_galeriak) {
			b.putString("heading", "galleries");
			show(new PhotoFragment(), b);
		} else if (id == R.id.menu_kategoriak) {
			// The category list reuses PhotoFragment with the same heading; only categoryMode
			// tells the two apart.
			b.putString("heading", "galleries");
			b.putBoolean("categoryMode", true);
			show(new PhotoFragment(), b);
		} else if (id == R.id.menu_tudositas) {
			// ReportFragment gets an empty Bundle rather than null, since show always calls
			// setArguments.
			show(new ReportFragment(), b);
		} else if (id == R.id.menu_search_go) {
			String term = ((EditText) findViewById(R.id.menu_search)).getText().toString().trim();
			// A blank or whitespace-only term is ignored and the current screen stays. trim also
			// strips surrounding spaces from the term that is stored.
			if (term.length() > 0) {
				b.putString("heading", "search");
				b.putString("search", term);
				show(new MainFragment(), b);
			}
		}
	}

	/** The menu control on the custom action bars. */
	public void onMenuToggle(View v) {
		menu.toggle();
	}

	/** bookmark_icon on actionbar_article. */
	public void onBookmarkClick(View v) {
		if (subContent != null) {
			subContent.setBookmark();
		}
	}

	public void startUpload(String name, String email, String label, String description, String tel) {
		Intent i = new Intent(this, Updater.class);
		i.putExtra("function", "uploadArticle");
		i.putExtra("reporterName", name);
		i.putExtra("reporter_email", email);
		i.putExtra("report_title", label);
		i.putExtra("report_body", description);
		// The list is copied into the intent because images is cleared on the next line, while the
		// intent may still hold whatever list it was given.
		i.putStringArrayListExtra("image", new ArrayList<String>(images));
		WakefulIntentService.sendWakefulWork(this, i);
		images.clear();
	}

	public void removeimage(String path) {
		images.remove(path);
	}

	/**
	 * Both forwarders do nothing while no pager is registered.
	 */
	public void provideClick() {
		if (pagerFragment != null) {
			pagerFragment.click();
		}
	}

	public void provideLongClick() {
		if (pagerFragment != null) {
			pagerFragment.longClick();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the picture pick. Cancelled picks and results without a data Uri add
		// nothing.
		if (requestCode == 100 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			String path = uri.getPath();
			// A content Uri's own path is not a file path, so MediaStore's DATA column is queried.
			// If no row comes back, the Uri path is kept; a null DATA value drops the pick at the
			// null check below.
			if ("content".equals(uri.getScheme())) {
				Cursor c = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						path = c.getString(0);
					}
					c.close();
				}
			}
			if (path != null) {
				images.add(path);
			}
		}
	}
}
