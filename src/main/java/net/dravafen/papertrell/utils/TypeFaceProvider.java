/*
 * Asks the Google Play services font provider for a downloadable font family and applies the
 * result to a TextView or Button once it arrives. Both request methods build the same query and
 * hand the fetch to one shared background handler. If the download fails, they fall back to the
 * Aleo font bundled in the app's assets.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import net.dravafen.papertrell.baselibrary.R;

public class TypeFaceProvider {
	private static Handler mHandler;

	/**
	 * Path inside the app's assets that getTypeFace loads as the fallback font.
	 */
	public static final String aleo_regular = "fonts/Aleo-Regular.otf";

	static public void requestDownloadFont(final Context mContext, final String familyName, final TextView textView, int weight) {
		try {

			// Weights of 100 or below become regular weight, so 0 or 100 gives 400, while 300 or
			// 700 pass through unchanged.
			if (weight <= 100) {
				weight = 400;
			}
			// The query asks for an upright (italic 0.0), normal-width (1.0) style with best
			// effort, so the provider may return the closest available match.
			String query = new QueryBuilder(familyName)
					.withBestEffort(true)
					.withItalic(0.0f)
					.withWeight(weight)
					.withWidth(1.0f)
					.build();
			// The authority, package and certificate array name the Play services font provider; a
			// certificate mismatch makes the request fail.
			FontsContractCompat.requestFont(
					mContext,
					new FontRequest(
							"com.google.android.gms.fonts",
							"com.google.android.gms",
							query,
							R.array.google_fonts_certs), new FontsContractCompat.FontRequestCallback() {
						@Override
						public void onTypefaceRetrieved(Typeface typeface) {
							Log.v("TypefaceTextView:" + familyName, "success");

							try {
								if (textView != null) {
									textView.setTypeface(typeface);
								} else Log.v("TypefaceTextView", "null");

							} catch (final Exception ex) {
								ex.printStackTrace();
								Log.v("TypefaceTextView", "exception");
							}
						}

						@Override
						public void onTypefaceRequestFailed(int reason) {
							Log.v("TypefaceTextView", "fail=" + familyName);
							// The fallback replaces the typeface only when the text view exists.
							if (textView != null && TypeFaceProvider.getTypeFace(mContext) != null)
								textView.setTypeface(TypeFaceProvider.getTypeFace(mContext));
						}

					}, TypeFaceProvider.getThreadHandler());


		} catch (Exception ex) {
			// Errors while building or sending the request are only logged, so the view keeps its
			// current typeface.
			ex.printStackTrace();
		}
	}


	static public void requestDownloadFontButton(final Context mContext, final String familyName, final Button button, int weight) {
		try {
			// Unlike the TextView version, this passes the weight through unchanged and does not
			// check the button for null.
			String query = new QueryBuilder(familyName)
					.withBestEffort(true)
					.withItalic(0.0f)
					.withWeight(weight)
					.withWidth(1.0f)
					.build();
			FontsContractCompat.requestFont(
					mContext,
					new FontRequest(
							"com.google.android.gms.fonts",
							"com.google.android.gms",
							query,
							R.array.google_fonts_certs), new FontsContractCompat.FontRequestCallback() {
						@Override
						public void onTypefaceRetrieved(Typeface typeface) {
							Log.v("TypefaceButton", "success");
							button.setTypeface(typeface);
						}

						@Override
						public void onTypefaceRequestFailed(int reason) {
							Log.v("TypefaceButton", "fail");
							if (TypeFaceProvider.getTypeFace(mContext) != null)
								button.setTypeface(TypeFaceProvider.getTypeFace(mContext));
						}

					}, TypeFaceProvider.getThreadHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Lazily starts one "fonts" HandlerThread that every later request reuses.
	 */
	private static Handler getThreadHandler() {
		if (mHandler == null) {
			HandlerThread handlerThread = new HandlerThread("fonts");
			handlerThread.start();
			mHandler = new Handler(handlerThread.getLooper());
		}
		return mHandler;
	}

	public static Typeface getTypeFace(Context context) {
		return Typeface.createFromAsset(context.getAssets(), aleo_regular);
	}
}
