/*
 * Initializes Firebase and logs each search to Firebase Analytics as a SearchAnalytics event
 * carrying the searched title and category as string parameters.
 */
package net.dravafen.papertrell.helpers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FabricHandler {

    public static void initFabric(Context mContext) {
        FirebaseApp.initializeApp(mContext);
    }

    public static void setSearchAnswers(String searchedTitle, String searchedCategory, Context ctx) {
        Bundle logEventData = new Bundle();
        logEventData.putString("SearchedTitle", searchedTitle);
        logEventData.putString("SearchedCategory", searchedCategory);

        FirebaseAnalytics.getInstance(ctx).logEvent("SearchAnalytics", logEventData);

    }

}
