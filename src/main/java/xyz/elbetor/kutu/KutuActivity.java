package xyz.elbetor.kutu;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Arrays;

/**
 * The one screen: a WebView showing the configured site, with {@link AppBridge} as
 * {@code window.KutuApp}.
 */
public class KutuActivity extends ComponentActivity {

    private WebView webView;
    private AppBridge bridge;
    /** The configured site's host, the only one given the microphone. */
    private String siteHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String site = getString(R.string.site_url);
        siteHost = Uri.parse(site).getHost();
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The site's own links open in this view rather than a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new MicrophoneGrant());
        // Here rather than later: the bridge registers its permission launchers, which must
        // happen before the activity starts.
        bridge = new AppBridge(this, webView, siteHost);
        webView.addJavascriptInterface(bridge, AppBridge.NAME);
        setContentView(webView);
        webView.loadUrl(site);
    }

    /**
     * Paints the system bars. An empty colour leaves their colours as they are; a bad one throws
     * IllegalArgumentException, which the bridge answers.
     */
    void setAppearance(boolean dark, String color) {
        Window window = getWindow();
        if (!color.isEmpty()) {
            int parsed = Color.parseColor(color);
            window.setStatusBarColor(parsed);
            window.setNavigationBarColor(parsed);
        }
        // A dark page wants light icons.
        WindowInsetsControllerCompat bars =
                new WindowInsetsControllerCompat(window, window.getDecorView());
        bars.setAppearanceLightStatusBars(!dark);
        bars.setAppearanceLightNavigationBars(!dark);
    }

    String versionName() {
        return BuildConfig.VERSION_NAME;
    }

    boolean systemDark() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The manifest keeps uiMode changes here, so the page stays and is told instead. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        bridge.systemTheme(systemDark());
    }

    @Override
    protected void onDestroy() {
        bridge.destroy();
        webView.destroy();
        super.onDestroy();
    }

    /** A WebView refuses the page's microphone unless the app grants it. */
    private class MicrophoneGrant extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            boolean audio = Arrays.asList(request.getResources())
                    .contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            if (audio && siteHost.equalsIgnoreCase(request.getOrigin().getHost())
                    && ContextCompat.checkSelfPermission(KutuActivity.this,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                request.deny();
            }
        }
    }
}
