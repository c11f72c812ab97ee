/*
 * Robolectric tests that drive the app's view helpers against a local HTTP server started before
 * each test and stopped after it. Each test builds a resumed SupportActivity as host, then checks
 * what the user would see: custom dialogs, the loader popup, alerts, Glide covers, fallback fonts,
 * and notifications whose taps are read back as started activity intents. Image, comment-page and
 * push tests build their URLs from the server base, so results depend on what that server returns.
 * Asynchronous work is settled either by idling the main looper or by polling with
 * AppTestSupport.waitUntil.
 */
package net.dravafen.papertrell;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelf.SupportActivity;
import net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser;
import net.dravafen.papertrell.components.quiz.QZ01;
import net.dravafen.papertrell.customviews.CustomDialog;
import net.dravafen.papertrell.customviews.CustomLoaderView;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.helpers.FabricHandler;
import net.dravafen.papertrell.helpers.FlurryHandler;
import net.dravafen.papertrell.helpers.PushMessagingService;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.TypeFaceProvider;
import net.dravafen.papertrell.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTypeface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dialogs and views, images, fonts, analytics and push.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest {

    /**
     * The Robolectric application; its shadow exposes the latest popup window and the queue of
     * started activities that tap and clearStartedActivities read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Loopback base URL of this test's server, set in setUp; cover, missing-image and comment-page
     * URLs are all built from it.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        // The value returned by startServer is used as the port, so every test talks to its own
        // freshly started server.
        server = "http://127.0.0.1:" + AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Paired with setUp, so a server is stopped after every test, whether it passed or failed.
        AppTestSupport.stopServer();
    }

    /** A plain screen of the app (the slide menu's Help) to host views and dialogs. */
    private SupportActivity host() {
        // setup() runs the activity through create, start and resume, so dialogs and popups have a
        // live window to attach to.
        return Robolectric.buildActivity(SupportActivity.class).setup().get();
    }

    private static int background(android.view.View v) {
        // The cast throws ClassCastException if the background is not a flat ColorDrawable, which
        // is why the gradient header is read separately.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** CustomDialog buttons and colours, the listener decides closing; CustomLoaderView; ShowAlert. */
    @Test
    public void dialogsAndLoader() throws Exception {
        SupportActivity activity = host();
        List<Integer> clicked = new ArrayList<>();
        // The listener's return value decides closing: id 0 (Keep) returns false and the dialog
        // stays open; any other id returns true and closes it.
        CustomDialog dialog = new CustomDialog(activity, new String[]{"Keep", "Close", "Other"}, "Heading", "Body text",
                id -> {
                    clicked.add(id);
                    return id != 0;
                });
        // Each pair is {background, text}. Only two pairs are given for three buttons, so the
        // third keeps the grey default checked below.
        dialog.setBtnColors(new int[][]{{Color.BLUE, Color.WHITE}, {Color.RED, Color.YELLOW}});
        dialog.setHeaderColors(Color.GREEN, Color.BLACK);
        dialog.setBodyColors(Color.CYAN, Color.MAGENTA);
        dialog.show();
        assertTrue(dialog.isShowing());

        TextView title = dialog.findViewById(R.id.book_title);
        assertEquals("Heading", title.getText().toString());
        assertEquals(Color.GREEN, title.getCurrentTextColor());
        TextView body = dialog.findViewById(R.id.exitText);
        assertEquals("Body text", body.getText().toString());
        assertEquals(Color.CYAN, body.getCurrentTextColor());
        assertEquals(Color.MAGENTA, background(dialog.findViewById(R.id.llDialogBody)));
        GradientDrawable header = (GradientDrawable) dialog.findViewById(R.id.dialog_header).getBackground();
        assertEquals(Color.BLACK, header.getColor().getDefaultColor());

        LinearLayout buttons = dialog.findViewById(R.id.llbtncontainer);
        assertEquals(5, buttons.getChildCount()); // three buttons, two spacers
        // The buttons sit at indices 0, 2 and 4 because the spacers occupy 1 and 3.
        Button keep = (Button) buttons.getChildAt(0), close = (Button) buttons.getChildAt(2), other = (Button) buttons.getChildAt(4);
        assertEquals("Keep", keep.getText().toString());
        assertEquals(Color.BLUE, background(keep));
        assertEquals(Color.WHITE, keep.getCurrentTextColor());
        assertEquals(Color.RED, background(close));
        assertEquals(Color.YELLOW, close.getCurrentTextColor());
        assertEquals(Color.parseColor("#C0C4C5"), background(other));
        // The unstyled third button also shares the row by weight 1.
        assertEquals(1f, ((LinearLayout.LayoutParams) other.getLayoutParams()).weight, 0f);

        // Keep reports id 0 and the listener returns false, so the dialog stays open. Close
        // reports 1, returns true and dismisses it, which leaves clicked as [0, 1].
        keep.performClick();
        assertTrue(dialog.isShowing());
        close.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(java.util.Arrays.asList(0, 1), clicked);

        CustomLoaderView loader = new CustomLoaderView(activity, "Please wait", "Loading titles");
        loader.showPopup();
        // The show is posted with a delay, so the popup only exists once the main looper has run
        // 60 ms of delayed tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertEquals("Please wait", ((TextView) popup.getContentView().findViewById(R.id.ptHeading)).getText().toString());
        assertEquals("Loading titles", ((TextView) popup.getContentView().findViewById(R.id.ptMessage)).getText().toString());
        loader.hidePopUp();
        assertFalse(popup.isShowing());
        // Hidden before the delayed show: it stays hidden.
        loader.showPopup();
        loader.hidePopUp();
        // Running the same delay after the hide must not bring the popup back, so the posted show
        // is either cancelled or ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertFalse(popup.isShowing());

        List<String> answers = new ArrayList<>();
        // The constructor shows the alert itself, so the test reads it straight from
        // ShadowAlertDialog without calling show.
        new ShowAlert(activity, "Delete it?", "Yes", "No", "Delete", new ShowAlert.ShowAlertListener() {
            @Override
            public void onPositiveBtnClicked() {
                answers.add("yes");
            }

            @Override
            public void onNegativeBtnClicked() {
                answers.add("no");
            }
        });
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete it?", shadowOf(alert).getMessage().toString());
        assertEquals("Delete", shadowOf(alert).getTitle().toString());
        // Not cancelable, so only the two buttons can end it.
        assertFalse(shadowOf(alert).isCancelable());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click's posted work before the answer and the dismissal are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("no"), answers);
        assertFalse(alert.isShowing());
    }

    /** Loads through GlideLib and returns what the listener got: a Bitmap or the failure. */
    private static Object load(Context context, GlideLib lib, ImageView view) throws Exception {
        // One-element array as a holder the anonymous listener can write to. It stays null until a
        // success or failure callback fires, which is the condition waitUntil polls.
        Object[] result = new Object[1];
        lib.loadImageInto(view, new GlideListener() {
            @Override
            public void onLoadingStarted() {
            }

            @Override
            public void onLoadingComplete(Bitmap loadedImage, int width, int height) {
                result[0] = loadedImage;
            }

            @Override
            public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView imageView) {
                // A null exception is replaced by a marker string, so a failure still ends the
                // wait.
                result[0] = e != null ? e : "failed";
            }
        });
        AppTestSupport.waitUntil("image loaded", () -> result[0] != null);
        return result[0];
    }

    private static ImageView imageView(Context context, int width, int height) {
        ImageView view = new ImageView(context);
        // The view is never attached to a window, so these layout params are the only size it has.
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return view;
    }

    private static boolean logged(String tag, String message) {
        // The whole message must match exactly, so "SUCCESS: " plus a URL matches only that URL.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    /** GlideLib loads the CDN cover, falls back to the title URL, and resizes local files. */
    @Test
    public void glideLoadsCdnFallsBackAndResizes() throws Exception {
        SupportActivity activity = host();
        // The two URLs differ only by cdn=1, so the logs show which one supplied the image.
        String cdn = server + "/image?id=1001&cdn=1", title = server + "/image?id=1001";

        // The second argument is tried first: the SUCCESS log names the cdn URL, and the title URL
        // is the fallback.
        GlideLib lib = new GlideLib(activity, title, cdn);
        // Each load goes to the server instead of reusing a cached bitmap, so the FAILED and
        // SUCCESS logs come from this load.
        lib.disableCache(true);
        Object loaded = load(activity, lib, imageView(activity, 120, 160));
        assertTrue(loaded instanceof Bitmap);
        assertTrue(logged("GLIDE", "SUCCESS: " + cdn));

        String missing = server + "/missing.png";
        // With a missing first URL the load still yields a Bitmap: a FAILED log for the missing
        // URL, then SUCCESS for the title URL.
        lib = new GlideLib(activity, title, missing);
        lib.disableCache(true);
        loaded = load(activity, lib, imageView(activity, 120, 160));
        assertTrue(loaded instanceof Bitmap);
        assertTrue(logged("GLIDE", "FAILED: " + missing));
        assertTrue(logged("GLIDE", "SUCCESS: " + title));

        // When both URLs fail, the listener receives the GlideException itself.
        lib = new GlideLib(activity, server + "/missing-too.png", missing);
        lib.disableCache(true);
        assertTrue(load(activity, lib, imageView(activity, 120, 160)) instanceof GlideException);

        // A local 800 px wide cover with a 150 px limit is halved twice, to 200 px, and written back.
        File cover = new File(activity.getFilesDir(), "cover.png");
        ImageIO.write(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), "png", cover);
        // The file size is recorded before loading, to show afterwards that the resized image
        // replaced the file.
        long before = cover.length();
        lib = new GlideLib(activity, cover, 150, null);
        lib.disableCache(true);
        // Worked numbers: width 800 → 400 → 200 and height 400 → 200 → 100, keeping the 2:1 shape.
        // The view is made 800×400 so its own size does not shrink the result.
        Bitmap resized = (Bitmap) load(activity, lib, imageView(activity, 800, 400));
        assertEquals(200, resized.getWidth());
        assertEquals(100, resized.getHeight());
        assertTrue(cover.length() != before);
    }

    private static String family(Typeface typeface) {
        // A null typeface maps to null, so the equals checks in the wait stay false instead of
        // throwing.
        return typeface == null ? null : ((ShadowTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName();
    }

    /** With no font provider PTextView and a Button get the bundled Aleo font. */
    @Test
    public void fontsFallBackToBundledAleo() throws Exception {
        SupportActivity activity = host();
        // With no font provider available, the default typeface is already the bundled Aleo
        // regular.
        assertEquals(TypeFaceProvider.aleo_regular, family(TypeFaceProvider.getTypeFace(activity)));

        PTextView text = new PTextView(activity, null);
        text.setTypeFace(16);
        Button button = new Button(activity);
        TypeFaceProvider.requestDownloadFont(activity, "Roboto", null, 400); // no view: the fallback skips it
        TypeFaceProvider.requestDownloadFontButton(activity, "Roboto", button, 500);
        // Both fonts are applied asynchronously, so the test polls until the text view and the
        // button each carry Aleo.
        AppTestSupport.waitUntil("fallback fonts", () -> TypeFaceProvider.aleo_regular.equals(family(text.getTypeface()))
                && TypeFaceProvider.aleo_regular.equals(family(button.getTypeface())));
    }

    /**
     * Push to a closed app (the process started, no screen built yet), the Firebase app,
     * the search event, Flurry with and without a sender id, tapped notifications, a contextkey link.
     */
    @Test
    public void analyticsAndPush() throws Exception {
        // The app's process set up analytics and push: the messaging service stores a new token and
        // shows each push before any screen exists; tapping one opens the shelf home, then its deep
        // link: with no screen or title open, a comments link (its title named by contextkey) opens
        // the page on the current server; later a component of the downloaded, open title.
        PapyrusConst.CURRENT_BOOK_ID = null;
        // create() runs the service's onCreate, as when the process starts for a push with no
        // screen open.
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        // The new token is read back from the app's stored details under the key "pushToken".
        service.onNewToken("token-2");
        assertEquals("token-2", Utils.getDetails(app, "pushToken", null));
        service.onMessageReceived(push("Reminder", null));
        // Receiving a push leaves the default Firebase app initialised with the app's own
        // application id.
        assertEquals(app.getString(R.string.google_app_id), FirebaseApp.getInstance().getOptions().getApplicationId());
        // A push without a deep link opens only the shelf home.
        assertEquals(Collections.singletonList(BookStoreActivity.class.getName()), classes(tap("Reminder")));
        service.onMessageReceived(push("Comments", "papertrell://mblurb/open?contextkey=1002&type=comments"));
        List<Intent> opened = tap("Comments");
        // The comments link opens the shelf home first and then the external browser, so start
        // order matters.
        assertEquals(Arrays.asList(BookStoreActivity.class.getName(), ExternalBrowser.class.getName()), classes(opened));
        String page = opened.get(1).getStringExtra("browserUrl");
        // contextkey 1002 becomes id=1002 in the page path, on the current server.
        assertTrue(page.startsWith(server + "/title/activity?id=1002&type=comments"));
        // Requests the page for real, to check that the server serves the URL the link was turned
        // into.
        assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
        // The quiz deep link below resolves against the title now open.
        ComponentJobsTest.openTitle("ma10demo", "1001");
        service.onMessageReceived(push("New quiz", "papertrell://quiz-demo-1"));
        assertEquals(Arrays.asList(BookStoreActivity.class.getName(), QZ01.class.getName()), classes(tap("New quiz")));

        // A search logs the SearchAnalytics event through Firebase Analytics; its measurement hands
        // the event to an interceptor (no uploads here). This build is a debug build (isDebugMode,
        // for the server settings), whose search screen skips the event, so the test makes the
        // call that a search of a non-debug build makes.
        List<Bundle> events = new CopyOnWriteArrayList<>();
        // The interceptor receives events in place of uploads. A CopyOnWriteArrayList lets it add
        // entries from another thread while waitUntil reads the list.
        AppMeasurementSdk.getInstance(app).setEventInterceptor((origin, name, params, time) -> {
            if (name.equals("SearchAnalytics"))
                events.add(params);
        });
        FabricHandler.setSearchAnswers("yoga", "All Category", app);
        AppTestSupport.waitUntil("search event", () -> !events.isEmpty());
        // The search term is carried in the SearchedTitle parameter of the first captured event.
        assertEquals("yoga", events.get(0).getString("SearchedTitle"));

        // Without a sender id Flurry starts analytics only; with one, messaging reaches FlurryHandler.
        FlurryHandler.getInstance().initFlurry(app, "");
        // The same singleton is started a second time, now with a sender id.
        FlurryHandler.getInstance().initFlurry(app, "sender-1");
    }

    /**
     * Builds a data-only message with a title and a fixed body. The deeplink key is added only
     * when one is given.
     */
    private static RemoteMessage push(String title, String deeplink) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("body", "Have a look");
        if (deeplink != null)
            data.putString("deeplink", deeplink);
        return new RemoteMessage(data);
    }

    /** Taps the notification with this title; returns the activities it started, first to last. */
    private List<Intent> tap(String title) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starts from an empty queue, so the list returned below holds only this tap's activities.
        clearStartedActivities();
        // Every shown notification with this title is fired, so pushes sent earlier with the same
        // title would be tapped too.
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE)))
                notification.contentIntent.send();
        // The pending intents start their activities through the main looper, so it must be idled
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            started.add(0, intent);
        return started;
    }

    private static List<String> classes(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents)
            names.add(intent.getComponent().getClassName());
        return names;
    }

    private void clearStartedActivities() {
        // Drains the queue by reading until it returns null; the loop body is empty on purpose.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }
}
