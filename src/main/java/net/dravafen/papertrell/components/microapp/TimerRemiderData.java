package net.dravafen.papertrell.components.microapp;

import android.content.Context;

/**
 * One timer or alarm row of an MA10 table (see MA10 for the columns) plus the in-memory paused
 * flag and the alarm helpers for a running timer. StartTime and EventIdentifier are not kept:
 * nothing reads them.
 */
public class TimerRemiderData {

    private String id;
    private String title;
    private String interval;
    private String endTime;
    private String type;
    private String papertrellInternalLink;
    private int status;
    private long timeRemaining;
    private boolean paused;

    public TimerRemiderData(String id, String title, String interval, String startTime, String endTime, String type,
                            String papertrellInternalLink, String eventIdentifier, int status, long timeRemaining) {
        this.id = id;
        this.title = title;
        this.interval = interval;
        this.endTime = endTime;
        this.type = type;
        this.papertrellInternalLink = papertrellInternalLink;
        this.status = status;
        this.timeRemaining = timeRemaining;
    }

    public String getId() {
        return id;
    }

    public String getTimerReminderTitle() {
        return title;
    }

    public String getTimerReminderInterval() {
        return interval;
    }

    /** Epoch millis as text. */
    public String getEndTime() {
        return endTime;
    }

    public String getType() {
        return type;
    }

    public String getPapertrellInternalLink() {
        return papertrellInternalLink;
    }

    /** 0 idle or paused, 1 running timer or enabled alarm, 2 finished. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Milliseconds left of a paused timer; 0 when it never ran. */
    public long getTimeRemaining() {
        return timeRemaining;
    }

    public void setTimeRemaining(long timeRemaining) {
        this.timeRemaining = timeRemaining;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** MA10 copies MA10AddNew's last alarm date here on every timer event; nothing reads it. */
    public void setAlarmDate(String alarmDate) {
    }

    /** As setAlarmDate, for the alarm time. */
    public void setAlarmTime(String alarmTime) {
    }

    /**
     * Schedules the reminder of a running timer to go off millisFromNow from now.
     */
    public void setTimerAlarm(boolean flag, String id, long millisFromNow, Context context, String title, String interval, String type) {
        MA10AddNew.setOrStopAlarm(flag, context, id, System.currentTimeMillis() + millisFromNow, title, interval, type, false);
    }

    /**
     * Cancels the timer's scheduled reminder.
     */
    public void stopTimerAlarm(String id, Context context) {
        MA10AddNew.setOrStopAlarm(false, context, id, 0, "", "", "", true);
    }
}
