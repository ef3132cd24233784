/*
 * Stand-in for the Driveline server, which can't be had here: a small HTTPS server (the JDK alone)
 * on 127.0.0.1:443 that answers each request the app makes, from its own state. Its dispatch
 * account, colour labels, features and accepted NFC cards come from stubs/driveline.properties,
 * its key from target/stub/stub.p12 (made by stubs/keys.sh). Run alone: java stubs/DrivelineStub.java
 * (AppRunner starts it so for the app and the tests).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTPS on the loopback address, port 443, with the key from target/stub/stub.p12, and
 * routes paths under /driveline/ to handle, which is synchronized, so requests change the shared
 * state one at a time. A login whose form matches the configured username and password gets a
 * random JSESSIONID cookie that is added to sessions, and logout removes it. Any other path
 * without a known session gets a 401. The driveLine actions keep their state only in memory: the
 * status, received fids per color, and NFC card colors by NFID. nfcAdd accepts a card only if its
 * UID and CA key appear in the comma-separated cards and caKeys settings and its NFID was not sent
 * before, and it answers status 200 even when it fails. Replies come from json, which quotes only
 * String values and escapes their backslashes and quotes.
 */
public class DrivelineStub {
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final String[] LABELS = {"RED_LABEL", "GREEN_LABEL", "BLUE_LABEL", "YELLOW_LABEL",
            "GREY_LABEL", "ORANGE_LABEL", "PURPLE_LABEL", "AQUA_LABEL", "BROWN_LABEL"};

    private final Properties config;
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, Set<String>> fidsByColor = new HashMap<>();
    private final Map<String, String> cardColorByNfid = new HashMap<>();
    private String drivelineStatus = "QUEUING";
    private String stoppedAt;

    private DrivelineStub(Properties config) {
        this.config = config;
    }

    /** Each argument such as FEATURE_STRING= overrides a setting of stubs/driveline.properties. */
    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get("stubs/driveline.properties"))) {
            config.load(in);
        }
        for (String setting : args) {
            String[] pair = setting.split("=", 2);
            config.setProperty(pair[0], pair[1]);
        }
        new DrivelineStub(config).start();
        System.out.println("Driveline stub serving https://server.example/driveline on 127.0.0.1:443");
    }

    private void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("target/stub/stub.p12"))) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/driveline/", this::handle);
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath().substring("/driveline/".length());
        String session = sessionOf(exchange);
        int code = 200;
        String reply;
        if (path.equals("j_spring_security_check")) {
            boolean success = config.getProperty("username").equals(form.get("j_username"))
                    && config.getProperty("password").equals(form.get("j_password"));
            if (success) {
                session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/driveline");
            }
            reply = json("success", success);
        } else if (path.equals("j_spring_security_logout")) {
            sessions.remove(session);
            reply = json("success", true);
        } else if (!sessions.contains(session)) {
            code = 401;
            reply = json("status", 401, "DisplayMsg", "Error: not logged in");
        } else {
            reply = driveLine(path.substring("driveLine/".length()), form);
        }
        byte[] bytes = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String driveLine(String action, Map<String, String> form) {
        String fid = form.get("fid");
        Set<String> colorFids = fidsByColor.computeIfAbsent(String.valueOf(form.get("color")), c -> new HashSet<>());
        switch (action) {
            case "start":
                drivelineStatus = "STARTED";
                return status();
            case "stop":
                drivelineStatus = "STOPPED";
                stoppedAt = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                return status();
            case "status":
                return status();
            case "add":
                if (fid == null || !fid.matches("\\d{1,5}")) {
                    return json("status", 400, "DisplayMsg", "Error: a fid is one to five digits");
                }
                colorFids.add(fid);
                return json("status", 200, "DisplayMsg", "Received: " + fid);
            case "retract":
                return colorFids.remove(fid) ? json("status", 200, "DisplayMsg", "Retracted: " + fid)
                        : json("status", 404, "DisplayMsg", "Error: " + fid + " was not received");
            case "nfcAdd":
                return nfcAdd(form.get("cardUid"), form.get("nfcFid"), form.get("caKey"), form.get("color"));
            case "nfcRetract":
                return cardColorByNfid.remove(fid, form.get("color"))
                        ? json("status", 200, "DisplayMsg", "Retracted: " + fid)
                        : json("status", 404, "DisplayMsg", "Error: card " + fid + " was not sent");
            case "getColorLabels":
                Object[] labels = new Object[2 + 2 * LABELS.length];
                labels[0] = "status";
                labels[1] = 200;
                for (int i = 0; i < LABELS.length; i++) {
                    labels[2 + 2 * i] = LABELS[i];
                    labels[3 + 2 * i] = config.getProperty(LABELS[i]);
                }
                return json(labels);
            case "getFeatures":
                return json("status", 200, "FEATURE_STRING", config.getProperty("FEATURE_STRING", ""));
            default:
                return json("status", 404, "DisplayMsg", "Error: no such request " + action);
        }
    }

    private String nfcAdd(String cardUid, String nfid, String caKey, String color) {
        String failure = !listed("cards", cardUid) ? "Card is not registered"
                : !listed("caKeys", caKey) ? "CA key is not accepted"
                : cardColorByNfid.containsKey(nfid) ? "Card was already sent" : null;
        if (failure != null) {
            return json("status", 200, "Result", "Failed", "NFID", nfid, "DisplayMsg", "Failed: " + nfid,
                    "Explanation", failure);
        }
        cardColorByNfid.put(nfid, color);
        return json("status", 200, "Result", "Sent", "NFID", nfid, "DisplayMsg", "Received: " + nfid,
                "Explanation", "Sent for " + color);
    }

    private boolean listed(String key, String value) {
        List<String> values = Arrays.asList(config.getProperty(key, "").split(","));
        return values.contains(value);
    }

    private String status() {
        return drivelineStatus.equals("STOPPED")
                ? json("status", 200, "DrivelineStatus", drivelineStatus, "DrivelineTime", stoppedAt)
                : json("status", 200, "DrivelineStatus", drivelineStatus);
    }

    private static String sessionOf(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair[0].equals("JSESSIONID") && pair.length == 2) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String json(Object... pairs) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(i == 0 ? "" : ", ").append('"').append(pairs[i]).append("\": ");
            Object value = pairs[i + 1];
            json.append(value instanceof String
                    ? '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"' : String.valueOf(value));
        }
        return json.append('}').toString();
    }
}
