/*
 * Holds the user's display and reload settings as public fields, builds the preferences view with
 * controls set from those fields, and writes the controls back into the fields when the dialog is
 * dismissed. Stored and displayed units differ: transparency and mapAlpha are kept as 0–255 but
 * shown as 0–100, and reloadInterval is kept in milliseconds but shown as an index from 0 to 5.
 * createView must run before onDismiss, because applySettings reads the controls it assigns. A
 * change to the declutter checkbox or threshold sets reloadPending, so applying the settings also
 * posts a reload of the mosaic and the animation.
 */
package com.ralvalix.redsky;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.ToggleButton;

public class PreferencesDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private RedSky redSky;

	/**
	 * Set from a bar with range 1–10.
	 */
	public int maxFrames = 4;

	/**
	 * Set from a bar with range 100–1000.
	 */
	public int replaySpeed = 250;

	/**
	 * Milliseconds; the default 3600000 is 60 minutes, and -1 means never reload.
	 */
	public int reloadInterval = 60 * 60 * 1000;

	public int selectedProduct = 0;

	public String radarSite = "EVX";

	/**
	 * On a 0–255 scale; the default 0x40 (64) appears as 64*100/255 = 25 on the bar.
	 */
	public int transparency = 0x40;

	public boolean declutterEnabled = true;

	/**
	 * Threshold on a 1–254 bar; the default 0xA0 is 160.
	 */
	public int declutterLevel = 0xA0;

	public boolean satelliteView = false;

	public boolean showMosaicTimes = false;

	/**
	 * 255 appears as 100/100 on the brightness bar.
	 */
	public int mapAlpha= 255;

	public boolean showZoomControls = true;

	public boolean showMyLocation = false;

	public boolean showMosaic = false;

	/**
	 * Posted runnables run on the thread that created this object, after the current dismiss
	 * handling returns.
	 */
	private final Handler handler = new Handler();

	private ProgressWithText replaySpeedBar;
	private ProgressWithText reloadTimeBar;
	private ProgressWithText declutterThresholdBar;
	private ProgressWithText transparencyBar;
	private ProgressWithText mapBrightnessBar;
	private ProgressWithText maxFramesBar;

	private CheckBox zoomControlsBox;
	private CheckBox declutterCheckBox;

	/**
	 * Set by declutter changes and consumed by the next applySettings.
	 */
	private boolean reloadPending = false;

	public PreferencesDialog(RedSky rs) {
		redSky = rs;
	}

	private void applySettings() {
		declutterEnabled = declutterCheckBox.isChecked();
		declutterLevel = declutterThresholdBar.getScaledProgress();

		// Bar indexes 0–4 map to 5, 10, 30, 60 and 120 minutes; index 5 gives -1.
		switch(reloadTimeBar.getScaledProgress()) {
		case 0:
			reloadInterval = 5 * 60 * 1000;
			break;
		case 1:
			reloadInterval = 10 * 60 * 1000;
			break;
		case 2:
			reloadInterval = 30 * 60 * 1000;
			break;
		case 3:
			reloadInterval = 60 * 60 * 1000;
			break;
		case 4:
			reloadInterval = 120 * 60 * 1000;
			break;
		default:
			reloadInterval = -1;
		}

		replaySpeed = replaySpeedBar.getScaledProgress();

		// Integer division loses precision on a round trip: 25 on the bar becomes 25*255/100 = 63,
		// not the original 64.
		transparency = (transparencyBar.getScaledProgress() * 255) / 100;
		mapAlpha = (mapBrightnessBar.getScaledProgress() * 255) / 100;

		maxFrames = maxFramesBar.getScaledProgress();
		showZoomControls = zoomControlsBox.isChecked();

		// The reload restarts the mosaic download only when the overlay is visible, but it always
		// asks the animation overlay to update.
		if (reloadPending) {
			handler.post(new Runnable() { public void run() {
				if (redSky.mosaicOverlay.visible)
					redSky.mosaicToggle.startMosaicLoad(false);

				try {
					redSky.animationOverlay.updateAll();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} });
			reloadPending = false;
		}
		

		redSky.mapView.setBuiltInZoomControls(redSky.settingsHelper.showZoomControls);
	}

	public View createView(Context context, ViewGroup root) {
		LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View contentView = inf.inflate(R.layout.preferences, root, false);

		declutterCheckBox = contentView.findViewById(R.id.EnableDeclutter);
		declutterCheckBox.setOnClickListener(this);
		declutterCheckBox.setChecked(declutterEnabled);

		if (!declutterCheckBox.isChecked())
			declutterCheckBox.setTextColor(Color.GRAY);
		else
			declutterCheckBox.setTextColor(Color.WHITE);

		declutterThresholdBar = contentView.findViewById(R.id.DeclutterThreshold);
		declutterThresholdBar.setOnSeekBarChangeListener(this);
		declutterThresholdBar.setEnabled(declutterCheckBox.isChecked());
		declutterThresholdBar.setMin(1);
		declutterThresholdBar.setMax(254);
		declutterThresholdBar.setScaleText(new String[] {"Weakest", "Weak", "Normal", "Strong", "Strongest"});

		reloadTimeBar = contentView.findViewById(R.id.ReloadTime);
		reloadTimeBar.setMin(0);
		reloadTimeBar.setMax(5);
		reloadTimeBar.setScaleText(new String[] {"5 Minutes", "10 Minutes",
				"30 Minutes", "60 Minutes", "120 Minutes", "Never Reload"});
		reloadTimeBar.format = "%d Seconds";
		reloadTimeBar.setOnSeekBarChangeListener(this);

		replaySpeedBar = contentView.findViewById(R.id.ReplaySpeed);
		replaySpeedBar.setMin(100);
		replaySpeedBar.setMax(1000);
		replaySpeedBar.setScaleText(new String[] {"Fastest", "Fast", "Normal", "Slow", "Slowest"});
		replaySpeedBar.setOnSeekBarChangeListener(this);

		transparencyBar = contentView.findViewById(R.id.Transparency);
		transparencyBar.setMax(100);
		transparencyBar.setMin(0);
		transparencyBar.format = "%d%% Transparent";
		transparencyBar.setOnSeekBarChangeListener(this);

		mapBrightnessBar = contentView.findViewById(R.id.MapBrightness);
		mapBrightnessBar.setMax(100);
		mapBrightnessBar.setMin(0);
		mapBrightnessBar.format = "%d/100";
		mapBrightnessBar.setOnSeekBarChangeListener(this);
		
		maxFramesBar = contentView.findViewById(R.id.MaxFrames);
		maxFramesBar.setMin(1);
		maxFramesBar.setMax(10);
		maxFramesBar.format = "%d Frames";
		maxFramesBar.setOnSeekBarChangeListener(this);

		// Any interval that is not exactly 5, 10, 30, 60 or 120 minutes, including -1 (which
		// divides to 0), selects index 5, Never Reload.
		int progressValue = reloadInterval / 60000; // convert to minutes

		int convertedValue = 0;

		switch(progressValue) {
		case 5:
			convertedValue = 0;
			break;
		case 10:
			convertedValue = 1;
			break;
		case 30:
			convertedValue = 2;
			break;
		case 60:
			convertedValue = 3;
			break;
		case 120:
			convertedValue = 4;
			break;
		default:
			convertedValue = 5; // Never reload
		}

		// Progress is set after each bar's min and max, so the stored values are placed within
		// those ranges.
		declutterThresholdBar.setProgress(declutterLevel);
		reloadTimeBar.setProgress(convertedValue);
		replaySpeedBar.setProgress(replaySpeed);
		transparencyBar.setProgress(transparency*100 / 255);
		mapBrightnessBar.setProgress(mapAlpha*100 / 255);
		maxFramesBar.setProgress(maxFrames);
		
		zoomControlsBox = contentView.findViewById(R.id.ShowZoomControls);
		zoomControlsBox.setOnClickListener(this);
		zoomControlsBox.setChecked(showZoomControls);

		return contentView;
	}

	/**
	 * Dismissing here triggers onDismiss, which applies the settings.
	 */
	public void onClick(DialogInterface d, int w) {
		d.dismiss();
	}

	public void onClick(View v) {
		switch(v.getId()) {
		// Enables the threshold bar only while declutter is on, greys the label when it is off,
		// and marks a reload so the change takes effect.
		case R.id.EnableDeclutter:
			declutterThresholdBar.setEnabled(declutterCheckBox.isChecked());
			reloadPending = true;
			if (!declutterCheckBox.isChecked())
				declutterCheckBox.setTextColor(Color.GRAY);
			else
				declutterCheckBox.setTextColor(Color.WHITE);

			break;
		}
	}

	/**
	 * Unchecks the Settings toggle, then applies the settings; if either step throws, the dialog
	 * is dismissed again.
	 */
	public void onDismiss(DialogInterface dialog) {
		try {
			ToggleButton t = redSky.weatherMap.findViewById(R.id.Settings);
			t.setChecked(false);

			applySettings();
		} catch (Exception e) {
			dialog.dismiss();
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		switch(seekBar.getId()) {
		case R.id.Transparency:

		}

	}

	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Only releasing the declutter threshold bar marks a reload; the other bars are applied on
	 * dismiss without one.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch(seekBar.getId()) {
		case R.id.DeclutterThreshold:
			reloadPending = true;
			break;
		}
	}
}
