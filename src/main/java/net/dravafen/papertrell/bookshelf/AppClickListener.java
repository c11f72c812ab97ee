package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.view.View;

import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.purchase.PurchaseHandler;
import net.dravafen.papertrell.purchase.PurchaseStates;
import net.dravafen.papertrell.util.DownloadFileAsync;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.utils.NavigateToComponent;
import net.dravafen.papertrell.utils.Utils;

/**
 * Download/open handler of one BookView. onClick with ACTION_DOWNLOAD starts the download (status
 * 0) or the update (status 4) of the bound title, opens it when it is downloaded (status 2) and
 * cancels a running download or update (status 1 or 5). A title that is neither free nor
 * purchased goes through PurchaseHandler first; only a sample downloads without a purchase.
 */
public class AppClickListener {

    private static final String TAG = "AppClickListener";
    public static final int ACTION_DOWNLOAD = 16711681;

    /**
     * Receiver of every running download by title id (main thread only).
     */
    public static HashMap<String, DownloadReceiver> receiverMap = new HashMap<>();

    private final Context mContext;
    private final BookView bookView;
    private final boolean openAfterDownload;

    /**
     * @param openAfterDownload open the title once its download has finished
     */
    public AppClickListener(Context context, BookView bookView, boolean openAfterDownload) {
        this.mContext = context;
        this.bookView = bookView;
        this.openAfterDownload = openAfterDownload;
    }

    public void onClick(View v, int code, boolean sampleRequested) {
        TitleObject titleObject = bookView.getTitleObject();
        if (code != ACTION_DOWNLOAD || titleObject == null) {
            return;
        }
        String titleId = titleObject.getTitleID();
        Utils.Logd(TAG, "onClick " + titleId + " status " + titleObject.getDownloadStatus() + " sample " + sampleRequested);
        switch (titleObject.getDownloadStatus()) {
            case 0:
            case 4:
                if (receiverMap.containsKey(titleId)) {
                    return;
                }
                if (!sampleRequested && needsPurchase(titleObject)) {
                    if (mContext instanceof PapyrusBaseLibraryActivity) {
                        new PurchaseHandler((PapyrusBaseLibraryActivity) mContext, bookView, bookView.getBookViewListener()).purchaseItem(false);
                    } else if (bookView.getBookViewListener() != null) {
                        bookView.getBookViewListener().onCancelPurchase();
                    }
                    return;
                }
                startDownload(titleObject, sampleRequested);
                break;
            case 2:
                NavigateToComponent.getInstance().openTitle(mContext, titleId);
                break;
            case 1:
            case 5:
                DownloadFileAsync task = DownloadService.getDownloadingFiles().get(titleId);
                if (task != null) {
                    task.cancelDownload();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A title must be bought unless it is free or the server or store says it was.
     */
    private static boolean needsPurchase(TitleObject titleObject) {
        return !titleObject.isFreeTitle() && titleObject.getTitlePurchaseState() != PurchaseStates.PURCHASED;
    }

    private void startDownload(TitleObject titleObject, boolean sample) {
        DownloadReceiver receiver = new DownloadReceiver(titleObject, bookView, bookView.getBookViewListener(), openAfterDownload ? mContext : null);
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
        private final Context openContext;

        DownloadReceiver(TitleObject titleObject, BookView bookView, BookView.BookViewListener listener, Context openContext) {
            this.titleObject = titleObject;
            this.bookView = bookView;
            this.bookViewListener = listener;
            this.openContext = openContext;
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
            if (status == 2 && openContext != null) {
                NavigateToComponent.getInstance().openTitle(openContext, titleObject.getTitleID());
            }
        }
    }
}
