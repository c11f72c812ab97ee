/*
 * Sets up Flurry analytics and, when a sender id is given, Flurry push messaging with this object
 * as the messaging listener. One lazily created instance is shared through getInstance. initFlurry
 * stores the context that the click and token callbacks later use, so it must run before them. A
 * tapped notification first opens the home shelf and then opens the deeplink from its app data, if
 * present. Refreshed tokens are passed to Flurry and saved.
 */
package net.dravafen.papertrell.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.flurry.android.marketing.FlurryMarketingModule;
import com.flurry.android.marketing.FlurryMarketingOptions;
import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.flurry.android.marketing.messaging.FlurryMessagingListener;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.Utils;

public class FlurryHandler implements FlurryMessagingListener {

    private static FlurryHandler flurryHandler;
    private Context mContext;

    public static FlurryHandler getInstance() {
        if (flurryHandler == null)
            flurryHandler = new FlurryHandler();

        return flurryHandler;
    }

    /**
     * An empty or null sender id builds the agent without the marketing module, so no push
     * messaging is set up. The API key comes from the flurry_id string resource.
     */
    public void initFlurry(final Context ctx, final String senderId) {
        mContext = ctx;
        if (!TextUtils.isEmpty(senderId))
            new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .withModule(getMarketingModule(ctx, senderId))
                    .build(ctx, ctx.getString(R.string.flurry_id));
        else
            new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .build(ctx, ctx.getString(R.string.flurry_id));
    }

    public void setToken(String token) {
        FlurryMessaging.setToken(token);
    }

    private FlurryMarketingModule getMarketingModule(Context context, String senderId) {
        // Registers this object for messaging callbacks; notifications use the app's channel id
        // and launcher icon.
        FlurryMarketingOptions options =
                new FlurryMarketingOptions.Builder()
                        .setupMessagingWithManualIntegration(senderId)
                        .withDefaultNotificationChannelId(PapyrusConst.PUSH_NOTIF_CHANNEL_ID)
                        .withDefaultNotificationIconResourceId(R.drawable.icon_launcher)
                        .withFlurryMessagingListener(this)
                        .build();

        return new FlurryMarketingModule(options);
    }


    public void showNotification(Context ctx, FlurryMessage message) {
        // Null messages are ignored.
        if (message != null) {
            Utils.Logd("GCM", "Notification Received: " + message.toString());
            FlurryMessaging.showNotification(ctx, message);
        }
    }

    @Override
    public boolean onNotificationReceived(FlurryMessage flurryMessage) {
        // Returning false leaves the message to Flurry's default handling.
        return false;
    }

    @Override
    public boolean onNotificationClicked(FlurryMessage flurryMessage) {
        // Home is always opened first, so a deeplink opens over it; true is returned only when a
        // non-empty deeplink was processed.
        CustomWebClient.getInstance().processUrl(mContext, "papertrell://navigatetoshelf/home", null, null);

        if (flurryMessage.getAppData() != null && flurryMessage.getAppData().containsKey("deeplink")) {
            String link = flurryMessage.getAppData().get("deeplink");
            if (!TextUtils.isEmpty(link)) {
                CustomWebClient.getInstance().processUrl(mContext, link, null, null);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onNotificationCancelled(FlurryMessage flurryMessage) {

    }

    @Override
    public void onNonFlurryNotificationReceived(Object o) {
    }

    @Override
    public void onTokenRefresh(String refreshedToken) {
        // Passes the new token to Flurry and stores it using the context set in initFlurry.
        setToken(refreshedToken);
        Utils.storeFirebaseToken(mContext, refreshedToken);
    }
}
