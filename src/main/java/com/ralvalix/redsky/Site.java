/*
 * Plain holder for a site's location, name and display label, plus a map from string keys to
 * GeoBounds; fields are set within the package and read through getters.
 */
package com.ralvalix.redsky;

import com.google.android.maps.GeoPoint;

import java.util.HashMap;
import java.util.Map;

class Site {

	/**
	 * Location of this site
	 */
	GeoPoint location;

	/**
	 * Site name
	 */
	String name;
	
	/**
	 * Display label
	 */
	String label;

	public final Map<String, GeoBounds> overlays = new HashMap<String, GeoBounds>(); 

	public Site() {

	}

	// Getters
	public GeoPoint getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}
}
