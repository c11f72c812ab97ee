/*
 * Shows the detail page for one book title and drives its download, update, sample, purchase,
 * delete and share actions. onCreate reads the book id and an optional map of preloaded titles
 * from the intent, inflates the phone or tablet layout, and starts two background tasks:
 * VerifyUserSubscriptionAsync, which stores subscription status in the bookshelf table and
 * preferences, and GetTitleDetailsAsynch, which parses the cached title XML and then the server's
 * copy. Each parse replaces titleObject and titleDetailData, reconciles them with the local
 * download record, and publishes progress so displayBookDetails and setButtonStatus redraw on the
 * UI thread. Several values are static and shared: bookID, ZipStatus-driven sample flags and
 * PapyrusConst.CURRENT_BOOK_CHECKSUM. isActivityActive, set in onResume and cleared in onPause,
 * gates every UI update that comes from callbacks.
 */
package net.dravafen.papertrell.bookshelf;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.bookshelfparser.DetailsXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleDetailData;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.CustomDialog;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.inapp.common.InAppPurchase;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.purchase.PurchaseHandler;
import net.dravafen.papertrell.purchase.PurchaseStates;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.NewsLetterSignUp;
import net.dravafen.papertrell.util.NotificationHelper;
import net.dravafen.papertrell.utils.BlurBuilder;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.OnTouchScaleAnimator;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import org.dom4j.Node;

/**
 * Receives share-target picks from ShareListAdaptter through onActivityClicked, and swipe events
 * from SimpleSwipeDetector through onSwipe, where a swipe up closes the page.
 */
public class BookDetailActivity extends PapyrusBaseLibraryActivity implements ShareListAdaptter.OnActivityInteractionListener, SimpleSwipeDetector.SimpleGestureListener {

    /**
     * Static and shared by all instances; onResume sets it and onPause clears it, and
     * onProgressUpdate, setButtonStatus() and updateBookInDetail check it before touching views.
     */
    private static boolean isActivityActive;
    /**
     * Key of the book id inside the "BundleExtra" bundle; the login bundle built in init uses the
     * same key so the login screen can reopen this page for the same title.
     */
    public static final String BOOK_ID_TO_DISPLAY = "bookToDisplay";
    /**
     * Points at the most recent instance without keeping it alive; updateBookInDetail posts to its
     * UI thread and the subscription dialog starts SubscriptionActivity from it.
     */
    private static WeakReference<BookDetailActivity> weakReferenceBD;
    /**
     * The last retry snackbar built by reTry; the click, download and sample handlers dismiss it
     * before acting so a stale offline message does not remain on screen.
     */
    Snackbar snackbar;
    private BookDetailDownloadButton btnDownload;
    private ShapeDrawable bgSelected;
    private PTextView btnOpen, btnUpdate, btnRemoveTitle, btnsampledownload,opensampledownload;
    private ImageButton ibBackbutton;
    private Button btnEmptyLike, btnEmptyComment;
    private LinearLayout llEmptyLikesOrComments;
    private LinearLayout llComments, llLikes,llShare;
    private LinearLayout llBookInfo;
    private AnimationSet animSetRight, animSetLeft, animSetTop, animSetBottom;
    private TranslateAnimation slideFromLeft, slideFromRight, slideFromBottom, slideFromTop;
    private ScaleAnimation scaleFromBottom;
    private WebView wvBookDetails;
    private ImageView ivBG,ivHeaderBG;
    private BookView bookView;
    private Context mContext;
    private boolean isTablet;
    private RelativeLayout llOpenUpdateBtns, rlBannerContent,llLikeCommentBar;
    private PTextView tvBookTitleDetail, tvBookAuthor, tvHeaderBookName, tvLikesNum,
            tvCommentsNum, tvReadersNum, tvBookUpdated, tvBookSize, tvBookVersion,tvBookUpdatedInUpdate, tvBookSizeInUpdate, tvBookVersionInUpdate,
            tvTitleIdval,tvTitleIdlbl,tvbookpriceexpiry;
    private TitleObject titleObject;
    private RelativeLayout rlTopBar;
    private FrameLayout flParentLikeCommentBar;
    private Bitmap blurBitmap;
    /**
     * Two separate task references: getTitledetailsasync is started from onCreate, reTry,
     * downloadSample and onResume and is the one onBackPressed cancels, while getTitledetailsAsync
     * is only started from init after a return from the login landing page.
     */
    private GetTitleDetailsAsynch getTitledetailsasync,getTitledetailsAsync;
    private ProgressDialog pdLoader;
    private TextView tvCancel;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    /**
     * Title objects keyed by book id, taken from the "hashMapExtra" entry of the intent bundle;
     * when present the cover and name can be shown before any XML is parsed, and when absent init
     * runs the forced-login check instead.
     */
    private HashMap<String, TitleObject> mapExtras;
    /**
     * Theme colour captured in init; onResume writes it back into the shared BookShelfTheme so the
     * global matches this page whenever it returns to the front.
     */
    private int themeColour;
    /**
     * One-shot copy of PapyrusConst.AUTO_START_DOWNLOAD; onCreate clears the global and keeps the
     * request here, and onPostExecute calls triggerDownload once details are loaded.
     */
    private boolean autoDownload = false;
    /**
     * Read from the intent's "transition" extra (default false); when true on API levels above
     * LOLLIPOP the page enters and leaves with the shared-element transition, and onSwipe clears
     * it to force a plain finish.
     */
    boolean transition_2 = true;
    /**
     * Static, so it is shared across instances; set from the intent in init and replaced in
     * onNewIntent, and every DB lookup and cache file name here uses it.
     */
    private static String bookID = "";
    private static String navigationType;
    private PTextView tvUpdateVersion;
    private PTextView tvCurrentVersion;
    private RelativeLayout ratingbarcontainer;
    /**
     * View ids assigned at runtime by initListener so the single onClick listener can dispatch
     * with a switch; BTN_SHARE below has the same value as BTN_SAMPLE_UPDATE.
     */
    private static final int BTN_BOOK_DETAILS = 1;
    private static final int BTN_BOOK_INFO = 2;
    private static final int BTN_DOWNLOAD = 3;
    private static final int BTN_UPDATE = 4;
    private static final int BTN_OPEN = 5;
    private static final int BTN_LIKE = 6;
    private static final int BTN_COMMENT = 7;
    private static final int BTN_REMOVE_TITLE = 8;
    private static final int BTN_SAMPLE_DOWNLOAD = 9;
    private static final int BTN_SAMPLE_OPEN = 10;
    private static final int BTN_SAMPLE_UPDATE = 11;
    private static final int BTN_CANCEL = 13;

    private static final int BTN_SHARE = 11;

    /**
     * Subfolder of the bookshelf directory that holds one cached XML per title, named after the
     * book id, e.g. titledetail/<bookID>.xml.
     */
    private static final String TITLE_FOLDER_NAME = "titledetail";
    private ProgressBar pbloading_booninfo;
    private LinearLayout llParentBtnContainer;
    private LinearLayout titleIdSet;
    /**
     * True while the info tab is showing; the two tab cases in onClick check it so repeated taps
     * on the tab already shown do nothing.
     */
    private boolean isInfoClicked = false;
    private MBRatingbar titleratingbar;
    private LinearLayout llTitleName_Share;
    private LinearLayout llBookUpdateInfo;
    private static Timer timerProgress;
    private int sampledownloadstatus = 0;
    /**
     * Sample checksum from the last parsed XML; a non-empty value after the cached parse makes
     * GetTitleDetailsAsynch publish SAMPLE_EXISTS, and downloadSample uses it when the DB holds no
     * checksum.
     */
    private String sampleTitleChecksum = "";
    /**
     * Full-book checksum from the last parsed XML; used as PapyrusConst.CURRENT_BOOK_CHECKSUM when
     * the DB record has no checksum.
     */
    private String TitleChecksum= "";
    private PTextView tvBookPrice,tvSubscriptionBookPrice;
    /**
     * Null until an XML parse succeeds; displayBookDetails and showDetailWV take their full branch
     * only when it is set.
     */
    private TitleDetailData titleDetailData = null;
    /**
     * Static share link set by openShareSheet and read back in onActivityClicked as the text of
     * the share intent.
     */
    private static String SHARE_LINK = "";
    /**
     * Button width in dp chosen by actionButtonsDimensions from the screen density and device
     * type, then converted to pixels for each action button.
     */
    private int actionButtonWidth;
    private RecyclerView mRecyclerView;
    /**
     * Fullscreen video state for the description WebView: the custom view, the orientation and
     * system UI flags to restore, and the callback to notify when it is hidden.
     */
    private View mCustomView;
    private int mOriginalOrientation;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private int mOriginalSystemUiVisibility;
    /**
     * Set by parseBundledBookXml from the bundled asset XML; passed to the download listener by
     * triggerDownload so a bundled sample is fetched as a sample.
     */
    private boolean bundledSample = false ;
    private CoordinatorLayout clParent;
    private Interpolator accDecInterpolator = new AccelerateDecelerateInterpolator();
    private OnTouchScaleAnimator onTouchScaleAnimator = new OnTouchScaleAnimator();

    private LinearLayout llBookProp;

    /**
     * Static flag that the current download or stored record is a sample; parseTitleDetailsXML
     * sets it for a sample record, downloadSample sets it and downloadTitle clears it, and
     * setButtonStatus cases 1 and 3 and the price logic read it.
     */
    private static boolean SAMPLECLICKED;
    /**
     * Static flag set when a sample is requested before its checksum is known; after the details
     * task finishes, onPostExecute calls downloadSample again and clears it.
     */
    private static boolean isSampleDownloadClicked;
    private boolean isDownloadedBookSample;
    private Animation fadeInAnimation=null;
    /**
     * True until displayBookDetails first runs; the entry animations and the hideInfo call only
     * happen on that first pass, and later refreshes update views in place.
     */
    private boolean isLoadingfirst=true;
    private SimpleSwipeDetector simpleSwipeDetector;
    /**
     * Zip status string read from the DB record (third value of getDownloadedBooksStatus); "1"
     * makes the code use sample checksums and sample buttons, "0" the full-book checksum, and ""
     * leaves the download status as it is.
     */
    String ZipStatus ="-1";
    private BottomSheetBehavior mBottomSheetBehavior;
    private View viewclick;
    NestedScrollView nestedScrollView;
    /**
     * Set true the first time the info tab is opened and not reset here; while true,
     * setButtonStatus cases 2, 4 and 5 leave the remove button hidden.
     */
    private boolean boolIsInfo = false;
    private boolean samplefileExist = false;
    /**
     * Counter only used to number setButtonStatus log lines.
     */
    private int count = 0;

    /**
     * Callbacks from BookView, also attached in initListener to a download receiver already
     * running for this book, that relay status, progress, purchase cancel and cover-image events
     * into this page.
     */
    private BookView.BookViewListener bookViewListener = new BookView.BookViewListener() {
        @Override
        public void onUpdateUI(int status) {
            Utils.Logd("process_detail", "process_detail_onUpdateUI: status=" + status);
            // Status change from the download flow; updateBookInDetail records it on bookView's
            // title object and refreshes the cover on the UI thread.
            updateBookInDetail(status);
        }

        @Override
        public void onUpdateProgress(int progress) {
            bookView.setProgress(progress);
        }

        @Override
        public void updateButtons(int status) {
            Utils.Logd("book detail view", "updating ui with status :" + status);
            setButtonStatus(status);
        }

        @Override
        public void onCancelPurchase() {
            // A cancelled purchase restores the download button and re-reads the DB record so the
            // buttons go back to the stored status.
            btnDownload.init(titleObject);
            restoreBookStatus();
            setButtonStatus(titleObject.getDownloadStatus());
        }

        @Override
        public void onTitleImageLoaded(Bitmap bitmap, boolean isLoaded) {
            // A recycled bitmap is not kept; setBlurredBg still runs and blurs whatever blurBitmap
            // already holds, or does nothing if it is null or recycled.
            if (!bitmap.isRecycled()) {
                blurBitmap = bitmap;
            }
            setBlurredBg();
        }

        @Override
        public void onPriceUpdated() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance closes at once; the page is only built on a fresh launch with the
        // intent extras.
        if(savedInstanceState != null) {
            finish();
        } else {
            mContext = this;
            weakReferenceBD = new WeakReference<>(this);
            DisplayUtils.setScreenConfiguration(this);
            DisplayUtils.setCurrentScreenDimension(mContext);
            isTablet = DisplayUtils.isTabletDevice(mContext);
            // Hardware acceleration is forced only on phones; tablets keep the window default.
            if(!isTablet){
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
            simpleSwipeDetector=new SimpleSwipeDetector(this,this);
            // The global flag is consumed here so only the first detail page opened after it was
            // set starts a download on its own.
            if (PapyrusConst.AUTO_START_DOWNLOAD) {
                PapyrusConst.AUTO_START_DOWNLOAD = false;
                autoDownload = true;
            }
            // Layout inflation is tried a second time if the first attempt throws
            // InflateException; a second failure is not caught.
            try{
                if(PapyrusConst.IS_STATUSBAR_VISIBLE){
                    setStatusbarVisible();
                }
                if (isTablet) {
                    setContentView(R.layout.book_detail_view_tablet);
                } else {
                    setContentView(R.layout.book_detail_view);
                }
            } catch (InflateException e){
                if (isTablet) {
                    setContentView(R.layout.book_detail_view_tablet);
                } else {
                    setContentView(R.layout.book_detail_view);
                }
            }
            // Subscription verification runs in parallel with the title fetch;
            // Utils.doExecuteOnExecutor decides between the thread pool and the default serial
            // executor.
            if(Utils.doExecuteOnExecutor()) {
                new VerifyUserSubscriptionAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new VerifyUserSubscriptionAsync().execute();
            }
            // init must run first because it finds the views and reads bookID and mapExtras;
            // initListener attaches handlers to those views, and animateViews later relies on the
            // sets built by initAnimations.
            init();
            initListener();
            initShapeDrawables();
            initAnimations();
            setUI();
            if (transition_2) {
                setupEnterAnimation();
            }
            Utils.saveDetails(getApplicationContext(), "lastActivityName", "" + this.getClass().getName());

            // Repeats the cover load done in init; the isTitleImageLoaded check keeps the image
            // from being requested twice.
            if(mapExtras!=null){
                titleObject = mapExtras.get(bookID);
                if(titleObject!=null){
                    if(!bookView.isTitleImageLoaded())
                        bookView.setTitleImage(BookView.getTitleImageUrl(titleObject.getTitleImage()), BookView.getCdnTitleImageUrl(titleObject.getCdnTitleImage()), mContext);
                }
            }

            // The detail fetch starts only when a book id was supplied; without one the page stays
            // on its hidden initial state.
            if(bookID!=null&&!bookID.equals("")){
                getTitledetailsasync=new GetTitleDetailsAsynch();
                if(Utils.doExecuteOnExecutor()) {
                    getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    getTitledetailsasync.execute();
                }
            }

        }
    }

    private void setStatusbarVisible(){
        // On API 21 and above the fullscreen flag is removed and the status bar takes the
        // bookshelf theme colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        // Either the extras or the nested "BundleExtra" bundle may be missing; in that case bookID
        // keeps its previous value.
        Bundle bundle = extras != null ? extras.getBundle("BundleExtra") : null;
        if (bundle != null) {
            bookID = bundle.getString(BOOK_ID_TO_DISPLAY);
        }
        Utils.Logd("process_detail", "onNewIntent");
        if(titleObject!=null){
            titleObject.SetIsSampleTitleExist(intent.getStringExtra("isSample"));
            Utils.Logd("process_detail","onNewIntent value"+ intent.getStringExtra("isSample"));
            setButtonStatus();
        }
    }

    private void init() {
        // Share-target grid shown inside the bottom sheet, four columns on phones and three on
        // tablets.
        mRecyclerView = (RecyclerView) findViewById(R.id.rvBottomSheet);

        mBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.rl_bottom_sheet));
        // Collapsed with zero peek height, the sheet is fully hidden until openShareDialog expands
        // it.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mBottomSheetBehavior.setPeekHeight(0);
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        int spanCount = 4;
        if (PapyrusConst.IS_TABLET) {
            spanCount = 3;
        }
        GridLayoutManager glm = new GridLayoutManager(this, spanCount);
        mRecyclerView.setLayoutManager(glm);

        transition_2 = getIntent().getBooleanExtra("transition", false);
        // Reads the book id, navigation type and preloaded title map; the map is cast from a
        // Serializable bundle entry.
        Bundle bundle = getIntent().getExtras().getBundle("BundleExtra");
        if (bundle != null) {
            bookID = bundle.getString("bookToDisplay");
            navigationType = bundle.getString(PapyrusConst.NAVIGATION_TYPE);
            mapExtras = (HashMap) bundle.get("hashMapExtra");
        }

        clParent = (CoordinatorLayout) findViewById(R.id.clParent);
        if(PapyrusConst.IS_STATUSBAR_VISIBLE){
            clParent.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        }

        nestedScrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);

        nestedScrollView.setSmoothScrollingEnabled(true);
        nestedScrollView.setNestedScrollingEnabled(true);

        viewclick = findViewById(R.id.viewclick);

        ibBackbutton = (ImageButton) findViewById(R.id.ibbackbutton);
        llBookProp = (LinearLayout) findViewById(R.id.llBookProp);
        llTitleName_Share = (LinearLayout) findViewById(R.id.llTitleName_Share);
        ibBackbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        pbloading_booninfo = (ProgressBar) findViewById(R.id.pbloading_booninfo);
        rlTopBar = (RelativeLayout) findViewById(R.id.rltopbar);
        tvHeaderBookName = (PTextView) findViewById(R.id.tvheaderbookname);
        ivBG = (ImageView) findViewById(R.id.ivbackground);
        rlBannerContent = (RelativeLayout) findViewById(R.id.rlbannercontent);

        bookView = (BookView) findViewById(R.id.ivbookiconview);
        // The detail page shows the cover without the shelf shadows and info overlay used
        // elsewhere.
        bookView.hideShadows();
        bookView.hideInfo();
        // tvCancel exists only in the phone layout; on tablets it stays null and initListener
        // skips it.
        if(!PapyrusConst.IS_TABLET) {
            tvCancel = (TextView) findViewById(R.id.tvCancel);
        }
        // On API 21 and above the cover is visible from the start so the shared-element transition
        // has a target; below 21 it is hidden further down and revealed by animateViews.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bookView.setVisibility(View.VISIBLE);
            bookView.ivbookicon.setVisibility(View.VISIBLE);
        }
        tvBookTitleDetail = (PTextView) findViewById(R.id.tvbooktitledetail);
        tvBookAuthor = (PTextView) findViewById(R.id.tvbookauthor);
        tvBookPrice = (PTextView) findViewById(R.id.tvbookprice);
        tvbookpriceexpiry = (PTextView) findViewById(R.id.tvbookpriceexpiry);
        tvSubscriptionBookPrice = (PTextView) findViewById(R.id.tvbooksubscribedPrice);
        llOpenUpdateBtns = (RelativeLayout) findViewById(R.id.llopenupdatebtns);
        ratingbarcontainer = (RelativeLayout) findViewById(R.id.ratingbarcontainer);
        btnOpen = (PTextView) findViewById(R.id.btnopen);
        btnUpdate = (PTextView) findViewById(R.id.btnupdate);
        btnDownload = (BookDetailDownloadButton) findViewById(R.id.btndownload);

        flParentLikeCommentBar = (FrameLayout) findViewById(R.id.flparentlikecommentbar);
        llEmptyLikesOrComments = (LinearLayout) findViewById(R.id.llemptylikesorcomments);
        btnEmptyLike = (Button) findViewById(R.id.btnemptylike);
        btnEmptyComment = (Button) findViewById(R.id.btnemptycomment);
        llLikeCommentBar = (RelativeLayout) findViewById(R.id.lllikecommentbar);
        llLikes = (LinearLayout) findViewById(R.id.lllikes);
        llComments = (LinearLayout) findViewById(R.id.llcomments);
        tvLikesNum = (PTextView) findViewById(R.id.tvlikesnum);
        tvCommentsNum = (PTextView) findViewById(R.id.tvcommentsnum);
        tvReadersNum = (PTextView) findViewById(R.id.tvreadersnum);
        tvBookUpdated = (PTextView) findViewById(R.id.tvbookupdated);
        tvBookVersion = (PTextView) findViewById(R.id.tvbookversion);
        tvBookSize = (PTextView) findViewById(R.id.tvbooksize);
        tvBookUpdatedInUpdate = (PTextView) findViewById(R.id.tvbookupdatedinupdate);
        tvBookVersionInUpdate = (PTextView) findViewById(R.id.tvbookversioninupdate);
        tvBookSizeInUpdate = (PTextView) findViewById(R.id.tvbooksizeinupdate);
        tvCurrentVersion = (PTextView) findViewById(R.id.tvcurrentversion);
        tvUpdateVersion = (PTextView) findViewById(R.id.tvupdateversion);
        titleIdSet = (LinearLayout) findViewById(R.id.titleIdSet);
        tvTitleIdval = (PTextView) findViewById(R.id.tvTitleIdval);
        tvTitleIdlbl = (PTextView) findViewById(R.id.tvTitleIdlbl);

        llBookInfo = (LinearLayout) findViewById(R.id.llBookInfo);
        llBookInfo.setVisibility(View.GONE);
        llParentBtnContainer = (LinearLayout) findViewById(R.id.llparentbtncontainer);
        ivHeaderBG=(ImageView)findViewById(R.id.img_header_bg);
        llBookUpdateInfo = (LinearLayout) findViewById(R.id.llbookupdateinfo);
        btnRemoveTitle = (PTextView) findViewById(R.id.btnremovetitle);
        btnsampledownload = (PTextView) findViewById(R.id.btnsampledownload);
        opensampledownload = (PTextView) findViewById(R.id.opensampledownload);
        llShare = (LinearLayout) findViewById(R.id.llshare);

        // Title, author, prices and action row start hidden and are revealed by animateViews once
        // details are displayed.
        tvBookAuthor.setVisibility(View.INVISIBLE);
        tvBookPrice.setVisibility(View.INVISIBLE);
        tvbookpriceexpiry.setVisibility(View.GONE);
        tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
        tvBookTitleDetail.setVisibility(View.INVISIBLE);
        tvHeaderBookName.setVisibility(View.INVISIBLE);
        llOpenUpdateBtns.setVisibility(View.INVISIBLE);

        tvBookVersion.setTypeFace(6);
        btnRemoveTitle.setTypeFace(6);
        tvBookSize.setTypeFace(6);
        tvBookUpdated.setTypeFace(6);
        tvBookVersionInUpdate.setTypeFace(6);
        tvBookSizeInUpdate.setTypeFace(6);
        tvBookUpdatedInUpdate.setTypeFace(6);
        tvBookAuthor.setTypeFace(16);
        tvBookPrice.setTypeFace(4);
        tvbookpriceexpiry.setTypeFace(4);
        tvHeaderBookName.setTypeFace(7);
        tvBookTitleDetail.setTypeFace(10);
        tvCurrentVersion.setTypeFace(10);
        tvUpdateVersion.setTypeFace(10);
        btnsampledownload.setTypeFace(16);
        opensampledownload.setTypeFace(16);
        tvTitleIdval.setTypeFace(6);
        tvTitleIdlbl.setTypeFace(6);

        // The current header images are reset to the shelf's default header bitmaps for this page.
        BookShelfTheme.CURRENT_HEADER_IMAGE = BookShelfTheme.HEADER_BG_BITMAP;
        BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE = BookShelfTheme.HEADER_FG_BITMAP;
        // Loader dialog that cannot be cancelled by the user; setBookInfo and onDestroy dismiss
        // it.
        pdLoader = new ProgressDialog(this);
        pdLoader.setIcon(R.drawable.icon);
        pdLoader.setIndeterminate(true);
        pdLoader.setCancelable(false);

        ((PTextView) findViewById(R.id.tvemptytext)).setTypeFace(16);
        ((PTextView) findViewById(R.id.tvlikes)).setTypeFace(16);
        ((PTextView) findViewById(R.id.tvcomments)).setTypeFace(16);
        ((PTextView) findViewById(R.id.tvreaders)).setTypeFace(16);

        // Touching the rating area collapses an open share sheet; returning false lets the rating
        // bar still receive the touch.
        ratingbarcontainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                collapseBottomSheet();
                return false;
            }
        });

        // viewclick is the dim overlay shown behind the share sheet; touching it fades and hides
        // it, re-enables scrolling and collapses the sheet.
        viewclick.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                viewclick.animate().alpha(0f).start();
                viewclick.setVisibility(View.GONE);
                nestedScrollView.setEnabled(true);
                collapseBottomSheet();
                return false;
            }
        });

        // Tablets and phones use different WebViews for the description; on tablets the like and
        // comment bar stays invisible until animateViews.
        if (isTablet) {
            wvBookDetails = (WebView) findViewById(R.id.wvbookdetailstab);
            bookView.measure(PapyrusConst.SCREEN_HEIGHT, PapyrusConst.SCREEN_WIDTH);
            flParentLikeCommentBar.setVisibility(View.INVISIBLE);
        } else {
            wvBookDetails = (WebView) findViewById(R.id.wvbookdetailsmobile);
        }

        // With the social features turned off in the theme, the like and comment bar is removed
        // from layout entirely.
        if (!BookShelfTheme.ENABLE_MBLURB) {
            flParentLikeCommentBar.setVisibility(View.GONE);
        }

        WebSettings settings = wvBookDetails.getSettings();
        // JavaScript is enabled for the description HTML supplied by the server, decoded as UTF-8.
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Text zoom is raised by 9 percent and truncated, e.g. a default of 100 becomes 109.
            settings.setTextZoom((int) (settings.getTextZoom() * 1.09));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bookView.setVisibility(View.INVISIBLE);
            bookView.ivbookicon.setVisibility(View.INVISIBLE);
        }
        themeColour = BookShelfTheme.BOOKSHELF_THEME_COLOUR;
        Utils.Logd("process_detail", "process_detail_init");

        // With the preloaded map the cover loads at once; without it the user may be sent to login
        // first, passing this class name and book id so login can return here.
        if (mapExtras != null) {
            titleObject = mapExtras.get(bookID);
            if (titleObject != null) {
                if (!bookView.isTitleImageLoaded()) {
                    bookView.setTitleImage(BookView.getTitleImageUrl(titleObject.getTitleImage()), BookView.getCdnTitleImageUrl(titleObject.getCdnTitleImage()), mContext);
                }
            }
        } else {

            if (CustomBookShelfUtils.doShowFoceLogin(mContext,EnumForceLogin.OPENTITLE)) {
                Utils.Logd("SkipUser","SkipUser_inside_else_condition");
                Bundle loginBundle = new Bundle();
                loginBundle.putString("startActivityOnSuccess", BookDetailActivity.class.getCanonicalName());
                loginBundle.putString(BOOK_ID_TO_DISPLAY, bookID);
                loginBundle.putString("titledescription", "titledescription");
                CustomBookShelfUtils.showLoginScreen(mContext, loginBundle);
            } else {
                // When the last recorded screen was the login landing page, this instance fetches
                // details itself, since onCreate only fetches for a non-empty bookID and the map
                // path above did not run.
                String activity = Utils.getDetails(mContext, "lastActivityName", "");
                if(activity.equals("net.dravafen.papertrell.sociallayer.LoginLandingPage")) {
                    if(bookID!=null&&!bookID.equals("")){
                        getTitledetailsAsync=new GetTitleDetailsAsynch();
                        if(Utils.doExecuteOnExecutor()) {
                            getTitledetailsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            getTitledetailsAsync.execute();
                        }
                    }
                }
            }
        }
        // Sizes the five action buttons once all views are found.
        actionButtonsDimensions();
    }

    private void setUI() {
        // Top bar height comes from shared layout measurements when they exist.
        if (PapyrusConst.layoutHeights != null)
        rlTopBar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();

        // The rating bar is created in code and added to its container; displayBookDetails later
        // fills it through initRating.
        titleratingbar=new MBRatingbar(mContext,null);

        ratingbarcontainer.addView(titleratingbar);

        resetBtnParams();

        setInfoDetailsLayoutHeight();

        BookShelfTheme.SetHeader(ivHeaderBG,null);

        // Back arrow colour follows the header text brightness: above 130 the white arrow is used,
        // otherwise the black one.
        if(ColorUtils.getBrightness(BookShelfTheme.HEADER_TEXT_COLOR) > 130){
            BookShelfTheme.BTN_BACK = R.drawable.white_arrow;
        }else {
            BookShelfTheme.BTN_BACK = R.drawable.black_arrow;
        }

        ibBackbutton.setImageDrawable(getResources().getDrawable(BookShelfTheme.BTN_BACK));
        tvHeaderBookName.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
    }

    private void resetBtnParams(){
        // Gives the update button a filled background with a 3 px white border; API 15 and below
        // need setBackgroundDrawable because setBackground is not available there.
        Rect rect = new Rect();

        GradientDrawable updateBackground = new GradientDrawable();
        updateBackground.setBounds(rect);
        updateBackground.setColor(Color.parseColor("#ff6633"));

        // Set border width and color
        updateBackground.setStroke(3, Color.WHITE);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            btnUpdate.setBackgroundDrawable(updateBackground);
        } else {
            btnUpdate.setBackground(updateBackground);
        }

        setButtonState(btnOpen, false);

    }

    private void openShareSheet(final String share_link, String titleImage) {
        SHARE_LINK=share_link;

        String bookName=titleObject.getTitleName();
        String bookID = PapyrusConst.CURRENT_BOOK_ID;

        String shareText = bookName;
        if(!BookShelfTheme.EBOOK_SHARE_TEXT.equalsIgnoreCase("")){
            shareText = BookShelfTheme.EBOOK_SHARE_TEXT;
        }


        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("image/*");
        List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(share, 0);

        if (!resInfo.isEmpty()) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.setAdapter(new ShareListAdaptter(this, resInfo,getPackageManager()));
        }


        else {
            mRecyclerView.setVisibility(View.GONE);
        }
    }



    public File getBitmapFile(ImageView imageView) {

        if (imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            FileOutputStream out = null;
            File file=null;
            try
            {
                file=new File(PapyrusConst.CACHE_IMAGE_DIR,titleObject.getTitleID()+".png");
                out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                Uri Imageuri =Uri.fromFile(file);

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }


          return file;

        }

        // Null when the image view does not hold a BitmapDrawable, so the share intent is then
        // sent without an image stream.
        return null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (bookView != null) {
            // Purchase results are forwarded to the in-app purchase handler so a billing flow
            // started from this page can complete.
            InAppPurchase.getInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }

    private void initAnimations() {
        // Builds four sets that each combine the shared fade-in with a 700 ms slide from one side;
        // the same fadeInAnimation instance is also started directly on the WebView and the info
        // panels.
        animSetRight = new AnimationSet(false);
        animSetLeft = new AnimationSet(false);
        animSetTop = new AnimationSet(false);
        animSetBottom = new AnimationSet(false);

        slideFromLeft = GetAnimation.getTranslateAnim(1f, 0f, 0f, 0, 700, 1);
        slideFromRight = GetAnimation.getTranslateAnim(-1f, 0f, 0, 0, 700, 1);
        slideFromBottom = GetAnimation.getTranslateAnim(0f, 0, 1f, 0, 700, 1);
        slideFromTop = GetAnimation.getTranslateAnim(0f, 0, -1f, 0f, 700, 1);
        scaleFromBottom = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
        scaleFromBottom.setDuration(500);

        fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);

        animSetRight.addAnimation(fadeInAnimation);
        animSetRight.addAnimation(slideFromRight);
        animSetTop.addAnimation(fadeInAnimation);
        animSetTop.addAnimation(slideFromTop);
        animSetBottom.addAnimation(fadeInAnimation);
        animSetBottom.addAnimation(slideFromBottom);
        animSetLeft.addAnimation(fadeInAnimation);
        animSetLeft.addAnimation(slideFromLeft);

        slideFromBottom.setInterpolator(accDecInterpolator);
        slideFromLeft.setInterpolator(accDecInterpolator);
        slideFromRight.setInterpolator(accDecInterpolator);
        slideFromTop.setInterpolator(accDecInterpolator);
        scaleFromBottom.setInterpolator(accDecInterpolator);

        // setFillAfter(false) on the slides means views return to their layout position when each
        // slide ends.
        slideFromLeft.setFillAfter(false);
        slideFromBottom.setFillAfter(false);
        slideFromRight.setFillAfter(false);

        Utils.Logd("process_detail", "process_detail_initanimations");
    }

    private void initListener() {

        // Replacing the layout ids with the BTN constants lets onClick switch on v.getId(); after
        // this, findViewById with the old layout ids no longer finds these views.
        btnRemoveTitle.setId(BTN_REMOVE_TITLE);
        btnEmptyLike.setId(BTN_LIKE);
        btnEmptyComment.setId(BTN_COMMENT);
        llLikes.setId(BTN_LIKE);
        llComments.setId(BTN_COMMENT);
        btnUpdate.setId(BTN_UPDATE);

        btnDownload.setId(BTN_DOWNLOAD);
        btnsampledownload.setId(BTN_SAMPLE_DOWNLOAD);
        btnOpen.setId(BTN_OPEN);
        opensampledownload.setId(BTN_SAMPLE_OPEN);
        llShare.setId(BTN_SHARE);
        View tabDetails = findViewById(R.id.tvtabdetails);
        View tabInfo = findViewById(R.id.tvtabinfo);
        tabDetails.setId(BTN_BOOK_DETAILS);
        tabInfo.setId(BTN_BOOK_INFO);
        tabDetails.setOnClickListener(onClick);
        tabInfo.setOnClickListener(onClick);

        // tvCancel is null on tablets, where the layout does not contain it.
        if (tvCancel!=null) {
            tvCancel.setId(BTN_CANCEL);
            tvCancel.setOnClickListener(onClick);
        }
        btnRemoveTitle.setOnClickListener(onClick);
        btnUpdate.setOnClickListener(onClick);


        opensampledownload.setOnClickListener(onClick);

        btnDownload.setOnClickListener(onClick);
        btnsampledownload.setOnClickListener(onClick);
        btnOpen.setOnClickListener(onClick);

        btnEmptyLike.setOnClickListener(onClick);
        btnEmptyComment.setOnClickListener(onClick);
        llLikes.setOnClickListener(onClick);
        llComments.setOnClickListener(onClick);

        btnOpen.setOnClickListener(onClick);
        llShare.setOnClickListener(onClick);

        bookView.setBookViewListener(bookViewListener);

        // When this title is still downloading from an earlier visit, the receiver stored for it
        // is given this page's listener so its progress and status reach the new views.
        if (bookView != null && (NotificationHelper.mapProgress.containsKey(bookID) ||
                DownloadService.isPending(bookID)) && AppClickListener.receiverMap != null && AppClickListener.receiverMap.size() > 0) {
            AppClickListener.receiverMap.get(bookID).setBookViewListener(bookViewListener);
        }


        // Press feedback scaling is attached to the four main action buttons.
        btnsampledownload.setOnTouchListener(onTouchScaleAnimator);
        btnDownload.setOnTouchListener(onTouchScaleAnimator);
        btnUpdate.setOnTouchListener(onTouchScaleAnimator);
        btnOpen.setOnTouchListener(onTouchScaleAnimator);

        Utils.Logd("process_detail", "process_detail_initListener");
    }

    @Override
    public void onActivityClicked(ResolveInfo info) {
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mBottomSheetBehavior.setPeekHeight(0);
        viewclick.setVisibility(View.GONE);
        nestedScrollView.setEnabled(true);

        File f =getBitmapFile(bookView.ivbookicon);

        Uri uri=null;
        if(f!=null){
            uri = FileProvider.getUriForFile(mContext, getPackageName() + ".provider", f);
        }
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, titleObject.getTitleName());
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_TEXT, SHARE_LINK);
        if(uri!=null)
            share.putExtra(Intent.EXTRA_STREAM, uri);

        String packageName = info.activityInfo.packageName;


        if(packageName.equalsIgnoreCase("com.facebook.katana")){

            share.setType("text/plain");
        }
        ComponentName componentName = new ComponentName(packageName, info.activityInfo.name);

        Intent targetIntent = new Intent(share);
        targetIntent.setComponent(componentName);
        startActivity(targetIntent);

    }
    /**
     * One listener for every action button; it prepares a login bundle that returns to this page
     * and collapses the share sheet before handling the click.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("startActivityOnSuccess", BookDetailActivity.class.getCanonicalName());
            collapseBottomSheet();

            switch (v.getId()) {
                case BTN_OPEN:
                    // A title available only through subscription, not bought outright, with no
                    // active subscription shows the renew-or-buy dialog; otherwise the book opens
                    // through the newsletter sign-up launcher.
                    if (!isSubscriptionActive() && titleObject.getpurchasedUnderSubscription() == 1 && titleObject.getTitlePurchaseState() != PurchaseStates.PURCHASED) {
                        showSubscriptionALertDialog(mContext);
                    } else {

                      NewsLetterSignUp.launchNewsLetter(mContext, bookView);

                    }
                    break;

                case BTN_UPDATE:
                    // Update proceeds only with a network connection, and here no toast is shown
                    // when offline.
                    if(Utils.checkNetworkStatus(mContext)) {
                        // hide snack bar if shown
                        if(snackbar != null && snackbar.isShown())
                            snackbar.dismiss();
                        setButtonState(btnOpen, false);
                        setButtonState(btnDownload, false);
                        setButtonState(btnUpdate, true);

                        downloadOrUpdateBook(false);
                    }
                    break;

                case BTN_LIKE:
                    // Like and comment need network, shown by toast when missing, and may require
                    // login before the social page opens.
                    if(Utils.checkNetworkAndShowToast(mContext, false)) {
                        // hide snack bar if shown
                        if(snackbar != null && snackbar.isShown())
                            snackbar.dismiss();
                        if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.MBLURBLIKELOVE)) {
                            CustomBookShelfUtils.showLoginScreen(mContext, bundle);
                        } else {
                            showMblurbPage("likes");
                        }
                    }
                    break;

                case BTN_COMMENT:
                    if(Utils.checkNetworkAndShowToast(mContext, false)) {
                        // hide snack bar if shown
                        if(snackbar != null && snackbar.isShown())
                            snackbar.dismiss();
                        if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.MBLURBCOMMENT)) {
                            CustomBookShelfUtils.showLoginScreen(mContext, bundle);
                        } else {
                            showMblurbPage("comments");
                        }
                    }
                    break;

                case BTN_DOWNLOAD:
                    downloadTitle();

                    break;

                case BTN_SAMPLE_DOWNLOAD:
                    downloadSample();
                    break;
                case BTN_REMOVE_TITLE:
                    showALertDialog(mContext);

                    break;

                // Switches to the info tab: hides the description and remove button, shows book
                // info and title id with a fade.
                case BTN_BOOK_INFO:

                    boolIsInfo = true;

                    if (!isInfoClicked ) {
                        isInfoClicked = true;
                        llBookInfo.setVisibility(View.VISIBLE);
                        wvBookDetails.setVisibility(View.GONE);
                        btnRemoveTitle.setVisibility(View.GONE);
                        titleIdSet.setVisibility(View.VISIBLE);
                        wvBookDetails.clearAnimation();
                        llBookInfo.startAnimation(fadeInAnimation);
                        titleIdSet.startAnimation(fadeInAnimation);

                    }

                    break;

                case BTN_BOOK_DETAILS:


                    // Back to the description tab; the remove button returns only for status 2,
                    // the status setButtonStatus treats as ready to read.
                    if (isInfoClicked) {
                        isInfoClicked = false;
                        llBookInfo.setVisibility(View.GONE);
                        titleIdSet.setVisibility(View.GONE);
                        wvBookDetails.setVisibility(View.VISIBLE);
                        if(titleObject.getDownloadStatus()== 2){
                            btnRemoveTitle.setVisibility(View.VISIBLE);
                        }
                        titleIdSet.setVisibility(View.GONE);
                        llBookInfo.clearAnimation();
                        wvBookDetails.startAnimation(fadeInAnimation);
                    }

                    break;

                case BTN_SHARE:
                    // The share sheet is only opened from the collapsed state, so a second tap
                    // while it is open does nothing.
                    if(mBottomSheetBehavior != null){

                        if(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                        {
                            openShareDialog();
                        }

                    }
                    break;
                case BTN_SAMPLE_OPEN:

                    // For a stored sample (ZipStatus "1") with status 4 the user is asked to
                    // update first, otherwise the sample opens; when no sample is stored, the
                    // cover's own click handler is triggered.
                    if (ZipStatus.equalsIgnoreCase("1")) {
                        bookView.ivbookicon.setId(1);

                        if(titleObject.getDownloadStatus() == 4){
                            showUpdateSampleALertDialog();
                        } else {
                            setButtonState(btnUpdate, false);

                            NewsLetterSignUp.launchNewsLetter(mContext, bookView);

                        }
                    } else {
                        setButtonState(btnUpdate, false);
                        bookView.ivbookicon.performClick();
                    }
                    break;
                case BTN_CANCEL:
                    // Cancel on phones hides the share sheet and overlay and re-enables scrolling.
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    mBottomSheetBehavior.setPeekHeight(0);
                    viewclick.setVisibility(View.GONE);
                    nestedScrollView.setEnabled(true);
                    break;
            }
        }
    };

    public  void  actionButtonsDimensions() {
        // Picks a width in dp from the density bucket, narrower on phones, e.g. an XHIGH phone
        // gets 130 dp and a tablet in any bucket not listed gets 190 dp; each button then gets the
        // same value in pixels.
        int DensityDpi= mContext.getResources().getDisplayMetrics().densityDpi;

        switch (DensityDpi) {


            case DisplayMetrics
                    .DENSITY_LOW:
                if(isTablet){
                    actionButtonWidth = 170;
                }else{
                    actionButtonWidth =120;
                }
                break;
            case DisplayMetrics
                    .DENSITY_MEDIUM:
                if(isTablet){
                    actionButtonWidth = 160;
                }else{
                    actionButtonWidth =110;
                }
                break;


            case DisplayMetrics
                    .DENSITY_HIGH:
                if(isTablet){
                    actionButtonWidth = 150;
                }else{
                    actionButtonWidth =100;
                }
                break;

            case DisplayMetrics
                    .DENSITY_XHIGH:
                if(isTablet){
                    actionButtonWidth = 180;
                }else{
                    actionButtonWidth =130;
                }
                break;
            default:
                if(isTablet){
                    actionButtonWidth = 190;
                }else{
                    actionButtonWidth =140;
                }
                break;

        }

        btnDownload.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
        btnUpdate.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
        btnOpen.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
        btnsampledownload.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
        opensampledownload.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));


    }


    @Override
    public boolean onActivityLongClicked(ResolveInfo info) {
        return false;
    }

    @Override
    public void onSwipe(int direction) {
        if(direction==SimpleSwipeDetector.SWIPE_UP){
            transition_2=false;
            onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        simpleSwipeDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Function to create RETRY SNACK BAR
     */
    protected void reTry(final String action) {
        // action names what to repeat when RETRY is tapped: "initial" reruns the detail fetch,
        // "downloadTitle" and "downloadSample" rerun those downloads; still offline, a fresh
        // snackbar is shown instead.
        snackbar = Snackbar.make(clParent, "No internet connection!", Snackbar.LENGTH_LONG)
                .setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Utils.checkNetworkStatus(mContext)) {
                            if (action.equalsIgnoreCase("initial")) {
                                if(bookID!=null&&!bookID.equals("")){
                                    getTitledetailsasync=new GetTitleDetailsAsynch();
                                    if(Utils.doExecuteOnExecutor()) {
                                        getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        getTitledetailsasync.execute();
                                    }
                                }
                            } else if (action.equalsIgnoreCase("downloadTitle")) {
                                downloadTitle();
                            } else if (action.equalsIgnoreCase("downloadSample")) {
                                downloadSample();
                            }
                            snackbar.dismiss();
                        } else {
                            reTry(action);
                        }
                    }
                });

        snackbar.setActionTextColor(Color.RED);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.parseColor("#99303333"));
        TextView textView = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        textView.setGravity(Gravity.CENTER);
        // The initial-load snackbar stays until dismissed because the page has no data without it;
        // the download ones last 4000 ms.
        if (action.equalsIgnoreCase("initial"))
            snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
        else
            snackbar.setDuration(4000);
        clParent.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        snackbar.show();
    }

    private void setBlurredBg() {
        // Replaces blurBitmap with its blurred copy, publishes it as the shared blurred
        // background, and tints the rating bar when the average colour of the blur is dark.
        if (blurBitmap != null && !blurBitmap.isRecycled()) {
            blurBitmap = BlurBuilder.blur(mContext, blurBitmap);
            BookShelfTheme.BLURR_BITMAP = blurBitmap;
            if (isColorDark(calculateAverageColor(blurBitmap))) {
                titleratingbar.changeRatingbarTint();
            }
            ivBG.setImageBitmap(blurBitmap);
        }
    }

    /**
     * Sums each channel over every pixel and divides by the pixel count with integer division,
     * e.g. one pure red and one pure blue pixel give (127, 0, 127).
     */
    public int calculateAverageColor(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int redSum = 0;
        int counted = 0;
        int greenSum = 0;
        int blueSum = 0;
        for (int index = 0; index < pixelCount; index++) {
            int pixel = pixels[index];
            redSum += Color.red(pixel);
            greenSum += Color.green(pixel);
            blueSum += Color.blue(pixel);
            counted++;
        }
        return Color.rgb(redSum / counted, greenSum / counted, blueSum / counted);
    }

    /**
     * A colour counts as dark when its perceived luminance is at most half of the maximum.
     */
    public boolean isColorDark(int color) {
        double red = Color.red(color);
        double green = Color.green(color);
        double blue = Color.blue(color);
        // Example: grey (50, 50, 50) has luminance 50, 1 - 50/255 is about 0.80, so it is dark;
        // grey (200, 200, 200) gives about 0.22, so it is not.
        return !(1.0 - (red * 0.299 + green * 0.587 + blue * 0.114) / 255.0 < 0.5);
    }

    private int getZipstatus() {
        // Returns the stored zip status as a number, or -1 when the record has none.
        String[] values = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
        if (values.length > 0 && !values[2].equals("")) {
            return Integer.parseInt(values[2]);
        }
        return -1;
    }



    // DATA PARSING
    private class GetTitleDetailsAsynch extends AsyncTask<Void, Integer, Void> {

        /**
         * Progress codes handled in onProgressUpdate: redraw the details, or refresh buttons
         * because a sample exists.
         */
        private static final int UPDATE_TYPE_TEXT = 1;
        private static final int UPDATE_TYPE_BMP = 2;
        private static final int SAMPLE_EXISTS = 3;
        /**
         * Records whether a cached XML existed, so onPostExecute shows the retry snackbar only
         * when there is neither a cache nor a network.
         */
        private boolean isFileExist;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            InputStream titleDetailsStream;

                String filePath = CustomBookShelfUtils.getBookShelfFileUrl(TITLE_FOLDER_NAME + File.separator + bookID + ".xml");
                String xmlDataOfTitle = "";
            // A cached copy is parsed and shown at once, before any network call, so the page
            // fills quickly on repeat visits or offline.
            if (FileUtils.fileExists(filePath)) {
                try {
                    isFileExist = true;
                    // Reading cached title xml
                    FileInputStream fis = new FileInputStream(new File(filePath));
                    xmlDataOfTitle = Utils.convertStreamToString(fis);
                    fis.close();
                    parseTitleDetailsXML(xmlDataOfTitle);

                    publishProgress(UPDATE_TYPE_TEXT);

                    // A non-empty sample checksum from the cached XML also refreshes the buttons
                    // so the sample button can appear.
                    if (sampleTitleChecksum != null && !sampleTitleChecksum.equals("") && !sampleTitleChecksum.equals(null)) {
                        publishProgress(SAMPLE_EXISTS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a cache, the title passed in through the map is shown right away if
                // there is one.
                isFileExist = false;
                if(titleObject != null) {
                    publishProgress(UPDATE_TYPE_TEXT);
                }
            }

            if (Utils.checkNetworkStatus(mContext)) {
                // A null response ends the task here; onPostExecute still runs and shows whatever
                // the cache gave.
                titleDetailsStream = SocialLayer.getTitleDetails(bookID, MBConst.ACCESS_TOKEN);
                if (titleDetailsStream == null) {
                    return null;
                }
                String newXmlDataOfTitle = Utils.convertStreamToString(titleDetailsStream);
                // The server copy is parsed, displayed and written to the cache only when it
                // differs from the cached text, so an unchanged response costs no redraw or
                // rewrite.
                if (!newXmlDataOfTitle.equals(xmlDataOfTitle)) {
                    try {
                        parseTitleDetailsXML(newXmlDataOfTitle);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    publishProgress(UPDATE_TYPE_TEXT);
                    if (!new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + TITLE_FOLDER_NAME).exists()) {
                        File dirToCreate = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + TITLE_FOLDER_NAME);
                        dirToCreate.mkdirs();
                    }
                    // The cache is written from the server string's bytes; the folder is created
                    // first when missing.
                    ByteArrayInputStream serverInputStream = new ByteArrayInputStream(newXmlDataOfTitle.getBytes());
                    FileUtils.writeToSDCard(serverInputStream, filePath);
                }
            }

				return null;
        }

        /**
         * Builds a new TitleObject from the XML properties, carrying over only the sample-exists
         * flag from the previous object, then compares the server checksums with the stored
         * download record and rewrites that record when they differ.
         */
        private void parseTitleDetailsXML(String newXmlDataOfTitle) throws UnsupportedEncodingException {

            DetailsXMLParser parser = new DetailsXMLParser();

            titleDetailData = parser.getTitleDetails(newXmlDataOfTitle);
            if (titleDetailData == null) {
                return;
            }
            HashMap<String, String> mapDetailsProperties = titleDetailData.getMapDetailsProperties();

            // current purchase state from xml
            if(mapDetailsProperties!=null) {

                // Missing purchase status defaults to the not-purchased value and missing
                // subscription flag to "0"; both are parsed as integers.
                String titlePurchaseStatus = Utils.getKeyValue(mapDetailsProperties, "TitlePurchaseStatus", "" + PurchaseStates.NOT_PURCHASED.getValue());
                String purchasedUnderSubscription = Utils.getKeyValue(mapDetailsProperties, "PurchasedUnderSubscription", "0");
                String isSampleTitleExists = "";
                String cdnImagePath;
                int state;
                if (titleObject != null) {
                    isSampleTitleExists = titleObject.getIsSampleTitleExist();
                }

                if (mapDetailsProperties.containsKey("TitleImageCDN")) {
                    cdnImagePath = mapDetailsProperties.get("TitleImageCDN");
                } else {
                    cdnImagePath = "";
                }
                state = Integer.parseInt(titlePurchaseStatus);
                int purchasedUnderSubscriptionInt = Integer.parseInt(purchasedUnderSubscription);

                // List price stays null when absent, which the price display reads as no discount;
                // a missing expiry message becomes "".
                String listPrice = null;
                if (mapDetailsProperties.size() > 0 && mapDetailsProperties.containsKey("ListPrice")) {
                    listPrice =  mapDetailsProperties.get("ListPrice");
                }

                String expiryMessage = "";
                if (mapDetailsProperties.size() > 0 && mapDetailsProperties.containsKey("PriceExpiry")) {
                    expiryMessage = mapDetailsProperties.get("PriceExpiry");
                }


                titleObject = new TitleObject(bookID, mapDetailsProperties.get("TitleName"),
                        mapDetailsProperties.get("TitleImage"), mapDetailsProperties.get("TitleSubHeading"),
                        mapDetailsProperties.get("ProductIdentifier"), mapDetailsProperties.get("Checksum"),
                        mapDetailsProperties.get("TitleImageChecksum"), null, mapDetailsProperties.get("TitlePrice"),
                        state, mapDetailsProperties.get("TitleVersion"),
                        mapDetailsProperties.get("ModifiedDate"),
                        mapDetailsProperties.get("ZipfileSize"), isSampleTitleExists, mapDetailsProperties.get("SampleTitleChecksum"),
                        mapDetailsProperties.get("TitleSubscribedPrice"), purchasedUnderSubscriptionInt, cdnImagePath);

                titleObject.setListPrice(listPrice);
                titleObject.setExpiryMessage(expiryMessage);

                TitleChecksum= mapDetailsProperties.get("Checksum");

                if (mapDetailsProperties.containsKey("TitleType")) {
                    int titleType = Integer.parseInt(mapDetailsProperties.get("TitleType"));
                    titleObject.setTitleType(titleType);
                }

                if (mapDetailsProperties.containsKey("ShareText")) {
                    titleObject.setShareText(mapDetailsProperties.get("ShareText"));
                }

                if (mapDetailsProperties.containsKey("ShareUrl")) {
                    titleObject.setShareUrl(mapDetailsProperties.get("ShareUrl"));
                }

                sampleTitleChecksum = mapDetailsProperties.get("SampleTitleChecksum");
                if(titleObject!=null){
                    // The download record is read as [download status, stored checksum, zip
                    // status].
                    String[] values = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookID);

                    int updatedRows = 0;

                    int downloadStatus = Integer.parseInt(values[0]);

                    String dbTitleChecksum = values[1];

                    String dbTitleChecksumClone = values[1];

                    ZipStatus = values[2];
                    // For a stored sample the current checksum is the stored one, or the server
                    // sample checksum if none is stored; for anything else it is the stored one,
                    // or the server full-book checksum.
                    if (!ZipStatus.equalsIgnoreCase("") && ZipStatus.equalsIgnoreCase("1")) {
                        SAMPLECLICKED = true;

                        if (values[1] != null && !values[1].equals("")) {
                            PapyrusConst.CURRENT_BOOK_CHECKSUM = values[1];
                        } else {
                            PapyrusConst.CURRENT_BOOK_CHECKSUM = sampleTitleChecksum;
                        }
                    } else if (values[1] != null && !values[1].equals("")) {
                        PapyrusConst.CURRENT_BOOK_CHECKSUM = values[1];
                    } else {
                        PapyrusConst.CURRENT_BOOK_CHECKSUM = TitleChecksum;
                    }

                    // A stored sample whose checksum differs from the server sample checksum: a
                    // downloaded copy (status 2) becomes 4, and the record is rewritten with the
                    // server checksum, e.g. stored "a", server "b", status 2 gives 4 stored with
                    // "b".
                    if (dbTitleChecksum != null && !dbTitleChecksum.equals("") && !dbTitleChecksum.equalsIgnoreCase(mapDetailsProperties.get("SampleTitleChecksum")) && ZipStatus.equalsIgnoreCase("1")) {
                        if (downloadStatus == 2) {
                            String zipChecksum = mapDetailsProperties.get("SampleTitleChecksum");

                            titleObject.setDownloadStatus(4);
                            downloadStatus = 4;
                        }

                        // Only id, checksum, download status and zip status get real values; every
                        // other field carries the "NoUpdate" or -2 marker passed to updateBook.
                        Books book = new Books();
                        book.setBookID(bookID);
                        book.setDownloadedChecksum(mapDetailsProperties.get("SampleTitleChecksum"));
                        book.setDownloadStatus(downloadStatus);
                        book.setZipStatus(Integer.parseInt(ZipStatus));

                        book.setBookImageCheckSum("NoUpdate");
                        book.setDownloadedDateTime("NoUpdate");
                        book.setTitlePrice("NoUpdate");
                        book.setImgUrl("NoUpdate");
                        book.setCdnUrl("NoUpdate");
                        book.setBookName("NoUpdate");
                        book.setZipUrl("NoUpdate");
                        book.setSplashImage("NoUpdate");
                        book.setTitlePurchaseStatus(-2);

                        updatedRows = booksViewModel.updateBook(book);
                    } else if (!dbTitleChecksum.equals("") && !dbTitleChecksum.equalsIgnoreCase(mapDetailsProperties.get("Checksum")) && !ZipStatus.equalsIgnoreCase("1")) {
                        if (downloadStatus == 2) {
                            String actualChecksum = mapDetailsProperties.get("Checksum");

                            titleObject.setDownloadStatus(4);

                            Utils.Logd("Test", "update called");

                            downloadStatus = 4;
                        }

                        Books book = new Books();
                        book.setBookID(bookID);
                        book.setDownloadedChecksum(mapDetailsProperties.get("Checksum"));
                        book.setDownloadStatus(downloadStatus);

                        book.setBookImageCheckSum("NoUpdate");
                        book.setDownloadedDateTime("NoUpdate");
                        book.setTitlePrice("NoUpdate");
                        book.setImgUrl("NoUpdate");
                        book.setCdnUrl("NoUpdate");
                        book.setBookName("NoUpdate");
                        book.setZipUrl("NoUpdate");
                        book.setSplashImage("NoUpdate");
                        book.setZipStatus(-2);
                        book.setTitlePurchaseStatus(-2);

                        updatedRows = booksViewModel.updateBook(book);
                    }

                    Log.d("BookDetail","updated "+updatedRows+" rows for titleName: "+titleObject.getTitleName()+" and zipStatus: "+ZipStatus);
                    // The title takes the possibly raised status, so status 4 appears as an
                    // available update in setButtonStatus.
                    titleObject.setDownloadStatus(downloadStatus);
                }

            }

                // Runs whether or not the XML had details, so bundledSample reflects the title
                // built from this parse or the earlier one.
                parseBundledBookXml();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Utils.Logd("process_detail", "process_detail_GetTitleDetailsAsynch_onProgressUpdate");
            switch (values[0]) {
                case UPDATE_TYPE_TEXT:
                    if (isActivityActive) {
                        if (titleObject != null) {
                            // The download button is re-initialised with the newly parsed title
                            // before the details are drawn.
                            btnDownload.init(titleObject);
                        }
                        displayBookDetails(isLoadingfirst);
                        if (!isSubscriptionActive() && titleObject != null &&  titleObject.getpurchasedUnderSubscription() == 1 && titleObject.getTitlePurchaseState() != PurchaseStates.PURCHASED) {
                            if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                                if (titleObject.getListPrice() == null) {
                                    tvBookPrice.setVisibility(View.INVISIBLE);
                                    tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
                                } else {
                                    tvBookPrice.setVisibility(View.VISIBLE);
                                    tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // The update button background is set again after each redraw.
                        resetBtnParams();

                    }
                    break;

                case SAMPLE_EXISTS:
                    // setButtonStatus() checks isActivityActive and a non-null title itself.
                    setButtonStatus();
                    break;

            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Utils.Logd("process_detail", "process_detail_GetTitleDetailsAsynch_onPostExecute");
            if (!isFileExist && !Utils.checkNetworkStatus(mContext)) {
                reTry("initial");
            }
            if(BookShelfTheme.PRICE_SECTION_VISIBILITY){
                tvBookPrice.setVisibility(View.VISIBLE);
            }
            showDetailWV();
            if(autoDownload){
                    triggerDownload();
            }
            if(titleObject !=null && bookView !=null && mContext!=null) {
                // A bundled book not yet installed (status 0) with network starts its download
                // automatically, after a toast.
                if (BookView.isBundledBook( titleObject, mContext) && titleObject.getDownloadStatus() != 2 && titleObject.getDownloadStatus() != 4 && Utils.checkNetworkStatus(mContext)) {
                    if (bookView != null && titleObject.getDownloadStatus() == 0) {
                        Toast.makeText(mContext, getResources().getString(R.string.bs_detail_setting_up_for_first_time), Toast.LENGTH_LONG).show();
                        if (bookView != null && bookView.getAppClickListener() != null) {
                            Utils.Logd("process_detail","process_detail_bokkview_1");
                            triggerDownload();
                        }
                    }
                }
            }

            // Re-reads the DB so the title's status matches what is stored after the details were
            // replaced.
            restoreBookStatus();

            // Completes a sample download requested before the sample checksum was known.
            if(isSampleDownloadClicked){
                downloadSample();
                isSampleDownloadClicked=false;
                if(snackbar != null && snackbar.isShown())
                    snackbar.dismiss();
            }
        }
    }

    private void triggerDownload(){

        try{
            // Posts the download start 100 ms later on the calling thread's looper, creating the
            // click listener if bookView lacks one; bundledSample decides whether a sample is
            // requested.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(bookView!=null){
                        if (bookView.getAppClickListener() == null) {
                            bookView.setAppClickListener(false);
                        }

                        bookView.getAppClickListener().onClick(null, 16711681, bundledSample);
                    }

                }
            },100);

        }  catch (Exception e){

            Log.e("","VIEW ERROR "+e.getLocalizedMessage());
        }

    }


    /**
     * Function to show Book Page
     */
    private void displayBookDetails(boolean isLoadingfirst) {
        // Fills the page from titleObject and titleDetailData: cover status, buttons, likes,
        // rating, readers, subheading, title and prices; without titleDetailData it shows only the
        // name, price and cover.
        Utils.Logd("process_detail", "process_detail_dispklayBooDetails");
        // No cover view or no title yet means nothing can be drawn.
        if(bookView == null) {
            return;
        }

        if (this.titleObject == null) {
            return;
        }

        int status = 0;
        tvTitleIdval.setText(this.titleObject.getTitleID());

        String notAvailableText = getResources().getString(R.string.bs_detail_description_not_available);
        int wvFontSize = (PapyrusConst.IS_TABLET) ? 18 : 14;
        int wvPadding = (PapyrusConst.IS_TABLET) ? 0 : 10;


        if(titleDetailData!=null) {
            Utils.Logd("process_detail","process_detail_titleDetailData");
            if (this.titleObject != null) {
                status = titleObject.getDownloadStatus();

                // Only a stored sample pushes its zip status into the cover view.
                if (!ZipStatus.equals("") && ZipStatus.equalsIgnoreCase("1")) {
                    bookView.setZipstatus(Integer.parseInt(ZipStatus));
                }

                bookView.setBookDetails(titleObject, false);
                bookView.updateUI(status, false, true);
                if (isLoadingfirst) {
                    bookView.hideInfo();
                }
            } else {
                bookView.setVisibility(View.INVISIBLE);
            }
            setButtonStatus(status);

            HashMap<String, String[]> mapTitleActivityProperties = titleDetailData.getMapTitleActivityProperties();
            HashMap<String, String> mapDetailsProperties = titleDetailData.getMapDetailsProperties();

            //get download count
            String titleDownloadCount = mapDetailsProperties.get("TitleDownloadCount");
            // A missing download count is treated as "0".
            titleDownloadCount = titleDownloadCount == null ? "0" : titleDownloadCount;

            //check for likes and comments
            boolean isLikeAndCommentsNotAvailable = true;
            // Like and Comment values are arrays, so any present entry counts as activity here.
            if (mapTitleActivityProperties != null && !mapTitleActivityProperties.isEmpty()) {
                if ((mapTitleActivityProperties.get("Like") != null && !mapTitleActivityProperties.get("Like").equals("0")) || (mapTitleActivityProperties.get("Comment") != null && !mapTitleActivityProperties.get("Comment").equals("0"))) {
                    isLikeAndCommentsNotAvailable = false;
                }
            }
            // The like/comment bar is replaced by the empty prompt only when nobody has downloaded
            // the title and neither entry is present.
            isLikeAndCommentsNotAvailable = titleDownloadCount.equals("0") && isLikeAndCommentsNotAvailable;

            if (isLikeAndCommentsNotAvailable) {
                llLikeCommentBar.setVisibility(View.GONE);
                llEmptyLikesOrComments.setVisibility(View.VISIBLE);

                if(mapTitleActivityProperties != null &&!(mapTitleActivityProperties.get("Rating")==null)) {
                    // Rating entries are arrays read as [int, text, int]; a third value of "0"
                    // makes the rating bar use "create", anything else "update".
                    String CurrentRatingtask = (mapTitleActivityProperties.get("Rating")[2].equals("0")) ? "create" : "update";
                    titleratingbar.initRating((Integer.parseInt(mapTitleActivityProperties.get("Rating")[0])), mapTitleActivityProperties.get("Rating")[1], (Integer.parseInt(mapTitleActivityProperties.get("Rating")[2])), CurrentRatingtask, this.titleObject.getTitleID(), this.titleObject.getTitleName());
                }

            } else {
                llLikeCommentBar.setVisibility(View.VISIBLE);
                llEmptyLikesOrComments.setVisibility(View.GONE);

                if (mapTitleActivityProperties != null && !mapTitleActivityProperties.isEmpty()) {
                    if (mapTitleActivityProperties.get("Like") == null) {
                        tvLikesNum.setText("0");
                    } else {
                        tvLikesNum.setText(mapTitleActivityProperties.get("Like")[0]);
                    }
                    if (mapTitleActivityProperties.get("Comment") == null) {
                        tvCommentsNum.setText("0");
                    } else {
                        tvCommentsNum.setText(mapTitleActivityProperties.get("Comment")[0]);
                    }
                    if (mapTitleActivityProperties.get("Rating") == null) {
                        titleratingbar.initRating(0, "0", 0, "create", this.titleObject.getTitleID(), this.titleObject.getTitleName());
                    } else {
                        String CurrentRatingtask = (mapTitleActivityProperties.get("Rating")[2].equals("0")) ? "create" : "update";
                        titleratingbar.initRating((Integer.parseInt(mapTitleActivityProperties.get("Rating")[0])), mapTitleActivityProperties.get("Rating")[1], (Integer.parseInt(mapTitleActivityProperties.get("Rating")[2])), CurrentRatingtask, this.titleObject.getTitleID(), this.titleObject.getTitleName());
                    }
                } else {
                    tvLikesNum.setText("0");
                    tvCommentsNum.setText("0");
                }
                tvReadersNum.setText(titleDownloadCount);

            }

            if (mapDetailsProperties.get("TitleSubHeading") != null) {
                String subHeading = mapDetailsProperties.get("TitleSubHeading");
                // Subheading is rendered as HTML with two leading spaces; an empty one hides the
                // author line.
                if (subHeading.length() > 0 && !subHeading.equals("")) {
                    tvBookAuthor.setText(Html.fromHtml("  " + subHeading));
                } else {
                    tvBookAuthor.setVisibility(View.GONE);
                }
            }

            if (mapDetailsProperties.get("TitleName") != null) {
                tvBookTitleDetail.setText(mapDetailsProperties.get("TitleName"));
                tvHeaderBookName.setText(mapDetailsProperties.get("TitleName"));
            }

            if (titleObject.getPrice() != null) {
                // Prices are shown for books not bundled with the app, or for a bundled one when a
                // sample is in play.
                if (!BookView.isBundledBook(titleObject, mContext) || SAMPLECLICKED) {

                    final String nameSpace = titleObject.getTitleID().toString();
                    String strSubsPrice = null, strPrice = null, strLstPrice = null;
                    // Price strings are looked up by product using the title id as namespace; the
                    // list price only when the title has one.
                    strSubsPrice = ProductPriceHandler.getProductPrice(mContext, nameSpace, titleObject.gettitleSubscribedPrice());
                    strPrice = ProductPriceHandler.getProductPrice(mContext, nameSpace, titleObject.getPrice());

                    if(!TextUtils.isEmpty(titleObject.getListPrice()))
                    strLstPrice = ProductPriceHandler.getProductPrice(mContext, nameSpace, titleObject.getListPrice());

                    // Texts shown for the price, the subscription price and the list price
                    String priceText = "";
                    String subsPriceText = "";
                    String lstPriceText = null;

                    // No regular price: a list price, if any, supplies the struck-through text and
                    // the main text becomes "Free" for free titles; with neither, both price
                    // labels are hidden.
                    if (strPrice == null) {
                        if (strLstPrice != null) {
                            priceText = titleObject.isFreeTitle() ? "Free" : "";
                            if (ProductPriceHandler.isBookConsumable(mContext, nameSpace, titleObject.getListPrice())) {
                                int creditsReqd = Integer.parseInt(ProductPriceHandler.getCreditsRequired());
                                // Credit pricing: more than one credit uses the plural label,
                                // exactly one the singular, zero or less falls back to the raw
                                // list price; e.g. 3 credits and price P give "3" + credits label
                                // + P + closing parenthesis.
                                if (creditsReqd > 1)
                                    lstPriceText = creditsReqd + getResources().getString(R.string.bs_detail_credits) + strLstPrice + getResources().getString(R.string.bs_detail_first_parentheses_close);
                                else if (creditsReqd > 0) {
                                    if (strLstPrice != null)
                                        lstPriceText = creditsReqd + getResources().getString(R.string.bs_detail_credit) + strLstPrice + getResources().getString(R.string.bs_detail_first_parentheses_close);
                                } else
                                    lstPriceText = titleObject.getListPrice();
                            }
                        } else {
                            tvBookPrice.setVisibility(View.INVISIBLE);
                            tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // With a regular price, a credit price of zero or less gives a null text,
                        // which leaves the price label as it was.
                        if (ProductPriceHandler.isBookConsumable(mContext, nameSpace, titleObject.getPrice())) {
                            int creditsReqd = Integer.parseInt(ProductPriceHandler.getCreditsRequired());
                            Utils.Logd("BOOKID", "creditsReqd----> " + creditsReqd);
                            if (creditsReqd > 1)
                                priceText = creditsReqd + getResources().getString(R.string.bs_detail_credits) + strPrice + getResources().getString(R.string.bs_detail_first_parentheses_close);
                            else if (creditsReqd > 0)
                                priceText = creditsReqd + getResources().getString(R.string.bs_detail_credit) + strPrice + getResources().getString(R.string.bs_detail_first_parentheses_close);
                            else
                                priceText = null;
                        } else {
                            priceText = "" + strPrice;
                        }

                        // Subscription price text is built the same way from the subscribed price.
                        if (ProductPriceHandler.isBookConsumable(mContext, nameSpace, titleObject.gettitleSubscribedPrice())) {
                            int creditsReqd = Integer.parseInt(ProductPriceHandler.getCreditsRequired());
                            if (creditsReqd > 1)
                                subsPriceText = creditsReqd + getResources().getString(R.string.bs_detail_credits) + strSubsPrice + getResources().getString(R.string.bs_detail_first_parentheses_close);
                            else if (creditsReqd > 0) {
                                if (strSubsPrice != null)
                                    subsPriceText = creditsReqd + getResources().getString(R.string.bs_detail_credit) + strSubsPrice + getResources().getString(R.string.bs_detail_first_parentheses_close);
                            } else
                                subsPriceText = titleObject.gettitleSubscribedPrice();
                        } else {
                            subsPriceText = "" + strSubsPrice;
                        }

                        if (strLstPrice != null && ProductPriceHandler.isBookConsumable(mContext, nameSpace, titleObject.getListPrice())) {
                            int creditsReqd = Integer.parseInt(ProductPriceHandler.getCreditsRequired());
                            if (creditsReqd > 1)
                                lstPriceText = creditsReqd + getResources().getString(R.string.bs_detail_credits) + strLstPrice + getResources().getString(R.string.bs_detail_first_parentheses_close);
                            else if (creditsReqd > 0) {
                                if (strLstPrice != null)
                                    lstPriceText = creditsReqd + getResources().getString(R.string.bs_detail_credit) + strLstPrice + getResources().getString(R.string.bs_detail_first_parentheses_close);
                            } else
                                lstPriceText = titleObject.getListPrice();
                        }
                    }

                    // Purchased titles show the price only when a list price exists; others always
                    // show it.
                    if (priceText != null) {
                        if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                            if (TextUtils.isEmpty(lstPriceText)) {
                                tvBookPrice.setVisibility(View.INVISIBLE);
                                tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
                            } else {
                                tvBookPrice.setVisibility(View.VISIBLE);
                                tvSubscriptionBookPrice.setVisibility(View.VISIBLE);

                                tvBookPrice.setText(priceText);
                            }
                        } else {
                            tvBookPrice.setVisibility(View.VISIBLE);
                            tvSubscriptionBookPrice.setVisibility(View.VISIBLE);

                            tvBookPrice.setText(priceText);
                        }
                    }
                    if (subsPriceText != null) {
                        if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                            tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
                        } else if (isSubscriptionActive()){
                            Utils.Logd("check_visibility","check_visibility_1111");
                            tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                            tvSubscriptionBookPrice.setText(subsPriceText);

                            if(subsPriceText.equalsIgnoreCase("FREE")) {
                                titleObject.setTitlePurchaseState(PurchaseStates.PURCHASED);
                                setButtonStatus(0);
                                Utils.Logd("Check_tile_purchase_State","Check_tile_purchase_State_titleObject.setTitlePurchas");
                            }
                        }
                    }
                    if (lstPriceText != null) {
                        // With a list price, the struck-through list price moves into tvBookPrice,
                        // the actual price into the subscription label, and an expiry message
                        // appears when provided.
                        if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                            if (TextUtils.isEmpty(lstPriceText)) {
                                tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
                            } else {

                                if (!TextUtils.isEmpty(lstPriceText))
                                    tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                                tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                                tvBookPrice.setText(strLstPrice);

                                if (!TextUtils.isEmpty(titleObject.getExpiryMessage())) {
                                    tvbookpriceexpiry.setVisibility(View.VISIBLE);
                                    tvbookpriceexpiry.setText(titleObject.getExpiryMessage());
                                } else {
                                    tvbookpriceexpiry.setVisibility(View.GONE);
                                }
                                // Tablets and phones use different sizes for the struck-through
                                // price while the actual price is fixed at 18.
                                if (isTablet) {
                                    tvBookPrice.setTextSize(DisplayUtils.dpToPx(mContext, 5));
                                    tvSubscriptionBookPrice.setTextSize(18);
                                } else {
                                    tvBookPrice.setTextSize((int) DisplayUtils.spToPixels(mContext, 3 ));
                                    tvSubscriptionBookPrice.setTextSize(18);
                                }
                                tvSubscriptionBookPrice.setTextColor(Color.WHITE);
                                tvBookPrice.setTextColor(Color.WHITE);
                                tvSubscriptionBookPrice.setText(priceText);
                            }
                        } else {
                            tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                            tvBookPrice.setText(strLstPrice);

                            if (!TextUtils.isEmpty(titleObject.getExpiryMessage())) {
                                tvbookpriceexpiry.setVisibility(View.VISIBLE);
                                tvbookpriceexpiry.setText(titleObject.getExpiryMessage());
                            } else {
                                tvbookpriceexpiry.setVisibility(View.GONE);
                            }
                            if (isTablet) {
                                tvBookPrice.setTextSize(DisplayUtils.dpToPx(mContext, 5));
                                tvSubscriptionBookPrice.setTextSize(18);
                            } else {
                                tvBookPrice.setTextSize((int) DisplayUtils.spToPixels(mContext, 3 ));
                                tvSubscriptionBookPrice.setTextSize(18);
                            }
                            tvSubscriptionBookPrice.setTextColor(Color.WHITE);
                            tvBookPrice.setTextColor(Color.WHITE);
                            tvSubscriptionBookPrice.setText(priceText);
                        }
                    }else{
                        // No list price means no expiry line.
                        tvbookpriceexpiry.setVisibility(View.GONE);
                    }
                }
            }

            Utils.Logd("process_detail", "process_detail_setBookInfo");
            // Entry animations only play on the first display.
            if (isLoadingfirst) {
                animateViews();
            }

        }else {

            // Without parsed details only the preloaded name and plain price are shown.
            if(titleObject!=null){
                tvBookTitleDetail.setText(titleObject.getTitleName());
                tvHeaderBookName.setText(titleObject.getTitleName());
            }

            llLikeCommentBar.setVisibility(View.GONE);
            llEmptyLikesOrComments.setVisibility(View.VISIBLE);
            animateViews();
            if(titleObject!=null){

                // A price of "0.00" or a bundled book shows no price.
                if(titleObject.getPrice()!=null&&!BookView.isBundledBook(titleObject, mContext)&&!titleObject.getPrice().equals("0.00")){
                    tvBookPrice.setVisibility(View.VISIBLE);
                    tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                    tvBookPrice.setText(titleObject.getPrice());
                    if (isSubscriptionActive()){
                            tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            tvSubscriptionBookPrice.setText(titleObject.gettitleSubscribedPrice());
                    }
                }
            }

            status = titleObject.getDownloadStatus();

            bookView.setBookDetails(titleObject, false);
            bookView.updateUI(status, false, true);
            bookView.hideInfo();
        }


        // Loads the not-available text in the WebView as a placeholder; showDetailWV replaces it
        // with the real description when details exist. Tablets use 18 px text and no padding,
        // phones 14 px and 10 px, with a fully transparent body.
        String htmlData = "<html>" +
                "<head>" +
                "<style>" +
                "@font-face{font-family:typeRaleway; src : url(\"file:///android_asset/fonts/Helvetica.otf\");}" +
                "body{font-family:typeRaleway;line-height:1.8em;font-size:" + wvFontSize + "px; padding: " + wvPadding + "px; background-color:rgba(255, 0, 0, 0)}" +
                "</style>" +
                "</head>" +
                "<body>" + notAvailableText + " </body>" +
                "</html>";

        pbloading_booninfo.setVisibility(View.GONE);
        wvBookDetails.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", null);
        // After this first pass, later calls skip the entry animations.
        this.isLoadingfirst=false;
    }
    /**
     * Loads the real description into the WebView, installs link and fullscreen-video handlers,
     * writes the updated date, then fills the info tab through setBookInfo; nothing happens before
     * details are parsed.
     */
    private void showDetailWV() {

        String notAvailableText = getResources().getString(R.string.bs_detail_description_not_available);
        int wvFontSize = (PapyrusConst.IS_TABLET) ? 18 : 14;
        int wvPadding = (PapyrusConst.IS_TABLET) ? 0 : 10;
        if(titleDetailData!=null) {
            HashMap<String, String> mapDetailsProperties = titleDetailData.getMapDetailsProperties();

            String htmlData = "<html>" +
                    "<head>" +
                    "<style>" +
                    "@font-face{font-family:typeRaleway; src : url(\"file:///android_asset/fonts/Helvetica.otf\");}" +
                    "body{font-family:typeRaleway;line-height:1.8em;font-size:" + wvFontSize + "px; padding: " + wvPadding + "px; background-color:rgba(255, 0, 0, 0)}" +
                    "</style>" +
                    "</head>" +
                    "<body>" + (((mapDetailsProperties != null && mapDetailsProperties.containsKey("TitleDescription") && !TextUtils.isEmpty(mapDetailsProperties.get("TitleDescription"))) ? mapDetailsProperties.get("TitleDescription") : notAvailableText)) + " </body>" +
                    "</html>";

            wvBookDetails.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", null);
            wvBookDetails.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // http and https links open in the external browser activity; other schemes
                    // load inside the WebView.
                    if (url.startsWith("http")) {
                        startBrowser(url);
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    pbloading_booninfo.setVisibility(View.GONE);
                }
            });

            wvBookDetails.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // if a view already exists then immediately terminate the new one
                    if (mCustomView != null) {
                        onHideCustomView();
                        return;
                    }
                    // Store the view and its callback for later (to kill it properly)
                    mCustomView = view;
                    // Saves the current system UI flags and orientation before going fullscreen so
                    // onHideCustomView can restore them exactly.
                    mOriginalSystemUiVisibility = ((Activity) mContext).getWindow().getDecorView().getSystemUiVisibility();
                    mOriginalOrientation = ((Activity) mContext).getRequestedOrientation();
                    mCustomViewCallback = callback;
                    // Add the custom view to its container.
                    ((FrameLayout) ((Activity) mContext).getWindow().getDecorView()).addView(mCustomView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // set the new browser controls
                    ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE
                    );

                    ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                @Override
                public void onHideCustomView() {
                    // remove video view
                    ((FrameLayout) ((Activity) mContext).getWindow().getDecorView()).removeView(mCustomView);
                    mCustomView = null;
                    // restore controls
                    ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
                    ((Activity) mContext).setRequestedOrientation(mOriginalOrientation);
                    // call the customview hidden listener.
                    mCustomViewCallback.onCustomViewHidden();
                    mCustomViewCallback = null;
                }
            });


            String str_modifiedDate = "";
            if (mapDetailsProperties != null) {
                if (mapDetailsProperties.containsKey("ModifiedDate")) {
                    str_modifiedDate = mapDetailsProperties.get("ModifiedDate");
                }
            }

            // No modified date leaves the label with just its caption; otherwise the UTC
            // "MM/dd/yyyy HH:mm:ss" value is shown as "dd MMM yyyy", and an unparsable value shows
            // the current date.
            if (TextUtils.isEmpty(str_modifiedDate)) {
                tvBookUpdated.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_updated) + "   ");
            } else {
                DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                DateFormat defaultFormatter = new SimpleDateFormat("dd MMM yyyy");
                Date dt = new Date();
                try {
                    dt = formatter.parse(str_modifiedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                tvBookUpdated.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_updated) + "  " + defaultFormatter.format(dt));
            }
            setBookInfo();
        }
    }

    /**
     * Function to start the browser. Called when user clicks an http link in the webview
     *
     * @param url : url to be opened in browser
     */
    private void startBrowser(String url) {
        // Opens the URL in the app's browser activity, started by class name with the "browserUrl"
        // extra.
        final Bundle extras = new Bundle();
        extras.putString("browserUrl", url);
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.getApplicationContext(), "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", extras);
    }

    private String getSubscriptionStatus(String bookshelfID) {
        String subscriptionStatus = "";
        try {

            // Reads the shelf row for PapyrusConst.BOOK_SHELF_ID; the argument is not used.
            // Returns "" when the row is missing or the read fails.
            net.dravafen.papertrell.baselibrary.librarydb.BookShelf bookShelf = bookShelfViewModel.getBookShelfByID(PapyrusConst.BOOK_SHELF_ID);
            if (bookShelf != null) {
                subscriptionStatus = String.valueOf(bookShelf.getSubscriptionStatus());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return subscriptionStatus;
    }

    /**
     * Asks the server for the subscription state and stores it through insertOrUpdateDB on the
     * background thread; there is no onPostExecute, so results reach the UI only through the DB
     * and preferences.
     */
    public class VerifyUserSubscriptionAsync extends AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            InputStream inputStreamSubscriptionDetails = null;

            if (Utils.checkNetworkStatus(mContext)) {

                inputStreamSubscriptionDetails = SocialLayer.verifySubscrition(MBConst.ACCESS_TOKEN);
            }

            if (inputStreamSubscriptionDetails != null) {
                // Node values come back in the order of these keys, so index 1 is Status, 2
                // StartDate and 3 ExpiryDate in insertOrUpdateDB.
                String[] keys = new String[]{"StatusCode", "Status", "StartDate", "ExpiryDate", "Message"};
                boolean isserialized = false;

                String[] statusStringArray = XMLUtils.getDocNodeValue(inputStreamSubscriptionDetails, keys, isserialized);
                insertOrUpdateDB(statusStringArray);
                return statusStringArray;
            }
            return null;
        }
    }

    /**
     * Maps the server status to a subscription status and writes it into the bookshelf row; an
     * insert returning a negative result falls back to updating the existing row.
     */
    private void insertOrUpdateDB(String[] statusStringArray) {
        Utils.Logd("Subscription_check", "Subscription_check");
        String expiryDate;
        String startDate;
        int status;

        // ACTIVE stores status, start and expiry in preferences, INACTIVE stores only the status,
        // and any other value writes status 0 to the DB while leaving preferences as they were.
        if (statusStringArray[1].equalsIgnoreCase("ACTIVE")) {
            Utils.Logd("Subscription_check", "Subscription_check_active");
            status = SubscriptionActivity.SUBSCRIPTION_STATUS_ACTIVE;
            expiryDate = statusStringArray[3];
            startDate = statusStringArray[2];
            BookStoreActivity.saveSubscriptionStatusPref(status);
            BookStoreActivity.saveSubscriptionExpiryDatePref(expiryDate);
            BookStoreActivity.saveSubscriptionStartDatePref(startDate);
        } else if (statusStringArray[1].equalsIgnoreCase("INACTIVE")) {
            Utils.Logd("Subscription_check", "Subscription_check_inactive");
            status = SubscriptionActivity.SUBSCRIPTION_STATUS_INACTIVE;
            expiryDate = "";
            startDate = "";
            BookStoreActivity.saveSubscriptionStatusPref(status);
        } else {
            status = 0;
            expiryDate = "";
            startDate = "";
        }
        net.dravafen.papertrell.baselibrary.librarydb.BookShelf bookShelf = new net.dravafen.papertrell.baselibrary.librarydb.BookShelf();
        bookShelf.setSubscriptionStatus(status);
        bookShelf.setSubscriptionStartDate(startDate);
        bookShelf.setSubscriptionExpiryDate(expiryDate);
        bookShelf.setBookShelfId(PapyrusConst.BOOK_SHELF_ID);
        if (bookShelfViewModel.insertBookShelf(bookShelf) < 0) {
            Utils.Logd("Subscription_check", "Subscription_check_update");
            bookShelfViewModel.updateBookShelf(bookShelf);
        }
    }

    public boolean isSubscriptionActive() {
        // The DB value wins; only "" or "-1" fall back to the stored preference, which is then
        // compared with the active constant as a string.
        String dbSubscriptionStatus = getSubscriptionStatus(PapyrusConst.BOOK_SHELF_ID);
        if (dbSubscriptionStatus.equals("") || dbSubscriptionStatus.equalsIgnoreCase("-1"))
            dbSubscriptionStatus = BookStoreActivity.getSubscriptionStatusPref()+"";
        return dbSubscriptionStatus.equalsIgnoreCase(SubscriptionActivity.SUBSCRIPTION_STATUS_ACTIVE + "");
    }

    /**
     * Function to set Book Info in BOOK INFO tab
     * called from <u>showDetailWV()</u>
     */
    private void setBookInfo() {
        // Info tab contents: for statuses other than 4 and 5 the server's version, date and size
        // are shown; for 4 and 5 the installed values from the DB row are shown with the server's
        // new values in the update section.
        Utils.Logd("process_detail", "process_detail_setBookInfo");
        String bookVersion = titleObject.getBookVersion();
        String bookSize = titleObject.getBookSize();
        String bookDownloadedDate = titleObject.getBookDownloadedDate();

        String dbVersion = "";
        String dbSize = "";
        String dbDownloadedDateTime = "";

        Books books  = booksViewModel.getBookById(titleObject.getTitleID());

        if(books!=null){
            dbVersion = books.getBookVersion();
            dbSize = books.getSize();
            dbDownloadedDateTime = books.getDownloadedDateTime();
        }
        String bookUpdatedDateTime = getBookUpdatedDateTime(bookDownloadedDate);

        // checking for null
        bookVersion = bookVersion == null || bookVersion.equals("null") ? "" : bookVersion;

        bookSize = getBookZipFileSize(bookSize);

        tvTitleIdval.setText(titleObject.getTitleID());
        String downloadedDateTime = getBookUpdatedDateTime(dbDownloadedDateTime);
        dbSize = getBookZipFileSize(dbSize);
        if (titleObject.getDownloadStatus() != 4 && titleObject.getDownloadStatus() != 5) {
            llBookUpdateInfo.setVisibility(View.GONE);
            tvCurrentVersion.setVisibility(View.GONE);
            tvBookVersion.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_version) + "  : " + bookVersion);
            tvBookUpdated.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_updated) + "       : " + bookUpdatedDateTime);
            tvBookSize.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_size) + "        : " + bookSize);
        } else {
            llBookUpdateInfo.setVisibility(View.VISIBLE);
            tvCurrentVersion.setVisibility(View.VISIBLE);
            tvBookVersion.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_version) + "  : " + dbVersion);
            tvBookUpdated.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_updated) + "       : " + downloadedDateTime);
            tvBookSize.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_size) + "        : " + dbSize);
            tvBookVersionInUpdate.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_version) + "  : " + bookVersion);
            tvBookUpdatedInUpdate.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_updated) + "       : " + bookUpdatedDateTime);
            tvBookSizeInUpdate.setText(net.dravafen.papertrell.utils.TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_size) + "        : " + bookSize);
        }

        Utils.Logd("process_detail", "process_detail_loaderdismiss");
        // Dismisses the loader once the info tab is filled.
        pdLoader.dismiss();
    }

    private String getBookUpdatedDateTime(String bookDownloadedDate) {
        Utils.Logd("process_detail", "process_detail_getBookUpdatedDateTime");
        // Null, "null" or "" give ""; otherwise the UTC timestamp is reformatted as "dd MMM yyyy",
        // and a parse failure formats the current date.
        if (bookDownloadedDate != null && !bookDownloadedDate.equals("null") && !bookDownloadedDate.equals("")) {
            DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            DateFormat defaultFormatter = new SimpleDateFormat("dd MMM yyyy");

            Date dt = new Date();
            try {
                dt = formatter.parse(bookDownloadedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return defaultFormatter.format(dt);

        } return "";
    }

    private String getBookZipFileSize(String bookSize) {
        Utils.Logd("process_detail", "process_detail_getBookZipFileSize");
        // Converts a byte count to megabytes with up to two decimals, e.g. "1572864" gives "1.5"
        // and "5242880" gives "5", followed by the MB label; a non-numeric value throws
        // NumberFormatException.
        if (bookSize != null && !bookSize.equals("null") && !bookSize.equals("")) {
            float zipFileSizeinBytes = 1048576;
            float zipFileSize = Float.parseFloat(bookSize);
            float zipFileSizeinMB = zipFileSize / zipFileSizeinBytes;
            DecimalFormat twoDecimal = new DecimalFormat("##.##");
            return twoDecimal.format(zipFileSizeinMB) + getResources().getString(R.string.bs_detail_mb_text);
        } return "";
    }

    /**
     * Initiates the enter animation of the book detail activity
     */
    public void setupEnterAnimation() {
        // The shared-element enter transition needs API 21; it moves the cover frame along an arc
        // over 400 ms and makes the cover visible as it starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Transition transition = TransitionInflater.from(this).inflateTransition(R.transition.change_bound_with_arc);
        transition.setDuration(400);
        transition.addTarget(bookView.flCover);
        getWindow().setSharedElementEnterTransition(transition);
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }

            @Override
            public void onTransitionStart(Transition transition) {
                bookView.flCover.setVisibility(View.VISIBLE);
                bookView.ivbookicon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTransitionEnd(Transition transition) {
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }
        });
    }

    /**
     * Function to animate the the views in book detail page
     */
    private void animateViews() {
        // Reveals the hidden header, title, price and button views and plays the entry animations,
        // with extra panels on tablets.
        Utils.Logd("process_detail", "process_detail_animateViews");
        rlBannerContent.setVisibility(View.VISIBLE);
        llOpenUpdateBtns.setVisibility(View.VISIBLE);
        tvBookTitleDetail.setVisibility(View.VISIBLE);
        tvHeaderBookName.setVisibility(View.VISIBLE);
        tvBookAuthor.setVisibility(View.VISIBLE);
        tvBookPrice.setVisibility(View.VISIBLE);
        tvSubscriptionBookPrice.setVisibility(View.VISIBLE);

        bookView.setVisibility(View.VISIBLE);
        bookView.ivbookicon.setVisibility(View.VISIBLE);

        wvBookDetails.startAnimation(fadeInAnimation);
        llOpenUpdateBtns.startAnimation(animSetBottom);
        flParentLikeCommentBar.startAnimation(animSetBottom);

        if (isTablet) {
            llParentBtnContainer.startAnimation(animSetTop);
            llShare.startAnimation(animSetBottom);
            ratingbarcontainer.startAnimation(animSetBottom);
            llTitleName_Share.startAnimation(animSetTop);

            if (!BookShelfTheme.ENABLE_MBLURB) {
                flParentLikeCommentBar.setVisibility(View.GONE);
            } else {
                flParentLikeCommentBar.setVisibility(View.VISIBLE);
            }

        } else {
            llTitleName_Share.startAnimation(animSetBottom);
        }

        // The listener on the bottom set makes the bar and button rows visible as soon as it
        // starts.
        animSetBottom.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation a) {
                if (BookShelfTheme.ENABLE_MBLURB) {
                    flParentLikeCommentBar.setVisibility(View.VISIBLE);
                }
                llOpenUpdateBtns.setVisibility(View.VISIBLE);
                llTitleName_Share.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {

            }

            @Override
            public void onAnimationEnd(Animation a) {

            }
        });

        // The cover slides in on its own when no shared transition runs; because the test is at
        // most LOLLIPOP, API 21 also gets the slide.
        if (!transition_2 || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            // Start animation if no transition
            bookView.startAnimation(animSetRight);
        }
    }

    /**
     * Initiating the ShapeDrawables used in Setup stage.
     */
    private void initShapeDrawables() {
        // Oval in the theme colour.
        bgSelected = new ShapeDrawable(new OvalShape());
        bgSelected.getPaint().setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
    }

    /**
     * @param sampleRequested : Is sample downloadding requested
     */
    private void downloadOrUpdateBook(Boolean sampleRequested) {
        // Starts a download for status 0 or an update for status 4, then shows status 1 or 5;
        // other statuses do nothing. sampleRequested tells the listener whether to fetch the
        // sample.
        Utils.Logd("process_detail", "process_detail_downloadOrUpdateBook");
        // The cover creates its click listener on demand if none exists yet.
        if (bookView.getAppClickListener() == null) {
            bookView.setAppClickListener(false);
        }
        if (titleObject.getDownloadStatus() == 0) {
            bookView.getAppClickListener().onClick(null, 16711681, sampleRequested);
            setButtonStatus(1);

        }else if(titleObject.getDownloadStatus()==4) {
            bookView.getAppClickListener().onClick(null, 16711681, sampleRequested);
            setButtonStatus(5);
        }
    }

    public void updateBookInDetail(final int status) {
        Utils.Logd("process_detail", "process_detail_updateBookInDetail");
        // May be called off the UI thread: the new status is stored on bookView's title, and the
        // redraw is posted through the weak reference only while the page is active.
        if (bookView != null && bookView.getTitleObject() != null) {
            bookView.getTitleObject().setDownloadStatus(status);
            if (isActivityActive && weakReferenceBD.get() != null) {
                weakReferenceBD.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bookView.updateUI(status, false, false);
                    }
                });
            }
        }
    }

    /**
     * Function to call when clicked on downloads main button
     */
    private void downloadTitle() {

        try{
            // Offline, the retry snackbar is shown unless one is already visible; a title that is
            // missing or already downloading (status 1) is ignored.
            if (Utils.checkNetworkStatus(mContext)) {

                if (titleObject == null || titleObject.getDownloadStatus() == 1) {
                    return;
                }

                // hide snack bar if shown
                if (snackbar != null && snackbar.isShown())
                    snackbar.dismiss();
                restoreBookStatus();

            setButtonState(btnOpen, false);
            setButtonState(btnUpdate, false);
            setButtonState(btnDownload, true);
            Utils.Logd("detail view", "detail view : onclick");

            // With a sample stored, a full download is allowed only if the title is not coming
            // soon and either purchasing is enabled or it is bought; the status is then reset to 0
            // and the sample buttons hidden so the full book can replace the sample.
            if (!ZipStatus.equals("") && !ZipStatus.equals("-1") && ZipStatus.equals("1")) {
                if (titleObject.getTitlePurchaseState() == PurchaseStates.COMING_SOON) {
                    return;
                } else {
                    if (!BookShelfTheme.ENABLE_INAPPPURCHASE) {
                        if (titleObject.getTitlePurchaseState() != PurchaseStates.PURCHASED) {
                            showHowToRead();
                            return;
                        }
                    }
                }
                titleObject.setDownloadStatus(0);
                btnsampledownload.setVisibility(View.GONE);
                opensampledownload.setVisibility(View.GONE);
            }

                // The same coming-soon and purchase checks apply to every full download.
                if (titleObject.getTitlePurchaseState() == PurchaseStates.COMING_SOON) {
                    return;
                } else {
                    if (!BookShelfTheme.ENABLE_INAPPPURCHASE) {
                        if (titleObject.getTitlePurchaseState() != PurchaseStates.PURCHASED) {
                            showHowToRead();
                            return;
                        }
                    }
                }

                // The stored checksum is preferred; without one the server's full-book checksum is
                // used.
                String[] values = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
            if (values[1] == null || values[1].equals("")) {
                PapyrusConst.CURRENT_BOOK_CHECKSUM = TitleChecksum;
            } else {
                PapyrusConst.CURRENT_BOOK_CHECKSUM = values[1];
            }

            // Subscription-only titles without an active subscription or a purchase get the
            // renew-or-buy dialog instead of a download.
            if (!isSubscriptionActive() && titleObject.getpurchasedUnderSubscription() == 1 && titleObject.getTitlePurchaseState() != PurchaseStates.PURCHASED) {
                showSubscriptionALertDialog(mContext);
            } else {
                SAMPLECLICKED = false;
                downloadOrUpdateBook(false);
            }

            } else {
                if (snackbar == null) {
                    reTry("downloadTitle");
                } else if (!snackbar.isShown()) {
                    reTry("downloadTitle");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Function to call when clicked on Sample Download button
     **/

    private void downloadSample() {
        if (Utils.checkNetworkStatus(mContext)) {

            if (titleObject == null || titleObject.getDownloadStatus() == 1) {
                return;
            }

            // Without a known sample checksum the details are fetched again and the request is
            // remembered; onPostExecute then calls this method again.
            if (titleObject.getSampleTitleChecksum() == null) {
                isSampleDownloadClicked = true;
                getTitledetailsasync=new GetTitleDetailsAsynch();
                if(Utils.doExecuteOnExecutor()) {
                    getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    getTitledetailsasync.execute();
                }
                return;
            }

            // hide snack bar if shown
            if (snackbar != null && snackbar.isShown())
                snackbar.dismiss();

            bookView.setBookDetails(titleObject, false);

            isSampleDownloadClicked = false;
            setButtonState(btnOpen, false);
            setButtonState(btnUpdate, false);
            setButtonState(btnDownload, true);
            Utils.Logd("detail view", "detail view : onclick");

            // Stored checksum first, else the server sample checksum; the status is forced to 0 so
            // downloadOrUpdateBook takes its download path.
            String[] values = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
            if (values[1] == null || values[1].equals("")) {
                PapyrusConst.CURRENT_BOOK_CHECKSUM = sampleTitleChecksum;
            } else {
                PapyrusConst.CURRENT_BOOK_CHECKSUM = values[1];
            }
            titleObject.setDownloadStatus(0);
            SAMPLECLICKED = true;
            downloadOrUpdateBook(true);

        } else {
            if (snackbar == null) {
                reTry("downloadSample");
            } else if (!snackbar.isShown()) {
                reTry("downloadSample");
            }
        }
    }

    /**
     * Displays the message shown when purchasing is disabled
     */
    private void showHowToRead() {
        String bookShelfName = PapyrusConst.BOOK_SHELF_NAME;
        // Two particular shelf names are replaced by one display name before it goes into the
        // purchase-disabled message.
        if (bookShelfName.equalsIgnoreCase("hummingbird") || bookShelfName.equalsIgnoreCase("mymustreads")) {
            bookShelfName = "My Must Reads";
        }
        String title = "";
        CustomDialog dialog = new CustomDialog(mContext,
                new String[]{getResources().getString(R.string.bs_myshelves_ok)}, title, getResources().getString(R.string.bs_purchase_disabled_msg).replace("#SHELF_NAME#", bookShelfName), null);
        dialog.show();
    }

    private void showUpdateSampleALertDialog() {
        new ShowAlert(mContext, "An update is available. Do you want to download?", mContext.getResources().getString(R.string.str_btn_Ok),
                mContext.getResources().getString(R.string.str_caps_cancel), "Update", new ShowAlert.ShowAlertListener() {
            @Override
            public void onPositiveBtnClicked() {

                // Confirming the sample update requires network, shown by toast when missing, and
                // goes through downloadOrUpdateBook's status 4 path.
                if (Utils.checkNetworkAndShowToast(mContext, true)) {
                    setButtonState(btnDownload, true);
                    downloadOrUpdateBook(true);
                }
            }

            @Override
            public void onNegativeBtnClicked() {

            }
        });
    }

    /**
     * Re-reads the DB record and corrects the title's status: for a full book ("0") or sample
     * ("1") the stored status is kept only when the stored checksum equals the title's matching
     * checksum, otherwise 4 is set; e.g. stored "x", title "x", status 2 stays 2, while title "y"
     * gives 4. With no zip status the status is untouched.
     */
    private void restoreBookStatus() {
        // check for book status in database
        String[] values = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookID);
        ZipStatus = values[2];
        if (!ZipStatus.equalsIgnoreCase("") && ZipStatus.equalsIgnoreCase("1")) {
            PapyrusConst.CURRENT_BOOK_CHECKSUM = values[1];
            bookView.setZipstatus(Integer.parseInt(ZipStatus));
        }

        if (values.length > 0 && titleObject != null) {
            if (!ZipStatus.equalsIgnoreCase("") && ZipStatus.equalsIgnoreCase("0")) {
                if (values[1] != null && titleObject.getBookChecksum() != null && titleObject.getBookChecksum().equals(values[1])) {
                    titleObject.setDownloadStatus(Integer.parseInt(values[0]));
                } else {
                    titleObject.setDownloadStatus(4);
                }
            } else if (!ZipStatus.equalsIgnoreCase("") && ZipStatus.equalsIgnoreCase("1")) {
                if (values[1] != null && titleObject.getSampleTitleChecksum() != null && titleObject.getSampleTitleChecksum().equals(values[1])) {
                    titleObject.setDownloadStatus(Integer.parseInt(values[0]));
                } else {
                    titleObject.setDownloadStatus(4);
                }
            }
        }
    }

    private void showSubscriptionALertDialog(final Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Your subscription has expired. To read, you can renew your subscription or purchase this title.   ");
        // Buy starts a purchase only when the price is a consumable product; Subscribe opens the
        // subscription screen; Cancel closes the dialog.
        builder.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (ProductPriceHandler.isBookConsumable(mContext, titleObject.getTitleID(), titleObject.getPrice())) {
                    new PurchaseHandler((PapyrusBaseLibraryActivity) mContext, bookView,bookViewListener).purchaseItem(false);
                }
            }
        });
        builder.setNeutralButton("Subscribe", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (weakReferenceBD.get() != null) {
                    Intent intent = new Intent(weakReferenceBD.get(), SubscriptionActivity.class);
                    startActivity(intent);
                    dialog.cancel();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        builder.show();
    }

    private void showALertDialog(Context mContext) {
        new ShowAlert(mContext, "Are you sure you want to delete this title?", mContext.getResources().getString(R.string.str_btn_Ok),
                mContext.getResources().getString(R.string.str_caps_cancel), "Delete Title", new ShowAlert.ShowAlertListener() {
            @Override
            public void onPositiveBtnClicked() {
                // Confirming delete raises the global flag to stop tracking downloads, then
                // deletes the title in the background.
                PapyrusConst.CANCEL_TRACK_DOWNLOAD = true;
                new DeleteTitle().execute();

            }

            @Override
            public void onNegativeBtnClicked() {

            }
        });
    }

    /**
     * Builds a share command URL holding the encoded title or share text and a link (the app's
     * store page when the title defines neither), caches the cover for it, expands the sheet and
     * fills it with share targets.
     */
    private void openShareDialog() {
        if (titleObject != null) {
            String titleImage = titleObject.getTitleImage();
            String shareData;
            if (TextUtils.isEmpty(titleObject.getShareUrl()) && TextUtils.isEmpty(titleObject.getShareText())) {
                shareData = String.format("papertrell://mblurb/create?type=share&text=%s&shareurl=%s&imageurl=",
                        Uri.encode(titleObject.getTitleName()),
                        "https://play.google.com/store/apps/details?id=" + mContext.getPackageName());
            } else {
                shareData = String.format("papertrell://mblurb/create?type=share&text=%s&shareurl=%s&imageurl=",
                        Uri.encode(titleObject.getShareText()), titleObject.getShareUrl());
            }
            try {
                if (bookView.ivbookicon.getDrawable() != null) {
                    Bitmap bitmap = ((BitmapDrawable) bookView.ivbookicon.getDrawable()).getBitmap();
                    if (bitmap != null) {
                        GlideUtils.cacheImage(bitmap, titleImage, "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mBottomSheetBehavior != null) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // the share link is the part of the data between the shareurl and image parameters
                openShareSheet(shareData.substring(shareData.indexOf("&shareurl=") + "&shareurl=".length(), shareData.indexOf("&imageurl")),
                        titleObject.getTitleImage());
                // On tablets the dim overlay fades in over 300 ms and becomes visible whether the
                // fade ends or is cancelled.
                if (PapyrusConst.IS_TABLET) {
                    if (viewclick.getAnimation() != null) {
                        viewclick.getAnimation().cancel();
                        viewclick.setAnimation(null);
                    }
                    viewclick.animate().alpha(1f).setDuration(300)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    viewclick.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    viewclick.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            })
                            .start();
                }
                // Scrolling stops while the sheet is open and resumes when it is hidden.
                nestedScrollView.setEnabled(false);
            }
        }
    }

    public void setButtonStatus() {
        // Skips the redraw while the page is paused or before a title exists.
        if (titleObject != null && isActivityActive) {
            setButtonStatus(titleObject.getDownloadStatus());
        }
    }

    /**
     * Opens the asset XML of a bundled book and sets bundledSample from its application id; a
     * purchased title or any parse error clears the flag.
     */
    private void parseBundledBookXml() {
        if (titleObject != null) {
            XMLParser parser = null;
            String inbuiltBookID = BookView.getInbuiltBookID(titleObject);
            if (inbuiltBookID != null) {
                // A leading "81" is removed from the bundled id before looking up Books/<id>.xml
                // in the assets.
                if (inbuiltBookID.startsWith("81")) {
                    inbuiltBookID = inbuiltBookID.substring(2);
                }
                if (FileUtils.fileExistsInAsset(mContext, "Books", inbuiltBookID + ".xml")) {
                    try {
                        parser = new XMLParser(getAssets().open("Books/" + inbuiltBookID + ".xml"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (parser == null) {
                        return;
                    }
                    try {
                        // a bundled application id ending in "042" marks a sample
                        Node applicationIdNode = (Node) parser.parse("./PapertrellApplication/ApplicationId", XPathConstants.NODE);
                        if (applicationIdNode.getText().endsWith("042")) {
                            bundledSample = true;
                        } else {
                            bundledSample = false;
                        }
                        if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                            bundledSample = false;
                        }
                    } catch (Exception e) {
                        bundledSample = false;
                    }
                }
            }
        }
    }

    /**
     * Removes the installed title: files, DB row and download-service entry, then resets the page
     * to status 0.
     */
    private class DeleteTitle extends AsyncTask<Void, Void, Void> {

        String titleId = "";
        String titleChecksum = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Id and checksum are captured on the UI thread before the background step; the sample
            // checksum is used for ZipStatus "1", the book checksum for "0", and "" otherwise.
            titleId = bookView.getTitleObject().getTitleID();
            if(!ZipStatus.equals("")&&ZipStatus.equalsIgnoreCase("1")){
                titleChecksum = bookView.getTitleObject().getSampleTitleChecksum();
            }else if(ZipStatus.equalsIgnoreCase("0")){
                titleChecksum = bookView.getTitleObject().getBookChecksum();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            Utils.Logd("deleteTitle", "deleteTitle" + titleId);
            // Deletes the title's folder for an empty checksum and then the folder for the
            // captured checksum.
            PapyrusBaseLibraryActivity.deleteTitleDirectory(titleId, "");
            // Delete the content directory of the title.
            PapyrusBaseLibraryActivity.deleteTitleDirectory(titleId, titleChecksum, mContext);
            // Remove the title from the DB.
            booksViewModel.deleteByID(titleId);
            SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.BOOK_EXTRACTED_STATE, false);
            DownloadService.setRemovedBooks(titleId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Both the page's title and the cover's title go back to status 0, which restores the
            // download buttons.
            titleObject.setDownloadStatus(0);
            updateBookInDetail(0);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        Utils.Logd("process_detail", "process_detail_onPause");

        // Marks the page inactive so background callbacks stop touching views, pauses the WebView
        // and hides any open share sheet.
        isActivityActive = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wvBookDetails.onPause();
        }

        collapseBottomSheet();
    }

    private void collapseBottomSheet(){
        if(mBottomSheetBehavior!=null) {
            // Only an expanded sheet is collapsed, with zero peek so it is fully hidden.
            if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mBottomSheetBehavior.setPeekHeight(0);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.Logd("process_detail", "process_detail_onResume");
        // Restores the shared theme globals this page relies on, which other screens may have
        // changed while it was hidden.
        BookShelfTheme.BLURR_BITMAP=blurBitmap;
        BookShelfTheme.CURRENT_HEADER_IMAGE = BookShelfTheme.HEADER_BG_BITMAP;
        BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE = BookShelfTheme.HEADER_FG_BITMAP;
        BookShelfTheme.BOOKSHELF_THEME_COLOUR = themeColour;

        resetBtnParams();

        InAppPurchase.getInstance().onResumeInApp();
        // Re-reads the DB before marking the page active, so a download finished elsewhere shows
        // its current status.
        restoreBookStatus();
        isActivityActive = true;
        boolean fromRating=Utils.getlastMbratingbarvalue(mContext,"fromRating",false);
        if(bookView!=null){
            if (titleObject != null) {
                bookView.updateUI(false, true);
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            wvBookDetails.onResume();
        }
        // Details are fetched again after returning from login, registration or rating; onCreate
        // records this class as the last screen, so only another screen overwriting it triggers
        // this.
        if(Utils.getDetails( mContext, "lastActivityName", "").equals("net.dravafen.papertrell.sociallayer.LoginLandingPage")
                || Utils.getDetails( mContext, "lastActivityName", "").equals("net.dravafen.papertrell.sociallayer.BookShelfRegister")||fromRating)
            if(bookID!=null&&!bookID.equals("")){
                Utils.clearlastMbratingbarvalue(mContext, "fromRating");
                Utils.Logd("process_detail","process_detail_clearlastMbratingbarvalue");
                getTitledetailsasync = new GetTitleDetailsAsynch();
                if(Utils.doExecuteOnExecutor()) {
                    getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    getTitledetailsasync.execute();
                }
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears this title's progress entry and all notifications so no stale download state
        // remains.
        if (titleObject != null && titleObject.getTitleID() != null) {
            NotificationHelper.mapProgress.remove(titleObject.getTitleID());
        }

        if (mContext != null) {
            new NotificationHelper(mContext).clearAllNotifications();
        }

        if (llBookInfo != null && wvBookDetails != null) {
            llBookInfo.removeView(wvBookDetails);
            wvBookDetails.destroy();
        }

        // The blurred bitmap may also be the shared BLURR_BITMAP; the isRecycled checks keep it
        // from being recycled twice.
        if (blurBitmap != null && !blurBitmap.isRecycled()) {
            blurBitmap.recycle();
            blurBitmap = null;
        }

        if (BookShelfTheme.BLURR_BITMAP != null && !BookShelfTheme.BLURR_BITMAP.isRecycled()) {
            BookShelfTheme.BLURR_BITMAP.recycle();
            BookShelfTheme.BLURR_BITMAP = null;
        }

        if (bookView != null) {
            bookView.onDestroy();
        }

        if(pdLoader!=null){
            pdLoader.dismiss();
        }

        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen dimensions are refreshed only when rotation is allowed.
        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
            DisplayUtils.setCurrentScreenDimension(mContext);

            setInfoDetailsLayoutHeight();
        }
    }

    private void setInfoDetailsLayoutHeight() {
    }

    @Override
    public void onBackPressed() {
        // Back first hides the overlay; an expanded share sheet is collapsed and the page stays
        // open.
        viewclick.animate().alpha(0f).start();
        viewclick.setVisibility(View.GONE);
        nestedScrollView.setEnabled(true);

        if(isTablet){
            if(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mBottomSheetBehavior.setPeekHeight(0);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return;
            }
        }else {
            if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mBottomSheetBehavior.setPeekHeight(0);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return;
            }
        }

        // A running detail fetch is cancelled before leaving.
        if(getTitledetailsasync!=null){
            getTitledetailsasync.cancel(true);
            getTitledetailsasync=null;
        }

        // Without a shared transition, or on API 21 and below, the page finishes with custom slide
        // animations; otherwise it returns through the shared element only while the cover is on
        // screen, sliding the info panel down first when it is visible.
        if (!transition_2 || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            finish();
            overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
        } else {
            if(getVisiblePercent(bookView)){
                Animation slideDown= AnimationUtils.loadAnimation(this, R.animator.bottom_down);
                slideDown.setDuration(800);
                if(llBookInfo.getVisibility() == View.VISIBLE){

                    llBookInfo.startAnimation(slideDown);
                    slideDown.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            ActivityCompat.finishAfterTransition((Activity) mContext);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                }else {
                    ActivityCompat.finishAfterTransition((Activity) mContext);
                }
            } else {
                finish();
                overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
            }
        }
    }

    /**
     * getLocalVisibleRect fills r, replacing the scroll view's hit rect; the result is only
     * whether any part of bookView is on screen.
     */
    public boolean getVisiblePercent(View v) {
        Rect r = new Rect();
        if(nestedScrollView!=null){
            nestedScrollView.getHitRect(r);
        }
        if(bookView.getLocalVisibleRect(r)) {
            return true;
        }
        return false;
    }


    //MBlurb
    private void showMblurbPage(String type) {
        // Sets the global current book id and app name before opening the social page of the given
        // type ("likes" or "comments").
        PapyrusConst.CURRENT_BOOK_ID = titleObject.getTitleID();
        PapyrusConst.APP_NAME = titleObject.getTitleName();

        CustomWebClient.getInstance().processUrl(mContext, "papertrell://mblurb/open?contextkey=&type=" + type, "", "");
    }

    /**
     * Shows the buttons for a download status, using the labels in its logs: 0 not downloaded, 1
     * downloading, 2 ready to read, 3 unzipping, 4 update available, 5 update cancelled; ZipStatus
     * "1" switches cases 2, 4 and 5 to the open-sample and full-download pair.
     */
    private void setButtonStatus(int status) {

      Log.d(" ","setButtonStatus_"+count++);

        // Re-reads the zip status from the DB on every call so sample handling follows the stored
        // record.
        String[] values = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookID);
        ZipStatus=values[2];

        Utils.Logd("process_detail", "process_detail_setButtonStatus");
        Utils.Logd("Test1","Test1_tvbookvisibility -- >"+tvBookPrice.getVisibility());
        Utils.Logd("process_detail","process_detail_setButtonStatus"+status);

            switch (status) {

                case 0:
                    Utils.Logd("process", "process_ACTION_FILE_DOWNLOAD");
                    btnDownload.init(titleObject);
                    btnRemoveTitle.setVisibility(View.GONE);
                    btnDownload.setVisibility(View.VISIBLE);
                    opensampledownload.setVisibility(View.GONE);
                    Utils.Logd("process_detail", "process_detail_setButtonStatus" + status);
                    // The sample button appears when the sample-exists flag is true or a sample
                    // checksum is known.
                    if (titleObject != null && Boolean.parseBoolean(titleObject.getIsSampleTitleExist())||titleObject.getSampleTitleChecksum()!=null) {
                        btnsampledownload.setVisibility(View.VISIBLE);
                    } else {

                        btnsampledownload.setVisibility(View.GONE);
                    }
                    if (!BookShelfTheme.ENABLE_INAPPPURCHASE) {
                        tvBookPrice.setVisibility(View.GONE);
                        tvSubscriptionBookPrice.setVisibility(View.GONE);
                    }
                    // Purchased titles with an active subscription show the struck-through price;
                    // without one, a missing list price hides both price labels.
                    if (titleObject != null && titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                        if (isSubscriptionActive()) {
                            Utils.Logd("check_visibility","check_visibility_3333");
                            tvBookPrice.setVisibility(View.VISIBLE);
                            tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                            tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } else {
                            if (TextUtils.isEmpty(titleObject.getListPrice())) {
                                tvBookPrice.setVisibility(View.GONE);
                                tvSubscriptionBookPrice.setVisibility(View.GONE);
                            }
                        }
                    }
                    if (isSubscriptionActive()){
                        Utils.Logd("check_visibility","check_visibility_4444");
                        tvBookPrice.setVisibility(View.VISIBLE);
                        tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                        tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    btnUpdate.setVisibility(View.GONE);
                    btnOpen.setVisibility(View.GONE);

                    break;

                case 1:
                    Utils.Logd("process","process_ACTION_FILE_CANCELDOWNLOAD");
                    // During a sample download both download buttons stay visible; during a full
                    // download a purchased title shows the plain download button and no price.
                    if(SAMPLECLICKED){
                        btnsampledownload.setVisibility(View.VISIBLE);
                        opensampledownload.setVisibility(View.GONE);

                        btnDownload.setVisibility(View.VISIBLE);

                        btnRemoveTitle.setVisibility(View.GONE);
                        btnOpen.setVisibility(View.GONE);
                        setButtonState(btnDownload, true);
                    }
                    else{
                        btnDownload.init(titleObject);

                        btnRemoveTitle.setVisibility(View.GONE);
                        setButtonState(btnDownload, true);
                        btnOpen.setVisibility(View.GONE);
                        btnUpdate.setVisibility(View.GONE);
                        btnDownload.setVisibility(View.VISIBLE);
                        if(titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                            btnDownload.showDownloadButton();
                            tvBookPrice.setVisibility(View.GONE);
                            tvSubscriptionBookPrice.setVisibility(View.GONE);
                        }
                    }
                    break;

                case 2:
                    Utils.Logd("process","process_ACTION_FILE_READ");

                    setButtonState(btnDownload, false);
                    if (!boolIsInfo) {
                        btnRemoveTitle.setVisibility(View.VISIBLE);
                    }

                    // A full book shows Open; a stored sample shows open-sample next to the full
                    // download.
                    if(ZipStatus.equals("")||!ZipStatus.equalsIgnoreCase("1")){
                        setButtonState(btnOpen, false);
                        btnOpen.setVisibility(View.VISIBLE);
                        btnsampledownload.setVisibility(View.GONE);
                        opensampledownload.setVisibility(View.GONE);
                        btnUpdate.setVisibility(View.GONE);
                        btnDownload.setVisibility(View.GONE);

                    }else{
                        btnsampledownload.setVisibility(View.GONE);
                        opensampledownload.setVisibility(View.VISIBLE);
                        btnDownload.setVisibility(View.VISIBLE);
                        btnOpen.setVisibility(View.GONE);
                        btnDownload.init(titleObject);
                    }
                    break;

                case 3:
                    Utils.Logd("process","process_ACTION_FILE_UNZIPPING");
                    // Unzipping a full book shows only the download button in its download state;
                    // a sample leaves the buttons unchanged.
                    if(!SAMPLECLICKED) {
                        btnRemoveTitle.setVisibility(View.GONE);
                        setButtonState(btnDownload, true);
                        btnDownload.setVisibility(View.VISIBLE);
                        btnUpdate.setVisibility(View.GONE);
                        btnOpen.setVisibility(View.GONE);
                        opensampledownload.setVisibility(View.GONE);
                        btnDownload.showDownloadButton();
                    }
                    break;

                case 5:

                    Utils.Logd("process","process_ACTION_FILE_CANCELUPDATE");
                    if (!boolIsInfo) {
                        btnRemoveTitle.setVisibility(View.VISIBLE);
                    }

                    if(ZipStatus.equals("")||!ZipStatus.equalsIgnoreCase("1")){
                        setButtonState(btnDownload, true);
                        setButtonState(btnUpdate, false);
                        btnOpen.setVisibility(View.GONE);
                        btnUpdate.setVisibility(View.GONE);
                        btnDownload.setVisibility(View.VISIBLE);

                    }else{
                        opensampledownload.setVisibility(View.VISIBLE);
                        btnsampledownload.setVisibility(View.GONE);
                        btnDownload.setVisibility(View.VISIBLE);
                        btnRemoveTitle.setVisibility(View.GONE);
                        btnOpen.setVisibility(View.GONE);
                    }

                    break;

                case 4:
                    Utils.Logd("process","process_ACTION_FILE_UPDATE");
                    if (!boolIsInfo) {
                        btnRemoveTitle.setVisibility(View.VISIBLE);
                    }

                    if(ZipStatus.equals("")||!ZipStatus.equalsIgnoreCase("1")){
                        btnsampledownload.setVisibility(View.GONE);
                        btnUpdate.setVisibility(View.VISIBLE);
                        btnsampledownload.setVisibility(View.GONE);
                        btnOpen.setVisibility(View.VISIBLE);
                        btnDownload.setVisibility(View.GONE);

                    }else{
                        opensampledownload.setVisibility(View.VISIBLE);
                        btnsampledownload.setVisibility(View.GONE);
                        btnDownload.setVisibility(View.VISIBLE);
                        btnOpen.setVisibility(View.GONE);
                    }

                    break;

            }
        // Bundled books never show the remove button, whatever the status.
        if (BookView.isBundledBook(titleObject,mContext)){
            btnRemoveTitle.setVisibility(View.INVISIBLE);
        }
    }

    private void setButtonState(View v, boolean isDownload) {
    }
}
