/*
 * Holds home-screen appearance settings in a single shared instance. setHomeComponentProperties
 * reads a string map, turns visibility flags into View constants and colour strings into ints, and
 * picks a logo drawable from the header text colour; the getters then hand these values to
 * callers. Depending on the key, a value missing from a later map is either replaced with null or
 * kept from the previous call, so call order matters.
 */
package net.dravafen.papertrell.baselibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.util.HashMap;

import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.Utils;

public class HomeComponentProperties {
	private String headerBG = "";
	private Bitmap bmpHomeScreenBG,bmpHeaderBG;
	private String infoImagePath;
	private String bgImagePath = "";
	private int captionVisiblity,headerTextColor;
	private String buttonTextColor = "";
	private int mBlurbBtnBackground;
	private String headerTitle = "";
	/**
	 * Created eagerly and never replaced; the private constructor keeps it the only instance.
	 */
	private static HomeComponentProperties instance = new HomeComponentProperties();
	private String AppbarPath;
	private int appBarCaptionVisiblity;
	private int headertextVisibility;
	private String mainSectionCaptionBGColor = "";
	private String appbarCaptionBGColor;
	private boolean showTitleNameText = false;
	private String firstTimePopup = null;
	private String startUpComponentUrl = null;

 private HomeComponentProperties() {}
 
 public static HomeComponentProperties getInstance(){
  return instance; 
 }
 
 public void setHomeComponentProperties(HashMap<String, String>propertyMap){
 	 
	 // A plain get stores null for a missing key, replacing any previous value.
	 infoImagePath = propertyMap.get("InfoImage");
	 headerBG = propertyMap.get("HeaderBackground");
	 // ShowHeaderText and HeaderText change their fields only when present. A map without them
	 // keeps the earlier value, which starts as View.VISIBLE (0) and the empty string.
	 if(propertyMap.containsKey("ShowHeaderText")){
		 String showHeaderTextVisibility = propertyMap.get("ShowHeaderText");
		 headertextVisibility = (showHeaderTextVisibility.equalsIgnoreCase("visible") || showHeaderTextVisibility.equalsIgnoreCase("true"))?View.VISIBLE:View.GONE;
	 }
	 if(propertyMap.containsKey("HeaderText"))
		 headerTitle = propertyMap.get("HeaderText");
	 // parseBoolean gives false for a missing key and for any text other than "true", ignoring
	 // case.
	 showTitleNameText=Boolean.parseBoolean(propertyMap.get("ShowTitleNameText"));
	 String headerTextColorStr = propertyMap.get("HeaderTextColor");
	 // Only strings starting with "#" are parsed, so a missing value or a bare "ffffff" falls back
	 // to white; a "#" string that Color.parseColor rejects throws IllegalArgumentException.
	 if (headerTextColorStr!=null && headerTextColorStr.startsWith("#")){
	  headerTextColor = Color.parseColor(headerTextColorStr); 
	 }else{
	  headerTextColor = Color.parseColor("#ffffff");
	 }
	 // "visible" or "true", in any case, gives View.VISIBLE and any other text gives View.GONE;
	 // "visible" is passed as the default for a missing key.
	 String visibility = Utils.getKeyValue(propertyMap, "CaptionVisibility","visible");
	 captionVisiblity = (visibility.equalsIgnoreCase("visible") || visibility.equalsIgnoreCase("true"))?View.VISIBLE:View.GONE;
	 bgImagePath = propertyMap.get("BgImage");
	 AppbarPath = propertyMap.get("AppbarBackground");
	 String appBarCaptionVisibility = Utils.getKeyValue(propertyMap, "AppBarCaptionVisibility","visible");
	 appBarCaptionVisiblity = (appBarCaptionVisibility.equalsIgnoreCase("visible") || appBarCaptionVisibility.equalsIgnoreCase("true"))?View.VISIBLE:View.GONE;
	 mainSectionCaptionBGColor = propertyMap.get("MainsectionCaptionBackground");
	 appbarCaptionBGColor = propertyMap.get("AppbarCaptionBackground");
	 
	 // ButtonTextColor is used when present; otherwise MainSectionButtonTextColor is used, and it
	 // may itself be null.
	 if(propertyMap.get("ButtonTextColor") == null)
		 buttonTextColor = propertyMap.get("MainSectionButtonTextColor");
	 else
		 buttonTextColor = propertyMap.get("ButtonTextColor");
	 // A brightness above 130 picks the normal logo drawable; 130 or below picks the hover one.
	 int brighness = ColorUtils.getBrightness(headerTextColor);
	 if(brighness > 130){
		 mBlurbBtnBackground = R.drawable.papertrell_logo_normal;
	 }else{
		 mBlurbBtnBackground = R.drawable.papertrell_logo_hover;
	 } 
	 if(propertyMap.containsKey("FirstTimePopup")){
		 firstTimePopup = propertyMap.get("FirstTimePopup").toString();
	 }
	 
	 // The StartUpComponent key only gates the read; the URL itself comes from
	 // StartUpInternalLink. Without the gate key, the previous URL is kept.
	 if(propertyMap.containsKey("StartUpComponent")){
		 startUpComponentUrl = propertyMap.get("StartUpInternalLink");
	 }
	 
 }
 
 public int getMBbtnbackground() {
	 return mBlurbBtnBackground;
 }
 
 public String getMainSectionCaptionbackground() {
  return mainSectionCaptionBGColor;
 }
 
 public String getAppBarCaptionBG() {
  return appbarCaptionBGColor;
 }
 
 public int getHeadertextVisibility(){
	 return headertextVisibility;
 }
 
 public String getAppbarPath(){
 	return AppbarPath;
 }
 
 public String getHeaderImagePath() {
  return headerBG;
 }

 public String getBgImagePath(){
  return bgImagePath;
 }
 
 public String getButtonTextColor() {
   return buttonTextColor;
 }
 
 public String getHeaderTitle() {
  return headerTitle;
 }
 
 public int getHeaderTextColor() {
  return headerTextColor;
 }

 
 public Bitmap getBmpHomeScreenBG() {
  return bmpHomeScreenBG;
 }
 
 public int getMainCaptionVisiblity() {
  return captionVisiblity;
 }
 
 public int getAppBarCaptionVisiblity() {
  return appBarCaptionVisiblity;
 }
 
 
 /**
  * Overrides the BgImage value until the next setHomeComponentProperties call replaces it.
  */
 public void setBgImagePath(String imagepath) {
  bgImagePath = imagepath;
 }
 
 public void setHeaderImagePath(String imagepath) {
  headerBG = imagepath;
 }
 
  
 public boolean getTitleNameTextVisibility(){
  return showTitleNameText;
 }
 
 public String getFirstTimePopup(){
  return firstTimePopup;
 }
 
 public String getStartUpComponentUrl() {
  return startUpComponentUrl;
 }
 
}
