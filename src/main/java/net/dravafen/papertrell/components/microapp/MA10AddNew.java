/*
 * Builds an add form in code for either an alarm (date and 24-hour time pickers) or a timer (hour,
 * minute and second pickers), chosen once from the launch extra. Saving checks the input,
 * URL-encodes the title and inserts a row with a time-based id. For an alarm it also schedules the
 * system alarm through setOrStopAlarm, and then it finishes with RESULT_OK. The database helper
 * opened in onCreate is closed in onDestroy. The static date and time of the last saved alarm are
 * shared with other code through their getters.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

import net.dravafen.papertrell.baselibrary.DBProcessor;

/**
 * Add screen for one MA10 timer or alarm of the table MA10.MA10_TABLE_NAME. Extra:
 * "selectedTabValue" (1 timer, 2 alarm). Saves the row and returns RESULT_OK.
 * Also schedules and cancels the system alarms of MA10 reminders (setOrStopAlarm).
 */
public class MA10AddNew extends Activity {

    private static final String TAG = "MA10AddNew";
    /**
     * These are static, so the values outlive this screen and each alarm save overwrites them;
     * they stay empty until the first alarm is saved in the process.
     */
    private static String alarmDate = "";
    private static String alarmTime = "";

    private boolean isAlarm;
    private EditText etTitle;
    private NumberPicker npHours, npMinutes, npSeconds;
    private DatePicker dpDate;
    private TimePicker tpTime;
    private DBProcessor dbProcessor;

    /** dd/MM/yyyy of the alarm last saved here. */
    public static String getAlarmDate() {
        return alarmDate;
    }

    /** HH:mm:ss of the alarm last saved here. */
    public static String getAlarmTime() {
        return alarmTime;
    }

    /**
     * With stop false, schedules the reminder id to go off at timeInMillis (absolute) when that is
     * still ahead; with stop true, cancels it. The first argument is not used.
     */
    public static void setOrStopAlarm(boolean flag, Context context, String id, long timeInMillis, String title,
                                      String interval, String type, boolean stop) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MA10AlarmReceiver.class);
        intent.setAction(MA10AlarmReceiver.ACTION_ALARM);
        // The data URI makes each reminder id a distinct intent, so all ids can share request code
        // 0 without their PendingIntents replacing each other; cancelling works because it
        // rebuilds the same URI from the id.
        intent.setData(Uri.parse("ma10alarm://reminder/" + Uri.encode(String.valueOf(id))));
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("interval", interval);
        intent.putExtra("type", type);
        // FLAG_UPDATE_CURRENT lets a reschedule of the same id replace the extras of its existing
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (stop) {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent as well drops the system's record of it, not only the
            // scheduled alarm.
            pendingIntent.cancel();
            Log.v(TAG, "reminder cancelled " + id);
            return;
        }
        // Times already past are dropped silently, so no reminder fires late.
        if (timeInMillis <= System.currentTimeMillis())
            return;
        // set is not an exact variant, so the system may deliver the alarm somewhat later to batch
        // wakeups; RTC_WAKEUP wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        Log.v(TAG, "reminder set " + id + " at " + timeInMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any value other than the alarm button id, including a missing extra, gives the timer
        // form.
        isAlarm = getIntent().getIntExtra("selectedTabValue", MA10.BTN_TIMER_ID) == MA10.BTN_ALARM_ID;
        dbProcessor = new DBProcessor(this, 1);
        buildUI();
    }

    @Override
    protected void onDestroy() {
        dbProcessor.closeDB();
        super.onDestroy();
    }

    private void buildUI() {
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView tvHeading = new TextView(this);
        tvHeading.setTextSize(22);
        tvHeading.setText(isAlarm ? R.string.comp_ma10_new_alarm : R.string.comp_ma10_new_timer);
        root.addView(tvHeading);

        etTitle = new EditText(this);
        etTitle.setHint(R.string.comp_ma10_title_hint);
        etTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        etTitle.setSingleLine(true);
        root.addView(etTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (isAlarm) {
            dpDate = new DatePicker(this);
            root.addView(dpDate);
            tpTime = new TimePicker(this);
            tpTime.setIs24HourView(true);
            root.addView(tpTime);
        } else {
            TextView tvDuration = new TextView(this);
            tvDuration.setText(R.string.comp_ma10_duration);
            root.addView(tvDuration);
            LinearLayout llPickers = new LinearLayout(this);
            llPickers.setOrientation(LinearLayout.HORIZONTAL);
            // The upper limits are 23 hours, 59 minutes and 59 seconds, so a timer runs at most
            // 23:59:59.
            npHours = addPicker(llPickers, 23, R.string.comp_ma10_hours);
            npMinutes = addPicker(llPickers, 59, R.string.comp_ma10_minutes);
            npSeconds = addPicker(llPickers, 59, R.string.comp_ma10_seconds);
            root.addView(llPickers);
        }

        LinearLayout llButtons = new LinearLayout(this);
        llButtons.setOrientation(LinearLayout.HORIZONTAL);
        Button btnCancel = new Button(this);
        btnCancel.setText(R.string.lbl_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button btnSave = new Button(this);
        btnSave.setText(R.string.comp_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Zero width with weight 1 splits the row evenly between the two buttons.
        llButtons.addView(btnCancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        llButtons.addView(btnSave, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(llButtons);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(root);
        setContentView(scrollView);
    }

    /**
     * Each picker sits in its own labelled column of equal width and ranges from 0 to max.
     */
    private NumberPicker addPicker(LinearLayout parent, int max, int labelRes) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(this);
        label.setText(labelRes);
        column.addView(label);
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        column.addView(picker);
        parent.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void save() {
        String title = etTitle.getText().toString().trim();
        // Empty or all-space titles are refused with a toast, and the screen stays open.
        if (title.length() == 0) {
            Toast.makeText(this, R.string.comp_ma10_enter_title, Toast.LENGTH_SHORT).show();
            return;
        }
        String storedTitle;
        try {
            // MA10 URL-decodes titles when it reads the table.
            storedTitle = URLEncoder.encode(title, "utf-8");
        } catch (UnsupportedEncodingException e) {
            storedTitle = title;
        }
        String id = "ma10-" + System.currentTimeMillis();
        String table = "'" + MA10.MA10_TABLE_NAME + "'";

        if (isAlarm) {
            Calendar calendar = Calendar.getInstance();
            // DatePicker months are zero-based, as Calendar expects; seconds are fixed at 0 and
            // milliseconds are cleared below, so the alarm fires on the whole minute.
            calendar.set(dpDate.getYear(), dpDate.getMonth(), dpDate.getDayOfMonth(),
                    tpTime.getCurrentHour(), tpTime.getCurrentMinute(), 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long alarmMillis = calendar.getTimeInMillis();
            // A time not strictly in the future is refused before anything is written.
            if (alarmMillis <= System.currentTimeMillis()) {
                Toast.makeText(this, R.string.comp_ma10_alarm_past, Toast.LENGTH_SHORT).show();
                return;
            }
            // The month index gets one added for display: picking the fifth day of March (index 2)
            // gives 05/03 followed by the four-digit year.
            alarmDate = String.format(Locale.US, "%02d/%02d/%04d", dpDate.getDayOfMonth(), dpDate.getMonth() + 1, dpDate.getYear());
            alarmTime = String.format(Locale.US, "%02d:%02d:%02d", tpTime.getCurrentHour(), tpTime.getCurrentMinute(), 0);
            // In an alarm row, Interval holds the alarm's time of day, EndTime the absolute
            // milliseconds, and Status is 1.
            dbProcessor.executeDBManagement("INSERT INTO " + table + " ('Id','Title','Interval','StartTime','EndTime','Type','PapertrellInternalLink','EventIdentifier','Status','TimeRemaining') VALUES (?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{id, storedTitle, alarmTime, "0", String.valueOf(alarmMillis), MA10.TYPE_ALARM, "", "", 1, ""});
            // The alarm is scheduled with the plain title, not the encoded one stored in the
            // table.
            setOrStopAlarm(false, this, id, alarmMillis, title, alarmTime, MA10.TYPE_ALARM, false);
        } else {
            int hours = npHours.getValue(), minutes = npMinutes.getValue(), seconds = npSeconds.getValue();
            // A zero duration is refused; 1 h, 5 min, 0 s is stored as 01:05:00.
            if (hours == 0 && minutes == 0 && seconds == 0) {
                Toast.makeText(this, R.string.comp_ma10_enter_time, Toast.LENGTH_SHORT).show();
                return;
            }
            String interval = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
            // A timer row holds the duration in Interval, with EndTime "0" and Status 0, and no
            // system alarm is scheduled.
            dbProcessor.executeDBManagement("INSERT INTO " + table + " ('Id','Title','Interval','StartTime','EndTime','Type','PapertrellInternalLink','EventIdentifier','Status','TimeRemaining') VALUES (?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{id, storedTitle, interval, "0", "0", MA10.TYPE_TIMER, "", "", 0, ""});
        }
        // This is reached only when the input passed every check above; each refusal returns early
        // and leaves the screen open.
        setResult(RESULT_OK);
        finish();
    }
}
