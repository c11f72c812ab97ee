// Stand-in for com.flurry.android.marketing.messaging.FlurryMessaging of the Flurry Marketing
// (push messaging) SDK, which no package registry serves. It keeps the options the app registers
// (with the FlurryMessagingListener), turns a push message's data into a FlurryMessage and shows
// a message as an Android notification; tapping that notification reaches the listener's
// onNotificationClicked, as with the real SDK.
package com.flurry.android.marketing.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.flurry.android.marketing.FlurryMarketingOptions;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;

import java.util.HashMap;
import java.util.Map;

public final class FlurryMessaging {

    private static final String ACTION_CLICKED = "com.flurry.android.marketing.messaging.CLICKED";
    private static final String EXTRA_MESSAGE_ID = "flurryMessageId";

    private static FlurryMarketingOptions options;
    private static int nextMessageId = 1;
    private static final Map<Integer, FlurryMessage> shownMessages = new HashMap<>();
    private static BroadcastReceiver clickReceiver;

    private FlurryMessaging() {
    }

    public static synchronized void setOptions(FlurryMarketingOptions marketingOptions) {
        options = marketingOptions;
    }

    /**
     * The push token the app fetched (manual integration). The real SDK registers it with
     * Flurry's servers, which are outside the app.
     */
    public static void setToken(String pushToken) {
    }

    /**
     * The Flurry message in a push message's data: "title", "body", and the rest (e.g. "deeplink")
     * as app data.
     */
    public static FlurryMessage getFlurryMessage(Map<String, String> data) {
        HashMap<String, String> appData = new HashMap<>(data);
        return new FlurryMessage(appData.remove("title"), appData.remove("body"), appData);
    }

    /**
     * Shows the message as a notification on the channel and with the icon of the options.
     */
    public static void showNotification(Context context, FlurryMessage message) {
        Context app = context.getApplicationContext();
        registerClickReceiver(app);

        String channelId;
        int messageId;
        Notification.Builder builder;
        synchronized (FlurryMessaging.class) {
            channelId = options.getDefaultNotificationChannelId();
            messageId = nextMessageId++;
            shownMessages.put(messageId, message);
        }

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, "Messages",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(app, channelId);
        } else {
            builder = new Notification.Builder(app);
        }

        Intent clickIntent = new Intent(ACTION_CLICKED);
        clickIntent.setPackage(app.getPackageName());
        clickIntent.putExtra(EXTRA_MESSAGE_ID, messageId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getBroadcast(app, messageId, clickIntent, flags);

        builder.setSmallIcon(options.getDefaultNotificationIconResourceId())
                .setContentTitle(message.getTitle())
                .setContentText(message.getBody())
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        manager.notify(messageId, builder.build());
    }

    private static synchronized void registerClickReceiver(Context app) {
        if (clickReceiver != null)
            return;
        clickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FlurryMessage message;
                synchronized (FlurryMessaging.class) {
                    message = shownMessages.remove(intent.getIntExtra(EXTRA_MESSAGE_ID, -1));
                }
                if (message != null)
                    options.getFlurryMessagingListener().onNotificationClicked(message);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_CLICKED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            app.registerReceiver(clickReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            app.registerReceiver(clickReceiver, filter);
    }
}
