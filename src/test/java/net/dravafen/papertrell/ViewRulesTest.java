/*
 * Robolectric tests that pin down three view rules: when GlideLib's bitmap resize returns a new
 * bitmap and when it writes a file, how CustomDialog lays out and styles its buttons, and which
 * errors BookShelfRegister's sign-up and sign-in forms set. The form tests open the register
 * screen through openRegister, then fill fields, click or send Done, and read each field's error
 * through the small helpers below. Each test builds its own activity, so no state carries over
 * between tests.
 */
package net.dravafen.papertrell;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.dravafen.papertrell.bookshelf.LibraryActivity;
import net.dravafen.papertrell.bookshelf.SupportActivity;
import net.dravafen.papertrell.customviews.CustomDialog;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.BookShelfRegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of GlideLib's resize, CustomDialog's buttons, BookShelfRegister's form checks.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

    /**
     * View ids that the register screen's clickable views are looked up by; the tests click them
     * through findViewById.
     */
    private static final int SIGN_IN = 0xFF0001, SUBMIT_SIGN_UP = 0xFF0005;
    /**
     * Ids of EditText fields that are looked up with field(), alongside the R.id fields.
     */
    private static final int SIGN_IN_PASSWORD = 1, SIGN_UP_CONFIRM_PASSWORD = 2;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Asserted outcomes: 1600x1000 capped at 500 comes back as 800x500, and capped at 300 comes
     * back 400 wide. A 400x300 bitmap under the 500 cap comes back as the same instance. Null
     * gives null. With a path, a file is written only when a new bitmap is made.
     */
    @Test
    public void resizeHalvesUntilHalfFitsAndWritesOnlyResized() throws Exception {
        GlideLib lib = new GlideLib(app);
        Bitmap wide = Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888);
        Bitmap resized = lib.getResizedBitmap(wide, 500);
        assertEquals(800, resized.getWidth());
        assertEquals(500, resized.getHeight());
        Bitmap small = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        assertSame(small, lib.getResizedBitmap(small, 500));
        assertNull(lib.getResizedBitmap(null, 500));

        File written = new File(app.getFilesDir(), "resized.png");
        assertEquals(400, lib.getResizedBitmap(wide, 300, written.getPath()).getWidth());
        assertTrue(written.length() > 0);
        File untouched = new File(app.getFilesDir(), "untouched.png");
        assertSame(small, lib.getResizedBitmap(small, 300, untouched.getPath()));
        assertFalse(untouched.exists());
    }

    /**
     * With two labels, child 0 is the first button and child 2 is the second. This is why the
     * weight sum is 2 while the second button is read at index 2. Button 0 takes the drawable
     * instead of its BLUE pair. Button 2 takes the first colour of the second pair, RED.
     */
    @Test
    public void dialogButtonsFollowDrawablesColoursAndCount() {
        SupportActivity activity = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // No listener: every button closes the dialog; a drawable wins over a colour pair.
        CustomDialog dialog = new CustomDialog(activity, new String[]{"A", "B"}, "", "", null);
        Drawable drawable = new ColorDrawable(Color.GREEN);
        dialog.setBtnDrawable(new Drawable[]{drawable});
        dialog.setBtnColors(new int[][]{{Color.BLUE, Color.WHITE}, {Color.RED, Color.BLACK}});
        dialog.show();
        LinearLayout buttons = dialog.findViewById(R.id.llbtncontainer);
        assertEquals(2f, buttons.getWeightSum(), 0f);
        assertSame(drawable, buttons.getChildAt(0).getBackground());
        assertEquals(Color.RED, ((ColorDrawable) buttons.getChildAt(2).getBackground()).getColor());
        buttons.getChildAt(2).performClick();
        assertFalse(dialog.isShowing());

        // One button keeps its full width and gets no spacer; no labels, no buttons.
        CustomDialog single = new CustomDialog(activity, new String[]{"OK"}, "", "", id -> false);
        single.show();
        LinearLayout one = single.findViewById(R.id.llbtncontainer);
        assertEquals(1, one.getChildCount());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) one.getChildAt(0).getLayoutParams();
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(0f, params.weight, 0f);
        CustomDialog none = new CustomDialog(activity, new String[0], "", "", null);
        none.show();
        assertEquals(0, ((LinearLayout) none.findViewById(R.id.llbtncontainer)).getChildCount());
    }

    /**
     * START_ACTIVITY_ON_SUCCESS names LibraryActivity and travels inside the "BundleExtra" extra,
     * the key under which the register screen is launched here.
     */
    private BookShelfRegister openRegister() {
        Bundle bundle = new Bundle();
        bundle.putString(BookShelfRegister.START_ACTIVITY_ON_SUCCESS, LibraryActivity.class.getCanonicalName());
        return Robolectric.buildActivity(BookShelfRegister.class,
                new Intent(app, BookShelfRegister.class).putExtra("BundleExtra", bundle)).setup().get();
    }

    private static EditText field(BookShelfRegister a, int id) {
        return a.findViewById(id);
    }

    /**
     * Null means the field has no error set, so assertNull reads as "this field passed
     * validation".
     */
    private static String error(BookShelfRegister a, int id) {
        CharSequence e = field(a, id).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Resets errors between phases of a test, so each phase's assertions see only the errors its
     * own submit produced.
     */
    private static void clearErrors(BookShelfRegister a, int... ids) {
        for (int id : ids)
            field(a, id).setError(null);
    }

    @Test
    public void signUpFormBranches() {
        BookShelfRegister a = openRegister();
        // The confirmation field is listed by its plain id, so clearErrors resets it along with
        // the R.id fields.
        int[] ids = {R.id.etSignUpDisplayName, R.id.etSignUpEmail, R.id.etSignUpPassword, SIGN_UP_CONFIRM_PASSWORD};
        // Spaces fill a field; an empty e-mail is an empty field; an empty confirmation spares the password.
        field(a, R.id.etSignUpDisplayName).setText("   ");
        field(a, R.id.etSignUpPassword).setText("abcdef");
        a.findViewById(SUBMIT_SIGN_UP).performClick();
        assertNull(error(a, R.id.etSignUpDisplayName));
        assertEquals("Empty field!", error(a, R.id.etSignUpEmail));
        assertEquals("Empty field!", error(a, SIGN_UP_CONFIRM_PASSWORD));
        assertNull(error(a, R.id.etSignUpPassword));

        // The password is trimmed before its length is checked; Done on the confirmation submits.
        clearErrors(a, ids);
        field(a, R.id.etSignUpEmail).setText("someone@example.com");
        // The leading space is the point here: " abc12" is 6 characters as typed but 5 after
        // trimming, so it fails the minimum of 6.
        field(a, R.id.etSignUpPassword).setText(" abc12");
        field(a, SIGN_UP_CONFIRM_PASSWORD).setText("abc12");
        field(a, SIGN_UP_CONFIRM_PASSWORD).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Password must be a minimum of 6 characters", error(a, R.id.etSignUpPassword));
        // The confirmation "abc12" gets no error even though the typed password has a leading
        // space.
        assertNull(error(a, SIGN_UP_CONFIRM_PASSWORD));

        // On the sign-in panel the confirmation's Done does nothing; the sign-in password's Done signs in.
        clearErrors(a, ids);
        // Switches to the sign-in panel. The next Done on the sign-up confirmation must then leave
        // the sign-up password without an error.
        a.findViewById(SIGN_IN).performClick();
        field(a, SIGN_UP_CONFIRM_PASSWORD).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(error(a, R.id.etSignUpPassword));
        field(a, SIGN_IN_PASSWORD).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Password cannot be empty", error(a, SIGN_IN_PASSWORD));
        assertEquals("Email cannot be empty", error(a, R.id.etSignInEmail));
    }

    /**
     * A form that passes every check still stops at the network test.
     */
    @Test
    public void validFormWithoutNetworkOnlyWarns() {
        BookShelfRegister a = openRegister();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Utils.checkNetworkStatus report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        field(a, R.id.etSignUpDisplayName).setText("Someone");
        field(a, R.id.etSignUpEmail).setText("someone@example.com");
        field(a, R.id.etSignUpPassword).setText("secret1");
        field(a, SIGN_UP_CONFIRM_PASSWORD).setText("secret1");
        a.findViewById(SUBMIT_SIGN_UP).performClick();
        // Nothing goes further after the warning: no alert dialog is shown and the screen stays
        // open.
        assertEquals(a.getString(R.string.str_no_network_msg), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(a.isFinishing());
    }
}
