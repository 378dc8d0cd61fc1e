/*
 * Shows a small popup next to a radar site marker, with the site code, its location and a checkbox
 * that tracks whether the site has animation frames. showPopup builds the view and sizes the
 * window from the measured content. It stores the window in overlay.redSky.quickActionPopup and
 * places it at the marker's screen point, kept inside the display. dismissPopup closes whichever
 * popup is stored there.
 */
package com.ralvalix.redsky;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickActionPopup extends PopupWindow {

    /**
     * Private, so popups are created only through showPopup.
     */
    private QuickActionPopup(View anchor, int width, int height) {
        super(anchor, width, height);
    }

    /**
     * Dismisses any open popup first. A marker whose isLoading check is true gets no new popup.
     * The new popup is kept in mapController, so the next call or a tap on the checkbox dismisses
     * it.
     */
    public static void showPopup(final SiteOverlay overlay, final SiteMarker marker) {
        dismissPopup(overlay.redSky.quickActionPopup);
        if (!marker.isLoading(overlay.redSky.animationOverlay)) {
            overlay.redSky.popupView = overlay.redSky.weatherMap.getLayoutInflater().inflate(R.layout.quick_action_popup, overlay.redSky.mapView, false);
            CheckBox animateCheckBox = overlay.redSky.popupView.findViewById(R.id.animateselection);
            animateCheckBox.setLongClickable(true);
            // The box starts checked when the marker already has frames in the animation overlay.
            animateCheckBox.setChecked(marker.hasFrames(overlay.redSky.animationOverlay));
            animateCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    dismissPopup(overlay.redSky.quickActionPopup);
                    overlay.redSky.mapView.invalidate();
                    overlay.select(marker);
                    // Returning true consumes the long press, so the click listener does not run
                    // as well.
                    return true;
                }
            });
            animateCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPopup(overlay.redSky.quickActionPopup);
                    overlay.redSky.mapView.invalidate();
                    // A plain tap hands the marker to notifySelected, while a long press uses
                    // select.
                    overlay.notifySelected(marker);
                }
            });
            TextView code = overlay.redSky.popupView.findViewById(R.id.sitecode);
            code.setText(marker.getTitle());
            TextView place = overlay.redSky.popupView.findViewById(R.id.sitelocation);
            place.setText(marker.getSnippet());
            // The view is measured before the window exists, so the window size fits the inflated
            // content.
            overlay.redSky.popupView.measure(RedSky.displayMetrics.widthPixels, RedSky.displayMetrics.heightPixels);
            int popupWidth = overlay.redSky.popupView.getMeasuredWidth();
            int popupHeight = overlay.redSky.popupView.getMeasuredHeight();
            overlay.redSky.quickActionPopup = new QuickActionPopup(overlay.redSky.popupView, popupWidth, popupHeight);
            overlay.redSky.quickActionPopup.setOutsideTouchable(true);
            overlay.redSky.quickActionPopup.setAnimationStyle(R.style.Animations_ZoomOutMenu);
            Point markerXY = new Point();
            overlay.redSky.mapView.getProjection().toPixels(marker.getPoint(), markerXY);
            int pointerX = 0;
            // Horizontally the popup is centred on the marker unless that would cross a screen
            // edge. With a 1080-pixel screen and a 400-pixel popup, x 150 puts the left edge at
            // 150, x 1000 clamps it to 680 and x 500 centres it at 300.
            if (markerXY.x < popupWidth / 2) {
                pointerX = markerXY.x;
            } else {
                //right
                if (markerXY.x + (popupWidth / 2) > RedSky.displayMetrics.widthPixels) {
                    pointerX = RedSky.displayMetrics.widthPixels - popupWidth;
                } else {
                    pointerX = markerXY.x - popupWidth / 2;
                }
            }
            int pointerY = 0;
            // Vertically the top edge sits at the marker and moves up only when the popup would
            // run past the bottom. With a 1920-pixel screen and a 300-pixel popup, y 1800 gives
            // 1620.
            if (markerXY.y < popupHeight / 2) {
                pointerY = markerXY.y;
            } else {
                //bottom
                if (markerXY.y + popupHeight > RedSky.displayMetrics.heightPixels) {
                    pointerY = RedSky.displayMetrics.heightPixels - popupHeight;
                } else {
                    pointerY = markerXY.y;
                }
            }
            // The offsets are measured from the top-left corner of the map view's window.
            overlay.redSky.quickActionPopup.showAtLocation(overlay.redSky.mapView, Gravity.TOP |
                    Gravity.LEFT, pointerX, pointerY);
        }
    }

    public static void dismissPopup(QuickActionPopup popup) {
        if (popup != null) {
            popup.dismiss();
        }
    }
}
