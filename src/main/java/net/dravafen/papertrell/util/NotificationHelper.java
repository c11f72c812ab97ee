package net.dravafen.papertrell.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Download notifications. mapProgress holds the progress (0-100) of every running download by
 * title id. Both it and the posted notifications are only changed on the main thread.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "downloads";

    public static HashMap<String, Integer> mapProgress = new HashMap<>();

    /**
     * Ids of the notifications posted by this helper, so clearAllNotifications leaves others.
     */
    private static final Set<Integer> postedIds = new HashSet<>();

    private final Context mContext;
    private final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        mContext = context.getApplicationContext();
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads",
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Shows or refreshes the notification of one download: a progress bar while downloading, an
     * indeterminate bar while unzipping.
     */
    public void showProgress(String titleId, String titleName, int progress, boolean unzipping) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(titleName)
                .setContentText(unzipping ? "Unzipping..." : "Downloading " + progress + "%")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, unzipping);
        int id = titleId.hashCode();
        postedIds.add(id);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Removes the notification of one download.
     */
    public void cancel(String titleId) {
        int id = titleId.hashCode();
        postedIds.remove(id);
        notificationManager.cancel(id);
    }

    /**
     * Cancels every download notification.
     */
    public void clearAllNotifications() {
        for (Integer id : postedIds) {
            notificationManager.cancel(id);
        }
        postedIds.clear();
    }
}
