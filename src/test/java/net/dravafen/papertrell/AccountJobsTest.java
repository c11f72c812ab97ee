/*
 * Robolectric tests of the account flows, run against a local stub server that is started before
 * each test and stopped after it. Helpers open BookShelfRegister the way the library's forced
 * login opens it, type into fields and click views by id, and read field errors. Because requests
 * run in the background, tests wait with AppTestSupport.waitUntil on alerts, started activities or
 * the stored BookShelf row before asserting. The tests cover how the subscription status is stored
 * and how it changes BookDetailActivity prices, the validation and server messages of sign-in,
 * sign-up and forgot-password, and the ServerSettings screen. They change shared static state such
 * as the MBConst login fields and the server address.
 */
package net.dravafen.papertrell;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ServerSettings;
import net.dravafen.papertrell.baselibrary.librarydb.BookShelf;
import net.dravafen.papertrell.baselibrary.librarydb.BookShelfViewModel;
import net.dravafen.papertrell.bookshelf.BookDetailActivity;
import net.dravafen.papertrell.bookshelf.LibraryActivity;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.BookShelfRegister;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Subscription status and prices, sign in / sign up / forgot password, server settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    // Ids BookShelfRegister gives its buttons at runtime.
    private static final int SIGN_UP = 0xFF0000, SIGN_IN = 0xFF0001, SUBMIT_SIGN_IN = 0xFF0004,
            SUBMIT_SIGN_UP = 0xFF0005, FORGOT_PASSWORD = 0xFF0007, SETTINGS = 0xFF0009;
    /**
     * The password fields are looked up by these fixed ids instead of R.id values.
     */
    private static final int SIGN_IN_PASSWORD = 1, SIGN_UP_CONFIRM_PASSWORD = 2;
    // Id BookDetailActivity gives its download/buy button.
    private static final int BTN_DOWNLOAD = 3;

    /**
     * Serves as the context for intents, view models, logout and the server-settings calls.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Port returned by startServer; serverSettingsChangesServerAddress rebuilds the working server
     * address from it.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test has a running server to send its requests to.
        port = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    /** The sign-in screen as the library's force-login opens it (CustomBookShelfUtils.showLoginScreen). */
    private BookShelfRegister openRegister() {
        Bundle bundle = new Bundle();
        // Names LibraryActivity as the screen to open after a successful sign-in;
        // signInShowsErrorsAndForwardsOnSuccess checks that the forward goes there.
        bundle.putString(BookShelfRegister.START_ACTIVITY_ON_SUCCESS, LibraryActivity.class.getCanonicalName());
        Intent intent = new Intent(app, BookShelfRegister.class).putExtra("BundleExtra", bundle);
        // setup() runs create, start and resume, so the views exist before findViewById is called.
        return Robolectric.buildActivity(BookShelfRegister.class, intent).setup().get();
    }

    private static void type(BookShelfRegister a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static CharSequence error(BookShelfRegister a, int id) {
        // Returns null when the field has no error; callers wrap the result in String.valueOf, so
        // "null" would fail the comparison with the expected message.
        return ((EditText) a.findViewById(id)).getError();
    }

    private static void click(BookShelfRegister a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Opens a new sign-in screen on each call. Success is detected when the screen starts its next
     * activity, and getNextStartedActivity also consumes that intent.
     */
    private void signIn(String email, String password) throws Exception {
        BookShelfRegister a = openRegister();
        click(a, SIGN_IN);
        type(a, R.id.etSignInEmail, email);
        type(a, SIGN_IN_PASSWORD, password);
        click(a, SUBMIT_SIGN_IN);
        AppTestSupport.waitUntil("sign-in forward", () -> shadowOf(a).getNextStartedActivity() != null);
    }

    /** The last alert the screen showed once its request ended (the progress dialog is an AlertDialog too). */
    private static String waitForAlert(String what) throws Exception {
        // ProgressDialog extends AlertDialog, so it is excluded; otherwise the wait would end on
        // the progress dialog and return its message.
        AppTestSupport.waitUntil(what, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private BookShelf waitForShelfStatus(int status) throws Exception {
        BookShelfViewModel shelves = new BookShelfViewModel(app);
        // Polls the stored row, which may still be null before the first status fetch, until its
        // subscription status equals the expected value.
        AppTestSupport.waitUntil("BookShelf status " + status, () -> {
            BookShelf s = shelves.getBookShelfByID(PapyrusConst.BOOK_SHELF_ID);
            return s != null && s.getSubscriptionStatus() == status;
        });
        return shelves.getBookShelfByID(PapyrusConst.BOOK_SHELF_ID);
    }

    /** The detail screen of a catalogue title, opened as a store cover opens it. */
    private BookDetailActivity openDetail(String search, String titleId) throws Exception {
        // Fetches the first page of up to 50 catalogue titles for the search term and parses them.
        // The detail screen then receives a one-entry map under "hashMapExtra"; an id missing from
        // the results would map to null.
        LinkedHashMap<String, TitleObject> titles = new StoreXMLParser(SocialLayer.getAllTitlesByPagination(
                MBConst.ACCESS_TOKEN, search, 0, "", "", 1, 50, -1)).getTitles(new HashMap<String, String>());
        HashMap<String, TitleObject> map = new HashMap<>();
        map.put(titleId, titles.get(titleId));
        Bundle bundle = new Bundle();
        bundle.putString(BookDetailActivity.BOOK_ID_TO_DISPLAY, titleId);
        bundle.putSerializable("hashMapExtra", map);
        Intent intent = new Intent(app, BookDetailActivity.class).putExtra("BundleExtra", bundle);
        return Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
    }

    /** The subscription status is fetched after sign-in, stored in BookShelf and decides the prices. */
    @Test
    public void subscriptionStatusIsStoredAndDecidesPrices() throws Exception {
        // "Desk Exercises" (1012): $1.99, free under a subscription.
        signIn("reader@example.com", "reader123");
        // Status 1 is the value stored after this account signs in, and its expiry date is stored
        // with it.
        BookShelf active = waitForShelfStatus(1);
        assertEquals("12/31/2030 23:59:59", active.getSubscriptionExpiryDate());
        BookDetailActivity detail = openDetail("Desk", "1012");
        TextView button = detail.findViewById(BTN_DOWNLOAD);
        // Free under the subscription: the buy button becomes DOWNLOAD, the price is struck through.
        AppTestSupport.waitUntil("free under subscription", () -> "DOWNLOAD".contentEquals(button.getText()));
        // Waits briefly so that UI updates after the button change finish before the remaining
        // assertions run.
        AppTestSupport.settle(300);
        assertTrue(detail.isSubscriptionActive());
        TextView price = detail.findViewById(R.id.tvbookprice);
        // Tests only the strike-through bit of the paint flags, since other flags may also be set.
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Free", ((TextView) detail.findViewById(R.id.tvbooksubscribedPrice)).getText().toString());
        assertEquals("DOWNLOAD", button.getText().toString());

        // Another account without a subscription: the stored row is updated and the price stands.
        MBlurbUtils.logout(app);
        // After logout, signing in with a different account updates the same BookShelf row to
        // status 0 with an empty expiry date.
        signIn("casual@example.com", "casual123");
        BookShelf inactive = waitForShelfStatus(0);
        assertEquals("", inactive.getSubscriptionExpiryDate());
        BookDetailActivity detail2 = openDetail("Desk", "1012");
        TextView price2 = detail2.findViewById(R.id.tvbookprice);
        AppTestSupport.waitUntil("price shown", () -> "$1.99".contentEquals(price2.getText()));
        AppTestSupport.settle(300);
        assertFalse(detail2.isSubscriptionActive());
        // A result of zero under the mask means the price is not struck through.
        assertEquals(0, price2.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals("$1.99", ((TextView) detail2.findViewById(BTN_DOWNLOAD)).getText().toString());
    }

    /** Sign in with its field errors, the server's message and the forward to startActivityOnSuccess. */
    @Test
    public void signInShowsErrorsAndForwardsOnSuccess() throws Exception {
        BookShelfRegister a = openRegister();
        click(a, SIGN_IN);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llSignInContent).getVisibility());
        // One submit with an incomplete e-mail and an empty password sets both field errors at
        // once.
        type(a, R.id.etSignInEmail, "reader@");
        click(a, SUBMIT_SIGN_IN);
        assertEquals("Password cannot be empty", String.valueOf(error(a, SIGN_IN_PASSWORD)));
        assertEquals("Please enter a valid email address", String.valueOf(error(a, R.id.etSignInEmail)));

        type(a, R.id.etSignInEmail, "reader@example.com");
        type(a, SIGN_IN_PASSWORD, "wrong-password");
        click(a, SUBMIT_SIGN_IN);
        // The server refuses the wrong password: an alert shows its message, the user stays logged
        // out and no screen is started.
        assertEquals("Incorrect email or password", waitForAlert("failure alert"));
        assertFalse(MBConst.IS_LOGGED_IN);
        assertNull(shadowOf(a).getNextStartedActivity());

        // The test expects this password, padded with spaces, to sign in, so the surrounding
        // spaces must not count.
        type(a, SIGN_IN_PASSWORD, " reader123 ");
        click(a, SUBMIT_SIGN_IN);
        // peek waits without consuming the intent; getNextStartedActivity then takes it for the
        // assertions.
        AppTestSupport.waitUntil("forward", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FROM_LOGIN", false));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(MBConst.IS_LOGGED_IN);
        assertEquals("reader@example.com", MBConst.MB_USERNAME_PASSWORD);
        assertTrue(MBlurbUtils.mbIsUserLoggedIn(app));
    }

    /** Sign up with the server's custom fields, the form errors, the snackbar, the "already" alert and a new account. */
    @Test
    @SuppressWarnings("unchecked")
    public void signUpValidatesAndRegisters() throws Exception {
        BookShelfRegister a = openRegister();
        assertEquals(View.VISIBLE, a.findViewById(R.id.llSignUpContent).getVisibility());
        ViewGroup custom = a.findViewById(R.id.llCustomViews);
        // The custom fields arrive from the server asynchronously; the first one, the company
        // field, is required.
        AppTestSupport.waitUntil("custom sign-up fields", () -> custom.getChildCount() == 3); // company*, birthday, topics
        // findEditText descends into the field's layout and returns its first EditText.
        EditText company = (EditText) findEditText(custom.getChildAt(0));
        type(a, R.id.etSignUpEmail, "new.reader@example");
        type(a, R.id.etSignUpPassword, "abc12");
        type(a, SIGN_UP_CONFIRM_PASSWORD, "abc123");
        // One submit produces four errors: empty display name, an e-mail without a domain suffix,
        // passwords that differ, and "abc12", which has 5 characters where at least 6 are needed.
        click(a, SUBMIT_SIGN_UP);
        assertEquals("Empty field!", String.valueOf(error(a, R.id.etSignUpDisplayName)));
        assertEquals("Please enter a valid email address", String.valueOf(error(a, R.id.etSignUpEmail)));
        assertEquals("Passwords do not match", String.valueOf(error(a, SIGN_UP_CONFIRM_PASSWORD)));
        assertEquals("Password must be a minimum of 6 characters", String.valueOf(error(a, R.id.etSignUpPassword)));
        AppTestSupport.settle(100);
        // The snackbar text is found by searching the whole view tree from the decor view.
        assertNotNull(findText(a.getWindow().getDecorView(), "Fill all the required fields!"));

        // Only the required custom field left empty: it is marked and nothing is sent.
        type(a, R.id.etSignUpDisplayName, "New Reader");
        type(a, R.id.etSignUpEmail, "casual@example.com");
        type(a, R.id.etSignUpPassword, "secret1");
        type(a, SIGN_UP_CONFIRM_PASSWORD, "secret1");
        // The earlier error is cleared first, so the next assertion shows that this submit sets it
        // again.
        company.setError(null);
        click(a, SUBMIT_SIGN_UP);
        assertEquals("Empty field!", String.valueOf(company.getError()));
        AppTestSupport.settle(300);
        // No dialog of any kind, not even the progress dialog, means that no request was sent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A known e-mail: the server refuses it and the screen offers the sign-in panel.
        company.setText("Acme Press");
        // Selects a topic option; the stored custom fields are later checked for it as id "t2"
        // with value "cooking".
        findText(custom, "Cooking").performClick();
        click(a, SUBMIT_SIGN_UP);
        assertTrue(waitForAlert("already alert").startsWith("Sorry, it looks like casual@example.com"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button switches to the sign-in panel and copies the refused e-mail into it.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(50);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llSignInContent).getVisibility());
        assertEquals("casual@example.com", ((EditText) a.findViewById(R.id.etSignInEmail)).getText().toString());

        // A new e-mail: the account is created, the user signed in and the screen closes.
        click(a, SIGN_UP);
        type(a, R.id.etSignUpEmail, "new.reader@example.com");
        click(a, SUBMIT_SIGN_UP);
        AppTestSupport.waitUntil("screen closed", a::isFinishing);
        assertTrue(MBConst.IS_LOGGED_IN);
        assertEquals("new.reader@example.com", MBConst.MB_USERNAME_PASSWORD);
        assertEquals("New Reader", MBConst.MB_DISPLAY_NAME);
        waitForShelfStatus(0);
        // The account exists on the server now: its password signs in, and it holds the custom fields.
        assertEquals(Boolean.TRUE, MBlurbUtils.bookshelfloginMerge(app, "new.reader@example.com", "secret1")[0]);
        // Reads StubServer's private static account map through reflection: e-mail to account
        // fields, where "customFields" holds the submitted JSON text. get(null) works because the
        // field is static.
        Field accounts = StubServer.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        String fields = ((Map<String, Map<String, String>>) accounts.get(null)).get("new.reader@example.com").get("customFields");
        // fields is passed as the failure message, so a failing assertion shows the stored JSON.
        assertTrue(fields, fields.contains("{\"type\":\"text\",\"id\":\"company\",\"value\":\"Acme Press\"}"));
        assertTrue(fields, fields.contains("\"values\":[{\"id\":\"t2\",\"value\":\"cooking\"}]"));

        // A social sign-up (login type 3 in the extras) opens the form with the profile picture.
        Bundle social = new Bundle();
        social.putInt(BookShelfRegister.SIGN_UP_TYPE_KEY, 3);
        // Passes the bundle under BUNDLE_EXTRA_KEY instead of the literal key used by
        // openRegister.
        BookShelfRegister b = Robolectric.buildActivity(BookShelfRegister.class, new Intent(app, BookShelfRegister.class)
                .putExtra(BookShelfRegister.BUNDLE_EXTRA_KEY, social)).setup().get();
        assertEquals(View.VISIBLE, b.findViewById(R.id.llSignUpContent).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.ivImage).getVisibility());
    }

    /** Forgot password checks the e-mail and shows the server's answer. */
    @Test
    public void forgotPasswordShowsServerMessage() throws Exception {
        BookShelfRegister a = openRegister();
        click(a, SIGN_IN);
        click(a, FORGOT_PASSWORD);
        assertEquals("Email cannot be empty", String.valueOf(error(a, R.id.etSignInEmail)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        type(a, R.id.etSignInEmail, "nobody@example.com");
        click(a, FORGOT_PASSWORD);
        assertEquals("No account is registered with nobody@example.com", waitForAlert("unknown e-mail answer"));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(a, R.id.etSignInEmail, "reader@example.com");
        click(a, FORGOT_PASSWORD);
        assertEquals("Password reset instructions have been sent to reader@example.com", waitForAlert("known e-mail answer"));
    }

    /** The settings button opens ServerSettings, whose Save changes where SocialLayer sends requests. */
    @Test
    public void serverSettingsChangesServerAddress() throws Exception {
        String good = ServerSettings.getServerAddress(app);
        // A path that does not exist on the server makes requests fail, and getForgotPassword
        // returns null.
        ServerSettings.setServerAddress(app, good + "/nowhere");
        assertNull(SocialLayer.getForgotPassword("reader@example.com"));

        BookShelfRegister register = openRegister();
        // This build runs against the local server replacement (isDebugMode): the button shows.
        assertEquals(View.VISIBLE, register.findViewById(SETTINGS).getVisibility());
        click(register, SETTINGS);
        Intent intent = shadowOf(register).getNextStartedActivity();
        assertEquals(ServerSettings.class.getName(), intent.getComponent().getClassName());

        // Builds ServerSettings from the intent the register screen started, so it receives the
        // same extras.
        ActivityController<ServerSettings> controller = Robolectric.buildActivity(ServerSettings.class, intent).setup();
        ServerSettings settings = controller.get();
        EditText address = (EditText) findEditText(settings.getWindow().getDecorView());
        assertEquals(good + "/nowhere", address.getText().toString());
        // The Save button is found by its label, because findText also matches Buttons, which are
        // TextViews.
        Button save = (Button) findText(settings.getWindow().getDecorView(), settings.getString(R.string.social_server_settings_save));

        address.setText("");
        save.performClick();
        // An empty address is refused with a field error, and the screen stays open.
        assertEquals("Empty field!", String.valueOf(address.getError()));
        assertFalse(settings.isFinishing());

        address.setText("  http://127.0.0.1:" + port + "  ");
        save.performClick();
        assertTrue(settings.isFinishing());
        // The padded address is saved trimmed. The screen then closes, shows a toast, and requests
        // reach the server again.
        assertEquals("http://127.0.0.1:" + port, ServerSettings.getServerAddress(app));
        assertNotNull(ShadowToast.getLatestToast());
        assertNotNull(SocialLayer.getForgotPassword("reader@example.com"));
    }

    /**
     * Depth-first search for the first TextView, including Buttons, whose text equals the given
     * string; returns null when there is none.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none.
     */
    private static View findEditText(View view) {
        if (view instanceof EditText)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
