package net.dravafen.papertrell.bookshelf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * All titles of the store, loaded from the server page by page (50 a page) as the list is
 * scrolled, with the slide menu. activityType comes from the "activityType" extra: 16711680
 * (all titles, the default) or 16711681, which pages through the signed-in user's library on the
 * server instead.
 */
public class AllTitlesActivity extends PapyrusBaseLibraryActivity {

    private static final int TYPE_ALL_TITLES = 16711680;
    private static final int TYPE_LIBRARY = 16711681;

    public static int activityType = TYPE_ALL_TITLES;

    private CustomSlidingPanel slidingPanel;
    private BookStoreSlideMenu slideMenu;
    private ListView lvTitles;
    private ProgressBar pbLoading;
    private TextView tvEmpty;
    private SearchAdapter titlesAdapter;
    private ArrayList<TitleObject> arrTitles = new ArrayList<TitleObject>();
    /**
     * Size of the last page read; another page is asked for only when it was a full page.
     */
    private int lastPageCount = 0;
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityType = getIntent().getIntExtra("activityType", TYPE_ALL_TITLES);
        DisplayUtils.setScreenConfiguration(this);
        setContentView(R.layout.store_shelf_screen);

        slidingPanel = (CustomSlidingPanel) findViewById(R.id.store_sliding_panel);
        slideMenu = BookStoreActivity.setUpShelfScreen(this, null, null,
                activityType == TYPE_LIBRARY ? R.string.store_title_library : R.string.store_title_all_titles);
        lvTitles = (ListView) findViewById(R.id.store_list);
        pbLoading = (ProgressBar) findViewById(R.id.store_progress);
        tvEmpty = (TextView) findViewById(R.id.store_empty);
        lvTitles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof TitleObject)
                    BookStoreActivity.openTitleDetail(AllTitlesActivity.this, (TitleObject) item);
            }
        });
        lvTitles.setOnScrollListener(new InfiniteScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (lastPageCount >= BookStoreActivity.PAGE_SIZE && !isLoading)
                    loadPage(page);
            }
        });
        findViewById(R.id.store_btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookStoreActivity.openSearch(AllTitlesActivity.this, activityType == TYPE_LIBRARY);
            }
        });
        loadPage(1);
    }

    private void loadPage(int page) {
        if (!Utils.checkNetworkAndShowToast(this, false)) {
            if (arrTitles.isEmpty()) {
                tvEmpty.setText(R.string.store_no_network);
                tvEmpty.setVisibility(View.VISIBLE);
            }
            return;
        }
        isLoading = true;
        if (page == 1)
            pbLoading.setVisibility(View.VISIBLE);
        new LoadPageTask(page).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadPageTask extends AsyncTask<Void, Void, LinkedHashMap<String, TitleObject>> {

        private final int page;

        LoadPageTask(int page) {
            this.page = page;
        }

        @Override
        protected LinkedHashMap<String, TitleObject> doInBackground(Void... params) {
            HashMap<String, String> downloadStatus = CustomBookShelfUtils.getDownloadedBooksStatus(AllTitlesActivity.this);
            if (activityType == TYPE_LIBRARY)
                return loadLibraryPage(page, downloadStatus);
            return BookStoreActivity.loadCataloguePage(page, downloadStatus);
        }

        @Override
        protected void onPostExecute(LinkedHashMap<String, TitleObject> titles) {
            isLoading = false;
            if (isFinishing())
                return;
            pbLoading.setVisibility(View.GONE);
            if (titles == null) {
                // A failed page ends the paging; the titles shown so far stay.
                lastPageCount = 0;
                if (arrTitles.isEmpty()) {
                    tvEmpty.setText(R.string.store_load_failed);
                    tvEmpty.setVisibility(View.VISIBLE);
                }
                bindTitles();
                return;
            }
            lastPageCount = titles.size();
            if (page == 1)
                arrTitles = new ArrayList<TitleObject>();
            arrTitles.addAll(titles.values());
            if (arrTitles.isEmpty()) {
                tvEmpty.setText(R.string.store_no_titles);
                tvEmpty.setVisibility(View.VISIBLE);
            } else {
                tvEmpty.setVisibility(View.GONE);
            }
            bindTitles();
        }
    }

    /**
     * A new adapter per page, as the search screen does, so the footer knows whether more pages
     * may come ("-1" keeps the loader row); the scroll position is kept.
     */
    private void bindTitles() {
        String count = lastPageCount >= BookStoreActivity.PAGE_SIZE ? "-1" : String.valueOf(arrTitles.size());
        int index = lvTitles.getFirstVisiblePosition();
        View first = lvTitles.getChildAt(0);
        int top = (first == null) ? 0 : (first.getTop() - lvTitles.getPaddingTop());
        titlesAdapter = new SearchAdapter(this, arrTitles, count);
        lvTitles.setAdapter(titlesAdapter);
        lvTitles.setSelectionFromTop(index, top);
        titlesAdapter.onResume();
    }

    /**
     * One page of the signed-in user's library on the server, or null when it could not be read.
     */
    private static LinkedHashMap<String, TitleObject> loadLibraryPage(int page, HashMap<String, String> downloadStatus) {
        InputStream in = null;
        try {
            in = SocialLayer.getLibraryDataByPagination(MBConst.ACCESS_TOKEN, "", 0, "", page, BookStoreActivity.PAGE_SIZE);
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

    @Override
    protected void onResume() {
        super.onResume();
        if (slideMenu != null)
            slideMenu.onResume();
        if (titlesAdapter != null) {
            titlesAdapter.onResume();
            BookStoreActivity.refreshDownloadStatus(this, arrTitles, titlesAdapter);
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
        if (slideMenu != null)
            slideMenu.onDestroy();
    }
}
