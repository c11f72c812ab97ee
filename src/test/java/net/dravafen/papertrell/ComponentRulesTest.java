/*
 * Exercises MA10's timer rules under Robolectric: time-string conversions and countdown captions,
 * how start, pause and reset taps change a timer's row in the demo table, and what the boot
 * receiver does with running, paused and alarm entries. Taps reach the table only through
 * Ma10IntentService, so each tap is followed by runService, which feeds every started intent to
 * one service instance. rowOf then reads the row straight from the database. The static
 * running-timer map is shared across tests and is emptied after each one.
 */
package net.dravafen.papertrell;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.components.microapp.MA10;
import net.dravafen.papertrell.components.microapp.MA10Adapter;
import net.dravafen.papertrell.components.microapp.MA10BootReceiver;
import net.dravafen.papertrell.components.microapp.Ma10IntentService;
import net.dravafen.papertrell.papertrellbookshelf.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of MA10's time conversions, timer table and reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentRulesTest {

    /**
     * Table of the demo MA10 instance that rowOf and the reboot update read and write; the name is
     * spliced into SQL, so it is quoted there.
     */
    private static final String TABLE = "MA10_ma10demo1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the first started intent and kept for the rest of the test, so later commands
     * reach the same service object.
     */
    private ServiceController<Ma10IntentService> service;

    @Before
    public void setUp() throws Exception {
        // The server must be up before any test opens MA10.
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
        // mapRunningTimer is static, so timers started in one test would otherwise still be
        // present in the next.
        Ma10IntentService.mapRunningTimer.clear();
    }

    private void runService() {
        Intent intent;
        // Drains every service start the taps queued, in order; getNextStartedService removes each
        // intent it returns, so the loop ends once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(Ma10IntentService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        // Called once after the queue is empty, not once per intent.
        ComponentJobsTest.frame();
    }

    /** Status, TimeRemaining and EndTime of a row of the demo instance's table. */
    private String[] rowOf(String id) {
        DBProcessor db = new DBProcessor(app, 1);
        // The id is bound as a parameter while the table name is spliced in quoted; Status,
        // TimeRemaining and EndTime come back as strings in that order.
        Cursor c = db.executeQuery("select Status, TimeRemaining, EndTime from '" + TABLE + "' where Id=?", new String[]{id});
        // Fails the test when no row has this id, rather than returning nulls.
        assertTrue(c.moveToFirst());
        String[] row = {c.getString(0), c.getString(1), c.getString(2)};
        c.close();
        db.closeDB();
        return row;
    }

    @Test
    public void timeConversions() throws Exception {
        MA10 ma10 = ComponentJobsTest.openMa10();
        // 1 h is 3600000 ms, 30 min is 1800000 and 15 s is 15000, summing to 5415000; a two-field
        // string such as 1:30 gives 0 and raises the toast checked next.
        assertEquals(5415000L, ma10.convertTimeformatToMillis("01:30:15"));
        assertEquals(0L, ma10.convertTimeformatToMillis("1:30"));
        assertEquals("Bad Time Format", ShadowToast.getTextOfLatestToast());

        Calendar expected = Calendar.getInstance();
        expected.set(2030, Calendar.DECEMBER, 31, 9, 5, 7);
        // Compared in whole seconds, because Calendar.set leaves the current millisecond field in
        // place.
        assertEquals(expected.getTimeInMillis() / 1000, ma10.convertDateTimeFormatToMillis("31/12/2030", "09:05:07") / 1000);
        // An unreadable date rolls into the distant past, so such an alarm is never armed.
        assertTrue(ma10.convertDateTimeFormatToMillis("2030-12-31", "09:00:00") < 0);

        // 3725 s is 1 h (3600) plus 2 min (120) plus 5 s; 90000 s gives 25 hours, so hours are not
        // wrapped at 24.
        assertEquals("01:02:05", MA10Adapter.getCountdownStringValues(3725));
        assertEquals("25:00:00", MA10Adapter.getCountdownStringValues(90000));
        MA10Adapter adapter = ComponentJobsTest.adapter(ma10);
        // The eight-character value loses its last three characters, while a two-character string
        // comes back unchanged.
        assertEquals("00:05", adapter.removeLastChar("00:05:00"));
        assertEquals("ab", adapter.removeLastChar("ab"));
        // A paused timer shows its remaining milliseconds as seconds.
        adapter.getItem(adapter.getPositionById("demo-timer-2")).setTimeRemaining(90500);
        adapter.notifyDataSetChanged();
        // 90500 ms is 90 whole seconds with the half second dropped, so 1 min 30 s.
        assertEquals("00:01:30", ComponentJobsTest.caption(ma10, "demo-timer-2"));
        // A shorter list handed over is the one counted and drawn.
        adapter.notifyDatasetChanged(new java.util.ArrayList<>(adapter.arrTimerReminderDBData.subList(0, 1)));
        ComponentJobsTest.frame();
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void timerTableFollowsStartPauseAndReset() throws Exception {
        MA10 ma10 = ComponentJobsTest.openMa10();
        String[] idle = rowOf("demo-timer-1");
        // An idle timer has Status 0 and an empty TimeRemaining.
        assertEquals("0", idle[0]);
        assertEquals("", idle[1]);

        // Taken before the tap so the EndTime bounds below hold however long the service takes;
        // the timer runs for 30000 ms.
        long before = System.currentTimeMillis();
        ComponentJobsTest.tap(ma10, "demo-timer-1", R.id.btnStart);
        runService();
        String[] started = rowOf("demo-timer-1");
        assertEquals("1", started[0]);
        long end = Long.parseLong(started[2]);
        assertTrue(end >= before + 30000 && end <= System.currentTimeMillis() + 30000);

        ComponentJobsTest.tap(ma10, "demo-timer-1", R.id.btnPause);
        runService();
        String[] paused = rowOf("demo-timer-1");
        assertEquals("0", paused[0]);
        long left = Long.parseLong(paused[1]);
        // Paused, the row stores the unused part of the 30000 ms; the lower bound of 10000 allows
        // for time spent between start and pause.
        assertTrue("left " + left, left > 10000 && left <= 30000);

        ComponentJobsTest.tap(ma10, "demo-timer-1", R.id.btnReset);
        runService();
        String[] reset = rowOf("demo-timer-1");
        assertEquals("0", reset[0]);
        // Reset writes a literal 0 where the idle row had an empty value.
        assertEquals("0", reset[1]);
    }

    @Test
    public void rebootMarksExpiredTimersFinishedAndLeavesPausedOnes() throws Exception {
        MA10 ma10 = ComponentJobsTest.openMa10();
        // demo-timer-1 runs out while the device is off; demo-timer-2 is paused.
        ComponentJobsTest.tap(ma10, "demo-timer-2", R.id.btnStart);
        runService();
        ComponentJobsTest.tap(ma10, "demo-timer-2", R.id.btnPause);
        runService();
        // Marks demo-timer-1 running with an end one second in the past, as if it expired while
        // the device was off.
        new DBProcessor(app, 1).executeDBManagement("update '" + TABLE + "' set Status=1, EndTime=? where Id=?",
                new Object[]{String.valueOf(System.currentTimeMillis() - 1000), "demo-timer-1"});
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancels every alarm the earlier taps armed, so the count after the boot receiver runs
        // reflects only what it scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms())
            manager.cancel(alarm.operation);

        new MA10BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Status 2 marks the expired timer finished; the paused timer keeps 0.
        assertEquals("2", rowOf("demo-timer-1")[0]);
        assertEquals("0", rowOf("demo-timer-2")[0]);
        // Only the alarm is armed again.
        assertEquals(1, shadowOf(manager).getScheduledAlarms().size());
        // The one alarm armed again is demo-alarm-1's reminder.
        assertEquals("ma10alarm://reminder/demo-alarm-1",
                shadowOf(shadowOf(manager).getScheduledAlarms().get(0).operation).getSavedIntent().getData().toString());
    }

}
