/*
 * Shared constants for the map: the bounds of the covered area, an earliest date, and the paint
 * for labels.
 */
package com.ralvalix.redsky;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.android.maps.GeoPoint;

import java.util.Date;

final class MapDefaults {

	static final GeoBounds mapBounds = new GeoBounds(new GeoPoint(49206626,-127620375), new GeoPoint(20452538,-66517937));
	/**
	 * Integer.MIN_VALUE milliseconds is a negative time, so FrameCache.put skips stamping a file
	 * with it.
	 */
	static final Date minDate = new Date(Integer.MIN_VALUE);
    public static final Paint labelPaint;
	
	static {
		labelPaint = new Paint();
		labelPaint.setColor(Color.BLACK);
		labelPaint.setStyle(Paint.Style.STROKE);
		labelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		// The static block runs on first use of this class, so RedSky.displayMetrics must already
		// be set; 12 scaled pixels follow the user's font size.
		labelPaint.setTextSize(12*RedSky.displayMetrics.scaledDensity);
	}
}
