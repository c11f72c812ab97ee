package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.BookShelfSocialNetworkSettings;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.utils.Utils;

/**
 * Store home and the app's first screen. Loads the store catalogue from the server page by page
 * into the static mapTitles (which the search screen filters in offline mode) and lists the
 * titles as BookViews. The top bar has the slide-menu button and the search button.
 */
public class BookStoreActivity extends ShelfScreenActivity {

    private static final String TAG = "BookStoreActivity";
    /**
     * Rows per catalogue page requested from the server.
     */
    static final int PAGE_SIZE = 50;

    private static final String SUBSCRIPTION_PREFS = "BookStoreSubscription";
    private static final String PREF_SUBSCRIPTION_STATUS = "SubscriptionStatus";
    private static final String PREF_SUBSCRIPTION_EXPIRY_DATE = "SubscriptionExpiryDate";
    private static final String PREF_SUBSCRIPTION_START_DATE = "SubscriptionStartDate";

    /**
     * All store titles loaded by this screen, keyed by title id, in catalogue order.
     */
    public static LinkedHashMap<String, TitleObject> mapTitles = new LinkedHashMap<String, TitleObject>();

    /**
     * Application context for the static subscription preferences; set by onCreate. Until then
     * (for example when another screen runs first) only the status is kept, in memory.
     */
    private static Context prefContext;
    private static int subscriptionStatus = -1;

    private LoadCatalogueTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefContext = getApplicationContext();
        setUpShelfScreen(this, null, R.string.store_title_home);
        refreshPage(false, false, true);
        openSettingsAfterLogin(getIntent());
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

    /**
     * Reloads the catalogue from its first page. The first two flags are passed false by both
     * callers and change nothing here; showProgress shows the loader while the first page loads.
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
            for (int page = 1; !isCancelled(); page++) {
                LinkedHashMap<String, TitleObject> pageTitles = loadCataloguePage(page, downloadStatus);
                if (pageTitles == null)
                    return page > 1;
                titles.putAll(pageTitles);
                publishProgress(new LinkedHashMap<String, TitleObject>(titles));
                if (pageTitles.size() < PAGE_SIZE)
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
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null)
            loadTask.cancel(false);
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
}
