/*
 * Hosts the portal web interface in a WebView after login. The session cookie stored by
 * LoginActivity is copied into the WebView cookie store before the home page loads. A
 * WebViewClient watches for the logout request, clears saved credentials and returns to
 * LoginActivity once the page finishes loading; it also hands tel: links to the dialer. While the
 * activity is resumed, a background thread checks the stored session every five minutes through
 * keepAlive and sends the user back to login when the check fails.
 */
package de.syrilix.mobileoffice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private WebView webView;
    /**
     * Set from the WebView request thread in shouldInterceptRequest and read in onPageFinished, so
     * a detected logout ends the activity after that page load.
     */
    private boolean finishAfterLoad = false;
    private Thread keepAliveThread;
    /**
     * Polled once per second by the keep-alive loop. onPause sets it to stop the loop, and
     * onResume clears it.
     */
    private boolean stopKeepAlive = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // get stored session cookie
        SharedPreferences settings = getSharedPreferences("cookie", MODE_PRIVATE);
        String cookieName = settings.getString("name", null);
        String cookieValue = settings.getString("value", null);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Remote WebView debugging is enabled only for debuggable builds and only on API 19 and
        // later, where this method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (cookieName != null && cookieValue != null) {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            // The stored name and value become a single cookie. For example, name "abc" and value
            // "xyz" give "abc=xyz; domain=portal.example".
            String cookieString = cookieName + "=" + cookieValue + "; domain=portal.example";
            cookieManager.setCookie("portal.example", cookieString);
            CookieSyncManager.getInstance().sync();
        }

        webView.loadUrl("https://old.portal.example/userinterface/#home");

        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // shouldInterceptRequest runs off the UI thread, so the cookie change is posted
                // with runOnUiThread. Returning super lets the logout request itself go through
                // normally.
                if ("https://old.portal.example/userinterface/ui_api_mobile.php?func=logout".equalsIgnoreCase(url)) {
                    SharedPreferences.Editor settings = getSharedPreferences("login", MODE_PRIVATE).edit();
                    settings.remove("username");
                    settings.remove("password");
                    settings.apply();
                    finishAfterLoad = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CookieSyncManager.createInstance(MainActivity.this);
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.setCookie("old.portal.example", "");
                            CookieSyncManager.getInstance().sync();
                        }
                    });
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result;
                // tel: links open the dialer with the number filled in, without placing a call.
                // Returning true stops the WebView from trying to load them.
                if (url.startsWith("tel:")) {
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(phoneIntent);
                    result = true;
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (finishAfterLoad) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    super.onPageFinished(view, url);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView's history first and leaves the activity only when there
        // is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        stopKeepAlive = false;
        // A fresh thread is created on every resume because onPause interrupts and drops the
        // previous one.
        keepAliveThread = new Thread(new Runnable() {
            // Starts at thread creation, so the first check happens about five minutes after
            // resume, not immediately.
            private long lastKeepAlive = System.currentTimeMillis();
            @Override
            public void run() {
                while (!stopKeepAlive) {
                    long now = System.currentTimeMillis();
                    // 1000 * 60 * 5 = 300000 ms. Since the loop wakes once a second, a check fires
                    // between 300 and about 301 seconds after the previous one.
                    if (now - lastKeepAlive > 1000 * 60 * 5) {
                        lastKeepAlive = now;

                        keepAlive();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // The interrupt from onPause wakes the sleep, so the loop ends promptly
                        // instead of waiting for the next flag check.
                        break;
                    }
                }
            }
        });
        keepAliveThread.start();
    }

    @Override
    protected void onPause() {
        if (keepAliveThread != null) {
            keepAliveThread.interrupt();
            keepAliveThread = null;
            stopKeepAlive = true;
        }
        super.onPause();
    }

    private void keepAlive() {
        new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SharedPreferences cookieSettings = getSharedPreferences("cookie", MODE_PRIVATE);
                String cookieName = cookieSettings.getString("name", null);
                String cookieValue = cookieSettings.getString("value", null);

                URL url;
                try {
                    url = new URL("https://old.portal.example/userinterface/ui_api.php?func=check_session");
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }

                // if the websites are not online, don't do anything
                String result;
                try {
                    // Uses the stored cookie. If none is stored, null name and value are passed.
                    result = Util.loadURL(url, cookieName, cookieValue);
                } catch (IOException e) {
                    return false;
                }

                // if the results are empty (or not in the right format), don't do anything
                if (result.isEmpty()) {
                    return false;
                }

                JSONObject resultJSON;
                try {
                    resultJSON = new JSONObject(result);
                } catch (JSONException e) {
                    return false;
                }

                // Only an explicit non-success answer deletes the stored cookie. Network errors
                // and empty or unparseable answers also return false, but they keep it.
                if (!resultJSON.has("status") || !"success".equalsIgnoreCase(resultJSON.optString("status"))) {
                    SharedPreferences.Editor settings = getSharedPreferences("cookie", MODE_PRIVATE).edit();
                    settings.remove("name");
                    settings.remove("value");
                    settings.apply();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Any failed check, including a network error, sends the user back to the login
                // screen and finishes this activity.
                if (!result) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }.execute();
    }
}
