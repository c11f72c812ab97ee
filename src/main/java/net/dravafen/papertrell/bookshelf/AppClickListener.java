package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.view.View;

import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.purchase.PurchaseHandler;
import net.dravafen.papertrell.purchase.PurchaseStates;
import net.dravafen.papertrell.util.DownloadFileAsync;
import net.dravafen.papertrell.utils.Utils;

/**
 * Download handler of one BookView. onClick starts the download (status 0) or the update (status
 * 4) of the bound title, the only statuses it is called at. A title that is neither free nor
 * purchased goes through PurchaseHandler first; only a sample downloads without a purchase.
 */
public class AppClickListener {

    private static final String TAG = "AppClickListener";

    /**
     * Receiver of every running download by title id (main thread only).
     */
    public static HashMap<String, DownloadReceiver> receiverMap = new HashMap<>();

    private final Context mContext;
    private final BookView bookView;

    public AppClickListener(Context context, BookView bookView) {
        this.mContext = context;
        this.bookView = bookView;
    }

    /**
     * @param code 16711681 (download or update) in every call
     */
    public void onClick(View v, int code, boolean sampleRequested) {
        TitleObject titleObject = bookView.getTitleObject();
        String titleId = titleObject.getTitleID();
        Utils.Logd(TAG, "onClick " + titleId + " status " + titleObject.getDownloadStatus() + " sample " + sampleRequested);
        if (receiverMap.containsKey(titleId)) {
            return;
        }
        if (!sampleRequested && needsPurchase(titleObject)) {
            new PurchaseHandler((PapyrusBaseLibraryActivity) mContext, bookView, bookView.getBookViewListener()).purchaseItem(false);
            return;
        }
        startDownload(titleObject, sampleRequested);
    }

    /**
     * A title must be bought unless it is free or the server or store says it was.
     */
    private static boolean needsPurchase(TitleObject titleObject) {
        return !titleObject.isFreeTitle() && titleObject.getTitlePurchaseState() != PurchaseStates.PURCHASED;
    }

    private void startDownload(TitleObject titleObject, boolean sample) {
        DownloadReceiver receiver = new DownloadReceiver(titleObject, bookView, bookView.getBookViewListener());
        receiverMap.put(titleObject.getTitleID(), receiver);
        new DownloadFileAsync(mContext, titleObject, sample, receiver).start();
    }

    /**
     * Receives one download's progress and statuses and passes them to the BookView it was
     * started from (while it still shows that title) and to a BookViewListener, which a screen
     * may re-point to itself with setBookViewListener.
     */
    public static class DownloadReceiver implements DownloadFileAsync.FileDownloadListener {

        private final TitleObject titleObject;
        BookView bookView;
        private BookView.BookViewListener bookViewListener;

        DownloadReceiver(TitleObject titleObject, BookView bookView, BookView.BookViewListener listener) {
            this.titleObject = titleObject;
            this.bookView = bookView;
            this.bookViewListener = listener;
        }

        public void setBookViewListener(BookView.BookViewListener listener) {
            this.bookViewListener = listener;
        }

        BookView.BookViewListener getBookViewListener() {
            return bookViewListener;
        }

        @Override
        public TitleObject getCurrentFileObject() {
            return titleObject;
        }

        /**
         * The cover the download was started from while it still shows this title and is not
         * already reached through the listener; null otherwise.
         */
        private BookView boundView() {
            if (bookView != null && bookView.getTitleObject() != null
                    && titleObject.getTitleID().equals(bookView.getTitleObject().getTitleID())
                    && (bookViewListener == null || bookView.getBookViewListener() != bookViewListener)) {
                return bookView;
            }
            return null;
        }

        @Override
        public void onDownloadProgress(int progress) {
            BookView view = boundView();
            if (view != null) {
                view.setProgress(progress);
            }
            if (bookViewListener != null) {
                bookViewListener.onUpdateProgress(progress);
            }
        }

        /**
         * The listener's screen redraws its cover (and through it its buttons) for the status.
         */
        @Override
        public void onDownloadStatusChanged(int status) {
            BookView view = boundView();
            if (view != null) {
                view.getTitleObject().setDownloadStatus(status);
                if (status == 1 || status == 5) {
                    view.setProgress(titleObject.getProgress());
                }
                view.updateUI(status, false, false);
            }
            if (bookViewListener != null) {
                if (status == 1 || status == 5) {
                    bookViewListener.onUpdateProgress(titleObject.getProgress());
                }
                bookViewListener.onUpdateUI(status);
            }
        }

        @Override
        public void onDownloadFinished(int status) {
            receiverMap.remove(titleObject.getTitleID());
            if (status == 2 && bookView != null && bookView.getTitleObject() != null
                    && titleObject.getTitleID().equals(bookView.getTitleObject().getTitleID())) {
                bookView.setZipstatus(titleObject.getZipStatus());
            }
            onDownloadStatusChanged(status);
        }
    }
}
