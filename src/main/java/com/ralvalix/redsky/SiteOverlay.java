/*
 * An ItemizedOverlay of site markers that also dims the map, shows a popup on tap, and broadcasts
 * selection and reset messages to every marker it holds. addSite registers each marker as an
 * observer of one ChangeTracker. refreshSites and notifySelected send Messages through it, and
 * each SiteMarker interprets them in update. ItemizedOverlay reads items through size and
 * createItem, so populateItems must run after sites are added and before they are drawn or tapped.
 */
package com.ralvalix.redsky;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class SiteOverlay extends ItemizedOverlay<SiteMarker> {
	private final ArrayList<SiteMarker> sites = new ArrayList<SiteMarker>();
	private final ChangeTracker notifier = new ChangeTracker();
    private boolean clickable = true;
	/**
	 * The last marker passed to select or notifySelected.
	 */
	private SiteMarker selected;
	
	RedSky redSky;
	
	public SiteOverlay(RedSky redSky, Drawable defmarker) {
		super(boundCenterBottom(defmarker));
		this.redSky = redSky;
	}

	protected SiteMarker getSite(int i) {
		return sites.get(i);
	}
	
	/**
	 * Populate the ItemizedOverlay so it knows about stuff to draw.
	 */
	public void populateItems() {
		populate();
	}
	
	/**
	 * Add a marker item to the overlay.
	 * 
	 * @param marker A site marker
	 */
	public void addSite(SiteMarker marker) {
		// The marker is not visible until populateItems runs.
		sites.add(marker);
		notifier.addObserver(marker);
	}
	
	/**
	 * Signals all markers to reset to their static icon.
	 */
	public void refreshSites() {

		Message m = Message.obtain();
		m.what = 3;
		// Observable notifies only after setChanged, so each broadcast sets it first.
		notifier.setChanged();
		// The Message has no obj, so each marker takes its no-target branch.
		notifier.notifyObservers(m);
		
	}
	
    public void select(SiteMarker site) {
    	selected = site;
    	// Detaching first removes any running animation before the selection message goes out.
    	site.detachFrom(this.redSky.animationOverlay);
    	notifySelected(site);
	}
	
	public void notifySelected(SiteMarker marker) {
		Message m = Message.obtain();
		// hasFrames picks the code: 0 makes the marker start its animation, while 1 resets it to
		// the static icon.
		if (!marker.hasFrames(redSky.animationOverlay)) {
			m.what = 0;
		} else {			
			m.what = 1;
		}
		m.obj = marker;
		
		notifier.setChanged();
		notifier.notifyObservers(m);
		selected = marker;
	}

    @Override
    protected OverlayItem createItem(int i) {
    	return getSite(i);
    }
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    	// Dim the map according to the map brightness setting
    	if (!shadow) {
    		// Map brightness 255 paints nothing; 0 paints the map fully black.
    		canvas.drawARGB(255-redSky.settingsHelper.mapAlpha, 0, 0, 0);
    	}
    	// Markers are drawn after the dimming, so they stay at full brightness; a mapAlpha of 200
    	// paints black at alpha 55 under them.
    	super.draw(canvas, mapView, shadow);
    }



	@Override
    protected int getIndexToDraw(int drawingOrder) {
    	
    	// A drawing order past the end of the list uses the index for order 0.
    	return (drawingOrder < sites.size())?
    			super.getIndexToDraw(drawingOrder):
    			super.getIndexToDraw(0);
    }

    @Override
	protected boolean onTap(int i) {
		if (clickable) {
			Log.i("RedSky", "Tapped " + sites.get(i).toString());
			try {
				SiteMarker marker = sites.get(i);
				// Tapping stores the marker's site name as the chosen radar site before the popup
				// opens.
				redSky.settingsHelper.radarSite = marker.site.name;
				QuickActionPopup.showPopup(this, marker);
			} catch (Exception e) {e.printStackTrace();}
		}
		// The superclass handles the tap even when clickable is false or the popup failed.
		return super.onTap(i);
    }

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView m) {
		// Any touch closes the open popup and clears its reference before normal handling.
		QuickActionPopup.dismissPopup(redSky.quickActionPopup);
		redSky.quickActionPopup = null;
		return super.onTouchEvent(e, m);
	}

    @Override
    public int size() {
    	// ItemizedOverlay uses this count to call createItem for indices 0 to size-1.
    	return sites.size();
    }
}
