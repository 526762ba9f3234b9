/*
 * Robolectric tests drive the app through the App helper: they pick a side-menu entry, read the
 * shown fragment's list, tap rows, and call settle so that background loading and main-thread work
 * finish before each assertion. The gallery list must show its titles and a loaded thumbnail, and
 * a tap must open the picture pager for that gallery. A category must open only its own galleries.
 * The pager test walks through the pages and checks the caption, the side-menu lock, the tap and
 * long-press toggles, the share chooser, the download to disk and the way back to the list.
 */
package hu.selvavel;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/** Picture share, galleries, gallery categories and the picture pager. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Passes the row's child view, its position and the adapter's id, so the item-click listener
	 * gets the same arguments as a real tap. getChildAt counts from the first visible row, so a
	 * child index equals the position only while the list is not scrolled.
	 */
	static void tap(ListView l, int pos) {
		l.performItemClick(l.getChildAt(pos), pos, l.getAdapter().getItemId(pos));
	}

	/** Lets the image loader's threads finish. */
	static void waitFor(App app, BooleanSupplier done) {
		// Runs at most 40 settle rounds and stops early once done is true. It never fails by
		// itself: if the condition stays false, the assertion that follows does the failing.
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++) app.settle();
	}

	@Test
	public void galleriesListWithImagesAndOpenPager() {
		App app = App.start();
		app.menu(R.id.menu_galeriak);
		ListView l = ((PhotoFragment) app.content()).list;
		assertEquals(asList("Áradás a Dunán", "Kupadöntő képekben", "Az új gyalogoshíd", "Sztárok a vörös szőnyegen"),
				App.titles(l.getAdapter(), R.id.gallery_title, l));
		ImageView img = (ImageView) l.getChildAt(0).findViewById(R.id.gallery_image);
		// The thumbnail is set asynchronously by the image loader, so the drawable can be null
		// until the wait ends.
		waitFor(app, () -> img.getDrawable() != null);
		assertEquals(64, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
		tap(l, 1);
		app.settle();
		// The pager fragment keeps the id of the gallery it was opened for. The second row
		// (position 1) leads to gallery 302.
		assertEquals(302, ((PictureListPagerFragment) app.content()).galleryid);
	}

	@Test
	public void categoryOpensItsGalleries() {
		App app = App.start();
		app.menu(R.id.menu_kategoriak);
		ListView l = ((PhotoFragment) app.content()).list;
		assertEquals(asList("Hírek", "Sport és szórakozás"), App.titles(l.getAdapter(), R.id.gallery_title, l));
		tap(l, 1);
		app.settle();
		l = ((PhotoFragment) app.content()).list;
		// Both sides are compared as sets, so only membership is checked and the order the
		// category lists its galleries in is not.
		assertEquals(new HashSet<>(asList("Kupadöntő képekben", "Sztárok a vörös szőnyegen")),
				new HashSet<>(App.titles(l.getAdapter(), R.id.gallery_title, l)));
	}

	@Test
	public void pagerPagesTextFullScreenShareAndDownload() throws Exception {
		App app = App.start();
		app.menu(R.id.menu_galeriak);
		tap(((PhotoFragment) app.content()).list, 0);
		// Idling only the main looper, instead of calling settle, catches the loading dialog
		// tagged mydialog while it is up. The settle call that follows lets loading finish, and
		// that removes the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(app.activity.getSupportFragmentManager().findFragmentByTag("mydialog"));
		app.settle();
		assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("mydialog"));
		PictureListPagerFragment p = (PictureListPagerFragment) app.content();
		assertEquals(3, p.pager.getAdapter().getCount());
		assertEquals("Rakpart|A lezárt pesti rakpart délelőtt.|Fekete Zoltán", p.title.getText() + "|" + p.desc.getText() + "|" + p.photographer.getText());
		p.pager.setCurrentItem(2);
		app.settle();
		// Page titles are one-based, "position+1 / count": position 2 of 3 gives "3 / 3".
		assertEquals("3 / 3", p.pager.getAdapter().getPageTitle(2));
		assertEquals("Híd alatt|A víz a híd pilléreinél.", p.title.getText() + "|" + p.desc.getText());
		// On a page after the first, the side menu cannot slide open, so swipes go to the pager.
		assertFalse(app.activity.menu.isSlidingEnabled());

		PictureListFragment page = (PictureListFragment) p.getChildFragmentManager().getFragments().stream()
				.filter(f -> f != null && ((PictureListFragment) f).position == 2).findFirst().get();
		ImageView img = page.img;
		// The page hides its progress view once the picture has loaded, so that visibility serves
		// as the completion signal.
		waitFor(app, () -> page.progress.getVisibility() == View.GONE);
		assertNotNull(img.getDrawable());
		// A single tap on the picture hides the caption panel, and the info button brings it back.
		img.performClick();
		assertEquals(View.GONE, p.text.getVisibility());
		p.info.performClick();
		assertEquals(View.VISIBLE, p.text.getVisibility());
		View bar = p.view.findViewById(R.id.commandbar);
		// The first long-press hides both the command bar and the action bar. The second restores
		// them, but only after a settle.
		img.performLongClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(app.activity.getSupportActionBar().isShowing());
		img.performLongClick();
		app.settle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(app.activity.getSupportActionBar().isShowing());

		p.share.performClick();
		// Share starts a chooser that wraps the real intent. Its EXTRA_TEXT is the gallery's web
		// link, not the picture's.
		Intent chooser = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("http://newsportal.example/galeria/arviz-kepekben-301",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		p.download.performClick();
		// The download runs off the main thread, and the toast appears only when it ends, so the
		// test waits for the toast text.
		waitFor(app, () -> ShadowToast.getTextOfLatestToast() != null);
		String toast = ShadowToast.getTextOfLatestToast();
		String prefix = "Kép elmentve a következő helyre:";
		assertTrue(toast, toast.startsWith(prefix));
		// The toast is the prefix immediately followed by the saved file's path, with no
		// separator, so cutting off the prefix leaves the path.
		File saved = new File(toast.substring(prefix.length()));
		assertEquals("Download", saved.getParentFile().getName());
		// The saved file must match the current (third) picture's bytes from its URL byte for
		// byte.
		try (InputStream in = new URL("http://m.tabloid.example/img/picture-3013-900.png").openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(saved.toPath()));
		}

		p.pager.setCurrentItem(0);
		app.settle();
		// Back on the first page, sliding is enabled again.
		assertTrue(app.activity.menu.isSlidingEnabled());
		assertEquals("Rakpart", p.title.getText().toString());
		// leaving the pager from a later page unlocks the side menu again
		p.pager.setCurrentItem(1);
		app.settle();
		app.activity.onBackPressed();
		app.settle();
		// Back from the pager returns to the gallery list fragment.
		assertTrue(app.content() instanceof PhotoFragment);
		assertTrue(app.activity.menu.isSlidingEnabled());
	}
}
