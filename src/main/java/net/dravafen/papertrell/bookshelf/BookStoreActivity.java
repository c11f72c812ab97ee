package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.helpers.FabricHandler;
import net.dravafen.papertrell.helpers.FlurryHandler;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.BookShelfSocialNetworkSettings;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.NavigateToComponent;
import net.dravafen.papertrell.utils.Utils;

/**
 * Store home and the app's first screen. Loads the store catalogue from the server page by page
 * into the static mapTitles (which the search screen filters in offline mode) and lists the
 * titles as BookViews. The top bar has the slide-menu button and the search button.
 * Starts the analytics once per process.
 */
public class BookStoreActivity extends PapyrusBaseLibraryActivity {

    private static final String TAG = "BookStoreActivity";
    /**
     * Rows per catalogue page requested from the server.
     */
    static final int PAGE_SIZE = 50;
    /**
     * Upper bound of catalogue pages loaded for the home list, in case a server keeps answering
     * full pages.
     */
    private static final int MAX_PAGES = 100;

    private static final String SUBSCRIPTION_PREFS = "BookStoreSubscription";
    private static final String PREF_SUBSCRIPTION_STATUS = "SubscriptionStatus";
    private static final String PREF_SUBSCRIPTION_EXPIRY_DATE = "SubscriptionExpiryDate";
    private static final String PREF_SUBSCRIPTION_START_DATE = "SubscriptionStartDate";

    /**
     * All store titles loaded by this screen, keyed by title id, in catalogue order.
     */
    public static LinkedHashMap<String, TitleObject> mapTitles = new LinkedHashMap<String, TitleObject>();

    private static boolean analyticsStarted = false;
    /**
     * Application context for the static subscription preferences; set by onCreate. Until then
     * (for example when another screen runs first) only the status is kept, in memory.
     */
    private static Context prefContext;
    private static int subscriptionStatus = -1;

    private CustomSlidingPanel slidingPanel;
    private BookStoreSlideMenu slideMenu;
    private ListView lvTitles;
    private ProgressBar pbLoading;
    private TextView tvEmpty;
    private SearchAdapter titlesAdapter;
    private ArrayList<TitleObject> arrTitles = new ArrayList<TitleObject>();
    private LoadCatalogueTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefContext = getApplicationContext();
        if (!analyticsStarted) {
            analyticsStarted = true;
            FabricHandler.initFabric(getApplicationContext());
            FlurryHandler.getInstance().initFlurry(getApplicationContext(), getString(R.string.store_push_sender_id));
        }
        DisplayUtils.setScreenConfiguration(this);
        setContentView(R.layout.store_shelf_screen);

        slidingPanel = (CustomSlidingPanel) findViewById(R.id.store_sliding_panel);
        slideMenu = setUpShelfScreen(this, this, null, R.string.store_title_home);
        lvTitles = (ListView) findViewById(R.id.store_list);
        pbLoading = (ProgressBar) findViewById(R.id.store_progress);
        tvEmpty = (TextView) findViewById(R.id.store_empty);
        lvTitles.setOnItemClickListener(onTitleClick);
        findViewById(R.id.store_btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch(BookStoreActivity.this, false);
            }
        });

        refreshPage(false, false, true);
        openSettingsAfterLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openSettingsAfterLogin(intent);
    }

    /**
     * The Settings menu item sends a signed-out user to the sign-in screen with this screen as the
     * one to start on success and FROM_MENU_SETTINGS set; the settings open once signed in.
     */
    private void openSettingsAfterLogin(Intent intent) {
        Bundle bundle = intent.getBundleExtra("BundleExtra");
        if (bundle != null && bundle.getBoolean("FROM_MENU_SETTINGS", false)
                && MBlurbUtils.isLoggedInWithEmail(this)) {
            bundle.remove("FROM_MENU_SETTINGS");
            startActivity(new Intent(this, BookShelfSocialNetworkSettings.class));
        }
    }

    private final AdapterView.OnItemClickListener onTitleClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = parent.getAdapter().getItem(position);
            if (item instanceof TitleObject)
                openTitleDetail(BookStoreActivity.this, (TitleObject) item);
        }
    };

    /**
     * Reloads the catalogue from its first page. The first two flags are passed false by the only
     * caller (the Home menu item) and change nothing here; showProgress shows the loader while the
     * first page loads.
     */
    public void refreshPage(boolean flag1, boolean flag2, boolean showProgress) {
        if (loadTask != null)
            loadTask.cancel(false);
        tvEmpty.setVisibility(View.GONE);
        if (!Utils.checkNetworkStatus(this)) {
            pbLoading.setVisibility(View.GONE);
            if (arrTitles.isEmpty())
                showMessage(R.string.store_no_network);
            return;
        }
        if (showProgress)
            pbLoading.setVisibility(View.VISIBLE);
        loadTask = new LoadCatalogueTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showMessage(int messageRes) {
        tvEmpty.setText(messageRes);
        tvEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * Loads catalogue pages until one is shorter than PAGE_SIZE, showing the titles after each
     * page.
     */
    private class LoadCatalogueTask extends AsyncTask<Void, LinkedHashMap<String, TitleObject>, Boolean> {

        @Override
        @SuppressWarnings("unchecked")
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> downloadStatus = CustomBookShelfUtils.getDownloadedBooksStatus(BookStoreActivity.this);
            LinkedHashMap<String, TitleObject> titles = new LinkedHashMap<String, TitleObject>();
            for (int page = 1; page <= MAX_PAGES && !isCancelled(); page++) {
                LinkedHashMap<String, TitleObject> pageTitles = loadCataloguePage(page, downloadStatus);
                if (pageTitles == null)
                    return page > 1;
                int sizeBefore = titles.size();
                titles.putAll(pageTitles);
                publishProgress(new LinkedHashMap<String, TitleObject>(titles));
                if (pageTitles.size() < PAGE_SIZE || titles.size() == sizeBefore)
                    break;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(LinkedHashMap<String, TitleObject>... values) {
            if (isCancelled() || isFinishing())
                return;
            pbLoading.setVisibility(View.GONE);
            mapTitles = values[0];
            arrTitles.clear();
            arrTitles.addAll(mapTitles.values());
            if (titlesAdapter == null) {
                titlesAdapter = new SearchAdapter(BookStoreActivity.this, arrTitles, String.valueOf(arrTitles.size()));
                lvTitles.setAdapter(titlesAdapter);
                titlesAdapter.onResume();
            } else {
                titlesAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            if (isFinishing())
                return;
            pbLoading.setVisibility(View.GONE);
            if (arrTitles.isEmpty())
                showMessage(loaded ? R.string.store_no_titles : R.string.store_load_failed);
            Utils.Logd(TAG, "catalogue loaded: " + mapTitles.size() + " titles");
        }
    }

    /**
     * One page of the store catalogue (page 1 first), or null when the server could not be read.
     * Runs on a background thread.
     */
    static LinkedHashMap<String, TitleObject> loadCataloguePage(int page, HashMap<String, String> downloadStatus) {
        InputStream in = null;
        try {
            in = SocialLayer.getAllTitlesByPagination(MBConst.ACCESS_TOKEN, "", 0, "", "", page, PAGE_SIZE, -1);
            if (in == null)
                return null;
            LinkedHashMap<String, TitleObject> titles = new StoreXMLParser(in).getTitles(downloadStatus);
            return titles != null ? titles : new LinkedHashMap<String, TitleObject>();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean anyBooksDownloading() {
        return !DownloadService.getDownloadingFiles().isEmpty();
    }

    public boolean lastreadExist() {
        return NavigateToComponent.getLastReadTitleId(this) != null;
    }

    /**
     * Opens the last-read title; closeMenu first closes the slide menu.
     */
    public void navigateToBook(boolean closeMenu) {
        if (closeMenu && slidingPanel != null)
            slidingPanel.closePane();
        String titleId = NavigateToComponent.getLastReadTitleId(this);
        if (titleId != null)
            NavigateToComponent.getInstance().openTitle(this, titleId);
    }

    private static SharedPreferences getSubscriptionPrefs() {
        return prefContext == null ? null : prefContext.getSharedPreferences(SUBSCRIPTION_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Saved subscription status (SubscriptionActivity.SUBSCRIPTION_STATUS_*), -1 when none was
     * saved.
     */
    public static int getSubscriptionStatusPref() {
        SharedPreferences prefs = getSubscriptionPrefs();
        return prefs == null ? subscriptionStatus : prefs.getInt(PREF_SUBSCRIPTION_STATUS, subscriptionStatus);
    }

    public static void saveSubscriptionStatusPref(int status) {
        subscriptionStatus = status;
        SharedPreferences prefs = getSubscriptionPrefs();
        if (prefs != null)
            prefs.edit().putInt(PREF_SUBSCRIPTION_STATUS, status).commit();
    }

    public static void saveSubscriptionExpiryDatePref(String date) {
        SharedPreferences prefs = getSubscriptionPrefs();
        if (prefs != null)
            prefs.edit().putString(PREF_SUBSCRIPTION_EXPIRY_DATE, date).commit();
    }

    public static void saveSubscriptionStartDatePref(String date) {
        SharedPreferences prefs = getSubscriptionPrefs();
        if (prefs != null)
            prefs.edit().putString(PREF_SUBSCRIPTION_START_DATE, date).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (slideMenu != null)
            slideMenu.onResume();
        if (titlesAdapter != null) {
            titlesAdapter.onResume();
            refreshDownloadStatus(this, arrTitles, titlesAdapter);
        }
    }

    @Override
    public void onBackPressed() {
        if (slidingPanel != null && slidingPanel.isSlideable() && slidingPanel.isOpen()) {
            slidingPanel.closePane();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null)
            loadTask.cancel(false);
        if (slideMenu != null)
            slideMenu.onDestroy();
    }

    // --- Shared by the shelf screens of this package (store, library, all titles, menu pages)

    /**
     * Wires a screen built from store_shelf_screen: title, slide menu inside the sliding panel and
     * the menu button, which shows the menu list for the current sign-in state and opens the pane.
     */
    static BookStoreSlideMenu setUpShelfScreen(PapyrusBaseLibraryActivity activity, BookStoreActivity storeActivity,
            LibraryActivity libraryActivity, int titleRes) {
        final CustomSlidingPanel panel = (CustomSlidingPanel) activity.findViewById(R.id.store_sliding_panel);
        final BookStoreSlideMenu menu = (BookStoreSlideMenu) activity.findViewById(R.id.store_slide_menu);
        ((TextView) activity.findViewById(R.id.store_title)).setText(titleRes);
        menu.initBookStoreSlideMenu(activity, storeActivity, libraryActivity);
        menu.setContainerLayout(panel, (RelativeLayout) activity.findViewById(R.id.store_container),
                (FrameLayout) activity.findViewById(R.id.store_light_box), MBlurbUtils.mbIsUserLoggedIn(activity), null);
        activity.findViewById(R.id.store_btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.setAdapter();
                panel.openPane();
            }
        });
        return menu;
    }

    /**
     * Wires a screen built from store_plain_screen (title, back button) and returns its text view.
     */
    static TextView setUpPlainScreen(final Activity activity, int titleRes) {
        activity.setContentView(R.layout.store_plain_screen);
        ((TextView) activity.findViewById(R.id.store_title)).setText(titleRes);
        activity.findViewById(R.id.store_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        return (TextView) activity.findViewById(R.id.store_body);
    }

    /**
     * Opens the search screen for the store, or for the library with fromLibrary.
     */
    static void openSearch(Activity activity, boolean fromLibrary) {
        BookShelfTheme.CURRENT_CATEGORY = fromLibrary ? LibraryActivity.class.getSimpleName() : "All Category";
        Intent intent = new Intent(activity, SearchTitleActivity.class);
        if (fromLibrary)
            intent.putExtra("FROM_LIBRARY", true);
        activity.startActivity(intent);
    }

    /**
     * Opens the title's detail screen with the bundle BookDetailActivity reads.
     */
    static void openTitleDetail(Context context, TitleObject title) {
        HashMap<String, TitleObject> titles = new HashMap<String, TitleObject>();
        titles.put(title.getTitleID(), title);
        Bundle bundle = new Bundle();
        bundle.putString(BookDetailActivity.BOOK_ID_TO_DISPLAY, title.getTitleID());
        bundle.putSerializable("hashMapExtra", titles);
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra("BundleExtra", bundle);
        context.startActivity(intent);
    }

    /**
     * Reads the titles' download status from the Books table in the background and redraws the
     * list, so a title downloaded or removed on the detail screen shows its new state.
     */
    static void refreshDownloadStatus(final PapyrusBaseLibraryActivity activity, ArrayList<TitleObject> titles,
            final SearchAdapter adapter) {
        final ArrayList<TitleObject> snapshot = new ArrayList<TitleObject>(titles);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, Integer> statuses = new HashMap<String, Integer>();
                for (TitleObject title : snapshot) {
                    try {
                        statuses.put(title.getTitleID(), Integer.parseInt(
                                CustomBookShelfUtils.getDownloadedBooksStatus(activity, title.getTitleID())[0]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (TitleObject title : snapshot) {
                            Integer status = statuses.get(title.getTitleID());
                            if (status != null)
                                title.setDownloadStatus(status);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }
}
