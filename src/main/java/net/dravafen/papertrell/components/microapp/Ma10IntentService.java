package net.dravafen.papertrell.components.microapp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.dravafen.papertrell.baselibrary.DBProcessor;

/**
 * Runs MA10 timers. Every intent carries "id" and "tableName"; then
 * - "forceStopOnly" true: stops the timer silently (its row was deleted);
 * - "isReset" true: stops the timer and reports a reset (5);
 * - "interval" (ms): starts (or resumes) the timer with that much time left (1, then 2 every
 *   second, then 3 when it reaches zero; the finished row gets Status 2);
 * - none of these: pauses the timer (4 with "timeRemainingForResume" in ms).
 * Events go out on "net.dravafen.papertrell.timer.receiver" with "id" and "eventtype" (1 started
 * + "endTimeValue" = seconds left, 2 count + "count" = seconds left as text, 3 finished,
 * 4 paused, 5 reset). The service stops itself when no timer is running.
 */
public class Ma10IntentService extends Service {

    public static final String ACTION_TIMER_EVENT = "net.dravafen.papertrell.timer.receiver";
    static final int EVENT_STARTED = 1;
    static final int EVENT_COUNT = 2;
    static final int EVENT_FINISHED = 3;
    static final int EVENT_PAUSED = 4;
    static final int EVENT_RESET = 5;
    private static final long TICK_MS = 1000;
    private static final String TAG = "Ma10IntentService";

    /** Timers running now: id -> RunningTimer. Touched on the main thread only. */
    public static HashMap<String, Object> mapRunningTimer = new HashMap<String, Object>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private static class RunningTimer {
        final long endTime;
        final String tableName;

        RunningTimer(long endTime, String tableName) {
            this.endTime = endTime;
            this.tableName = tableName;
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            for (String id : new ArrayList<String>(mapRunningTimer.keySet())) {
                RunningTimer timer = (RunningTimer) mapRunningTimer.get(id);
                long left = timer.endTime - now;
                if (left <= 0) {
                    mapRunningTimer.remove(id);
                    markFinished(timer.tableName, id);
                    sendEvent(new Intent(ACTION_TIMER_EVENT).putExtra("id", id).putExtra("eventtype", EVENT_FINISHED));
                } else {
                    sendEvent(new Intent(ACTION_TIMER_EVENT).putExtra("id", id).putExtra("eventtype", EVENT_COUNT)
                            .putExtra("count", String.valueOf(toSeconds(left))));
                }
            }
            if (mapRunningTimer.isEmpty())
                stopSelf();
            else
                handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Milliseconds left of a running timer, 0 when it is not running.
     */
    public static long getCountOf(String id) {
        RunningTimer timer = (RunningTimer) mapRunningTimer.get(id);
        if (timer == null)
            return 0;
        return Math.max(0, timer.endTime - System.currentTimeMillis());
    }

    /**
     * Formats epoch millis as dd/MM/yyyy.
     */
    public static String getDateFromMillis(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(millis));
    }

    private static long toSeconds(long millis) {
        return (millis + 999) / 1000;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleTimerIntent(intent);
        if (mapRunningTimer.isEmpty())
            stopSelf();
        return START_NOT_STICKY;
    }

    private void handleTimerIntent(Intent intent) {
        String id = intent.getStringExtra("id");
        String tableName = intent.getStringExtra("tableName");
        RunningTimer running = (RunningTimer) mapRunningTimer.remove(id);
        Log.v(TAG, "timer " + id + " extras " + intent.getExtras());

        if (intent.getBooleanExtra("forceStopOnly", false)) {
            return;
        }
        if (intent.getBooleanExtra("isReset", false)) {
            sendEvent(new Intent(ACTION_TIMER_EVENT).putExtra("id", id).putExtra("eventtype", EVENT_RESET));
            return;
        }
        if (intent.hasExtra("interval")) {
            long interval = intent.getLongExtra("interval", 0);
            handler.removeCallbacks(tick);
            mapRunningTimer.put(id, new RunningTimer(System.currentTimeMillis() + interval, tableName));
            sendEvent(new Intent(ACTION_TIMER_EVENT).putExtra("id", id).putExtra("eventtype", EVENT_STARTED)
                    .putExtra("endTimeValue", toSeconds(interval)));
            handler.postDelayed(tick, TICK_MS);
            return;
        }
        // pause
        long left = running == null ? 0 : Math.max(0, running.endTime - System.currentTimeMillis());
        sendEvent(new Intent(ACTION_TIMER_EVENT).putExtra("id", id).putExtra("eventtype", EVENT_PAUSED)
                .putExtra("timeRemainingForResume", left));
    }

    private void markFinished(String tableName, String id) {
        DBProcessor dbProcessor = new DBProcessor(this, 1);
        dbProcessor.executeDBManagement("update '" + tableName + "' set Status=?, TimeRemaining=? WHERE Id=?",
                new Object[]{2, "0", id});
        dbProcessor.closeDB();
    }

    private void sendEvent(Intent event) {
        event.setPackage(getPackageName());
        sendBroadcast(event);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        mapRunningTimer.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
