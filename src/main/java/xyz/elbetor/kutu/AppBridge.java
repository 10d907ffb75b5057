/*
 * Receives calls from the hosted page's JavaScript, runs them on the UI thread after checking the
 * WebView's current host, and answers each by evaluating a script that passes the call's id, a
 * JSON result string and an error string to window.__kutuNative.reply. A push token request may
 * first wait in pendingTokenRequest for the notification permission dialog and then ask Firebase
 * Messaging for the token. Dictation may likewise wait in pendingSpeechRequest for the microphone
 * dialog, then drives one lazily created SpeechRecognizer. That recogniser's listener turns
 * callbacks into "speech" events, and the listening flag decides which callbacks still count;
 * destroy releases the recogniser.
 */
package xyz.elbetor.kutu;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single object exposed to the hosted web app as {@code window.KutuApp}.
 *
 * <p>Calls are accepted only while the WebView shows the configured site.
 *
 * <p>Calls are questions and answers: each carries an id, and every answer is
 * sent back to the page with that id, so several calls may be in flight at once.
 * Results travel as serialised JSON strings.
 *
 * <p>Dictation uses the system speech recogniser; its progress is sent to the
 * page as "speech" events.
 */
public class AppBridge {

    public static final String NAME = "KutuApp";

    private final KutuActivity activity;
    private final WebView webView;
    /** The one host allowed to call this interface. */
    private final String siteHost;

    /**
     * Launcher for the POST_NOTIFICATIONS dialog; its result goes to the callback registered in
     * the constructor, which resumes the waiting token request.
     */
    private final ActivityResultLauncher<String> permissionRequest;
    /**
     * Launcher for the RECORD_AUDIO dialog; its callback resumes the waiting dictation request
     * with the language saved beside it.
     */
    private final ActivityResultLauncher<String> microphoneRequest;

    /** Waiting for the token flow to finish, if it is running. */
    private String pendingTokenRequest;

    /**
     * Created on the first dictation start and reused for later sessions until destroy releases
     * it.
     */
    private SpeechRecognizer recognizer;
    /** Whether the page has started a session we have not finished. */
    private boolean listening;
    /** A session waiting for the system's microphone dialog. */
    private String pendingSpeechRequest;
    /**
     * Language requested by the waiting dictation call, kept so the microphone callback can start
     * the session exactly as asked.
     */
    private String pendingSpeechLanguage;

    /**
     * AndroidX requires registerForActivityResult to run before the activity reaches STARTED, so
     * this bridge has to be built early in the activity's lifecycle.
     */
    AppBridge(KutuActivity activity, WebView webView, String siteHost) {
        this.activity = activity;
        this.webView = webView;
        this.siteHost = siteHost;
        permissionRequest = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    // Taking and clearing the id before anything else frees the slot for the next
                    // request; a null id means no token call was waiting, so there is nobody to
                    // answer.
                    String id = pendingTokenRequest;
                    pendingTokenRequest = null;
                    if (id == null) return;
                    if (granted) {
                        fetchToken(id);
                    } else {
                        reply(id, null, "denied");
                    }
                });
        microphoneRequest = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    // Both fields are read before clearing, so the language survives into
                    // startListening while the slot is already free again.
                    String id = pendingSpeechRequest;
                    String language = pendingSpeechLanguage;
                    pendingSpeechRequest = null;
                    pendingSpeechLanguage = null;
                    if (id == null) return;
                    if (granted) {
                        startListening(id, language);
                    } else {
                        reply(id, null, "denied");
                    }
                });
    }

    /** Called from the page; the work runs on the UI thread. */
    @JavascriptInterface
    public void call(String id, String method, String payload) {
        // Methods marked @JavascriptInterface run on a WebView background thread, and WebView
        // calls such as getUrl and evaluateJavascript belong on the UI thread, hence the hop.
        activity.runOnUiThread(() -> handle(id, method, payload));
    }

    private void handle(String id, String method, String payload) {
        // Check where the WebView is every time rather than trusting what the
        // page claims about itself.
        String current = webView.getUrl();
        String host = current != null ? Uri.parse(current).getHost() : null;
        if (host == null || !host.equalsIgnoreCase(siteHost)) {
            reply(id, null, "not allowed here");
            return;
        }
        switch (method) {
            case "info":
                reply(id, info(), null);
                break;
            case "requestPushToken":
                requestToken(id);
                break;
            case "forgetPushToken":
                forgetToken();
                // The result is the JSON text null, so the page receives the string "null" and an
                // empty error.
                reply(id, "null", null);
                break;
            case "openNotificationSettings":
                openNotificationSettings();
                reply(id, "null", null);
                break;
            case "openAppSettings":
                openAppSettings();
                reply(id, "null", null);
                break;
            case "speechInfo":
                reply(id, speechInfo(), null);
                break;
            case "speechStart":
                speechStart(id, payload);
                break;
            case "speechStop":
                // stopListening lets the recogniser finish and deliver final results; listening
                // stays true so onResults or onError can still report the transcript and the "end"
                // event.
                if (recognizer != null && listening) recognizer.stopListening();
                // Answer at once rather than waiting for the session to wind down.
                reply(id, "null", null);
                break;
            case "speechCancel":
                cancelSpeech();
                reply(id, "null", null);
                break;
            case "appearance":
                try {
                    // A missing "dark" reads as false and a missing "color" as an empty string.
                    // No payload at all reads as the JSON text null, which is no object.
                    JSONObject look = new JSONObject(String.valueOf(payload));
                    // An IllegalArgumentException thrown while applying the look is answered with
                    // the same error as malformed JSON.
                    activity.setAppearance(look.optBoolean("dark"), look.optString("color"));
                    reply(id, "null", null);
                } catch (JSONException | IllegalArgumentException e) {
                    reply(id, null, "bad appearance");
                }
                break;
            default:
                reply(id, null, "unknown method " + method);
                break;
        }
    }

    /**
     * Builds the status the page reads at start-up; "token" is set to JSONObject.NULL because
     * org.json drops a key put with a plain null, and the page would then see no field at all.
     */
    private String info() {
        try {
            JSONObject info = new JSONObject();
            info.put("platform", "android");
            info.put("version", activity.versionName());
            info.put("systemDark", activity.systemDark());
            info.put("push", pushSupport());
            info.put("permission", permission());
            String token = KutuMessagingService.savedToken(activity);
            info.put("token", token != null ? token : JSONObject.NULL);
            return info.toString();
        } catch (JSONException e) {
            // Returns an empty object if building the JSON fails, so the page still gets parseable
            // text.
            return "{}";
        }
    }

    /**
     * Gives one of three words: "unconfigured" when push is not set up, "unavailable" when Play
     * services is missing, disabled or invalid, and "ready" otherwise; a status such as
     * SERVICE_VERSION_UPDATE_REQUIRED therefore still counts as ready.
     */
    private String pushSupport() {
        if (!KutuApplication.pushConfigured()) return "unconfigured";
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        return status != ConnectionResult.SERVICE_MISSING
                && status != ConnectionResult.SERVICE_DISABLED
                && status != ConnectionResult.SERVICE_INVALID
                ? "ready" : "unavailable";
    }

    /**
     * Enabled notifications always mean "granted"; on Android 13 or later an app that has never
     * asked reports "prompt"; every other case, including a user switching notifications off on
     * older versions, is "denied".
     */
    private String permission() {
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) return "granted";
        // Before the app has asked there is nothing to refuse yet.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !KutuMessagingService.permissionAsked(activity)
                ? "prompt" : "denied";
    }

    /**
     * Steps run in order: push support, then the runtime permission on Android 13 or later, then
     * whether notifications are enabled at all, and only then the token fetch; a failure at any
     * step answers with that reason.
     */
    private void requestToken(String id) {
        String support = pushSupport();
        if (!"ready".equals(support)) {
            reply(id, null, support);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Only one dialog may be waiting; a second call meanwhile gets an error instead of
            // replacing the first id, which would leave that call unanswered.
            if (pendingTokenRequest != null) {
                reply(id, null, "The permission is already being asked.");
                return;
            }
            pendingTokenRequest = id;
            // Marked before launching, so permission() reports "denied" rather than "prompt" once
            // the user has been asked.
            KutuMessagingService.markPermissionAsked(activity);
            permissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        // On older versions, or with the permission granted, the user may still have switched
        // notifications off in settings, which makes a token useless.
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            reply(id, null, "denied");
            return;
        }
        fetchToken(id);
    }

    private void fetchToken(String id) {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // Turns automatic token handling back on, since forgetToken switches it off.
        messaging.setAutoInitEnabled(true);
        // The listener is scoped to the activity, and such listeners are removed when the activity
        // stops, so a result arriving after that gets no reply.
        messaging.getToken().addOnCompleteListener(activity, task -> {
            String token = task.isSuccessful() ? task.getResult() : null;
            if (token == null) {
                Exception error = task.getException();
                reply(id, null, "Could not get a push token"
                        + (error != null ? ": " + error.getMessage() : "."));
                return;
            }
            KutuMessagingService.saveToken(activity, token);
            // The token travels inside the answer to this call.
            reply(id, "{\"token\":" + JSONObject.quote(token) + "}", null);
        });
    }

    private void forgetToken() {
        // The saved token is cleared even when push is not configured, so info() stops reporting
        // it.
        KutuMessagingService.saveToken(activity, null);
        if (KutuApplication.pushConfigured()) {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(false);
            // Deletion is not awaited; the caller answers the page straight away.
            messaging.deleteToken();
        }
    }

    private void openNotificationSettings() {
        Intent intent;
        // Android 8 and later have a per-app notification screen; older versions fall back to the
        // app's details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No settings screen to open; nothing to do.
        }
    }

    private void openAppSettings() {
        // Opens the system details screen for this package, where permissions can be changed.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No settings screen to open; nothing to do.
        }
    }

    /* -------------------------------- dictation ------------------------------- */

    private String speechInfo() {
        try {
            JSONObject info = new JSONObject();
            info.put("available", SpeechRecognizer.isRecognitionAvailable(activity));
            // The microphone reports only "granted" or "prompt", never "denied"; a refused
            // permission is asked again at the next start.
            info.put("permission", microphoneAllowed() ? "granted" : "prompt");
            info.put("webAudio", true);
            return info.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private boolean microphoneAllowed() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks availability first, then reads the optional language, then either waits for the
     * microphone dialog or starts at once; the page gets its answer from startListening, the
     * permission callback or an error here.
     */
    private void speechStart(String id, String payload) {
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            reply(id, null, "unavailable");
            return;
        }
        String language = null;
        try {
            // No payload at all reads as the JSON text null, which is no object.
            JSONObject options = new JSONObject(String.valueOf(payload));
            if (options.has("language") && !options.isNull("language")) {
                language = options.getString("language");
            }
        } catch (JSONException ignored) {
            // A missing or malformed payload just means no language preference.
        }
        if (!microphoneAllowed()) {
            // As with push, only one microphone dialog may wait at a time.
            if (pendingSpeechRequest != null) {
                reply(id, null, "The permission is already being asked.");
                return;
            }
            pendingSpeechRequest = id;
            pendingSpeechLanguage = language;
            microphoneRequest.launch(Manifest.permission.RECORD_AUDIO);
            return;
        }
        startListening(id, language);
    }

    /**
     * Reuses the recogniser, cancelling a running session first so two sessions never overlap; the
     * reply is sent right after starting, before the "start" event arrives from onReadyForSpeech.
     */
    private void startListening(String id, String language) {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(new SpeechEvents());
        } else if (listening) {
            recognizer.cancel();
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Free-form dictation, not a command menu.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Partial results feed the interim transcript; one alternative is enough because firstOf
        // reads only the first.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        // An empty language leaves the recogniser on its default.
        if (language != null && !language.isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        }
        // Allow longer pauses before the recogniser ends the session.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2000L);
        intent.putExtra(
                RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2000L);

        // Set before starting so the callbacks of the new session pass the listening checks.
        listening = true;
        recognizer.startListening(intent);
        reply(id, "null", null);
    }

    /**
     * Unlike speechStop, this discards the session: with the flag cleared no transcript, error or
     * "end" event follows.
     */
    private void cancelSpeech() {
        if (recognizer != null && listening) {
            // Clearing the flag first makes late callbacks from the recogniser be ignored.
            listening = false;
            recognizer.cancel();
        }
    }

    /**
     * Releases the recogniser; a later dictation start creates a fresh one.
     */
    void destroy() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        listening = false;
    }

    /**
     * Gives the best recognition or "" when the bundle, list or first entry is missing.
     */
    private static String firstOf(Bundle bundle) {
        if (bundle == null) return "";
        ArrayList<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return results != null && !results.isEmpty() && results.get(0) != null
                ? results.get(0) : "";
    }

    /**
     * Exactly one of the two fields carries the text; a partial "hello wor" becomes
     * {"type":"transcript","final":"","interim":"hello wor"}.
     */
    private void transcript(String text, boolean isFinal) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", "transcript");
            event.put("final", isFinal ? text : "");
            event.put("interim", isFinal ? "" : text);
            event(event);
        } catch (JSONException ignored) {
            // It is a string; building it cannot fail.
        }
    }

    private static JSONObject simple(String type) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
        } catch (JSONException ignored) {
        }
        return object;
    }

    /**
     * Collapses the recogniser's error numbers into the few codes the page handles; anything not
     * listed becomes "other".
     */
    private static String errorCode(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED: return "network";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            case SpeechRecognizer.ERROR_NO_MATCH: return "no-speech";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "not-allowed";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "unavailable";
            default: return "other";
        }
    }

    /** Plain words for the failures a person could act on; others stay silent. */
    private static String errorMessage(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "The microphone could not be used.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                return "The phone's speech service is busy. Try again in a moment.";
            case SpeechRecognizer.ERROR_CLIENT:
                return "The phone's speech service stopped.";
            default:
                return null;
        }
    }

    /**
     * Turns recogniser callbacks into page events; onReadyForSpeech sends "start" without checking
     * listening, while the other reporting callbacks skip once the session has ended.
     */
    private class SpeechEvents implements RecognitionListener {
        @Override public void onReadyForSpeech(Bundle params) { event(simple("start")); }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onEvent(int type, Bundle params) {}

        @Override
        public void onRmsChanged(float rmsdB) {
            // A late callback after the session has ended must not draw a level meter.
            if (!listening) return;
            // Maps roughly -2..10 dB onto 0..1 and clamps the rest: rmsdB 4 gives (4+2)/12 = 0.5,
            // -5 gives 0, and 13 gives 1.
            float level = Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f));
            try {
                JSONObject event = new JSONObject();
                event.put("type", "level");
                event.put("value", level);
                event(event);
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onError(int error) {
            // Report the end of each session only once.
            if (!listening) return;
            // Clearing the flag first means a later onResults or onError for the same session is
            // dropped.
            listening = false;
            try {
                JSONObject event = new JSONObject();
                event.put("type", "error");
                event.put("code", errorCode(error));
                String message = errorMessage(error);
                if (message != null) event.put("message", message);
                event(event);
            } catch (JSONException ignored) {
            }
            // "end" always follows "error", so the page can use "end" alone to reset its controls.
            event(simple("end"));
        }

        @Override
        public void onResults(Bundle results) {
            if (!listening) return;
            // The final transcript is sent before "end", so the page has the text when it closes
            // the session.
            listening = false;
            transcript(firstOf(results), true);
            event(simple("end"));
        }

        @Override
        public void onPartialResults(Bundle partial) {
            // Partial results leave listening set, since more results or the final one may still
            // come.
            if (!listening) return;
            transcript(firstOf(partial), false);
        }
    }

    /** Named hooks the page must provide. Absent ones are simply skipped. */
    private void event(JSONObject event) {
        // The event travels as a JSON string inside a JavaScript string argument, so the page must
        // parse it; the && chain makes the script do nothing when the hooks are absent.
        String code = "window.__kutuNative&&window.__kutuNative.event&&window.__kutuNative.event("
                + JSONObject.quote("speech") + "," + JSONObject.quote(event.toString()) + ")";
        webView.evaluateJavascript(code, null);
    }

    /** Tells the page that the system appearance changed. */
    void systemTheme(boolean dark) {
        // For dark true the page receives the name "systemTheme" and the string {"dark":true}.
        String code = "window.__kutuNative&&window.__kutuNative.event&&window.__kutuNative.event("
                + JSONObject.quote("systemTheme") + ","
                + JSONObject.quote("{\"dark\":" + dark + "}") + ")";
        webView.evaluateJavascript(code, null);
    }

    /** Answer a call from the page. */
    private void reply(String id, String result, String error) {
        // Missing values are passed as a JavaScript null, not a quoted string.
        String code = "window.__kutuNative&&window.__kutuNative.reply("
                + JSONObject.quote(id) + "," + (result != null ? JSONObject.quote(result) : "null")
                + "," + (error != null ? JSONObject.quote(error) : "null") + ")";
        webView.evaluateJavascript(code, null);
    }
}
