// Stand-in for the app store's in-app billing service (purchase flow and owned-purchases query).
// It answers every purchase and every "is it bought?" with unpaid. It has no setter: only test
// code switches the flag to paid.
package net.dravafen.papertrell.stubs.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class BillingStandIn {

    /**
     * Result of a purchase flow, delivered on the main thread.
     */
    public interface PurchaseResultListener {
        void onPurchaseResult(String productId, boolean paid);
    }

    private static volatile boolean paid = false;

    private BillingStandIn() {
    }

    /**
     * Whether the store reports the product as owned.
     */
    public static boolean isPurchased(String productId) {
        return paid;
    }

    /**
     * Runs the store's purchase flow for the product; the answer arrives later on the main
     * thread, as the store's would.
     */
    public static void launchPurchaseFlow(Activity activity, final String productId, final PurchaseResultListener listener) {
        final boolean result = paid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(productId, result);
            }
        });
    }
}
