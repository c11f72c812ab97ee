/*
 * An Android activity that holds a sign-in form and a sign-up form on one screen, shows one at a
 * time through showScreen, and sends either form to the server on background tasks. onCreate reads
 * the intent extras, then runs init, extractBundleVal, initListener and configUI in that order,
 * and then starts GetCustomSignUp, which downloads extra sign-up field definitions and adds them
 * to the form when they arrive. A successful sign-in or sign-up sets the shared logged-in flag,
 * stores the login type and starts VerifyUserSubscriptionAsync to save subscription status in the
 * bookshelf database. After that, sign-in opens the class named in the intent, or finishes when
 * there is none, and sign-up always finishes. validateForm and onSubmitSignUp write the
 * enteredEmail, pwd, displayName and customFields fields on the UI thread, and processSignUp reads
 * them later on a worker thread.
 */
package net.dravafen.papertrell.sociallayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.LayoutHeights;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.baselibrary.ServerSettings;
import net.dravafen.papertrell.baselibrary.librarydb.BookShelf;
import net.dravafen.papertrell.customviews.CustomSignUpView;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the ViewSwitcher.ViewFactory, makeView supplies each child view a ViewSwitcher asks for.
 */
public class BookShelfRegister extends PapyrusBaseLibraryActivity implements
        ViewSwitcher.ViewFactory {

    /**
     * Key inside the intent's "BundleExtra" bundle that names a class to open after a successful
     * sign-in. onCreate and onResume both read it.
     */
    public static final String START_ACTIVITY_ON_SUCCESS = "startActivityOnSuccess";

    /**
     * Ids that initListener puts on the two password fields, so onDoneClicked can tell which field
     * the keyboard's done action came from.
     */
    private static final int BTN_SIGN_IN_PASSWORD = 1;
    private static final int BTN_SIGN_UP_CONFIRM_PASSWORD = 2;
    /**
     * SIGN_UP_TYPE_KEY, SIGN_IN_USERNAME, DISPLAY_NAME_KEY and SHOW_SIGNUP_SCREEN are read by
     * extractBundleVal from the bundle stored under BUNDLE_EXTRA_KEY, which is a different intent
     * key from "BundleExtra".
     */
    public static final String SIGN_UP_TYPE_KEY = "loginType";
    public static final String SIGN_IN_USERNAME = "signInUserName";
    public static final String DISPLAY_NAME_KEY = "displayName";
    public static final String BUNDLE_EXTRA_KEY = "bundleExtras";
    public static final String SHOW_SIGNUP_SCREEN = "showScreen";

    /**
     * View ids that init puts on the buttons in place of their layout ids, so that one listener
     * can switch on them. SIGN_UP and SIGN_IN also serve as the screen ids held in
     * currentShowingScreen.
     */
    private static final int SIGN_UP = 0xFF0000;
    private static final int SIGN_IN = 0xFF0001;
    private static final int SUBMIT_SIGN_IN = 0xFF0004;
    private static final int SUBMIT_SIGN_UP = 0xFF0005;
    private static final int FORGOT_PASSWORD = 0xFF0007;
    private static final int SETTINGS_ID = 0xFF0009;

    private ProgressDialog pdDialog;
    private Context mContext;
    private PTextView btnSignup, btnSignIn, btnSubmitSignIn, btnSubmitSignUp;
    private PTextView tvForgotPassword;
    private LinearLayout llSignUpContent, llSignInContent, llMain, llCustomViews;
    private EditText etSignInEmail, etSignInPassword;
    private EditText etSignUpDisplayName;
    private EditText etSignUpEmail, etSignUpPassword, etSignUpCfrmPassword;
    private String enteredEmail, pwd;
    private String displayName;
    private ImageButton btnSettings;
    private FrameLayout fltopbar;
    /**
     * -1 means no social login type. extractBundleVal also maps a bundle value of 0 to -1, so only
     * the Facebook and Twitter cases in configUI and processSignUp act on it.
     */
    private int currLoginType = -1;
    private ImageView ivImage;
    /**
     * Starts true and stays true when the intent has no BUNDLE_EXTRA_KEY bundle. init reads it
     * before extractBundleVal can change it, which is why configUI picks the screen a second time.
     */
    private boolean showSignUpScreen = true;
    private String classToStartAfterSuccess = null;
    String actionToBePerformed = null;
    /**
     * -1 matches neither screen id, so the first showScreen call always applies its layout.
     */
    private int currentShowingScreen = -1;
    Snackbar snackbar = null;
    /**
     * Stays null until GetCustomSignUp has parsed the server's field list, and is set back to null
     * if that parse fails. validateForm and onSubmitSignUp skip custom fields while it is null.
     */
    private ArrayList<CustomSignUpView> customViewList;
    /**
     * The XML-wrapped JSON of custom field answers that onSubmitSignUp builds and processSignUp
     * sends. It stays null when there is no custom field list.
     */
    private String customFields;
    private boolean fromContinueUser;
    ProgressBar progressBar;
    /**
     * Read from shared preferences in init, defaulting to true, and written back as false once the
     * custom fields have loaded.
     */
    boolean firstLaunch = true;

    /**
     * Reacts only to the keyboard's done action, and only on the two fields that initListener gave
     * these ids. Returning false leaves the event unconsumed, so the default handling still runs.
     */
    private TextView.OnEditorActionListener onDoneClicked = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                switch (v.getId()) {
                    case BTN_SIGN_IN_PASSWORD:
                        onSubmitSignIn();
                        break;

                    case BTN_SIGN_UP_CONFIRM_PASSWORD:
                        onSubmitSignUp(false);
                        break;
                }
            }
            return false;
        }
    };

    /**
     * One listener shared by every button; it dispatches on the ids that init assigned.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @SuppressLint("ObsoleteSdkInt")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case SIGN_UP:
                    showScreen(SIGN_UP);
                    break;

                case SIGN_IN:
                    showScreen(SIGN_IN);
                    break;

                case SUBMIT_SIGN_IN:
                    onSubmitSignIn();
                    break;

                case SUBMIT_SIGN_UP:
                    onSubmitSignUp(false);
                    break;

                case FORGOT_PASSWORD:
                    onForgotPassword();
                    break;

                case SETTINGS_ID:
                    startServerSettings();
                    break;
            }
        }
    };
    private Resources mResourse;
    /**
     * The trimmed sign-in email. onSubmitSignIn and onForgotPassword set it, and the background
     * tasks read it instead of taking it as a parameter.
     */
    private String currentSignInEmail = "";

    /**
     * Any recreation that carries saved state finishes the activity instead of rebuilding the
     * forms, so the user has to reopen it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            finish();
            return;
        }
        mResourse = getResources();
        overridePendingTransition(R.animator.slide_up, R.animator.slide_down);
        setContentView(R.layout.bookshelf_register);
        DisplayUtils.setScreenConfiguration(BookShelfRegister.this);
        Utils.setHardWareFlags(getWindow());
        // Resets the shared display name at the start of every registration attempt.
        MBConst.MB_DISPLAY_NAME = "";
        // Saves this class's name under "lastActivityName".
        Utils.saveDetails(getApplicationContext(),
                "lastActivityName",
                "" + BookShelfRegister.this.getClass().getName());
        Intent mIntent = getIntent();
        Bundle mBundle = mIntent.getBundleExtra("BundleExtra");
        if (mBundle != null && mBundle.containsKey(START_ACTIVITY_ON_SUCCESS)) {
            classToStartAfterSuccess = mBundle
                    .getString(START_ACTIVITY_ON_SUCCESS);
        }
        // getExtras() is dereferenced directly, so the activity has to be started with an extras
        // bundle.
        fromContinueUser = getIntent().getExtras().getBoolean("fromContinueUser");
        enteredEmail = getIntent().getExtras().getString("enteredEmailId");
        // init must run before extractBundleVal, because extractBundleVal writes into the views
        // that init looks up. configUI then chooses the final screen from the bundle values.
        init();
        extractBundleVal();
        initListener();

        configUI();
        new GetCustomSignUp().execute();
    }

    /**
     * Turns each element of the array into one CustomSignUpView. A non-object element throws, and
     * GetCustomSignUp then drops the whole list, including any views already built.
     */
    private void parseJson(JSONArray rootArray) throws JSONException {
        for (int i = 0; i < rootArray.length(); i++) {
            JSONObject jsonObjectRoot = rootArray.getJSONObject(i);
            CustomSignUpView customSignUpView = new CustomSignUpView(mContext, jsonObjectRoot);
            customViewList.add(customSignUpView);
        }
    }

    /**
     * Reads the target class again because onNewIntent may have replaced the intent since
     * onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        Intent mIntent = getIntent();
        Bundle mBundle = mIntent.getBundleExtra("BundleExtra");
        if (mBundle != null && mBundle.containsKey(START_ACTIVITY_ON_SUCCESS)) {
            classToStartAfterSuccess = mBundle
                    .getString(START_ACTIVITY_ON_SUCCESS);
        }
    }


    // Keep the latest intent so that onResume reads its extras
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Looks up every view by its layout id before the setId calls below. Once those calls run,
     * findViewById with the old layout ids no longer finds these buttons.
     */
    private void init() {
        mContext = BookShelfRegister.this;
        firstLaunch = SharedPref.getValueBookShelf(this, SharedPref.BookShelfSharedPrefKeys.IS_FIRST_LAUNCH, true);

        fltopbar = (FrameLayout) findViewById(R.id.flTopBar);

        tvForgotPassword = (PTextView) findViewById(R.id.tvForgotPassword);
        // The dialog can't be cancelled, so it stays up until hideDialog runs in a task's
        // onPostExecute. Clearing FLAG_DIM_BEHIND keeps the form visible behind it.
        pdDialog = new ProgressDialog(mContext);
        pdDialog.setCancelable(false);
        pdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        llMain = (LinearLayout) findViewById(R.id.llMain);
        llCustomViews = (LinearLayout) findViewById(R.id.llCustomViews);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        etSignInEmail = (EditText) findViewById(R.id.etSignInEmail);
        etSignInPassword = (EditText) findViewById(R.id.etSignInPassword);
        etSignUpDisplayName = (EditText) findViewById(R.id.etSignUpDisplayName);
        llSignUpContent = (LinearLayout) findViewById(R.id.llSignUpContent);
        llSignInContent = (LinearLayout) findViewById(R.id.llSignInContent);

        etSignUpEmail = (EditText) findViewById(R.id.etSignUpEmail);
        etSignUpPassword = (EditText) findViewById(R.id.etSignUpPassword);
        etSignUpCfrmPassword = (EditText) findViewById(R.id.etSignUpCfrmPassword);
        ivImage = (ImageView) findViewById(R.id.ivImage);
        btnSignup = (PTextView) findViewById(R.id.btnSignup);
        btnSignIn = (PTextView) findViewById(R.id.btnSignIn);

        btnSubmitSignIn = (PTextView) findViewById(R.id.btnSubmitSignIn);
        btnSubmitSignUp = (PTextView) findViewById(R.id.btnSubmitSignUp);

        btnSettings = (ImageButton) findViewById(R.id.btnSettings);

        // Replaces the layout ids with the constants that onClickListener switches on.
        btnSignup.setId(SIGN_UP);
        btnSignIn.setId(SIGN_IN);
        tvForgotPassword.setId(FORGOT_PASSWORD);
        btnSubmitSignIn.setId(SUBMIT_SIGN_IN);
        btnSubmitSignUp.setId(SUBMIT_SIGN_UP);
        btnSettings.setId(SETTINGS_ID);

        if (BookShelfTheme.SHOW_SIGNUP)
            btnSignup.setVisibility(View.VISIBLE);
        else
            btnSignup.setVisibility(View.GONE);

        // Picks a first screen using the default showSignUpScreen. configUI repeats this choice
        // after extractBundleVal has applied the bundle.
        if (fromContinueUser) {
            showScreen(SIGN_IN);
        } else {
            if (BookShelfTheme.SHOW_SIGNUP) {
                if (showSignUpScreen)
                    showScreen(SIGN_UP);
                else
                    showScreen(SIGN_IN);
            } else {
                showScreen(SIGN_IN);
            }
        }
    }

    /**
     * Applies the BUNDLE_EXTRA_KEY bundle: which screen to prefer, the login type, a prefilled
     * display name and a prefilled sign-in email. A missing string falls back to "" so that
     * setText never gets null.
     */
    @SuppressWarnings("deprecation")
    private void extractBundleVal() {
        Intent mIntent = getIntent();
        Bundle bundleExtra = mIntent
                .getBundleExtra(BUNDLE_EXTRA_KEY);
        if (bundleExtra != null) {
            showSignUpScreen = bundleExtra.getBoolean(SHOW_SIGNUP_SCREEN,
                    true);
            actionToBePerformed = bundleExtra.getString("");
            currLoginType = bundleExtra.getInt(SIGN_UP_TYPE_KEY);

            // Bundle.getInt returns 0 for a missing key, so 0 is treated the same as no login
            // type.
            if (currLoginType == 0) {
                currLoginType = -1;
            }
            if (showSignUpScreen) {
                String displayName = bundleExtra.getString(DISPLAY_NAME_KEY);
                if (displayName == null) {
                    displayName = "";
                }
                etSignUpDisplayName.setText(displayName);
                // Colours the tab buttons the same way showScreen does for the matching screen,
                // with the chosen tab in the theme colour and the other in white.
                btnSignIn.setTextColor(Color.BLACK);
                btnSignup.setTextColor(Color.WHITE);
                btnSignup.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
                btnSignIn.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                btnSignup.setTextColor(Color.BLACK);
                btnSignIn.setTextColor(Color.WHITE);
                btnSignIn.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
                btnSignup.setBackgroundColor(Color.parseColor("#ffffff"));

            }
            String userName = bundleExtra.getString(SIGN_IN_USERNAME);
            if (userName == null) {
                userName = "";
            }

            etSignInEmail.setText(userName);
        } else {
            showSignUpScreen = true;
        }
    }

    /**
     * The password fields get their new ids here, after init has looked them up, so that
     * onDoneClicked can recognise them.
     */
    private void initListener() {
        btnSignup.setOnClickListener(onClickListener);
        btnSignIn.setOnClickListener(onClickListener);
        btnSubmitSignUp.setOnClickListener(onClickListener);
        btnSubmitSignIn.setOnClickListener(onClickListener);
        tvForgotPassword.setOnClickListener(onClickListener);

        btnSettings.setOnClickListener(onClickListener);

        etSignInPassword.setId(BTN_SIGN_IN_PASSWORD);
        etSignUpCfrmPassword.setId(BTN_SIGN_UP_CONFIRM_PASSWORD);

        etSignInPassword.setOnEditorActionListener(onDoneClicked);
        etSignUpCfrmPassword.setOnEditorActionListener(onDoneClicked);
    }

    /**
     * Sizes the top bar and inner header from the shared layout heights, creating that object if
     * it isn't set yet. It then settles the visible screen and prefills the form for social login
     * types.
     */
    @SuppressWarnings("deprecation")
    private void configUI() {

        if (PapyrusConst.layoutHeights == null) {
            PapyrusConst.layoutHeights = new LayoutHeights();
        }

        fltopbar.getLayoutParams().height = (PapyrusConst.layoutHeights.getTopBarHeight());

        ImageView ivHeader = (ImageView) findViewById(R.id.img_header_bg);
        ImageView ivInnerHeader = (ImageView) findViewById(R.id.ivHeaderInnerView);

        // set the inner header height from the top bar height
        FrameLayout.LayoutParams trelBookViewFrame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (PapyrusConst.layoutHeights.getTopBarHeight() - (3 * PapyrusConst.DISPLAY_DENSITY)));
        ivInnerHeader.setLayoutParams(trelBookViewFrame);
        BookShelfTheme.SetHeader(ivHeader, ivInnerHeader);

        // Runs after extractBundleVal, so showSignUpScreen now holds the bundle's value. If the
        // choice matches the one init made, showScreen returns without redrawing.
        if (fromContinueUser) {
            showScreen(SIGN_IN);
            etSignInEmail.setText(enteredEmail);
        } else {
            if (BookShelfTheme.SHOW_SIGNUP) {
                if (showSignUpScreen)
                    showScreen(SIGN_UP);
                else
                    showScreen(SIGN_IN);
            } else {
                showScreen(SIGN_IN);
            }
        }

        // The server settings button appears only when the isDebugMode resource is true.
        if (!mResourse.getBoolean(R.bool.isDebugMode)) {
            btnSettings.setVisibility(View.GONE);
        } else {
            btnSettings.setVisibility(View.VISIBLE);
        }

        // Only the Facebook and Twitter login types prefill the sign-up form with an email and a
        // profile picture.
        switch (currLoginType) {
            case MBlurbUtils.LOGIN_TYPE_FACEBOOK:
                setPrefilledValues(MBConst.FB_EMAIL_ID,
                        MBlurbUtils.getProfilePicturePath(mContext,
                                "profileFacebook.jpg"));
                break;
            case MBlurbUtils.LOGIN_TYPE_TWITTER:
                setPrefilledValues("",
                        MBlurbUtils.getProfilePicturePath(mContext,
                                "profileTwitter.jpg"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Runs the default back handling, which finishes this activity, and then plays the
        // slide-down exit animation.
        super.onBackPressed();
        this.overridePendingTransition(R.anim.slide_up_in,
                R.anim.slide_down_out);
    }

    /**
     * Fills the sign-up email and shows the image view before the picture loads. A null or
     * recycled bitmap, or a failed load, leaves the view visible with whatever image it already
     * had.
     */
    @SuppressLint("NewApi")
    private void setPrefilledValues(String str_Email, String socialPicturePath) {
        etSignUpEmail.setText(str_Email);
        ivImage.setVisibility(View.VISIBLE);
        File file = new File(socialPicturePath);
        GlideLib imageLoadUtil = new GlideLib(mContext, file, PapyrusConst.SCREEN_WIDTH
                , null);
        imageLoadUtil.loadImageInto(ivImage, new GlideListener() {
            @Override
            public void onLoadingStarted() {
            }

            @Override
            public void onLoadingComplete(Bitmap loadedImage, int imgWidth, int imgHeight) {
                if (loadedImage == null || loadedImage.isRecycled()) {
                    return;
                } else {
                    ivImage.setImageBitmap(loadedImage);
                }

            }

            @Override
            public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView ivImage) {
            }
        });

    }

    /**
     * Opens the server settings screen with request code 0.
     */
    private void startServerSettings() {
        Intent registerScreenIntent = new Intent(this, ServerSettings.class);
        startActivityForResult(registerScreenIntent, 0);
    }

    /**
     * Compares the raw text with no trimming, so a field holding only spaces passes here. Such a
     * password still fails in validateForm, because it trims to "" and then fails the
     * six-character length check.
     */
    private boolean isEmpty(EditText etText) {
        if (etText.getText().toString().equals("")) {
            etText.setError("Empty field!");
            return true;
        } else {
            return false;
        }
    }

    
    /**
     * Both checks always run, so an empty password and a bad email are flagged together.
     * Utils.loginValidation returns "" for an acceptable address and an error message otherwise.
     */
    private void onSubmitSignIn() {
        currentSignInEmail = etSignInEmail.getText().toString().trim();
        String tempPassword = etSignInPassword.getText().toString().trim();
        String str_ValidateEmailAddressMessage = Utils.loginValidation(currentSignInEmail);

        boolean isValid = true;
        if (tempPassword.equals("")) {
            etSignInPassword.setError("Password cannot be empty");
            isValid = false;
        }
        if (!str_ValidateEmailAddressMessage.equals("")) {
            etSignInEmail.setError(str_ValidateEmailAddressMessage);
            isValid = false;
        }

        if (isValid) {
            processSignIn(tempPassword);
        }

    }

    /**
     * Sends a reset request only when the sign-in email passes the same validation that sign-in
     * uses. Otherwise the error is shown on the field.
     */
    private void onForgotPassword() {

        currentSignInEmail = etSignInEmail.getText().toString().trim();

        String str_ValidateSignInEmailAddressMessage = Utils
                .loginValidation(currentSignInEmail);

        if (!str_ValidateSignInEmailAddressMessage.equals("")) {
            etSignInEmail.setError(str_ValidateSignInEmailAddressMessage);
        } else {
            processForgotPassword(currentSignInEmail);
        }

    }

    /**
     * Stops with a toast when there is no network, before the dialog is shown, so no dialog is
     * left without a task to dismiss it.
     */
    private void processForgotPassword(final String signInEmail) {

        if (!Utils.checkNetworkStatus(mContext)) {
            Resources res = mContext.getResources();
            showToast(res.getString(R.string.str_no_network_msg));
            return;
        }

        showDialog("Processing..", "");

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ProcessForgotPasswordAsynch()
                    .executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, signInEmail);
        } else {
            new ProcessForgotPasswordAsynch().execute(signInEmail);
        }

        return;
    }

    /**
     * Follows the same order as processForgotPassword: network check, progress dialog, then a
     * parallel task that receives the trimmed password.
     */
    private void processSignIn(String tempPassword) {

        if (!Utils.checkNetworkStatus(mContext)) {
            Resources res = mContext.getResources();
            showToast(res.getString(R.string.str_no_network_msg));
            return;
        }

        showDialog("Signing In", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ProcessSignInAsynch()
                    .executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, tempPassword);
        } else {
            new ProcessSignInAsynch().execute(tempPassword);
        }

    }

    /**
     * Runs on a worker thread. Indexes follow the tag order used in VerifyUserSubscriptionAsync,
     * so [1] is Status, [2] StartDate and [3] ExpiryDate. Any status other than ACTIVE, INACTIVE
     * included, stores status 0 with empty dates.
     */
    private void insertOrUpdateDB(String[] subscrVals) {
        // Store the user's subscription status for this bookshelf
        Log.v("Subscription_check", "Subscription_check");
        int subscriptionStatus = 1;
        String subscriptionStartDate = "";
        String subscriptionExpiryDate = "";
        if (subscrVals[1].equalsIgnoreCase("ACTIVE")) {
            Log.v("Subscription_check", "Subscription_check_active");
            subscriptionStartDate = subscrVals[2];
            subscriptionExpiryDate = subscrVals[3];
            subscriptionStatus = 1;
        } else {
            if (subscrVals[1].equalsIgnoreCase("INACTIVE")) {
                Log.v("Subscription_check", "Subscription_check_inactive");
            }
            subscriptionExpiryDate = "";
            subscriptionStartDate = "";
            subscriptionStatus = 0;
        }

        BookShelf bookShelf = new BookShelf();
        bookShelf.setBookShelfId(PapyrusConst.BOOK_SHELF_ID);
        bookShelf.setSubscriptionStatus(subscriptionStatus);
        bookShelf.setSubscriptionStartDate(subscriptionStartDate);
        bookShelf.setSubscriptionExpiryDate(subscriptionExpiryDate);
        long rowId = -1;
        // Tries an insert first. A thrown exception or a negative row id falls back to updating
        // the row for the same bookshelf id.
        try {
            rowId = ((PapyrusBaseLibraryActivity) mContext).bookShelfViewModel.insertBookShelf(bookShelf);
        } catch (Exception e) {
            rowId = -1;
        }
        if (rowId < 0) {
            Log.v("Subscription_check", "Subscription_check_update");
            ((PapyrusBaseLibraryActivity) mContext).bookShelfViewModel.updateBookShelf(bookShelf);
        }
    }

    /**
     * Fetches the reset response and reads the StatusCode, Status, Value and Message tags into an
     * array in that order.
     */
    private class ProcessForgotPasswordAsynch extends
            AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String forgotPasswordValues[];
            forgotPasswordValues = XMLUtils.getDocNodeValue(
                    SocialLayer.getForgotPassword(currentSignInEmail), new String[]{"StatusCode",
                            "Status", "Value", "Message"}, false);
            // An empty StatusCode returns null, and showAlertMessage then shows an alert with no
            // message. Otherwise the alert shows the Message tag.
            if (forgotPasswordValues[0] != null && (forgotPasswordValues[0].equals(""))) {
                return null;
            }
            return forgotPasswordValues[3];
        }

        @Override
        protected void onPostExecute(String resultMsg) {
            super.onPostExecute(resultMsg);
            hideDialog();
            showAlertMessage(resultMsg);
        }
    }

    /**
     * The login helper returns an array whose [0] is a Boolean success flag and whose [1] is an
     * error string. A thrown exception becomes a null response, which counts as failure with an
     * empty error.
     */
    private class ProcessSignInAsynch extends AsyncTask<String, Void, Boolean> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the write visible
         * to the UI thread.
         */
        private String loginResponseError = "";

        @Override
        protected Boolean doInBackground(String... params) {
            Object[] loginResponse = null;
            try {
                loginResponse = MBlurbUtils.bookshelfloginMerge(mContext,
                        currentSignInEmail, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (loginResponse == null) {
                loginResponseError = "";
                return false;
            } else {
                loginResponseError = (String) loginResponse[1];
                boolean isPreviousUser = MBConst.MB_USERNAME_PASSWORD
                        .equals(Utils.getDetails(mContext,
                                "Previous_user_details", ""));
                // Previous user data is cleared only on success, and only when the stored
                // "Previous_user_details" differs from the current MB_USERNAME_PASSWORD, so a
                // returning user keeps their data.
                if (((Boolean) loginResponse[0] == true)
                        && MBComponent.baseLibraryActivity.get() != null
                        && !isPreviousUser)
                    Utils.clearPrevUserData(BookShelfTheme.arrShelfBundleApps,
                            MBComponent.baseLibraryActivity.get());
                return (Boolean) loginResponse[0];
            }
        }

        @Override
        protected void onPostExecute(Boolean resultSuccess) {
            super.onPostExecute(resultSuccess);

            hideDialog();
            if (resultSuccess) {
                MBConst.IS_LOGGED_IN = true;
                storeLoginType();

                // Fetch the subscription details of the user and store them in the database
                if (!MBConst.ACCESS_TOKEN.equals("-1")) {
                    if (Utils.doExecuteOnExecutor()) {
                        new VerifyUserSubscriptionAsync()
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new VerifyUserSubscriptionAsync().execute();
                    }
                }

                // classToStartAfterSuccess is set only when the "BundleExtra" bundle exists, so
                // the bundle read here is not null. The two flags are added to it before the
                // target class opens.
                if (classToStartAfterSuccess != null) {
                    Intent intent = getIntent();
                    Bundle bundle = intent.getBundleExtra("BundleExtra");
                    bundle.putBoolean("FROM_LOGIN", true);
                    bundle.putBoolean("CLEAR_ABOVE_ACTIVTY", true);
                    PapyrusBaseLibraryActivity.startActivityWithClassName(
                            mContext, classToStartAfterSuccess, bundle);
                } else {
                    finish();
                }
            } else {
                MBConst.IS_LOGGED_IN = false;
                // An invalid-email error is shown as a toast. Any other error, or the generic
                // message that replaces an empty one, is shown in an alert.
                if (loginResponseError.contains("Email is invalid")) {
                    Utils.showToast(mContext, loginResponseError);
                } else {
                    if (loginResponseError.equalsIgnoreCase(""))
                        loginResponseError = "Unable to login.Please try again!";
                    showAlertMessage(loginResponseError);
                }
            }
        }
    }

    private Object[] processSignUp(boolean isSocial) {

        String loginType = "";
        String loginId = "";
        Boolean isSigningUp = isSocial;

        try {
            // The Facebook and Twitter login types send the stored user id. Any other value
            // sends an empty type and id.
            if (currLoginType == MBlurbUtils.LOGIN_TYPE_FACEBOOK) {
                loginType = "FacebookId";
                loginId = MBConst.FB_USER_ID;
            } else if (currLoginType == MBlurbUtils.LOGIN_TYPE_TWITTER) {
                loginType = "TwitterId";
                loginId = MBConst.T_USER_ID;
            } else {
                loginType = "";
                loginId = "";
            }
            return MBlurbUtils.bookshelfregisterAndSetAccessToken(mContext,
                    enteredEmail + ":" + pwd + ":" + displayName, displayName,
                    PapyrusConst.DEVICE_UNITQUE_ID, loginType, loginId,
                    isSigningUp, true, customFields);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An exception from showing the dialog is logged, and the dialog stays hidden.
     */
    private void showDialog(String msg, String title) {
        try {
            pdDialog.setTitle(title);
            pdDialog.setMessage(msg);
            pdDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideDialog() {
        pdDialog.dismiss();
    }

    /**
     * Unlike sign-in, a successful sign-up clears previous user data without checking the stored
     * previous-user details.
     */
    private class SignUpAsynchronous extends AsyncTask<Boolean, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Boolean... params) {
            Object[] obj = processSignUp(params[0]);
            if (obj != null) {
                if ((Boolean) obj[0] == true
                        && MBComponent.baseLibraryActivity.get() != null)
                    Utils.clearPrevUserData(BookShelfTheme.arrShelfBundleApps,
                            MBComponent.baseLibraryActivity.get());
            }
            return obj;
        }

        @Override
        protected void onPostExecute(Object[] response) {
            super.onPostExecute(response);
            hideDialog();
            // A null response means the request threw or the server could not be reached. A
            // generic message is shown, as a failed sign-in does.
            if (response == null) {
                showAlertMessage("Unable to sign up.Please try again!");
                return;
            }

            // Success starts the subscription check with no ACCESS_TOKEN test, then finishes
            // without opening classToStartAfterSuccess.
            if ((Boolean) response[0] == true) {
                MBConst.IS_LOGGED_IN = true;
                storeLoginType();
                // Fetch the subscription details of the user and store them in the database
                if (Utils.doExecuteOnExecutor()) {
                    new VerifyUserSubscriptionAsync()
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new VerifyUserSubscriptionAsync().execute();
                }
                finish();

            } else {
                MBConst.IS_LOGGED_IN = false;
                // A failure message containing "already" offers to switch to sign-in. Any other
                // message is shown as a toast.
                if (((String) response[1]).contains("already")) {
                    showAlert();
                } else {
                    showToast((String) response[1]);
                }
            }
        }

    }
    /**
     * The screen check stops a submit while the sign-in form is showing. The custom field answers
     * are built before the network check, so customFields is updated even when no request is sent.
     */
    private void onSubmitSignUp(boolean isSocial) {
        if(currentShowingScreen != SIGN_UP) {
            return;
        }
        if (validateForm()) {
            if (customViewList != null) {
                JSONArray customFieldsArray = new JSONArray();
                for (CustomSignUpView customSignUpView : customViewList) {
                    if (customSignUpView.getView() != null) {
                        JSONObject jsonObject = new JSONObject();
                        try {

                            jsonObject.put("type", customSignUpView.getType());
                            jsonObject.put("id", customSignUpView.getKeyId());
                            // Group fields send a "values" array of id/value pairs taken from the
                            // checkbox map, and a group with an empty map sends neither key. Other
                            // fields send a single "value", as in
                            // {"type":"text","id":"city","value":"Oslo"}.
                            if (
                                    customSignUpView.getKeyType().equalsIgnoreCase("checkbox-group")
                                            || customSignUpView.getKeyType().equalsIgnoreCase("radio-group")) {
                                HashMap<String, String> checkboxHash = customSignUpView.getCheckBoxMap();
                                if (checkboxHash != null && checkboxHash.size() > 0) {
                                    JSONArray jsonArray = new JSONArray();

                                    Set<String> keys = checkboxHash.keySet();
                                    for (String key : keys) {
                                        JSONObject jsonObjectValues = new JSONObject();
                                        jsonObjectValues.put("id", key);
                                        jsonObjectValues.put("value", checkboxHash.get(key));
                                        jsonArray.put(jsonObjectValues);
                                    }
                                    jsonObject.put("values", jsonArray);
                                }
                            } else
                                jsonObject.put("value", customSignUpView.getValue());

                            customFieldsArray.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                customFields = "<User>\n" +
                        " <CustomSignupFieldsJson>" + customFieldsArray.toString() + " </CustomSignupFieldsJson>\n" +
                        "</User>";
            }
            // Without a network, only a toast is shown and no dialog opens.
            if (!Utils.checkNetworkStatus(mContext)) {
                Resources res = mContext.getResources();
                showToast(res.getString(R.string.str_no_network_msg));
                return;
            }

            showDialog("Signing Up", "");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new SignUpAsynchronous().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, isSocial);
            } else {
                new SignUpAsynchronous().execute(isSocial);
            }

        } else {
            // When validation fails, a snackbar asks for the missing fields. setDuration(800)
            // replaces LENGTH_LONG, so it shows for 800 ms.
            snackbar = Snackbar
                    .make(llMain, "Fill all the required fields!", Snackbar.LENGTH_LONG)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                        }
                    });

            View sbView = snackbar.getView();
            snackbar.setActionTextColor(Color.RED);
            sbView.setBackgroundColor(Color.parseColor("#99303333"));
            TextView snackText = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text);
            TextView snackAction = ((TextView) snackbar.getView().findViewById(
                    com.google.android.material.R.id.snackbar_action));
            snackText.setTextColor(Color.YELLOW);
            snackText.setGravity(Gravity.CENTER_VERTICAL);
            snackText.setTextSize(18);
            snackAction.setTextSize(18);
            snackbar.setDuration(800);
            llMain.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            snackbar.show();
        }
    }

    /**
     * Every check runs even after one fails, so all the errors appear at once. It also sets
     * enteredEmail, pwd and displayName, which processSignUp later sends. The display name is
     * stored untrimmed, while the email and passwords are trimmed.
     */
    private boolean validateForm() {
        boolean isValid = true;
        ArrayList<Boolean> alError = new ArrayList<>();

        enteredEmail = etSignUpEmail.getText().toString().trim();

        pwd = etSignUpPassword.getText().toString().trim();
        String cfmPwd = etSignUpCfrmPassword.getText().toString().trim();

        String msg = Utils.loginValidation(enteredEmail);
        displayName = etSignUpDisplayName.getText().toString();
        if (isEmpty(etSignUpDisplayName)) {
            alError.add(true);
        }
        if (!isEmpty(etSignUpEmail)) {
            if (!msg.equals("")) {
                alError.add(true);
                etSignUpEmail.setError(msg);
            }
        } else {
            alError.add(true);
        }
        // With both password fields filled, different values flag the confirm field.
        if (isEmpty(etSignUpCfrmPassword) || isEmpty(etSignUpPassword)) {
            alError.add(true);
        } else if (!pwd.equals(cfmPwd)) {
            alError.add(true);
            etSignUpCfrmPassword.setError("Passwords do not match");
        }

        // The length check runs on the trimmed password whether or not it matched, so "abc12" (5
        // characters) fails here as well as any mismatch.
        if (pwd.length() < 6) {
            alError.add(true);
            etSignUpPassword
                    .setError("Password must be a minimum of 6 characters");
        }

        // Invalid custom fields are marked by their type. A checkbox group with more than one
        // option gets a header error, and a single checkbox is marked directly. Text-like types
        // mark their edit text, and every invalid field fails the form.
        if (customViewList != null) {
            for (CustomSignUpView customSignUpView : customViewList) {
                if (customSignUpView != null && !customSignUpView.isValid()) {
                    if (customSignUpView.getType().equalsIgnoreCase("checkbox-group")) {
                        if (customSignUpView.getValues() != null && customSignUpView.getValues().length() > 1)
                            customSignUpView.setHeaderError(customSignUpView.getTvHeader(), "Must be checked");
                        else
                            customSignUpView.setCheckBoxError(customSignUpView.getCheckBox());
                    }
                    if (customSignUpView.getType().equalsIgnoreCase("radio-group"))
                        customSignUpView.setHeaderError(customSignUpView.getTvHeader(), "Must be checked");

                    if (customSignUpView.getType().equalsIgnoreCase("textarea") || customSignUpView.getType().equalsIgnoreCase("text") || customSignUpView.getType().equalsIgnoreCase("number") || customSignUpView.getType().equalsIgnoreCase("header") || customSignUpView.getType().equalsIgnoreCase("date"))
                        customSignUpView.setEditableError(customSignUpView.getEditText());
                    alError.add(true);
                }

            }
        }

        if (alError.size() > 0) {
            isValid = false;
        }


        return isValid;
    }

    /**
     * Returns early when the screen is already showing, so repeated calls from init and configUI
     * don't restart the fade-in. It also recolours the two tab buttons to match.
     */
    private void showScreen(int screenId) {
        if (currentShowingScreen == screenId) {
            return;
        }
        currentShowingScreen = screenId;
        if (screenId == SIGN_UP) {
            llSignInContent.setVisibility(View.GONE);
            llSignUpContent.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_in);
            llSignUpContent.startAnimation(animation);
            btnSignup.setTextColor(Color.WHITE);
            btnSignIn.setTextColor(Color.BLACK);
            btnSignup.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            btnSignIn.setBackgroundColor(Color.parseColor("#ffffff"));
        } else {
            llSignInContent.setVisibility(View.VISIBLE);
            llSignUpContent.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_in);
            llSignInContent.startAnimation(animation);
            btnSignup.setTextColor(Color.BLACK);
            btnSignIn.setTextColor(Color.WHITE);
            btnSignIn.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            btnSignup.setBackgroundColor(Color.parseColor("#ffffff"));
        }
    }

    /* Alert displayed if email is already present in Papyrus */
    private void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Sorry, it looks like "
                + enteredEmail
                + " belongs to an existing account. Would you like to sign in with this account?");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                etSignInEmail.setText(etSignUpEmail.getText()
                        .toString().trim());
                showScreen(SIGN_IN);
            }
        });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog

                    }
                });

        builder.show();
    }

    /* Alert displaying the given message */
    private void showAlertMessage(String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (str != null && !str.equalsIgnoreCase("")) {
            builder.setMessage(str);
        }
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.show();
    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Saves currLoginType, which can still be -1, after a successful sign-in or sign-up.
     */
    private void storeLoginType() {
        MBlurbUtils.storeLoginType(mContext, currLoginType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pdDialog != null) {
            pdDialog.dismiss();
        }
    }

    @Override
    public View makeView() {
        MBTextView t = new MBTextView(this);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        t.setTextSize(40);
        return t;
    }

    /**
     * Without a network or a response stream it returns null and stores nothing. Otherwise it
     * parses the five tags and writes the status through insertOrUpdateDB, still on the worker
     * thread.
     */
    public class VerifyUserSubscriptionAsync extends
            AsyncTask<Void, Void, String[]> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            InputStream stream = null;
            String[] xmlVals = null;

            if (Utils.checkNetworkStatus(mContext)) {
                stream = SocialLayer.verifySubscrition(MBConst.ACCESS_TOKEN);
            }
            if (stream != null) {
                xmlVals = XMLUtils.getDocNodeValue(
                        stream, new String[]{"StatusCode", "Status",
                                "StartDate", "ExpiryDate", "Message"}, false);
                insertOrUpdateDB(xmlVals);
            }
            return xmlVals;
        }
    }

    /**
     * Downloads the custom sign-up field definitions as a string, which is null when no stream
     * comes back.
     */
    private class GetCustomSignUp extends AsyncTask<String, Void, String> {
        boolean closeSignUpData = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream in = SocialLayer.getCustomSignUpFields();
            return in == null ? null : Utils.convertStreamToString(in);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (closeSignUpData) {
                Utils.showToast(mContext, "Please Try Again");
                finish();
            }
            // A failed fetch or an unreadable list leaves the form without custom fields.
            if (result != null) {
                try {
                    customViewList = new ArrayList<>();
                    parseJson(new JSONArray(result));
                } catch (JSONException e) {
                    e.printStackTrace();
                    customViewList = null;
                }
            }
            if (customViewList != null) {
                // Only fields that produced a view are added to the layout. Fields without one are
                // skipped here and when onSubmitSignUp builds the answers.
                for (CustomSignUpView customSignUpView : customViewList) {
                    if (customSignUpView.getView() != null) {
                        llCustomViews.addView(customSignUpView.getView());
                    }
                }
            }
            progressBar.setVisibility(View.GONE);
            llMain.setVisibility(View.VISIBLE);
            // The first completed load records in shared preferences that the first launch is
            // over.
            if (firstLaunch) {
                firstLaunch = false;
                SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.IS_FIRST_LAUNCH, firstLaunch);
            }

        }
    }
}
