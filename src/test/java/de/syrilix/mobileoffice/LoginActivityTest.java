/*
 * Exercises LoginActivity under Robolectric against the portal process run by PortalStandIn. The
 * tests cover form checks, the login round trip, and how the session cookie and an optional saved
 * login land in the "cookie" and "login" SharedPreferences. They also cover the start-up path,
 * which tries a kept session, then a saved login, and only then shows the form. Robolectric gives
 * each test a fresh application and so empty preferences, while the portal process and its
 * sessions outlive single tests. Asynchronous outcomes are awaited with PortalStandIn.waitFor,
 * which idles the main looper between polls.
 */
package de.syrilix.mobileoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** The cipher that LoginActivity keeps the saved login with. */
    private final TEA tea = new TEA("Problem aufgetreten: Serverproblem".getBytes());

    @Before
    public void startPortal() throws Exception {
        // start() launches the portal process once per JVM and reuses its port after that. It
        // calls pointAt on every run, which undoes a test that pointed the proxy at a dead port.
        PortalStandIn.start();
    }

    private LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void login(LoginActivity activity, String username, String password, boolean saveLogin) {
        ((TextView) activity.findViewById(R.id.usernameField)).setText(username);
        ((TextView) activity.findViewById(R.id.passwordField)).setText(password);
        ((CheckBox) activity.findViewById(R.id.saveLogin)).setChecked(saveLogin);
        // performClick runs the click handler synchronously. Checks that need no network, such as
        // empty fields or no connectivity, are visible right after the click, which
        // loginReportsEachProblem relies on.
        activity.findViewById(R.id.loginButton).performClick();
    }

    private static String errorText(LoginActivity activity) {
        // Concatenating with "" turns the CharSequence into a String that equals and assertEquals
        // can compare.
        return "" + ((TextView) activity.findViewById(R.id.errorText)).getText();
    }

    private static void assertMainActivityOpens(LoginActivity activity) throws Exception {
        // Finishing is the sign of a hand-over. The started intent is then checked, so a finish
        // that opens anything but MainActivity fails.
        PortalStandIn.waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void loginKeepsSessionCookieAndOpensMainActivity() throws Exception {
        LoginActivity activity = start();
        login(activity, PortalStandIn.USER, PortalStandIn.PASSWORD, false);

        assertMainActivityOpens(activity);
        assertEquals("PORTALSESSID", prefs("cookie").getString("name", null));
        // The portal's token is 16 random bytes written as two hex digits each, hence 32
        // characters.
        assertEquals(32, prefs("cookie").getString("value", "").length());
        // With saveLogin unchecked, nothing is written to the "login" preferences.
        assertNull(prefs("login").getString("username", null));
    }

    @Test
    public void loginReportsEachProblem() throws Exception {
        LoginActivity activity = start();
        // Empty fields are rejected without a request, so each message is asserted right after the
        // click.
        login(activity, "", PortalStandIn.PASSWORD, false);
        assertEquals("Bitte geben Sie Ihren Benutzernamen ein", errorText(activity));
        login(activity, PortalStandIn.USER, "", false);
        assertEquals("Bitte geben Sie Ihr Passwort ein", errorText(activity));

        // A wrong password is only known after the round trip, so this message is awaited rather
        // than asserted at once.
        login(activity, PortalStandIn.USER, "falsch", false);
        PortalStandIn.waitFor(() -> errorText(activity).equals("Benutzername oder Passwort stimmt nicht."));

        // freePort returns a port that was just closed, so the proxy connection fails. The
        // activity must then report a server problem, stay open and keep no cookie.
        PortalStandIn.pointAt(PortalStandIn.freePort());
        login(activity, PortalStandIn.USER, PortalStandIn.PASSWORD, false);
        PortalStandIn.waitFor(() -> errorText(activity).equals("Es ist ein Problem mit der Verbindung zum Server aufgetreten."));
        assertFalse(activity.isFinishing());
        assertNull(prefs("cookie").getString("name", null));
    }

    @Test
    public void savedLoginIsKeptEncrypted() throws Exception {
        LoginActivity activity = start();
        login(activity, PortalStandIn.USER, PortalStandIn.PASSWORD, true);
        assertMainActivityOpens(activity);

        String username = prefs("login").getString("username", null);
        String password = prefs("login").getString("password", null);
        // The stored password must not contain the plain text after Base64 decoding, yet
        // decrypting with the same key must give back both values.
        assertFalse(new String(Base64.decode(password, Base64.DEFAULT)).contains(PortalStandIn.PASSWORD));
        assertEquals(PortalStandIn.USER, new String(tea.decrypt(Base64.decode(username, Base64.DEFAULT))));
        assertEquals(PortalStandIn.PASSWORD, new String(tea.decrypt(Base64.decode(password, Base64.DEFAULT))));
    }

    @Test
    public void keptSessionOpensMainActivityBehindTheOverlay() throws Exception {
        // A valid session is kept before the activity starts, so start-up takes the kept-session
        // path.
        String session = PortalStandIn.keepNewSession(context);

        LoginActivity activity = start();
        // This is checked right after setup, before the looper is idled, so the overlay must show
        // while the session check is pending.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.working).getVisibility());
        assertMainActivityOpens(activity);
        assertEquals(session, prefs("cookie").getString("value", null));
    }

    @Test
    public void deadSessionFallsBackToSavedLogin() throws Exception {
        LoginActivity first = start();
        login(first, PortalStandIn.USER, PortalStandIn.PASSWORD, true);
        assertMainActivityOpens(first);
        // The token is replaced with one the portal never issued. The next start's check then
        // fails, and the saved login is used, which stores a fresh 32-character token.
        prefs("cookie").edit().putString("value", "abgelaufen").commit();

        assertMainActivityOpens(start());
        assertEquals(32, prefs("cookie").getString("value", "").length());
    }

    @Test
    public void formShowsWhenNeitherSessionNorSavedLoginWorks() throws Exception {
        // Both fallbacks fail here: the session value is unknown and the saved password is wrong.
        // The overlay must turn INVISIBLE, the activity must stay, and the cookie value must be
        // removed.
        prefs("cookie").edit().putString("name", "PORTALSESSID").putString("value", "abgelaufen").commit();
        prefs("login").edit().putString("username", Base64.encodeToString(tea.encrypt(PortalStandIn.USER.getBytes()), Base64.DEFAULT))
                .putString("password", Base64.encodeToString(tea.encrypt("falsch".getBytes()), Base64.DEFAULT)).commit();

        LoginActivity activity = start();
        PortalStandIn.waitFor(() -> activity.findViewById(R.id.working).getVisibility() == View.INVISIBLE);
        assertFalse(activity.isFinishing());
        assertNull(prefs("cookie").getString("value", null));
    }

    @Test
    public void forgotPasswordOpensResetPageInBrowser() {
        LoginActivity activity = start();
        activity.findViewById(R.id.forgotPassword).performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.portal.example/userinterface/#passreset", browser.getDataString());
    }

    @Test
    public void noNetworkAtStartAndAtLogin() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection. The message must show at start
        // without the overlay, and again on the login click, which clearing the text first proves.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        LoginActivity activity = start();
        assertEquals("Keine Internet-Verbindung", errorText(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.working).getVisibility());

        ((TextView) activity.findViewById(R.id.errorText)).setText("");
        login(activity, PortalStandIn.USER, PortalStandIn.PASSWORD, false);
        assertEquals("Keine Internet-Verbindung", errorText(activity));
    }
}
