package de.syrilix.mobileoffice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Runs the portal stand-in from stubs/ as its own process and points the app's HTTPS traffic at it. */
final class PortalStandIn {

    static final String USER = "anna";
    static final String PASSWORD = "geheim";

    private static int port;

    static synchronized void start() throws Exception {
        if (port == 0) {
            int freePort = freePort();
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process process = new ProcessBuilder(java, "stubs/PortalServer.java", "" + freePort,
                    System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"), USER + ":" + PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; i < 300 && port == 0; i++) {
                try (Socket socket = new Socket("127.0.0.1", freePort)) {
                    port = freePort;
                } catch (java.io.IOException e) {
                    Thread.sleep(100);
                }
            }
            assertTrue("portal stand-in did not start", port != 0);
        }
        pointAt(port);
    }

    /** The app's HTTPS requests go through the proxy at this port; a closed port makes the portal unreachable. */
    static void pointAt(int proxyPort) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + proxyPort);
    }

    /** Logs in at the stand-in and keeps the new session cookie where a login keeps it; returns its value. */
    static String keepNewSession(Context context) throws Exception {
        JSONObject session = new JSONObject(Util.loadURL(new URL("https://portal.example/userinterface/ui_api.php?func=app_login&login="
                + USER + "&password=" + PASSWORD), null, null));
        context.getSharedPreferences("cookie", Context.MODE_PRIVATE).edit()
                .putString("name", session.getString("SID")).putString("value", session.getString("authToken")).commit();
        return session.getString("authToken");
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
