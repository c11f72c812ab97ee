package net.dravafen.papertrell.bookshelf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.util.LinkedHashMap;

import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.Utils;

/**
 * All titles of the store, loaded from the server page by page (50 a page) as the list is
 * scrolled, with the slide menu.
 */
public class AllTitlesActivity extends ShelfScreenActivity {

    /**
     * Read by the slide menu: 16711680 (all titles), the "activityType" the menu opens this
     * screen with.
     */
    public static int activityType = 16711680;

    /**
     * Size of the last page read; another page is asked for only when it was a full page.
     */
    private int lastPageCount = 0;
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpShelfScreen(null, null, R.string.store_title_all_titles);
        lvTitles.setOnScrollListener(new InfiniteScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (lastPageCount >= BookStoreActivity.PAGE_SIZE && !isLoading)
                    loadPage(page);
            }
        });
        loadPage(1);
    }

    private void loadPage(int page) {
        if (!Utils.checkNetworkAndShowToast(this, false)) {
            if (arrTitles.isEmpty())
                showMessage(R.string.store_no_network);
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
            return BookStoreActivity.loadCataloguePage(page,
                    CustomBookShelfUtils.getDownloadedBooksStatus(AllTitlesActivity.this));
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
                if (arrTitles.isEmpty())
                    showMessage(R.string.store_load_failed);
            } else {
                lastPageCount = titles.size();
                arrTitles.addAll(titles.values());
                if (arrTitles.isEmpty())
                    showMessage(R.string.store_no_titles);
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
}
