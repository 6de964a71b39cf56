package com.renmeno.wordland;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Draw edge to edge, under the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Use the push plugin wrapper that rejects failed registrations instead of crashing.
        initialPlugins.add(SafePushNotificationsPlugin.class);
        // Plugins must be added before super.onCreate, which builds the Capacitor bridge; the
        // WebView settings below need that bridge, so they come after.
        super.onCreate(savedInstanceState);
        // Keep the game WebView's text size independent of Android's font-scale settings.
        configureGameTextRendering();
        hideSystemBars();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;

        // Keep the activity's current Intent in sync with the newest one.
        setIntent(intent);

        // Route the game site's links into the existing gameplay WebView.
        Uri uri = intent.getData();
        WebView webView = getGameWebView();
        // Only VIEW links to exactly this host, over http or https, with no user info and a
        // default or absent port, are loaded. Subdomains and everything else are ignored.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) ||
            uri == null ||
            webView == null ||
            !"play.example".equalsIgnoreCase(uri.getHost()) ||
            !("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) ||
            uri.getUserInfo() != null ||
            (uri.getPort() != -1 && uri.getPort() != 443 && uri.getPort() != 80)
        ) {
            return;
        }

        String canonicalUrl = uri
            .buildUpon()
            .scheme("https")
            .encodedAuthority("play.example")
            .build()
            .toString();
        webView.loadUrl(canonicalUrl);
    }

    @Override
    public void onPause() {
        setGameAudioMuted(true);
        super.onPause();

        // Pause the game WebView and its JavaScript timers while the app is paused.
        WebView webView = getGameWebView();
        if (webView != null) {
            webView.onPause();
            // pauseTimers is process-wide, pausing timers in every WebView, not just this one.
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WebView webView = getGameWebView();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
        // Without focus the game stays muted; onWindowFocusChanged unmutes it when focus returns.
        if (hasWindowFocus()) setGameAudioMuted(false);
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Mute the game while the window lacks focus, e.g. under system dialogs.
        setGameAudioMuted(!hasFocus);
        if (hasFocus) hideSystemBars();
    }

    private WebView getGameWebView() {
        // Null until super.onCreate has created the bridge.
        return bridge == null ? null : bridge.getWebView();
    }

    private void configureGameTextRendering() {
        WebView webView = getGameWebView();
        if (webView == null) return;

        WebSettings settings = webView.getSettings();
        // Fix the WebView's text zoom at 100% and use the normal layout algorithm.
        settings.setTextZoom(100);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }

    private void setGameAudioMuted(boolean muted) {
        WebView webView = getGameWebView();
        // On WebView versions without MUTE_AUDIO, muting and unmuting silently do nothing.
        if (webView == null || !WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO)) return;

        WebViewCompat.setAudioMuted(webView, muted);
    }

    private void hideSystemBars() {
        // Keep Wordland full-screen. Swiping from an edge temporarily reveals the system
        // bars, which then hide again after Android's transient gesture timeout.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(),
            getWindow().getDecorView()
        );
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }
}
