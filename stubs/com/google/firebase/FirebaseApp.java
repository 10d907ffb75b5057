/*
 * Stand-in for Firebase's FirebaseApp: holds the one app that initializeApp set up, which
 * FirebaseMessaging needs.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        instance = new FirebaseApp(context);
        return instance;
    }

    /** Throws while no app is initialised, as Firebase does. */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
