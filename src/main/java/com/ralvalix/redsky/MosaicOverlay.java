/*
 * Draws a downloaded radar mosaic image stretched over a fixed map area, and text labels pinned to
 * geographic points, on a map view. The label table is a HashMap that the class also exposes
 * through the raw Map interface, and each Map method delegates to it. The mosaic goes through
 * setMosaic, is drawn only while visible is true, and is released by recycleMosaic. Hiding the
 * overlay frees the bitmap, so a new drawable must be set with setMosaic before the mosaic can
 * appear again.
 */
package com.ralvalix.redsky;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MosaicOverlay extends Overlay implements Map {

	/**
	 * Copying MapDefaults.labelPaint keeps the alignment and style changes made in the constructor
	 * off the shared default paint.
	 */
	private final Paint textPaint = new Paint(MapDefaults.labelPaint);

	private final HashMap<GeoPoint, String> labels;
	
	private Drawable mosaic = null;
	private GeoBounds mosaicBounds = null;
	
	/**
	 * Package-visible because PreferencesDialog reads it to decide whether a settings change
	 * should reload the mosaic.
	 */
	boolean visible = false;
	
	RedSky redSky;

	public MosaicOverlay(RedSky redSky) {
		super();
		
		labels = new HashMap<GeoPoint, String>();
		
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		this.redSky = redSky;
	}

	public String putLabel(GeoPoint pos, String text) {
		return labels.put(pos, text);
	}
	
	public String getLabel(Object pos) {
		return labels.get(pos);
	}
	
	/**
	 * Recycling frees the bitmap's pixel memory, and a recycled bitmap can no longer be drawn, so
	 * mosaic is nulled and visible cleared along with it. The cast assumes the drawable is a
	 * BitmapDrawable. The isRecycled check keeps a bitmap from being recycled twice.
	 */
	public void recycleMosaic() {		
		visible = false;
		
		if (mosaic != null) {
			Bitmap mosaicBitmap = ((BitmapDrawable) mosaic).getBitmap();
			if (mosaicBitmap != null && !mosaicBitmap.isRecycled()) {
				Log.i("RedSky", "Releasing mosaic bitmap");
				mosaicBitmap.recycle();
			}
			mosaic = null;
		}
	}
	
	/**
	 * Does not change visibility, and always pairs the image with MapDefaults.mapBounds, whatever
	 * area the drawable covers.
	 */
	public void setMosaic(Drawable m) {
		mosaic = m;
		mosaicBounds = MapDefaults.mapBounds;
	}
	
	/**
	 * Hiding throws away the current mosaic, so a later setVisible(true) shows only labels until
	 * setMosaic supplies a new image.
	 */
	public void setVisible(boolean v) {
		visible = v;
		
		if (!visible)
			recycleMosaic();
	}

	public String removeLabel(Object pos) {
		return labels.remove(pos);
	}
	
	public synchronized void clear() {
		labels.clear();
	}

	public boolean containsKey(Object key) {
		return labels.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return labels.containsValue(value);
	}

	public void draw (Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn on the shadow pass, so the mosaic and labels are drawn once per frame.
		if (shadow || !visible) return;

		Projection proj = mapView.getProjection();
		
		if (mosaic != null) {			
			// Screen bounds are recomputed on every draw because the projection changes as the map
			// pans and zooms.
			mosaic.setBounds(GeoBounds.toScreenRect(mosaicBounds, proj));
			// A transparency of 0x40 is drawn at alpha 0xBF.
			mosaic.setAlpha(0xFF - redSky.settingsHelper.transparency);
			mosaic.draw(canvas);
		}
		
		if (labels.size() > 0) {
			Point screenPos = new Point();

	        // Scales by font density, so with scaledDensity 2 the labels are 30 pixels high.
	        final float labelSize = 15 * RedSky.displayMetrics.scaledDensity;
			textPaint.setTextSize(labelSize);
			
			// Black text on a bright map (mapAlpha >= 128) unless in satellite view; white text
			// otherwise.
			if (!redSky.settingsHelper.satelliteView && redSky.settingsHelper.mapAlpha >= 0x80) {
				textPaint.setColor(Color.BLACK);
				textPaint.setShadowLayer(3f, 2.0f, 2.0f, Color.GRAY);
			} else {
				textPaint.setColor(Color.WHITE);
				textPaint.setShadowLayer(3f, 2.0f, 2.0f, Color.BLACK);
			}
			
			for (Map.Entry<GeoPoint, String> e : labels.entrySet()) {
				proj.toPixels(e.getKey(), screenPos);
				// Because the paint is right-aligned, each label ends at the point's x and its
				// baseline sits one text height above the point.
				canvas.drawText(e.getValue(), screenPos.x, screenPos.y - (int) labelSize, textPaint);
			}
		}
	}

	public Set<Map.Entry<GeoPoint, String>> entrySet() {
		return labels.entrySet();
	}

	public Object get(Object key) {
		return getLabel(key);
	}

	public boolean isEmpty() {
		return labels.isEmpty();
	}

	public Set<GeoPoint> keySet() {
		return labels.keySet();
	}

	public Object put(Object key, Object value) {
		// The casts make a key that is not a GeoPoint, or a value that is not a String, throw
		// ClassCastException.
		return putLabel((GeoPoint) key, (String) value);
	}

	public void putAll(Map map) {
		labels.putAll(map);
	}

	public Object remove(Object key) {
		return removeLabel(key);
	}

	public int size() {
		return labels.size();
	}

	public Collection<String> values() {
		return labels.values();
	}

}
