package net.dravafen.papertrell.bookshelf;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list nears its end. Pages hold PAGE_SIZE rows (the callers
 * request pages of 50, the first as page 1), so the next page number follows from the rows
 * already in the list: 50 titles (plus a footer row) ask for page 2, 100 for page 3.
 * onLoadMore is called once per list size; it is asked again only after the list has grown or
 * was emptied for a new query.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

    private static final int PAGE_SIZE = 50;
    /**
     * onLoadMore fires when no more than this many rows remain below the last visible one.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private int lastRequestedTotal = -1;

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A shorter list means a new result set, which may ask again at the same size later.
        if (totalItemCount < lastRequestedTotal)
            lastRequestedTotal = -1;
        if (totalItemCount == 0 || visibleItemCount == 0)
            return;
        if (firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount
                && totalItemCount != lastRequestedTotal) {
            lastRequestedTotal = totalItemCount;
            onLoadMore(totalItemCount / PAGE_SIZE + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
