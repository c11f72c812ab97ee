/*
 * Builds an alert dialog with a titled header, an optional logo, a message body and one row of
 * buttons, one per label passed in. The setters for colors, button drawables, layout params and
 * logo take effect only when called before the dialog is first shown, because onCreate reads them
 * in init and setButtons. A click hands the button's index to the CustomDialogListener. The dialog
 * cancels itself when the listener returns true or when no listener is set. initAnimations
 * prepares fade-in and fade-out sets, and when the fade-out set ends it dismisses the dialog.
 */
package net.dravafen.papertrell.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;

public class CustomDialog extends AlertDialog{

	private Context mContext;
	private String[] arrButtons;
	private CustomDialogListener dialogListener;
	private Button btn;
	/**
	 * One LayoutParams object is shared by every button, so the weight and width set in setButtons
	 * land on the object passed to setBtnParams.
	 */
	LinearLayout.LayoutParams params;
	Drawable[] btnDrawables;
	private ImageView bookIcon;
	private PTextView exitText;
	private LinearLayout llBtnContainer;
	private LinearLayout llMainContent;
	private LinearLayout llHeader;
	private PTextView bookTitle;
	private AnimationSet animSetIn,animSetOut;
	private Animation dialogFadeIn,dialogFadeOut;
	private AlphaAnimation alphaIn,alphaOut;
	private String message,title;
	private LinearLayout llDialogBody;
	/**
	 * Default body and header colors, replaced through setBodyColors and setHeaderColors.
	 */
	int bodyFontColor=Color.DKGRAY;
	int bodyBGColor=Color.WHITE;
	int headerBGColor = BookShelfTheme.BOOKSHELF_THEME_COLOUR;
	int headerFontColor=Color.DKGRAY;
	private ImageView ivLogo;
	boolean logoVisible=false;
	String logoImagePath;
	
	
	
	/**
	 * Must be called before the dialog is shown, because init reads these values only once.
	 */
	public void setLogoVisible(boolean isVisible, String imgPath) {
		this.logoVisible = isVisible;
		this.logoImagePath=imgPath;
	}

	public CustomDialog(Context context,String[] arrButtons,String title,String message,
			CustomDialogListener dialogListener ) {
		super(context);
		mContext = context;
		this.arrButtons = arrButtons;
		// Default for each button: full width, with height wrapping its text.
		params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.dialogListener = dialogListener;
		this.title=title;
		this.message=message;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog);
		
		init();
		setButtons();
		initAnimations();
		
	}
	
	
	/**
	 * Each row holds the background color at index 0 and the text color at index 1, for the button
	 * with the same index.
	 */
	public void setBtnColors(int [][] btnColors)
	{
		this.btnColors=btnColors;
	}
	
	
	public void setBtnParams(LinearLayout.LayoutParams params)
	{
		this.params=params;
	}
		
	public void setBtnDrawable(Drawable[] btnDrawables)
	{
		this.btnDrawables=btnDrawables;
	}
	

	/**
	 * sets the buttons in the dialog box
	 */
	int [][] btnColors;
	private void setButtons() {
		
		int len=arrButtons.length;
		// The weight sum equals the button count. With more than one button, each button gets
		// weight 1 and width 0, so the buttons share the row equally. The spacers carry no weight
		// and keep their 2 dp width.
		llBtnContainer.setWeightSum(len);
		int padding= DisplayUtils.dpToPx(mContext, 5);
		
		for(int i=0;i<len;i++)
		{
			btn=new Button(mContext);
			btn.setText(arrButtons[i]);
			
			if(len>1)
			{
				params.weight=1;
				params.width=0;
			}
			
			
			btn.setTextSize(16);
			btn.setLayoutParams(params);
			btn.setPadding(padding, padding, padding, padding);
		
			// Each button's background is chosen in this order: a drawable at its index, then a
			// color pair at its index, then a fixed grey. When an array is shorter than the button
			// list, the remaining buttons fall through to the next choice.
			if(btnDrawables!=null && i<btnDrawables.length)
		
				btn.setBackground(btnDrawables[i]);
			
		
			else if(btnColors!=null && i<btnColors.length)
			{
				btn.setBackgroundColor(btnColors[i][0]);
				btn.setTextColor(btnColors[i][1]);
			}
			else
				btn.setBackgroundColor(Color.parseColor("#C0C4C5"));
			

			// The id is the button index (0 for the first label), and this index is what the
			// listener receives.
			btn.setId(i);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Defaults to closing when no listener is set.
					boolean flag=true;
					if(dialogListener!=null)
						flag=dialogListener.onBtnClicked(v.getId());
					if(flag==true)
						cancel();
				}
			});
			
			llBtnContainer.addView(btn);
			
			// A spacer goes only between buttons; three buttons give button, spacer, button,
			// spacer, button.
			if(i!=len-1)
			{
				View v=new View(mContext);
				v.setBackgroundColor(Color.TRANSPARENT);
				LinearLayout.LayoutParams alertDivParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(mContext, 2), LinearLayout.LayoutParams.WRAP_CONTENT);
				v.setLayoutParams(alertDivParams);
				llBtnContainer.addView(v);
			}
		}
		
	}	
	
	
	public void setHeaderColors(int fontColor,int bgColor)
	{
		headerBGColor=bgColor;
		headerFontColor=fontColor;
	}
	
	public void setBodyColors(int fontColor,int bgColor)
	{
		bodyBGColor=bgColor;
		bodyFontColor=fontColor;
	}


	/**
	 * initializes components
	 */
	private void init() {

		// Clearing the window background lets the layout's own shape backgrounds show at the
		// edges.
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		bookTitle=(PTextView)findViewById(R.id.book_title);
		bookTitle.setText(title);
		bookTitle.setTextColor(headerFontColor);
		bookIcon=(ImageView)findViewById(R.id.book_icon);
		
		ivLogo=(ImageView)findViewById(R.id.ivLogo);	
		if(logoVisible){
			ivLogo.setVisibility(View.VISIBLE);
			if(logoImagePath!=null){
				GlideLib glide=new GlideLib(mContext);
				glide.setTitleImgUrl(logoImagePath).loadImageInto(ivLogo,null);
			}
		}			
		
		exitText=(PTextView)findViewById(R.id.exitText);
		exitText.setText(message);
		exitText.setTypeFace(16);
		exitText.setTextColor(bodyFontColor);
		llMainContent=(LinearLayout)findViewById(R.id.llMainContent);
		llBtnContainer=(LinearLayout)findViewById(R.id.llbtncontainer);
		llHeader=(LinearLayout)findViewById(R.id.dialog_header);
		llDialogBody=(LinearLayout)findViewById(R.id.llDialogBody);
		llDialogBody.setBackgroundColor(bodyBGColor);
		
		// Both backgrounds must be GradientDrawable shapes, or the casts throw. mutate gives this
		// view its own drawable state, so the recoloring does not change other views that use the
		// same drawable resource.
		GradientDrawable btnContainerDrawable=(GradientDrawable) llBtnContainer.getBackground();
		btnContainerDrawable=(GradientDrawable) btnContainerDrawable.mutate();
		btnContainerDrawable.setColor(bodyBGColor);
		btnContainerDrawable.invalidateSelf();
		
		GradientDrawable llHeaderDrawable=(GradientDrawable) llHeader.getBackground();
		llHeaderDrawable=(GradientDrawable) llHeaderDrawable.mutate();
		llHeaderDrawable.setColor(headerBGColor);
		llHeaderDrawable.invalidateSelf();
		
		
		// The book icon is hidden whenever the theme sets a header foreground image.
		if (BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE != null)
		{
			bookIcon.setVisibility(View.GONE);
		}
		
	}

	private void initAnimations() {
		
		// false lets each animation in a set keep its own interpolator instead of sharing the
		// set's.
		animSetIn=new AnimationSet(false);
		animSetOut=new AnimationSet(false);
		
		// The alpha fades run between 30% and full opacity over 300 ms and are paired with the
		// fade animations loaded from resources.
		alphaIn=GetAnimation.getAlphaAnimation(0.3f, 1.0f, 300);
		alphaOut=GetAnimation.getAlphaAnimation(1.0f, 0.3f, 300);
		
		dialogFadeIn=AnimationUtils.loadAnimation(mContext, R.anim.custom_dialog_fade_in);
		dialogFadeIn.setStartOffset(0);
		
		dialogFadeOut=AnimationUtils.loadAnimation(mContext, R.anim.custom_dialog_fade_out);
		dialogFadeOut.setStartOffset(0);
		
		
		animSetIn.addAnimation(alphaIn);
		animSetIn.addAnimation(dialogFadeIn);
		
		animSetOut.addAnimation(alphaOut);
		animSetOut.addAnimation(dialogFadeOut);
		
		animSetOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// dismiss is used rather than cancel, so the end of the closing animation does not
				// go through the cancel path.
				CustomDialog.this.dismiss();
			}
		});
		
		
		
	}
	

	/**
	 * Shows the dialog, ignoring the failure when the window token is no longer valid
	 */
	@Override
	public void show() {
		try{
			super.show();
		}catch(WindowManager.BadTokenException e){
			e.printStackTrace();
		}
	}


	@Override
	public void cancel() {		
		super.cancel();		
	}


	/**
	 * Listener immplemented by classes to recieve the button click event in the custom dialog
	 *
	 */
	public interface CustomDialogListener 
	{
		/**
		 * Return true to let the dialog close after the click, or false to keep it open.
		 */
		public boolean onBtnClicked(int id);
		
	}
	
}
