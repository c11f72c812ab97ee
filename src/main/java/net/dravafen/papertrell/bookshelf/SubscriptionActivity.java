/*
 * Shows the bookshelf's subscription status, read off the main thread. The stored BookShelf row is
 * checked first, then the saved preference when the row is missing or holds -1, and the result
 * becomes one of three texts on the UI thread.
 */
package net.dravafen.papertrell.bookshelf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.BookShelf;
import net.dravafen.papertrell.papertrellbookshelf.R;

/**
 * "Subscription" menu item: shows the subscription status stored for this bookshelf (BookShelf
 * table, or the saved preference when the table has none).
 */
public class SubscriptionActivity extends PapyrusBaseLibraryActivity {

    /**
     * Values of BookShelf.SubscriptionStatus; -1 there means no status recorded.
     */
    public static final int SUBSCRIPTION_STATUS_ACTIVE = 1;
    public static final int SUBSCRIPTION_STATUS_INACTIVE = 0;

    private TextView tvStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setUpPlainScreen returns the screen's text view, which the task fills in once the status
        // is known.
        tvStatus = BookStoreActivity.setUpPlainScreen(this, R.string.store_title_subscription);
        // Runs on the thread pool executor, so the read does not wait behind other AsyncTasks
        // queued on the serial executor.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int status = -1;
                BookShelf bookShelf = bookShelfViewModel.getBookShelfByID(PapyrusConst.BOOK_SHELF_ID);
                if (bookShelf != null)
                    status = bookShelf.getSubscriptionStatus();
                if (status == -1)
                    status = BookStoreActivity.getSubscriptionStatusPref();
                return status;
            }

            @Override
            protected void onPostExecute(Integer status) {
                // Any value other than 1 or 0, including -1 from both sources, shows the unknown
                // text.
                if (status == SUBSCRIPTION_STATUS_ACTIVE)
                    tvStatus.setText(R.string.store_subscription_active);
                else if (status == SUBSCRIPTION_STATUS_INACTIVE)
                    tvStatus.setText(R.string.store_subscription_inactive);
                else
                    tvStatus.setText(R.string.store_subscription_unknown);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
