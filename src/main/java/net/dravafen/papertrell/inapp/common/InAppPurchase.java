package net.dravafen.papertrell.inapp.common;

import android.app.Activity;
import android.content.Intent;

import net.dravafen.papertrell.stubs.billing.BillingStandIn;
import net.dravafen.papertrell.utils.Utils;

/**
 * The app's access to the store's in-app billing. Purchases and ownership queries go to the
 * billing service (here its stand-in under stubs/billing).
 */
public class InAppPurchase {

    private static final String TAG = "InAppPurchase";
    private static InAppPurchase instance;

    /**
     * Answer of a purchase flow.
     */
    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean paid);
    }

    private InAppPurchase() {
    }

    public static synchronized InAppPurchase getInstance() {
        if (instance == null) {
            instance = new InAppPurchase();
        }
        return instance;
    }

    /**
     * True when the store reports the product as owned.
     */
    public boolean isPurchased(String productId) {
        return BillingStandIn.isPurchased(productId);
    }

    /**
     * Starts the store's purchase flow; the listener hears the answer on the main thread.
     */
    public void purchase(Activity activity, String productId, final PurchaseListener listener) {
        Utils.Logd(TAG, "purchase " + productId);
        BillingStandIn.launchPurchaseFlow(activity, productId, new BillingStandIn.PurchaseResultListener() {
            @Override
            public void onPurchaseResult(String id, boolean paid) {
                Utils.Logd(TAG, "purchase result " + id + " paid=" + paid);
                listener.onPurchaseFinished(id, paid);
            }
        });
    }

    /**
     * Activity results of the billing flow. The billing service answers through the purchase
     * listener, so no result is handled here.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.Logd(TAG, "handleActivityResult " + requestCode + " " + resultCode);
    }

    /**
     * Called when a purchase screen resumes; the ownership answers are read fresh from the
     * billing service on every query, so nothing is cached to refresh.
     */
    public void onResumeInApp() {
        Utils.Logd(TAG, "onResumeInApp");
    }
}
