package com.ralvalix.redsky;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.CheckBox;

import org.junit.Test;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class RadarAnimationTest extends AppTestBase {

	@Test
	public void selectedSiteLoadsNewestFramesDeclutteredAndCached() throws Exception {
		long now = System.currentTimeMillis();
		Set<Long> newest = new HashSet<>();
		for (int i = 0; i < 6; i++) {
			File file = frame("N0R", "EVX", now - i * 600000L, 0xFF0080FF);
			if (i < 4) {
				newest.add(file.lastModified());
			}
		}
		RedSky redSky = start();
		redSky.settingsHelper.overlayAlpha = 0;
		SiteMarker evx = redSky.siteOverlay.getSite(0);
		redSky.mapView.getController().setCenter(evx.getPoint());
		tapSite(redSky, 0);
		((CheckBox) redSky.view.findViewById(R.id.animateselection)).performClick();
		waitFor(() -> evx.getMarker(0).getLevel() == 2);

		Set<Long> cached = new HashSet<>();
		for (File file : new File(redSky.getFilesDir(), "framecache").listFiles()) {
			cached.add(file.lastModified());
		}
		assertEquals(newest, cached);
		Bitmap frames = drawAnimation(redSky);
		Point center = center(redSky, evx);
		assertEquals(0xFF - 160, Color.alpha(frames.getPixel(center.x, center.y)));
	}

	static Point center(RedSky redSky, SiteMarker marker) {
		Rect r = GeoBounds.toScreenRect(marker.site.overlays.get("N0R"), redSky.mapView.getProjection());
		return new Point(r.centerX(), r.centerY());
	}

	static Bitmap drawAnimation(RedSky redSky) {
		Bitmap bitmap = Bitmap.createBitmap(redSky.mapView.getWidth(), redSky.mapView.getHeight(), Bitmap.Config.ARGB_8888);
		redSky.animationOverlay.draw(new Canvas(bitmap), redSky.mapView, false, 0);
		return bitmap;
	}
}
