/*
 * Hosts the radar map screen and keeps its shared state on the RedSky application object, where
 * the overlays, settings helper, busy screen and frame cache are reached by other classes.
 * onCreate reads the saved preferences into settingsHelper, loads the product lists, builds the
 * MapView and places it in the layout. Each onResume calls initialize, which creates fresh
 * overlays, reads the radar site file into siteOverlay, installs the overlays and restores zoom
 * and center, and only then wires the buttons. onPause reads the map position back, saves the
 * preferences, sets ImageLoader.cancelled and clears the overlay list, so the next resume rebuilds
 * everything.
 */
package com.ralvalix.redsky;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * RedSky Weather
 */
public class WeatherMap extends MapActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Private and only ever set to false in this class, so applyMapState does its work on every
	 * call from initialize.
	 */
	private static volatile boolean dataLoaded = true;
	private RedSky redSky;
	/**
	 * Overwritten by loadPrefs on create and by the live zoom level in onPause.
	 */
	private int zoomFactor = 5;
	/**
	 * Stays null only if loadPrefs returned early; onPause sets it from the map before savePrefs
	 * dereferences it.
	 */
	private GeoPoint center = null;

	/**
	 * Takes no action, so a grant only takes effect the next time the FindMe listener runs
	 * checkSelfPermission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	}

	/**
	 * @param latE6
	 * @return   latitude or longitude in integer format
	 */
	private static int parseCoordinate(String latE6) {
		// Parses decimal digits by hand into a signed integer, with no separators or decimal
		// point. Digits build up as a negative number, and only the positive case is negated at
		// the end.
		int coordinate;
		int len = latE6.length();
		// An empty string throws StringIndexOutOfBoundsException here, so each field must hold at
		// least one character.
		char firstChar = latE6.charAt(0);
		// Digits are accumulated as a negative value
		if (firstChar == '-') {
			// For "-98579500" the value runs 0, -9, -98 and so on to -98579500, which is returned
			// as is.
			coordinate = 0;
			for (int c = 1; c < len; c++)
				coordinate = coordinate*10 + '0' -latE6.charAt(c);
		} else {
			// For "39828175" the first digit gives -3, the loop reaches -39828175, and the
			// negation below returns 39828175.
			coordinate = '0' - firstChar;
			for (int c=1; c < len; c++)
				coordinate = coordinate*10 + '0' -latE6.charAt(c);
			coordinate = -coordinate;
		}
		return coordinate;
	}

	/**
	 * Each call builds new instances, so after every resume the AnimationOverlay starts with no
	 * animations and no cached sites.
	 */
	private void createOverlays() {
		redSky.siteOverlay = new SiteOverlay(redSky, ContextCompat.getDrawable(this, R.drawable.siteicon));
		redSky.pulsingLocationOverlay = new PulsingLocationOverlay(this, redSky.mapView, RedSky.displayMetrics);
		// Location tracking and the compass stay off here; the FindMe toggle enables them.
		redSky.pulsingLocationOverlay.disableCompass();
		redSky.pulsingLocationOverlay.disableMyLocation();
		redSky.gestureOverlay = new GestureOverlay(this,redSky.mapView);
		redSky.animationOverlay = new AnimationOverlay(redSky);
		redSky.mosaicOverlay = new MosaicOverlay(redSky);
	}

	/**
	 * Set the radar product
	 * @param selected
	 */
	private void selectProduct(int selected) {
		// An out-of-range index, such as a saved value beyond the current product list, leaves
		// both the selection and the title unchanged.
		if (selected >= 0 && selected < redSky.productDescriptions.size()) {
			String newName = redSky.productDescriptions.get(selected);
			// The product index is saved as "SelectedProduct". Sites are
			// refreshed only when the product actually changes.
			if (selected != redSky.settingsHelper.selectedProduct) {
				Log.i("RedSky", "Changing product to "+newName);
				redSky.siteOverlay.refreshSites();
			}
			redSky.settingsHelper.selectedProduct = selected;
			((TextView)findViewById(R.id.producttitle)).setText(newName);
		}
	}

	/**
	 * Rebuild the map's overlay list
	 */
	private void refreshOverlays() {
		// Every add goes to index 0, pushing earlier ones down, so the final order is gestures,
		// sites, mosaic, animation, then the pulsing location overlay last.
		List<Overlay> overlays = redSky.mapView.getOverlays();
		// Cleared first because this runs on every resume and would otherwise add each overlay
		// again.
		overlays.clear();
		overlays.add(0,redSky.pulsingLocationOverlay);		// Pulsing overlay
			overlays.add(0,redSky.animationOverlay); 	// Animation
			overlays.add(0,redSky.mosaicOverlay); 	// Mosaic
			overlays.add(0,redSky.siteOverlay); 	// Sites
		overlays.add(0,redSky.gestureOverlay); 	// Gestures
	}

	/**
	 * Read the saved settings and map position
	 */
	private void loadPrefs() {
		// onCreate sets preferences before calling this; when it is null, settingsHelper, center
		// and zoomFactor keep their current values.
		if (redSky.preferences == null)
			return;
		Log.i("RedSky", "loadPrefs");

		// Settings
		redSky.settingsHelper.maxFrames = redSky.preferences.getInt("MaxFrames", 4);
		redSky.settingsHelper.replaySpeed = redSky.preferences.getInt("InterframeDuration", 250);
		// 60*60*1000 is 3600000.
		redSky.settingsHelper.reloadInterval = redSky.preferences.getInt("MinUpdateInterval", 60*60*1000);
		redSky.settingsHelper.declutterEnabled = redSky.preferences.getBoolean("RemoveClutter", true);
		redSky.settingsHelper.declutterLevel = redSky.preferences.getInt("RemoveClutterThreshold", 160);
		redSky.settingsHelper.selectedProduct = redSky.preferences.getInt("SelectedProduct", 0);
		redSky.settingsHelper.radarSite = redSky.preferences.getString("SelectedSite", "EVX");
		redSky.settingsHelper.transparency = redSky.preferences.getInt("Transparency", 64);
		redSky.settingsHelper.satelliteView = redSky.preferences.getBoolean("ShowSatelliteView", false);
		redSky.settingsHelper.mapAlpha = redSky.preferences.getInt("MapBrightness", 255);
		redSky.settingsHelper.showZoomControls = redSky.preferences.getBoolean("ShowMapZoom", true);
		redSky.settingsHelper.showMosaic = redSky.preferences.getBoolean("ShowMosaic", false);
		redSky.settingsHelper.showMyLocation = redSky.preferences.getBoolean("ShowMyLocation", false);
		// Coordinates are stored in microdegrees, the integer form GeoPoint takes, so the defaults
		// are 39.828175 and -98.5795 degrees.
		int centerLatitude = redSky.preferences.getInt("CenterLatitude", 39828175);
		int centerLongitude = redSky.preferences.getInt("CenterLongitude", -98579500);
		center = new GeoPoint(centerLatitude,centerLongitude);
		zoomFactor = redSky.preferences.getInt("ZoomFactor", 5);
	}

	/**
	 * Store the settings and map position
	 */
	private void savePrefs() {
		Log.i("RedSky", "savePrefs");
	if (redSky.preferences == null) // preferences is null
			return;
		// Writes the same keys loadPrefs reads; center must be non-null, which onPause ensures by
		// reading getMapCenter first.
		SharedPreferences.Editor prefsEditor = redSky.preferences.edit();
		prefsEditor.putInt("MaxFrames", redSky.settingsHelper.maxFrames);
		prefsEditor.putInt("InterframeDuration", redSky.settingsHelper.replaySpeed);
		prefsEditor.putInt("MinUpdateInterval", redSky.settingsHelper.reloadInterval);
		prefsEditor.putBoolean("RemoveClutter", redSky.settingsHelper.declutterEnabled);
		prefsEditor.putInt("RemoveClutterThreshold", redSky.settingsHelper.declutterLevel);
		prefsEditor.putInt("SelectedProduct", redSky.settingsHelper.selectedProduct);
		prefsEditor.putString("SelectedSite", redSky.settingsHelper.radarSite);
		prefsEditor.putInt("Transparency", redSky.settingsHelper.transparency);
		prefsEditor.putBoolean("ShowSatelliteView", redSky.settingsHelper.satelliteView);
		prefsEditor.putInt("MapBrightness", redSky.settingsHelper.mapAlpha);
		prefsEditor.putBoolean("ShowMapZoom", redSky.settingsHelper.showZoomControls);
		prefsEditor.putBoolean("ShowMosaic", redSky.settingsHelper.showMosaic);
		prefsEditor.putBoolean("ShowMyLocation", redSky.settingsHelper.showMyLocation);
		prefsEditor.putInt("CenterLatitude", center.getLatitudeE6());
		prefsEditor.putInt("CenterLongitude", center.getLongitudeE6());
		prefsEditor.putInt("ZoomFactor", zoomFactor);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// onPause does not wait on storage.
		prefsEditor.apply();
	}

	/**
	 * Wire up the buttons of the main layout
	 */
	@TargetApi(23)
	private void setupControls() {
		findViewById(R.id.producttitle).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showProductDialog();
			}
		});
		// The toggle's checked state mirrors satelliteView both ways: clicks update the setting,
		// and the saved setting sets the toggle below.
		final ToggleButton mapMode = findViewById(R.id.MapMode);
		mapMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ToggleButton satelliteButton = (ToggleButton)view;
				redSky.mapView.setSatellite(satelliteButton.isChecked());
				redSky.settingsHelper.satelliteView = satelliteButton.isChecked();
			}
		});
		// setChecked does not invoke the click listener, so the map mode is applied directly on
		// the next line.
		mapMode.setChecked(redSky.settingsHelper.satelliteView);
		redSky.mapView.setSatellite(redSky.settingsHelper.satelliteView);


		// The FindMe listener enables tracking, moves the map to a fix when one arrives, and also
		// jumps straight to the last known network location if permission is held.
		final ToggleButton showMyLocation = findViewById(R.id.FindMe);
		showMyLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final ToggleButton button = (ToggleButton)view;
				redSky.settingsHelper.showMyLocation = button.isChecked();
				if (redSky.settingsHelper.showMyLocation) {
					redSky.pulsingLocationOverlay.enableMyLocation();
					final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					List<String> providers = locationManager.getProviders(true);
					// The first-fix callback is registered only when at least one location
					// provider is enabled; its work is posted with runOnUiThread because it
					// changes the map and the button.
					if (providers != null && providers.size() > 0) {
						redSky.pulsingLocationOverlay.runOnFirstFix(new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											Log.i("RedSky", "Got GPS fix");
											// A null location means no fix is available, so
											// tracking is turned off and the toast explains why.
											GeoPoint location = redSky.pulsingLocationOverlay.getMyLocation();
											if (location != null) {
												Log.i("RedSky", "Moving to location");
												redSky.mapView.getController().animateTo(location);
											} else {
												Toast.makeText(redSky.weatherMap, "Wireless location provider not enabled.", Toast.LENGTH_LONG).show();
												redSky.settingsHelper.showMyLocation = false;
												redSky.pulsingLocationOverlay.disableMyLocation();
											}
										} catch (Exception e) {
											redSky.busyScreen.showToast(WeatherMap.this, "Error in Map Overlay");
											redSky.settingsHelper.showMyLocation = false;
											redSky.pulsingLocationOverlay.disableMyLocation();
										} finally {
											// Keeps the button in step with showMyLocation whether
											// the fix worked or not.
											button.setChecked(redSky.settingsHelper.showMyLocation);
										}
									}

								});
							}
						});
					}

										// The result of request code 5 goes to the empty
										// onRequestPermissionsResult, so nothing here reacts to a
										// grant.
										if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(redSky.weatherMap,
												Manifest.permission.ACCESS_COARSE_LOCATION)) {
											if (ActivityCompat.shouldShowRequestPermissionRationale(
															redSky.weatherMap,
															Manifest.permission.ACCESS_COARSE_LOCATION))
											{
												// The user denied the permission previously
												Toast.makeText(
														redSky.weatherMap,
														"RedSky does not have permission to access your location.",
														Toast.LENGTH_LONG).show();
											} else {
												// Request permission.
												ActivityCompat.requestPermissions(redSky.weatherMap,
														new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
														5);
											}

										}


					// Checked again after any request, so on a first-time request it is still
					// denied and the toggle turns off until the next click.
					if (ContextCompat.checkSelfPermission(redSky.weatherMap,
							Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						Location location = locationManager.getLastKnownLocation(
								LocationManager.NETWORK_PROVIDER);
						if (location != null) {
							redSky.pulsingLocationOverlay.onLocationChanged(location);
							redSky.settingsHelper.showMyLocation = true;
							// Degrees are scaled to microdegrees and truncated by the cast, so
							// 39.8281759 becomes 39828175.
							int latitudeE6 = (int) (location.getLatitude() * 1000000);
							int longitudeE6 = (int) (location.getLongitude() * 1000000);
							GeoPoint currentPos = new GeoPoint(latitudeE6, longitudeE6);
							redSky.mapView.getController().animateTo(currentPos);
						}
					} else { //perms not available so set button to off
						redSky.settingsHelper.showMyLocation = false;
					}


				} else {
					redSky.pulsingLocationOverlay.disableMyLocation();
					redSky.pulsingLocationOverlay.disableCompass();
				}
				// showMyLocation may have been reset to false above, and the button shows that.
				button.setChecked(redSky.settingsHelper.showMyLocation);
			}
		});
		// Starting unchecked and calling performClick flips the toggle to checked and runs the
		// listener, replaying the whole enable path from the saved setting.
		showMyLocation.setChecked(false);
		if (redSky.settingsHelper.showMyLocation) {
			showMyLocation.performClick();
		}
		else {
			redSky.pulsingLocationOverlay.disableMyLocation();
			redSky.pulsingLocationOverlay.disableCompass();
		}

		final ToggleButton showMosaic = findViewById(R.id.ShowMosaic);
		showMosaic.setLongClickable(true);
		// A long press asks mosaicToggle for a load with true, while a normal click is handled by
		// mosaicToggle as the click listener.
		showMosaic.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				redSky.mosaicToggle.startMosaicLoad(true);
				return true;
			}
		});
		showMosaic.setOnClickListener(redSky.mosaicToggle);
		// Same replay pattern as FindMe: unchecked first, then performClick checks it and runs
		// mosaicToggle's click handling.
		showMosaic.setChecked(false);
		if (redSky.settingsHelper.showMosaic) {
			showMosaic.performClick();
		} else {
			redSky.mosaicToggle.setMosaicShown(false);
		}

		// The settings panel is built by settingsHelper, which is also the dialog's dismiss
		// listener, so it sees every way the dialog closes.
		findViewById(R.id.Settings).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				AlertDialog.Builder prefsBuilder = new AlertDialog.Builder(WeatherMap.this);
				View pan = redSky.settingsHelper.createView(WeatherMap.this,findViewById(R.id.mapcontainer));
				prefsBuilder.setView(pan);
				final AlertDialog prefsDialog = prefsBuilder.create();
				prefsDialog.setOnDismissListener(redSky.settingsHelper);
				prefsDialog.setCanceledOnTouchOutside(true);
				prefsDialog.show();
				// Views inside the dialog are looked up after show(), once the dialog's content
				// has been installed.
				TextView title = prefsDialog.findViewById(R.id.prefstitle);
				title.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						prefsDialog.dismiss();
						showAboutDialog();
					}
				});
				Button cancelButton = prefsDialog.findViewById(R.id.cancelbutton);
				cancelButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						prefsDialog.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Let the user pick the radar product
	 */
	private void showProductDialog() {

		// The themed context styles the picker dialog with R.style.AboutDialog.
		Context contextThemeWrapper = new ContextThemeWrapper(this,R.style.AboutDialog);
		AlertDialog.Builder selectProductDialog = new AlertDialog.Builder(contextThemeWrapper);
		// The item index becomes selectedProduct directly. productdescriptionsarray and productnamesarray
		// must therefore keep the same order and length, because productNames is indexed by the
		// same value.
		selectProductDialog.setSingleChoiceItems(getResources().getStringArray(R.array.productdescriptionsarray), redSky.settingsHelper.selectedProduct, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				selectProduct(item);
				dialog.dismiss();
			}
		});
		// The neutral button closes the picker without changing the product.
		AlertDialog dialog = selectProductDialog.setNeutralButton(R.string.dismiss, dismissListener).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Show the about panel
	 */
	private void showAboutDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater layoutInflater = getLayoutInflater();
		// Inflated with the map view only for layout parameters; false keeps the panel out of the
		// map's view tree.
		View panel = layoutInflater.inflate(R.layout.about,redSky.mapView,false);
		AlertDialog aboutDialog = dialog.setView(panel).setCancelable(true).setNeutralButton(R.string.dismiss, dismissListener).create();
		aboutDialog.show();
	}

	/**
	 * Create the overlays, load the radar sites and restore the map position
	 */
	private void initialize() {
		// Show scanning animation until data is read
		redSky.busyScreen.show(WeatherMap.this);
		// The overlays must exist before loadRadarSites, which adds sites to siteOverlay.
		createOverlays();
		// Fills siteOverlay with one marker per entry of radarsitesarray.
		loadRadarSites();
		// Cleared after the sites are read so that applyMapState below installs the overlays and
		// restores the map position.
		dataLoaded = false;
		redSky.busyScreen.hide(WeatherMap.this);
		// Move to the correct location
		applyMapState();
	}

	/**
	 * Called on MapActivity creation
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: preferences and settingsHelper must exist before loadPrefs writes into
		// settingsHelper, and the layout must be set before busy_screen and mapcontainer are
		// looked up.
		super.onCreate(savedInstanceState);
		redSky = ((RedSky)getApplication());
		Log.i("RedSky", "onCreate");
		redSky.weatherMap = this;
		redSky.mosaicToggle = new MosaicToggle(redSky);
		Resources resources = getResources();
		// These preferences belong to this activity.
		redSky.preferences = getPreferences(MODE_PRIVATE);
		redSky.settingsHelper = new PreferencesDialog(redSky);
		loadPrefs();
		setContentView(R.layout.main);
		Display display = getWindowManager().getDefaultDisplay();
		// The display metrics are filled here before createOverlays in onResume passes
		// RedSky.displayMetrics to PulsingLocationOverlay.
		display.getMetrics(RedSky.displayMetrics);
		redSky.productDescriptions = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.productdescriptionsarray)));
		redSky.productNames = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.productnamesarray)));
		// The map view is created in code rather than in the layout, which lets
		// onConfigurationChanged move this same instance into a new layout.
		redSky.mapView = new MapView(this, "YOUR_MAPS_API_KEY");

		redSky.mapView.setEnabled(true);
		redSky.mapView.setClickable(true);
		redSky.busyScreen = BusyScreen.getInstance(findViewById(R.id.busy_screen));
		redSky.frameCache = FrameCache.getInstance(getFilesDir());
		LinearLayout mapContainer = findViewById(R.id.mapcontainer);
		mapContainer.addView(redSky.mapView);
	}

	/**
	 * Called on MapActivity destroy
	 */
	@Override
	protected void onDestroy() {
		Log.i("RedSky", "onDestroy");
		super.onDestroy();
	}

	/**
	 * Called on MapActivity pause (backgrounded)
	 */
	@Override
	protected void onPause() {
		// The live zoom and center are captured first because savePrefs writes them.
		zoomFactor = redSky.mapView.getZoomLevel();
		center = redSky.mapView.getMapCenter();
		savePrefs();
		// ClutterFilter checks this flag every 100 pixels and returns null once it is set, ending
		// work in progress.
		ImageLoader.cancelled = true;
		Log.i("RedSky", "onPause");
		redSky.siteOverlay.refreshSites();
		redSky.pulsingLocationOverlay.disableCompass();
		redSky.pulsingLocationOverlay.disableMyLocation();
		QuickActionPopup.dismissPopup(redSky.quickActionPopup);
		// With the list empty, isLocationDisplayed reports false until refreshOverlays runs on
		// resume.
		redSky.mapView.getOverlays().clear();
		// Drops any outstanding show counts so the busy view is hidden while the activity is away.
		redSky.busyScreen.reset(WeatherMap.this);
		super.onPause();
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Runs on every resume, so overlays and radar sites are rebuilt each time the activity
		// returns.
		initialize();
		Log.i("RedSky", "onResume()");
		// 3*60*60*1000 is 10800000.
		redSky.frameCache.evictOlderThan(3*60*60*1000);
		redSky.mapView.setBuiltInZoomControls(redSky.settingsHelper.showZoomControls);
		redSky.mapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_NEVER);
		dataLoaded = false;
		// The stored index equals the current selectedProduct, so refreshSites is skipped and only
		// the title text is set.
		selectProduct(redSky.settingsHelper.selectedProduct);

		// Paint last frame time if it's available
		if (redSky.lastUpdate != null)
			((TextView)redSky.weatherMap.findViewById(R.id.frametime)).setText(new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ENGLISH).format(redSky.lastUpdate));
		Display display = getWindowManager().getDefaultDisplay();

		// Re-read in case the display changed while the activity was paused.
		display.getMetrics(RedSky.displayMetrics);
		super.onResume();
		// Runs after initialize because the listeners use pulsingLocationOverlay and mosaicToggle. Each resume
		// replaces the listeners and replays the saved toggles via performClick.
		setupControls();
	}

	/**
	 * Called on MapActivity start
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("RedSky", "onStart");
		redSky.weatherMap = this;
		redSky.progressBar = findViewById(R.id.progressbar);
	}

	/**
	 * Called on MapActivity stop
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected boolean isLocationDisplayed() {
		// True only while the pulsing overlay is in the map's list, which onPause clears and
		// refreshOverlays restores.
		return redSky.mapView.getOverlays().contains(redSky.pulsingLocationOverlay);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Reload the layout and move the existing map view into it
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the layout for the new configuration but keeps the existing map view, its
		// overlays and its position.
		Log.i("RedSky", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		((LinearLayout) findViewById(R.id.mapcontainer)).removeView(redSky.mapView);
		setContentView(R.layout.main);
		((LinearLayout) findViewById(R.id.mapcontainer)).addView(redSky.mapView);
		// New buttons need listeners again, and the saved toggles are replayed through
		// performClick.
		setupControls();
		// The old progress bar belonged to the discarded layout, so the reference is refreshed.
		redSky.progressBar = findViewById(R.id.progressbar);
		selectProduct(redSky.settingsHelper.selectedProduct);
		if (redSky.lastUpdate != null)
			((TextView)redSky.weatherMap.findViewById(R.id.frametime)).setText(new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ENGLISH).format(redSky.lastUpdate));
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(RedSky.displayMetrics);
		redSky.mapView.invalidate();
	}

	/**
	 * Read radar site data from file
	 */
	private void loadRadarSites() {
		// Reads the raw radars file, one tab-separated line per site and product, and builds a
		// Site with its product bounds for each entry of radarsitesarray.
		Log.i("RedSky", "Loading static data");
		Resources resources = getResources();
		try {
			// Open radar coverage data file
			InputStreamReader overlayFile = new InputStreamReader(resources.openRawResource(R.raw.radars), Charset.defaultCharset());
			BufferedReader overlayData = new BufferedReader(overlayFile);

			// List of the radar sites to create
			TypedArray defaultRadars = resources.obtainTypedArray(R.array.radarsitesarray);
			String line = "";
			Pattern pattern = Pattern.compile("\t");

			String[] fields;
			// Lines are read in one pass alongside the site list, so the file must list sites in
			// the same order as radarsitesarray; a site whose lines are not next gets no products.
			line = overlayData.readLine();
			for (int radarId = 0; radarId < defaultRadars.length(); radarId++) {
				Site newSite = new Site();
				String radar = defaultRadars.getString(radarId);
				// An entry is a three-character site name, one separator character, then the label
				// from index 4 onward.
				if (radar != null && radar.length() > 4) {
					newSite.name = radar.substring(0, 3);
					newSite.label = radar.substring(4);
				}
				// contains matches the name anywhere in the line, and reading moves to the next
				// site at the first line without it.
				while (line != null && line.contains(newSite.name)) {
					fields = pattern.split(line);
					// Field 0 is the product key used by AnimationOverlay.addAnimation; fields 2
					// to 5 are west, north, east and south, field 1 is not read.
					String productType = fields[0];
					int west = parseCoordinate(fields[2]);
					int north = parseCoordinate(fields[3]);
					int east = parseCoordinate(fields[4]);
					int south = parseCoordinate(fields[5]);
					// GeoPoint takes latitude then longitude, so begin is the north-west corner
					// and end the south-east corner.
					GeoPoint begin = new GeoPoint(north,west);
					GeoPoint end = new GeoPoint(south,east);
					GeoBounds newOverlay = new GeoBounds(begin, end);
					// The site position is the center of its first product's bounds, with centerY
					// as latitude and centerX as longitude.
					if (newSite.location == null)
						newSite.location = new GeoPoint(newOverlay.bounds.centerY(), newOverlay.bounds.centerX());
					newSite.overlays.put(productType, newOverlay);
					line = overlayData.readLine();
				}
				// Now create a map placemark for this site
				SiteMarker newPlacemark = new SiteMarker(redSky, newSite);
				redSky.siteOverlay.addSite(newPlacemark);
			}
			defaultRadars.recycle();
			overlayData.close();
			// Called once after every site is added; an IOException skips this call and only
			// prints the stack trace.
			redSky.siteOverlay.populateItems();
		}
		catch (IOException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Install the overlays and restore zoom and center
	 */
	private void applyMapState() {
		// Overlays are installed before the zoom and center are set.
		if (!dataLoaded) {
			refreshOverlays();
			redSky.mapView.invalidate();
			// center is null only when loadPrefs returned early, and then the map keeps its
			// current position.
			if (center != null) {
				MapController mapController = redSky.mapView.getController();
				mapController.setZoom(zoomFactor);
				mapController.setCenter(center);
			}
		}
	}

	/**
	 * Dialog OnClick interface, closes dialog
	 */
	private final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		// Shared by the product picker and the about dialog; it only dismisses the dialog.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
}
