/*
 * Checks how FrameCache.openIfFresh judges a stored frame against a validity time.
 */
package com.ralvalix.redsky;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;

import java.util.Date;

public class FrameCacheTest extends AppTestBase {

	@Test
	public void aFrameIsFreshUntilFourMinutesBeforeTheGivenTime() throws Exception {
		FrameCache cache = FrameCache.getInstance(serverFolder.newFolder());
		long stamp = 1700000000000L;
		cache.put(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "EVX_1.gif", new Date(stamp));
		assertTrue(fresh(cache, "EVX_1.gif", null));
		// A frame stays fresh while the given time is at most 240 seconds past its stamp: 239 s
		// passes, 241 s does not.
		assertTrue(fresh(cache, "EVX_1.gif", new Date(stamp + 239000)));
		assertFalse(fresh(cache, "EVX_1.gif", new Date(stamp + 241000)));
		assertFalse(fresh(cache, "EVX_2.gif", null));
	}
}
