/*
 * Drives the app once from its launcher activity and prints what is on screen instead of asserting
 * anything. Control goes from the launch, to a wait until the overlay drops or the activity
 * finishes, to an optional form login and a second wait. If a next activity was started,
 * MainActivity is then built from that intent and its loaded URL and cookie are printed. The proxy
 * properties must be set before the first request, so pointAt comes first.
 */
package de.syrilix.mobileoffice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, outside the plain test run: Robolectric hosts the app, started through the manifest's
 * MAIN/LAUNCHER activity, with the portal stand-in already running on -Dportal.port (see README).
 * With -Dlogin and -Dpassword it types them, ticks saveLogin and taps loginButton. It prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // This only repoints the HTTPS proxy and starts no server, so nothing answers unless a
        // server already listens on this port (8443 when the property is absent).
        PortalStandIn.pointAt(Integer.getInteger("portal.port", 8443));
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is resolved from the manifest's launch intent at run time, so the run
        // follows whichever activity is declared as launcher. setup() takes it through create,
        // start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // PortalStandIn.waitFor idles the main looper for up to about ten seconds and fails the
        // run if neither condition holds by then.
        PortalStandIn.waitFor(() -> activity.isFinishing() || activity.findViewById(R.id.working).getVisibility() != View.VISIBLE);
        TextView errorText = activity.findViewById(R.id.errorText);
        System.out.println(activity.getLocalClassName() + ": loading overlay "
                + (activity.findViewById(R.id.working).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", error text: \"" + errorText.getText() + "\"");

        String login = System.getProperty("login");
        // Skipped when the activity has already finished, for example when a kept session has
        // handed over to the next screen.
        if (login != null && !activity.isFinishing()) {
            ((TextView) activity.findViewById(R.id.usernameField)).setText(login);
            ((TextView) activity.findViewById(R.id.passwordField)).setText(System.getProperty("password", ""));
            ((CheckBox) activity.findViewById(R.id.saveLogin)).setChecked(true);
            activity.findViewById(R.id.loginButton).performClick();
            // Either a finish or any error text ends the wait. The password is an empty string
            // when -Dpassword is absent.
            PortalStandIn.waitFor(() -> activity.isFinishing() || errorText.getText().length() > 0);
            System.out.println("after login: error text: \"" + errorText.getText() + "\"");
        }

        // getNextStartedActivity gives null when nothing was started, so MainActivity is built
        // only after a hand-over.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // Robolectric does not start the next activity by itself, so it is built here from the
            // recorded intent.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            System.out.println("MainActivity loads " + shadowOf((android.webkit.WebView) main.findViewById(R.id.webView)).getLastLoadedUrl()
                    + " with cookie " + CookieManager.getInstance().getCookie("https://portal.example/"));
        }
    }
}
