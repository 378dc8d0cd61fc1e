/*
 * Holds a north-west/south-east pair of map points and projects them to a screen rectangle for the
 * current map view.
 */
package com.ralvalix.redsky;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;

class GeoBounds {
	private GeoPoint northWest;
	private GeoPoint southEast;
	Rect bounds;
	
	public GeoBounds(GeoPoint nw, GeoPoint se) {
		// Longitude is x and latitude is y, both in microdegrees; for MapDefaults.mapBounds, top
		// is 49206626 and bottom is 20452538, so top is larger than bottom.
		bounds = new Rect(nw.getLongitudeE6(),nw.getLatitudeE6(),se.getLongitudeE6(),se.getLatitudeE6());
		// New GeoPoints keep the stored corners apart from the caller's objects.
		northWest = new GeoPoint(nw.getLatitudeE6(), nw.getLongitudeE6());
		southEast = new GeoPoint(se.getLatitudeE6(), se.getLongitudeE6());
	}
	
	public static Rect toScreenRect(GeoBounds geo, Projection proj) {
		Point nw = new Point();
		proj.toPixels(geo.getNorthWest(), nw);
		Point se = new Point();
		proj.toPixels(geo.getSouthEast(), se);
		// Screen y grows downward, so the north-west pixel becomes the usual top-left corner.
		return new Rect(nw.x, nw.y, se.x, se.y);
	}

	private GeoPoint getNorthWest() {
		return northWest;
	}
	
	private GeoPoint getSouthEast() {
		return southEast;
	}
}
