/*
 * Tests per-site radar animation through AnimationOverlay. Selecting a site fetches its newest
 * frames from the server folder, declutters and caches them and labels each with its time. The
 * tests also cover reloading and trimming frames, reporting a site without frames and keeping at
 * most three sites animating. A marker's level goes to 1 on selection, 2 once frames are loaded, 3
 * after a failed load and 0 when the site stops. drawAnimation draws only the overlay onto a blank
 * bitmap, so the pixels read come from frames alone.
 */
package com.ralvalix.redsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

public class RadarAnimationTest extends AppTestBase {
	/**
	 * The same colour ClutterFilterTest shows being faded as clutter.
	 */
	private static final int CLUTTER_BLUE = 0xFF0080FF;

	@Test
	public void selectedSiteLoadsNewestFramesDeclutteredAndCached() throws Exception {
		long now = System.currentTimeMillis();
		Set<Long> newest = new HashSet<>();
		for (int i = 0; i < 6; i++) {
			// Six frames ten minutes apart; only the newest four, the default frame count, should
			// be fetched.
			File file = frame("N0R", "EVX", now - i * 600000L, CLUTTER_BLUE);
			if (i < 4) {
				newest.add(file.lastModified());
			}
		}
		RedSky redSky = start();
		// With no transparency, the alpha comes from the clutter filter alone: 255 minus 160.
		redSky.settingsHelper.transparency = 0;
		SiteMarker evx = select(redSky, 0);
		assertEquals(1, level(evx));
		waitFor(() -> level(evx) == 2);

		Set<Long> cached = new HashSet<>();
		for (File file : new File(redSky.getFilesDir(), "framecache").listFiles()) {
			cached.add(file.lastModified());
		}
		// The cache keeps each file's server time, so the set of times shows which frames were
		// fetched.
		assertEquals(newest, cached);
		Rect bounds = bounds(redSky, evx);
		Bitmap frames = drawAnimation(redSky);
		assertEquals(0xFF - 160, Color.alpha(frames.getPixel(bounds.centerX(), bounds.centerY())));
		// A recent frame gets a green time label.
		assertTrue(label(frames, bounds, Color.GREEN));

		// Stopped and started again, the site takes its frames from the cache, not the server's new ones
		for (File file : new File(serverFolder.getRoot(), "ridge/RadarImg/N0R/EVX").listFiles()) {
			// The server's frames turn red, so a restart that still shows blue has read the cache.
			Files.write(file.toPath(), gif(20, new int[] {Color.RED}, -1, new int[400]));
		}
		tapSite(redSky, 0);
		redSky.popupView.findViewById(R.id.animateselection).performClick();
		// Clicking animate again on a running site stops it.
		assertEquals(0, level(evx));
		select(redSky, 0);
		waitFor(() -> level(evx) == 2);
		int pixel = drawAnimation(redSky).getPixel(bounds.centerX(), bounds.centerY());
		assertTrue(Color.blue(pixel) > Color.red(pixel));
	}

	@Test
	public void framesOlderThanThreeHoursGetARedLabel() throws Exception {
		frame("N0R", "EVX", System.currentTimeMillis() - 4 * 3600000L, CLUTTER_BLUE);
		RedSky redSky = start();
		SiteMarker evx = select(redSky, 0);
		waitFor(() -> level(evx) == 2);
		Bitmap frames = drawAnimation(redSky);
		assertTrue(label(frames, bounds(redSky, evx), Color.RED));
		assertFalse(label(frames, bounds(redSky, evx), Color.GREEN));
	}

	@Test
	public void aReloadTakesTheSitesOwnFramesWhicheverSiteWasTappedLast() throws Exception {
		frame("N0R", "EVX", System.currentTimeMillis(), CLUTTER_BLUE);
		RedSky redSky = start();
		SiteMarker evx = select(redSky, 0);
		waitFor(() -> level(evx) == 2);
		redSky.mapView.getController().setCenter(redSky.siteOverlay.getSite(1).getPoint());
		tapSite(redSky, 1);
		// A reload while site 1 was tapped last must still fetch EVX's own frames and end at level
		// 2.
		redSky.animationOverlay.updateAll();
		waitFor(() -> !redSky.animationOverlay.isLoading(evx));
		assertEquals(2, level(evx));
	}

	@Test
	public void aReloadKeepsTheFramesOldestFirstAndDropsTheOldest() throws Exception {
		long now = System.currentTimeMillis();
		File older = frame("N0R", "EVX", now - 1200000L, 0xFF400000);
		File old = frame("N0R", "EVX", now - 600000L, 0xFF800000);
		RedSky redSky = start();
		// Two frames fill the limit, so one more drops the oldest.
		redSky.settingsHelper.maxFrames = 2;
		redSky.settingsHelper.transparency = 0;
		SiteMarker evx = select(redSky, 0);
		waitFor(() -> level(evx) == 2);
		// The server has moved on to one new frame
		older.delete();
		old.delete();
		frame("N0R", "EVX", now, 0xFFFF0000);
		// A 1 ms interval and a second of looper time make a reload due before the draw and the
		// wait.
		redSky.settingsHelper.reloadInterval = 1;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawAnimation(redSky);
		waitFor(() -> !redSky.animationOverlay.isLoading(evx));

		Rect bounds = bounds(redSky, evx);
		// frameIndex picks the frame drawn: index 0 is now the remaining older frame and index 1
		// the new one.
		RadarAnimation.frameIndex = 0;
		// These dark reds pass the clutter filter unchanged and, with no transparency, come
		// through exactly.
		assertEquals(0xFF800000, drawAnimation(redSky).getPixel(bounds.centerX(), bounds.centerY()));
		RadarAnimation.frameIndex = 1;
		assertEquals(0xFFFF0000, drawAnimation(redSky).getPixel(bounds.centerX(), bounds.centerY()));
	}

	@Test
	public void siteWithoutFramesReportsTheServerMessage() throws Exception {
		RedSky redSky = start();
		SiteMarker evx = select(redSky, 0);
		// Nothing is on the server for EVX, so the load fails.
		waitFor(() -> level(evx) == 3);
		assertEquals("The remote server said:\nNo response: Site may be down", ShadowToast.getTextOfLatestToast());
		assertFalse(redSky.animationOverlay.hasFrames(evx));
	}

	@Test
	public void atMostThreeSitesAnimateAndTheOldestIsDropped() throws Exception {
		RedSky redSky = start();
		SiteMarker[] sites = new SiteMarker[4];
		for (int i = 0; i < 4; i++) {
			frame("N0R", redSky.siteOverlay.getSite(i).site.name, System.currentTimeMillis(), CLUTTER_BLUE);
			// Each selection waits for its load before the next one starts.
			SiteMarker site = sites[i] = select(redSky, i);
			waitFor(() -> level(site) == 2);
		}
		// The fourth site pushed out the first, which stopped and lost its frames.
		assertEquals(0, level(sites[0]));
		assertFalse(redSky.animationOverlay.hasFrames(sites[0]));
		for (int i = 1; i < 4; i++) {
			assertTrue(redSky.animationOverlay.hasFrames(sites[i]));
		}
	}

	static Rect bounds(RedSky redSky, SiteMarker marker) {
		// The site's N0R overlay bounds in screen pixels.
		return GeoBounds.toScreenRect(marker.site.overlays.get("N0R"), redSky.mapView.getProjection());
	}

	/**
	 * Whether the time label stands in the given colour above the frame's outline circle.
	 */
	static boolean label(Bitmap bitmap, Rect bounds, int color) {
		// The top of the outline circle, its radius taken as half the bounds' width; the label is
		// sought in a band 30 px high above it, widened by 40 px on each side.
		int top = bounds.centerY() - bounds.width() / 2;
		return any(bitmap, new Rect(bounds.left - 40, top - 30, bounds.right + 40, top), pixel -> pixel == color);
	}

	static Bitmap drawAnimation(RedSky redSky) {
		Bitmap bitmap = Bitmap.createBitmap(redSky.mapView.getWidth(), redSky.mapView.getHeight(), Bitmap.Config.ARGB_8888);
		redSky.animationOverlay.draw(new Canvas(bitmap), redSky.mapView, false, 0);
		return bitmap;
	}
}
