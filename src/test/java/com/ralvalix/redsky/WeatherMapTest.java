/*
 * Drives the WeatherMap activity of a RedSky through start-up, the product chooser, map mode,
 * find-me and gestures. It also covers saving on pause, frame eviction on resume and a rotation.
 * Saved state is written through saved() before start() and read back after controller.pause(),
 * since the activity is expected to save only on pause. Location fixes come from Robolectric's
 * shadow LocationManager, with locationManager() and location() building them.
 */
package com.ralvalix.redsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeatherMapTest extends AppTestBase {

	@Test
	public void startShowsSavedProductSitesAndPosition() {
		// Center values are in microdegrees as GeoPoint takes them, so 30565000 is 30.565 degrees.
		saved().edit().putInt("SelectedProduct", 2).putInt("CenterLatitude", 30565000)
				.putInt("CenterLongitude", -85922000).putInt("ZoomFactor", 7).commit();
		RedSky redSky = start();

		// Saved product index 2 is titled Base Velocity.
		assertEquals("Base Velocity", ((TextView) redSky.weatherMap.findViewById(R.id.producttitle)).getText().toString());
		String[] sites = redSky.getResources().getStringArray(R.array.radarsitesarray);
		assertEquals(sites.length, redSky.siteOverlay.size());
		for (int i = 0; i < sites.length; i++) {
			SiteMarker marker = redSky.siteOverlay.getSite(i);
			Rect bounds = marker.site.overlays.get("N0R").bounds;
			// Each marker's title is the first three characters of its entry in radarsitesarray.
			assertEquals(sites[i].substring(0, 3), marker.getTitle());
			// Each marker sits at the center of its site's N0R overlay bounds, read with y as
			// latitude and x as longitude.
			assertEquals(new GeoPoint(bounds.centerY(), bounds.centerX()), marker.getPoint());
		}
		assertEquals(new GeoPoint(30565000, -85922000), redSky.mapView.getMapCenter());
		assertEquals(7, redSky.mapView.getZoomLevel());
	}

	@Test
	public void choosingAProductRetitlesResetsTheMarkersAndIsSaved() throws Exception {
		frame("N0R", "EVX", System.currentTimeMillis(), 0xFF0080FF);
		RedSky redSky = start();
		SiteMarker evx = select(redSky, 0);
		waitFor(() -> level(evx) == 2);

		redSky.weatherMap.findViewById(R.id.producttitle).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// populateItems makes Robolectric create the list's item views, so getChildAt(4) is not
		// null.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(4), 4, 4);
		assertFalse(dialog.isShowing());
		assertEquals("One-Hour Precipitation", ((TextView) redSky.weatherMap.findViewById(R.id.producttitle)).getText().toString());
		// Choosing a product also resets the selected marker and drops its loaded frames.
		assertEquals(0, level(evx));
		assertFalse(redSky.animationOverlay.hasFrames(evx));
		// The chosen product is expected in saved preferences only after pause.
		controller.pause();
		assertEquals(4, saved().getInt("SelectedProduct", 0));
	}

	@Test
	public void mapModeSwitchesToSatelliteAndIsSaved() {
		RedSky redSky = start();
		// A pixel near the top left corner stands for the map drawing, and satellite mode must
		// draw it differently.
		int plain = draw(redSky).getPixel(2, 2);
		redSky.weatherMap.findViewById(R.id.MapMode).performClick();
		assertNotEquals(plain, draw(redSky).getPixel(2, 2));
		controller.pause();
		assertTrue(saved().getBoolean("ShowSatelliteView", false));
	}

	@Test
	public void findMeWithoutPermissionAsksForItAndFallsBackOff() {
		RedSky redSky = start();
		ToggleButton findMe = redSky.weatherMap.findViewById(R.id.FindMe);
		findMe.performClick();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
				shadowOf(redSky.weatherMap).getLastRequestedPermission().requestedPermissions[0]);
		// The toggle falls back off while the permission has only been requested.
		assertFalse(findMe.isChecked());
	}

	@Test
	public void findMeJumpsToTheLastNetworkLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The network provider's last fix is expected to center the map as soon as the button
		// turns on.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(30.5, -86.5));
		RedSky redSky = start();
		ToggleButton findMe = redSky.weatherMap.findViewById(R.id.FindMe);
		findMe.performClick();
		assertTrue(findMe.isChecked());
		assertEquals(new GeoPoint(30500000, -86500000), redSky.mapView.getMapCenter());
	}

	@Test
	public void findMeFollowsTheFirstFixWithThePulsingDotUntilTurnedOff() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		RedSky redSky = start();
		ToggleButton findMe = redSky.weatherMap.findViewById(R.id.FindMe);
		findMe.performClick();
		assertTrue(findMe.isChecked());
		shadowOf(locationManager()).simulateLocation(location(35.25, -97.5));
		// The simulated fix is delivered on the main looper, so the looper is idled before the
		// center is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new GeoPoint(35250000, -97500000), redSky.mapView.getMapCenter());
		// The pixel 4 px right of and below the center lies on the fix; it is expected blue from
		// the location dot and, once find-me is off, strongly red instead.
		Point dot = new Point(redSky.mapView.getWidth() / 2 + 4, redSky.mapView.getHeight() / 2 + 4);
		int pixel = draw(redSky).getPixel(dot.x, dot.y);
		assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 100);

		findMe.performClick();
		assertTrue(Color.red(draw(redSky).getPixel(dot.x, dot.y)) > 200);
	}

	@Test
	public void dragPansDoubleTapZoomsInAndTheZoomControlsZoom() {
		RedSky redSky = start();
		Point from = new Point(100, 100);
		GeoPoint grabbed = redSky.mapView.getProjection().fromPixels(from.x, from.y);
		long time = SystemClock.uptimeMillis();
		touch(redSky, MotionEvent.ACTION_DOWN, from, time);
		touch(redSky, MotionEvent.ACTION_MOVE, new Point(130, 115), time + 20);
		touch(redSky, MotionEvent.ACTION_MOVE, new Point(160, 130), time + 40);
		touch(redSky, MotionEvent.ACTION_UP, new Point(160, 130), time + 60);
		Point now = redSky.mapView.getProjection().toPixels(grabbed, null);
		// The grabbed point follows the finger from (100, 100) to (160, 130), within 1 px.
		assertEquals(160, now.x, 1);
		assertEquals(130, now.y, 1);

		int zoom = redSky.mapView.getZoomLevel();
		Point center = new Point(redSky.mapView.getWidth() / 2, redSky.mapView.getHeight() / 2);
		// A one-second gap keeps the first tap from pairing with the drag's up.
		time += 1000;
		touch(redSky, MotionEvent.ACTION_DOWN, center, time);
		touch(redSky, MotionEvent.ACTION_UP, center, time + 50);
		touch(redSky, MotionEvent.ACTION_DOWN, center, time + 150);
		// Two taps 150 ms apart at the center are expected to zoom in one level.
		touch(redSky, MotionEvent.ACTION_UP, center, time + 200);
		assertEquals(zoom + 1, redSky.mapView.getZoomLevel());

		// The zoom-in button is looked up by name among the android package's ids.
		int zoomIn = redSky.getResources().getIdentifier("zoomIn", "id", "android");
		redSky.mapView.findViewById(zoomIn).performClick();
		assertEquals(zoom + 2, redSky.mapView.getZoomLevel());
	}

	@Test
	public void pauseSavesSettingsAndPositionAndANewStartRestoresThem() {
		RedSky redSky = start();
		redSky.settingsHelper.maxFrames = 7;
		redSky.mapView.getController().setZoom(6);
		redSky.mapView.getController().setCenter(new GeoPoint(35000000, -97000000));
		// A full pause, stop and destroy comes before the second start, so the values can come
		// back only through saved preferences.
		controller.pause().stop().destroy();
		assertEquals(7, saved().getInt("MaxFrames", 0));

		redSky = start();
		assertEquals(7, redSky.settingsHelper.maxFrames);
		assertEquals(6, redSky.mapView.getZoomLevel());
		assertEquals(new GeoPoint(35000000, -97000000), redSky.mapView.getMapCenter());
	}

	@Test
	public void resumeEvictsFramesOlderThanThreeHoursOrFromTheFuture() throws Exception {
		RedSky redSky = start();
		long now = System.currentTimeMillis();
		Bitmap frame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		// One hour is 3600000 ms, so the frames are four hours old, one hour old and one hour
		// ahead, and resume is expected to keep only the middle one.
		redSky.frameCache.put(frame, "old.gif", new Date(now - 4 * 3600000L));
		redSky.frameCache.put(frame, "recent.gif", new Date(now - 3600000L));
		redSky.frameCache.put(frame, "future.gif", new Date(now + 3600000L));
		controller.pause().resume();
		assertFalse(fresh(redSky.frameCache, "old.gif", null));
		assertTrue(fresh(redSky.frameCache, "recent.gif", null));
		assertFalse(fresh(redSky.frameCache, "future.gif", null));
	}

	@Test
	public void rotationKeepsTheMapWithItsOverlaysAndWiresTheButtonsAgain() {
		RedSky redSky = start();
		List<Overlay> overlays = new ArrayList<>(redSky.mapView.getOverlays());
		// Switching to the landscape qualifier and calling configurationChange goes through a
		// rotation.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();

		// The same map view, with the same overlays, is expected back inside the map container of
		// the new layout.
		assertSame(redSky.mapView, ((ViewGroup) redSky.weatherMap.findViewById(R.id.mapcontainer)).getChildAt(0));
		assertEquals(overlays, redSky.mapView.getOverlays());
		// The progressBar field and the map mode button must be wired to the new layout's views.
		assertSame(redSky.weatherMap.findViewById(R.id.progressbar), redSky.progressBar);
		redSky.weatherMap.findViewById(R.id.MapMode).performClick();
		assertTrue(redSky.settingsHelper.satelliteView);
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
