// Stand-in for com.flurry.android.marketing.messaging.FlurryMessagingListener of the Flurry
// Marketing (push messaging) SDK, which no package registry serves. The callbacks the app
// implements.
package com.flurry.android.marketing.messaging;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;

public interface FlurryMessagingListener {

    /**
     * A message arrived; true when the app shows it itself.
     */
    boolean onNotificationReceived(FlurryMessage message);

    /**
     * The user tapped the message's notification; true when the app handled it.
     */
    boolean onNotificationClicked(FlurryMessage message);

    void onNotificationCancelled(FlurryMessage message);

    void onTokenRefresh(String token);

    void onNonFlurryNotificationReceived(Object message);
}
