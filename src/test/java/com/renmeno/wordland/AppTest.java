/*
 * Robolectric tests for MainActivity, a Capacitor activity that shows the game page in its
 * WebView. Each test starts the activity through launch, which fakes the installed WebView package
 * and delivers either a MAIN intent or a VIEW intent carrying a link. The tests then inspect the
 * WebView's shadow and the window's insets controller. Nested shadow classes replace the WebView
 * feature check, audio muting and WebView lifecycle calls, so one test can record their order in
 * the shared calls buffer. The nested Start class is a runnable launcher that prints the start
 * state instead of asserting.
 */
package com.renmeno.wordland;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.WindowInsets;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** One test a job; also the host's part (README). */
@RunWith(RobolectricTestRunner.class)
@Implements(ServiceWorkerController.class)
public class AppTest {
    /**
     * Holds the order of recorded calls, appended by the Mute and Recorded shadows; being static
     * it outlives each test, so a test must clear it before recording.
     */
    static final StringBuilder calls = new StringBuilder();

    /**
     * Shadow of ServiceWorkerController.getInstance: returns a controller that has no service
     * worker settings and whose client setter does nothing.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    /** Launches MainActivity, focused; a link comes as a VIEW intent's data. */
    static ActivityController<MainActivity> launch(String link) {
        // Reports an installed WebView package at version 130, so code that reads the current
        // WebView package finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A null link gives a MAIN intent, as from the launcher; any other link arrives as the
        // data of a VIEW intent.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() drives the activity through create, start and resume to visible, then window
        // focus is granted as it is for an app the user has opened.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
    }

    /**
     * True only when the window requests neither status nor navigation bars as visible; if either
     * is still requested, the mask is nonzero.
     */
    static boolean barsHidden(MainActivity activity) {
        int visible = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        return (visible & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars())) == 0;
    }

    /** The launcher (README). */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() {
            // The link comes from the "link" system property; if it is absent, the game starts
            // from a MAIN intent.
            MainActivity activity = launch(System.getProperty("link")).get();
            WebView webView = activity.getBridge().getWebView();
            System.out.println(shadowOf(webView).getLastLoadedUrl() + "\ntext zoom " + webView.getSettings().getTextZoom()
                + ", layout " + webView.getSettings().getLayoutAlgorithm() + ", bars hidden: " + barsHidden(activity));
        }
    }

    @Test
    public void startLoadsTheGameFullScreen() {
        MainActivity activity = launch(null).get();
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://play.example", shadowOf(webView).getLastLoadedUrl());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals(WebSettings.LayoutAlgorithm.NORMAL, webView.getSettings().getLayoutAlgorithm());
        assertTrue(barsHidden(activity));
        assertFalse(activity.getWindow().decorFitsSystemWindows());
    }

    @Test
    public void gameLinksLoadInTheSameWebViewAndOthersAreIgnored() {
        ActivityController<MainActivity> app = launch("http://play.example:80/daily?x=1#top");
        // Each of these differs from the game origin in exactly one respect: subdomain, host, user
        // info, port or scheme; none may replace the loaded page.
        for (String ignored : new String[] {"https://sub.play.example/", "https://other.example/",
            "https://u@play.example/", "https://play.example:8443/", "ftp://play.example/"}) {
            app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ignored)));
        }
        // The game URL alone is not enough; a SEND intent must not navigate either.
        app.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("https://play.example/")));
        ShadowWebView webView = shadowOf(app.get().getBridge().getWebView());
        assertEquals("https://play.example/daily?x=1#top", webView.getLastLoadedUrl());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.example:443/b"));
        // Port 443 is the https default, so it disappears from the loaded URL, and the new intent
        // becomes the activity's intent.
        app.newIntent(link);
        assertEquals("https://play.example/b", webView.getLastLoadedUrl());
        assertEquals(link, app.get().getIntent());
        // A non-null result shows that an intent filter in the app accepts this link as a
        // browsable VIEW, so links opened from a browser reach the activity.
        assertNotNull(link.addCategory(Intent.CATEGORY_BROWSABLE).resolveActivity(app.get().getPackageManager()));
    }

    /** A WebView that supports MUTE_AUDIO and records the calls. */
    @Implements(WebViewFeature.class)
    public static class MuteFeature {
        /**
         * Reports MUTE_AUDIO as the only supported feature, so the activity takes its mute path.
         */
        @Implementation
        protected static boolean isFeatureSupported(String feature) { return feature.equals(WebViewFeature.MUTE_AUDIO); }
    }

    @Implements(WebViewCompat.class)
    public static class Mute {
        /**
         * Records mute or unmute in calls instead of changing the WebView's audio.
         */
        @Implementation
        protected static void setAudioMuted(WebView webView, boolean muted) { calls.append(muted ? "mute " : "unmute "); }
    }

    @Implements(WebView.class)
    public static class Recorded extends ShadowWebView {
        /**
         * Each lifecycle call is recorded in calls in the order the activity makes it.
         */
        @Implementation protected void onPause() { calls.append("pause "); }
        @Implementation protected void onResume() { calls.append("resume "); }
        @Implementation protected void pauseTimers() { calls.append("pauseTimers "); }
        @Implementation protected void resumeTimers() { calls.append("resumeTimers "); }
    }

    @Test
    @Config(shadows = {MuteFeature.class, Mute.class, Recorded.class})
    public void backgroundAndFocusMuteAndPauseTheGame() {
        ActivityController<MainActivity> app = launch(null);
        // Drops calls recorded during launch, so only the two cycles below are compared.
        calls.setLength(0);
        app.pause();
        // Showing the bars while paused checks that resuming hides them again.
        app.get().getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        app.resume();
        assertTrue(barsHidden(app.get()));
        // Losing focus before pausing makes the second cycle differ from the first.
        app.windowFocusChanged(false).pause().resume();
        app.get().getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        app.windowFocusChanged(true);
        // The second half is exactly "mute " followed by the first half: the only extra call is
        // the mute from losing focus, and the unmute comes once focus returns.
        assertEquals("mute pause pauseTimers resume resumeTimers resumeTimers resume unmute "
            + "mute mute pause pauseTimers resume resumeTimers resumeTimers resume unmute ", calls.toString());
        assertTrue(barsHidden(app.get()));
    }

    @Test
    public void pushRegisterIsRejectedAndTheAppKeepsAnswering() {
        MainActivity activity = launch(null).get();
        // With no Firebase setup in the test, registration answers with this error instead of
        // hanging or crashing.
        String answer = call(activity, "register");
        assertTrue(answer, answer.contains(
            "\"message\":\"Could not initialize Firebase push notifications.\",\"code\":\"PUSH_REGISTRATION_FAILED\""));
        // A later call still gets an answer containing a receive key, which shows the bridge kept
        // working after the rejection.
        assertTrue(call(activity, "checkPermissions").contains("\"receive\":"));
    }

    /** Calls PushNotifications as the page does; returns the WebView's answer. */
    private static String call(MainActivity activity, String method) {
        // Posts the message as JSON to the androidBridge interface, the same channel the page's
        // script uses; callbackId 1 is reused because answers are matched by method name.
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"1\","
            + "\"pluginId\":\"PushNotifications\",\"methodName\":\"" + method + "\"}");
        // The plugin answers asynchronously on the main looper, so the loop idles it until the
        // answer appears; after 10 seconds the assertion fails with the method name as its
        // message.
        long end = System.currentTimeMillis() + 10000;
        while (!String.valueOf(webView.getLastEvaluatedJavascript()).contains("\"methodName\":\"" + method)) {
            assertTrue(method, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        return webView.getLastEvaluatedJavascript();
    }
}
