/*
 * Starts the stub server and points the app at it, then launches the activity that the package
 * manager resolves as the app's launcher. It pumps the main looper until the book store's title
 * map fills, printing each visible text on screen and saving the decor view as a PNG. The stub
 * server is stopped in a finally block, so a failed launch or a failed write still releases it.
 */
package net.dravafen.papertrell;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dravafen.papertrell.baselibrary.ServerSettings;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the server replacement, launches the app's launcher activity as
 * Android would, lets it load, prints the texts on the screen and writes a screenshot.
 * Run with -Dtest=AppStart; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // A server.port system property picks the port, and the default 0 lets the stub server
        // choose a free one; the port actually used is returned and goes into the server address
        // below.
        int port = StubServer.start(Integer.getInteger("server.port", 0));
        try {
            Application app = RuntimeEnvironment.getApplication();
            ServerSettings.setServerAddress(app, "http://127.0.0.1:" + port);

            // The launcher is resolved the way the home screen would, with a MAIN/LAUNCHER intent
            // limited to this package; only the first match is used, and get(0) throws if the
            // manifest declares none.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
            String launcher = launchers.get(0).activityInfo.name;
            launch.setClassName(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setup() drives the activity through create, start and resume, so its loading work
            // has begun before the wait below.
            Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();

            long end = System.currentTimeMillis() + 30000;
            // Each round runs the queued main-thread work and then sleeps 50 ms so background
            // threads can deliver; after 30 s it goes on without failing, and whatever has loaded
            // is printed.
            while (System.currentTimeMillis() < end && (BookStoreActivity.mapTitles == null || BookStoreActivity.mapTitles.isEmpty())) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // After the titles arrive, 40 more rounds of at least 50 ms each (about 2 s) let
            // images and layout catch up before the capture.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            View root = activity.getWindow().getDecorView();
            System.out.println("== " + launcher + " (server on port " + port + ")");
            printTexts(root);

            // The bitmap takes the decor view's laid-out size, which is why it is drawn only after
            // the waits above.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            File png = new File(System.getProperty("screenshot", "target/bookstore.png")).getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png);
        } finally {
            StubServer.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown() is false for any view under a hidden ancestor, so returning here skips whole
        // hidden subtrees.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
