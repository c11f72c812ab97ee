package net.dravafen.papertrell.baselibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Theme of the bookshelf (colours, header images) and its feature flags, with plain defaults.
 */
public class BookShelfTheme {

    // Colours and header images
    public static int BOOKSHELF_THEME_COLOUR = Color.parseColor("#1E6BA8");
    /** Header background as a colour string; used when HEADER_BG_BITMAP is null. */
    public static String HEADER_BACKGROUND_IMAGE = "#1E6BA8";
    public static int HEADER_TEXT_COLOR = Color.WHITE;
    public static Bitmap HEADER_BG_BITMAP = null;
    public static Bitmap HEADER_FG_BITMAP = null;
    public static Bitmap CURRENT_HEADER_IMAGE = null;
    public static Bitmap CURRENT_HEADER_FOREGROUND_IMAGE = null;
    public static Bitmap BLURR_BITMAP = null;
    public static int BTN_BACK = R.drawable.white_arrow;
    /** "#rrggbb" or a file name under PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY; null for none. */
    public static String SHELF_BACKGROUND = null;

    // State
    public static String CURRENT_CATEGORY = "All Category";
    public static boolean IS_ONLINE = true;
    public static String EBOOK_SHARE_TEXT = "";
    public static ArrayList<String> arrShelfBundleApps = new ArrayList<String>();

    // Feature flags
    public static boolean ENABLE_INAPPPURCHASE = true;
    public static boolean ENABLE_MBLURB = true;
    public static boolean ENABLE_REDEEM = true;
    public static boolean ENABLE_SUBSCRIPTION = true;
    public static boolean IS_CATEGORY_ENABLED = false;
    public static boolean IS_STANDALONE_SHELF = false;
    public static boolean MY_SHELF_EXISTS = true;
    public static boolean PRICE_SECTION_VISIBILITY = true;
    public static boolean SHOW_ALL_TITLES = true;
    public static boolean SHOW_LIBRARY = true;
    public static boolean SHOW_SIGNUP = true;

    /**
     * Paints a screen's header: the header bitmap when there is one, otherwise the header colour
     * (the theme colour when HEADER_BACKGROUND_IMAGE is not a colour). The optional inner view
     * shows the header foreground image.
     */
    public static void SetHeader(ImageView headerBg, ImageView innerHeader) {
        if (headerBg != null) {
            if (HEADER_BG_BITMAP != null) {
                headerBg.setImageBitmap(HEADER_BG_BITMAP);
                headerBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                int color = BOOKSHELF_THEME_COLOUR;
                try {
                    color = Color.parseColor(HEADER_BACKGROUND_IMAGE);
                } catch (Exception e) {
                    HEADER_BACKGROUND_IMAGE = String.format("#%06X", 0xFFFFFF & BOOKSHELF_THEME_COLOUR);
                }
                headerBg.setImageBitmap(null);
                headerBg.setBackgroundColor(color);
            }
        }
        if (innerHeader != null) {
            if (HEADER_FG_BITMAP != null) {
                innerHeader.setImageBitmap(HEADER_FG_BITMAP);
                innerHeader.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                innerHeader.setImageBitmap(null);
            }
        }
    }
}
