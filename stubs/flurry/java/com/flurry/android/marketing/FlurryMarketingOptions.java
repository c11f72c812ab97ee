// Stand-in for com.flurry.android.marketing.FlurryMarketingOptions of the Flurry Marketing
// (push messaging) SDK, which no package registry serves. Only the members the app calls, plus
// the getters the stand-in FlurryMessaging reads.
package com.flurry.android.marketing;

import com.flurry.android.marketing.messaging.FlurryMessagingListener;

public class FlurryMarketingOptions {

    private final String notificationChannelId;
    private final int notificationIconResourceId;
    private final FlurryMessagingListener listener;

    private FlurryMarketingOptions(Builder builder) {
        notificationChannelId = builder.notificationChannelId;
        notificationIconResourceId = builder.notificationIconResourceId;
        listener = builder.listener;
    }

    public String getDefaultNotificationChannelId() {
        return notificationChannelId;
    }

    public int getDefaultNotificationIconResourceId() {
        return notificationIconResourceId;
    }

    public FlurryMessagingListener getFlurryMessagingListener() {
        return listener;
    }

    public static class Builder {
        private String notificationChannelId;
        private int notificationIconResourceId;
        private FlurryMessagingListener listener;

        /**
         * The app fetches the push token itself and hands it over with FlurryMessaging.setToken.
         * The sender id would register the app with the push service, which is outside the app.
         */
        public Builder setupMessagingWithManualIntegration(String senderId) {
            return this;
        }

        public Builder withDefaultNotificationChannelId(String channelId) {
            this.notificationChannelId = channelId;
            return this;
        }

        public Builder withDefaultNotificationIconResourceId(int resourceId) {
            this.notificationIconResourceId = resourceId;
            return this;
        }

        public Builder withFlurryMessagingListener(FlurryMessagingListener listener) {
            this.listener = listener;
            return this;
        }

        public FlurryMarketingOptions build() {
            return new FlurryMarketingOptions(this);
        }
    }
}
