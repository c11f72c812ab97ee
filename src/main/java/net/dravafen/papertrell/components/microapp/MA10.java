/*
 * Shows timers and alarms kept in a per-instance SQLite table and lets the user start, pause,
 * reset, toggle and delete them, keeping the rows, the timer service and scheduled alarms in step.
 * onCreate registers a broadcast receiver, finds views, creates the table and saves instance
 * details to preferences, applies any add or clear command in the launch extras, then loads
 * properties and rows in the background before building the adapter. Button actions update a row,
 * then start Ma10IntentService; its broadcasts flow back through timerreceiver into the static
 * list, the adapter and the table. onDeviceReboot rebuilds that state from preferences without any
 * UI.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.NavigateToComponent;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static list and table name are shared by every instance and by the reboot path, so whichever
 * of initDB or resetAlarmOnReboot ran last decides which table the queries use.
 */
public class MA10 extends Activity {

    /**
     * Values of the launch extras' method key, compared ignoring case: addreminder inserts rows,
     * and cleardata deletes listed rows or drops the whole table.
     */
    public static final String METHOD_ADD_REMINDER = "addreminder";
    public static final String METHOD_CLEAR_REMINDER = "cleardata";
    /**
     * Set as the view ids of the two tab buttons in init, so the tab listener can switch on
     * v.getId() and selectedTabID can hold either value.
     */
    public static final int BTN_TIMER_ID = 1;
    public static final int BTN_ALARM_ID = 2;
    /**
     * Stored lower-case in the Type column and matched by bindList's filter; the reboot path
     * compares against them case-sensitively.
     */
    public static final String TYPE_TIMER = "timer";
    public static final String TYPE_ALARM = "alarm";
    /**
     * Request codes for MA10AddNew; onActivityResult rebinds for both, but only an add may create
     * the adapter through setAdapter.
     */
    private static final int UPDATE_ITEM = 2;
    private static final int ADD_NEW_ITEM = 1;
    /**
     * Backing list for the adapter and the index that button and broadcast handlers use to reach a
     * reminder; bindList clears and refills it, and as a static it is the same list for every
     * instance of this activity.
     */
    private static ArrayList<TimerRemiderData> arrTimerReminderDBData = new ArrayList<TimerRemiderData>();
    private static SharedPreferences mSharedPreferences;
    /**
     * Table name used in every query, rebuilt from the instance id by initDB and by
     * resetAlarmOnReboot.
     */
    public static String MA10_TABLE_NAME;
    /**
     * Written by the tab listener each time a tab is tapped.
     */
    public static String SELECTED_TYPE = TYPE_TIMER;
    public static String headerImage;
    public static String backgroundImage;
    public static String textAddrecords;
    SQLiteDatabase myDataBaseReboot = null;
    private String headerTitle;
    private String showHeaderTitle;
    private int headerTxtColor;
    private int btnTextColor;
    private PTextView tvHeaderTitle;
    private ImageButton btnTimer;
    private ImageButton btnAlarm;
    private LinearLayout llbtnlayout;
    private ImageView ivHeaderBG;
    private ImageView ivheaderShadow;
    private ImageView ivBG;
    private ImageButton btnAddNew;
    private ListView lvContent;
    private ProgressDialog pdDialog;
    private DBProcessor dbProcessor;
    private ComponentData componentData;
    private String reminderType;
    private String reminderTypeInternallink;
    private MA10Adapter ma10AdapterItems;
    private Context mContext;
    private GlideLib glideLib;
    private Drawable drSelector;
    /**
     * Tab that the next MA10AddNew launch opens on and the type onActivityResult rebinds; set from
     * the remindertype extra, from tab taps and by addNewTimerAlarm.
     */
    private int selectedTabID = BTN_TIMER_ID;
    /**
     * True until the first adapter is built; bindList and setAdapter use it to do the start-now
     * and resume work only once.
     */
    private boolean isBindingFirstTime = true;
    private boolean isListItemClicked = false;
    /**
     * Ids of timers added with startNow true, mapped first to their index in the JSON array and
     * then, by the first bindList, to their position in arrTimerReminderDBData, which setAdapter
     * uses to start them.
     */
    private HashMap<String, Integer> hmapStartNowIds = new HashMap<String, Integer>();
    private PTextView tvaddrecords;
    /**
     * Id of the last reminder added through parseJson; setAdapter scrolls the list to it.
     */
    private String IdFromInternalLink = "";
    private String instanceId;
    private String internalLink;
    /**
     * Extras map from the launch bundle; parseExtraData replaces it wholesale.
     */
    private HashMap<String, Object> mapExtras = new HashMap<String, Object>();
    private HashMap<String, String> mapProperties = new HashMap<String, String>();
    /**
     * Last method name from the extras; parseJson branches on it, so it must be set before
     * parseJson runs.
     */
    private String methodName;
    /**
     * Receives timer and alarm events broadcast on "net.dravafen.papertrell.timer.receiver" and
     * mirrors them into the list, the adapter and the table.
     */
    private BroadcastReceiver timerreceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {

            Log.v("onALarmFinished", "onALarmFinished_Ma10_firstLine");
            // Any exception thrown while handling an event, including from the lookups below, goes
            // to the custom log and does not escape onReceive.
            try {
                String id = intent.getStringExtra("id");
                int eventtype = intent.getIntExtra("eventtype", 0);
                // Only an id the adapter places at position 0 or above is handled; every branch
                // below reaches the entry through this same lookup.
                if (ma10AdapterItems.getPositionById(id) > -1) {

                    // Before the event is dispatched, the entry's alarm date and time are
                    // overwritten with whatever MA10AddNew's static getters return.
                    arrTimerReminderDBData.get(ma10AdapterItems.getPositionById(id)).setAlarmDate(MA10AddNew.getAlarmDate());
                    arrTimerReminderDBData.get(ma10AdapterItems.getPositionById(id)).setAlarmTime(MA10AddNew.getAlarmTime());

                    // event types: 1 started, 2 count, 3 finished, 4 paused, 5 reset, 6 alarm finished
                    switch (eventtype) {
                        case Ma10IntentService.EVENT_STARTED:
                            // EndTime in millis sent with the start event; a missing extra reads
                            // as 0.
                            long endTimeValue = intent.getLongExtra("endTimeValue", 0);


                            if (ma10AdapterItems != null) {
                                ma10AdapterItems.updateOnTimerStart(id, endTimeValue);
                            }
                            break;
                        case Ma10IntentService.EVENT_COUNT:
                            String count = intent.getStringExtra("count");
                            Utils.Logd("on timer received", "on timer received" + id + ":count:" + count);
                            if (ma10AdapterItems != null) {
                                ma10AdapterItems.updateTimerCount(id, count);
                            }
                            break;
                        case Ma10IntentService.EVENT_FINISHED:
                            if (ma10AdapterItems != null) {
                                ma10AdapterItems.updateOnTimerFinish(id);
                            }
                            // A finished timer is stored as Status 2 with nothing left, the same
                            // state resetAlarmOnReboot writes for a running timer whose end passed
                            // while the device was off.
                            String query = "update " + MA10_TABLE_NAME + " set Status='" + 2 + "',TimeRemaining='" + 0 + "' WHERE Id=" + sqlLiteral(id);

                            dbProcessor.executeDBManagement(query);

                            break;
                        // Only an entry whose type is alarm is updated, so a finish event for a
                        // timer id leaves the adapter alone.
                        case MA10AlarmReceiver.EVENT_ALARM_FINISHED:
                            Log.v("onALarmFinished", "onALarmFinished_Ma10");

                            if (ma10AdapterItems != null) {
                                Log.v("onALarmFinished111", "onALarmFinished_Ma10_inside");
                                if (arrTimerReminderDBData.get(ma10AdapterItems.getPositionById(id)).getType().equalsIgnoreCase(TYPE_ALARM)) {
                                    ma10AdapterItems.updateOnAlarmComplete(id);
                                }
                            }
                            break;
                        case Ma10IntentService.EVENT_RESET:
                            if (ma10AdapterItems != null) {
                                ma10AdapterItems.updateonTimerReset(id);
                            }
                            break;
                        case Ma10IntentService.EVENT_PAUSED:
                            // Remaining millis at the pause, written to the entry and to the row
                            // with Status 0 so BTN_RESUME can pass it to resumeTimer; for example,
                            // 180000 reported here makes a later resume run from now to now plus
                            // 180000.
                            long pausedTime = intent.getLongExtra("timeRemainingForResume", 0);
                            Log.v("on timer paused in Ma10", "on timer paused in Ma10: " + pausedTime);
                            arrTimerReminderDBData.get(ma10AdapterItems.getPositionById(id)).setTimeRemaining(pausedTime);
                            if (ma10AdapterItems != null) {
                                ma10AdapterItems.updateOnTimerPause(id, pausedTime);
                            }
                            String query_pause = "update " + MA10_TABLE_NAME + " set Status='" + 0 + "',TimeRemaining='" + pausedTime + "' WHERE Id=" + sqlLiteral(id);

                            dbProcessor.executeDBManagement(query_pause);


                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                CustomLog.writeCustomLog("MA10 timerreceiver BroadCast:- " + e.getMessage());
            }
        }
    };

    /**
     * Each getter reads the ma10InstanceId preferences written by the store methods and returns an
     * empty string if nothing was stored.
     */
    public static String getBookId(Context c) {
        return c.getSharedPreferences("ma10InstanceId", Context.MODE_PRIVATE).getString("bookId", "");
    }

    public static String getBookName(Context c) {
        // The stored name is passed through Uri.decode before it is returned.
        return Uri.decode(c.getSharedPreferences("ma10InstanceId", Context.MODE_PRIVATE).getString("bookName", ""));
    }

    public static String getFromStoredBaseDirPref(Context c) {
        return c.getSharedPreferences("ma10InstanceId", Context.MODE_PRIVATE).getString("baseDirectory", "");
    }

    public static String getInstanceId(Context c) {
        return c.getSharedPreferences("ma10InstanceId", Context.MODE_PRIVATE).getString("instanceId", "");
    }

    /**
     * Quotes a value for SQL: DatabaseUtils.sqlEscapeString wraps it in single quotes and doubles
     * any quote inside, so it's becomes 'it''s'. String.valueOf turns a null into the text null
     * first.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A recreated instance finishes at once, without a layout, receiver, table or list; only a
        // fresh launch sets the screen up.
        if (savedInstanceState != null) {
            finish();
        } else {

            setContentView(R.layout.ma10);
            mContext = this;
            Log.v("firstTime", "firstTime_onCreate");
            // The receiver is registered before any row is bound, so service broadcasts are caught
            // from the start; onDestroy unregisters it.
            IntentFilter intFilter = new IntentFilter("net.dravafen.papertrell.timer.receiver");


            registerReceiver(timerreceiver, intFilter);
            Utils.setHardWareFlags(getWindow());
            DisplayUtils.setScreenConfiguration(this);

            // The launch bundle carries the hashMapExtra map that parseExtraData reads for the
            // link, type, method and parameters.
            Bundle intentExtras = getIntent().getBundleExtra("BundleExtra");

            // Order matters: init reads the component data and sets instanceId and the views,
            // initDB needs instanceId to name and create the table, parseExtraData then writes to
            // that table, and only after that does the background task bind rows and build the
            // adapter.
            init();
            configUI();
            dbProcessor = initDB(mContext, false);
            parseExtraData(intentExtras);
            // The properties task is started through AsyncTaskExecutor.executeConcurrently with an
            // empty argument array.
            AsyncTaskExecutor.executeConcurrently(new ParsepropertiesAsync(), new Void[0]);
            initListener();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mContext is set together with the receiver's registration, which a restored instance
        // skips.
        if (mContext != null)
            unregisterReceiver(timerreceiver);
    }

    @SuppressWarnings("unchecked")
    private void parseExtraData(Bundle extras) {

        // A null bundle, or one without the map, leaves every field as it was.
        if (extras != null) {
            mapExtras = (HashMap<String, Object>) extras.getSerializable("hashMapExtra");

            if (mapExtras != null) {

                // contextKey becomes the fallback internal link for reminders that arrive without
                // one.
                if (mapExtras.containsKey("contextKey")) {
                    internalLink = mapExtras.get("contextKey").toString();


                }
                Object method = mapExtras.get("method");
                // A remindertype of timer or alarm, in any case, picks the tab; a non-empty value
                // also wins over the ReminderType property when rows are first bound.
                if (mapExtras.get("remindertype") != null) {
                    reminderTypeInternallink = (String) mapExtras.get("remindertype");
                    if (reminderTypeInternallink.equalsIgnoreCase(TYPE_TIMER)) {
                        selectedTabID = BTN_TIMER_ID;
                    } else if (reminderTypeInternallink.equalsIgnoreCase(TYPE_ALARM)) {
                        selectedTabID = BTN_ALARM_ID;


                    }
                }
                if (method != null) {
                    methodName = (String) mapExtras.get("method");

                    try {
                        // cleardata with a param array deletes just those ids through parseJson;
                        // without one, the whole table for this instance is dropped, so instance
                        // id ab-cd drops MA10_abcd. Every other method passes the parameters array
                        // to parseJson, which acts only on addreminder.
                        if (methodName.equalsIgnoreCase(METHOD_CLEAR_REMINDER)) {
                            if (mapExtras.containsKey("param")) {

                                parseJson(new JSONArray(mapExtras.get("param").toString()));

                            } else {
                                // The drop uses its own DBProcessor, opened and closed here,
                                // leaving the activity's one open.
                                DBProcessor dbProcessor = new DBProcessor(mContext, 1);

                                dbProcessor.executeDBManagement("DROP TABLE IF EXISTS MA10_" + instanceId.replace("-", ""));
                                dbProcessor.closeDB();
                            }
                        } else {
                            parseJson(new JSONArray(mapExtras.get("parameters").toString()));
                        }

                    } catch (JSONException e) {
                        // Only the array's construction throws JSONException here, so a malformed
                        // array is logged and no rows change; parseJson catches its own errors.
                        CustomLog.writeCustomLog("MA10 parseExtraData :- " + e);

                        e.printStackTrace();
                    }
                }


            }


        }


    }

    /**
     * Converts an h:m:s string to milliseconds; each part is one or more digits and the whole
     * string must match. For example, 01:02:03 gives 3600000 + 120000 + 3000 = 3723000. Anything
     * else shows a toast and returns 0, so a timer then gets an EndTime equal to its StartTime.
     */
    public long convertTimeformatToMillis(String strTime) // strTime can be in
    // hh:mm:ss
    // format

    {
        Pattern p = Pattern.compile("(\\d+):(\\d+):(\\d+)");
        Matcher m = p.matcher(strTime);
        if (m.matches()) {
            int bhr = Integer.parseInt(m.group(1));
            int bminu = Integer.parseInt(m.group(2));
            int bsec = Integer.parseInt(m.group(3));

            // Hours are multiplied as long; minutes and seconds use int arithmetic.
            long ms = bhr * 60L * 60L * 1000L + bminu * 60 * 1000 + bsec * 1000;

            System.out.println("hrs=" + bhr + " min=" + bminu + " ms=" + ms);
            return ms;

        } else {
            Utils.showToast(mContext, "Bad Time Format");
            return 0;
        }
    }

    /**
     * Every service request carries the table name, so the service can use the same table this
     * activity reads; a failed start is only logged.
     */
    private void startTimerService(Intent intent) {

        try {
            intent.putExtra("tableName", MA10_TABLE_NAME);
            startService(intent);

        } catch (Exception e) {
            CustomLog.writeCustomLog("MA10 Start Timer Service:- " + e.getMessage());

        }
    }

    /**
     * Builds an epoch time in the default time zone from a d/m/y date and an h:m:s time: the first
     * date group is the day, the second the month, the third the year. A part that does not match
     * is reported on standard output, and its fields stay 0 when passed to Calendar.set.
     */
    @SuppressWarnings("deprecation")
	public long convertDateTimeFormatToMillis(String dateStr, String time) {

        int year = 0, month = 0, day = 0, hour = 0, minutes = 0, seconds = 0;
        Pattern pDate = Pattern.compile("(\\d+)/(\\d+)/(\\d+)");
        Pattern pTime = Pattern.compile("(\\d+):(\\d+):(\\d+)");
        Matcher mDate = pDate.matcher(dateStr);
        Matcher mTime = pTime.matcher(time);
        if (mDate.matches()) {
            day = Integer.parseInt(mDate.group(1));
            month = Integer.parseInt(mDate.group(2));
            year = Integer.parseInt(mDate.group(3));

        } else {
            System.out.println("Bad Date Format");
        }

        if (mTime.matches()) {
            hour = Integer.parseInt(mTime.group(1));
            minutes = Integer.parseInt(mTime.group(2));
            seconds = Integer.parseInt(mTime.group(3));

        } else {
            System.out.println("Bad Time Format");
        }
        // getInstance starts from now and set does not touch MILLISECOND, so the result carries
        // the current millisecond, 0 to 999 past the second; month - 1 is needed because Calendar
        // months count from 0.
        Calendar now = Calendar.getInstance();
        now.set(year, month - 1, day, hour, minutes, seconds);
        return now.getTimeInMillis();
    }

    private void parseJson(JSONArray jsonAraay) {

        // Only addreminder and cleardata do anything. Each array element has its own try, so a bad
        // element is logged and the rest still run.
        if (methodName.equalsIgnoreCase(METHOD_ADD_REMINDER)) {

            for (int i = 0; i < jsonAraay.length(); i++) {
                try {
                    String query = "";
                    long timeInMillis = 0;
                    JSONObject mJSONObject = jsonAraay.getJSONObject(i);
                    // getString throws if a key is missing, so every element needs id,
                    // papertrellInternalLink, time, title, type, date and startNow, even where a
                    // field does not apply to its type.
                    String id = mJSONObject.getString("id");
                    String internalLink = mJSONObject.getString("papertrellInternalLink");
                    if ((internalLink == null || internalLink.equalsIgnoreCase(""))) {
                        if (this.internalLink != null) {
                            internalLink = this.internalLink;
                        }
                    }
                    // The link, after any fallback, is stored UTF-8 encoded; bindList and the list
                    // click decode it again.
                    String papertrellInternalLink = Encoder.utf8Encode(internalLink);
                    String interval = mJSONObject.getString("time");
                    String title = mJSONObject.getString("title");
                    String type = mJSONObject.getString("type");
                    // The title is stored URL-encoded, as MA10AddNew stores it, and the type in
                    // lower case, the form that bindList's filter and the reboot path match.

                    String alarmDate = mJSONObject.getString("date");
                    String startNow = mJSONObject.getString("startNow");

                    long endTime = 0, startTime = 0;
                    // Ends up holding the last element's id, which setAdapter scrolls to.
                    IdFromInternalLink = id;
                    if (type.equalsIgnoreCase(TYPE_TIMER)) {

                        // A start-now timer gets its window now: with time 00:05:00 and a start at
                        // T, EndTime is T + 300000, and its array index is kept so the first bind
                        // can start it. Otherwise both times stay 0. Either way the row goes in
                        // with Status 0.
                        if (startNow.equalsIgnoreCase("true")) {
                            startTime = System.currentTimeMillis();
                            long timeInMillies = convertTimeformatToMillis(interval);
                            endTime = startTime + timeInMillies;
                            hmapStartNowIds.put(id, i);

                            Utils.Logd("endTime", "endTime" + endTime + ":timeInMillis" + timeInMillies + ":startTime" + startTime);
                        } else if (startNow.equalsIgnoreCase("false")) {

                        }
                        // Columns follow the schema in initDB. Status is the only unquoted value,
                        // and EventIdentifier and TimeRemaining start empty.
                        query = "INSERT INTO '" + MA10_TABLE_NAME + "'" + " ('Id','Title','Interval','StartTime','EndTime','Type','PapertrellInternalLink','EventIdentifier','Status','TimeRemaining') VALUES " + "(" + String.format("%s,%s,%s,%s,%s,%s,%s,%s,%d,%s", new Object[]{sqlLiteral(id), sqlLiteral(Encoder.utf8Encode(title)), sqlLiteral(interval), sqlLiteral(String.valueOf(startTime)), sqlLiteral(String.valueOf(endTime)), sqlLiteral(type.toLowerCase()), sqlLiteral(papertrellInternalLink), sqlLiteral(""), 0, sqlLiteral("")}) + ")";

                    } else if (type.equalsIgnoreCase(TYPE_ALARM)) {
                        // An alarm's EndTime is its absolute date and time, and it is inserted
                        // with Status 1 and StartTime 0; timeInMillis is what setOrStopAlarm
                        // receives below.
                        timeInMillis = convertDateTimeFormatToMillis(alarmDate, interval);
                        query = "INSERT INTO '" + MA10_TABLE_NAME + "'" + " ('Id','Title','Interval','StartTime','EndTime','Type','PapertrellInternalLink','EventIdentifier','Status','TimeRemaining') VALUES " + "(" + String.format("%s,%s,%s,%s,%s,%s,%s,%s,%d,%s", new Object[]{sqlLiteral(id), sqlLiteral(Encoder.utf8Encode(title)), sqlLiteral(interval), sqlLiteral(String.valueOf(startTime)), sqlLiteral(String.valueOf(timeInMillis)), sqlLiteral(type.toLowerCase()), sqlLiteral(papertrellInternalLink), sqlLiteral(""), 1, sqlLiteral("")}) + ")";

                    }

                    // Only a row inserted here is armed, with its title; an existing id fails the
                    // INSERT. For a timer, timeInMillis is still 0 here, so nothing is armed.
                    if (dbProcessor.executeDBManagement(query))
                        MA10AddNew.setOrStopAlarm(false, mContext, id, timeInMillis, title, interval, type, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    CustomLog.writeCustomLog("MA10 parseJson:- " + e.getMessage());

                }

            }
        } else if (methodName.equalsIgnoreCase(METHOD_CLEAR_REMINDER)) {

            for (int i = 0; i < jsonAraay.length(); i++) {

                try {
                    JSONObject mJSONObject = jsonAraay.getJSONObject(i);
                    String id = mJSONObject.getString("id");

                    // Each id is deleted from the table and its alarm stopped through
                    // setOrStopAlarm's final true flag, whether or not a row existed.
                    String query = "DELETE FROM " + MA10_TABLE_NAME + " WHERE Id =" + sqlLiteral(id);
                    Utils.Logd("PARSEJSON QUERY DELETE", "PARSEJSON QUERY DELETE " + query);
                    dbProcessor.executeDBManagement(query);
                    MA10AddNew.setOrStopAlarm(false, mContext, id, 0, "", "", "", true);
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomLog.writeCustomLog("MA10 parseJson METHOD_CLEAR_REMINDER:- " + e.getMessage());

                }
            }
        }
    }

    private void init() {
        // The current component data supplies instanceId, which initDB needs to name the table, so
        // init must run first.
        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        pdDialog = Utils.getNewProgressDialog(mContext, "", false, true);
        tvHeaderTitle = (PTextView) findViewById(R.id.tvTitle);
        instanceId = componentData.getInstanceID();
        ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
        btnTimer = (ImageButton) findViewById(R.id.btnTimer);
        btnAlarm = (ImageButton) findViewById(R.id.btnAlarm);
        llbtnlayout = (LinearLayout) findViewById(R.id.llbtnlayout);
        // Color.parseColor reads #99000000 as ARGB: black at alpha 0x99, about 60 percent, behind
        // the tab buttons.
        llbtnlayout.setBackgroundColor(Color.parseColor("#99" + "000000"));
        ivBG = (ImageView) findViewById(R.id.ivBG);
        lvContent = (ListView) findViewById(R.id.lvContent);
        btnAddNew = (ImageButton) findViewById(R.id.btnAddNew);
        ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
        tvaddrecords = (PTextView) findViewById(R.id.tvemptyview);
        btnTimer.setOnClickListener(onClick);
        btnAlarm.setOnClickListener(onClick);

        // The layout ids are replaced with 1 and 2 so onClick can switch on these constants; after
        // this the buttons are no longer found by their R.id values.
        btnTimer.setId(BTN_TIMER_ID);
        btnAlarm.setId(BTN_ALARM_ID);
        // Static preferences handle used by the store methods; initDB sets it again.
        mSharedPreferences = mContext.getSharedPreferences("ma10InstanceId", Context.MODE_PRIVATE);

    }

    private void setAddNewBtnBG() {
        // The add button's image follows the brightness of the header text colour, with 130 as the
        // cut-off between the two drawables.
        if (ColorUtils.getBrightness(headerTxtColor) > 130) {
            btnAddNew.setImageDrawable(getResources().getDrawable(R.drawable.add_new_flash_card_hover));
        } else {
            btnAddNew.setImageDrawable(getResources().getDrawable(R.drawable.add_new_flash_card));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Dims a tab button without changing its layout: the selected one keeps alpha 1 and the other
     * is held at 0.5. A zero-duration animation with fill-after applies the end value at once and
     * keeps it, and clearAnimation first drops whatever the previous call left.
     */
    public void setButtonApha(View btnSettings, boolean onBtnSelect) {

        AlphaAnimation buttonClick = new AlphaAnimation(1f, 1f);
        if (onBtnSelect)
            buttonClick = new AlphaAnimation(1f, 1f);
        else
            buttonClick = new AlphaAnimation(1f, .5f);
        buttonClick.setDuration(0);
        btnSettings.clearAnimation();
        buttonClick.setFillAfter(true);
        btnSettings.startAnimation(buttonClick);
    }

    private void initListener() {

        btnAddNew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addNewTimerAlarm(null, null, false);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK rebinds; cancelling MA10AddNew leaves the list as it was.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // The type to reload comes from selectedTabID, which addNewTimerAlarm set before
                // launching.
                if (selectedTabID == BTN_TIMER_ID) {
                    reminderType = TYPE_TIMER;

                } else if (selectedTabID == BTN_ALARM_ID) {
                    reminderType = TYPE_ALARM;


                }
                if (requestCode == ADD_NEW_ITEM) {
                    try {
                        bindList(reminderType);
                        // After an add, setAdapter runs only when the list is non-empty, so the
                        // first reminder can create the adapter; an update only notifies the
                        // existing adapter.
                        if (arrTimerReminderDBData != null && arrTimerReminderDBData.size() > 0) {
                            setAdapter();

                        }
                    } catch (UnsupportedEncodingException e) {
                        CustomLog.writeCustomLog("MA10 onActivityResult :- " + e);

                        e.printStackTrace();
                    }
                    ma10AdapterItems.notifyDataSetChanged();
                } else if (requestCode == UPDATE_ITEM) {
                    try {
                        bindList(reminderType);
                    } catch (UnsupportedEncodingException e) {
                        CustomLog.writeCustomLog("MA10 UnsupportedEncodingException :- " + e);

                        e.printStackTrace();
                    }
                    ma10AdapterItems.notifyDataSetChanged();

                }
                break;
            case Activity.RESULT_CANCELED:
                break;
            default:
                break;
        }

    }

    /**
     * Opens MA10AddNew for the current type; any reminderType other than timer opens it on the
     * alarm tab. An id is passed only when editing, and the request code tells onActivityResult
     * which path to take.
     */
    private void addNewTimerAlarm(String title, String id, boolean isItemValueChange) {
        Intent addNew = new Intent(mContext, MA10AddNew.class);
        if (reminderType.equalsIgnoreCase(TYPE_TIMER)) {
            selectedTabID = BTN_TIMER_ID;
        } else {
            selectedTabID = BTN_ALARM_ID;
        }
        addNew.putExtra("selectedTabValue", selectedTabID);
        if (id != null) {
            addNew.putExtra("Id", id);
        }
        if (isItemValueChange) {
            startActivityForResult(addNew, UPDATE_ITEM);
        } else {
            startActivityForResult(addNew, ADD_NEW_ITEM);
        }

    }

    /**
     * On a normal start, the instance id, base directory, book id, book name and database path are
     * saved so onDeviceReboot can find this table later. With isOnRebootSTart true they are read
     * back instead, and the base directory becomes the stored directory plus / and the book id.
     */
    private DBProcessor initDB(Context context, boolean isOnRebootSTart) {
        mSharedPreferences = mContext.getSharedPreferences("ma10InstanceId", Context.MODE_PRIVATE);
        if (!isOnRebootSTart) {
            storeInstanceId(mContext, instanceId);
            storeBaseDirectory(mContext, PapyrusConst.PAPYRUS_BASE_DIRECTORY);
            storeBookId(mContext, PapyrusConst.CURRENT_BOOK_ID);
            storeBookName(mContext, PapyrusConst.APP_NAME);
            storeBookDbPath(mContext);

        } else {
            instanceId = getInstanceId(context);
            PapyrusConst.CURRENT_BOOK_ID = getBookId(mContext);
            PapyrusConst.PAPYRUS_BASE_DIRECTORY = getFromStoredBaseDirPref(mContext) + "/" + PapyrusConst.CURRENT_BOOK_ID;
        }
        DBProcessor dbProcessor = new DBProcessor(context, 1);

        // Every query in this class goes to this table, named MA10_ followed by the instance id
        // after TextUtils.replaceWith is applied with "-" and an empty string.
        MA10_TABLE_NAME = "MA10_" + ((instanceId != null) ? TextUtils.replaceWith(instanceId, "-", "") : "");
        Utils.Logd("ma10Table : ", "ma10Table : " + MA10_TABLE_NAME);
        // Id is the primary key, so adding an existing id fails. StartTime and EndTime hold epoch
        // millis as text and are read back with Long.parseLong. Status starts at 0; the code
        // writes 1 when a timer starts or an alarm is on, 0 when a timer is paused or reset or an
        // alarm is off, and 2 when a timer finishes.
        String query = "CREATE TABLE IF NOT EXISTS '" + MA10_TABLE_NAME + "'(" + "'Id' TEXT PRIMARY KEY NOT NULL UNIQUE," + "'Title' TEXT ," + "'Interval' TEXT," + "'StartTime' DATETIME," + "'EndTime' DATETIME," + "'Type' TEXT," + "'PapertrellInternalLink' TEXT," + "'EventIdentifier' TEXT," + "'Status' INTEGER DEFAULT 0," + "'TimeRemaining' TEXT" + ")";

        dbProcessor.executeDBManagement(query);
        // The settings table from Utils is created in the same database.
        dbProcessor.executeDBManagement(Utils.getSettingsTableQuery());

        return dbProcessor;
    }

    private void configUI() {

        // The add button and the header image take the top bar height from
        // PapyrusConst.layoutHeights.
        FrameLayout.LayoutParams lbtnAddnew = (FrameLayout.LayoutParams) btnAddNew.getLayoutParams();
        lbtnAddnew.height = PapyrusConst.layoutHeights.getTopBarHeight();
        btnAddNew.setLayoutParams(lbtnAddnew);

        FrameLayout.LayoutParams lHeaderBG = (FrameLayout.LayoutParams) ivHeaderBG.getLayoutParams();
        lHeaderBG.height = PapyrusConst.layoutHeights.getTopBarHeight();
        ivHeaderBG.setLayoutParams(lHeaderBG);

    }

    /**
     * Runs on the UI thread through onProgressUpdate, after parseProperties has filled the image
     * and header fields.
     */
    private void setUI() {

        int maxWidht;
        DisplayUtils.setCurrentScreenDimension(mContext);

        Bundle bundle = new Bundle();
        // Images get the screen width plus 50 as their maximum width, and the title gets the
        // screen width minus 150; at 1080 px these are 1130 and 930.
        maxWidht = DisplayUtils.CURRENT_DISPLAY_WIDTH;
        maxWidht = maxWidht + 50;
        bundle.putInt("maxWidth", maxWidht);
        GlideUtils glideUtils = new GlideUtils();
        glideUtils.setBackgroundImage(mContext, backgroundImage, ivBG, bundle);
        glideUtils.setHeaderImage(mContext, headerImage, ivHeaderBG, bundle);


        TextUtils.setHeaderTextProperties(tvHeaderTitle, headerTxtColor, headerTitle, DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, showHeaderTitle);
        tvaddrecords.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {


            }
        });
        tvaddrecords.setText(textAddrecords);


    }

    /**
     * A type other than timer or alarm leaves both buttons as they are.
     */
    private void setButtonStatus(String reminderType) {
        if (reminderType.equalsIgnoreCase(TYPE_TIMER)) {
            setButtonApha(btnTimer, true);
            setButtonApha(btnAlarm, false);
        } else if (reminderType.equalsIgnoreCase(TYPE_ALARM)) {
            setButtonApha(btnAlarm, true);
            setButtonApha(btnTimer, false);
        }
    }

    /**
     * On Yes, the row is deleted first; then a running timer is stopped in the service and its
     * alarm cancelled, or an alarm is unscheduled. The current type is rebound and the adapter
     * gets the new list. No does nothing.
     */
    private void showDeleteAlert(final String timerID, String title, final String type, final String interval) {
        new ShowAlert(mContext, "Do you want to delete '" + title + "'?", "Yes", "No", "", new ShowAlert.ShowAlertListener() {

            @Override
            public void onPositiveBtnClicked() {
                dbProcessor.executeDBManagement("delete from " + MA10_TABLE_NAME + " where Id=" + sqlLiteral(timerID));
                try {
                    if (type.equalsIgnoreCase(TYPE_TIMER)) {
                        // A timer not held in the service's running map has nothing to stop, so
                        // only its row is removed.
                        if (Ma10IntentService.mapRunningTimer.containsKey(timerID)) {
                            stopTimer(timerID);
                            arrTimerReminderDBData.get(ma10AdapterItems.getPositionById(timerID)).stopTimerAlarm(timerID, mContext);
                        }

                    } else if (type.equalsIgnoreCase(TYPE_ALARM)) {
                        Log.v("firstTime", "firstTime_setOrStopAlarm_onShowDeleteAlert");
                        MA10AddNew.setOrStopAlarm(false, mContext, timerID, 0, "", interval, type, true);
                    }

                    bindList(reminderType);
                } catch (UnsupportedEncodingException e) {
                    CustomLog.writeCustomLog("MA10 showDeleteAlert :- " + e);

                    e.printStackTrace();
                }
                ma10AdapterItems.notifyDatasetChanged(arrTimerReminderDBData);
            }

            @Override
            public void onNegativeBtnClicked() {

            }
        });

    }

    /**
     * Sends the id with forceStopOnly set and no interval.
     */
    private void stopTimer(String id) {

        Intent i = new Intent(mContext, Ma10IntentService.class);
        i.putExtra("id", id);
        i.putExtra("forceStopOnly", true);
        startTimerService(i);
    }

    /**
     * Starts a timer for its full interval. With interval 00:05:00 and a start at T, the row gets
     * StartTime T and EndTime T + 300000, and the service is given 300000 and the reset flag. A
     * reset writes Status 0 and clears TimeRemaining; a normal start writes Status 1.
     */
    private void startTimer(String id, String interval, boolean isReset) {
        String query;
        long startTime = System.currentTimeMillis();
        long timeInMillies = convertTimeformatToMillis(interval);
        long endTime = startTime + timeInMillies;
        if (isReset) {
            query = "update " + MA10_TABLE_NAME + " set StartTime='" + startTime + "',EndTime='" + endTime + "',Status='" + 0 + "',TimeRemaining='" + 0 + "' WHERE Id=" + sqlLiteral(id);
        } else {
            query = "update " + MA10_TABLE_NAME + " set StartTime='" + startTime + "',EndTime='" + endTime + "',Status='" + 1 + "' WHERE Id=" + sqlLiteral(id);
        }
        try {
            dbProcessor.executeDBManagement(query);
        } catch (Exception e) {
            CustomLog.writeCustomLog("MA10 startTimer :- " + e);
            myDataBaseReboot.rawQuery(query, null);

        }
        Intent i = new Intent(mContext, Ma10IntentService.class);
        i.putExtra("id", id);
        i.putExtra("isReset", isReset);
        i.putExtra("interval", timeInMillies);
        startTimerService(i);

    }

    /**
     * Restarts the window now with the given millis left, so 180000 at time T gives StartTime T,
     * EndTime T + 180000 and Status 1. setAdapter also uses this for timers found running, passing
     * the time left to their stored EndTime.
     */
    private void resumeTimer(String id, long extraPauseTime) {
        String query;
        long startTime = System.currentTimeMillis();
        long endTime = startTime + extraPauseTime;
        query = "update " + MA10_TABLE_NAME + " set StartTime='" + startTime + "',EndTime='" + endTime + "',Status='" + 1 + "' WHERE Id=" + sqlLiteral(id);
        try {
            dbProcessor.executeDBManagement(query);
        } catch (Exception e) {
            CustomLog.writeCustomLog("MA10 resumeTimer :- " + e);
            myDataBaseReboot.rawQuery(query, null);

        }
        Intent i = new Intent(mContext, Ma10IntentService.class);
        i.putExtra("id", id);
        i.putExtra("interval", extraPauseTime);
        startTimerService(i);

    }

    /**
     * Sends only the id, with no interval or flags; the remaining time is stored when an
     * EVENT_PAUSED broadcast reaches timerreceiver.
     */
    private void pauseTimer(String id) {

        Intent i = new Intent(mContext, Ma10IntentService.class);
        i.putExtra("id", id);
        startTimerService(i);
    }

    /**
     * Handles a row button given its view and one of the MA10Adapter button constants. The view's
     * tag is the row position; the id found there is mapped back through the adapter to
     * positionByID, and the interval and time left are read before any Runnable runs.
     */
    public void buttonClicked(View v, int typeOfButton) {

        final int position = (Integer) v.getTag();
        final String timerID = arrTimerReminderDBData.get(position).getId();
        final int positionByID = ma10AdapterItems.getPositionById(timerID);

        final String remainingInterval = arrTimerReminderDBData.get(positionByID).getTimerReminderInterval();
        final long timeRemaining = arrTimerReminderDBData.get(positionByID).getTimeRemaining();

        Log.v("TIMER", "START   ");
        Log.v("TIMER", "Position : " + position);
        Log.v("TIMER", "Timer ID : " + timerID);
        Log.v("TIMER", "Position by Timer ID : " + positionByID);
        Log.v("TIMER", "Remaining Interval : " + remainingInterval);
        Log.v("TIMER", "Time Remaining : " + timeRemaining);
        Log.v("TIMER", "END");


        // button types: 1 start, 2 resume, 3 pause, 4 reset, 5 delete, 6 toggle on, 7 toggle off, 8 list item click
        switch (typeOfButton) {

            case MA10Adapter.BTN_START:

                // Timer actions are posted to the UI thread, and each checks that the entry is a
                // timer, so these buttons do nothing on an alarm row.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (arrTimerReminderDBData.get(positionByID).getType().equalsIgnoreCase(MA10.TYPE_TIMER)) {
                            startTimer(timerID, remainingInterval, false);
                        }
                    }
                });
                break;


            case MA10Adapter.BTN_RESUME:
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (arrTimerReminderDBData.get(positionByID).getType().equalsIgnoreCase(MA10.TYPE_TIMER)) {
                            resumeTimer(timerID, timeRemaining);
                        }
                    }
                });
                break;


            case MA10Adapter.BTN_PAUSE:
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (arrTimerReminderDBData.get(positionByID).getType().equalsIgnoreCase(MA10.TYPE_TIMER)) {
                            pauseTimer(timerID);
                        }
                    }
                });
                break;


            case MA10Adapter.BTN_RESET:
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                if (arrTimerReminderDBData.get(positionByID).getType().equalsIgnoreCase(MA10.TYPE_TIMER)) {
                    // The entry is cleared in memory before startTimer writes the reset row, so
                    // the list shows nothing left without a rebind.
                    arrTimerReminderDBData.get(position).setStatus(0);
                    arrTimerReminderDBData.get(position).setTimeRemaining(0);
                    startTimer(timerID, remainingInterval, true);
                }
                    }
                });
                break;

            case MA10Adapter.BTN_DELETE:
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                showDeleteAlert(timerID, arrTimerReminderDBData.get(position).getTimerReminderTitle(), arrTimerReminderDBData.get(position).getType(), arrTimerReminderDBData.get(position).getTimerReminderInterval());
                    }
                });
                break;

            case MA10Adapter.TOGGLE_ON:

                // EndTime is parsed once up front; text that is not a number throws here, before
                // the row or the entry changes.
                Long.parseLong(arrTimerReminderDBData.get(positionByID).getEndTime());
                if (arrTimerReminderDBData.get(positionByID).getType().equalsIgnoreCase(TYPE_ALARM)) {

                    String query = "update " + MA10_TABLE_NAME + " set Status='" + 1 + "',TimeRemaining='" + 0 + "' WHERE Id=" + sqlLiteral(arrTimerReminderDBData.get(positionByID).getId());

                        dbProcessor.executeDBManagement(query);
                    arrTimerReminderDBData.get(positionByID).setStatus(1);
                    Log.v("firstTime", "firstTime_setOrStopAlarm_onToggleON");
                    // An alarm whose EndTime has passed is switched on in the table and the list
                    // but is not scheduled.
                    if (Long.parseLong(arrTimerReminderDBData.get(positionByID).getEndTime()) < System.currentTimeMillis()) {

                        return;
                    }
                    MA10AddNew.setOrStopAlarm(false, mContext, timerID, Long.parseLong(arrTimerReminderDBData.get(positionByID).getEndTime()), arrTimerReminderDBData.get(positionByID).getTimerReminderTitle(), arrTimerReminderDBData.get(positionByID).getTimerReminderInterval(), arrTimerReminderDBData.get(positionByID).getType(), false);

                }

                break;

            case MA10Adapter.TOGGLE_OFF:
                if (arrTimerReminderDBData.get(positionByID).getType().equalsIgnoreCase(TYPE_ALARM)) {

                    String query = "update " + MA10_TABLE_NAME + " set Status='" + 0 + "',TimeRemaining='" + 0 + "' WHERE Id=" + sqlLiteral(arrTimerReminderDBData.get(positionByID).getId());

                        dbProcessor.executeDBManagement(query);
                    arrTimerReminderDBData.get(position).setStatus(0);
                    Log.v("OFF", "OFF_insideToggle_OFF");
                    // Switching off cancels the alarm through the final true flag, whatever its
                    // EndTime.
                    MA10AddNew.setOrStopAlarm(false, mContext, timerID, 0, arrTimerReminderDBData.get(positionByID).getTimerReminderTitle(), arrTimerReminderDBData.get(positionByID).getTimerReminderInterval(), arrTimerReminderDBData.get(positionByID).getType(), true);

                }
                break;
            // A decoded link starting with papertrell goes to CustomWebClient. Any other goes to
            // NavigateToComponentAsynch, on the thread-pool executor when
            // Utils.doExecuteOnExecutor returns true.
            case MA10Adapter.BTN_LIST_VIEW:
                isListItemClicked = true;
                String papertrellInternalLink = arrTimerReminderDBData.get(position).getPapertrellInternalLink();
                if (papertrellInternalLink != null) {
                    try {
                        papertrellInternalLink = URLDecoder.decode(papertrellInternalLink, "utf-8");
                        if (papertrellInternalLink.startsWith("papertrell")) {
                            CustomWebClient.getInstance().processUrl(mContext, papertrellInternalLink, null, null);

                        } else {
                            if (Utils.doExecuteOnExecutor()) new NavigateToComponentAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, papertrellInternalLink);
                            else new NavigateToComponentAsynch().execute(papertrellInternalLink);
                        }


                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Builds the adapter once and afterwards only notifies it. The first build also does one-off
     * work: it starts startNow timers, schedules every enabled alarm when on the alarm tab, and
     * resumes timers that were running.
     */
    private void setAdapter() {
        Log.v("firstTime", "firstTime_onsetadapter");


        if (ma10AdapterItems == null) {

            if (isBindingFirstTime) {
                // Start-now timers are found by the list positions bindList stored, so the list
                // must be bound before this first call.
                for (Map.Entry<String, Integer> entry : hmapStartNowIds.entrySet()) {
                    int pos = entry.getValue();
                    startTimer(arrTimerReminderDBData.get(pos).getId(), arrTimerReminderDBData.get(pos).getTimerReminderInterval(), false);
                }
                if (reminderType.equalsIgnoreCase(TYPE_ALARM)) {
                    Log.v("arraySize", "arraySize " + arrTimerReminderDBData.size());
                    if (arrTimerReminderDBData.size() > 0) {
                        TimerRemiderData timerReminderData = arrTimerReminderDBData.get(arrTimerReminderDBData.size() - 1);
                        Log.v("firstTime", "firstTime_onbindingfirst_setadapter_onSetOrStopAlarm");
                        for (TimerRemiderData arrTimerReminderDB : arrTimerReminderDBData) {
                            // Only enabled alarms (Status 1); setOrStopAlarm skips past ones.
                            if (arrTimerReminderDB.getStatus() == 1)
                                MA10AddNew.setOrStopAlarm(false, mContext, arrTimerReminderDB.getId(), Long.parseLong(arrTimerReminderDB.getEndTime()), arrTimerReminderDB.getTimerReminderTitle(), arrTimerReminderDB.getTimerReminderInterval(), arrTimerReminderDB.getType(), false);
                        }

                    }
                }
                // Resumes each timer with Status 1 and a future EndTime that the service is not
                // already running, using the time left. For example, an EndTime 45000 ms ahead
                // resumes with 45000. Alarms are left to their own schedule.
                for (TimerRemiderData timerReminderData : arrTimerReminderDBData) {
                    if (timerReminderData.getType().equalsIgnoreCase(TYPE_TIMER) && timerReminderData.getStatus() == 1 && Long.parseLong(timerReminderData.getEndTime()) > System.currentTimeMillis()) {
                        if (!Ma10IntentService.mapRunningTimer.containsKey(timerReminderData.getId())) {
                            long endTime = Long.parseLong(timerReminderData.getEndTime());
                            long currentTime = System.currentTimeMillis();
                            long extraPauseTime = endTime - currentTime;
                            resumeTimer(timerReminderData.getId(), extraPauseTime);

                        }
                    }
                }


                isBindingFirstTime = false;
            }
            // The adapter is given the static list itself, so later rebinds only need a notify.
            ma10AdapterItems = new MA10Adapter(mContext, R.layout.ma10_table_item, arrTimerReminderDBData, btnTextColor, "#ffffff", MA10.this, lvContent);
            lvContent.setAdapter(ma10AdapterItems);
            if (IdFromInternalLink != null) {
                // scroll the list to the item named by the internal link
                lvContent.setSelection(ma10AdapterItems.getPositionById(IdFromInternalLink));

                Log.v("posFromInternalLink", "posFromInternalLink " + IdFromInternalLink + " : " + ma10AdapterItems.getPositionById(IdFromInternalLink));
            }

        } else {
            Log.v("firstTime", "firstTime_onsetadapter_else");
            ma10AdapterItems.notifyDatasetChanged(arrTimerReminderDBData);
        }
        // An empty list shows the placeholder text; a non-empty one hides it and shows both tab
        // buttons.
        if (arrTimerReminderDBData != null && arrTimerReminderDBData.size() < 1) {


            tvaddrecords.setText("Nothing here yet... Add new!");
            tvaddrecords.setVisibility(View.VISIBLE);


        } else {
            btnAlarm.setVisibility(View.VISIBLE);
            btnTimer.setVisibility(View.VISIBLE);
            tvaddrecords.setVisibility(View.GONE);
        }


    }

    /**
     * Reloads the static list from the table, filtered to one type matched in lower case, or every
     * row when the type is null or empty; the type is also kept as the current reminderType. Runs
     * both on ParsepropertiesAsync's background thread and on the UI thread.
     */
    private void bindList(String reminderType) throws UnsupportedEncodingException {
        Log.v("firstTime", "firstTime_onBindList");

        Cursor ma10Cursor = null;
        String query = "";
        if (reminderType != null && !reminderType.equals("")) {
            query = "select * from '" + MA10_TABLE_NAME + "' where Type= " + sqlLiteral(reminderType.toLowerCase());
        } else {

            query = "select * from '" + MA10_TABLE_NAME + "'";


        }
        this.reminderType = reminderType;


        ma10Cursor = dbProcessor.executeQuery(query);

        // Cleared before the cursor is read, so a null cursor or an empty result leaves an empty
        // list.
        arrTimerReminderDBData.clear();
        if (ma10Cursor != null && ma10Cursor.moveToFirst()) {
            do {
                String timerReminderId = ma10Cursor.getString(ma10Cursor.getColumnIndex("Id"));
                // Titles are stored URL-encoded and decoded here once.
                String timerReminderTitle = URLDecoder.decode(ma10Cursor.getString(ma10Cursor.getColumnIndex("Title")), "utf-8");
                String timerReminderInterval = ma10Cursor.getString(ma10Cursor.getColumnIndex("Interval"));
                String timerReminderStartTime = ma10Cursor.getString(ma10Cursor.getColumnIndex("StartTime"));
                String timerReminderEndTime = ma10Cursor.getString(ma10Cursor.getColumnIndex("EndTime"));
                String timerReminderType = ma10Cursor.getString(ma10Cursor.getColumnIndex("Type"));
                String timerReminderEventIdentifier = ma10Cursor.getString(ma10Cursor.getColumnIndex("EventIdentifier"));
                String papertrellInternalLink = ma10Cursor.getString(ma10Cursor.getColumnIndex("PapertrellInternalLink"));
                int status = ma10Cursor.getInt(ma10Cursor.getColumnIndex("Status"));

                // timers marked to start now are only started if not already running
                if (isBindingFirstTime && hmapStartNowIds.containsKey(timerReminderId)) {
                    // On the first bind, a start-now timer whose Status is already non-zero is
                    // dropped so it is not started again; otherwise its value becomes its position
                    // in the list, which is the list size before this row is added.
                    if (status != 0) {
                        hmapStartNowIds.remove(timerReminderId);

                    } else {
                        hmapStartNowIds.put(timerReminderId, arrTimerReminderDBData.size());

                    }
                }

                String StrTimeRemaining = ma10Cursor.getString(ma10Cursor.getColumnIndex("TimeRemaining"));

                long timeRemaining = 0;

                // parseJson inserts an empty TimeRemaining, which does not parse and becomes 0; a
                // value such as 180000 written on a pause is read as is.
                try {
                    timeRemaining = Long.parseLong(StrTimeRemaining);
                } catch (Exception e) {
                    CustomLog.writeCustomLog("MA10 bindList :- " + e);

                    timeRemaining = 0;
                }

                // Links are decoded once here; a null column stays null.
                if (papertrellInternalLink != null) {
                    try {
                        papertrellInternalLink = URLDecoder.decode(papertrellInternalLink, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        CustomLog.writeCustomLog("MA10 bindList :- " + e);
                        e.printStackTrace();
                    }
                }
                TimerRemiderData timerReminderData = new TimerRemiderData(timerReminderId, timerReminderTitle, timerReminderInterval,
                        timerReminderStartTime, timerReminderEndTime, timerReminderType, papertrellInternalLink, timerReminderEventIdentifier, status, timeRemaining);

                arrTimerReminderDBData.add(timerReminderData);


            } while (ma10Cursor.moveToNext());
            ma10Cursor.close();

        } else if (ma10Cursor != null) {
            ma10Cursor.close();
        }

    }

    /**
     * Takes the first property map of the component. Missing keys fall back: header text empty,
     * header colour and background #ffffff, header image from HomeComponentProperties,
     * ReminderType empty. With no properties at all, the fields keep their earlier values, so
     * reminderType stays null on a fresh launch until onPostExecute sets timer.
     */
    private void parseProperties() {


        ArrayList<HashMap<String, String>> arrHashMap = DataProcessor.parseProperties("/sections/section[@name='ComponentProperties']/properties", componentData);
        if (arrHashMap != null && arrHashMap.size() > 0) {
            mapProperties = arrHashMap.get(0);

            try {
                btnTextColor = TextUtils.parseStringToColor(mapProperties.get("ButtonTextColor"), "#ffffff");

            } catch (Exception e) {
                btnTextColor = 16777215;
            }
            headerTitle = Utils.getKeyValue(mapProperties, "HeaderText", "");
            String showHeaderText = Utils.getKeyValue(mapProperties, "ShowHeaderText", "");
            // ShowHeaderText of visible or true, in any case, becomes the string true; anything
            // else, including a missing key, becomes false.
            showHeaderTitle = String.valueOf(showHeaderText.equalsIgnoreCase("visible") || showHeaderText.equalsIgnoreCase("true"));
            headerTxtColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapProperties, "HeaderTextColor", "#ffffff"), "#ffffff");
            headerImage = Utils.getKeyValue(mapProperties, "HeaderBackground", HomeComponentProperties.getInstance().getHeaderImagePath());
            backgroundImage = Utils.getKeyValue(mapProperties, "BgImage", "#ffffff");
            reminderType = Utils.getKeyValue(mapProperties, "ReminderType", "");
            drSelector = ColorUtils.getLVSelector(mContext, Utils.getKeyValue(mapProperties, "SelectedItemColor", "#44bbbbbb"));

        }


    }

    /**
     * Each store method writes to the ma10InstanceId preferences through the static handle set in
     * init or initDB and commits synchronously.
     */
    public void storeInstanceId(Context context, String InstanceId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("instanceId", InstanceId);
        editor.commit();
    }

    public void storeBaseDirectory(Context context, String baseDir) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("baseDirectory", baseDir);
        editor.commit();
    }

    public void storeBookId(Context context, String bookId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("bookId", bookId);
        editor.commit();
    }

    private void storeBookName(Context context, String bookName) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("bookName", bookName);
        editor.commit();

    }

    /**
     * Records this instance against the absolute path of the book's PapertrellExtras.sqlite in the
     * separate ma10DbPath preferences, which onDeviceReboot walks. The path is the key, so a later
     * instance with the same path replaces the earlier one.
     */
    private void storeBookDbPath(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ma10DbPath", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String dbFilePath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID + "/" + "PapertrellExtras.sqlite";
        editor.putString(new File(dbFilePath).getAbsolutePath(), instanceId);

        editor.commit();
    }

    /**
     * Restores the book globals and instance id from preferences, then calls resetAlarmOnReboot
     * once for each stored database path and its instance id. It does not rely on onCreate having
     * run, since it sets mContext and the preferences handle itself.
     */
    public void onDeviceReboot(Context mContext, boolean deviceRebooted) {

        this.mContext = mContext;
        mSharedPreferences = mContext.getSharedPreferences("ma10InstanceId", Context.MODE_PRIVATE);
        Log.v("devicereboot", "devicereboot_beforeinitDB");
        instanceId = MA10.getInstanceId(mContext);
        PapyrusConst.CURRENT_BOOK_ID = MA10.getBookId(mContext);
        // Here the base directory is the stored value as is, without the book id that initDB
        // appends on its reboot path.
        PapyrusConst.PAPYRUS_BASE_DIRECTORY = MA10.getFromStoredBaseDirPref(mContext);
        PapyrusConst.APP_NAME = getBookName(this.mContext);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("ma10DbPath", Context.MODE_PRIVATE);

        Map<String, ?> keys = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            Utils.Logd("map values", entry.getKey() + ": " + entry.getValue().toString());
            instanceId = (String) entry.getValue();
            resetAlarmOnReboot(entry.getKey(), (String) entry.getValue(), mContext);
        }
    }

    /**
     * Reads every row of the instance's table and reschedules what should still fire. dbFile is
     * only logged; the table is opened through a new DBProcessor, which is closed at the end.
     */
    private void resetAlarmOnReboot(String dbFile, String instanceId, Context context) {
        Log.v("devicereboot", "devicereboot_afterinitDB");
        Log.v("dbfile", "dbfile" + dbFile);
        DBProcessor dbProcessor = new DBProcessor(context, 1);
        MA10_TABLE_NAME = "MA10_" + ((instanceId != null) ? (TextUtils.replaceWith(instanceId, "-", "")) : "");
        String query = "select * from '" + MA10_TABLE_NAME + "'";
        try {
            Cursor ma10Cursor = dbProcessor.executeQuery(query);
            int count = 0;
            if (ma10Cursor != null)
                count = ma10Cursor.getCount();
            // An empty table, or a null cursor, skips straight to closing.
            if (count > 0) {
                Log.v("devicereboot", "devicereboot_afterCursor");
                long currTime = System.currentTimeMillis();
                long time;
                if (ma10Cursor != null && ma10Cursor.moveToFirst()) {
                    do {
                        String timerReminderId = ma10Cursor.getString(ma10Cursor.getColumnIndex("Id"));
                        String timerReminderTitle = "";
                        try {
                            timerReminderTitle = URLDecoder.decode(ma10Cursor.getString(ma10Cursor.getColumnIndex("Title")), "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        String timerReminderInterval = ma10Cursor.getString(ma10Cursor.getColumnIndex("Interval"));
                        String timerReminderStartTime = ma10Cursor.getString(ma10Cursor.getColumnIndex("StartTime"));
                        String timerReminderEndTime = ma10Cursor.getString(ma10Cursor.getColumnIndex("EndTime"));
                        String timerReminderType = ma10Cursor.getString(ma10Cursor.getColumnIndex("Type"));
                        String timerReminderEventIdentifier = ma10Cursor.getString(ma10Cursor.getColumnIndex("EventIdentifier"));
                        String papertrellInternalLink = ma10Cursor.getString(ma10Cursor.getColumnIndex("PapertrellInternalLink"));
                        int status = ma10Cursor.getInt(ma10Cursor.getColumnIndex("Status"));
                        String StrTimeRemaining = ma10Cursor.getString(ma10Cursor.getColumnIndex("TimeRemaining"));

                        if (papertrellInternalLink != null) {
                            try {
                                papertrellInternalLink = URLDecoder.decode(papertrellInternalLink, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.v("DEVICE REBOOTED", "     ");
                        Log.v("DEVICE REBOOTED", " *** START ***");
                        Log.v("DEVICE REBOOTED", "Id --> " + timerReminderId);
                        Log.v("DEVICE REBOOTED", "timerReminderTitle --> " + timerReminderTitle);
                        Log.v("DEVICE REBOOTED", "timerReminderInterval --> " + timerReminderInterval);
                        Log.v("DEVICE REBOOTED", "timerReminderStartTime --> " + timerReminderStartTime);
                        Log.v("DEVICE REBOOTED", "timerReminderEndTime --> " + timerReminderEndTime);
                        Log.v("DEVICE REBOOTED", "timerReminderType --> " + timerReminderType);
                        Log.v("DEVICE REBOOTED", "timerReminderEventIdentifier --> " + timerReminderEventIdentifier);
                        Log.v("DEVICE REBOOTED", "papertrellInternalLink --> " + papertrellInternalLink);
                        Log.v("DEVICE REBOOTED", "status --> " + status);
                        Log.v("DEVICE REBOOTED", "timeRemainingStr --> " + StrTimeRemaining);
                        Log.v("DEVICE REBOOTED", "rightnow -->  " + currTime);

                        try {
                            // time is what is left until EndTime: an EndTime 90000 ms after now
                            // gives 90000, and a missing or non-numeric EndTime gives 0.
                            time = Long.parseLong(timerReminderEndTime) - currTime;

                        } catch (Exception e) {
                            time = 0;
                        }
                        Log.v("DEVICE REBOOTED", "time -->  " + time);
                        Log.v("DEVICE REBOOTED", "**** END **** ");

                        long timeRemaining = 0;

                        try {
                            timeRemaining = Long.parseLong(StrTimeRemaining);
                        } catch (Exception e) {
                            timeRemaining = 0;
                        }

                        TimerRemiderData timerReminderData = new TimerRemiderData(timerReminderId, timerReminderTitle, timerReminderInterval,
                                timerReminderStartTime, timerReminderEndTime, timerReminderType, papertrellInternalLink, timerReminderEventIdentifier, status, timeRemaining);

                        // Types are compared case-sensitively, which matches the lower-case values
                        // parseJson writes. A running timer (Status 1) with time left gets a timer
                        // alarm for that remaining time; one whose end has passed is marked
                        // finished with Status 2 and nothing left. Timers with other statuses are
                        // untouched.
                        if (timerReminderType.equals(TYPE_TIMER)) {
                            if (time > 0) {
                                if (status == 1) {
                                    timerReminderData.setTimerAlarm(false, timerReminderId, time, context, timerReminderTitle, timerReminderInterval, timerReminderType);
                                }
                            } else {
                                if (status == 1) {
                                    String updateQuery = "update " + MA10_TABLE_NAME + " set Status='" + 2 + "',TimeRemaining='" + 0 + "' WHERE Id=" + sqlLiteral(timerReminderId);
                                    Log.v("update querydevicereboot", "update querydevicereboot " + updateQuery + ", type : " + timerReminderType + ", status :" + status);
                                    dbProcessor.executeDBManagement(updateQuery);
                                }

                            }
                        } else if (timerReminderType.equals(TYPE_ALARM)) {
                            // Enabled alarms (Status 1) with a future EndTime are rescheduled.
                            if (time > 0 && status == 1) {
                                Log.v("firstTime", "firstTime_setOrStopAlarm_onDeviceReboot");
                                MA10AddNew.setOrStopAlarm(false, mContext, timerReminderId, Long.parseLong(timerReminderEndTime), timerReminderTitle, timerReminderInterval, timerReminderType, false);
                            }
                        }
                    } while (ma10Cursor.moveToNext());
                    ma10Cursor.close();

                }

            } else if (ma10Cursor != null) {
                ma10Cursor.close();
            }
        } catch (SQLiteException e) {

            // An SQLiteException is printed, and the database is still closed below.
            e.printStackTrace();
        }
        dbProcessor.closeDB();
    }

    /**
     * Runs the extras handling for a given instance without the list screen:
     * ExecuteInComponentAsync sets the instance and context, prepares the table, then applies the
     * extras in the background.
     */
    @SuppressWarnings("unchecked")
    public void executeInComponent(Context context, String instanceId, Bundle intentExtras, WebView wbContent) {
        AsyncTaskExecutor.executeConcurrently(new ExecuteInComponentAsync(context, instanceId, intentExtras), new Void[0]);
    }

    public interface AlarmReceiverCallback {
        public void onAlarmReceived(Intent intent);

    }

    public class ExecuteInComponentAsync extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog pdDialog;
        private Bundle mBundle;

        /**
         * The constructor runs on the caller's thread and does the setup: it sets this activity's
         * instanceId and mContext, builds the progress dialog and runs initDB, which saves
         * preferences and creates the table, before doInBackground uses them.
         */
        public ExecuteInComponentAsync(Context context, String instanceId, Bundle mBundle) {
            super();
            MA10.this.instanceId = instanceId;
            MA10.this.mContext = context;
            pdDialog = Utils.getNewProgressDialog(context, "", false, true);
            this.mBundle = mBundle;
            dbProcessor = initDB(context, false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // parseExtraData runs off the UI thread here, so any add or clear reaches the table
            // while the dialog is shown; the result is null.
            parseExtraData(mBundle);
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pdDialog.dismiss();
            pdDialog = null;
        }
    }

    /**
     * Loads properties and rows off the UI thread, then builds the list: doInBackground parses
     * properties and publishes progress so setUI applies them on the UI thread, then binds rows;
     * onPostExecute settles the tab state and calls setAdapter.
     */
    @SuppressWarnings("deprecation")
    public class ParsepropertiesAsync extends AsyncTask<Void, Void, javax.xml.transform.Result> {
        private ProgressDialog pdDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdDialog = Utils.getNewProgressDialog(mContext, "", false, true);
            pdDialog.show();
            setAddNewBtnBG();
        }

        @Override
        protected javax.xml.transform.Result doInBackground(Void... params) {
            parseProperties();
            Bundle bundle = Utils.getBundleImageExtra();
            bundle.putInt("maxWidth", PapyrusConst.SCREEN_WIDTH * 2);
            bundle.putString("Color", "#999999");


            publishProgress();
            // The type from the remindertype extra, when non-empty, is bound instead of the
            // ReminderType property.
            if (reminderTypeInternallink != null && !reminderTypeInternallink.equals("")) {
                try {
                    bindList(reminderTypeInternallink.toLowerCase());
                } catch (UnsupportedEncodingException e) {
                    CustomLog.writeCustomLog("MA10 UnsupportedEncodingException :- " + e);

                    e.printStackTrace();
                }
            } else {

                try {
                    bindList(reminderType);
                } catch (UnsupportedEncodingException e) {
                    CustomLog.writeCustomLog("MA10 UnsupportedEncodingException :- " + e);

                    e.printStackTrace();
                }

            }


            return null;
        }

        @Override
        protected void onPostExecute(javax.xml.transform.Result result) {
            super.onPostExecute(result);
            pdDialog.dismiss();
            pdDialog = null;
            // A fixed ReminderType hides both tab buttons; an empty or missing one shows them and
            // defaults to timer, so setAdapter gets a non-null type.
            if (reminderType != null) {
                if (reminderType.equalsIgnoreCase(TYPE_TIMER)) {

                    btnAlarm.setVisibility(View.GONE);
                    btnTimer.setVisibility(View.GONE);

                }
                if (reminderType.equalsIgnoreCase(TYPE_ALARM)) {
                    btnAlarm.setVisibility(View.GONE);
                    btnTimer.setVisibility(View.GONE);
                }
            }
            if (reminderType == null || reminderType.equals("")) {
                btnAlarm.setVisibility(View.VISIBLE);
                btnTimer.setVisibility(View.VISIBLE);
                reminderType = TYPE_TIMER;
            }

            if (drSelector != null)
                lvContent.setSelector(drSelector);

            if (arrTimerReminderDBData != null) {
                setAdapter();
                // The highlighted tab follows the remindertype extra when one was given, else
                // reminderType.
                if (reminderTypeInternallink != null) {
                    setButtonStatus(reminderTypeInternallink.toLowerCase());
                } else {
                    setButtonStatus(reminderType);
                }
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            setUI();
        }
    }

    /**
     * Tab listener: records the tapped id as selectedTabID and the type as SELECTED_TYPE, rebinds
     * for that type, then creates or refreshes the adapter and highlights the tapped tab.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            selectedTabID = v.getId();


            switch (v.getId()) {
                case BTN_TIMER_ID:
                    Log.v("firstTime", "firstTime_onTimerButton");
                    try {
                        SELECTED_TYPE = TYPE_TIMER;
                        // bindList runs synchronously here, before the posted Runnable uses the
                        // new list.
                        bindList(TYPE_TIMER);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setAdapter();
                                lvContent.invalidate();
                                ma10AdapterItems.notifyDatasetChanged(arrTimerReminderDBData);
                                setButtonStatus(TYPE_TIMER);

                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        CustomLog.writeCustomLog("MA10 onTimerCatch:- " + e);

                        e.printStackTrace();
                    }
                    break;
                case BTN_ALARM_ID:
                    Log.v("firstTime", "firstTime_onAlarmButton");
                    try {
                        SELECTED_TYPE = TYPE_ALARM;
                        bindList(TYPE_ALARM);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setAdapter();
                                lvContent.invalidate();
                                ma10AdapterItems.notifyDatasetChanged(arrTimerReminderDBData);
                                setButtonStatus(TYPE_ALARM);

                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        Log.e("onTimerCatch", "onTimerCatch " + e);
                        CustomLog.writeCustomLog("MA10 onTimerCatch:- " + e);

                        e.printStackTrace();
                    }
                    break;
            }

        }
    };

    /**
     * Navigates to a component in the background while the progress dialog created in init is
     * shown; a link already decoded in buttonClicked is decoded a second time here.
     */
    private class NavigateToComponentAsynch extends AsyncTask<String, Void, Void> {


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pdDialog.dismiss();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                NavigateToComponent.getInstance().navigateToComponent(mContext, URLDecoder.decode(params[0], "utf-8"), false, null);
            } catch (UnsupportedEncodingException e) {
                CustomLog.writeCustomLog("MA10 NavigateToComponent:- " + e);

                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdDialog.show();
        }


    }
}
