/*
 * Checks ClutterFilter.filterClutter on one-row bitmaps. In inverted mode it recycles its input,
 * gives clutter colours alpha 255 minus the threshold and passes other colours unchanged. In plain
 * mode clutter becomes opaque. A set cancel flag yields null.
 */
package com.ralvalix.redsky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

public class ClutterFilterTest extends AppTestBase {

	@Test
	public void invertFadesClutterHuesToTheThreshold() {
		// hue 210, 61, 300, grey; then hue 60, 150 and saturated red, which are no clutter
		int[] colors = {0xFF0080FF, 0xFFFAFF00, 0xFFFF00FF, 0xFF808080, 0xFFFFFF00, 0xFF00FF80, 0xFFFF0000};
		Bitmap input = Bitmap.createBitmap(colors, colors.length, 1, Bitmap.Config.ARGB_8888);
		int[] out = pixels(ClutterFilter.filterClutter(input, true, 160));
		assertTrue(input.isRecycled());
		for (int i = 0; i < 4; i++) {
			// With threshold 160, each clutter pixel keeps alpha 95.
			assertEquals(255 - 160, Color.alpha(out[i]));
		}
		assertArrayEquals(new int[] {0xFFFFFF00, 0xFF00FF80, 0xFFFF0000}, new int[] {out[4], out[5], out[6]});
	}

	@Test
	public void plainModeMakesClutterOpaqueAndLeavesBlack() {
		// Half-alpha clutter blue, black and green; only the blue changes.
		int[] colors = {0x800080FF, 0x80000000, 0x8000FF00};
		int[] out = pixels(ClutterFilter.filterClutter(Bitmap.createBitmap(colors, 3, 1, Bitmap.Config.ARGB_8888), false, 160));
		assertArrayEquals(new int[] {0xFF, 0x80, 0x80}, new int[] {Color.alpha(out[0]), Color.alpha(out[1]), Color.alpha(out[2])});
	}

	@Test
	public void aCancelGivesNoBitmap() {
		ImageLoader.cancelled = true;
		// freshProcess clears the flag again before the next test.
		assertNull(ClutterFilter.filterClutter(Bitmap.createBitmap(300, 1, Bitmap.Config.ARGB_8888), true, 160));
	}
}
