package xyz.elbetor.kutu;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * Sets up Firebase at start, when BuildConfig holds a Firebase project.
 */
public class KutuApplication extends Application {

    /** Whether all four Firebase values are filled in rather than the shipped placeholders. */
    static boolean pushConfigured() {
        return filled(BuildConfig.FIREBASE_API_KEY) && filled(BuildConfig.FIREBASE_APP_ID)
                && filled(BuildConfig.FIREBASE_PROJECT_ID) && filled(BuildConfig.FIREBASE_SENDER_ID);
    }

    private static boolean filled(String value) {
        return !value.isEmpty() && !value.startsWith("YOUR_");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without a project Firebase stays untouched; AppBridge then answers "unconfigured".
        if (!pushConfigured()) return;
        FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                .setApiKey(BuildConfig.FIREBASE_API_KEY)
                .setApplicationId(BuildConfig.FIREBASE_APP_ID)
                .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
                .setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID)
                .build());
    }
}
