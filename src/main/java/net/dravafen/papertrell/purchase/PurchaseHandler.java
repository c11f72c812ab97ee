package net.dravafen.papertrell.purchase;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.inapp.common.InAppPurchase;
import net.dravafen.papertrell.utils.Utils;

/**
 * Runs the purchase of the title bound to a BookView through InAppPurchase. A paid answer marks
 * the title purchased and starts its download; any other answer is reported through
 * BookViewListener.onCancelPurchase.
 */
public class PurchaseHandler {

    private static final String TAG = "PurchaseHandler";

    private final PapyrusBaseLibraryActivity activity;
    private final BookView bookView;
    private final BookView.BookViewListener listener;

    public PurchaseHandler(PapyrusBaseLibraryActivity activity, BookView bookView, BookView.BookViewListener listener) {
        this.activity = activity;
        this.bookView = bookView;
        this.listener = listener;
    }

    /**
     * Runs the purchase flow unless the store reports the title as already bought. The flag is
     * false in every call.
     */
    public void purchaseItem(boolean flag) {
        final TitleObject titleObject = bookView.getTitleObject();
        String productId = getProductId(titleObject);
        InAppPurchase inAppPurchase = InAppPurchase.getInstance();
        if (inAppPurchase.isPurchased(productId)) {
            Utils.Logd(TAG, "already owned: " + productId);
            purchased(titleObject);
            return;
        }
        inAppPurchase.purchase(activity, productId, new InAppPurchase.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String id, boolean paid) {
                if (paid) {
                    purchased(titleObject);
                } else {
                    cancelled();
                }
            }
        });
    }

    private static String getProductId(TitleObject titleObject) {
        String productId = titleObject.getProductIdentifier();
        if (productId == null || productId.length() == 0) {
            productId = titleObject.getTitleID();
        }
        return productId;
    }

    /**
     * The purchase was started from the cover's AppClickListener, which now starts the download.
     */
    private void purchased(TitleObject titleObject) {
        titleObject.setTitlePurchaseState(PurchaseStates.PURCHASED);
        listener.onPriceUpdated();
        bookView.getAppClickListener().onClick(null, 16711681, false);
    }

    private void cancelled() {
        Utils.Logd(TAG, "purchase cancelled or refused");
        listener.onCancelPurchase();
    }
}
