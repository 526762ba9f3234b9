/*
 * Robolectric tests fill the report form field by field, press its send button, and read the
 * answer from the latest alert dialog. The first test checks that an empty or badly formed field
 * blocks the upload, that the contact fields survive leaving the form while the title and
 * description do not, and that the info link opens the terms page. The second test picks a picture
 * through the chooser result, removes it and picks it again. It then sends the report and finds
 * one upload session on disk, holding the form JSON and the picture's bytes, plus a success
 * notification.
 */
package hu.selvavel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

/** The report form and its upload. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	/**
	 * The order here is the order of the values given to form.
	 */
	static final int[] FIELDS = { R.id.nameReport, R.id.emailReport, R.id.telReport, R.id.labelReport, R.id.descriptionReport };

	/** Fills the fields in order; returns all their texts. */
	static String form(App app, String... values) {
		String all = "";
		for (int i = 0; i < FIELDS.length; i++) {
			EditText e = (EditText) app.content().getView().findViewById(FIELDS[i]);
			if (i < values.length) e.setText(values[i]);
			all += e.getText() + "|";
		}
		return all;
	}

	static String send(App app) {
		// The button with id btnReportCancel is the one that submits the form, and its dialog
		// message is returned.
		app.content().getView().findViewById(R.id.btnReportCancel).performClick();
		app.settle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void checksFieldsKeepsContactAndOpensTerms() {
		App app = App.start();
		app.menu(R.id.menu_tudositas);
		form(app, "Kiss Anna", "anna@example", "0612345", "", "Leírás");
		// An empty label fails the required-field check before the email is looked at.
		assertEquals("A mezők kitöltése kötelező!", send(app));
		form(app, "Kiss Anna", "anna@example", "0612345", "Cím", "Leírás");
		assertEquals("Hibás email cím formátum!", send(app));
		// A failed check must not start an upload.
		for (Intent i : app.serviceIntents) assertNotEquals("uploadArticle", i.getStringExtra("function"));

		app.menu(R.id.menu_cimlap);
		// The name is stored in the default preferences as soon as the form is left, even though
		// nothing was sent.
		assertEquals("Kiss Anna", PreferenceManager.getDefaultSharedPreferences(app.activity).getString("article_upload_name", null));
		app.menu(R.id.menu_tudositas);
		// Reopening restores name, email and phone, and clears label and description.
		assertEquals("Kiss Anna|anna@example|0612345|||", form(app));

		app.content().getView().findViewById(R.id.uploadInfo).performClick();
		app.settle();
		assertEquals("https://m.regionalnews.example/mobilapi/report_termsBO.php",
				shadowOf((WebView) ((WebViewFragment) app.content()).getView()).getLastLoadedUrl());
	}

	static void pick(App app, File picture) {
		app.content().getView().findViewById(R.id.btnFileChooser).performClick();
		IntentForResult chooser = shadowOf(app.activity).getNextStartedActivityForResult();
		// The picker is started for result with request code 100, wrapped in a chooser.
		assertEquals(100, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The pause and resume mimic the return from the chooser before the list of thumbnails is
		// checked.
		app.controller.pause().resume();
		app.settle();
	}

	@Test
	public void picksImageAndUploadsReport() throws Exception {
		File uploads = newsapi.NewsApi.uploadDir();
		// Old upload sessions are cleared, one directory level deep, so exactly one session can be
		// counted after sending.
		for (File f : uploads.exists() ? uploads.listFiles() : new File[0]) {
			for (File g : f.listFiles()) g.delete();
			f.delete();
		}
		App app = App.start();
		File picture = new File(app.activity.getFilesDir(), "riport.png");
		try (FileOutputStream out = new FileOutputStream(picture)) { // noise: > 100 KB, sent in 2 parts
			// Seed 7 gives the same pixels on every run. 48000 ints fill 240 × 200 pixels.
			Bitmap.createBitmap(new Random(7).ints(48000).toArray(), 240, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// 102400 bytes is 100 KB.
		assertTrue(picture.length() > 102400);

		app.menu(R.id.menu_tudositas);
		form(app, "Kiss Anna", "anna@example.com", "0612345", "Baleset", "Történt valami.");
		LinearLayout thumbs = (LinearLayout) app.content().getView().findViewById(R.id.imageList);
		pick(app, picture);
		assertEquals(1, thumbs.getChildCount());
		thumbs.getChildAt(0).performClick();
		// Tapping a thumbnail asks before removing the picture, and the positive answer removes
		// it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
		assertEquals(0, thumbs.getChildCount());
		pick(app, picture);
		assertEquals(1, thumbs.getChildCount());

		assertEquals("Értesítjük, amint a feltöltés elkészült.", send(app));
		File[] sessions = uploads.listFiles();
		assertEquals(1, sessions.length);
		// Each session directory holds formdata.json and the pictures, numbered from 1.png,
		// reassembled to their original bytes.
		String json = new String(Files.readAllBytes(new File(sessions[0], "formdata.json").toPath()), "UTF-8");
		assertTrue(json, json.contains("\"reporter_name\":\"Kiss Anna\"") && json.contains("\"report_title\":\"Baleset\""));
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(sessions[0], "1.png").toPath()));
		Notification n = shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// The first notification reports the finished upload.
		assertEquals("Sikeresen elküldve.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
