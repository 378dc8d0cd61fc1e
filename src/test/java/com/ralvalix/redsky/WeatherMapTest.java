package com.ralvalix.redsky;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WeatherMapTest extends AppTestBase {

	@Test
	public void startShowsSavedProductSitesAndPosition() {
		RuntimeEnvironment.getApplication().getSharedPreferences("WeatherMap", 0).edit()
				.putInt("SelectedProduct", 2).putInt("CenterLatitude", 30565000)
				.putInt("CenterLongitude", -85922000).putInt("ZoomFactor", 7).commit();
		WeatherMap activity = Robolectric.buildActivity(WeatherMap.class).setup().get();
		RedSky redSky = (RedSky) activity.getApplication();

		assertEquals("Base Velocity", ((TextView) activity.findViewById(R.id.producttitle)).getText().toString());
		String[] sites = activity.getResources().getStringArray(R.array.radarsitesarray);
		assertEquals(sites.length, redSky.siteOverlay.size());
		for (int i = 0; i < sites.length; i++) {
			SiteMarker marker = redSky.siteOverlay.getSite(i);
			Rect bounds = marker.site.overlays.get("N0R").bounds;
			assertEquals(sites[i].substring(0, 3), marker.getTitle());
			assertEquals(new GeoPoint(bounds.centerY(), bounds.centerX()), marker.getPoint());
		}
		assertEquals(new GeoPoint(30565000, -85922000), redSky.mapView.getMapCenter());
		assertEquals(7, redSky.mapView.getZoomLevel());
	}
}
