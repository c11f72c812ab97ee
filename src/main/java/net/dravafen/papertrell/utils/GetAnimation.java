package net.dravafen.papertrell.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Factories for the simple animations the screens start.
 */
public final class GetAnimation {

    private GetAnimation() {
    }

    public static AlphaAnimation getAlphaAnimation(float fromAlpha, float toAlpha, int durationMs) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(durationMs);
        return animation;
    }

    /**
     * The four values are all of the given type (e.g. Animation.RELATIVE_TO_SELF, where 1f is the
     * view's own width or height).
     */
    public static TranslateAnimation getTranslateAnim(float fromX, float toX, float fromY, float toY,
                                                      int durationMs, int type) {
        TranslateAnimation animation = new TranslateAnimation(type, fromX, type, toX, type, fromY, type, toY);
        animation.setDuration(durationMs);
        return animation;
    }
}
