/*
 * Tests the email check, the sample-size choice for thumbnails, and the time difference in
 * seconds.
 */
package hu.selvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void emailFormat() {
		assertTrue(Util.isValidEmail("kiss.anna@pelda.hu"));
		assertFalse(Util.isValidEmail("kiss.anna@pelda"));
		assertFalse(Util.isValidEmail("kiss anna@pelda.hu"));
		assertFalse(Util.isValidEmail("pelda.hu"));
	}

	@Test
	public void sampleSizeKeepsThumbnailAtLeastTheAskedSize() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = 1000;
		o.outHeight = 800;
		// With 8, 1000×800 shrinks to 125×100, still at least 96 both ways. With a width of 150,
		// halving would give 75, so 1 stays.
		assertEquals(8, Util.calculateInSampleSize(o, 96, 96));
		o.outWidth = 150;
		assertEquals(1, Util.calculateInSampleSize(o, 96, 96));
	}

	@Test
	public void timeBetweenActiveFromValues() {
		// 08:30 minus 07:15 is 75 minutes, which is 4500 seconds.
		assertEquals(4500, Util.getDifferenceBetweenTimes("2024-03-04 08:30:00", "2024-03-04 07:15:00"));
		// A value without a time part gives 0.
		assertEquals(0, Util.getDifferenceBetweenTimes("2024-03-04", "2024-03-04 07:15:00"));
	}
}
