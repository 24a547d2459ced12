// Stand-in for the app maker's config/ad server (api.adserver.example/iptv_ad.php and
// api.example/iptv_interstitial.php): not the real server. A small JDK HttpServer on 127.0.0.1
// that the app reaches as its HTTP proxy (installProxy sets http.proxyHost/http.proxyPort), so
// requests arrive in absolute form and are matched on their path alone. It answers AdChecker's
// form POST with XML built from its own public settings and records the forms and the
// interstitial ping ids.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdConfigServer implements AutoCloseable {
    public static final String AD_PATH = "/iptv_ad.php";
    public static final String MOVED_PATH = "/iptv_ad_moved.php";
    public static final String PING_PATH = "/iptv_interstitial.php";

    // Settings, read on every request: the XML answer (<review>, <update>, <ad>, <last>,
    // <timelimit>, <adloc>) ...
    public volatile String review = "N";
    public volatile String update = "T";
    public volatile String ad = "";
    public volatile int last = 0;
    public volatile int timelimit = 10;
    public volatile String adloc = "";
    /** How many 302 hops (MOVED_PATH?hop=n) come before the XML; 0 answers at once. */
    public volatile int redirects = 0;

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Map<String, String>> forms = new CopyOnWriteArrayList<>();
    private final List<String> pingIds = new CopyOnWriteArrayList<>();
    private boolean proxyInstalled;
    private String oldProxyHost;
    private String oldProxyPort;

    private AdConfigServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AdConfigServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static AdConfigServer start() throws IOException {
        return start(0);
    }

    public static AdConfigServer start(int port) throws IOException {
        AdConfigServer s = new AdConfigServer(port);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Every ad POST form received (one per hop), oldest first. */
    public List<Map<String, String>> forms() {
        return Collections.unmodifiableList(forms);
    }

    /** The last ad POST form (me, v, lc), or null before any. */
    public Map<String, String> lastForm() {
        return forms.isEmpty() ? null : forms.get(forms.size() - 1);
    }

    /** The id of every interstitial ping, in arrival order. */
    public List<String> pingIds() {
        return Collections.unmodifiableList(pingIds);
    }

    /** Points this JVM's plain-HTTP traffic at the server (localhost stays direct). */
    public synchronized void installProxy() {
        if (!proxyInstalled) {
            oldProxyHost = System.getProperty("http.proxyHost");
            oldProxyPort = System.getProperty("http.proxyPort");
            proxyInstalled = true;
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    /** Puts back the proxy properties found by installProxy. */
    public synchronized void removeProxy() {
        if (!proxyInstalled) return;
        restore("http.proxyHost", oldProxyHost);
        restore("http.proxyPort", oldProxyPort);
        proxyInstalled = false;
    }

    @Override
    public void close() {
        removeProxy();
        server.stop(0);
        executor.shutdownNow();
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            if ((AD_PATH.equals(path) || MOVED_PATH.equals(path)) && "POST".equals(ex.getRequestMethod())) {
                Charset euckr = Charset.forName("EUC-KR");
                forms.add(parseForm(new String(body, euckr), euckr));
                int hop = MOVED_PATH.equals(path) ? Integer.parseInt(query.getOrDefault("hop", "0")) : 0;
                if (hop < redirects) {
                    String host = ex.getRequestHeaders().getFirst("Host");
                    String loc = MOVED_PATH + "?hop=" + (hop + 1);
                    ex.getResponseHeaders().set("Location", "http://" + host + loc);
                    ex.sendResponseHeaders(302, -1);
                } else {
                    String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<iptv>" + tag("review", review)
                            + tag("update", update) + tag("ad", ad) + tag("last", String.valueOf(last))
                            + tag("timelimit", String.valueOf(timelimit)) + tag("adloc", adloc) + "</iptv>\n";
                    send(ex, "text/xml; charset=utf-8", xml);
                }
            } else if (PING_PATH.equals(path) && "GET".equals(ex.getRequestMethod())) {
                pingIds.add(query.getOrDefault("id", ""));
                send(ex, "text/plain; charset=utf-8", "OK");
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        }
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String tag(String name, String value) {
        String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + v + "</" + name + ">";
    }

    private static Map<String, String> parseForm(String text, Charset charset) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
        return map;
    }
}
