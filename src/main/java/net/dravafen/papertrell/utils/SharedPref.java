/*
 * Stores the bookshelf's boolean flags in one private SharedPreferences file, keyed by the enum
 * constant's name, for example "IS_FIRST_LAUNCH".
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Boolean flags of the bookshelf, stored in the app's SharedPreferences under the key's name.
 */
public final class SharedPref {

    private static final String BOOKSHELF_PREFS = "BookShelfSharedPref";

    public enum BookShelfSharedPrefKeys {
        IS_FIRST_LAUNCH,
        BOOK_EXTRACTED_STATE
    }

    private SharedPref() {
    }

    /**
     * Uses the application context, so an Activity or a Service passed in reaches the same file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(BOOKSHELF_PREFS, Context.MODE_PRIVATE);
    }

    public static boolean getValueBookShelf(Context context, BookShelfSharedPrefKeys key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key.name(), defaultValue);
    }

    public static void setValueBookShelf(Context context, BookShelfSharedPrefKeys key, boolean value) {
        // apply writes to disk in the background, but a get in the same process sees the new value
        // at once.
        getPrefs(context).edit().putBoolean(key.name(), value).apply();
    }
}
