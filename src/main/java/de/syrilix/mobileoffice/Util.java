package de.syrilix.mobileoffice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {

    /**
     * Loads the given URL with a GET and returns the body of the answer.
     * The cookie cookieName=cookieValue is sent when both are given.
     */
    public static String loadURL(URL url, String cookieName, String cookieValue) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (cookieName != null && cookieValue != null) {
                connection.setRequestProperty("Cookie", cookieName + "=" + cookieValue);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
