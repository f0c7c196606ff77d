/*
 * Shows the login screen and, when a network is connected, first tries to skip it without user
 * input. It queues up to two background attempts, checking a stored session cookie and then
 * logging in again with stored encrypted credentials, and runs them one after another through
 * runAsyncTaskList. MainActivity opens on the first success. The login button sends the typed
 * credentials, stores the returned session cookie and, if the checkbox is ticked, stores the
 * credentials encrypted. State is shared through the "cookie" and "login" SharedPreferences, which
 * MainActivity also reads and clears.
 */
package de.syrilix.mobileoffice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private static final String SERVER_PROBLEM = "Serverproblem";
    /**
     * Set in onCreate and then used by login(), so the button handler only works after onCreate
     * has run.
     */
    private ConnectivityManager connectivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is added, so this must
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before logging in so the error text stays visible.
                // getCurrentFocus returns null when no view has focus, hence the check.
                View currentFocusView = getCurrentFocus();
                if (currentFocusView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                login();
            }
        });

        TextView forgotPasswordText = (TextView) findViewById(R.id.forgotPassword);
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the password-reset page in an external browser rather than in this app.
                browserIntent.setData(Uri.parse("https://www.portal.example/userinterface/#passreset"));
                startActivity(browserIntent);
            }
        });

        final TextView errorText = (TextView) findViewById(R.id.errorText);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // Queue of automatic login attempts, in order: session check first, credential login
            // second. Each task calls runAsyncTaskList with this same list when it fails, which
            // starts the next one. The list is final so the anonymous tasks can capture it.
            final ArrayList<AsyncTask<Void,Void,Boolean>> tasks = new ArrayList<AsyncTask<Void, Void, Boolean>>();

            SharedPreferences cookieSettings = getSharedPreferences("cookie", MODE_PRIVATE);
            final String cookieName = cookieSettings.getString("name", null);
            final String cookieValue = cookieSettings.getString("value", null);

            // The session check is queued only when both cookie parts were stored by an earlier
            // successful login.
            if (cookieName != null && cookieValue != null) {
                tasks.add(new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        URL url;
                        try {
                            // The URL is a constant, so this exception is not expected; it is
                            // rethrown as unchecked only because the constructor declares it.
                            url = new URL("https://portal.example/userinterface/ui_api.php?func=check_session");
                        } catch (MalformedURLException e) {
                            throw new RuntimeException(e);
                        }

                        // if the websites are not online, don't do anything
                        String result;
                        try {
                            // Sends the stored session cookie with the request.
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

                        // A parsed answer whose status is missing or is anything other than
                        // "success" (case-insensitive) means the session is no longer valid. The
                        // stored cookie is deleted so later starts skip this check. Network
                        // errors, empty answers and unparseable answers return false earlier and
                        // keep the cookie.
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
                        // Runs on the UI thread. On success, MainActivity opens and this activity
                        // finishes so Back does not return to it. On failure, the next queued
                        // attempt starts.
                        if (result) {
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            runAsyncTaskList(tasks);
                        }
                    }
                });
            }

            SharedPreferences loginSettings = getSharedPreferences("login", MODE_PRIVATE);
            final String usernameEncoded = loginSettings.getString("username", null);
            final String passwordEncoded = loginSettings.getString("password", null);

            if (usernameEncoded != null && passwordEncoded != null) {
                // Decrypts with the same fixed key bytes that login() uses to encrypt, so both
                // must stay identical or saved credentials become unreadable. Decryption runs here
                // on the UI thread before any task starts.
                final TEA tea = new TEA("Problem aufgetreten: Serverproblem".getBytes());
                final String username = new String(tea.decrypt(Base64.decode(usernameEncoded, Base64.DEFAULT)));
                final String password = new String(tea.decrypt(Base64.decode(passwordEncoded, Base64.DEFAULT)));

                tasks.add(new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        URL url;
                        try {
                            // URL-encoding keeps characters such as & or = in the credentials from
                            // breaking the query string. For example, "a&b" becomes "a%26b".
                            String usernameEncoded = URLEncoder.encode(username, "UTF-8");
                            String passwordEncoded = URLEncoder.encode(password, "UTF-8");

                            url = new URL("https://portal.example/userinterface/ui_api.php?func=app_login&login=" + usernameEncoded + "&password=" + passwordEncoded);
                        } catch (MalformedURLException | UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }

                        // if the websites are not online, don't do anything
                        String result;
                        try {
                            // No cookie is sent because this is a fresh login.
                            result = Util.loadURL(url, null, null);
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

                        // On success the response must contain both SID and authToken. These are
                        // stored as the cookie name and value used by the session check and by
                        // MainActivity. If either is missing, the attempt fails and nothing is
                        // saved.
                        if (resultJSON.has("status") && "success".equalsIgnoreCase(resultJSON.optString("status"))) {
                            String cookieName, cookieValue;
                            try {
                                cookieName = resultJSON.getString("SID");
                                cookieValue = resultJSON.getString("authToken");
                            } catch (JSONException e) {
                                return false;
                            }

                            // save new cookie for future logins
                            SharedPreferences.Editor cookieSettings = getSharedPreferences("cookie", MODE_PRIVATE).edit();
                            cookieSettings.putString("name", cookieName);
                            cookieSettings.putString("value", cookieValue);
                            cookieSettings.apply();

                            return true;
                        }

                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            runAsyncTaskList(tasks);
                        }
                    }
                });
            }

            // Starts the chain. If neither cookie nor credentials were stored, the list is empty
            // and the loading overlay is hidden at once.
            runAsyncTaskList(tasks);
        } else {
            errorText.setText("Keine Internet-Verbindung");
            // Without a network no automatic attempt runs. The overlay is hidden so the user can
            // see the message and form.
            setLoadingOverlay(false);
        }
    }

    /**
     * Removes the head of the list and executes it, so each task runs exactly once and the tasks
     * run strictly in sequence. An empty list means every queued attempt failed, or none was
     * queued, and the overlay is hidden to leave manual login available.
     */
    private void runAsyncTaskList(ArrayList<AsyncTask<Void,Void,Boolean>> tasks) {
        if (tasks.size() == 0) {
            setLoadingOverlay(false);
        } else {
            tasks.remove(0).execute();
        }
    }

    private void login() {
        TextView usernameField = (TextView) findViewById(R.id.usernameField);
        TextView passwordField = (TextView) findViewById(R.id.passwordField);
        final TextView errorText = (TextView) findViewById(R.id.errorText);

        // Concatenating with "" turns the field's CharSequence into a String. Nothing is trimmed,
        // so input made only of spaces counts as non-empty.
        final String username = "" + usernameField.getText();
        final String password = "" + passwordField.getText();

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // Fields are validated in order, so only the first missing one is reported.
            if (username.isEmpty()) {
                errorText.setText("Bitte geben Sie Ihren Benutzernamen ein");
            } else if (password.isEmpty()) {
                errorText.setText("Bitte geben Sie Ihr Passwort ein");
            } else {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        URL url;
                        // Default result, returned when the request itself fails.
                        String message = "Es ist ein Problem mit der Verbindung zum Server aufgetreten.";
                        try {
                            String usernameEncoded = URLEncoder.encode(username, "UTF-8");
                            String passwordEncoded = URLEncoder.encode(password, "UTF-8");

                            url = new URL("https://portal.example/userinterface/ui_api.php?func=app_login&login=" + usernameEncoded + "&password=" + passwordEncoded);
                        } catch (MalformedURLException | UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }

                        // if the websites are not online, don't do anything
                        String result;
                        try {
                            result = Util.loadURL(url, null, null);
                        } catch (IOException e) {
                            return message;
                        }

                        // if the results are empty (or not in the right format), don't do anything
                        if (result.isEmpty()) {
                            // An empty result is reserved for success, so an empty response must
                            // map to a non-empty error message.
                            return "Es ist ein Fehler beim Login aufgetreten.";
                        }

                        JSONObject resultJSON;
                        try {
                            resultJSON = new JSONObject(result);
                        } catch (JSONException e) {
                            return "Es ist ein Fehler beim Login aufgetreten.";
                        }

                        // Same success handling as the automatic credential login in onCreate,
                        // except failures become user-facing messages instead of false.
                        if (resultJSON.has("status") && "success".equalsIgnoreCase(resultJSON.optString("status"))) {
                            String cookieName, cookieValue;
                            try {
                                cookieName = resultJSON.getString("SID");
                                cookieValue = resultJSON.getString("authToken");
                            } catch (JSONException e) {
                                return "Es ist ein Fehler beim Login aufgetreten.";
                            }

                            // save new cookie for future logins
                            SharedPreferences.Editor cookieSettings = getSharedPreferences("cookie", MODE_PRIVATE).edit();
                            cookieSettings.putString("name", cookieName);
                            cookieSettings.putString("value", cookieValue);
                            cookieSettings.apply();

                            // An empty message signals success to onPostExecute.
                            message = "";
                        } else {
                            // Any parsed answer without a "success" status is reported as wrong
                            // credentials.
                            message = "Benutzername oder Passwort stimmt nicht.";
                        }

                        return message;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        CheckBox saveLoginCheckbox = (CheckBox) findViewById(R.id.saveLogin);
                        // Credentials are saved only after a successful login with the checkbox
                        // ticked. When the box is unticked, previously saved credentials are left
                        // as they are.
                        if (result.isEmpty() && saveLoginCheckbox.isChecked()) {
                            final TEA tea = new TEA("Problem aufgetreten: Serverproblem".getBytes());
                            // The Base64 DEFAULT flag matches the decode in onCreate, and it
                            // stores the binary ciphertext as a preference string.
                            String usernameEncoded = Base64.encodeToString(tea.encrypt(username.getBytes()), Base64.DEFAULT);
                            String passwordEncoded = Base64.encodeToString(tea.encrypt(password.getBytes()), Base64.DEFAULT);
                            SharedPreferences.Editor loginSettings = getSharedPreferences("login", MODE_PRIVATE).edit();
                            loginSettings.putString("username", usernameEncoded);
                            loginSettings.putString("password", passwordEncoded);
                            loginSettings.apply();
                        }

                        // Failure shows the message and keeps the screen. Success opens
                        // MainActivity and finishes this activity.
                        if (!result.isEmpty()) {
                            errorText.setText(result);
                        } else {
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }.execute();
            }
        } else {
            errorText.setText("Keine Internet-Verbindung");
        }
    }

    private void setLoadingOverlay(boolean visible) {
        // INVISIBLE, not GONE, so the overlay keeps its layout space when hidden.
        findViewById(R.id.working).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
