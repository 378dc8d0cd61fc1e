/*
 * Handles gestures on a map view, where only a double tap acts: it zooms the map in one level
 * through the map's controller and returns true to consume the event. Every other callback returns
 * false or does nothing, so those gestures go on to the map's own handling.
 */
package com.ralvalix.redsky;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

class ZoomGestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

	MapView mapView;

	public ZoomGestureListener(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		mapView.getController().zoomIn();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// Returning false leaves the down, move and up events inside the double tap unconsumed.
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
