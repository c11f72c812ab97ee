/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common). The registry here does
 * not serve the Play services libraries that the real one needs, so this keeps only the call the app
 * makes: initializeApp sets up the one default app for the application.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null)
            defaultApp = new FirebaseApp();
        return defaultApp;
    }
}
