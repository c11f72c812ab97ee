package net.dravafen.papertrell.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch feedback for buttons: the view shrinks a little while pressed and grows back when
 * released. It never consumes the event, so the view's click listener still fires.
 */
public class OnTouchScaleAnimator implements View.OnTouchListener {

    private static final float PRESSED_SCALE = 0.92f;
    private static final long DURATION_MS = 100;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.animate().cancel();
                v.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(DURATION_MS).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.animate().cancel();
                v.animate().scaleX(1f).scaleY(1f).setDuration(DURATION_MS).start();
                break;
            default:
                break;
        }
        return false;
    }
}
