// Stand-in for com.flurry.android.marketing.messaging.notification.FlurryMessage of the Flurry
// Marketing (push messaging) SDK, which no package registry serves. A received push message:
// title, body and the custom app data (e.g. "deeplink"). FlurryMessaging builds them from a push
// message's data.
package com.flurry.android.marketing.messaging.notification;

import java.util.HashMap;

public class FlurryMessage {

    private final String title;
    private final String body;
    private final HashMap<String, String> appData;

    public FlurryMessage(String title, String body, HashMap<String, String> appData) {
        this.title = title;
        this.body = body;
        this.appData = appData;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public HashMap<String, String> getAppData() {
        return appData;
    }
}
