package com.ralvalix.redsky;

import android.graphics.Canvas;
import android.util.Log;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Implements draw() to move through the list of RadarAnimations
 */
public class AnimationOverlay extends Overlay {
	private RedSky redSky;
	private SiteMarker[] cachedItems;
	/**
	 * Weak keys, but animationOrder holds strong references, so listed sites are not collected.
	 * The order list drives eviction of the oldest site.
	 */
	private final WeakHashMap<SiteMarker, RadarAnimation> animations = new WeakHashMap<>();
	private final ArrayList<SiteMarker> animationOrder = new ArrayList<>();
	
	/**
	 * @param redSky
	 */
	public AnimationOverlay(RedSky redSky) {
		super();
		this.redSky = redSky;
	}
	
	/**
	 * Clears the frames of all sites and loads them again
	 */
	public void updateAll() {
		synchronized (animations) {
			for (SiteMarker site : animations.keySet()) {
				RadarAnimation runningAnimation = animations.get(site);
				runningAnimation.clearFrames();
				runningAnimation.startLoad(site);
			}
		}
	}
	
	/**
	 * Resumes the animation of a site that already has frames
	 * @param site
	 */
	public void restartAnimation(SiteMarker site) {
		synchronized (animations) {
			if (animations.containsKey(site)) {
				RadarAnimation runningAnimation = animations.get(site);
				// Only a site that already has frames resumes; others wait for a load.
				if (runningAnimation.frameCount() > 0)
					runningAnimation.setAnimating(true);
			}
		}
	}
	
	/**
	 * @param site
	 */
	public void removeItem(SiteMarker site) {
		synchronized (animations) {
			removeAnimation(site);
		}
	}

	/**
	 * Stop an animation and delete all of the frames
	 * @param site
	 */
	public void removeAnimation(SiteMarker site) {
		synchronized (animations) {
			if (animations.containsKey(site)) {
				RadarAnimation runningAnimation = animations.remove(site);
				runningAnimation.clearFrames();
				animationOrder.remove(site);
				// Cache a static copy keys to speed up animation looping
				cachedItems = animations.keySet().toArray(new SiteMarker[animations.keySet().size()]);
			}
		}
	}

	/**
	 * @param siteMarker
	 * @return whether the site has an animation with frames
	 */
	public boolean hasFrames(SiteMarker siteMarker) {
		synchronized (animations) {
			return animations.containsKey(siteMarker) && animations.get(siteMarker).frameCount() > 0;
		}
		
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.Overlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean, long)
	 */
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		super.draw(canvas, mapView, shadow, when);
		// Frames advance only on the non-shadow pass, so each redraw steps the shared frame index
		// at most once.
		if (!shadow) {
			synchronized (animations) {
				// Draw all sites on the map
				for (int overlayIndex = 0; cachedItems != null && overlayIndex < cachedItems.length; overlayIndex++) {
					SiteMarker site = cachedItems[overlayIndex];
					RadarAnimation animation = animations.get(site);
					// A site that is due for a refresh starts loading and is not drawn in this
					// pass.
					if (animation.isRefreshDue()) {
						animation.startLoad(site);
					} else {
						animation.draw(canvas, mapView, when);
					}
				}
			}
			// frameStepTime holds the time of the last frame step, and all sites share
			// frameIndex so they step together. With replaySpeed 250 and maxFrames 4, frames 0 to
			// 2 show 250 units of when each, and frame 3 shows 750. maxFrames must be at least 1,
			// or the modulo throws ArithmeticException.
			if (RadarAnimation.frameStepTime + redSky.settingsHelper.replaySpeed < when) {
				RadarAnimation.frameIndex = (RadarAnimation.frameIndex+1) % redSky.settingsHelper.maxFrames;
				// Pause on the last frame
				if (RadarAnimation.frameIndex == redSky.settingsHelper.maxFrames-1) {
					RadarAnimation.frameStepTime = when + 500;
				} else
					RadarAnimation.frameStepTime = when;
			} 
		}
		// Returning true asks the map to redraw right away, which keeps the animation running.
		return true;
	}

	/**
	 * @param siteMarker
	 * @return whether the site's animation is loading
	 */
	public boolean isLoading(SiteMarker siteMarker) {
		synchronized (animations) {
			// Reports the loading flag, not whether frames are cycling.
			return animations.containsKey(siteMarker) && animations.get(siteMarker).loading;
		}
	}
	
	/**
	 * Starts loading an animation for a site, dropping the oldest one beyond three
	 * @param overlayItem
	 */
	public void addAnimation(SiteMarker overlayItem) {
		synchronized (animations) {
			if (!animations.containsKey(overlayItem)) {
				// The product key comes from productNames at the selected index.
				String product = redSky.productNames.get(redSky.settingsHelper.selectedProduct);
				GeoBounds bounds = overlayItem.site.overlays.get(product);
				animations.put(overlayItem,new RadarAnimation(redSky, bounds));
				animationOrder.add(overlayItem);
				// At most three sites animate; the oldest is evicted, its icon level reset to 0,
				// and its frames cleared.
				if (animationOrder.size()>3) {
					SiteMarker oldestSite = animationOrder.remove(0);
					RadarAnimation oldestRadar = animations.remove(oldestSite);
					oldestSite.setIconLevel(redSky.mapView, 0);
					// Delete all the previous frames to reduce memory usage
					oldestRadar.clearFrames();
					Log.i("RedSky", "Removing animation for "+oldestSite.getTitle());
				}
			}
			// An existing animation is restarted as well.
			RadarAnimation runningAnimation = animations.get(overlayItem);
			if (runningAnimation != null)
				runningAnimation.startLoad(overlayItem);
			else {
				runningAnimation = animations.remove(overlayItem); 
				runningAnimation.clearFrames();
				animationOrder.remove(overlayItem);
				Log.e("RedSky", "overlayitem is null, removing from list");
			}
			// Cache a static copy keys to speed up animation looping
			cachedItems = animations.keySet().toArray(new SiteMarker[animations.keySet().size()]);
		}
	}
}
