/*
 * Checks the settings dialog of PreferencesDialog. It shows the current values and applies bar and
 * checkbox changes when it is dismissed. It reloads the mosaic and animations when declutter
 * changes and opens the about dialog from its title. It also maps reload intervals to bar
 * positions and back.
 */
package com.ralvalix.redsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PreferencesDialogTest extends AppTestBase {

	@Test
	public void theDialogShowsTheSettingsAndItsDismissAppliesThem() {
		RedSky redSky = start();
		// The red level of a corner pixel at full map brightness, compared after dimming.
		int bright = Color.red(draw(redSky).getPixel(2, 2));
		AlertDialog dialog = openSettings(redSky);
		ProgressWithText frames = dialog.findViewById(R.id.MaxFrames);
		// Defaults: 4 frames and a 60-minute reload.
		assertEquals(4, frames.getScaledProgress());
		assertEquals("60 Minutes", dialog.findViewById(R.id.ReloadTime).toString());
		// Reload position 1 is 10 minutes; transparency 40 and brightness 50 are percents, which
		// become 102 and 127 out of 255.
		frames.setProgress(7);
		((ProgressWithText) dialog.findViewById(R.id.ReloadTime)).setProgress(1);
		((ProgressWithText) dialog.findViewById(R.id.ReplaySpeed)).setProgress(500);
		((ProgressWithText) dialog.findViewById(R.id.Transparency)).setProgress(40);
		((ProgressWithText) dialog.findViewById(R.id.MapBrightness)).setProgress(50);
		dialog.findViewById(R.id.ShowZoomControls).performClick();
		// Even the cancel button applies the changes, since they are taken when the dialog is
		// dismissed.
		dialog.findViewById(R.id.cancelbutton).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		PreferencesDialog settings = redSky.settingsHelper;
		assertEquals(7, settings.maxFrames);
		assertEquals(10 * 60 * 1000, settings.reloadInterval);
		assertEquals(500, settings.replaySpeed);
		assertEquals(102, settings.transparency);
		assertEquals(127, settings.mapAlpha);
		assertFalse(settings.showZoomControls);
		// Child 0 of the map view is the zoom controls, hidden now.
		assertEquals(View.GONE, redSky.mapView.getChildAt(0).getVisibility());
		// Half brightness halves the red level, within 2.
		assertEquals(bright / 2, Color.red(draw(redSky).getPixel(2, 2)), 2);
	}

	@Test
	public void aChangedDeclutterReloadsTheMosaicAndTheAnimations() throws Exception {
		// A clutter-blue frame for EVX and a red mosaic an hour old.
		frame("N0R", "EVX", System.currentTimeMillis(), 0xFF0080FF);
		mosaic(Color.RED, System.currentTimeMillis() - 3600000L);
		RedSky redSky = start();
		SiteMarker evx = select(redSky, 0);
		waitFor(() -> level(evx) == 2);
		redSky.weatherMap.findViewById(R.id.ShowMosaic).performClick();
		waitFor(() -> ((TextView) redSky.weatherMap.findViewById(R.id.frametime)).length() > 0);

		// A newer blue mosaic, so lastUpdate can tell the reload from the first load.
		long newer = mosaic(Color.BLUE, System.currentTimeMillis()).lastModified();
		AlertDialog dialog = openSettings(redSky);
		dialog.findViewById(R.id.EnableDeclutter).performClick();
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(redSky.settingsHelper.declutterEnabled);
		// Changing declutter restarts the animation load at once.
		assertTrue(redSky.animationOverlay.isLoading(evx));
		// lastUpdate takes the new file's time once the mosaic is fetched again.
		waitFor(() -> redSky.lastUpdate != null && redSky.lastUpdate.getTime() == newer && !redSky.animationOverlay.isLoading(evx));
		assertEquals(2, level(evx));
	}

	@Test
	public void theTitleOpensAboutAndItsButtonClosesIt() {
		RedSky redSky = start();
		AlertDialog settings = openSettings(redSky);
		// Tapping the title closes settings and opens the about dialog.
		settings.findViewById(R.id.prefstitle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(settings.isShowing());
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(about.isShowing());
	}

	@Test
	public void reloadIntervalsMapToBarPositionsAndBack() {
		RedSky redSky = start();
		// The bar has positions 0 to 5 for 5, 10, 30, 60 and 120 minutes and -1; 45 minutes is not
		// on the list and lands on 5.
		int[] minutes = {5, 10, 30, 60, 120, -1, 45};
		int[] positions = {0, 1, 2, 3, 4, 5, 5};
		for (int i = 0; i < minutes.length; i++) {
			redSky.settingsHelper.reloadInterval = minutes[i] * 60000;
			View view = redSky.settingsHelper.createView(redSky.weatherMap, (LinearLayout) redSky.weatherMap.findViewById(R.id.mapcontainer));
			assertEquals(positions[i], ((ProgressWithText) view.findViewById(R.id.ReloadTime)).getScaledProgress());
			// onDismiss writes the bar position back, so 45 minutes returns as -1.
			redSky.settingsHelper.onDismiss(null);
			assertEquals(i < 5 ? minutes[i] * 60000 : -1, redSky.settingsHelper.reloadInterval);
		}
	}

	static AlertDialog openSettings(RedSky redSky) {
		redSky.weatherMap.findViewById(R.id.Settings).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
