package com.ralvalix.redsky;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Show the scanning window
 */
class BusyScreen {
	/**
	 * Single instance for the process; the first view passed in is kept.
	 */
	static BusyScreen instance = null;
	View busyView;
	private static int busyCount = 0;

	/**
	 * @param busyView
	 * @return the shared instance
	 */
	static BusyScreen getInstance(View busyView) {
		if (instance == null) {
			instance = new BusyScreen();
			instance.busyView = busyView;
		}
		return instance;
	}

	/**
	 * Start showing
	 */
	void show(Activity activity) {
		// Channel the call to the UI thread
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Keep track of how many things are trying to show the busy screen
				++busyCount;
				if (busyView != null && busyView.getVisibility() != View.VISIBLE)
					busyView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * @param message
	 */
	void showToast(Activity activity, final String message) {
		final Context context = activity.getApplicationContext();
		// Channel the call to the UI thread
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
				toast.show();
			}
		});

	}

	/**
	 * Stop showing
	 */
	void hide(Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				--busyCount;
				if (busyCount <= 0) {
					if (busyView != null && busyView.getVisibility() != View.GONE) {
						busyView.setVisibility(View.GONE);
						// The count is set back to 0 only when the view actually goes from visible
						// to hidden.
						busyCount = 0;
					}
				}
			}
		});
	}

	void reset(Activity activity) {
		// Hides the view whatever show calls are still outstanding.
		busyCount = 0; hide(activity);
	}
}
