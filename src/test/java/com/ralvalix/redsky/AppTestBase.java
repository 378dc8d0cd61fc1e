/*
 * Shared base for the Robolectric tests. Before each test it points RadarServer at a new temporary
 * folder and resets static fields of the app's classes, so no test starts with values another one
 * left. Helpers put files on that server: mosaic writes the PNG mosaic, and frame writes named GIF
 * frames built by gif. Other helpers start the WeatherMap activity, drive the map with taps and
 * draw it into bitmaps for pixel checks. waitFor lets background loading finish while the main
 * looper keeps running, so results posted to it still arrive.
 */
package com.ralvalix.redsky;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralvalix.redsky.stubs.RadarServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Starts each test on a fresh process state, with the radar server stand-in serving a new folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * A new empty folder for each test, deleted after it.
	 */
	@Rule
	public TemporaryFolder serverFolder = new TemporaryFolder();

	@Before
	public void freshProcess() throws Exception {
		// Each test's files are served from its own folder.
		RadarServer.serve(serverFolder.getRoot());
		BusyScreen.instance = null;
		// These two fields are set by name through reflection rather than by direct assignment.
		setStatic(FrameCache.class, "instance", null);
		setStatic(MosaicToggle.class, "loading", false);
		ImageLoader.cancelled = false;
		ImageLoader.lastModified = null;
		RadarAnimation.frameIndex = 0;
		RadarAnimation.frameStepTime = 0;
	}

	/**
	 * Sets a static field by name, even a private one; a wrong name throws NoSuchFieldException
	 * and fails the test's setup.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * The activity of the last start, kept so tests can reach it.
	 */
	ActivityController<WeatherMap> controller;

	RedSky start() {
		// setup runs the activity through create, start and resume, so its views exist on return.
		controller = Robolectric.buildActivity(WeatherMap.class).setup();
		return (RedSky) controller.get().getApplication();
	}

	static SharedPreferences saved() {
		// The preferences file named WeatherMap, opened in private mode (0).
		return RuntimeEnvironment.getApplication().getSharedPreferences("WeatherMap", 0);
	}

	/**
	 * Runs the main looper until done holds, while the loaders work on their own threads.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up after 20 seconds of wall-clock time.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Runs the tasks queued on the main looper before done is checked again.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static void touch(RedSky redSky, int action, Point at, long time) {
		// Down time and event time are both time, with metaState 0.
		MotionEvent event = MotionEvent.obtain(time, time, action, at.x, at.y, 0);
		redSky.mapView.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * A single tap, far enough in time from the last one not to make a double tap.
	 */
	static void tap(RedSky redSky, Point at) {
		// One second of looper time passes first, so two taps in a row are not taken as a double
		// tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(redSky, MotionEvent.ACTION_DOWN, at, SystemClock.uptimeMillis());
		touch(redSky, MotionEvent.ACTION_UP, at, SystemClock.uptimeMillis());
	}

	/**
	 * Taps the marker of site i, just above its point.
	 */
	static void tapSite(RedSky redSky, int i) {
		Point point = redSky.mapView.getProjection().toPixels(redSky.siteOverlay.getSite(i).getPoint(), null);
		// Screen y grows downward, so subtracting moves the tap up.
		point.y -= 5;
		tap(redSky, point);
	}

	/**
	 * Taps site i and clicks the animate box of its popup.
	 */
	static SiteMarker select(RedSky redSky, int i) {
		SiteMarker marker = redSky.siteOverlay.getSite(i);
		// Centring first keeps the site on screen so the tap reaches its marker.
		redSky.mapView.getController().setCenter(marker.getPoint());
		tapSite(redSky, i);
		// The popup comes from the tap, so its checkbox can only be clicked after tapSite.
		redSky.popupView.findViewById(R.id.animateselection).performClick();
		return marker;
	}

	static int level(SiteMarker marker) {
		// The level of the marker's first drawable, which the animation tests read as the site's
		// loading state.
		return marker.getMarker(0).getLevel();
	}

	static boolean any(Bitmap bitmap, Rect area, IntPredicate test) {
		// The area is clipped to the bitmap, so a rect reaching past an edge is fine; an empty
		// intersection returns false.
		for (int y = Math.max(0, area.top); y < Math.min(bitmap.getHeight(), area.bottom); y++) {
			for (int x = Math.max(0, area.left); x < Math.min(bitmap.getWidth(), area.right); x++) {
				if (test.test(bitmap.getPixel(x, y))) {
					return true;
				}
			}
		}
		return false;
	}

	static Bitmap draw(RedSky redSky) {
		// Same size as the map view, so screen coordinates from its projection index it directly.
		Bitmap bitmap = Bitmap.createBitmap(redSky.mapView.getWidth(), redSky.mapView.getHeight(), Bitmap.Config.ARGB_8888);
		redSky.mapView.draw(new Canvas(bitmap));
		return bitmap;
	}

	static byte[] gif(int width, int[] palette, int transparent, int... indices) throws Exception {
		return gif(width, palette, transparent, false, indices);
	}

	/**
	 * A GIF whose pixel i has palette index indices[i]; transparent is the clear index or -1.
	 */
	static byte[] gif(int width, int[] palette, int transparent, boolean interlaced, int... indices) throws Exception {
		// Palette entries are 0xRRGGBB; each cast keeps the low byte of its channel.
		byte[] r = new byte[palette.length];
		byte[] g = new byte[palette.length];
		byte[] b = new byte[palette.length];
		for (int i = 0; i < palette.length; i++) {
			r[i] = (byte) (palette[i] >> 16);
			g[i] = (byte) (palette[i] >> 8);
			b[i] = (byte) palette[i];
		}
		// 8-bit indices; transparent -1 gives a palette with no clear entry.
		IndexColorModel model = new IndexColorModel(8, palette.length, r, g, b, transparent);
		// Height is indices.length / width, so 4 indices at width 2 make a 2 by 2 image; any
		// remainder is left out.
		BufferedImage image = new BufferedImage(width, indices.length / width, BufferedImage.TYPE_BYTE_INDEXED, model);
		image.getRaster().setPixels(0, 0, width, indices.length / width, indices);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// Progressive mode on the GIF writer produces an interlaced file.
		param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the stream flushes the encoded bytes into out before they are read.
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(stream);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		return out.toByteArray();
	}

	static boolean fresh(FrameCache cache, String name, Date validity) throws Exception {
		// openIfFresh gives null for a missing or stale frame; try-with-resources skips close on
		// null.
		try (InputStream in = cache.openIfFresh(name, validity)) {
			return in != null;
		}
	}

	static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/**
	 * Puts a one-colour mosaic of the given time on the server.
	 */
	File mosaic(int color, long time) throws Exception {
		File file = new File(serverFolder.getRoot(), "cache/latest_radaronly.png");
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB);
		int[] pixels = new int[32];
		Arrays.fill(pixels, color);
		image.setRGB(0, 0, 8, 4, pixels, 0, 8);
		ImageIO.write(image, "png", file);
		// Kept to whole seconds, e.g. 1700000000123 becomes 1700000000000, so callers can compare
		// against the returned file's lastModified.
		file.setLastModified(time / 1000 * 1000);
		return file;
	}

	/**
	 * Puts a one-colour frame of the given time into the server's RIDGE folder.
	 */
	File frame(String product, String site, long time, int color) throws Exception {
		File folder = new File(serverFolder.getRoot(), "ridge/RadarImg/" + product + "/" + site);
		folder.mkdirs();
		// Names take the form site_yyyyMMdd_HHmm_product.gif in UTC, the form
		// ImageLoader.parseTimestamp reads back.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		File file = new File(folder, site + "_" + format.format(new Date(time)) + "_" + product + ".gif");
		// A 20 by 20 GIF of palette index 0, so every pixel has color.
		Files.write(file.toPath(), gif(20, new int[] {color, 0}, -1, new int[20 * 20]));
		file.setLastModified(time / 1000 * 1000);
		return file;
	}
}
