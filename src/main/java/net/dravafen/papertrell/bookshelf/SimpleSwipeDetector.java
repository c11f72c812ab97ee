/*
 * Wraps a GestureDetector whose fling callback turns each stroke that is fast and long enough into
 * one of four direction codes for the listener. The thresholds are set once from the screen
 * density, and every event fed in is passed on to the detector without being consumed.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Detects swipes in the raw touch stream of an activity and reports their direction. It only
 * watches: the events still go to the views.
 */
public class SimpleSwipeDetector {

    private static final int SWIPE_RIGHT = 1;
    private static final int SWIPE_LEFT = 2;
    private static final int SWIPE_DOWN = 3;
    /**
     * Bottom-to-top swipe.
     */
    static final int SWIPE_UP = 4;

    private static final int MIN_DISTANCE_DP = 100;
    private static final int MIN_VELOCITY_DP = 200;

    /**
     * Receives the direction of each swipe.
     */
    public interface SimpleGestureListener {
        void onSwipe(int direction);
    }

    private final GestureDetector gestureDetector;

    public SimpleSwipeDetector(Activity activity, final SimpleGestureListener listener) {
        float density = activity.getResources().getDisplayMetrics().density;
        // The thresholds are in pixels: at density 2 a swipe must travel 200px at 400px per
        // second.
        final float minDistance = MIN_DISTANCE_DP * density;
        final float minVelocity = MIN_VELOCITY_DP * density;
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Without a starting down event the stroke cannot be measured, so it is ignored.
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // The larger axis decides the direction: a stroke of dx -250 and dy 40 is
                // horizontal and, once past both limits, reports left. Equal axes count as
                // vertical.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) >= minDistance && Math.abs(velocityX) >= minVelocity) {
                        listener.onSwipe(dx > 0 ? SWIPE_RIGHT : SWIPE_LEFT);
                    }
                } else if (Math.abs(dy) >= minDistance && Math.abs(velocityY) >= minVelocity) {
                    listener.onSwipe(dy > 0 ? SWIPE_DOWN : SWIPE_UP);
                }
                return false;
            }
        });
    }

    /**
     * Feeds one touch event; never consumes it.
     */
    public void onTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
    }
}
