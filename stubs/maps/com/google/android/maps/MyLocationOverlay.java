// Stand-in for the Google Maps API v1 add-on (not served by any registry): follows the
// LocationManager's enabled providers and draws the last fix.
package com.google.android.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final Context context;
	private final MapView mapView;
	private final LocationManager locationManager;
	private final ArrayList<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private Location lastFix = null;
	private boolean enabled = false;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * @return false when the app may not read the location
	 */
	public boolean enableMyLocation() {
		if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, 0, 0, this);
		}
		enabled = true;
		return true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
		enabled = false;
	}

	/**
	 * Nothing happens here in this stub, unlike the real overlay, which stops listening to the
	 * compass sensor.
	 */
	public void disableCompass() {
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	/**
	 * Runs the runnable now when there is a fix, or else at the first one.
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			runnable.run();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	public GeoPoint getMyLocation() {
		if (lastFix == null) {
			return null;
		}
		return new GeoPoint((int) (lastFix.getLatitude() * 1e6), (int) (lastFix.getLongitude() * 1e6));
	}

	@Override
	public void onLocationChanged(Location location) {
		lastFix = location;
		ArrayList<Runnable> waiting = new ArrayList<Runnable>(firstFixRunnables);
		firstFixRunnables.clear();
		for (Runnable runnable : waiting) {
			runnable.run();
		}
		mapView.invalidate();
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		if (!shadow && enabled && lastFix != null) {
			drawMyLocation(canvas, mapView, lastFix, getMyLocation(), when);
		}
		return false;
	}

	/**
	 * Draws nothing in this stub, unlike the real overlay, which draws a marker for the current
	 * position.
	 */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
	}
}
