// Stand-in for the portal's sign-in API (portal.example and old.portal.example), which can't be had here.
// It runs on this machine only, as the HTTPS proxy that the app's JVM is pointed at: it answers
// "CONNECT <host>:443" with 200, then speaks TLS itself with the key in KEYSTORE and answers
// /userinterface/ui_api.php?func=app_login and ?func=check_session, nothing else.
//
//   java stubs/PortalServer.java PORT KEYSTORE STOREPASS USER:PASSWORD [USER:PASSWORD ...]

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {

    static final String COOKIE_NAME = "PORTALSESSID";

    private final Map<String, String> accounts = new HashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final SSLContext tls;

    PortalServer(String keystore, String storePassword) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, storePassword.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, storePassword.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
    }

    public static void main(String[] args) throws Exception {
        PortalServer portal = new PortalServer(args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            portal.accounts.put(account[0], account[1]);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("portal stand-in on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> portal.serve(client)).start();
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            String connect = readLine(socket.getInputStream());
            while (!readLine(socket.getInputStream()).isEmpty()) {
                // the proxy request's headers
            }
            String host = connect.split(" ")[1];
            if (!connect.startsWith("CONNECT ") || !(host.equals("portal.example:443") || host.equals("old.portal.example:443"))) {
                socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (Socket secure = tls.getSocketFactory().createSocket(socket, null, true)) {
                answer(secure.getInputStream(), secure.getOutputStream());
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("portal stand-in: " + e);
        }
    }

    private void answer(InputStream in, OutputStream out) throws IOException {
        String[] request = readLine(in).split(" ");
        String cookies = "";
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            if (header.toLowerCase().startsWith("cookie:")) {
                cookies = header.substring("cookie:".length()).trim();
            }
        }
        String status = "404 Not Found";
        String body = "";
        String[] target = request[1].split("\\?", 2);
        if (request[0].equals("GET") && target[0].equals("/userinterface/ui_api.php") && target.length == 2) {
            Map<String, String> query = new HashMap<>();
            for (String pair : target[1].split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            if ("app_login".equals(query.get("func"))) {
                status = "200 OK";
                body = login(query.get("login"), query.get("password"));
            } else if ("check_session".equals(query.get("func"))) {
                status = "200 OK";
                body = checkSession(cookies);
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private String login(String login, String password) {
        if (login == null || password == null || !password.equals(accounts.get(login))) {
            return "{\"status\":\"error\"}";
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        sessions.add(token.toString());
        return "{\"status\":\"success\",\"SID\":\"" + COOKIE_NAME + "\",\"authToken\":\"" + token + "\"}";
    }

    private String checkSession(String cookies) {
        for (String cookie : cookies.split(";")) {
            String[] nameValue = cookie.trim().split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals(COOKIE_NAME) && sessions.contains(nameValue[1])) {
                return "{\"status\":\"success\"}";
            }
        }
        return "{\"status\":\"error\"}";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
