/*
 * Side menu for the bookshelf store and library screens. It inflates its own layout, builds two
 * menu lists (signed in and signed out), shows whichever one fits the current login state, and
 * turns item taps into activity launches or pane closes. Set-up has a fixed order: the XML
 * constructor, then initBookStoreSlideMenu (views, click listener, width, menus), then
 * setContainerLayout, which attaches the sliding pane, the dimming lightBox and a
 * SlideViewListener. After that the pane callbacks keep the lightBox and scrolling in step with
 * the pane. openSlideMenu and closeSlideMenu can also animate the content by hand, using the width
 * worked out at set-up.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.AboutActivity;
import net.dravafen.papertrell.sociallayer.BookShelfSocialNetworkSettings;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class BookStoreSlideMenu extends FrameLayout {
    // --- Menu codes
    private static final int MENU_HOME_ID = 0;
    private static final int MENU_MY_APPS_ID = 1;
    private static final int MENU_MY_PROFILE_ID = 2;
    private static final int MENU_SETTINGS_ID = 3;
    private static final int MENU_ABOUT_ID = 4;
    private static final int MENU_LOGOUT_ID = 5;
    private static final int MENU_ALL_TITLES_ID = 6;
    private static final int MENU_LIBRARY_ID = 7;
    private static final int MENU_MY_SHELF = 8;
    private static final int MENU_LAST_READ = 9;
    private static final int MENU_REDEEM_CODE = 10;
    private static final int MENU_SUBSCRIPTION = 11;
    private static final int MENU_HELP_ID = 12;

    /**
     * Measured width of one menu item row, doubled on tablets, and used as the layout width of
     * rlSlideMenu.
     */
    private int slideMenuWidth;
    private int currentDisplayWidth;
    /**
     * Four fifths of the screen width; openSlideMenu and closeSlideMenu shift the content by this
     * many pixels.
     */
    private int rlSlideMenuWidth;

    private RelativeLayout containerView;
    private FrameLayout lightBox;
    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;
    private TranslateAnimation openSlideMenuAnim;
    private TranslateAnimation closeSlideMenuAnim;
    private TranslateAnimation slideBookshelfLeftAnim;
    private TranslateAnimation slideBookshelfRightAnim;
    private ViewGroup.MarginLayoutParams rlContainerParam;
    private boolean isSignedIn;
    /**
     * Set to the most recently initialised instance by initBookStoreSlideMenu, so
     * getSlideMenuInstance returns null before that call and the newest menu after it.
     */
    static BookStoreSlideMenu _this;

    private FrameLayout rlSlideMenu;
    private Context mContext;
    private ImageView ivBackground;
    private BookStoreActivity storeActivity;
    private LibraryActivity libraryActivity;

    /**
     * Tracks only the manual open and close methods; the sliding-pane callbacks never change it,
     * so it can disagree with mSlidingLayout.isOpen().
     */
    boolean isSlideMenuShowing = false;
    /**
     * Login state recorded at the last panel open; onResume compares it with the current state to
     * decide whether to rebuild the list.
     */
    public boolean isUserloggedIn = false;
    private ArrayList<SlideMenuItem> arrLoggedInMenus = new ArrayList<SlideMenuItem>();
    private ArrayList<SlideMenuItem> arrLoggedOutMenus = new ArrayList<SlideMenuItem>();
    private SlideViewListener slideViewListener = null;
    private ListView lvSlideMenu;
    private boolean onResumelastread;

    private CustomSlidingPanel mSlidingLayout;

    /**
     * Keeps the lightBox and pane scrolling in step with the sliding pane; setContainerLayout
     * registers it, so it is inert until then.
     */
    private SlidingPaneLayout.PanelSlideListener panelSlideListener = new SlidingPaneLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // Runs on every slide step, so the dimming lightBox appears and catches taps as soon
            // as a drag begins, not only once the pane is fully open.
            lightBox.setVisibility(VISIBLE);
            lightBox.setClickable(true);
        }

        @Override
        public void onPanelOpened(View panel) {
            if (slideViewListener != null) {
                slideViewListener.onPanelOpened();
                // Background preparation is asked for on open only when no bitmap is held yet;
                // otherwise the close callback drives it.
                if (bmpNextBG == null) {
                    prepareNextBg(slideViewListener.getImage());
                }
            }
            // Scrolling is enabled while open and disabled in onPanelClosed, so the pane can only
            // be dragged once it is open.
            mSlidingLayout.setCanScroll(true);
            lightBox.setVisibility(VISIBLE);
            lightBox.setClickable(true);
            isUserloggedIn = MBlurbUtils.mbIsUserLoggedIn(mContext);
        }

        @Override
        public void onPanelClosed(View panel) {
            if (slideViewListener != null) {
                // The paths returned by the listener at close feed the next background, so it is
                // ready before the pane opens again.
                prepareNextBg(slideViewListener.onPanelClosed());
            }
            mSlidingLayout.setCanScroll(false);
            lightBox.setVisibility(INVISIBLE);
            lightBox.setClickable(false);
        }
    };

    /**
     * Host callbacks; getImage and onPanelClosed return path arrays that prepareNextBg reads at
     * indexes 0 and 1.
     */
    public interface SlideViewListener {
        void onPanelOpened();

        String[] onPanelClosed();

        String[] getImage();
    }

    /**
     * Bitmap shown by prepareNextBg when present and not recycled; null until something assigns
     * it.
     */
    private Bitmap bmpNextBG = null;
    /**
     * While true, prepareNextBg starts no new background task; onPostExecute resets it to false.
     */
    private boolean isImageProcessing = false;
    private boolean isBGSet = false;
    private BookStoreSlideMenuAdapter slideMenuAdapter = null;
    /**
     * Tapping the lightBox closes the pane; closing then hides the lightBox through onPanelClosed.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mSlidingLayout != null) {
                mSlidingLayout.closePane();
            }
        }
    };

    /**
     * Only constructor, for inflation from XML; every view field stays null until
     * initBookStoreSlideMenu runs.
     */
    public BookStoreSlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called once before any other method. It stores the activities (either may be null)
     * and then runs init, initListener, setSlideMenuParam and initMenus in that order, since the
     * last two need the views that init inflates.
     */
    public void initBookStoreSlideMenu(Context context, BookStoreActivity storeActivity,
            LibraryActivity libraryActivity) {
        this.mContext = context;
        this.storeActivity = storeActivity;
        this.libraryActivity = libraryActivity;
        _this = this;
        init();
        initListener();
        setSlideMenuParam();
        initMenus();
    }

    public static BookStoreSlideMenu getSlideMenuInstance() {
        return _this;
    }

    /**
     * Casts mContext to Activity, so the menu must have been initialised with an Activity context.
     */
    public void closeActivity() {
        Log.v("TEST", "Close Activity ******");
        ((Activity) mContext).finish();
    }

    /**
     * Call after initBookStoreSlideMenu, since prepareNextBg uses ivBackground. containerView's
     * layout params must be MarginLayoutParams because the manual open and close adjust their
     * leftMargin. Registers the pane listener and the lightBox tap listener.
     */
    public void setContainerLayout(CustomSlidingPanel custSlidingCont, RelativeLayout containerView,
            FrameLayout lightBox, boolean isSignedIn, SlideViewListener bsSlideViewListener) {
        this.containerView = containerView;
        this.rlContainerParam = (ViewGroup.MarginLayoutParams) containerView.getLayoutParams();
        this.lightBox = lightBox;
        this.isSignedIn = isSignedIn;
        this.mSlidingLayout = custSlidingCont;
        this.slideViewListener = bsSlideViewListener;
        this.mSlidingLayout.setPanelSlideListener(panelSlideListener);
        this.lightBox.setOnClickListener(onClick);
        if (bsSlideViewListener != null) {
            prepareNextBg(bsSlideViewListener.getImage());
        }
    }

    /**
     * The background step returns at once; onPostExecute then runs setBackground on the UI thread
     * and clears isImageProcessing.
     */
    private class ProcessNextBGAsynch extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            setBackground(bmpNextBG);
            isImageProcessing = false;
        }

    }

    /**
     * Paints ivBackground with the theme colour.
     */
    private void setBackground(Bitmap bmp) {

        ivBackground.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

    }

    /**
     * Needs an array of at least two paths, as elements 0 and 1 are passed to the task; a null
     * array returns at once. isBGSet records whether a bitmap existed before this call. A held
     * bitmap is shown right away, and then the task is started unless isImageProcessing is set.
     */
    private void prepareNextBg(String[] imagePath) {
        if (imagePath == null)
            return;

        isBGSet = bmpNextBG == null ? false : true;

        if ((bmpNextBG != null) && !bmpNextBG.isRecycled()) {
            ivBackground.setImageBitmap(bmpNextBG);
        }
        if (!isImageProcessing) {
            new ProcessNextBGAsynch().execute(imagePath[0], imagePath[1]);
        }

    }

    private void init() {
        // Inflating with this as root makes the FrameLayout itself the parent, so findViewById on
        // v and on this reach the same views.
        View v = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.book_store_slide_menu, this);
        this.rlSlideMenu = (FrameLayout) v.findViewById(R.id.rlSlideMenu);
        this.ivBackground = (ImageView) findViewById(R.id.ivSlideMenuBackground);
        this.lvSlideMenu = (ListView) v.findViewById(R.id.lvSlideMenu);
        ((ImageView) findViewById(R.id.ivBackgroundoverlay)).setBackgroundColor(Color.TRANSPARENT);
        this.ivBackground.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        // Runs before initMenus, so both lists are still empty here; the adapter is created now,
        // and later calls hand it the filled list through notifyDataSetChanged(list).
        setAdapter();

    }

    /**
     * Picks the list by the current login state and, for a signed-in user, first lets
     * getlastreadvalue insert the Last read item. The adapter is created once, and only when
     * mContext is set; after that each call swaps in the chosen list and refreshes the ListView.
     */
    public void setAdapter() {
        ArrayList<SlideMenuItem> list;

        if (MBlurbUtils.mbIsUserLoggedIn(mContext)) {
            getlastreadvalue();
            list = arrLoggedInMenus;
        } else {
            list = arrLoggedOutMenus;
        }
        if (slideMenuAdapter == null) {
            if (mContext != null) {
                slideMenuAdapter = new BookStoreSlideMenuAdapter(mContext, R.layout.book_store_slide_menu_item,
                        list);
                lvSlideMenu.setAdapter(slideMenuAdapter);
            }
        } else {
            slideMenuAdapter.notifyDataSetChanged(list);
            slideMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inserts a new Last read item at index 3 of the signed-in list when the store activity
     * (checked first) or else the library activity reports a last read book, the item is not
     * already listed and the list is not empty. Index 3 holds after initMenus, which always adds
     * at least five items, while the empty check skips the insert before initMenus and after
     * onDestroy.
     */
    private void getlastreadvalue() {
        if ((storeActivity != null) && storeActivity.lastreadExist() && !arrLoggedInMenus.contains(menulastread)
                && (!arrLoggedInMenus.isEmpty())) {

            menulastread = new SlideMenuItem(BookStoreSlideMenu.MENU_LAST_READ,
                    TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_Last_read),
                    R.drawable.store_menuicon_lastread);
            arrLoggedInMenus.add(3, menulastread);
        } else if ((libraryActivity != null) && libraryActivity.lastreadExist()
                && !arrLoggedInMenus.contains(menulastread) && (!arrLoggedInMenus.isEmpty())) {

            menulastread = new SlideMenuItem(BookStoreSlideMenu.MENU_LAST_READ,
                    TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_Last_read),
                    R.drawable.store_menuicon_lastread);
            arrLoggedInMenus.add(3, menulastread);
        }
    }

    private void initListener() {
        lvSlideMenu.setOnItemClickListener(onSlideMenuItemClick);
    }

    private void setSlideMenuParam() {
        // Example with a screen width of 1080: rlSlideMenuWidth = 1080 * 4 / 5 = 864 pixels of
        // content shift.
        currentDisplayWidth = PapyrusConst.SCREEN_WIDTH;
        rlSlideMenuWidth = currentDisplayWidth * 4 / 5;

        LayoutParams rlSlideMenuParam = (LayoutParams) rlSlideMenu.getLayoutParams();
        // A throwaway item row is inflated and measured against the screen size so the menu is
        // exactly as wide as its rows; a tablet doubles that, e.g. 300 becomes 600.
        PTextView ptv = (PTextView) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.book_store_slide_menu_item, null);
        ptv.measure(PapyrusConst.SCREEN_WIDTH, PapyrusConst.SCREEN_HEIGHT);
        slideMenuWidth = ptv.getMeasuredWidth();
        if (DisplayUtils.isTabletDevice(mContext))
            slideMenuWidth += slideMenuWidth;
        rlSlideMenuParam.width = slideMenuWidth;
        rlSlideMenu.setLayoutParams(rlSlideMenuParam);
        rlSlideMenu.setVisibility(VISIBLE);
    }

    /**
     * Kept as fields so that later contains, add and remove calls in addMyShelf and
     * getlastreadvalue can find the same item objects.
     */
    private SlideMenuItem menuMyShelf = null;
    private SlideMenuItem menulastread = null;

    /**
     * Builds every item once and fills both lists; the theme flags decide which optional items
     * appear. With every flag on and a last read book present, the signed-in order is Home, All
     * titles, Library, Last read, Redeem, About, Settings, Help, Subscription, Logout, and
     * addMyShelf then inserts My Shelf at index 3. The signed-out list has no Last read, My Shelf
     * or Logout, and puts Redeem and Subscription before About.
     */
    private void initMenus() {
        SlideMenuItem mnuHome = new SlideMenuItem(MENU_HOME_ID, TextUtils.getStringFromRes(mContext,
                R.string.bs_slide_menu_item_home), R.drawable.store_menuicon_home);
        SlideMenuItem mnuAllTitles = new SlideMenuItem(MENU_ALL_TITLES_ID, TextUtils.getStringFromRes(mContext,
                R.string.bs_slide_menu_item_all_titles), R.drawable.store_menuicon_alltitles);
        SlideMenuItem mnuLibrary = new SlideMenuItem(MENU_LIBRARY_ID, TextUtils.getStringFromRes(mContext,
                R.string.bs_slide_menu_item_library), R.drawable.store_menu_myapps);
        SlideMenuItem mnuHelp = new SlideMenuItem(MENU_HELP_ID, TextUtils.getStringFromRes(mContext,
                R.string.bs_slide_menu_item_help), R.drawable.store_menu_help);
        // menulastread stays null here when no store activity exists or it has nothing last read;
        // getlastreadvalue can create it later.
        if ((storeActivity != null) && storeActivity.lastreadExist()) {

            menulastread = new SlideMenuItem(BookStoreSlideMenu.MENU_LAST_READ,
                    TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_Last_read),
                    R.drawable.store_menuicon_lastread);
        }
        SlideMenuItem mnuSettings = new SlideMenuItem(MENU_SETTINGS_ID, TextUtils.getStringFromRes(mContext,
                R.string.bs_slide_menu_item_settings), R.drawable.store_menu_settings);
        menuMyShelf = new SlideMenuItem(MENU_MY_SHELF,
                TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_My_Shelf),
                R.drawable.menuicon_myshelf);
        SlideMenuItem mnuAbout = new SlideMenuItem(MENU_ABOUT_ID, TextUtils.getStringFromRes(mContext,
                R.string.bs_slide_menu_item_About), R.drawable.store_menu_about);
        SlideMenuItem mnuRedeem = new SlideMenuItem(MENU_REDEEM_CODE, TextUtils.getStringFromRes(mContext,
                R.string.bs_slide_menu_item_Redeem_Code), R.drawable.menuicon_redeem);
        SlideMenuItem mnuSubscription = new SlideMenuItem(MENU_SUBSCRIPTION, TextUtils.getStringFromRes(mContext,
                R.string.bs_slide_menu_item_Subscription), R.drawable.menuicon_redeem);
        SlideMenuItem mnuLogOut = new SlideMenuItem(MENU_LOGOUT_ID, TextUtils.getStringFromRes(mContext,
                R.string.bs_slide_menu_item_logout), R.drawable.store_menu_logout);

        // add to logged in list
        arrLoggedInMenus.add(mnuHome);
        if (BookShelfTheme.SHOW_ALL_TITLES)
            arrLoggedInMenus.add(mnuAllTitles);
        if (BookShelfTheme.SHOW_LIBRARY)
            arrLoggedInMenus.add(mnuLibrary);
        if ((storeActivity != null) && storeActivity.lastreadExist()) {
            arrLoggedInMenus.add(menulastread);
        }
        if (BookShelfTheme.ENABLE_REDEEM)
            arrLoggedInMenus.add(mnuRedeem);

        arrLoggedInMenus.add(mnuAbout);
        arrLoggedInMenus.add(mnuSettings);
        arrLoggedInMenus.add(mnuHelp);

        if (BookShelfTheme.ENABLE_SUBSCRIPTION)
            arrLoggedInMenus.add(mnuSubscription);

        arrLoggedInMenus.add(mnuLogOut);

        // add to logged out list
        arrLoggedOutMenus.add(mnuHome);
        if (BookShelfTheme.SHOW_ALL_TITLES)
            arrLoggedOutMenus.add(mnuAllTitles);
        if (BookShelfTheme.SHOW_LIBRARY)
            arrLoggedOutMenus.add(mnuLibrary);
        if (BookShelfTheme.ENABLE_REDEEM)
            arrLoggedOutMenus.add(mnuRedeem);
        if (BookShelfTheme.ENABLE_SUBSCRIPTION)
            arrLoggedOutMenus.add(mnuSubscription);
        arrLoggedOutMenus.add(mnuAbout);
        arrLoggedOutMenus.add(mnuSettings);
        arrLoggedOutMenus.add(mnuHelp);

        // My Shelf is offered only on non-standalone shelves where a shelf exists, and only in the
        // signed-in list.
        if (!BookShelfTheme.IS_STANDALONE_SHELF) {
            if (BookShelfTheme.MY_SHELF_EXISTS) {
                addMyShelf(true);
            }
        }
    }

    /**
     * Adds or removes My Shelf in the signed-in list only; the first condition makes a repeated
     * call with the same value do nothing.
     */
    public void addMyShelf(boolean isAdd) {
        if (isAdd != arrLoggedInMenus.contains(menuMyShelf)) {
            if (isAdd) {
                // Index 3 is valid only when the list already has more than three items; with
                // three or fewer, My Shelf is not inserted. setAdapter runs only when the list
                // is to change: an add with menuMyShelf absent, or a removal with it present.
                if (arrLoggedInMenus.size() > 3)
                    arrLoggedInMenus.add(3, menuMyShelf);
            } else
                arrLoggedInMenus.remove(menuMyShelf);
            setAdapter();
        }
    }

    /**
     * Called on activity resume to update the slide-out menu
     * **/
    public void onResume() {
        // The list is rebuilt only when the login state has changed since the last panel open and
        // the pane is open right now; a closed pane is refreshed by the setAdapter call in
        // openSlideMenu instead.
        if (!(isUserloggedIn == MBlurbUtils.mbIsUserLoggedIn(getContext()))) {
            if ((mSlidingLayout != null) && mSlidingLayout.isOpen()) {
                setAdapter();
            }
        }
    }

    /**
     * Notification on activity destroy to clear objects
     * **/
    public void onDestroy() {
        // Empties both lists; getlastreadvalue's non-empty check then stops it from inserting at
        // index 3 if the menu is used afterwards.
        if (arrLoggedInMenus != null)
            arrLoggedInMenus.clear();
        if (arrLoggedOutMenus != null)
            arrLoggedOutMenus.clear();
    }

    /**
     * Always refreshes the list. The animation runs only if the manual flag says the menu is
     * hidden, so a second call while open only refreshes.
     */
    public void openSlideMenu() {
        {
            setAdapter();
            if (!isSlideMenuShowing) {
                isSlideMenuShowing = true;
                rlSlideMenu.setVisibility(VISIBLE);

                // Slide menu opening animation
                openSlideMenuAnim = GetAnimation.getTranslateAnim(-1f, 0f, 0f, 0f, 400,
                        Animation.RELATIVE_TO_SELF);
                openSlideMenuAnim.setFillAfter(false);

                // translate content to the right animation
                slideBookshelfRightAnim = new TranslateAnimation(
                        Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, rlSlideMenuWidth,
                        Animation.ABSOLUTE, 1.0f,
                        Animation.ABSOLUTE, 1.0f);
                slideBookshelfRightAnim.setDuration(400L);
                // Without fill-after the content would snap back when the animation ends, so the
                // listener below makes the shift permanent through the left margin.
                slideBookshelfRightAnim.setFillAfter(false);

                lightBox.setVisibility(VISIBLE);
                // fade in light box animation
                fadeIn = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 400);
                fadeIn.setInterpolator(new DecelerateInterpolator());
                lightBox.setAnimation(fadeIn);
                lightBox.startAnimation(fadeIn);
                lightBox.setClickable(true);

                slideBookshelfRightAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rlContainerParam.leftMargin = rlSlideMenuWidth;
                        // The animation is cleared before the margin is applied so the view is not
                        // offset twice, by both the margin and the translation, for a frame.
                        containerView.clearAnimation();
                        containerView.setLayoutParams(rlContainerParam);
                        containerView.requestLayout();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });

                containerView.setAnimation(slideBookshelfRightAnim);
                containerView.startAnimation(slideBookshelfRightAnim);
                rlSlideMenu.setAnimation(openSlideMenuAnim);
                rlSlideMenu.startAnimation(openSlideMenuAnim);
            }
        }
    }

    /**
     * Does nothing unless the manual flag says the menu is showing. With isAnimReqd false, the
     * menu, margin and lightBox are reset at once with no motion.
     */
    public void closeSlideMenu(boolean isAnimReqd) {
        if (isSlideMenuShowing) {
            isSlideMenuShowing = false;

            if (isAnimReqd) {
                rlSlideMenu.setVisibility(INVISIBLE);
                fadeOut = GetAnimation.getAlphaAnimation(1.0f, 0.0f, 400);
                fadeOut.setInterpolator(new DecelerateInterpolator());
                lightBox.setAnimation(fadeOut);
                lightBox.startAnimation(fadeOut);
                lightBox.setVisibility(INVISIBLE);
                lightBox.setClickable(false);
                closeSlideMenuAnim = GetAnimation.getTranslateAnim(0f, -1f, 0f, 0f,
                        400, Animation.RELATIVE_TO_SELF);
                closeSlideMenuAnim.setFillAfter(false);
                // The margin goes back to 0 before the animation starts; the translation below
                // then begins at rlSlideMenuWidth so the content seems to slide back from where it
                // was, not jump.
                rlContainerParam.leftMargin = 0;
                containerView.setLayoutParams(rlContainerParam);
                containerView.requestLayout();

                // layout translation animation
                slideBookshelfLeftAnim = new TranslateAnimation(Animation.ABSOLUTE, rlSlideMenuWidth,
                        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 2.0f, Animation.ABSOLUTE, 2.0f);
                slideBookshelfLeftAnim.setDuration(400L);
                slideBookshelfLeftAnim.setFillAfter(false);

                slideBookshelfLeftAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        containerView.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });

                containerView.setAnimation(slideBookshelfLeftAnim);
                containerView.startAnimation(slideBookshelfLeftAnim);
                rlSlideMenu.setAnimation(closeSlideMenuAnim);
                rlSlideMenu.startAnimation(closeSlideMenuAnim);
            } else {
                rlSlideMenu.setVisibility(INVISIBLE);
                rlContainerParam.leftMargin = 0;
                containerView.setLayoutParams(rlContainerParam);
                containerView.requestLayout();
                lightBox.setVisibility(INVISIBLE);
            }

        }
    }

    /**
     * Reads the SlideMenuItem at the tapped position and acts only while the sliding pane is open.
     * Several branches find the current screen by comparing mContext's class canonical name with a
     * target activity and close the pane rather than relaunch that same screen.
     */
    private AdapterView.OnItemClickListener onSlideMenuItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            int menuId = ((SlideMenuItem) adapterView.getAdapter().getItem(position)).getId();

            // The id is stored even when the pane is closed and the tap is ignored.
            prevId = menuId;
            if(mSlidingLayout.isOpen()) {
                switch (menuId) {
                    case MENU_HOME_ID:
                        // On the store screen Home closes the pane and refreshes the page only
                        // with a network and no book downloads running.
                        if (mContext.getClass().getCanonicalName().equalsIgnoreCase(BookStoreActivity.class.getCanonicalName())) {
                            if (mSlidingLayout != null) {
                                mSlidingLayout.closePane();
                            }
                            if ((storeActivity != null) && Utils.checkNetworkAndShowToast(mContext, false)) {
                                if (!storeActivity.anyBooksDownloading()) {
                                    storeActivity.refreshPage(false, false, true);
                                }
                            }
                        } else {
                            // With BOOKSHELF_HOMESCREEN equal to 20, Home leads to the library;
                            // otherwise the current activity finishes and the store is started
                            // again with CLEAR_TOP and the showSplashScreen extra.
                            if (PapyrusConst.BOOKSHELF_HOMESCREEN == 20) {
                                if (mContext.getClass().getCanonicalName().equalsIgnoreCase(LibraryActivity.class.getCanonicalName())) {
                                    // A library opened with activityType 16711680 is finished and
                                    // replaced by one started with 16711681, while one already at
                                    // 16711681 just closes the pane.
                                    if (LibraryActivity.activityType == 16711680) {
                                        ((Activity) mContext).finish();
                                        openLibrary();
                                    }
                                    if (LibraryActivity.activityType == 16711681) {
                                        if (mSlidingLayout != null) {
                                            mSlidingLayout.closePane();
                                        }
                                    }
                                } else {
                                    openLibrary();
                                }
                            } else {
                                ((Activity) mContext).finish();
                                Intent intent = new Intent(mContext, BookStoreActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("showSplashScreen", true);
                                mContext.startActivity(intent);
                                ((Activity) mContext).overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);


                            }
                        }
                        break;
                    case MENU_SETTINGS_ID:
                        // Without a network the pane only closes. A user not signed in, or signed
                        // in but not by email, gets the login screen with the store as the
                        // activity to start on success; only an email sign-in opens the settings
                        // screen.
                        if (Utils.checkNetworkAndShowToast(mContext, true)) {
                            if (!MBlurbUtils.mbIsUserLoggedIn(mContext)) {
                                Log.v("SkipUser", "SkipUser_inside_if_condition : startActivityOnSuccess");
                                Bundle bundle = new Bundle();
                                bundle.putString("startActivityOnSuccess", BookStoreActivity.class.getCanonicalName());
                                bundle.putBoolean("FROM_MENU_SETTINGS", true);
                                CustomBookShelfUtils.showLoginScreen(mContext, bundle);
                            } else {
                                if (!MBlurbUtils.isLoggedInWithEmail(mContext)) {
                                    Log.v("SkipUser", "SkipUser_inside_else_condition");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("startActivityOnSuccess", BookStoreActivity.class.getCanonicalName());
                                    bundle.putBoolean("FROM_MENU_SETTINGS", true);
                                    CustomBookShelfUtils.showLoginScreen(mContext, bundle);
                                } else {
                                    Log.v("SkipUser", "SkipUser_inside_else_else_condition");
                                    Intent socialNetworkUser = new Intent(mContext, BookShelfSocialNetworkSettings.class);
                                    mContext.startActivity(socialNetworkUser);
                                }
                            }
                        } else {
                            if (mSlidingLayout != null) {
                                mSlidingLayout.closePane();
                            }
                        }
                        break;
                    case MENU_ABOUT_ID:
                        Intent aboutIntent = new Intent(mContext, AboutActivity.class);
                        mContext.startActivity(aboutIntent);
                        break;
                    case MENU_LOGOUT_ID:
                        Intent logOutintent = new Intent(mContext, LogoutActivity.class);
                        mContext.startActivity(logOutintent);
                        break;
                    case MENU_LIBRARY_ID:
                        navigateTOLibrary();
                        break;
                    case MENU_ALL_TITLES_ID:
                        // Both branches open AllTitlesActivity with activityType 16711680. Online
                        // the check is on AllTitlesActivity's type, offline on LibraryActivity's,
                        // and a screen already at 16711680 only closes the pane.
                        if(BookShelfTheme.IS_ONLINE) {
                            if (mContext.getClass().getCanonicalName().equalsIgnoreCase(AllTitlesActivity.class.getCanonicalName())) {
                                if (AllTitlesActivity.activityType == 16711681) {
                                    ((Activity) mContext).finish();
                                    openAllTitlesWithInfiniteScroll();
                                }
                                if (AllTitlesActivity.activityType == 16711680) {
                                    if (mSlidingLayout != null) {
                                        mSlidingLayout.closePane();
                                    }
                                }
                            } else {
                                openAllTitlesWithInfiniteScroll();
                            }
                        } else {
                             if (mContext.getClass().getCanonicalName().equalsIgnoreCase(LibraryActivity.class.getCanonicalName())) {
                                if (LibraryActivity.activityType == 16711681) {
                                    ((Activity) mContext).finish();
                            openAllTitlesWithInfiniteScroll();
                        }
                        if (LibraryActivity.activityType == 16711680) {
                        if (mSlidingLayout != null) {
                            mSlidingLayout.closePane();
                        }
                    }
                } else {
                    openAllTitlesWithInfiniteScroll();
                }
            }
                        break;
                    case MENU_MY_SHELF:
                        if (mContext.getClass().getCanonicalName().equalsIgnoreCase(MyShelvesActivity.class.getCanonicalName())) {
                            if (mSlidingLayout != null) {
                                mSlidingLayout.closePane();
                            }
                        } else {
                            Intent myShelfIntent = new Intent(mContext, MyShelvesActivity.class);
                            mContext.startActivity(myShelfIntent);
                            ((Activity) mContext).overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);

                        }
                        break;
                    case MENU_LAST_READ:
                        // The store activity takes priority; the library is asked only when no
                        // store activity was given.
                        if (storeActivity != null) {
                            storeActivity.navigateToBook(true);
                        } else {
                            if (libraryActivity != null)
                                libraryActivity.navigateToBook();
                        }
                        break;

                    case MENU_REDEEM_CODE:
                        // Same login and email checks as Settings, with RedeemCodeActivity as the
                        // activity to start after login and fromRedeem set.
                        if (!MBlurbUtils.mbIsUserLoggedIn(mContext)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("startActivityOnSuccess", RedeemCodeActivity.class.getCanonicalName());
                            bundle.putBoolean("fromRedeem", true);
                            CustomBookShelfUtils.showLoginScreen(mContext, bundle);
                        } else {
                            if (!MBlurbUtils.isLoggedInWithEmail(mContext)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("startActivityOnSuccess", RedeemCodeActivity.class.getCanonicalName());
                                bundle.putBoolean("fromRedeem", true);
                                CustomBookShelfUtils.showLoginScreen(mContext, bundle);

                            } else {
                                Intent redeemIntent = new Intent(mContext, RedeemCodeActivity.class);
                                mContext.startActivity(redeemIntent);
                            }
                        }
                        break;

                    case MENU_SUBSCRIPTION:
                        // Subscription checks only that a user is signed in; no email sign-in is
                        // required here.
                        if (!MBlurbUtils.mbIsUserLoggedIn(mContext)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("startActivityOnSuccess", SubscriptionActivity.class.getCanonicalName());
                            CustomBookShelfUtils.showLoginScreen(mContext, bundle);
                        } else {
                            Intent subscription = new Intent(mContext, SubscriptionActivity.class);
                            mContext.startActivity(subscription);

                        }
                        break;

                    case MENU_HELP_ID:
                        if (mContext.getClass().getCanonicalName().equalsIgnoreCase(SupportActivity.class.getCanonicalName())) {
                            if (mSlidingLayout != null) {
                                mSlidingLayout.closePane();
                            }
                        } else {
                            Intent helpSupport = new Intent(mContext, SupportActivity.class);
                            mContext.startActivity(helpSupport);
                            ((Activity) mContext).overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);

                        }
                        break;
                }
            }
        }
    };
    /**
     * Id of the last tapped item, -1 before any tap.
     */
    private int prevId = -1;

    /**
     * Builds a file URL from the shelf file path for filename and starts the browser activity by
     * its class name with it as browserUrl.
     */
    private void startExternalBrowser(String filename) {
        Bundle extra = new Bundle();
        extra.putString("browserUrl", "file://" + CustomBookShelfUtils.getBookShelfFileUrl(filename));
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext,
                "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", extra);
    }

    /**
     * When doShowFoceLogin asks for a login to open the library, the login screen is shown with
     * LibraryActivity as the activity to start on success. Otherwise it follows the same rule as
     * Home on a library screen: a library at activityType 16711680 is finished and reopened at
     * 16711681, one at 16711681 only closes the pane, and any other screen starts the library.
     */
    public void navigateTOLibrary() {
        if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.OPENLIBRARY)) {
            Bundle bundle = new Bundle();
            bundle.putString("startActivityOnSuccess", LibraryActivity.class.getCanonicalName());
            CustomBookShelfUtils.showLoginScreen(mContext, bundle);
        } else {
            if (mContext.getClass().getCanonicalName().equalsIgnoreCase(LibraryActivity.class.getCanonicalName())) {
                if (LibraryActivity.activityType == 16711680) {
                    ((Activity) mContext).finish();
                    openLibrary();
                }
                if (LibraryActivity.activityType == 16711681) {
                    if (mSlidingLayout != null) {
                        mSlidingLayout.closePane();
                    }
                }
            } else {
                openLibrary();
            }
        }

    }

    /**
     * Always passes activityType 16711681, the value the library branches above treat as the
     * screen to keep.
     */
    private void openLibrary() {
        Intent libraryIntent = new Intent(mContext, LibraryActivity.class);
        libraryIntent.putExtra("activityType", 16711681);
        mContext.startActivity(libraryIntent);
    }

    private void openAllTitles() {
        Intent allTitlesIntent = new Intent(mContext, LibraryActivity.class);
        allTitlesIntent.putExtra("activityType", 16711680);
        mContext.startActivity(allTitlesIntent);


    }

    private void openLibraryWithInfiniteScroll() {
        Intent libraryIntent = new Intent(mContext, AllTitlesActivity.class);
        libraryIntent.putExtra("activityType", 16711681);
        mContext.startActivity(libraryIntent);
    }

    /**
     * Used by every All titles branch; passes 16711680, the value the online branch treats as the
     * screen to keep.
     */
    private void openAllTitlesWithInfiniteScroll() {
        Intent allTitlesIntent = new Intent(mContext, AllTitlesActivity.class);
        allTitlesIntent.putExtra("activityType", 16711680);
        mContext.startActivity(allTitlesIntent);
    }


    /**
     * Only passes the change on to FrameLayout; the widths worked out in setSlideMenuParam are not
     * recomputed when the configuration changes.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


}
