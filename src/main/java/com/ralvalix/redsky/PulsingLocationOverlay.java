/*
 * Draws the device location as a shaded blue dot with a ring that grows outward and fades, in
 * place of the default MyLocationOverlay marker. All sizes are scaled by the display's
 * scaledDensity. The ring's progress is kept in two fields that advance only as draw calls arrive.
 */
package com.ralvalix.redsky;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.location.Location;
import android.util.DisplayMetrics;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class PulsingLocationOverlay extends MyLocationOverlay {
	private final float dotRadius;
	private final float haloRadius;
	private final float haloOffset;
	private final float ringWidth;
	/**
	 * Time of the last step advance, in the same units as the when argument of drawMyLocation.
	 */
	private long lastPulseTime = 0;
	/**
	 * Ring phase, from 0 to 19.
	 */
	private int pulseStep = 0;
	
	private final Paint paint = new Paint();
	
	public PulsingLocationOverlay(Context context, MapView view, DisplayMetrics metrics) {
		super(context, view);
		paint.setAntiAlias(true);
		this.dotRadius = 8*metrics.scaledDensity;
		this.ringWidth = 1*metrics.scaledDensity;
		// With a density of 1 the dot radius is 8, the halo radius 4, the halo offset 2 and the
		// ring width 1.
		this.haloRadius = this.dotRadius/2;
		this.haloOffset = this.haloRadius/2;
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView,
			Location lastFix, GeoPoint myLocation, long when) {
		
		if (isMyLocationEnabled()) {
			Point screenPoint = mapView.getProjection().toPixels(myLocation, null);

			// Draw a filled dot with an off-center white radial highlight
			paint.setColor(0xff3333ff);
			paint.setStyle(Paint.Style.FILL);
			// The white highlight is centred haloOffset up and left of the dot and blends to blue
			// at 1.5 times haloRadius; CLAMP fills the rest of the dot with blue.
			paint.setShader(new RadialGradient(screenPoint.x-haloOffset, screenPoint.y-haloOffset, 1.5f*haloRadius, Color.WHITE, 0xff3333ff, Shader.TileMode.CLAMP));
			canvas.drawCircle(screenPoint.x, screenPoint.y, dotRadius, paint);
			
			// Draw pulse ring
			paint.setShader(null);
			paint.setStyle(Paint.Style.STROKE);
			// Alpha falls from 255 at step 0 by 12.75 per step; step 10 gives 255 - 127 = 128.
			int alpha = 255-(int)(pulseStep*255f/20f);
			paint.setColor((alpha << 24) | 0x3333ff);
			paint.setStrokeWidth(2f*ringWidth);
			// The radius grows by one ring width per step, from dotRadius up to dotRadius plus 19
			// widths.
			canvas.drawCircle(screenPoint.x, screenPoint.y, dotRadius + pulseStep*ringWidth, paint);
			
			// The step advances only on a draw more than 100 ms after the last advance, so a full
			// cycle takes at least 20 such draws (over 2 s), and the pulse halts while no draws
			// occur.
			if (when-lastPulseTime > 100) {
				pulseStep = (pulseStep+1)%20;
				lastPulseTime = when;
			}
		}
	}

	

}
