/*
 * Adapter for a ListView of timer and alarm rows, each backed by a TimerRemiderData item whose
 * type is "timer" or "alarm" and whose status is 0, 1 or 2. getView binds a row from the item's
 * type and status, and wires the row's buttons to report an action code to ma10.buttonClicked. The
 * update methods are called with an item id and patch a single row in place. They find the item,
 * change its status, paused flag, remaining time or alarm, and then adjust the row's views when
 * that row is on screen. All of these read the list held in arrTimerReminderDBData, which
 * notifyDatasetChanged can replace.
 */
package net.dravafen.papertrell.components.microapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.TextUtils;

public class MA10Adapter extends ArrayAdapter<TimerRemiderData> {
	private MA10 ma10;
	
	/**
	 * Action codes passed as the second argument of ma10.buttonClicked. BTN_LIST_VIEW is sent for
	 * a tap on the row container; the toggle sends TOGGLE_ON or TOGGLE_OFF.
	 */
	public static final int BTN_START = 1;
	public static final int BTN_RESUME = 2;
	public static final int BTN_PAUSE = 3;
	public static final int BTN_RESET = 4;
	public static final int BTN_DELETE = 5;
	public static final int TOGGLE_ON = 6;
	public static final int TOGGLE_OFF = 7;
	public static final int BTN_LIST_VIEW = 8;

	private Context mContext;
	private int resourceid;
	/**
	 * getCount and getItem read this field rather than ArrayAdapter's own list. After a swap
	 * through notifyDatasetChanged, ArrayAdapter's add or remove still act on the list given to
	 * the constructor, which is no longer the one shown.
	 */
	public  ArrayList<TimerRemiderData> arrTimerReminderDBData;
	private LayoutInflater inflater;
	private RelativeLayout.LayoutParams menuItemParam;
	/**
	 * -1 marks the colour as not yet computed. The constructor always replaces it, either with the
	 * parsed colour or with 0, which is fully transparent.
	 */
	private int menuItembgColor = -1;
	/**
	 * Used by the update methods to map an item position to its on-screen child view.
	 */
	private ListView lv;
    private int captionFontSize;
    private int subCaptionFontSize;
	
	/**
	 * bgColorRect must not be null, because startsWith is called on it.
	 */
	public MA10Adapter(Context context, int textViewResourceId, ArrayList<TimerRemiderData> arrTimerReminderData, int btnTextColor,String bgColorRect,MA10 ma10,ListView lv){
		super(context, textViewResourceId, arrTimerReminderData);
		this.arrTimerReminderDBData = arrTimerReminderData;
		mContext = context;
		resourceid = textViewResourceId;
		this.ma10 = ma10;
		this.lv = lv;

		// Caption text is 20 units and alarm dates are 18 (captionFontSize - 2). The sub-caption
		// ends at 50 units because getView applies this value after its own setTextSize(30).
		captionFontSize = 20;
		subCaptionFontSize = 50;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A colour starting with "#" is combined with opacity 200 and parsed, falling back to
		// "#cccccc" if parsing fails. Any other string gives a transparent background.
		if(menuItembgColor==-1)
			if(bgColorRect.startsWith("#")) 
				menuItembgColor = TextUtils.parseStringToColor(ColorUtils.getColorWithOpacity(200, bgColorRect), "#cccccc");
			else menuItembgColor = 0;
	}
	
	/**
	 * This swaps the list that getCount, getItem, getView and the update methods read.
	 */
	public void notifyDatasetChanged(ArrayList<TimerRemiderData> objItems)
	{
		// Call this on the UI thread, because notifyDataSetChanged makes the ListView rebind its
		// visible rows through getView.
		arrTimerReminderDBData = objItems;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return arrTimerReminderDBData.size();
	}

	@Override
	public TimerRemiderData getItem(int position) {
		return arrTimerReminderDBData.get(position);
	}
	 
	// Formats a duration given in seconds as HH:MM:SS
	public static String getCountdownStringValues(long seconds) {
		// Worked example: 3725 gives hours 1 and remainder 125, so minutes 2 and secs 5, formatted
		// as "01:02:05". Padding only ever adds one zero, so 360000 seconds prints as "100:00:00".
		long hours = seconds / 3600;
		long diff = seconds % 3600;
		long minutes = diff / 60;
        long secs = diff % 60;
		
		 String diffText = "";
         diffText += (hours < 10 ? "0" : "") + hours + ":";
         diffText += (minutes < 10 ? "0" : "") + minutes + ":";
         diffText += (secs < 10 ? "0" : "") + secs;
         return diffText;
	}	
	
	 /**
	  * Linear scan that returns the index of the first item whose id equals the argument, or -1
	  * when none matches. Each item's getId must be non-null.
	  */
	 public int getPositionById(String id){
			int position = -1;
			for(int i = 0; i<arrTimerReminderDBData.size(); i++){
				if(arrTimerReminderDBData.get(i).getId().equals(id)){
					position = i;
					break;
				}
			}
			return position;
	 }
	 
	 /**
	  * Alpha is controlled through a zero-length animation rather than a property. With fillAfter
	  * true, the end alpha stays, so the view remains at half opacity when disabled. With
	  * fillAfter false, it returns to full opacity at once. Clickability is not touched here;
	  * callers set it separately.
	  */
	 public void setButtonResetApha(View btnReset, boolean enable, boolean fillAfter){
		    AlphaAnimation scaleup = (enable==true) ? new AlphaAnimation(1, 1) : new AlphaAnimation(1, 0.5f);
	        scaleup.setDuration(0);
	        scaleup.setFillAfter(fillAfter);
	        btnReset.startAnimation(scaleup);	
	 }
	 
	 public void updateOnTimerStart(String id, long currentDate){
			int position = getPositionById(id);
			if(position == -1)  return;

			// Rows are recycled, so only visible positions have a child. The child index is the
			// item position minus the first visible position, and getChildAt returns null outside
			// that range.
			final int visiblePosition = lv.getFirstVisiblePosition();
		    final int offset = position - visiblePosition;
		    final View tempView = lv.getChildAt(offset);
		    // Returns before touching the item, so an off-screen row's data is left unchanged by
		    // this method.
		    if (tempView == null)
		        return;
		    
		    TimerRemiderData remindeData = arrTimerReminderDBData.get(position);
			if(remindeData != null){
				remindeData.setStatus(1);
				// A paused timer re-arms with its stored remaining time. A fresh start, or a running
				// timer resumed on reopening, clears the remaining time and arms for the time the
				// service has left on it.
				if(remindeData.isPaused()){
					remindeData.setTimerAlarm(false, id, remindeData.getTimeRemaining(), mContext, remindeData.getTimerReminderTitle(),remindeData.getTimerReminderInterval(),remindeData.getType());
				}else{
					remindeData.setTimeRemaining(0);
					remindeData.setTimerAlarm(false, id, Ma10IntentService.getCountOf(id), mContext, remindeData.getTimerReminderTitle(),remindeData.getTimerReminderInterval(),remindeData.getType());
				}
		    }
			Log.v("textcolour","textcolour_white_onTimer_start");
			((TextView)tempView.findViewById(R.id.tvSubCaption)).setTextColor(Color.parseColor("#ffffff"));
			((TextView)tempView.findViewById(R.id.tvSubCaption)).setText(getCountdownStringValues(currentDate));
			Log.v("HEllo","HEllo 1");
			// Only timers have a pause button; an alarm row keeps its pause hidden.
			if(arrTimerReminderDBData.get(position).getType().equalsIgnoreCase("timer")){
				tempView.findViewById(R.id.btnPause).setVisibility(View.VISIBLE);	
			}
			tempView.findViewById(R.id.btnStart).setVisibility(View.GONE);
			tempView.findViewById(R.id.btnResume).setVisibility(View.GONE);
			tempView.findViewById(R.id.btnReset).setClickable(false);
			setButtonResetApha(tempView.findViewById(R.id.btnReset),false,true);
	 }
	 
	 public void updateOnAlarmComplete(String id){
		 Log.v("updateAlarmOnComplete","updateAlarmOnComplete "+id);	
		 int position = getPositionById(id);
		 if(position == -1)  return;

		 final int visiblePosition = lv.getFirstVisiblePosition();
		 final int offset = position - visiblePosition;
		 final View memView = lv.getChildAt(offset);
		 if (memView == null)
		     return;
		 TimerRemiderData remindeData = arrTimerReminderDBData.get(position);
		 // Status 2 marks the item completed, which getView shows as an elapsed alarm on the next
		 // bind.
		 remindeData.setStatus(2);
		 ((TextView)memView.findViewById(R.id.tvElapsed)).setVisibility(View.VISIBLE);
		 ((Button)memView.findViewById(R.id.btnStop)).setVisibility(View.GONE);
		 memView.findViewById(R.id.btnStart).setVisibility(View.GONE);
		 memView.findViewById(R.id.btnResume).setVisibility(View.GONE);
		 memView.findViewById(R.id.btnReset).setVisibility(View.GONE);
		 memView.findViewById(R.id.btnReset).setClickable(false);
		 // fillAfter false lets the reset button return to full opacity, but it stays hidden and
		 // unclickable.
		 setButtonResetApha(memView.findViewById(R.id.btnReset),false,false);
	}
	 
	 public void updateOnTimerFinish(String id){
			int position = getPositionById(id);
			if(position == -1)  return;

			final int visiblePosition = lv.getFirstVisiblePosition();
		    final int offset = position - visiblePosition;
		    final View tempView = lv.getChildAt(offset);
		    if (tempView == null)
		        return;
		    
		    TimerRemiderData remindeData = arrTimerReminderDBData.get(position);
			if(remindeData != null){
				// Clears the paused flag and remaining time, so the next bind does not show a
				// resume button.
				remindeData.setPaused(false);
				remindeData.setStatus(2);
				remindeData.setTimeRemaining(0);
		    }
			
			TextView tvSubCaption = (TextView)tempView.findViewById(R.id.tvSubCaption); 
			Log.v("textcolour","textcolour_red_onTimer_finish");
			tvSubCaption.setTextColor(Color.parseColor("#ff0000"));
			tvSubCaption.setText(getCountdownStringValues(0));
			
			Log.v("HEllo","HEllo 2");
			tempView.findViewById(R.id.btnPause).setVisibility(View.GONE);
			tempView.findViewById(R.id.btnReset).setClickable(true);
			setButtonResetApha(tempView.findViewById(R.id.btnReset),true,true);
			tempView.findViewById(R.id.btnStart).setVisibility(View.GONE);
			// Rebinding makes getView apply its completed-timer case, which also hides the resume
			// button that this method leaves alone.
			this.notifyDataSetChanged();
	 }
	 
	 public void updateonTimerReset(String id){
			int position = getPositionById(id);
			if(position == -1)  return;
			// As on pause, the alarm is stopped even when the row is off screen.
			arrTimerReminderDBData.get(position).stopTimerAlarm(id,mContext);

			final int visiblePosition = lv.getFirstVisiblePosition();
		    final int offset = position - visiblePosition;
		    final View tempView = lv.getChildAt(offset);
		    if (tempView == null)
		        return;
		    
		    // Status 0 with remaining time 0 is what getView shows as a fresh timer with the start
		    // button.
		    TimerRemiderData remindeData = arrTimerReminderDBData.get(position);
			if(remindeData != null){
				remindeData.setPaused(false);
				remindeData.setStatus(0);
				remindeData.setTimeRemaining(0);
		    }
			
			((TextView)tempView.findViewById(R.id.tvSubCaption)).setText(arrTimerReminderDBData.get(position).getTimerReminderInterval());
			Log.v("textcolour","textcolour_white_onTimerReset");
			((TextView)tempView.findViewById(R.id.tvSubCaption)).setTextColor(Color.parseColor("#ffffff"));
			Log.v("HEllo","HEllo 3");

			tempView.findViewById(R.id.btnPause).setVisibility(View.GONE);
			tempView.findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
			tempView.findViewById(R.id.btnResume).setVisibility(View.GONE);
			tempView.findViewById(R.id.btnStop).setVisibility(View.GONE);
			
			setButtonResetApha(tempView.findViewById(R.id.btnReset),false,true);
			tempView.findViewById(R.id.btnReset).setClickable(false);
			
			Log.v("timer_inside_getview_reset","timer_inside_getview :"+arrTimerReminderDBData.get(position).getTimerReminderInterval()+":: Id "+arrTimerReminderDBData.get(position).getId());			
	 }
	 
	 public void updateOnTimerResume(String id, String remainingTime){
			int position = getPositionById(id);
			if(position == -1)  return;

			final int visiblePosition = lv.getFirstVisiblePosition();
		    final int offset = position - visiblePosition;
		    final View tempView = lv.getChildAt(offset);
		    if (tempView == null)
		        return;
		    
		    TimerRemiderData remindeData = arrTimerReminderDBData.get(position);
			if(remindeData != null){
				remindeData.setPaused(false);
				remindeData.setStatus(1);
				// remainingTime must be a decimal long; anything else makes Long.parseLong throw
				// NumberFormatException before the views are touched.
				remindeData.setTimerAlarm(false, id, Long.parseLong(remainingTime), mContext, remindeData.getTimerReminderTitle(),remindeData.getTimerReminderInterval(),remindeData.getType());
		    }
			
			((TextView)tempView.findViewById(R.id.tvSubCaption)).setText(remainingTime);
			Log.v("textcolour","textcolour_white_onTimerResume");
			((TextView)tempView.findViewById(R.id.tvSubCaption)).setTextColor(Color.parseColor("#ffffff"));
			Log.v("timer_inside_getview","timer_inside_getview :"+remainingTime);
			tempView.findViewById(R.id.btnReset).setClickable(false);
			setButtonResetApha(tempView.findViewById(R.id.btnReset),false,true);
	 }
	 
	 public void updateOnTimerPause(String id, long remainingTime){
			int position = getPositionById(id);
			if(position == -1)  return;

			final int visiblePosition = lv.getFirstVisiblePosition();
		    final int offset = position - visiblePosition;
		    final View tempView = lv.getChildAt(offset);
		    
		    // Unlike start, resume and finish, the item is paused and its alarm stopped even when
		    // the row is off screen, because the null check comes afterwards.
		    TimerRemiderData remindeData = arrTimerReminderDBData.get(position);
			if(remindeData != null){
				remindeData.setPaused(true);
				remindeData.setStatus(0);
				// getView shows this stored value multiplied by 0.001. For example, 90000 is shown
				// as 90 seconds, "00:01:30".
				remindeData.setTimeRemaining(remainingTime);
				remindeData.stopTimerAlarm(id,mContext);
		    }
			
			if (tempView == null)
			    return;
			setButtonResetApha(tempView.findViewById(R.id.btnReset),true,true);
			tempView.findViewById(R.id.btnReset).setClickable(true);
			tempView.findViewById(R.id.btnReset).setVisibility(View.VISIBLE);
			((TextView)tempView.findViewById(R.id.tvSubCaption)).setTextColor(Color.parseColor("#ffffff"));
	 }
	 
	 /**
	  * Drops the last three characters when the string has at least three; for example, "10:30:00"
	  * becomes "10:30". Empty strings and strings shorter than three are returned unchanged. A
	  * null argument throws at the first equalsIgnoreCase call.
	  */
	 public String  removeLastChar(String timeforamt){
		 String finaltime = timeforamt;
		if(timeforamt.equalsIgnoreCase("") || timeforamt.equalsIgnoreCase(null)){
			finaltime = timeforamt;
		}else{
			if(timeforamt.length()>=3){
				finaltime = timeforamt.substring(0,timeforamt.length()-3);
			}
		}
		return finaltime;
	 }
	 
	 public void updateTimerCount(String id, String time){
		int position = getPositionById(id);
		if(position == -1)  return;
		
		final int visiblePosition = lv.getFirstVisiblePosition();
		final int offset = position - visiblePosition;
		final View tempView = lv.getChildAt(offset);

		TimerRemiderData remindeData = arrTimerReminderDBData.get(position);
		if(remindeData != null){
			// The running status is recorded even for an off-screen row, so it binds as running
			// when it scrolls back.
			remindeData.setStatus(1);
		}
			// time must parse as an int count of seconds, or Integer.parseInt throws.
			if (tempView == null)
			    return;
			((TextView)tempView.findViewById(R.id.tvSubCaption)).setText(getCountdownStringValues(Integer.parseInt(time)));
	 }

	private void getAlarmText(int position,PTextView subcaption,PTextView dateText){
		String alarmEndTime = arrTimerReminderDBData.get(position).getEndTime();
		// The end time is stored as epoch milliseconds in a string. A non-numeric value makes
		// parseLong throw out of getView, since this line is outside the try.
		String endTime = Ma10IntentService.getDateFromMillis(Long.parseLong(alarmEndTime));

		// The sub-caption is set before the date parsing, so it still shows when the date step
		// fails.
		subcaption.setText(""+removeLastChar(arrTimerReminderDBData.get(position).getTimerReminderInterval()));

		try{
			// The date string is read with the pattern dd/MM/yyyy. A string in any other layout
			// throws a ParseException, which is caught, leaving dateText with whatever it showed
			// before.
			SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy");
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateformat.parse(endTime));
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE, MMM dd yyyy");
			System.out.println(simpleDateformat.format(cal.getTime()));

			dateText.setText(""+simpleDateformat.format(cal.getTime()));
			dateText.setTextSize(captionFontSize - 2);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.v("HEllo","HEllo");
		
		View rlView;
		if(convertView == null){
			// Recycled views are reused as they are, so every case below must set each view's
			// visibility and text itself, or state from the row last bound leaks through.
			rlView = (RelativeLayout)inflater.inflate(resourceid, null);
		}else{
			rlView = convertView;
		}
		
		final PTextView btnStartNow = (PTextView)rlView.findViewById(R.id.btnStart);
		final PTextView btnResume  =  (PTextView)rlView.findViewById(R.id.btnResume);
		Log.v("HEllo","HEllo 5");

				final PTextView btnPause = (PTextView)rlView.findViewById(R.id.btnPause);
		final ImageButton btnReset = (ImageButton)rlView.findViewById(R.id.btnReset);
		ImageButton btnDelete = (ImageButton)rlView.findViewById(R.id.btnDelete);
		final Button toggleBtnStop = (Button)rlView.findViewById(R.id.btnStop);
		PTextView tvElapsed = (PTextView)rlView.findViewById(R.id.tvElapsed);

		RelativeLayout rlItemContainer =  (RelativeLayout)rlView.findViewById(R.id.rlItemContainer);
		tvElapsed.setTypeFace(6);
		
		final TimerRemiderData item = arrTimerReminderDBData.get(position);
		int rowIndex = position;
		// position becomes the index of the first item with this id. It equals rowIndex when ids
		// are unique, and the original index is kept in rowIndex for striping.
		position = getPositionById(item.getId());
		// The position is stored as each clickable view's tag before the view is handed to
		// ma10.buttonClicked.
		btnStartNow.setTag(position);
		btnPause.setTag(position);
		btnResume.setTag(position);
		rlItemContainer.setTag(position);
		btnDelete.setTag(position);
		btnReset.setTag(position);
		toggleBtnStop.setTag(position);
		Log.v("TIMER", "Position --> "+position);
		
		ImageView ivBackground = (ImageView)rlView.findViewById(R.id.ivBackground);
		menuItemParam = (RelativeLayout.LayoutParams)ivBackground.getLayoutParams();	
		ivBackground.setLayoutParams(menuItemParam);
		ivBackground.setBackgroundColor(menuItembgColor);	
		View ivAlternateColors = rlView.findViewById(R.id.falternateColors);
		ivAlternateColors.setLayoutParams(menuItemParam);
		
		PTextView tvCaption = (PTextView)rlView.findViewById(R.id.tvCaption);
		TextView tvSubCaption = (TextView)rlView.findViewById(R.id.tvSubCaption); 
		Log.v("textcolour","textcolour_white_getview_beforecase");
		tvSubCaption.setTextColor(Color.parseColor("#ffffff"));
		LinearLayout llCaptionSeparator1 = (LinearLayout)rlView.findViewById(R.id.tvCaptionSeparator1);
		LinearLayout llCaptionSeparator2 = (LinearLayout)rlView.findViewById(R.id.tvCaptionSeparator2);
		LinearLayout llCaptionSeparatorAlarm = (LinearLayout)rlView.findViewById(R.id.tvCaptionSeparatorAlarm);
		
		RelativeLayout rlAlarmLayout = (RelativeLayout)rlView.findViewById(R.id.rlAlarmLayout);

		final PTextView tvDateAlarm = (PTextView)rlView.findViewById(R.id.tvDateAlarm);
		tvDateAlarm.setTypeFace(5);

		final PTextView tvSubCaptionAlarm = (PTextView)rlView.findViewById(R.id.tvSubCaptionAlarm);
		tvSubCaptionAlarm.setTypeFace(11);

		getAlarmView(rlView,true);
		
		tvSubCaption.setTypeface(Typeface.MONOSPACE);
		tvSubCaption.setTextSize(30);

		View llItem = rlView.findViewById(R.id.llview);
		llItem.setBackgroundColor(Color.parseColor("#99000000"));
		if(position < arrTimerReminderDBData.size() && position != -1){
			// The animation replays on every bind, including rebinding after notifyDataSetChanged.
			// Position 0 drops in from the top, and every other row rises from the bottom.
			Animation bottomUp  = AnimationUtils.loadAnimation(mContext, (position > 0) ? R.anim.up_from_bottom : R.anim.down_from_top);
			rlView.startAnimation(bottomUp);
			
			btnStartNow.setTypeFace(10);
			btnPause.setTypeFace(10);
			btnResume.setTypeFace(10);
			
			Log.v("timer_inside_getview", "timer_inside_getview+position :"+position+"timer_inside_getview_status :"+arrTimerReminderDBData.get(position).getStatus());

			// status: 0 = stopped, 1 = running, 2 = completed
			switch(arrTimerReminderDBData.get(position).getStatus()){
			case 0:
				if(arrTimerReminderDBData.get(position).getType().equalsIgnoreCase("timer")){
					String remainingTime = getCountdownStringValues(arrTimerReminderDBData.get(position).getTimeRemaining());
					btnReset.setVisibility(View.VISIBLE);
					btnReset.setClickable(true);
					// A non-zero remaining time means the timer was paused. The resume button
					// replaces start, and the stored milliseconds are shown as seconds.
					if(arrTimerReminderDBData.get(position).getTimeRemaining()!=0){
						btnStartNow.setVisibility(View.GONE);
						btnResume.setVisibility(View.VISIBLE);
						btnReset.setClickable(true);
						setButtonResetApha(btnReset, true,true);
						tvSubCaption.setText(getCountdownStringValues((long)(arrTimerReminderDBData.get(position).getTimeRemaining() *.001)));
						Log.v("textcolour","textcolour_white_getView_status_stop");
						tvSubCaption.setTextColor(Color.parseColor("#ffffff"));
						Log.v("timer_inside_getview", "timer_inside_getview_status_Stop_Timer :"+remainingTime);
					}else{
						try {
							// A fresh timer shows its interval, which is stored URL-encoded and
							// decoded here as UTF-8.
							tvSubCaption.setText(URLDecoder.decode(arrTimerReminderDBData.get(position).getTimerReminderInterval(),"utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						btnStartNow.setVisibility(View.VISIBLE);
						btnResume.setVisibility(View.GONE);
						btnReset.setClickable(false);
						setButtonResetApha(btnReset, false,true);
					}
					btnReset.setVisibility(View.VISIBLE);
					btnReset.setClickable(true);
					tvSubCaption.setVisibility(View.VISIBLE);
					llCaptionSeparator1.setVisibility(View.VISIBLE);
					llCaptionSeparator2.setVisibility(View.VISIBLE);
					toggleBtnStop.setVisibility(View.GONE);
					btnPause.setVisibility(View.GONE);
					rlAlarmLayout.setVisibility(View.GONE);
					tvDateAlarm.setVisibility(View.GONE);
					tvElapsed.setVisibility(View.GONE);
					tvSubCaptionAlarm.setVisibility(View.GONE);
					llCaptionSeparatorAlarm.setVisibility(View.GONE);
				}else if(arrTimerReminderDBData.get(position).getType().equalsIgnoreCase("alarm")){
					getAlarmText(position,tvSubCaptionAlarm,tvDateAlarm);
					// For an alarm, status 0 means switched off, so the toggle reads OFF and is
					// not selected.
					long endTime = Long.parseLong(arrTimerReminderDBData.get(position).getEndTime());
					Log.v("timer_inside_getview", "timer_inside_getview_status_Stop_Alarm ::: Id "+arrTimerReminderDBData.get(position).getId());
					setButtonResetApha(btnReset,false,false);
					btnReset.setVisibility(View.GONE);
					btnReset.setClickable(false);
					btnStartNow.setVisibility(View.GONE);
					btnPause.setVisibility(View.GONE);
					btnResume.setVisibility(View.GONE);
					llCaptionSeparator1.setVisibility(View.GONE);
					llCaptionSeparator2.setVisibility(View.GONE);
					llCaptionSeparatorAlarm.setVisibility(View.VISIBLE);
					toggleBtnStop.setVisibility(View.VISIBLE);
					tvSubCaption.setVisibility(View.GONE);
					rlAlarmLayout.setVisibility(View.VISIBLE);
					tvDateAlarm.setVisibility(View.VISIBLE);
					tvSubCaptionAlarm.setVisibility(View.VISIBLE);
					toggleBtnStop.setText("OFF");
					toggleBtnStop.setSelected(false);

					// An end time already in the past replaces the toggle with the elapsed label.
					if(endTime < System.currentTimeMillis()){
						tvElapsed.setVisibility(View.VISIBLE);
						toggleBtnStop.setVisibility(View.GONE);
					}else{
						toggleBtnStop.setVisibility(View.VISIBLE);
						tvElapsed.setVisibility(View.GONE);
					}
				}
				
				break;
		case 1:
			if(arrTimerReminderDBData.get(position).getType().equalsIgnoreCase("timer")){
				Log.v("timer_inside_getview", "timer_inside_getview_status_Running_Timer");
				long counttime = Ma10IntentService.getCountOf(arrTimerReminderDBData.get(position).getId());
				// getCountOf is read in milliseconds. For example, 125000 becomes 125 seconds,
				// "00:02:05".
				tvSubCaption.setText(getCountdownStringValues((long)(counttime *.001)));
				btnStartNow.setVisibility(View.GONE);
				btnPause.setVisibility(View.VISIBLE);
				btnResume.setVisibility(View.GONE);
				toggleBtnStop.setVisibility(View.GONE);
				btnReset.setVisibility(View.VISIBLE);
				btnReset.setClickable(true);
				llCaptionSeparator1.setVisibility(View.VISIBLE);
				llCaptionSeparator2.setVisibility(View.VISIBLE);
				llCaptionSeparatorAlarm.setVisibility(View.GONE);
				tvSubCaption.setVisibility(View.VISIBLE);
				rlAlarmLayout.setVisibility(View.GONE);
				tvElapsed.setVisibility(View.GONE);
				tvDateAlarm.setVisibility(View.GONE);
				tvSubCaptionAlarm.setVisibility(View.GONE);
				Log.v("textcolour","textcolour_white_getview_status_running");
				tvSubCaption.setTextColor(Color.parseColor("#ffffff"));
				// These last two calls override the earlier setClickable(true), leaving reset
				// disabled and dimmed while the timer runs.
				btnReset.setClickable(false);
				setButtonResetApha(btnReset,false,true);
			}else if(arrTimerReminderDBData.get(position).getType().equalsIgnoreCase("alarm")){
				long endTime = Long.parseLong(arrTimerReminderDBData.get(position).getEndTime());
				getAlarmText(position,tvSubCaptionAlarm,tvDateAlarm);
				Log.v("timer_inside_getview", "timer_inside_getview_status_Running_Alarm:: Id "+arrTimerReminderDBData.get(position).getId());
				btnStartNow.setVisibility(View.GONE);
				tvSubCaptionAlarm.setVisibility(View.VISIBLE);
				btnPause.setVisibility(View.GONE);
				btnResume.setVisibility(View.GONE);
				llCaptionSeparator1.setVisibility(View.GONE);
				llCaptionSeparator2.setVisibility(View.GONE);
				llCaptionSeparatorAlarm.setVisibility(View.VISIBLE);
				tvSubCaption.setVisibility(View.GONE);
				rlAlarmLayout.setVisibility(View.VISIBLE);
				tvDateAlarm.setVisibility(View.VISIBLE);
				setButtonResetApha(btnReset, false, false);
				btnReset.setVisibility(View.GONE);
				btnReset.setClickable(false);
				btnReset.invalidate();
				// For an alarm, status 1 means switched on, shown as a selected ON toggle.
				toggleBtnStop.setText("ON");
				toggleBtnStop.setSelected(true);

				Log.v("TIMER",""+endTime +" : "+System.currentTimeMillis());
				if(endTime < System.currentTimeMillis()){
					tvElapsed.setVisibility(View.VISIBLE);
					toggleBtnStop.setVisibility(View.GONE);
				}else{
					toggleBtnStop.setVisibility(View.VISIBLE);
					tvElapsed.setVisibility(View.GONE);
				}
			}
			
			break;
		case 2:
			if(arrTimerReminderDBData.get(position).getType().equalsIgnoreCase("timer")){
				Log.v("timer_inside_getview", "timer_inside_getview_status_Completed_Timer:: Id "+arrTimerReminderDBData.get(position).getId());
				tvSubCaption.setText("00:00:00");
				btnStartNow.setVisibility(View.GONE);
				btnPause.setVisibility(View.GONE);
				btnResume.setVisibility(View.GONE);
				btnReset.setVisibility(View.VISIBLE);
				btnReset.setClickable(true);
				llCaptionSeparator1.setVisibility(View.VISIBLE);
				llCaptionSeparator2.setVisibility(View.VISIBLE);
				toggleBtnStop.setVisibility(View.GONE);
				llCaptionSeparatorAlarm.setVisibility(View.GONE);
				tvSubCaption.setVisibility(View.VISIBLE);
				rlAlarmLayout.setVisibility(View.GONE);
				tvDateAlarm.setVisibility(View.GONE);
				tvSubCaptionAlarm.setVisibility(View.GONE);
				tvElapsed.setVisibility(View.GONE);
				tvSubCaption.setTextColor(Color.parseColor("#ff0000"));
				setButtonResetApha(btnReset,true,true);
				btnReset.setClickable(true);
			}else if(arrTimerReminderDBData.get(position).getType().equalsIgnoreCase("alarm")){
				String alarmendTime = arrTimerReminderDBData.get(position).getEndTime();
				long endTime = Long.parseLong(alarmendTime);

				// Later lines hide the toggle and show the elapsed label anyway, so a completed
				// alarm always ends with elapsed shown and no toggle.
				if(endTime < System.currentTimeMillis()){
					tvElapsed.setVisibility(View.VISIBLE);
					toggleBtnStop.setVisibility(View.GONE);
				}else{
					toggleBtnStop.setVisibility(View.VISIBLE);
					tvElapsed.setVisibility(View.GONE);
				}

				getAlarmText(position,tvSubCaptionAlarm,tvDateAlarm);

				Log.v("timer_inside_getview", "timer_inside_getview_status_Completed_Alarm:: Id "+arrTimerReminderDBData.get(position).getId());
				btnStartNow.setVisibility(View.GONE);
				btnPause.setVisibility(View.GONE);
				btnResume.setVisibility(View.GONE);
				setButtonResetApha(btnReset,false ,false);
				btnReset.setVisibility(View.GONE);
				btnReset.setClickable(false);

				if(llCaptionSeparator1.getVisibility() == View.VISIBLE){
					llCaptionSeparator1.setVisibility(View.GONE);
				}

				llCaptionSeparator2.setVisibility(View.GONE);
				tvSubCaption.setTextColor(Color.parseColor("#ffffff"));
				llCaptionSeparatorAlarm.setVisibility(View.VISIBLE);
				toggleBtnStop.setVisibility(View.GONE );
				tvSubCaption.setVisibility(View.GONE);
				rlAlarmLayout.setVisibility(View.VISIBLE);
				tvDateAlarm.setVisibility(View.VISIBLE);
				tvSubCaptionAlarm.setVisibility(View.VISIBLE);
				tvElapsed.setVisibility(View.VISIBLE);

			}
			break;
		}
					
			if(arrTimerReminderDBData.get(position).getType().equalsIgnoreCase("timer")){
				// The pause, reset, resume and start listeners are attached only for timers. Each
				// one sets the buttons' visible state at once and then reports its action code;
				// the update methods may repaint the row later.
				btnPause.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.v("TIMER", "id --> "+item.getId());
						Log.v("TIMER", "pause position --> "+getPositionById(item.getId()));
						btnStartNow.setVisibility(View.GONE);
						btnResume.setVisibility(View.VISIBLE);
						btnPause.setVisibility(View.GONE);
						setButtonResetApha(btnReset,true,true);
						btnReset.setClickable(true);
						ma10.buttonClicked(v, BTN_PAUSE);
					}
				});
				
				btnReset.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {						
						btnStartNow.setVisibility(View.VISIBLE);
						btnResume.setVisibility(View.GONE);
						btnPause.setVisibility(View.GONE);
						ma10.buttonClicked(v, BTN_RESET);						
					}
				});
				
				btnResume.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.v("TIMER", "id --> "+item.getId());
						Log.v("TIMER", "resume position --> "+getPositionById(item.getId()));
						btnStartNow.setVisibility(View.GONE);
						btnResume.setVisibility(View.GONE);
						btnPause.setVisibility(View.VISIBLE);
						setButtonResetApha(btnReset,false,true);
						btnReset.setClickable(false);
						ma10.buttonClicked(v, BTN_RESUME);
					}
				});
				
				btnStartNow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.v("TIMER", "id --> "+item.getId());
						Log.v("TIMER", "start position --> "+getPositionById(item.getId()));
						btnStartNow.setVisibility(View.GONE);
						btnResume.setVisibility(View.GONE);
						btnPause.setVisibility(View.VISIBLE);
						setButtonResetApha(btnReset,false,true);
						btnReset.setClickable(false);
						ma10.buttonClicked(v, BTN_START);						
					}
				});
			}
	
			// Delete and the row tap are reported for every type; the adapter itself does not
			// change any item's state for them.
			btnDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ma10.buttonClicked(v, BTN_DELETE);	
				}
			});
			
			toggleBtnStop.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The selected state is set from the item's status, not flipped, because the
					// list's own row selection also sets it: an enabled alarm (status 1) turns OFF,
					// any other turns ON. ON sends TOGGLE_ON and OFF sends TOGGLE_OFF.
					v.setSelected(item.getStatus() != 1);
					if(v.isSelected()){
						toggleBtnStop.setText("ON");
						ma10.buttonClicked(v, TOGGLE_ON);
					}else{
						toggleBtnStop.setText("OFF");
						ma10.buttonClicked(v, TOGGLE_OFF);
					}
				}
			});
			
			rlItemContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ma10.buttonClicked(v, BTN_LIST_VIEW);			
				}
			});
		
		// The title is stored URL-encoded, and MA10.bindList has already decoded it once.
		tvCaption.setText(arrTimerReminderDBData.get(position).getTimerReminderTitle());
		tvCaption.setTextSize(captionFontSize);
		tvCaption.setTypeFace(6);
		tvCaption.setTextColor(Color.parseColor("#A2989A"));
		// This runs after the earlier setTextSize(30), so the sub-caption ends at
		// subCaptionFontSize.
		tvSubCaption.setTextSize(subCaptionFontSize);
		
		if(!arrTimerReminderDBData.get(position).getType().equalsIgnoreCase(null) && !arrTimerReminderDBData.get(position).getType().equals("")){
			if(arrTimerReminderDBData.get(position).getType().equalsIgnoreCase("timer")){
				tvSubCaption.setVisibility(View.VISIBLE);
			}
		}else{
			if(arrTimerReminderDBData.get(position).getType().equalsIgnoreCase("alarm")){
				tvSubCaption.setVisibility(View.GONE);
			}
		}
		// rowIndex is the list index given to getView, so every odd row shows the alternate-colour
		// overlay and every even row hides it.
		ivAlternateColors.setVisibility(rowIndex%2 == 0 ? View.GONE : View.VISIBLE);
		
	 }
		
	    // Returned even when the position checks above fail, in which case the row keeps only the
	    // shared setup done before them.
	    return rlView;
	}

	private void getAlarmView(View tempView,boolean isAlarmSet){
	}
}
