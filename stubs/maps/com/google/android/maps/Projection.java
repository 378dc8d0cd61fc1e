// Stand-in for the Google Maps API v1 add-on (not served by any registry): Web Mercator between
// GeoPoints and a MapView's pixels, 256 * 2^zoom pixels round the world.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldSize() {
		return 256.0 * (1 << mapView.zoom);
	}

	private static double worldX(int longitudeE6, double size) {
		return (longitudeE6 / 1e6 + 180.0) / 360.0 * size;
	}

	private static double worldY(int latitudeE6, double size) {
		double sin = Math.sin(Math.toRadians(latitudeE6 / 1e6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	/**
	 * Fills out, or a new Point when out is null, with the point's pixel on the map view.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double size = worldSize();
		GeoPoint center = mapView.center;
		out.x = (int) Math.round(worldX(in.getLongitudeE6(), size) - worldX(center.getLongitudeE6(), size) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6(), size) - worldY(center.getLatitudeE6(), size) + mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double size = worldSize();
		GeoPoint center = mapView.center;
		double worldX = x - mapView.getWidth() / 2.0 + worldX(center.getLongitudeE6(), size);
		double worldY = y - mapView.getHeight() / 2.0 + worldY(center.getLatitudeE6(), size);
		double longitude = worldX / size * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / size))));
		return new GeoPoint((int) Math.round(latitude * 1e6), (int) Math.round(longitude * 1e6));
	}
}
