/*
 * Drives the MA10 timer and alarm screens and the QZ01 quiz, with its result page, through
 * Robolectric, from title content copied into the app's base directory. Every test first opens a
 * title from a shelf screen, which yields the start-up component's intent, and then builds that
 * component activity from it. Taps on MA10 rows send intents to Ma10IntentService; runService
 * hands them to one shared service controller, and alarmsFor reads the scheduled alarms back by
 * reminder id. The stub server runs for each test, and the static running-timer map is cleared
 * afterwards so one test's timers cannot leak into the next.
 */
package net.dravafen.papertrell;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.SupportActivity;
import net.dravafen.papertrell.components.microapp.MA10;
import net.dravafen.papertrell.components.microapp.MA10Adapter;
import net.dravafen.papertrell.components.microapp.MA10AddNew;
import net.dravafen.papertrell.components.microapp.Ma10IntentService;
import net.dravafen.papertrell.components.quiz.QZ01;
import net.dravafen.papertrell.components.quiz.QuizResult;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.NavigateToComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MA10 timers and alarms, QZ01 quiz and its result page, opened from installed title content.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until runService first sees an intent; later calls reuse this controller, as one
     * running service would, and a test that destroys it must set it back to null.
     */
    private ServiceController<Ma10IntentService> service;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
        // mapRunningTimer is static and outlives the activity and service, so it is cleared to
        // keep the next test from seeing this test's timers.
        Ma10IntentService.mapRunningTimer.clear();
    }

    /** Copies a content folder of the server data to PAPYRUS_BASE_DIRECTORY/<titleId>/ as the app's unzip does. */
    static void install(String folder, String titleId) throws Exception {
        // The source folder defaults to stubs/server/data unless the stubserver.data property
        // points elsewhere.
        Path from = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"), "content", folder);
        Path to = Paths.get(PapyrusConst.PAPYRUS_BASE_DIRECTORY, titleId);
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits a directory before its contents, so each folder exists before the
            // files copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                // The relative path is rebuilt under the title folder: for quizdemo,
                // content/quizdemo/quiz/result.html becomes <base>/1031/quiz/result.html, the base
                // URL the quiz test expects.
                Path target = to.resolve(from.relativize(p).toString());
                // Existing files are replaced, so installing the same title a second time within a
                // test works.
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    void cancelAllAlarms() {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Each scheduled alarm is cancelled by its PendingIntent, leaving nothing armed, the way a
        // reboot leaves it.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms())
            manager.cancel(alarm.operation);
    }

    /** Opens an installed title from a shelf screen and returns the start-up component's intent. */
    static Intent openTitle(String folder, String titleId) throws Exception {
        // The shelf activity is built first, because openTitle needs a running activity to start
        // the title from.
        SupportActivity shelf = Robolectric.buildActivity(SupportActivity.class).setup().get();
        install(folder, titleId);
        NavigateToComponent.getInstance().openTitle(shelf, titleId);
        // getNextStartedActivity removes the intent from the shadow's queue, and the assert fails
        // the test if opening the title started nothing.
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    static void frame() {
        // Advances the main looper's clock by 20 ms and runs whatever falls due in that span, so
        // posted UI updates and list layout can happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Hands every intent MA10 sent to its service over to one running service, as Android would. */
    void runService() {
        Intent intent;
        // The loop drains every queued service intent: the first one builds and creates the
        // service, and each one, the first included, is then delivered through startCommand.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(Ma10IntentService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        frame();
    }

    static MA10Adapter adapter(MA10 ma10) {
        // Returns null until MA10 has loaded its list and set the adapter, which is the condition
        // openMa10 waits for.
        return (MA10Adapter) ((ListView) ma10.findViewById(R.id.lvContent)).getAdapter();
    }

    static View row(MA10 ma10, String id) {
        // A frame is run first so the ListView has laid out its rows after the last change.
        frame();
        ListView list = ma10.findViewById(R.id.lvContent);
        int position = adapter(ma10).getPositionById(id);
        // A ListView only holds child views for visible rows, so the adapter position is shifted
        // by the first visible position, e.g. position 2 with first visible 0 gives child 2; an id
        // that is not in the adapter gives null.
        return position < 0 ? null : list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String caption(MA10 ma10, String id) {
        // Throws a NullPointerException if the id has no visible row.
        return ((TextView) row(ma10, id).findViewById(R.id.tvSubCaption)).getText().toString();
    }

    static void tap(MA10 ma10, String id, int viewId) {
        row(ma10, id).findViewById(viewId).performClick();
        frame();
    }

    static MA10 openMa10() throws Exception {
        // The ma10demo content is installed as title 1001, and its start-up component must be
        // MA10.
        Intent intent = openTitle("ma10demo", "1001");
        assertEquals(MA10.class.getName(), intent.getComponent().getClassName());
        MA10 ma10 = Robolectric.buildActivity(MA10.class, intent).setup().get();
        AppTestSupport.waitUntil("MA10 list", () -> adapter(ma10) != null);
        frame();
        return ma10;
    }

    /** Alarms scheduled for an MA10 reminder id: their trigger times. */
    List<Long> alarmsFor(String id) {
        List<Long> times = new ArrayList<>();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            Uri data = shadowOf(alarm.operation).getSavedIntent().getData();
            if (data != null && data.toString().equals("ma10alarm://reminder/" + id))
                times.add(alarm.getTriggerAtMs());
        }
        return times;
    }

    /**
     * Unlike settle or idleFor, this lets wall-clock time pass as well, running a frame every 20
     * ms along the way.
     */
    static void waitRealTime(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            frame();
            Thread.sleep(20);
        }
    }

    /** Reminders from the opening link and MA10AddNew; a timer starts, counts, pauses, resumes, finishes, resets, is deleted. */
    @Test
    public void timersRunThroughTheirLifecycle() throws Exception {
        MA10 ma10 = openMa10();
        TextView header = ma10.findViewById(R.id.tvTitle);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Study Timer", header.getText().toString());
        // The start-up link added two timers and an alarm.
        MA10Adapter items = adapter(ma10);
        assertEquals(3, items.getCount());
        // Before it is started, the first demo timer shows its full 30 seconds.
        assertEquals("00:00:30", caption(ma10, "demo-timer-1"));

        // Start, count.
        tap(ma10, "demo-timer-1", R.id.btnStart);
        runService();
        assertEquals(View.VISIBLE, row(ma10, "demo-timer-1").findViewById(R.id.btnPause).getVisibility());
        assertEquals(1, alarmsFor("demo-timer-1").size());
        // Both clocks are moved, real time by 1.1 s and the looper by 1 s, so the caption must
        // have dropped below 30 s into the 10–29 s range.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        frame();
        String counted = caption(ma10, "demo-timer-1");
        assertTrue(counted, counted.matches("00:00:[12]\\d"));

        // Pause: the remaining time is kept and the timer's alarm cancelled; resume goes on from there.
        tap(ma10, "demo-timer-1", R.id.btnPause);
        runService();
        assertEquals(View.VISIBLE, row(ma10, "demo-timer-1").findViewById(R.id.btnResume).getVisibility());
        assertTrue(alarmsFor("demo-timer-1").isEmpty());
        long left = items.getItem(items.getPositionById("demo-timer-1")).getTimeRemaining();
        // The remaining time is in milliseconds: between 10 and 29 seconds.
        assertTrue("paused with " + left, left > 10000 && left < 29000);
        tap(ma10, "demo-timer-1", R.id.btnResume);
        runService();
        assertEquals(View.VISIBLE, row(ma10, "demo-timer-1").findViewById(R.id.btnPause).getVisibility());
        assertEquals(1, alarmsFor("demo-timer-1").size());
        // Reset while running cancels the timer's alarm.
        tap(ma10, "demo-timer-1", R.id.btnReset);
        runService();
        assertTrue(alarmsFor("demo-timer-1").isEmpty());

        // A 2-second timer added through MA10AddNew runs to its end and is reset.
        ma10.findViewById(R.id.btnAddNew).performClick();
        Intent addIntent = shadowOf(ma10).getNextStartedActivity();
        assertEquals(MA10AddNew.class.getName(), addIntent.getComponent().getClassName());
        MA10AddNew add = Robolectric.buildActivity(MA10AddNew.class, addIntent).setup().get();
        View root = add.getWindow().getDecorView();
        ((EditText) find(root, EditText.class, 0)).setText("Tea");
        ((NumberPicker) find(root, NumberPicker.class, 2)).setValue(2);
        findText(root, add.getString(R.string.comp_save)).performClick();
        assertTrue(add.isFinishing());
        // The add screen's result code and intent are delivered to MA10 as its activity result,
        // which is how the new row reaches the list.
        shadowOf(ma10).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        frame();
        String tea = null;
        // The new row's id is not known in advance, so it is found by its title.
        for (int i = 0; i < items.getCount(); i++)
            if ("Tea".equals(items.getItem(i).getTimerReminderTitle()))
                tea = items.getItem(i).getId();
        assertNotNull(tea);
        assertEquals("00:00:02", caption(ma10, tea));
        tap(ma10, tea, R.id.btnStart);
        runService();
        // 2.1 s of real time covers the 2-second timer, and the extra looper second runs the
        // callbacks that mark it finished.
        waitRealTime(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, items.getItem(items.getPositionById(tea)).getStatus());
        assertEquals("00:00:00", caption(ma10, tea));
        tap(ma10, tea, R.id.btnReset);
        runService();
        assertEquals("00:00:02", caption(ma10, tea));
        assertEquals(View.VISIBLE, row(ma10, tea).findViewById(R.id.btnStart).getVisibility());

        // Delete asks first; "Yes" removes the row.
        tap(ma10, tea, R.id.btnDelete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete 'Tea'?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
        assertEquals(-1, items.getPositionById(tea));

        // A restored instance closes at once; an instance without properties opens on timers.
        assertTrue(Robolectric.buildActivity(MA10.class, ma10.getIntent()).create(new Bundle()).destroy().get().isFinishing());
        Intent bare = openTitle("ma10demo", "1001");
        // This must happen after openTitle has set the current component data and before MA10 is
        // built, so that MA10 reads a component with no properties.
        Files.write(Paths.get(PapyrusConst.CURRENT_COMPONENT_DATA.getXmlFilePath()), "<sections component=\"MA10\"/>".getBytes());
        MA10 plain = Robolectric.buildActivity(MA10.class, bare).setup().get();
        AppTestSupport.waitUntil("MA10 list", () -> adapter(plain) != null);
        assertEquals(View.VISIBLE, plain.findViewById(MA10.BTN_ALARM_ID).getVisibility());
    }

    /** An alarm switches off and on through AlarmManager, a row's link opens its component, a reboot re-arms. */
    @Test
    public void alarmsLinksAndReboot() throws Exception {
        MA10 ma10 = openMa10();
        Calendar due = Calendar.getInstance();
        // Calendar.set leaves the millisecond field at its current value, so the trigger times are
        // compared in whole seconds.
        due.set(2030, Calendar.DECEMBER, 31, 9, 0, 0);
        // Opening the list resumes running timers only: the enabled alarm keeps its own time.
        runService();
        assertFalse(Ma10IntentService.mapRunningTimer.containsKey("demo-alarm-1"));
        List<Long> armed = alarmsFor("demo-alarm-1");
        assertEquals(1, armed.size());
        assertEquals(due.getTimeInMillis() / 1000, armed.get(0) / 1000);
        // The keyboard moves the list's selection off the alarm's row; its ON toggle still turns it off.
        ((ListView) ma10.findViewById(R.id.lvContent)).requestFocus();
        frame();
        // The list gets focus first, or the D-pad key would not move its selection.
        ma10.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        tap(ma10, "demo-alarm-1", R.id.btnStop);
        assertTrue(alarmsFor("demo-alarm-1").isEmpty());
        // A second tap turns the alarm back on, so the alarm tab below starts with it ON.
        tap(ma10, "demo-alarm-1", R.id.btnStop);

        ma10.findViewById(MA10.BTN_ALARM_ID).performClick();
        frame();
        assertEquals(1, adapter(ma10).getCount());
        Button toggle = row(ma10, "demo-alarm-1").findViewById(R.id.btnStop);
        assertEquals("ON", toggle.getText().toString());
        toggle.performClick();
        frame();
        assertEquals("OFF", toggle.getText().toString());
        assertTrue(alarmsFor("demo-alarm-1").isEmpty());
        toggle.performClick();
        frame();
        assertEquals("ON", toggle.getText().toString());
        assertEquals(1, alarmsFor("demo-alarm-1").size());

        // The alarm's link (quiz-demo-1) opens the quiz.
        tap(ma10, "demo-alarm-1", R.id.rlItemContainer);
        // The link may open asynchronously; peek leaves the intent queued so the next line can
        // read it.
        AppTestSupport.waitUntil("quiz opened", () -> shadowOf(ma10).peekNextStartedActivity() != null);
        assertEquals(QZ01.class.getName(), shadowOf(ma10).getNextStartedActivity().getComponent().getClassName());

        // A running timer and the alarm are re-armed after a reboot.
        ma10.findViewById(MA10.BTN_TIMER_ID).performClick();
        tap(ma10, "demo-timer-2", R.id.btnStart);
        runService();
        // A reboot drops every system alarm.
        cancelAllAlarms();
        assertTrue(alarmsFor("demo-alarm-1").isEmpty());
        // The broadcast is limited to this package, and the idle runs the boot receiver, which
        // re-arms the alarms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The re-armed alarm must carry the same trigger time as before the reboot.
        assertEquals(armed, alarmsFor("demo-alarm-1"));
        List<Long> timer = alarmsFor("demo-timer-2");
        assertEquals(1, timer.size());
        long inFive = System.currentTimeMillis() + 5 * 60 * 1000;
        assertTrue(Math.abs(timer.get(0) - inFive) < 60000);
        // demo-timer-1 was never started in this test, so the reboot must not arm it.
        assertFalse(alarmsFor("demo-timer-1").size() > 0);

        // Switched off, the alarm stays off after a reboot and after reopening the title.
        ma10.findViewById(MA10.BTN_ALARM_ID).performClick();
        tap(ma10, "demo-alarm-1", R.id.btnStop);
        cancelAllAlarms();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarmsFor("demo-alarm-1").isEmpty());
        // Reopened with the service gone and a minute left, the running timer is armed for that minute.
        service.destroy();
        service = null;
        // EndTime is stored as a millisecond string; setting it to now plus 60 s fixes what the
        // reopened list should arm.
        new DBProcessor(app, 1).executeDBManagement("update 'MA10_ma10demo1' set EndTime=? where Id=?",
                new Object[]{String.valueOf(System.currentTimeMillis() + 60000), "demo-timer-2"});
        openMa10();
        runService();
        assertTrue(alarmsFor("demo-alarm-1").isEmpty());
        timer = alarmsFor("demo-timer-2");
        assertEquals(1, timer.size());
        assertTrue(Math.abs(timer.get(0) - System.currentTimeMillis() - 60000) < 5000);

        // A link opens the alarm tab and adds an "Alarm" titled with % and +; the switched-off alarm stays off.
        String json = "[{'id':'a2','papertrellInternalLink':'','time':'08:00:00','title':'Stretch 100% + rest','type':'Alarm','date':'31/12/2031','startNow':'false'}]";
        // The JSON is URI-encoded, so the % and + in the title arrive literally, which the caption
        // assertion below confirms.
        NavigateToComponent.getInstance().navigateToComponent(ma10, "ma10-demo-1?remindertype=alarm&method=addreminder&parameters=" + Uri.encode(json), false, null);
        MA10 linked = Robolectric.buildActivity(MA10.class, shadowOf(ma10).getNextStartedActivity()).setup().get();
        AppTestSupport.waitUntil("MA10 list", () -> adapter(linked) != null);
        assertEquals("Stretch 100% + rest", ((TextView) row(linked, "a2").findViewById(R.id.tvCaption)).getText().toString());
        assertEquals(1, alarmsFor("a2").size());
        assertTrue(alarmsFor("demo-alarm-1").isEmpty());
    }

    /** QZ01 asks its three questions; QuizResult shows "2 out of 3", the time and the graded HTML. */
    @Test
    public void quizAsksAndGradesResult() throws Exception {
        Intent intent = openTitle("quizdemo", "1031");
        assertEquals(QZ01.class.getName(), intent.getComponent().getClassName());
        QZ01 quiz = Robolectric.buildActivity(QZ01.class, intent).setup().get();
        View root = quiz.getWindow().getDecorView();
        assertNotNull(findText(root, "What is the chemical symbol for water?"));
        // Only Venus is a wrong answer, giving the 2 out of 3 score checked later.
        answer(quiz, "H2O");
        assertNotNull(findText(root, "Which planet is closest to the Sun?"));
        answer(quiz, "Venus");
        assertNotNull(findText(root, "What force keeps the planets in orbit?"));
        // The clock is moved 75 s before the last answer, and 75 s shows as 01:15 in the time
        // taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
        answer(quiz, "Gravity");
        assertTrue(quiz.isFinishing());

        Intent resultIntent = shadowOf(quiz).getNextStartedActivity();
        assertEquals(QuizResult.class.getName(), resultIntent.getComponent().getClassName());
        QuizResult result = Robolectric.buildActivity(QuizResult.class, resultIntent).setup().get();
        assertEquals("2 out of 3", ((TextView) result.findViewById(R.id.txtScore)).getText().toString());
        assertEquals("Time taken: 01:15", ((TextView) result.findViewById(R.id.txtTimer)).getText().toString());

        WebView page = result.findViewById(R.id.wvResults);
        String base = shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertEquals("file://" + new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, "1031/quiz/result.html").getPath(), base);
        assertTrue(html.contains("function showResults()"));
        // The 17 characters skipped are the length of jsonQuizResults=", and the JSON runs to the
        // closing quote before ;var scorebg and is then URL-decoded.
        String json = Uri.decode(html.substring(html.indexOf("jsonQuizResults=\"") + 17, html.indexOf("\";var scorebg")));
        assertTrue(json, json.contains("\"noOfCorrectAnswers\":2"));
        // Two of three right is expected as 66, the fraction dropped, which falls in the 50–79
        // grade band checked next.
        assertTrue(json, json.contains("\"totalScore\":66"));
        assertTrue(json, json.contains("{\"GradeStartPercent\":50,\"GradeImage\":\"grade_mid.svg\",\"GradeEndPercent\":79}"));
        assertTrue(json, json.contains("\"UserAnswer\":\"Venus\""));
        // The page is transparent: its text must contrast with the screen behind it.
        Matcher text = Pattern.compile("body \\{[^}]*color: (#\\w{6})").matcher(html);
        assertTrue(text.find());
        int screen = ((ColorDrawable) result.findViewById(R.id.llContainer).getBackground()).getColor();
        // Luminance runs from 0 to 1, so a difference above 0.5 means the text and the screen
        // color are far apart.
        assertTrue(Math.abs(Color.luminance(Color.parseColor(text.group(1))) - Color.luminance(screen)) > 0.5f);

        // All three right score 100.
        QZ01.userSelectedList.get(1).isCorrect = true;
        Robolectric.buildActivity(QuizResult.class, resultIntent).setup();
        assertEquals(100, QZ01.jsonCurrentQuizData.getJSONObject("Quiz").getInt("totalScore"));
    }

    static void answer(QZ01 quiz, String option) {
        View root = quiz.getWindow().getDecorView();
        ((RadioButton) findText(root, option)).setChecked(true);
        // RadioButton extends Button, which is why find skips radio buttons when asked for the
        // last button, the one that moves to the next question.
        Button next = (Button) find(root, Button.class, -1);
        next.performClick();
    }

    /** The index-th view of the class in the tree (-1: the last that is no RadioButton). */
    static View find(View root, Class<?> type, int index) {
        // collect visits views depth-first with parents first, so the indices follow the view
        // tree's order; an index past the end throws.
        List<View> found = new ArrayList<>();
        collect(root, type, found);
        if (index < 0) {
            for (int i = found.size() - 1; i >= 0; i--)
                if (!(found.get(i) instanceof RadioButton))
                    return found.get(i);
            return null;
        }
        return found.get(index);
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    static View findText(View root, String text) {
        List<View> all = new ArrayList<>();
        collect(root, TextView.class, all);
        // The first TextView in tree order whose text equals the given string is returned, or null
        // if none does; buttons count, as they extend TextView.
        for (View v : all)
            if (text.contentEquals(((TextView) v).getText()))
                return v;
        return null;
    }
}
