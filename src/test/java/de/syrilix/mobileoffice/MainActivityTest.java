/*
 * Exercises MainActivity under Robolectric with a valid session already kept by PortalStandIn. The
 * tests cover the WebView's start URL, settings and cookie, logout handling in the WebViewClient,
 * tel: links, back navigation, and a periodic keep-alive that checks the session. The
 * WebViewClient is taken from Robolectric's shadow and its callbacks are called directly, so no
 * page really loads. Each test pauses the controller afterwards.
 */
package de.syrilix.mobileoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DebuggingRecordingWebView.class)
public class MainActivityTest {

    /** Records whether the app turns on remote debugging of its WebView. */
    @Implements(WebView.class)
    public static class DebuggingRecordingWebView extends ShadowWebView {
        /**
         * Static because the replaced method is static. It stays false unless the app calls
         * setWebContentsDebuggingEnabled(true).
         */
        static boolean debuggingEnabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debuggingEnabled = enabled;
        }
    }

    /**
     * This is the same preferences file that the app and keepNewSession use, so a test can expire
     * the session by overwriting its value.
     */
    private final SharedPreferences cookie = RuntimeEnvironment.getApplication().getSharedPreferences("cookie", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void startWithSession() throws Exception {
        PortalStandIn.start();
        PortalStandIn.keepNewSession(RuntimeEnvironment.getApplication());
        // setup() takes the activity through resume. The keep-alive tests treat a pause as what
        // stops the periodic check.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    @After
    public void stopKeepAlive() {
        // Pausing stops the keep-alive, so no check started by one test runs on after it.
        controller.pause();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void webUiLoadsPortalHomeWithSessionCookie() {
        // The WebView loads old.portal.example, while the session cookie is expected on
        // portal.example.
        assertEquals("https://old.portal.example/userinterface/#home", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse("remote debugging in a release build", DebuggingRecordingWebView.debuggingEnabled);
        assertEquals("PORTALSESSID=" + cookie.getString("value", null), CookieManager.getInstance().getCookie("https://portal.example/"));
    }

    @Test
    public void logoutRemovesSavedLoginAndReturnsToLoginAfterLoad() {
        SharedPreferences login = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        login.edit().putString("username", "x").putString("password", "y").commit();
        // A normal page finishing must not leave MainActivity.
        client().onPageFinished(webView, "https://old.portal.example/userinterface/#home");
        assertNull(nextStarted());

        // The logout URL is first seen in shouldInterceptRequest, which must clear the saved login
        // at once. Only the later onPageFinished for the same URL returns to LoginActivity and
        // finishes.
        client().shouldInterceptRequest(webView, "https://old.portal.example/userinterface/ui_api_mobile.php?func=logout");
        assertNull(login.getString("username", null));
        assertNull(login.getString("password", null));
        client().onPageFinished(webView, "https://old.portal.example/userinterface/ui_api_mobile.php?func=logout");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneLinkOpensDialer() {
        // True means the app handled the URL itself by starting ACTION_DIAL. False for a portal
        // URL leaves it to the WebView and starts nothing.
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:+49301234567"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49301234567", dial.getDataString());

        assertFalse(client().shouldOverrideUrlLoading(webView, "https://old.portal.example/userinterface/#kontakte"));
        assertNull(nextStarted());
    }

    @Test
    public void backGoesBackInWebUiOrLeaves() {
        ShadowWebView shadowWebView = shadowOf(webView);
        shadowWebView.pushEntryToHistory("https://old.portal.example/userinterface/#home");
        shadowWebView.pushEntryToHistory("https://old.portal.example/userinterface/#kontakte");
        // With history present, back must call goBack once instead of finishing. After
        // clearHistory there is nothing to go back to, so back leaves the activity.
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.clearHistory();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepAliveReturnsToLoginOnceSessionIsGone() throws Exception {
        // Advancing the shadow clock by six minutes makes the delayed keep-alive due. The sleep
        // gives its request time, and idle() runs what it posted, so a valid session must not
        // leave.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());

        // Once the value is one the portal never issued, the next check must return to
        // LoginActivity and remove the cookie name.
        cookie.edit().putString("value", "abgelaufen").commit();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        PortalStandIn.waitFor(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(cookie.getString("name", null));
    }

    @Test
    public void keepAliveStopsWhilePaused() throws Exception {
        cookie.edit().putString("value", "abgelaufen").commit();
        // The activity is paused before time advances, so no check runs: it stays open and the bad
        // value is left untouched.
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals("abgelaufen", cookie.getString("value", null));
    }
}
