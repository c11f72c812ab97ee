package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.purchase.PurchaseStates;

/**
 * Download/buy button of the detail screen. It shows the title's price while the title still has
 * to be bought, DOWNLOAD for free and purchased titles, and the progress state while a download,
 * update or install runs.
 */
public class BookDetailDownloadButton extends TextView {

    private TitleObject titleObject;

    public BookDetailDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the button for the title's current purchase and download state.
     */
    public void init(TitleObject titleObject) {
        this.titleObject = titleObject;
        if (showProgressState()) {
            return;
        }
        if (titleObject.getTitlePurchaseState() == PurchaseStates.COMING_SOON) {
            setText(R.string.detail_btn_coming_soon);
        } else if (titleObject.isFreeTitle() || titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
            setText(R.string.detail_btn_download);
        } else {
            setText(ProductPriceHandler.getProductPrice(getContext(), titleObject.getTitleID(), titleObject.getPrice()));
        }
    }

    /**
     * Plain download look (no price): the progress state while the title downloads, updates or
     * installs, DOWNLOAD otherwise.
     */
    public void showDownloadButton() {
        if (!showProgressState()) {
            setText(R.string.detail_btn_download);
        }
    }

    private boolean showProgressState() {
        if (titleObject == null) {
            return false;
        }
        switch (titleObject.getDownloadStatus()) {
            case 1:
                setText(R.string.detail_btn_downloading);
                return true;
            case 5:
                setText(R.string.detail_btn_updating);
                return true;
            case 3:
                setText(R.string.detail_btn_unzipping);
                return true;
            default:
                return false;
        }
    }
}
