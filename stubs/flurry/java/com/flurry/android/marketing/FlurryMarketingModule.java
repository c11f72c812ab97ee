// Stand-in for com.flurry.android.marketing.FlurryMarketingModule of the Flurry Marketing
// (push messaging) SDK, which no package registry serves. Only the members the app calls.
// It implements com.flurry.android.FlurryModule, the type FlurryAgent.Builder.withModule takes,
// and com.flurry.sdk.db, the add-on interface that the real Flurry analytics 13.1.0 casts every
// registered module to (its module list accepts this class name only).
package com.flurry.android.marketing;

import android.content.Context;

import com.flurry.android.FlurryModule;
import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.flurry.sdk.db;

public class FlurryMarketingModule implements FlurryModule, db {

    /**
     * Registers the options (listener, notification channel and icon) with FlurryMessaging at
     * once, so the listener is in place when the agent is built.
     */
    public FlurryMarketingModule(FlurryMarketingOptions options) {
        FlurryMessaging.setOptions(options);
    }

    /**
     * Called by the Flurry agent when it starts its add-on modules.
     */
    @Override
    public void init(Context context) {
    }

    @Override
    public void destroy() {
    }
}
