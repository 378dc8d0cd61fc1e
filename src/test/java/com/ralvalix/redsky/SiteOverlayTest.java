/*
 * Exercises the radar-site markers on the map and the popup that a tap on one opens, each test on
 * a RedSky built by start(). The tapping tests first center the map on a marker so a tap can reach
 * it. They then check the popup's texts and animate box, the site saved in settingsHelper, and
 * what closes the popup. Other tests feed a marker hand-built Messages from message(), whose what
 * picks the kind and whose obj names the marker concerned, and read its icon level and animation
 * frames after each. popupAt moves a marker near an edge and returns where the popup window was
 * placed.
 */
package com.ralvalix.redsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Message;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

public class SiteOverlayTest extends AppTestBase {

	@Test
	public void aTapShowsTheSitePopupAndATouchOnTheMapDismissesIt() {
		RedSky redSky = start();
		// Centering on site 3 first puts its marker inside the visible map before tapSite.
		redSky.mapView.getController().setCenter(redSky.siteOverlay.getSite(3).getPoint());
		tapSite(redSky, 3);
		QuickActionPopup popup = redSky.quickActionPopup;
		assertTrue(popup.isShowing());
		assertEquals("LWX", ((TextView) redSky.popupView.findViewById(R.id.sitecode)).getText().toString());
		assertEquals("Sterling, VA", ((TextView) redSky.popupView.findViewById(R.id.sitelocation)).getText().toString());
		// With no frames set up and nothing selected, the animate box is expected unchecked; the
		// third test shows it checked once a selection has loaded.
		assertFalse(((CheckBox) redSky.popupView.findViewById(R.id.animateselection)).isChecked());
		// A tap alone is enough to make LWX the saved radar site.
		assertEquals("LWX", redSky.settingsHelper.radarSite);

		// Point (5, 5) lies on the map far from the centered marker, so this touch must close the
		// popup rather than open another.
		tap(redSky, new Point(5, 5));
		assertFalse(popup.isShowing());
	}

	@Test
	public void lowMemoryAndTerminateDismissThePopup() {
		RedSky redSky = start();
		redSky.mapView.getController().setCenter(redSky.siteOverlay.getSite(0).getPoint());
		tapSite(redSky, 0);
		redSky.onLowMemory();
		assertFalse(redSky.quickActionPopup.isShowing());
		// The popup is opened again because onLowMemory already closed it, so onTerminate is
		// checked on its own.
		tapSite(redSky, 0);
		redSky.onTerminate();
		assertFalse(redSky.quickActionPopup.isShowing());
	}

	@Test
	public void theAnimateBoxShowsFramesLongClickReloadsAndClickStops() throws Exception {
		frame("N0R", "EVX", System.currentTimeMillis(), 0xFF0080FF);
		RedSky redSky = start();
		SiteMarker evx = select(redSky, 0);
		// Site 0 is EVX, the site the frame above was written for; its level is expected to reach
		// 2 only after loading finishes, so the test waits.
		waitFor(() -> level(evx) == 2);

		tapSite(redSky, 0);
		CheckBox box = redSky.popupView.findViewById(R.id.animateselection);
		assertTrue(box.isChecked());
		box.performLongClick();
		// A long click drops the level back to 1 at once, and loading brings it to 2 again.
		assertEquals(1, level(evx));
		waitFor(() -> level(evx) == 2);

		tapSite(redSky, 0);
		redSky.popupView.findViewById(R.id.animateselection).performClick();
		// A plain click on the checked box clears the selection, leaving level 0 and no frames in
		// the animation overlay.
		assertEquals(0, level(evx));
		assertFalse(redSky.animationOverlay.hasFrames(evx));
	}

	@Test
	public void markersFollowEachKindOfMessage() throws Exception {
		frame("N0R", "EVX", System.currentTimeMillis(), 0xFF0080FF);
		RedSky redSky = start();
		SiteMarker evx = redSky.siteOverlay.getSite(0);
		SiteMarker amx = redSky.siteOverlay.getSite(1);
		// 0 for a marker highlights it and loads its animation; others ignore it
		amx.update(null, message(0, evx));
		assertEquals(0, level(amx));
		evx.update(null, message(0, evx));
		assertEquals(1, level(evx));
		waitFor(() -> level(evx) == 2);
		// 2 for another marker is ignored, 4 resets and detaches it all the same
		amx.update(null, message(2, evx));
		assertTrue(redSky.animationOverlay.hasFrames(evx));
		evx.update(null, message(4, amx));
		assertEquals(0, level(evx));
		assertFalse(redSky.animationOverlay.hasFrames(evx));
		// 3 without a marker resets them all
		amx.setIconLevel(redSky.mapView, 2);
		amx.update(null, message(3, null));
		assertEquals(0, level(amx));
	}

	@Test
	public void thePopupStaysOnTheScreenNearItsEdges() {
		RedSky redSky = start();
		int width = RedSky.displayMetrics.widthPixels;
		int height = RedSky.displayMetrics.heightPixels;
		assertArrayEquals(10, 10, popupAt(redSky, 10, 10));
		int[] middle = popupAt(redSky, width / 2, height / 3);
		// Away from the edges the popup is centered on the marker horizontally and its top stays
		// at the marker's y; with a point at x 240 and a popup 200 wide, x is 240 − 100 = 140.
		assertArrayEquals(width / 2 - redSky.popupView.getMeasuredWidth() / 2, height / 3, middle);
		int[] corner = popupAt(redSky, width - 5, height - 5);
		// Near the bottom right corner the popup is pushed back so that its right and bottom edges
		// meet the screen's.
		assertArrayEquals(width - redSky.popupView.getMeasuredWidth(), height - redSky.popupView.getMeasuredHeight(), corner);
	}

	static void assertArrayEquals(int x, int y, int[] at) {
		assertEquals(x, at[0]);
		assertEquals(y, at[1]);
	}

	/**
	 * Moves the map so that EVX stands at x, y, taps it and gives where its popup opened.
	 */
	static int[] popupAt(RedSky redSky, int x, int y) {
		SiteMarker evx = redSky.siteOverlay.getSite(0);
		Point now = redSky.mapView.getProjection().toPixels(evx.getPoint(), null);
		// The new center is the pixel that sits (now − target) away from the current center, which
		// shifts the marker onto the target; with the marker at x 300, target 10 and a map 480
		// wide, the center moves to pixel 530 and the marker moves 290 px left to 10.
		redSky.mapView.getController().setCenter(redSky.mapView.getProjection().fromPixels(
				now.x - x + redSky.mapView.getWidth() / 2, now.y - y + redSky.mapView.getHeight() / 2));
		// showPopup is called directly, so the placement does not depend on a tap finding the
		// marker.
		QuickActionPopup.showPopup(redSky.siteOverlay, evx);
		// The popup window's offsets are read from the WindowManager.LayoutParams of the popup's
		// root view.
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) redSky.popupView.getRootView().getLayoutParams();
		return new int[] {params.x, params.y};
	}

	static Message message(int what, SiteMarker marker) {
		Message message = Message.obtain();
		message.what = what;
		message.obj = marker;
		return message;
	}
}
