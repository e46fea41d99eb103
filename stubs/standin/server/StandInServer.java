/*
 * Stand-in for the program's online server (which cannot be had): a small HTTP server on the
 * loopback interface, JDK com.sun.net.httpserver, that answers every request kind the program
 * sends, computed from the request over the data set in stubs/standin/data.
 *
 *   transport A  POST with header "protocol: cld": CLD text records (Queries)
 *   transport B  POST "activity=activityType:...|..." forms: binary tag streams (route, map,
 *                mapTile, sound, gmResource)
 *   transport C  header-only POSTs: auth ("acceptingTandC"), purchase ("purchaseRequest"),
 *                debug ("activityType=debug&message=...") (SubscriptionDesk, debug log)
 *   GET          keep-alive pings, and the pages behind the URLs it hands out (/obn/terms,
 *                /obn/friend, /obn/purchase/..., /obn/log)
 * Replies are wrapped in M3G when the request carries "compress: m3g".
 *
 * Settings (argument or system property): --port N / standin.port (default 8089; 0 picks a free
 * port), --data DIR / standin.data (default stubs/standin/data), --log FILE / standin.log (debug
 * messages; default standin-debug.log in the working directory), --bundles DIR / standin.bundles
 * (text bundles the server may hand out for gmResource; none by default).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final int DEFAULT_PORT = 8089;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Area area;
    private final Router router;
    private final Maps maps;
    final Queries queries;
    private final Bundles bundles;
    private final File debugLog;
    final SubscriptionDesk desk = new SubscriptionDesk();

    private StandInServer(int port, File dataDir, File debugLog, File bundleDir) throws IOException {
        this.area = Area.load(dataDir);
        this.router = new Router(area);
        this.maps = new Maps(area);
        this.debugLog = debugLog;
        this.bundles = new Bundles(bundleDir);
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.queries = new Queries(area, router, new Accounts(), "http://127.0.0.1:" + http.getAddress().getPort());
        this.pool = Executors.newFixedThreadPool(8, new java.util.concurrent.ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                StandInServer.this.handle(ex);
            }
        });
        http.start();
    }

    /** Starts a server on the loopback port (0 = a free port) with the settings' data dir. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port, new File(setting(null, "data", "stubs/standin/data")),
            new File(setting(null, "log", "standin-debug.log")), bundleDir(null));
    }

    /** Starts a server with explicit data dir, debug log file and bundle dir (null = none). */
    public static StandInServer start(int port, File dataDir, File debugLog, File bundleDir) throws IOException {
        return new StandInServer(port, dataDir, debugLog, bundleDir);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Where debug messages from the program are written. */
    public File getDebugLog() {
        return debugLog;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        int port = Integer.parseInt(setting(args, "port", String.valueOf(DEFAULT_PORT)));
        File data = new File(setting(args, "data", "stubs/standin/data"));
        File log = new File(setting(args, "log", "standin-debug.log"));
        StandInServer s = new StandInServer(port, data, log, bundleDir(args));
        String base = s.getBaseUrl();
        System.out.println("Stand-in server on " + base);
        System.out.println("  Server-URL-0: " + base + "/obn/server");
        System.out.println("  User-Account-Server-URL-0: " + base + "/obn/account");
        System.out.println("  OBN-Server: " + base);
        System.out.println("  data area centre: Default-Lat " + Area.semi(s.area.centerLat()) + ", Default-Lon " + Area.semi(s.area.centerLon()));
        System.out.println("  debug log: " + log.getAbsolutePath());
        System.out.println("  bundles: " + (s.bundles.describe()));
    }

    private static File bundleDir(String[] args) {
        String b = setting(args, "bundles", null);
        return b == null || b.isEmpty() ? null : new File(b);
    }

    private static String setting(String[] args, String name, String dflt) {
        if (args != null) {
            for (int i = 0; i + 1 < args.length; i++) {
                if (args[i].equals("--" + name)) {
                    return args[i + 1];
                }
            }
        }
        return System.getProperty("standin." + name, dflt);
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            boolean m3g = "m3g".equalsIgnoreCase(ex.getRequestHeaders().getFirst("compress"));
            int forced = desk.httpError();
            if (forced != 0) {
                send(ex, forced, "text/plain", "stand-in error".getBytes(StandardCharsets.UTF_8), false);
                return;
            }
            if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
                get(ex, m3g);
                return;
            }
            String text = new String(body, StandardCharsets.ISO_8859_1);
            if ("cld".equalsIgnoreCase(ex.getRequestHeaders().getFirst("protocol"))) {
                cld(ex, body, m3g);
            } else if (text.startsWith("activity=")) {
                activity(ex, text, m3g);
            } else if (text.startsWith("activityType=debug")) {
                debug(ex, text, m3g);
            } else if (ex.getRequestHeaders().getFirst("purchaseRequest") != null) {
                Map<String, String> h = desk.purchase(ex.getRequestHeaders().getFirst("purchaseRequest"));
                log("purchase " + ex.getRequestHeaders().getFirst("purchaseRequest") + " -> " + h.get("purchasestatus"));
                headerReply(ex, h, m3g);
            } else {
                Map<String, String> h = desk.authenticate(ex.getRequestHeaders().getFirst("acceptingTandC"), getBaseUrl() + "/obn/terms");
                log("auth acceptingTandC=" + ex.getRequestHeaders().getFirst("acceptingTandC") + " -> " + h.get("authstatus"));
                headerReply(ex, h, m3g);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), false);
        } finally {
            ex.close();
        }
    }

    private void cld(HttpExchange ex, byte[] body, boolean m3g) throws IOException {
        List<Map<String, Object>> request = Wire.readRecords(body);
        List<Map<String, Object>> reply = queries.answer(request);
        int ts = desk.transactionStatus();
        if (ts != 0) {
            reply.get(0).put("transactionStatus", String.valueOf(ts));
            ex.getResponseHeaders().set("transactionStatus", String.valueOf(ts));
        }
        log("cld " + (request.size() > 1 ? Queries.activityOf(request.get(1)) : "?") + " -> "
            + reply.get(0).get("queryStatusStr") + ", " + (reply.size() - 1) + " records");
        versionHeaders(ex);
        send(ex, 200, "text/plain; charset=utf-8", Wire.writeRecords(reply), m3g);
    }

    private void activity(HttpExchange ex, String text, boolean m3g) throws IOException {
        List<Map<String, String>> groups = new ArrayList<>();
        for (String[] pair : Wire.formPairs(text)) {
            if (pair[0].equals("activity")) {
                groups.add(Wire.activity(pair[1]));
            }
        }
        String type = groups.isEmpty() ? "" : String.valueOf(groups.get(0).get("activityType"));
        Map<String, String> a = groups.isEmpty() ? new LinkedHashMap<>() : groups.get(0);
        byte[] reply;
        switch (type) {
            case "route": {
                Double oLat = Area.deg(a.get("olatitude"));
                Double oLon = Area.deg(a.get("olongitude"));
                Double dLat = Area.deg(a.get("dlatitude"));
                Double dLon = Area.deg(a.get("dlongitude"));
                int prefs = Accounts.intOr(a.get("routePreferences"), 0x101);
                boolean shorter = ((prefs >> 9) & 3) == 1;
                Router.Route r = oLat == null || dLat == null || oLon == null || dLon == null
                    ? new Router.Route() : router.route(oLat, oLon, dLat, dLon, shorter);
                int version = "true".equals(a.get("rl5")) ? 5 : 4;
                reply = Router.reply(r, version, Accounts.intOr(a.get("numSounds"), 0), a.get("poiName"),
                    a.containsKey("proximity") ? area.cameras : null);
                log("route " + (shorter ? "shorter" : "faster") + " -> " + r.legs.size() + " legs, "
                    + Math.round(r.metres) + " m, " + Math.round(r.seconds) + " s");
                break;
            }
            case "map": {
                Double maxLat = Area.deg(a.get("maxlat"));
                Double maxLon = Area.deg(a.get("maxlong"));
                Double minLat = Area.deg(a.get("minlat"));
                Double minLon = Area.deg(a.get("minlong"));
                if (maxLat == null || maxLon == null || minLat == null || minLon == null) {
                    reply = new Wire.TagStream().bytes();
                } else {
                    reply = maps.vectorMap(minLat, minLon, maxLat, maxLon);
                }
                log("map " + a.get("detail") + " -> " + reply.length + " bytes");
                break;
            }
            case "mapTile":
                reply = maps.tiles(String.valueOf(a.get("tileConfig")));
                log("mapTile " + a.get("tileConfig") + " -> " + reply.length + " bytes");
                break;
            case "sound":
                reply = Sounds.reply(groups);
                log("sound x" + groups.size() + " -> " + reply.length + " bytes");
                break;
            case "gmResource":
                reply = bundles.reply(a.get("language"), a.get("GMResVersion"));
                log("gmResource " + a.get("language") + " since " + a.get("GMResVersion") + " -> " + reply.length + " bytes");
                break;
            default:
                reply = new Wire.TagStream().bytes();
                log("unknown activity " + type);
        }
        int ts = desk.transactionStatus();
        if (ts != 0) {
            ex.getResponseHeaders().set("transactionStatus", String.valueOf(ts));
        }
        versionHeaders(ex);
        send(ex, 200, "application/octet-stream", reply, m3g);
    }

    private void debug(HttpExchange ex, String text, boolean m3g) throws IOException {
        String message = "";
        for (String[] pair : Wire.formPairs(text)) {
            if (pair[0].equals("message")) { // a report may send several, one a line
                message = (message.isEmpty() ? "" : message + "\n") + Wire.decode(pair[1]);
            }
        }
        synchronized (this) {
            if (debugLog.getAbsoluteFile().getParentFile() != null) {
                debugLog.getAbsoluteFile().getParentFile().mkdirs();
            }
            try (Writer w = new OutputStreamWriter(new FileOutputStream(debugLog, true), StandardCharsets.UTF_8)) {
                w.write("---- " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                    + " appId=" + ex.getRequestHeaders().getFirst("appId") + "\n" + message + "\n");
            }
        }
        log("debug message, " + message.length() + " chars -> " + debugLog.getAbsolutePath());
        versionHeaders(ex);
        send(ex, 200, "text/plain", new byte[0], m3g);
    }

    private void get(HttpExchange ex, boolean m3g) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (path.matches("/obn/friend/[0-9]+")) {
            raw = queries.friendQuery(Integer.parseInt(path.substring("/obn/friend/".length())));
        }
        if (raw != null) {
            for (String[] p : Wire.formPairs(raw)) {
                q.put(p[0], URLDecoder.decode(p[1], "UTF-8"));
            }
        }
        String html;
        if (path.startsWith("/obn/terms")) {
            html = "<h1>Terms of use (stand-in)</h1><p>This stand-in service provides invented map, search, "
                + "traffic, weather and fuel data for testing. Accept the terms in the program to continue.</p>";
        } else if (path.startsWith("/obn/friend")) {
            Double lat = Area.deg(q.get("olat"));
            Double lon = Area.deg(q.get("olon"));
            html = "<h1>" + esc(q.getOrDefault("name", "A friend")) + " sent a location</h1><p>"
                + esc(q.getOrDefault("numberStreet", (q.getOrDefault("number", "") + " " + q.getOrDefault("street", "")).trim()))
                + "<br>" + esc(q.getOrDefault("city", "")) + " " + esc(q.getOrDefault("state", "")) + " " + esc(q.getOrDefault("zip", ""))
                + (lat != null && lon != null ? String.format("<br>%.5f, %.5f", lat, lon) : "") + "</p>";
        } else if (path.startsWith("/obn/purchase/")) {
            html = "<h1>" + esc(path.substring("/obn/purchase/".length())) + "</h1><p>Purchases are not available from the stand-in service.</p>";
        } else if (path.startsWith("/obn/log")) {
            byte[] b = debugLog.exists() ? Files.readAllBytes(debugLog.toPath()) : new byte[0];
            send(ex, 200, "text/plain; charset=utf-8", b, false);
            return;
        } else {
            // keep-alive ping
            send(ex, 200, "text/plain", new byte[0], m3g);
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8), false);
    }

    private void headerReply(HttpExchange ex, Map<String, String> headers, boolean m3g) throws IOException {
        for (Map.Entry<String, String> h : headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        versionHeaders(ex);
        send(ex, 200, "text/plain", new byte[0], m3g);
    }

    private void versionHeaders(HttpExchange ex) {
        int vs = desk.versionStatus();
        if (vs != 0) {
            ex.getResponseHeaders().set("versionStatus", String.valueOf(vs));
            if (desk.updateUrl() != null) {
                ex.getResponseHeaders().set("updateUrl", desk.updateUrl());
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, boolean m3g) throws IOException {
        byte[] out = m3g ? Wire.m3g(body) : body;
        ex.getResponseHeaders().set("Content-Type", m3g ? "application/m3g" : type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void log(String line) {
        System.out.println("[standin " + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] " + line);
    }
}
