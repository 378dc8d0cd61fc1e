// Stand-in for the phone: starts WeatherMap on Robolectric, with RadarServer serving a folder, and
// reads commands from standard input, one a line, printing what happens. Started by stubs/phone.
package com.ralvalix.redsky.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvalix.redsky.ProgressWithText;
import com.ralvalix.redsky.WeatherMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Phone {
	private ActivityController<WeatherMap> controller;
	private int toastCount = 0;
	private String lastWindows = "";
	private boolean landscape = false;
	private boolean finished = false;
	private ShadowActivity.PermissionsRequest lastRequest = null;

	public static void main(String[] args) {
		System.setProperty("phone.folder", new File(args.length > 0 ? args[0] : "stubs/sample").getAbsolutePath());
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		RadarServer.serve(new File(System.getProperty("phone.folder")));
		controller = Robolectric.buildActivity(WeatherMap.class).setup();
		System.out.println("WeatherMap started, serving " + System.getProperty("phone.folder"));
		report();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			try {
				if (!command(words)) {
					System.out.println("unknown command: " + line.trim());
				}
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
			report();
		}
	}

	private boolean command(String[] w) throws Exception {
		switch (w[0] + " " + w.length) {
		case "tap 3":
			// The down and up go out with no looper time between them, where a finger on a phone
			// always stays down for a while; longpress below holds the finger down for 1000 ms of
			// looper time instead.
			gesture(point(w, 1), point(w, 1), 0, 0);
			return true;
		case "longpress 3":
			gesture(point(w, 1), point(w, 1), 0, 1000);
			return true;
		case "doubletap 3":
			gesture(point(w, 1), point(w, 1), 0, 0);
			idle(100);
			gesture(point(w, 1), point(w, 1), 0, 0);
			return true;
		case "drag 5":
			gesture(point(w, 1), point(w, 3), 10, 0);
			return true;
		case "click 2":
			view(w[1]).performClick();
			return true;
		case "longclick 2":
			view(w[1]).performLongClick();
			return true;
		case "choose 2":
			ListView list = find(top(), ListView.class).get(0);
			int item = Integer.parseInt(w[1]);
			list.performItemClick(list.getChildAt(item - list.getFirstVisiblePosition()), item, list.getItemIdAtPosition(item));
			return true;
		case "back 1":
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			return true;
		case "rotate 1":
			landscape = !landscape;
			RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
			controller.configurationChange();
			return true;
		case "pause 1":
			controller.pause();
			return true;
		case "resume 1":
			controller.resume();
			return true;
		case "grant 2":
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(w[1].contains(".") ? w[1] : "android.permission." + w[1]);
			return true;
		case "location 3":
			Location location = new Location(LocationManager.NETWORK_PROVIDER);
			location.setLatitude(Double.parseDouble(w[1]));
			location.setLongitude(Double.parseDouble(w[2]));
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
			shadowOf(manager).simulateLocation(location);
			return true;
		case "wait 2":
			// Each step moves the main looper's clock by up to 50 ms and also sleeps that long in
			// real time, so replies from RadarServer's threads can arrive. Here the looper clock
			// moves only when it is idled, unlike a phone's, which runs on by itself. For wait 120
			// the steps are 50, 50 and 20.
			for (long left = Long.parseLong(w[1]); left > 0; left -= 50) {
				idle(Math.min(50, left));
				Thread.sleep(Math.min(50, left));
				screen();
				report();
			}
			return true;
		case "show 1":
			show(top());
			return true;
		case "shot 2":
			try (OutputStream out = new FileOutputStream(w[1])) {
				screen().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + w[1]);
			return true;
		default:
			return false;
		}
	}

	private static int[] point(String[] w, int i) {
		return new int[] {Integer.parseInt(w[i]), Integer.parseInt(w[i + 1])};
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The windows, bottom first: the activity, then dialogs and popups in the order they opened.
	 */
	private static List<View> windows() {
		return WindowManagerGlobal.getInstance().getWindowViews();
	}

	private static View top() {
		List<View> windows = windows();
		return windows.get(windows.size() - 1);
	}

	/**
	 * Where the window stands on the screen, by its gravity and offsets.
	 */
	private Rect frame(View window) {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
		Rect screen = new Rect(0, 0, controller.get().getResources().getDisplayMetrics().widthPixels,
				controller.get().getResources().getDisplayMetrics().heightPixels);
		Rect frame = new Rect();
		Gravity.apply(params.gravity == 0 ? Gravity.TOP | Gravity.LEFT : params.gravity, window.getWidth(), window.getHeight(), screen, params.x, params.y, frame);
		return frame;
	}

	/**
	 * A touch goes to the top window under it, or to a modal window above that; a popup that
	 * watches outside touches is told of one.
	 */
	private void gesture(int[] from, int[] to, int moves, long hold) {
		List<View> windows = windows();
		View target = windows.get(0);
		long downTime = SystemClock.uptimeMillis();
		for (int i = windows.size() - 1; i > 0; i--) {
			View window = windows.get(i);
			int flags = ((WindowManager.LayoutParams) window.getLayoutParams()).flags;
			if (frame(window).contains(from[0], from[1]) || (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0) {
				target = window;
				break;
			}
			if ((flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) {
				send(window, MotionEvent.ACTION_OUTSIDE, downTime, from);
			}
		}
		send(target, MotionEvent.ACTION_DOWN, downTime, from);
		for (int i = 1; i <= moves; i++) {
			idle(16);
			send(target, MotionEvent.ACTION_MOVE, downTime, new int[] {from[0] + (to[0] - from[0]) * i / moves, from[1] + (to[1] - from[1]) * i / moves});
		}
		idle(hold);
		send(target, MotionEvent.ACTION_UP, downTime, to);
		idle(0);
	}

	private void send(View window, int action, long downTime, int[] at) {
		Rect frame = frame(window);
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0] - frame.left, at[1] - frame.top, 0);
		window.dispatchTouchEvent(event);
		event.recycle();
	}

	private View view(String name) {
		Context context = controller.get();
		int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
		View view = top().findViewById(id != 0 ? id : context.getResources().getIdentifier(name, "id", "android"));
		if (view == null) {
			throw new IllegalArgumentException("no view " + name + " in the top window");
		}
		return view;
	}

	private static <T> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view) && view.isShown()) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	private void show(View window) {
		for (View view : find(window, View.class)) {
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
			if (view instanceof TextView) {
				System.out.println(name + ": \"" + ((TextView) view).getText() + "\""
						+ (view instanceof Checkable ? (((Checkable) view).isChecked() ? " [on]" : " [off]") : ""));
			} else if (view instanceof ProgressBar) {
				ProgressBar bar = (ProgressBar) view;
				System.out.println(name + ": " + (view instanceof ProgressWithText ? "\"" + view + "\" " : "") + bar.getProgress() + "/" + bar.getMax());
			}
		}
	}

	/**
	 * Draws every window as the screen shows it, dimming behind a dialog that asks for it.
	 */
	private Bitmap screen() {
		Activity activity = controller.get();
		Bitmap screen = Bitmap.createBitmap(activity.getResources().getDisplayMetrics().widthPixels,
				activity.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		for (View window : windows()) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
			if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				canvas.drawColor((int) (params.dimAmount * 255) << 24);
			}
			Rect frame = frame(window);
			canvas.save();
			canvas.translate(frame.left, frame.top);
			window.draw(canvas);
			canvas.restore();
		}
		return screen;
	}

	/**
	 * Prints the toasts that appeared and the windows when they changed.
	 */
	private void report() {
		idle(0);
		if (ShadowToast.shownToastCount() > toastCount) {
			toastCount = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast().replace("\n", " / "));
		}
		ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
		if (request != null && request != lastRequest) {
			lastRequest = request;
			System.out.println("permission requested: " + String.join(", ", request.requestedPermissions));
		}
		StringBuilder names = new StringBuilder();
		for (View window : windows()) {
			int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
			names.append(names.length() > 0 ? ", " : "").append(window == controller.get().getWindow().getDecorView() ? "main"
					: type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL ? "popup" : "dialog");
		}
		if (!names.toString().equals(lastWindows)) {
			lastWindows = names.toString();
			System.out.println("windows: " + lastWindows);
		}
		if (controller.get().isFinishing() && !finished) {
			finished = true;
			System.out.println("the app has finished");
		}
	}
}
