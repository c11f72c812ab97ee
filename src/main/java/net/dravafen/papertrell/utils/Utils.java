package net.dravafen.papertrell.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.baselibrary.librarydb.BooksViewModel;
import net.dravafen.papertrell.sociallayer.MBConst;

/**
 * App-wide helpers: logging, network state, persisted details, dialogs and validation.
 */
public final class Utils {

    /**
     * SharedPreferences file of saveDetails/getDetails, the rating flag and the push token.
     */
    private static final String DETAILS_PREFS = "PapertrellDetails";
    private static final String KEY_PREVIOUS_USER = "Previous_user_details";
    private static final String KEY_PUSH_TOKEN = "pushToken";

    private Utils() {
    }

    private static SharedPreferences getDetailsPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(DETAILS_PREFS, Context.MODE_PRIVATE);
    }

    public static void Logd(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    /**
     * True when Android reports a connected network. Usable from any thread.
     */
    public static boolean checkNetworkStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * As checkNetworkStatus; with showToast (UI thread only) a missing network is also told to
     * the user.
     */
    public static boolean checkNetworkAndShowToast(Context context, boolean showToast) {
        boolean connected = checkNetworkStatus(context);
        if (!connected && showToast)
            Toast.makeText(context, context.getString(R.string.str_no_network_msg), Toast.LENGTH_SHORT).show();
        return connected;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * "" for an acceptable e-mail address, otherwise the message to show.
     */
    public static String loginValidation(String email) {
        if (email == null || email.trim().length() == 0)
            return "Email cannot be empty";
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())
            return "Please enter a valid email address";
        return "";
    }

    public static void saveDetails(Context context, String key, String value) {
        getDetailsPrefs(context).edit().putString(key, value).apply();
    }

    public static String getDetails(Context context, String key, String defaultValue) {
        return getDetailsPrefs(context).getString(key, defaultValue);
    }

    public static boolean getlastMbratingbarvalue(Context context, String key, boolean defaultValue) {
        return getDetailsPrefs(context).getBoolean(key, defaultValue);
    }

    public static void clearlastMbratingbarvalue(Context context, String key) {
        getDetailsPrefs(context).edit().remove(key).apply();
    }

    /**
     * Stores the push token locally.
     */
    public static void storeFirebaseToken(Context context, String token) {
        getDetailsPrefs(context).edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    /**
     * A different user signed in: the titles the previous user downloaded are removed (files and
     * library rows), except the titles bundled with the shelf (shelfBundleApps). Then the current
     * user is recorded as the previous one. With no previous user recorded there is nothing to
     * clear. Runs on a background thread.
     */
    public static void clearPrevUserData(ArrayList<String> shelfBundleApps, PapyrusBaseLibraryActivity activity) {
        if (!getDetails(activity, KEY_PREVIOUS_USER, "").equals("")) {
            BooksViewModel booksViewModel = new BooksViewModel(activity.getApplication());
            List<Books> books = booksViewModel.loadAllBooks();
            if (books != null) {
                for (Books book : books) {
                    String bookId = book.getBookID();
                    if (shelfBundleApps.contains(bookId))
                        continue;
                    Logd("Utils", "clearPrevUserData removes " + bookId);
                    PapyrusBaseLibraryActivity.deleteTitleDirectory(bookId, "");
                    booksViewModel.deleteByID(bookId);
                }
            }
        }
        saveDetails(activity, KEY_PREVIOUS_USER, MBConst.MB_USERNAME_PASSWORD);
    }

    /**
     * Reads the whole stream as UTF-8 text. The caller closes the stream.
     */
    public static String convertStreamToString(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * True when AsyncTasks should run on AsyncTask.THREAD_POOL_EXECUTOR (every API level since
     * 11, so always with minSdk 21).
     */
    public static boolean doExecuteOnExecutor() {
        return true;
    }

    /**
     * A new, empty Bundle for image options (GlideLib.IMG_MAXWIDTH, GlideLib.IMG_COLOR_KEY).
     */
    public static Bundle getBundleImageExtra() {
        return new Bundle();
    }

    /**
     * map.get(key), or defaultValue when the map lacks the key.
     */
    public static String getKeyValue(HashMap<String, String> map, String key, String defaultValue) {
        if (map == null || !map.containsKey(key))
            return defaultValue;
        return map.get(key);
    }

    /**
     * A ProgressDialog, not yet shown.
     */
    public static ProgressDialog getNewProgressDialog(Context context, String message, boolean cancelable,
                                                      boolean indeterminate) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setIndeterminate(indeterminate);
        return dialog;
    }

    /**
     * Creates the key/value settings table of a title's database.
     */
    public static String getSettingsTableQuery() {
        return "CREATE TABLE IF NOT EXISTS 'Settings'('Key' TEXT PRIMARY KEY NOT NULL UNIQUE, 'Value' TEXT)";
    }

    public static void setHardWareFlags(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }
}
