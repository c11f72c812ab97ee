/*
 * Wraps a loading popup. The view inflates a loader layout into a focusable PopupWindow sized to
 * the screen dimensions in PapyrusConst, and fills in heading and message only when given
 * non-empty text. showPopup posts the display 50 ms later on a Handler. hidePopUp drops that
 * pending post before dismissing, so a hide that arrives first keeps the popup from appearing
 * afterwards.
 */
package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;

public class CustomLoaderView extends LinearLayout {

	PopupWindow popupWindow;
	
	PTextView ptHeading,ptMessage,ptHoldmessage;
	
	int width,height;
	
	View popupView;
	
	Handler handler;
	
	String viewHeading = "",viewMessage = "";
	
	Context mContext;
	
	public CustomLoaderView(Context context) {
		super(context, null);
		mContext = context;
		init();
	}
	
	public CustomLoaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public CustomLoaderView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    mContext = context;
	    init();
	}
	
	/**
	 * Heading and message are set before init because init copies them into the layout.
	 */
	public CustomLoaderView(Context context, String title, String message) {
		super(context, null);
		mContext = context;
		viewHeading = title;
		viewMessage = message;
		
		init();
	}
	 
	private void init(){
		 width = mContext.getResources().getDisplayMetrics().widthPixels;
		 height = mContext.getResources().getDisplayMetrics().heightPixels;

	     LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     popupView = layoutInflater.inflate(R.layout.custom_loader_view, null);  
	     
	     popupWindow = new PopupWindow(popupView, PapyrusConst.SCREEN_WIDTH, PapyrusConst.SCREEN_HEIGHT,true);
	     
	     setUI();
	     initValues();
	}
	
	private void setUI(){
		
		ptHeading = (PTextView)popupView.findViewById(R.id.ptHeading);
		ptMessage = (PTextView)popupView.findViewById(R.id.ptMessage);
		ptHoldmessage = (PTextView)popupView.findViewById(R.id.ptLoadingmessage);
	}
	
	private void initValues(){
		
		// Null or empty text leaves the layout's default text in place.
		if(!TextUtils.isEmpty(viewHeading))
			ptHeading.setText(viewHeading);
		if(!TextUtils.isEmpty(viewMessage))
			ptMessage.setText(viewMessage); 
	}
	
	public void showPopup(){
		try{
			   // new Handler() binds to the calling thread's Looper, so showPopup needs a thread
			   // that has one. Each call replaces the field, so hidePopUp clears only posts made
			   // through the latest Handler.
			   handler = new Handler();
			    handler.postDelayed(new Runnable() {
			      public void run() {
			    	  try{
							if (null != popupWindow && popupWindow.isFocusable()) {
				     			popupWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
				     			popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
							}
			    	  }catch(Exception e){
			    		  e.printStackTrace();
			    		  Log.v("CustomLoaderView", ""+e.getMessage());
			    	  }
			      }
			    }, 50);
		}catch(Exception e){
			Log.e("", "VIEW ERROR " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Also cancels a show that showPopup has still pending.
	 */
	public void hidePopUp(){
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		popupWindow.dismiss();
	}
	
}
