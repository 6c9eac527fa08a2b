// Stand-in for the SDK's three tracking servers (tracker.example, installs.example and
// sessions.example), which cannot be had here: one HTTPS server on this machine, port 443, with the
// certificate in stubs/server.p12. It records and shows each install mark, install event and
// session it gets, answers an install event with the channel and campaign that its table
// (stubs/attribution.tsv) holds for the app id, and refuses a session body that is not JSON.
package stub.tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Query strings of the install marks, query strings of the install events, session bodies. */
    public final List<String> installMarks = new CopyOnWriteArrayList<String>();
    public final List<String> installEvents = new CopyOnWriteArrayList<String>();
    public final List<String> sessions = new CopyOnWriteArrayList<String>();

    private final Map<String, String[]> attribution = new HashMap<String, String[]>();
    private final HttpsServer server;
    private volatile int sessionStatus = 200;

    /** Starts answering, with the channel and campaign table read from the given file. */
    public TrackingServer(File table) throws Exception {
        for (String line : Files.readAllLines(table.toPath())) {
            String[] fields = line.split("\t");
            if (fields.length == 3 && !line.startsWith("#")) {
                attribution.put(fields[0], new String[] {fields[1], fields[2]});
            }
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public TrackingServer() throws Exception {
        this(new File("stubs/attribution.tsv"));
    }

    /** From now on every session is answered with this status, as an overloaded server would; 200 ends it. */
    public void answerSessionsWith(int status) {
        sessionStatus = status;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer = "";

        if ("tracker.example".equals(host)) {
            record(installMarks, "install mark", query);
        } else if ("installs.example".equals(host)) {
            record(installEvents, "install event", query);
            answer = attributionOf(parameter(query, "app_id"));
        } else if ("sessions.example".equals(host)) {
            try {
                new JSONObject(body);
                status = sessionStatus;
            } catch (JSONException e) {
                status = 400;
            }
            if (status == 200) {
                record(sessions, "session", body);
            }
        } else {
            status = 404;
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void record(List<String> list, String kind, String text) {
        list.add(text);
        System.out.println("[tracking server] " + kind + ": " + text);
    }

    private String attributionOf(String appId) {
        JSONObject json = new JSONObject();
        String[] row = attribution.get(appId);
        try {
            if (row != null) {
                json.put("channel", row[0]).put("campaign", row[1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private static String parameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
