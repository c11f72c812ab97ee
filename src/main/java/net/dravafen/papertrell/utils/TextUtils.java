package net.dravafen.papertrell.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

public final class TextUtils {

	private static Resources mResource;
	private static boolean showHeaderTitle;

	/**
	 * Returns null when the file is missing or any read fails. Bytes are decoded with the platform
	 * default charset.
	 */
	public static String getStringData(String filePath) {

		try {
			File file = new File(filePath);

			if (!file.exists()) {
				return null;
			}

			InputStream stream = new FileInputStream(filePath);
			byte buffer[] = new byte[stream.available()];
			stream.read(buffer);
			stream.close();

			return new String(buffer);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Decodes decimal numeric entities first, then the four named ones. For example,
	 * "A&#66;&amp;lt;" becomes "AB&lt;".
	 */
	public static String unescape(String source) {

		int i, j;
		String entity;
		String value;
		while (true) {
			i = source.indexOf("&#");
			if (i < 0)
				break;

			j = source.indexOf(";", i + 2);
			if (j < 0)
				break;

			// A non-numeric entity such as "&#x41;" ends decoding, and the text is returned
			// without the named replacements.
			try {
				entity = source.substring(i + 2, j);
				char ch = (char) Integer.parseInt(entity);
				value = source.substring(0, i) + ch + source.substring(j + 1);
				source = value;

			} catch (Exception e) {
				return source;
			}
		}

		// &amp; is replaced last, so "&amp;lt;" yields "&lt;" rather than "<".
		return source.replace("&quot;", "\"").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&amp;", "&");
	}

	public static String getStringData(AssetManager assetManager, String filePath) {
		try {
			InputStream stream = assetManager.open(filePath);
			byte buffer[] = new byte[stream.available()];
			stream.read(buffer);
			stream.close();

			return new String(buffer);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/***
	 * Check the length of the character based on width
	 * 
	 * @param textView
	 * @param strMessage
	 * @param width
	 */
	public static void setTVValue(TextView textView, String strMessage, int width) {
		int length = 0;
		if (strMessage != null) {
			// Getting size of the string to be displayed
			length = getMaxCharsForTV(textView, strMessage, width);
			textView.setText(addDotOnLengthExceeds(strMessage, length));
		}
	}

	/***
	 * Set "..." if the string/message length exceeds the char length
	 * 
	 * @param str
	 * @param maxChars
	 * @return
	 */
	public static String addDotOnLengthExceeds(String str, int maxChars) {
		if (str != null) {
			if (str.length() > maxChars) {
				str = str.substring(0, Math.max(maxChars - 3, 0)) + "...";
			}
		}

		return str;
	}

	/**
	 * Only a value equal to "true", ignoring case, shows the title. The return is View.VISIBLE or
	 * View.INVISIBLE, and INVISIBLE still keeps its layout space.
	 */
	public static int setHeaderTextProperties(TextView textView,
			int textColor, String text, int width, String value) {
		showHeaderTitle = false;
		if (value != null && !value.equals("")) {
			showHeaderTitle = Boolean.parseBoolean(value);
		} else {
			showHeaderTitle = false;
		}

		if (showHeaderTitle) {
			textView.setVisibility(View.VISIBLE);
			textView.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
			textView.setTextColor(textColor);
			setTVValue(textView, text, width);
		} else {
			textView.setVisibility(View.INVISIBLE);
		}

		return textView.getVisibility();
	}

	/***
	 * Returns the maximum characters that textview can display
	 * 
	 * @param textView
	 * @param strMessage
	 * @param width
	 * @return
	 */
	public static int getMaxCharsForTV(TextView textView, String strMessage, int width) {
		// Only the view's text size is copied into the Paint, not its typeface, so the count is an
		// estimate for the real font.
		Paint tvPaint = new Paint();
		tvPaint.setTextSize(textView.getTextSize());
		return tvPaint.breakText(strMessage, true, width, null);
	}

	/***
	 * Convert the string to boolean
	 * 
	 * @param value
	 * @return
	 */
	public static Boolean parseStringToBoolean(String value) {

		Boolean flag = false;
		try {
			flag = Boolean.parseBoolean(value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/***
	 * Convert the string to int
	 * 
	 * @param strValue
	 * @param intValue
	 * @return
	 */
	public static Integer parseStringToInt(String strValue, Integer intValue) {

		try {
			intValue = Integer.parseInt(strValue);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		return intValue;
	}

	/***
	 * Convert the string to color value
	 * 
	 * @param strValue
	 * @param color
	 * @return
	 */
	public static int parseStringToColor(String strValue, String color) {
		int colorValue = 0;
		try {
			colorValue = Color.parseColor(strValue);
		} catch (Exception ex) {
			if (color != null && color.startsWith("#") && (color.length() == 7 || color.length() == 9)) {
				colorValue = Color.parseColor(color);
			}

			ex.printStackTrace();
		}
		return colorValue;
	}

	/**
	 * For "a:b", index 0 gives "a" and index 1 gives "b". An out-of-range index gives "".
	 */
	public final static String getUserNameOrPassWord(String id, int index) {
		String value = "";
		try {
			value = id.split(":")[index];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;

	}

	public final static String getStringFromRes(Context context, int resId) {
		// The Resources of the first Context passed are cached and reused for every later call.
		if (mResource == null)
			mResource = context.getResources();
		return mResource.getString(resId);
	}

	public static String utf8Encode(String value) {
		String encodeValue = null;
		try {
			encodeValue = URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		return encodeValue;
	}

	/**
	 * The SHA-1 digest is 20 bytes, so the Base64 result is always 28 characters with no line
	 * breaks.
	 */
	public static String getEncryptedData(String text) throws Exception{
		MessageDigest crypt = MessageDigest.getInstance("SHA1");
	    crypt.update(text.getBytes("UTF8"));
	    return Base64.encodeToString(crypt.digest(), Base64.NO_WRAP);
	  }

	/***
	 * get text size for TextView based on device type and resolution
	 * 
	 * @return
	 */
	public static float getListViewTextSize() {
		// Tablets get 18 on extra-high resolution and 25 otherwise. Phones get 15 on high
		// resolution and 10 otherwise.
		return PapyrusConst.IS_TABLET ? PapyrusConst.IS_EXTRA_HIGH_RESOLUTION ? 18
						: 25
				: PapyrusConst.IS_HIGH_RESOLUTION ? 15f : 10f;
	}

	public static String replaceWith(String original, String oldChar,
			String newChar) {
		// oldChar is a regular expression, and "$" or "\" in newChar have special meaning.
		return original.replaceAll(oldChar, newChar);
	}
	public static String stringByAddingPercentEscapesUsingEncoding(String s, String encoding)
	        throws UnsupportedEncodingException {
	    // Printable ASCII characters that still need to be percent-escaped
	    String escapedChars = "\"%<>[\\]^`{|}";
	    byte[] bytes = s.getBytes(encoding);
	    StringBuilder buf = new StringBuilder(bytes.length);
	     
	    for (int i = 0; i < bytes.length; ++i) {
	        // Java bytes are signed, so adding 256 maps them to 0..255. In UTF-8, "é" becomes
	        // "%C3%A9".
	        int value = (bytes[i] < 0 ? bytes[i] + 256 : bytes[i]);
	        // Control characters, space, non-ASCII bytes and the listed characters are escaped.
	        // '+', '&' and '/' are kept.
	        if (value <= 32 || value >= 127 || escapedChars.indexOf(value) != -1) {
	            buf.append(String.format("%%%02X", value));
	        }
	        else {
	            buf.append((char)value);
	        }
	    }
	     
	    return buf.toString();
	}
	/**
	 * Returns null if the file cannot be opened. The caller must close the stream.
	 */
	public static InputStream readToInputStream(String fileName) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return fis;
	}
	
}
