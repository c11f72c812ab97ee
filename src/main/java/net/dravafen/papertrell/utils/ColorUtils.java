package net.dravafen.papertrell.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Perceived brightness, 0 (black) to 255 (white), of an ARGB colour. Alpha is ignored.
     */
    public static int getBrightness(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return (int) Math.round(Math.sqrt(r * r * .241 + g * g * .691 + b * b * .068));
    }

    /**
     * The colour ("#rrggbb" or "#aarrggbb") with its alpha replaced by opacity (0..255), as
     * "#aarrggbb". An unparseable colour gives white with that opacity.
     */
    public static String getColorWithOpacity(int opacity, String color) {
        int rgb;
        try {
            rgb = Color.parseColor(color) & 0x00FFFFFF;
        } catch (Exception e) {
            rgb = 0x00FFFFFF;
        }
        return String.format("#%02x%06x", opacity, rgb);
    }

    /**
     * List selector: the colour while pressed, selected or focused, transparent otherwise.
     */
    public static Drawable getLVSelector(Context context, String color) {
        int selected = TextUtils.parseStringToColor(color, "#44bbbbbb");
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selected));
        selector.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selected));
        selector.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(selected));
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return selector;
    }
}
