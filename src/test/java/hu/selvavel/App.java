package hu.selvavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as a user would under Robolectric: MainActivity started from its launcher intent,
 * the Updater service run for every intent the app starts, against the news API stand-in.
 */
public class App {
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public final List<Intent> serviceIntents = new ArrayList<Intent>();

	public static App start() {
		newsapi.NewsApi.ensureStarted();
		resetDatabase();
		App app = new App();
		app.controller = Robolectric.buildActivity(MainActivity.class).setup();
		app.activity = app.controller.get();
		app.settle();
		return app;
	}

	/** DatabaseHelper keeps one instance per process; each test gets a fresh one. */
	static void resetDatabase() {
		try {
			Field f = DatabaseHelper.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs started services, delivers broadcasts and lets loaders and tasks finish. */
	public void settle() {
		Application application = RuntimeEnvironment.getApplication();
		int quiet = 0;
		for (int round = 0; round < 400 && quiet < 6; round++) {
			Intent service = shadowOf(application).getNextStartedService();
			if (service != null) {
				runService(service);
				quiet = 0;
				continue;
			}
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	void runService(Intent intent) {
		serviceIntents.add(intent);
		ComponentName c = intent.getComponent();
		if (c == null || !c.getClassName().equals(Updater.class.getName())) {
			return;
		}
		Updater updater = Robolectric.buildService(Updater.class, intent).create().get();
		try {
			Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			m.setAccessible(true);
			m.invoke(updater, intent);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	public String actionBarText() {
		View custom = activity.getSupportActionBar().getCustomView();
		TextView t = (TextView) custom.findViewById(R.id.news_text);
		if (t == null) {
			t = (TextView) custom.findViewById(R.id.text);
		}
		return t.getText().toString();
	}

	/** Opens the side menu and taps one of its entries. */
	public void menu(int id) {
		activity.menu.showMenu();
		settle();
		View entry = activity.findViewById(id);
		entry.performClick();
		settle();
	}

	/** Texts of the visible rows of a list's adapter, in order. */
	public static List<String> titles(android.widget.ListAdapter adapter, int titleId, ViewGroup parent) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, parent);
			TextView t = (TextView) row.findViewById(titleId);
			if (t != null) {
				out.add(t.getText().toString());
			}
		}
		return out;
	}
}
