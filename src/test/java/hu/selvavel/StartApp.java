package hu.selvavel;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts MainActivity against the news
 * API stand-in, lets the first refresh run and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		App app = App.start();
		MainFragment front = (MainFragment) app.content();
		ListView list = front.list.getRefreshableView();
		StringBuilder out = new StringBuilder("\n=== " + app.actionBarText() + " ===\n");
		for (String title : App.titles(list.getAdapter(), R.id.row_title, list)) {
			out.append(" - ").append(title).append('\n');
		}
		for (String title : App.titles(list.getAdapter(), R.id.big_title, list)) {
			out.insert(out.indexOf("\n", 1) + 1, " * " + title + '\n');
		}
		System.out.println(out);
	}
}
