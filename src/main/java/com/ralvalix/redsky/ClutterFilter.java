package com.ralvalix.redsky;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

/**
 * Raw radar images are heavily contaminated with ground clutter 
 */
class ClutterFilter {
	
	/**
	 * @param inputBitmap
	 * @param invert
	 * @param minAlpha
	 * @return a cleaner bitmap
	 */
	static synchronized Bitmap filterClutter(Bitmap inputBitmap, boolean invert, int minAlpha) {
		// pixel[] = 32-bit ARGB pixels
		if (inputBitmap == null || inputBitmap.isRecycled())
			return null;
		// Static synchronized: only one bitmap is filtered at a time across all threads.
		int width = inputBitmap.getWidth();
		int height = inputBitmap.getHeight();
		// Create the pixel buffer (we will work in place)
		int pixels[] = new int[width * height];
		// Load the bitmap into the pixel buffer
		inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The input is recycled here, so the caller's bitmap is unusable afterwards, even when
		// null is returned.
		inputBitmap.recycle();
		
		// Alpha byte given to matching pixels in invert mode
		int filterMaxAlpha = (255-minAlpha) << 24;
		
		float hsv[] = new float[3];
		int i = 0;
		for (int pixel : pixels) {
			// Fully transparent pixels are left as they are
			if ((pixel >>> 24) != 0) {
				Color.colorToHSV(pixel,hsv);
				int intHue = (int)hsv[0];
				// Hue is truncated degrees (0 to 359) and saturation a 0 to 100 percentage.
				int intSat = (int)(100 * hsv[1]);
				
				// Matches hue 151 to 249, hue exactly 61 or 300, or hue 0 with saturation under
				// 20. Pixels that do not match keep their value in both modes.
				if (((intHue > 150) && (intHue < 250)) || intHue == 61 || intHue == 300 || (intHue<1 && intSat < 20)) {
					if (invert)
						pixels[i] = filterMaxAlpha | (pixel & 0x00FFFFFF);
					else {
						// Black RGB is left as it is; other matching pixels become fully opaque.
						if (((pixel & 0x00FFFFFF) != 0))
							pixels[i] = 0xff000000 | (pixel & 0x00FFFFFF);
					}
				}
			}
			++i;
			// Cancellation is polled every 100 pixels.
			if (i % 100 == 0 && ImageLoader.cancelled){
				// Abandon this bitmap
				Log.w("RedSky", "Requested exit from filterClutter");
				break;
			}
		}
		Bitmap filteredBitmap = null;
		// A cancel at any point, even after the loop ends, yields null.
		if (!ImageLoader.cancelled)
			filteredBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		return filteredBitmap;
	}
}
