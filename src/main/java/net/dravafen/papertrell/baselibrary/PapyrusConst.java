package net.dravafen.papertrell.baselibrary;

import android.graphics.drawable.Drawable;

/**
 * Global values of the app: screen metrics, device flags, the app's directories, the current
 * shelf/book/component and a few one-shot flags. PapyrusBaseLibraryActivity.onCreate fills in
 * the values that depend on the device and the app's storage.
 */
public class PapyrusConst {

    // Screen
    public static int SCREEN_WIDTH = 0;
    public static int SCREEN_HEIGHT = 0;
    public static float DISPLAY_DENSITY = 1f;
    public static boolean IS_TABLET = false;
    public static boolean IS_HIGH_RESOLUTION = false;
    public static boolean IS_EXTRA_HIGH_RESOLUTION = false;
    public static boolean IS_STATUSBAR_VISIBLE = true;
    public static boolean ALLOW_SCREEN_ROTATION = false;
    public static LayoutHeights layoutHeights = null;

    // Directories under the app's own storage
    /** Root of the downloaded titles; a title lives in PAPYRUS_BASE_DIRECTORY/<titleId>/. */
    public static String PAPYRUS_BASE_DIRECTORY = null;
    /** Bookshelf data (titledetail/<id>.xml cache, shelf background). */
    public static String PAPYRUS_BOOKSHELF_BASE_DIRECTORY = null;
    /** Images written for sharing (covered by the FileProvider). */
    public static String CACHE_IMAGE_DIR = null;

    // Device
    public static String DEVICE_UNITQUE_ID = "";
    public static String PUSH_NOTIF_CHANNEL_ID = "bookshelf_notifications";

    // Shelf
    public static String BOOK_SHELF_ID = "bookshelf";
    public static String BOOK_SHELF_NAME = "Bookshelf";
    public static int BOOKSHELF_HOMESCREEN = 0;
    public static String ALL_CATEGORY_TITLE = "All Category";

    // Current title / component
    public static String APP_NAME = "";
    public static String CURRENT_BOOK_ID = null;
    public static String CURRENT_BOOK_CHECKSUM = "";
    public static ComponentData CURRENT_COMPONENT_DATA = null;

    // Bundle key under which the opener passes a navigation type to BookDetailActivity
    public static String NAVIGATION_TYPE = "NavigationType";

    // Flags
    public static boolean AUTO_START_DOWNLOAD = false;
    public static boolean CANCEL_TRACK_DOWNLOAD = false;
    public static boolean IS_SEARCH_ACTIVITY = false;

    // Default images (BitmapDrawables; GlideLib casts them)
    public static Drawable DEFAULT_BOOKICON = null;
    public static Drawable DEFAULT_IMAGE = null;
}
