/*
 * Drives the mosaic toggle button: checking it starts a background download, and the result is
 * handed to MosaicOverlay, while the button, the frame-time text and the showMosaic setting are
 * kept in step. onPreExecute sets the static loading flag, clears ImageLoader.cancelled, shows the
 * busy screen and frees the old mosaic. doInBackground then fetches the remote time and image
 * while holding the RedSky.class lock, and onPostExecute applies the result. While loading is set,
 * new clicks are refused. Cancelling the busy dialog sets ImageLoader.cancelled, so the finished
 * task leaves the mosaic hidden.
 */
package com.ralvalix.redsky;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MosaicToggle implements DialogInterface.OnCancelListener, View.OnClickListener {
	
	RedSky redSky;

	/**
	 * Static, so the flag is shared by every MosaicToggle instance.
	 */
	private static boolean loading = false;
	
	private MosaicLoadTask loader;

	public MosaicToggle(RedSky redSky) {
		this.redSky = redSky;
	}

	/**
	 * When shown is true but lastUpdate is null, the frame-time text shows the failure string and
	 * the button is unchecked; otherwise the text shows lastUpdate formatted as
	 * month/day/two-digit year with a 24-hour time.
	 */
	public void setMosaicShown(boolean shown) {
		redSky.mosaicOverlay.setVisible(shown);

		((ToggleButton) redSky.weatherMap.findViewById(R.id.ShowMosaic)).setChecked(shown);
		
		if (shown && redSky.lastUpdate != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ENGLISH);
			((TextView) redSky.weatherMap.findViewById(R.id.frametime)).setText(sdf.format(redSky.lastUpdate));
		}
		else if (shown) {
			((TextView) redSky.weatherMap.findViewById(R.id.frametime)).setText(R.string.mosaic_failed);
			((ToggleButton) redSky.weatherMap.findViewById(R.id.ShowMosaic)).setChecked(false);
		}

		redSky.settingsHelper.showMosaic = shown;
		
		redSky.mapView.invalidate();
	}

	void startMosaicLoad(boolean forceUpdate) {
		// A call made while a task is still pending or running does nothing.
		if (loader == null || loader.getStatus() == AsyncTask.Status.FINISHED) {
			// Clearing lastUpdate makes loadMosaic fetch the remote time again, regardless of the
			// four-minute window.
			if (forceUpdate) redSky.lastUpdate = null;

			URI timeUrl = null;
			URI imageUrl = null;
			// If URI construction throws, both URIs can stay null and the task is still executed
			// with them.
			try {
				String timeQuery = String.format("path=%s", "/cache/latest_radaronly.png");
				imageUrl = new URI("http", "radar-host.example", "/redsky/radar/cache/latest_radaronly.png", null, null);
				timeUrl = new URI("http", "radar-host.example", "/redsky/radar", timeQuery, null);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			try {
				loader = new MosaicLoadTask();
				// execute runs onPreExecute, which shows the busy screen, on this thread before
				// the background work starts; if it throws, the catch blocks hide the busy screen
				// again.
				loader.execute(timeUrl, imageUrl);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				redSky.busyScreen.hide(redSky.weatherMap);
			} catch (Exception e) {
				e.printStackTrace();
				redSky.busyScreen.hide(redSky.weatherMap);
			}
		}
	}

	/**
	 * Only a task that is still running gets ImageLoader flagged as cancelled, but the loading
	 * flag is always cleared and the mosaic always hidden.
	 */
	public void onCancel(DialogInterface dialog) {
		if (loader != null && !loader.isCancelled() && loader.getStatus() != AsyncTask.Status.FINISHED) {
			ImageLoader.cancelled = true;
		}

		MosaicToggle.loading = false;
		setMosaicShown(false);
	}

	/**
	 * Callback for toggle buttons
	 */
	public void onClick(View v) {
		ToggleButton b = (ToggleButton) v;

		// isChecked already holds the state after the click, so true means the user is turning the
		// mosaic on.
		if (b.isChecked()) {
			if (!MosaicToggle.loading) {
				startMosaicLoad(false);
			} else {
				// Undoes the check because a load is already in progress.
				b.setChecked(false);
				Toast t = Toast.makeText(redSky.weatherMap, "Please wait until mosaic has loaded", Toast.LENGTH_LONG);
				t.show();
			}
		} else {
			setMosaicShown(false);
		}
	}

	/**
	 * Background mosaic downloader
	 */
	private class MosaicLoadTask extends AsyncTask<URI, Void, Drawable> {

		/**
		 * Runs on the background thread; the RedSky.class lock keeps two loads from touching
		 * lastUpdate and the frame cache at the same time.
		 */
		protected Drawable loadMosaic(URI... params) {
			/* This is one of those shared objects */
			synchronized (RedSky.class) {
				boolean hasThresh = false;

				if (redSky.settingsHelper != null && redSky.settingsHelper.declutterEnabled)
					hasThresh = true;

				Date now = new Date();
				// The remote time is refetched only when none is known or the known one is more
				// than 240000 ms (4 minutes) older than now.
				if ((redSky.lastUpdate == null) || (redSky.lastUpdate.getTime() + (4 * 60 * 1000) < now.getTime())) {
					try {
						// params[0] is the time query URI. On MalformedURLException, lastUpdate
						// keeps its previous value.
						redSky.lastUpdate = ImageLoader.fetchRemoteTime(params[0].toURL());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}

				BitmapDrawable result = ImageLoader.loadImage(redSky.weatherMap, redSky.frameCache, params[1], 
						redSky.lastUpdate, hasThresh, 1, redSky.settingsHelper.declutterLevel);
				// After the load, lastUpdate is overwritten with ImageLoader.lastModified.
				redSky.lastUpdate = ImageLoader.lastModified;

				return result;
			}
		}

		/**
		 * Runs on the UI thread. A null result leaves the overlay without a mosaic, since
		 * onPreExecute already recycled the old one. Clearing loader lets the next startMosaicLoad
		 * start a new task.
		 */
		protected void applyMosaic(Drawable result) {
			redSky.busyScreen.hide(redSky.weatherMap);

			if (result != null) {
				redSky.mosaicOverlay.setMosaic(result);
			}

			// A cancelled download leaves the mosaic hidden and the button unchecked.
			setMosaicShown(!ImageLoader.cancelled);
			loader = null;
			MosaicToggle.loading = false;
		}

		protected void reportProgress(Void... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected Drawable doInBackground(URI... params) {
			return loadMosaic(params);
		}

		@Override
		protected void onCancelled() {
			Log.i("RedSky", "Canceling mosaic download");
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Drawable result) {
			applyMosaic(result);
		}

		@Override
		protected void onPreExecute() {
			// Show loading dialog
			MosaicToggle.loading = true;
			ImageLoader.cancelled = false;

			redSky.busyScreen.show(redSky.weatherMap);
			redSky.mosaicOverlay.recycleMosaic();

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			reportProgress(values);
		}
	}
}
