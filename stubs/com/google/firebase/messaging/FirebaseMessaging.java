/*
 * Stand-in for Firebase Cloud Messaging, which needs Google's servers. The token is a random one
 * kept in this install's preferences until deleteToken drops it.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String TOKEN = "token";

    private static FirebaseMessaging instance;

    private final SharedPreferences store;

    private FirebaseMessaging(FirebaseApp app) {
        store = app.getApplicationContext()
                .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
    }

    /** Throws IllegalStateException while no FirebaseApp is initialised. */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseMessaging(app);
        return instance;
    }

    /** Tokens are made only when asked for here, so there is nothing to switch. */
    public void setAutoInitEnabled(boolean enabled) {
    }

    /** This install's token; a new one is made when there is none. */
    public synchronized Task<String> getToken() {
        String token = store.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store.edit().putString(TOKEN, token).apply();
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        store.edit().remove(TOKEN).apply();
        return Tasks.forResult(null);
    }
}
