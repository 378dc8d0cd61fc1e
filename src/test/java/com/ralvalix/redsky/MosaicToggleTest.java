/*
 * Drives the ShowMosaic toggle and MosaicOverlay. A mosaic on the server is loaded, shown with its
 * time and hidden again. A missing mosaic turns the button off with a failure text, and a click
 * during loading only warns. Hiding frees the bitmap, and labels put into the overlay are drawn at
 * their points.
 */
package com.ralvalix.redsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MosaicToggleTest extends AppTestBase {

	@Test
	public void mosaicLoadsWithItsTimeAndHidesAgain() throws Exception {
		// An hour old; lastModified gives the whole-second time the text should show.
		long time = mosaic(Color.RED, System.currentTimeMillis() - 3600000L).lastModified();
		RedSky redSky = start();
		ToggleButton button = redSky.weatherMap.findViewById(R.id.ShowMosaic);
		TextView frameTime = redSky.weatherMap.findViewById(R.id.frametime);
		button.performClick();
		// frametime stays empty until the load ends, whether it succeeds or fails.
		waitFor(() -> frameTime.length() > 0);

		assertEquals(new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ENGLISH).format(new Date(time)), frameTime.getText().toString());
		assertTrue(button.isChecked());
		// The screen centre of MapDefaults.mapBounds, which the one-colour mosaic covers.
		Rect us = GeoBounds.toScreenRect(MapDefaults.mapBounds, redSky.mapView.getProjection());
		int pixel = draw(redSky).getPixel(us.centerX(), us.centerY());
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 100);

		button.performClick();
		assertFalse(redSky.mosaicOverlay.visible);
		// With the overlay hidden, that pixel is no longer the red mosaic.
		assertTrue(Color.green(draw(redSky).getPixel(us.centerX(), us.centerY())) > 150);
	}

	@Test
	public void noMosaicShowsTheFailureAndTurnsTheButtonOff() throws Exception {
		RedSky redSky = start();
		ToggleButton button = redSky.weatherMap.findViewById(R.id.ShowMosaic);
		TextView frameTime = redSky.weatherMap.findViewById(R.id.frametime);
		button.performClick();
		waitFor(() -> frameTime.length() > 0);
		assertEquals(redSky.getString(R.string.mosaic_failed), frameTime.getText().toString());
		assertFalse(button.isChecked());
	}

	@Test
	public void aClickWhileLoadingAsksToWait() throws Exception {
		mosaic(Color.RED, System.currentTimeMillis());
		RedSky redSky = start();
		ToggleButton button = redSky.weatherMap.findViewById(R.id.ShowMosaic);
		// The long click starts a load; the button turns on by itself once it ends, as the final
		// wait shows.
		button.performLongClick();
		button.performClick();
		assertEquals("Please wait until mosaic has loaded", ShadowToast.getTextOfLatestToast());
		assertFalse(button.isChecked());
		waitFor(button::isChecked);
	}

	@Test
	public void anOverlayHiddenTwiceAndShownAgainFreesOnlyItsOwnMosaic() throws Exception {
		RedSky redSky = start();
		Bitmap mosaic = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		MosaicOverlay overlay = new MosaicOverlay(redSky);
		overlay.setMosaic(new BitmapDrawable(redSky.getResources(), mosaic));
		overlay.setVisible(false);
		// Hiding recycles the mosaic bitmap; the second hide and the show must not touch it again.
		assertTrue(mosaic.isRecycled());
		overlay.setVisible(false);
		overlay.setVisible(true);
		Bitmap map = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(map), redSky.mapView, false);
		// Shown again, the overlay has no mosaic left to draw, so the pixel stays 0.
		assertEquals(0, map.getPixel(4, 4));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void labelsPutThroughTheMapAreDrawnAtTheirPoints() throws Exception {
		RedSky redSky = start();
		// The overlay also acts as a Map from points to label text, filled below through an
		// unchecked cast.
		GeoPoint center = redSky.mapView.getMapCenter();
		((Map<Object, Object>) redSky.mosaicOverlay).put(center, "Kansas");
		redSky.mosaicOverlay.setVisible(true);
		Bitmap map = draw(redSky);
		int x = map.getWidth() / 2;
		int y = map.getHeight() / 2;
		// Right-aligned on the point, one label height above it
		assertTrue(any(map, new Rect(x - 80, y - 40, x, y), pixel -> Color.red(pixel) < 60 && Color.blue(pixel) < 60));
		// Dark pixels are text: the label ends at the point, so nothing dark lies to its right.
		assertFalse(any(map, new Rect(x + 2, y - 40, x + 80, y), pixel -> Color.red(pixel) < 60 && Color.blue(pixel) < 60));
	}
}
