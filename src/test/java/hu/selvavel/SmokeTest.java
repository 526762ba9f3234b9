package hu.selvavel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		App app = App.start();
		assertEquals("Címlap", app.actionBarText());
		System.out.println("SERVICES " + app.serviceIntents);
	}
}
