/*
 * Handles a fired MA10 reminder in two steps, in order: showReminder posts a high-priority
 * notification, then an app-only broadcast tells any open MA10 that the reminder went off. The
 * notification id is the hash of the reminder id, so a reminder that fires again replaces its
 * earlier notification instead of adding a second one. The title, type and interval extras only
 * shape the notification text.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Receives the AlarmManager alarms that MA10AddNew.setOrStopAlarm schedules (an alarm's time or
 * the end of a running timer): shows the reminder as a notification and tells an open MA10 with
 * event 6 on "net.dravafen.papertrell.timer.receiver".
 */
public class MA10AlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_ALARM = "net.dravafen.papertrell.ma10.ALARM";
    /**
     * Comes after Ma10IntentService's events 1 to 5 on the same action, so a listener can tell an
     * alarm's end apart from the timer service's own events.
     */
    static final int EVENT_ALARM_FINISHED = 6;
    private static final String CHANNEL_ID = "ma10_reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("id");
        String title = intent.getStringExtra("title");
        String type = intent.getStringExtra("type");
        String interval = intent.getStringExtra("interval");
        Log.v("MA10AlarmReceiver", "reminder " + id + " type " + type);

        showReminder(context, id, title, type, interval);

        Intent event = new Intent(Ma10IntentService.ACTION_TIMER_EVENT);
        // Restricting the broadcast to this package keeps it from reaching other apps.
        event.setPackage(context.getPackageName());
        event.putExtra("id", id);
        event.putExtra("eventtype", EVENT_ALARM_FINISHED);
        context.sendBroadcast(event);
    }

    private void showReminder(Context context, String id, String title, String type, String interval) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating a channel that already exists
        // with the same id does nothing, so repeating this on each alarm is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.comp_ma10_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // Calling equalsIgnoreCase on the constant makes a null type count as an alarm.
        boolean isTimer = MA10.TYPE_TIMER.equalsIgnoreCase(type);
        String heading = (title != null && title.length() > 0) ? title
                : context.getString(isTimer ? R.string.lbl_timer : R.string.lbl_alarm);
        // An alarm reads as the alarm label plus a space and the interval. With a null interval it
        // is the label alone.
        String text = isTimer ? context.getString(R.string.comp_ma10_timer_finished)
                : context.getString(R.string.lbl_alarm) + (interval != null ? " " + interval : "");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_launcher)
                .setContentTitle(heading)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        // Can be null, and then the notification has no tap action and is only dismissed.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes all reminders share one PendingIntent.
            // FLAG_IMMUTABLE is required from API 31.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id.hashCode(), builder.build());
    }
}
