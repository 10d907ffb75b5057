/*
 * Drives KutuActivity through Robolectric's lifecycle, then calls the bridge registered on its
 * WebView the way page script would: by id, method name and JSON payload. A WebView shadow records
 * every script the app evaluates. The helpers parse those scripts back into the arguments given to
 * the page's reply and event hooks, so each assertion reads what the page would receive. Speech
 * tests register a recognition service, then fire recogniser callbacks by hand through
 * Robolectric's SpeechRecognizer shadow. Permission prompts are answered through the activity's
 * last permission request. Each test gets a fresh activity from start().
 */
package xyz.elbetor.kutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android does and calls KutuApp as the page does, reading what the app hands
 * to window.__kutuNative.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KutuAppTest.RecordingWebView.class)
public class KutuAppTest {

    /** Keeps every script the app evaluates, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Filled in evaluation order, so sent() returns hooks oldest first.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The super call keeps ShadowWebView's own handling of the script; this override only
            // adds the record.
            super.evaluateJavascript(script, callback);
        }
    }

    private ActivityController<KutuActivity> controller;
    private KutuActivity activity;
    private WebView webView;
    private AppBridge bridge;
    /**
     * Counter behind the ids call() makes ("c1", "c2", and so on), so a reply can be matched to
     * its own call within one test.
     */
    private int calls;

    @Before
    public void start() {
        // setup() runs create, start and resume, so onCreate has already built the WebView,
        // registered the bridge and loaded the site.
        controller = Robolectric.buildActivity(KutuActivity.class).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // onCreate sets the WebView itself as the content view, so it is the only child of
        // android.R.id.content.
        webView = (WebView) content.getChildAt(0);
        // The same object page script reaches under AppBridge.NAME.
        bridge = (AppBridge) shadowOf(webView).getJavascriptInterface(AppBridge.NAME);
    }

    /** The arguments of each reply or event handed to the page whose hook is named so. */
    private List<JSONArray> sent(String hook) throws JSONException {
        List<JSONArray> found = new ArrayList<>();
        for (String script : ((RecordingWebView) Shadow.extract(webView)).scripts) {
            // The arguments stand between the hook's parentheses as JSON strings or null.
            int open = script.indexOf('(');
            // Only the text before the first parenthesis is matched against the hook, so a script
            // calling something.reply(...) counts for "reply" but not for "event".
            if (script.substring(0, open).endsWith("." + hook)) {
                // Cutting off the prefix and the final character, then wrapping the rest in
                // brackets, turns the argument list into a JSON array. For example,
                // ("c1","null",null) gives ["c1","null",null]. This assumes the script ends
                // exactly at the closing parenthesis.
                found.add(new JSONArray("[" + script.substring(open + 1, script.length() - 1) + "]"));
            }
        }
        return found;
    }

    /** Calls KutuApp as the page does; returns the answer: id, result and error. */
    private JSONArray call(String method, String payload) throws JSONException {
        // Pre-increment, so the first call of a test gets "c1".
        String id = "c" + ++calls;
        bridge.call(id, method, payload);
        // Idling the main looper runs any work the call queued there, so a reply posted rather
        // than sent at once is recorded before the search.
        shadowOf(Looper.getMainLooper()).idle();
        for (JSONArray reply : sent("reply")) {
            if (reply.getString(0).equals(id)) return reply;
        }
        // Null means no reply yet; tests use this to show a call is still waiting on a permission
        // prompt.
        return null;
    }

    private JSONObject info() throws JSONException {
        // The result at index 1 is itself JSON text, so it is parsed a second time.
        return new JSONObject(call("info", "{}").getString(1));
    }

    /** The bodies of the "speech" events so far. */
    private List<JSONObject> speech() throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        for (JSONArray event : sent("event")) {
            // Index 0 holds the event name and index 1 its body as JSON text.
            if (event.getString(0).equals("speech")) events.add(new JSONObject(event.getString(1)));
        }
        return events;
    }

    private JSONObject lastSpeech() throws JSONException {
        List<JSONObject> events = speech();
        // Throws IndexOutOfBoundsException when no speech event has been sent.
        return events.get(events.size() - 1);
    }

    private static void assertError(String error, JSONArray reply) throws JSONException {
        // An error reply carries a real null result and the message at index 2.
        assertTrue(reply.isNull(1));
        assertEquals(error, reply.getString(2));
    }

    private static void assertDone(JSONArray reply) throws JSONException {
        // A successful call with no value carries the JSON text "null", a string, unlike the real
        // null of an error reply.
        assertEquals("null", reply.getString(1));
        assertTrue(reply.isNull(2));
    }

    private void installRecogniser() {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "org.example.speech";
        service.serviceInfo.name = "org.example.speech.Recogniser";
        // Makes the package manager report a service for RecognitionService.SERVICE_INTERFACE;
        // without this, the tests expect dictation to be "unavailable".
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), service);
    }

    private void grantMicrophone() {
        // Granted on the application, which is what ContextCompat.checkSelfPermission in the
        // activity and bridge sees.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Starts a session with the microphone already granted; returns the recogniser's shadow. */
    private ShadowSpeechRecognizer listen() throws JSONException {
        installRecogniser();
        grantMicrophone();
        assertDone(call("speechStart", "{}"));
        // The newest recogniser is the one this speechStart made, so each loop pass in the error
        // test gets its own session.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        // A one-element list under RESULTS_RECOGNITION, shaped like a recogniser's result bundle.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    /** Answers the open permission prompt. */
    private void answerPrompt(boolean granted) {
        // Only the newest request is answered; the tests never have two prompts open at once.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting before the callback keeps checkSelfPermission in line with the result the
        // activity is told.
        if (granted) grantMicrophone();
        // Passing the request's own code and permissions lets the activity route the result to the
        // launcher that opened the prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED
                        : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* --------------------------- calls and events ---------------------------- */

    @Test
    public void startLoadsTheSiteWithTheBridge() {
        // The address is the site_url resource that onCreate loads.
        assertEquals("https://kutu.elbetor.xyz/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
    }

    @Test
    public void callFromAnotherHostIsRefused() throws JSONException {
        // Only the WebView's current URL changes, so the expected refusal shows the host is
        // checked before any method runs.
        webView.loadUrl("https://elsewhere.example/");
        assertError("not allowed here", call("info", "{}"));
    }

    @Test
    public void infoDescribesTheApp() throws JSONException {
        JSONObject info = info();
        assertEquals("android", info.getString("platform"));
        // Comes from BuildConfig.VERSION_NAME via versionName(), so it must follow the build's
        // version.
        assertEquals("0.4.6", info.getString("version"));
        assertFalse(info.getBoolean("systemDark"));
        // The build holds placeholder Firebase values, so pushConfigured() is false and
        // KutuApplication never initialises Firebase.
        assertEquals("unconfigured", info.getString("push"));
        // Robolectric reports notifications enabled by default, hence "granted".
        assertEquals("granted", info.getString("permission"));
        assertTrue(info.isNull("token"));
        // With notifications off and no prompt shown yet, the page may still ask.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        assertEquals("prompt", info().getString("permission"));
    }

    @Test
    public void requestPushTokenAsShippedIsUnconfigured() throws JSONException {
        assertError("unconfigured", call("requestPushToken", "{}"));
    }

    @Test
    public void forgetPushTokenClearsTheSavedToken() throws JSONException {
        // Written straight into the "push" preferences that info reads, without involving
        // Firebase.
        KutuMessagingService.saveToken(activity, "saved");
        assertEquals("saved", info().getString("token"));
        assertDone(call("forgetPushToken", "{}"));
        assertTrue(info().isNull("token"));
    }

    @Test
    public void newTokenFromFirebaseReachesInfo() throws JSONException {
        // setupService creates the service and runs its onCreate; onNewToken then saves into those
        // same preferences.
        Robolectric.setupService(KutuMessagingService.class).onNewToken("rotated");
        assertEquals("rotated", info().getString("token"));
    }

    @Test
    public void settingsCallsOpenTheirScreens() throws JSONException {
        assertDone(call("openNotificationSettings", "{}"));
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("xyz.elbetor.kutu",
                notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertDone(call("openAppSettings", "{}"));
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals(Uri.parse("package:xyz.elbetor.kutu"), app.getData());
    }

    @Test
    public void dictationSendsTranscriptsToThePage() throws JSONException {
        installRecogniser();
        // Null because RECORD_AUDIO is not yet held: the reply waits until the prompt is answered.
        assertNull(call("speechStart", "{\"language\":\"tr-TR\"}"));
        answerPrompt(true);
        // The held-back reply is the first reply of this test, so it sits at index 0.
        assertDone(sent("reply").get(0));
        ShadowSpeechRecognizer recognizer =
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("tr-TR", recognizer.getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        // Ready, partial and final callbacks are expected to become exactly four events: start,
        // interim text, final text with interim emptied, then end.
        recognizer.triggerOnPartialResults(results("mer"));
        recognizer.triggerOnResults(results("merhaba"));
        // Recogniser callbacks only reach the page once queued work on the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> events = speech();
        assertEquals("start", events.get(0).getString("type"));
        assertEquals("mer", events.get(1).getString("interim"));
        assertEquals("merhaba", events.get(2).getString("final"));
        assertEquals("", events.get(2).getString("interim"));
        assertEquals("end", events.get(3).getString("type"));
        assertEquals(4, events.size());
        // A page with no options passes no payload at all.
        assertDone(call("speechStart", null));
        assertNull(recognizer.getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void appearancePaintsTheBars() throws JSONException {
        assertDone(call("appearance", "{\"dark\":true,\"color\":\"#102030\"}"));
        Window window = activity.getWindow();
        assertEquals(Color.parseColor("#102030"), window.getStatusBarColor());
        assertEquals(Color.parseColor("#102030"), window.getNavigationBarColor());
        // A dark page turns light status-bar icons off.
        assertFalse(new WindowInsetsControllerCompat(window, window.getDecorView())
                .isAppearanceLightStatusBars());
        // A string that Color.parseColor rejects becomes an error reply rather than a crash.
        assertError("bad appearance", call("appearance", "{\"color\":\"not a colour\"}"));
    }

    @Test
    public void unknownMethodIsNamed() throws JSONException {
        assertError("unknown method fly", call("fly", "{}"));
    }

    @Test
    public void nightModeSendsSystemTheme() throws JSONException {
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        // Only the night bit and a normal UI type are set; every other field is copied from the
        // current configuration.
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // Goes through onConfigurationChanged without recreating the activity, so the last event
        // must be systemTheme with dark set.
        controller.configurationChange(night);
        List<JSONArray> events = sent("event");
        JSONArray theme = events.get(events.size() - 1);
        assertEquals("systemTheme", theme.getString(0));
        assertTrue(new JSONObject(theme.getString(1)).getBoolean("dark"));
    }

    @Test
    public void siteGetsAudioCaptureOnlyWhileRecordAudioIsHeld() {
        List<String> granted = new ArrayList<>();
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://kutu.elbetor.xyz/"); }
            @Override public String[] getResources() {
                return new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
            }
            @Override public void grant(String[] resources) { granted.addAll(Arrays.asList(resources)); }
            @Override public void deny() { granted.add("denied"); }
        };
        // Before RECORD_AUDIO is held the request is denied; after grantMicrophone() the same
        // request is granted. The list records both outcomes in order.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        grantMicrophone();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        assertEquals(Arrays.asList("denied", PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted);
    }

    @Test
    public void destroyingTheActivityDestroysTheRecogniser() throws JSONException {
        ShadowSpeechRecognizer recognizer = listen();
        // Runs onDestroy, which destroys the bridge before the WebView.
        controller.destroy();
        assertTrue(recognizer.isDestroyed());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    /* ------------------------------- edge cases ------------------------------- */

    @Test
    public void microphonePromptDeniedAndAskedTwice() throws JSONException {
        installRecogniser();
        // The first call waits on the prompt; the second is refused while it is open. Answering no
        // then gives the first call its "denied" reply, the second reply overall, after the
        // refusal.
        assertNull(call("speechStart", "{}"));
        assertError("The permission is already being asked.", call("speechStart", "{}"));
        answerPrompt(false);
        assertError("denied", sent("reply").get(1));
    }

    @Test
    public void withoutARecogniserDictationIsUnavailable() throws JSONException {
        // With no recognition service and no RECORD_AUDIO, speechInfo still reports that the
        // page's own audio can be used.
        JSONObject info = new JSONObject(call("speechInfo", "{}").getString(1));
        assertFalse(info.getBoolean("available"));
        assertEquals("prompt", info.getString("permission"));
        assertTrue(info.getBoolean("webAudio"));
        assertError("unavailable", call("speechStart", "{}"));
    }

    @Test
    public void recogniserErrorsReachThePageWithCodeAndMessage() throws JSONException {
        Object[][] cases = {
                {SpeechRecognizer.ERROR_NETWORK, "network", null},
                {SpeechRecognizer.ERROR_NO_MATCH, "no-speech", null},
                {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, "not-allowed", null},
                {SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE, "unavailable", null},
                {SpeechRecognizer.ERROR_AUDIO, "other", "The microphone could not be used."},
                {SpeechRecognizer.ERROR_TOO_MANY_REQUESTS, "other",
                        "The phone's speech service is busy. Try again in a moment."},
                {SpeechRecognizer.ERROR_CLIENT, "other", "The phone's speech service stopped."},
        };
        for (Object[] expected : cases) {
            // Each case opens a new session; installing and granting again does no harm.
            ShadowSpeechRecognizer recognizer = listen();
            recognizer.triggerOnError((Integer) expected[0]);
            // A second error from the same session is not reported.
            recognizer.triggerOnError((Integer) expected[0]);
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> events = speech();
            // No ready callback is fired, so each error session adds exactly two events, error
            // then end. The count at the end relies on this.
            JSONObject error = events.get(events.size() - 2);
            assertEquals(expected[1], error.getString("code"));
            // Codes with a named mapping carry no message, so the null default is what gets
            // compared.
            assertEquals(expected[2], error.optString("message", null));
            assertEquals("end", events.get(events.size() - 1).getString("type"));
        }
        assertEquals(2 * cases.length, speech().size());
    }

    @Test
    public void levelIsClampedToZeroToOne() throws JSONException {
        ShadowSpeechRecognizer recognizer = listen();
        // Pairs of raw RMS and expected level. The outer pairs check clamping at both ends, and
        // the middle pair pins one interior point of the scale.
        float[][] cases = {{-10f, 0f}, {4f, 0.5f}, {30f, 1f}};
        for (float[] rms : cases) {
            recognizer.triggerOnRmsChanged(rms[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(rms[1], lastSpeech().getDouble("value"), 1e-6);
        }
    }

    @Test
    public void callbacksAfterCancelAreIgnored() throws JSONException {
        ShadowSpeechRecognizer recognizer = listen();
        // After cancel, the test expects no speech events at all, not even end.
        assertDone(call("speechCancel", "{}"));
        recognizer.triggerOnRmsChanged(5f);
        recognizer.triggerOnPartialResults(results("la"));
        recognizer.triggerOnResults(results("late"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(speech().isEmpty());
    }

    @Test
    public void speechStopLetsTheFinalResultThrough() throws JSONException {
        ShadowSpeechRecognizer recognizer = listen();
        // Stop, unlike cancel, keeps the session open for its last result, which is then followed
        // by end.
        assertDone(call("speechStop", "{}"));
        recognizer.triggerOnResults(results("son"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("son", speech().get(0).getString("final"));
        assertEquals("end", lastSpeech().getString("type"));
    }

    @Test
    public void appearanceWithoutColourOrWithBadJson() throws JSONException {
        Window window = activity.getWindow();
        int status = window.getStatusBarColor();
        assertDone(call("appearance", "{\"dark\":false}"));
        // With no colour the bar colour is left untouched, while dark false still switches to
        // light icons.
        assertEquals(status, window.getStatusBarColor());
        assertTrue(new WindowInsetsControllerCompat(window, window.getDecorView())
                .isAppearanceLightStatusBars());
        assertError("bad appearance", call("appearance", "not json"));
        // Unlike speechStart, appearance needs a payload, so both unparseable text and null give
        // an error.
        assertError("bad appearance", call("appearance", null));
    }
}
