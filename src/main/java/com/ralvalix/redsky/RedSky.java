/*
 * Application subclass whose public fields hold the app's map view, overlays, popups, cache,
 * preferences and product lists; most start null or unassigned. onCreate seeds the declutter list
 * with three product codes, and both the low-memory and terminate callbacks dismiss the quick
 * action popup before handing off to the superclass.
 */
package com.ralvalix.redsky;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Date;

// Application object holding state shared between the app's components.
public class RedSky extends Application {
	public ArrayList<String>			productDescriptions;
	public ArrayList<String>			productNames;

	public WeatherMap					weatherMap				= null;
	public MosaicToggle					mosaicToggle;
	public QuickActionPopup				quickActionPopup;

	public BusyScreen					busyScreen;
	public PreferencesDialog			settingsHelper;

	public FrameCache					frameCache;
	/**
	 * Static and final, so one DisplayMetrics object is shared by every instance; its values stay
	 * at defaults until something fills them in.
	 */
	public static final DisplayMetrics	displayMetrics			= new DisplayMetrics();

	public MapView						mapView					= null;
	public ProgressBar					progressBar				= null;
	public View							popupView				= null;
	public SharedPreferences			preferences				= null;

	public SiteOverlay					siteOverlay				= null;
	public MosaicOverlay				mosaicOverlay			= null;
	public PulsingLocationOverlay		pulsingLocationOverlay	= null;
	public AnimationOverlay				animationOverlay		= null;
	public GestureOverlay				gestureOverlay			= null;

	public Date							lastUpdate				= null;

	/**
	 * Final only fixes the reference; entries can still be added or removed after onCreate seeds
	 * it.
	 */
	public final ArrayList<String>		declutterProducts		= new ArrayList<String>();

	@Override
	public void onCreate() {
		super.onCreate();

		// default product codes at startup
		declutterProducts.add( "N0R" );
		declutterProducts.add( "N0Z" );
		declutterProducts.add( "NCR" );
	}

	@Override
	public void onLowMemory() {
		// Passes the field as it stands, which may still be unassigned if no popup was ever
		// stored.
		QuickActionPopup.dismissPopup( quickActionPopup );

		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		QuickActionPopup.dismissPopup( quickActionPopup );

		super.onTerminate();
	}
}
