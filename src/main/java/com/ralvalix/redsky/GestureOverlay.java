/*
 * Routes every touch on the map through a GestureDetector driven by a ZoomGestureListener.
 */
package com.ralvalix.redsky;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class GestureOverlay extends Overlay {
	
	private final GestureDetector gestureDetector;
	
	public GestureOverlay(Context context, MapView map) {
		
		ZoomGestureListener l = new ZoomGestureListener(map);
		gestureDetector = new GestureDetector(context, l);
		// The same listener also gets double-tap callbacks, which the detector delivers only to a
		// listener set this way.
		gestureDetector.setOnDoubleTapListener(l);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView m) {
		// A true result consumes the event, so lower overlays and the map do not handle it.
		return gestureDetector.onTouchEvent(e);
	}

}
