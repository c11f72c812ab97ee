package net.dravafen.papertrell.baselibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

import net.dravafen.papertrell.baselibrary.librarydb.BookShelfViewModel;
import net.dravafen.papertrell.baselibrary.librarydb.BooksViewModel;
import net.dravafen.papertrell.sociallayer.MBComponent;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.DisplayUtils;

/**
 * Base of the bookshelf screens. onCreate sets up the global values in PapyrusConst (screen,
 * directories, device id, default images), hands the application context to SocialLayer and
 * creates the two view models of the library database.
 */
public class PapyrusBaseLibraryActivity extends Activity {

    private static final String TAG = "PapyrusBaseLibrary";

    public BooksViewModel booksViewModel;
    public BookShelfViewModel bookShelfViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBComponent.baseLibraryActivity = new WeakReference<PapyrusBaseLibraryActivity>(this);
        SocialLayer.setContext(getApplicationContext());
        setUpConstants();
        booksViewModel = new BooksViewModel(getApplication());
        bookShelfViewModel = new BookShelfViewModel(getApplication());
    }

    private void setUpConstants() {
        DisplayUtils.setScreenConfiguration(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        PapyrusConst.IS_HIGH_RESOLUTION = metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH;
        PapyrusConst.IS_EXTRA_HIGH_RESOLUTION = metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH;
        if (PapyrusConst.layoutHeights == null) {
            PapyrusConst.layoutHeights = new LayoutHeights();
        }

        // A title opened by MA10's reboot path may have changed PAPYRUS_BASE_DIRECTORY, so the
        // directories are set on every screen start.
        PapyrusConst.PAPYRUS_BASE_DIRECTORY = makeDir(new File(getFilesDir(), "titles"));
        PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY = makeDir(new File(getFilesDir(), "bookshelf"));
        PapyrusConst.CACHE_IMAGE_DIR = makeDir(new File(getCacheDir(), "images"));

        if (PapyrusConst.DEVICE_UNITQUE_ID == null || PapyrusConst.DEVICE_UNITQUE_ID.length() == 0) {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            PapyrusConst.DEVICE_UNITQUE_ID = (deviceId != null && deviceId.length() > 0)
                    ? deviceId : UUID.randomUUID().toString();
        }

        if (PapyrusConst.DEFAULT_BOOKICON == null) {
            PapyrusConst.DEFAULT_BOOKICON = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.icon_launcher));
        }
        if (PapyrusConst.DEFAULT_IMAGE == null) {
            Bitmap plain = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            plain.eraseColor(Color.parseColor("#EEEEEE"));
            PapyrusConst.DEFAULT_IMAGE = new BitmapDrawable(getResources(), plain);
        }
    }

    private static String makeDir(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "could not create " + dir);
        }
        return dir.getAbsolutePath();
    }

    /**
     * Starts the activity with this fully-qualified class name. The extras go into the intent
     * both as the "BundleExtra" bundle and as plain extras. CLEAR_ABOVE_ACTIVTY=true in the
     * extras clears the screens above an existing instance of the target.
     */
    public static void startActivityWithClassName(Context context, String className, Bundle extras) {
        Intent intent = new Intent();
        intent.setClassName(context, className);
        if (extras != null) {
            intent.putExtras(extras);
            intent.putExtra("BundleExtra", extras);
            if (extras.getBoolean("CLEAR_ABOVE_ACTIVTY", false)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * With an empty checksum, deletes the title's directory PAPYRUS_BASE_DIRECTORY/<titleId>;
     * otherwise its content directory for that checksum, PAPYRUS_BASE_DIRECTORY/<titleId>/<checksum>.
     */
    public static void deleteTitleDirectory(String titleId, String checksum) {
        if (titleId == null || titleId.length() == 0 || PapyrusConst.PAPYRUS_BASE_DIRECTORY == null) {
            return;
        }
        File titleDir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, titleId);
        if (checksum == null || checksum.length() == 0) {
            deleteRecursive(titleDir);
        } else {
            deleteRecursive(new File(titleDir, checksum));
        }
    }

    /**
     * Deletes the title's content for this checksum: its content directory (when a checksum is
     * given) and the title's downloaded zips left in the app's cache.
     */
    public static void deleteTitleDirectory(String titleId, String checksum, Context context) {
        if (titleId == null || titleId.length() == 0) {
            return;
        }
        if (checksum != null && checksum.length() > 0) {
            deleteTitleDirectory(titleId, checksum);
        }
        deleteRecursive(new File(context.getCacheDir(), titleId + ".zip"));
        deleteRecursive(new File(context.getCacheDir(), titleId + "_sample.zip"));
    }

    private static void deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        if (!file.delete()) {
            Log.e(TAG, "could not delete " + file);
        }
    }
}
