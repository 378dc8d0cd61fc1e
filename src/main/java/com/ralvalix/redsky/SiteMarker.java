/*
 * Map marker for one radar site, whose icon level shows whether the site is highlighted (1) or
 * static (0). Each marker observes the site overlay's change notifications. A Message's what code,
 * and whether its obj is this marker, decide whether the marker highlights and starts its
 * animation, returns to the static icon, or leaves the animation overlay. The handlers reach the
 * RedSky parent's mapView and animationOverlay, so both must exist before messages arrive.
 */
package com.ralvalix.redsky;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.Observable;
import java.util.Observer;

public class SiteMarker extends OverlayItem implements Observer {
    private LevelListDrawable icon;
    /**
     * Applied to the icon each time it is fetched for drawing.
     */
    private int alpha = 255;

    Site site = null;
    boolean dirty;
    RedSky redSky;
    
    private SiteMarker(RedSky parent, GeoPoint point, String name, String label) {
    	super(point, name, label);
    	redSky = parent;
    }
    
    public SiteMarker(RedSky redSky, Site site) {
    	this(redSky, site.getLocation(), site.getName(), site.getLabel());
        this.site = site;
        // The drawable must be a level-list, or the cast throws ClassCastException.
        this.icon = (LevelListDrawable) ContextCompat.getDrawable(redSky.weatherMap, R.drawable.siteicon);
    	int w = icon.getIntrinsicWidth()>>1;
    	int h = icon.getIntrinsicHeight();
    	// Centres the icon horizontally with its bottom edge one pixel below the point; a 32x40
    	// icon gets bounds (-16, -39, 16, 1).
    	this.icon.setBounds(-w, -h+1, w, 1);
    }
    
    void setIconLevel(MapView map, int level) {
    	Projection proj = map.getProjection();
        Point point = new Point();
        proj.toPixels(site.location, point);
        icon.setLevel(level);
    	// Only a 64-pixel square around the site is redrawn.
    	map.invalidate(point.x-32, point.y-32, point.x+32, point.y+32);
    }
    
    /**
     * Removes the marker from both the item list and the animation set of the overlay.
     */
    void detachFrom(AnimationOverlay animationOverlay) {
    	animationOverlay.removeItem(this);
    	animationOverlay.removeAnimation(this);
    }
    
    public boolean hasFrames(AnimationOverlay animationOverlay) {
    	return animationOverlay.hasFrames(this);
    }
    
    public boolean isLoading(AnimationOverlay animationOverlay) {
	    return animationOverlay.isLoading(this);
    }
        
	@Override
	public Drawable getMarker(int stateBitset) {
		// One drawable serves every state, so stateBitset has no effect.
		icon.setAlpha(alpha);
	    return icon;
	}

    @Override
    public String toString() {
    	return String.format("%s: %s", site.name, site.location);
    }

    @Override
    public void update(Observable o, Object data) {
		Message message = (Message)data;
		if(message != null && message.obj != null) {
			// Messages that name this marker.
			if(this.equals(message.obj)) {
			    switch(message.what) {
				// Code 0 comes from notifySelected when the marker has no frames.
				case 0:
					// Highlight the icon and start playing the animation
				    setIconLevel(redSky.mapView, 1);
				    redSky.animationOverlay.addAnimation(this);
				    redSky.animationOverlay.restartAnimation(this);
				    break;
				case 2:
				case 4:
				    setIconLevel(redSky.mapView, 0);
				    detachFrom(redSky.animationOverlay);
				    break;
				// Code 1, which notifySelected sends when the marker has frames, also lands here.
				case 3: // Reset to the static icon
				default:
				    setIconLevel(redSky.mapView, 0);
				    redSky.animationOverlay.removeItem(this);
				}
			} else {
				// Messages aimed at another marker: codes 0 to 2 leave this marker as it is, so
				// selecting one site does not disturb the others.
				switch(message.what) {
				case 0:
				case 1:
				case 2:
					break;
				case 3:
					setIconLevel(redSky.mapView, 0);
					redSky.animationOverlay.removeItem(this);
					break;
				case 4:
					setIconLevel(redSky.mapView, 0);
					detachFrom(redSky.animationOverlay);
					break;
				default:
					redSky.animationOverlay.removeItem(this);
					setIconLevel(redSky.mapView, 0);
				}
			}
		} else if(message != null) {
			switch(message.what) {
			case 4:
				setIconLevel(redSky.mapView, 0);
				detachFrom(redSky.animationOverlay);
				break;
			case 3: // Reset to the static icon
			default:
				redSky.animationOverlay.removeItem(this);
				setIconLevel(redSky.mapView, 0);			
			}
		}
    }

}
