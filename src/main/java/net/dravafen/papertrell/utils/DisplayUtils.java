package net.dravafen.papertrell.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

/**
 * Screen size and density helpers.
 */
public final class DisplayUtils {

    /**
     * Width in px of the display as last measured by setCurrentScreenDimension.
     */
    public static int CURRENT_DISPLAY_WIDTH;

    private DisplayUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static float spToPixels(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * A tablet is a device whose smallest screen width is at least 600dp.
     */
    public static boolean isTabletDevice(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Measures the display in its current orientation into CURRENT_DISPLAY_WIDTH.
     */
    public static void setCurrentScreenDimension(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        CURRENT_DISPLAY_WIDTH = metrics.widthPixels;
    }

    /**
     * Called from every screen's onCreate: records the screen size, density and tablet flag in
     * PapyrusConst, and keeps the screen in portrait unless PapyrusConst.ALLOW_SCREEN_ROTATION.
     */
    public static void setScreenConfiguration(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        PapyrusConst.SCREEN_WIDTH = metrics.widthPixels;
        PapyrusConst.SCREEN_HEIGHT = metrics.heightPixels;
        PapyrusConst.DISPLAY_DENSITY = metrics.density;
        PapyrusConst.IS_TABLET = isTabletDevice(activity);
        CURRENT_DISPLAY_WIDTH = metrics.widthPixels;

        if (PapyrusConst.ALLOW_SCREEN_ROTATION)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
