/*
 * A ListView that chooses whether to take touch gestures away from its child rows by a panel-open
 * flag. When the flag is set it intercepts exactly as a plain ListView does. Otherwise each event
 * goes to a GestureDetector whose listener claims a drag only when it moves more vertically than
 * horizontally.
 */
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class CustomListView extends ListView {

    private boolean isPanelOpen ;

    public boolean isPanelOpen() {
        return isPanelOpen;
    }

    public void setPanelOpen(boolean isPanelOpen) {
        this.isPanelOpen = isPanelOpen;
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors build the detector, so it exists before any touch event can reach
        // onInterceptTouchEvent.
        gestureDetector = new GestureDetector(context, new CustomGestureDetector());
    }

    public CustomListView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new CustomGestureDetector());
    }


    private GestureDetector gestureDetector;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isPanelOpen ?super.onInterceptTouchEvent(ev):gestureDetector.onTouchEvent(ev);
    }
    class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // For example distanceY 12 and distanceX 5 returns true and the list intercepts; equal
            // distances return false and the child keeps the gesture.
            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                return true;
            } else {
                return false;
            }
        }
    }

}
