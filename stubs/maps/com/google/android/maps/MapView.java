// Stand-in for the Google Maps API v1 add-on (not served by any registry): a plain background
// (another colour in satellite mode) with the overlays drawn over it; a drag pans, a tap goes to
// the overlays, and the built-in zoom controls zoom.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MAX_ZOOM = 21;

	public enum ReticleDrawMode {
		DRAW_RETICLE_NEVER
	}

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite = false;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final GestureDetector gestures;
	private ZoomControls zoomControls = null;

	/**
	 * The apiKey argument is ignored in this stub, which draws no tiles; the real MapView uses the
	 * key to fetch map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				controller.setCenter(projection.fromPixels(Math.round(getWidth() / 2f + distanceX), Math.round(getHeight() / 2f + distanceY)));
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				GeoPoint point = projection.fromPixels((int) e.getX(), (int) e.getY());
				for (int i = overlays.size() - 1; i >= 0 && !overlays.get(i).onTap(point, MapView.this); i--) {
				}
				return true;
			}
		});
	}

	public final List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	/**
	 * This stub ignores the mode and offers only DRAW_RETICLE_NEVER, unlike the real MapView,
	 * which stores the mode and draws a reticle over or under the overlays.
	 */
	public void setReticleDrawMode(ReticleDrawMode mode) {
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.zoomIn();
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.setZoom(zoom - 1);
				}
			});
			addView(zoomControls);
		}
		if (zoomControls != null) {
			zoomControls.setVisibility(on ? VISIBLE : GONE);
		}
	}

	/**
	 * The overlays see each touch first, last one first; what none of them takes pans or taps.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(e, this)) {
				MotionEvent cancel = MotionEvent.obtain(e);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				gestures.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
		}
		gestures.onTouchEvent(e);
		return true;
	}

	/**
	 * Draws the shadow pass of every overlay, then the other pass, and again while one asks for it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xFF2F4F3F : 0xFFE8E0C8);
		long when = SystemClock.uptimeMillis();
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this, true, when);
		}
		boolean again = false;
		for (int i = 0; i < overlays.size(); i++) {
			again |= overlays.get(i).draw(canvas, this, false, when);
		}
		if (again) {
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (zoomControls != null) {
			int width = zoomControls.getMeasuredWidth();
			int height = zoomControls.getMeasuredHeight();
			zoomControls.layout((right - left - width) / 2, bottom - top - height, (right - left + width) / 2, bottom - top);
		}
	}
}
