package xyz.elbetor.kutu;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives token changes from Firebase, and keeps the push state in the app's preferences.
 */
public class KutuMessagingService extends FirebaseMessagingService {

    private static final String TOKEN = "token";
    private static final String PERMISSION_ASKED = "permissionAsked";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    /** The saved token, or null when there is none. */
    static String savedToken(Context context) {
        return preferences(context).getString(TOKEN, null);
    }

    /** Saves the token; null clears it. */
    static void saveToken(Context context, String token) {
        // putString with null removes the key.
        preferences(context).edit().putString(TOKEN, token).apply();
    }

    /** Whether the notification prompt has been shown. */
    static boolean permissionAsked(Context context) {
        return preferences(context).getBoolean(PERMISSION_ASKED, false);
    }

    static void markPermissionAsked(Context context) {
        preferences(context).edit().putBoolean(PERMISSION_ASKED, true).apply();
    }

    /** Firebase rotated the token; saving it keeps "info" current. */
    @Override
    public void onNewToken(String token) {
        saveToken(this, token);
    }
}
