/*
 * Stand-in for the player's content server, which can't be had. It is written only from the app's
 * callers (co.branotec.model.Core/Player/Form/Debug/YoutubePlaylist, keeate_product.data.Category/
 * Product, SplashScreenActivity, USBExternalSourceActivity), not from any server source.
 *
 * Run:   java stubs/server/ContentServer.java --port 8080 --data stubs/server/data
 * Tests: ContentServer s = ContentServer.start(0, dir); ... s.baseUrl() ... s.stateJson() ... s.stop();
 * Binds to the loopback address only. JDK only (com.sun.net.httpserver), with its own tiny JSON.
 *
 * API (host = baseUrl()): form-encoded or multipart POSTs answered with HTTP 200 and
 * {"status":1,"data":...}; refusals with HTTP 200 and {"status":0,"error":{"code":"..","detail":".."}}
 * (HTTP 200 so that the app's Volley success path reads the code). Codes: 0001 wrong
 * "Authorization: key:secret", 0002 missing/malformed field, 1002 activation code not issued,
 * 2000 unknown access token or device, 3001 unknown QR code, 3002 unknown form or question;
 * 0404/0405 (HTTP 404/405) unknown path or wrong method.
 * Other paths: GET /media/<file>; GET /state (everything recorded, as JSON); GET|POST
 * /admin/command?value=X (changes the command and "updated"); the ads report upload at
 * POST /index.php/api/service/v1/tracking (ads_report_server = base URL); the shop API of
 * keeate_product.data at /app/index.php/api/thirdparty/v1/{category,product,searchProduct}; the
 * playlist lookup of model.YoutubePlaylist at GET /youtube/v3/playlistItems. The last two keep
 * the real paths, so the app only swaps the host for baseUrl().
 *
 * Data folder: business.json, player.json, package.json, check.json (checkCampaign "data"
 * template), campaigns/*.json, shop.json, playlists.json, media/. Files are read on every request.
 * In them "{base}" becomes the base URL, a string "@some/file.json" is replaced by that file,
 * and "jsondata"/"content" values written as objects or arrays are sent as JSON text.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContentServer {
    private static final String ADS_PATH = "/index.php/api/service/v1/tracking";
    private static final String SHOP = "/app/index.php/api/thirdparty/v1/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File data;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Object> state = new LinkedHashMap<>(); // guarded by this
    private boolean log;

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String dir = "stubs/server/data";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--data")) dir = args[i + 1];
        }
        ContentServer s = start(port, new File(dir));
        s.log = true;
        System.out.println("content stand-in at " + s.baseUrl() + " serving " + s.data);
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static ContentServer start(int port, File dataDir) throws IOException {
        return new ContentServer(port, dataDir);
    }

    private ContentServer(int port, File dataDir) throws IOException {
        data = dataDir.getCanonicalFile();
        if (!new File(data, "check.json").isFile()) throw new IOException("no check.json in " + data);
        for (String k : new String[]{"codes", "devices"}) state.put(k, new LinkedHashMap<>());
        for (String k : new String[]{"downloads", "forms", "crashes", "cached_files", "notices", "ads_reports"})
            state.put(k, new ArrayList<>());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "content-stand-in"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }
    public synchronized String stateJson() { return Json.write(state); }

    /** Same as /admin/command?value=...: later checks answer this command and a new "updated". */
    public synchronized void setCommand(String command) {
        state.put("command", command);
        state.put("updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    // ---------------------------------------------------------------- dispatch

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code; final int http;
        Fail(String code, String detail, int http) { super(detail); this.code = code; this.http = http; }
    }
    private static Fail fail(String code, String detail) { return new Fail(code, detail, 200); }

    private static final class Req {
        String method, path; Map<String, String> p = new LinkedHashMap<>(); HttpExchange ex;
        String header(String n) { return ex.getRequestHeaders().getFirst(n); }
        String need(String k) {
            String v = p.get(k);
            if (v == null || v.isEmpty()) throw fail("0002", "Missing field: " + k);
            return v;
        }
        long num(String k) {
            try { return Long.parseLong(need(k).trim()); } catch (NumberFormatException e) { throw fail("0002", "Not a whole number: " + k); }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) r.p.putAll(urlDecoded(q));
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.startsWith("multipart/form-data") && b.find()) r.p.putAll(multipart(body, b.group(1)));
            else if (body.length > 0) r.p.putAll(urlDecoded(new String(body, StandardCharsets.UTF_8)));

            if (r.path.startsWith("/media/") && r.method.equals("GET")) { code = media(ex, r.path.substring(7)); return; }
            Object out;
            if (r.path.startsWith(SHOP)) out = shop(r, r.path.substring(SHOP.length()));
            else if (r.path.equals("/youtube/v3/playlistItems")) { Object[] reply = playlist(r); code = (Integer) reply[0]; out = reply[1]; }
            else if (r.path.equals("/state")) out = null;
            else if (r.path.equals("/admin/command")) { setCommand(r.need("value")); out = ok(obj("command", command(), "updated", updated())); }
            else if (!r.method.equals("POST")) throw new Fail("0405", "Use POST for " + r.path, 405);
            else out = ok(api(r));
            send(ex, code, out == null ? stateJson() : Json.write(out));
        } catch (Fail f) {
            code = f.http;
            send(ex, code, Json.write(obj("status", 0, "error", obj("code", f.code, "detail", f.getMessage()))));
        } catch (RuntimeException | IOException e) {
            code = 500;
            send(ex, code, Json.write(obj("status", 0, "error", obj("code", "0500", "detail", String.valueOf(e)))));
        } finally {
            if (log) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
            ex.close();
        }
    }

    private static Map<String, Object> ok(Object d) { return obj("status", 1, "data", d); }

    private Object api(Req r) throws IOException {
        switch (r.path) {
            case "/getNewDeviceIDWithCheckingEmbeddedLicense": return newDeviceId(r);
            case "/verifyDeviceID": return verify(r);
            case "/checkCampaign": return checkCampaign(r);
            case "/getCampaignMetadata": {
                String device = device(r, true);
                record(device, r);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("command", command());
                m.put("config", check().get("config"));
                m.put("player", player(device));
                return m;
            }
            case "/previewByQRCode": case "/previewByQRCodeOfCampaign": return preview(r);
            case "/notifyStartDownloadCampaigns": return download(r, "start");
            case "/notifyDownloadingFileInCampaigns": return download(r, "progress");
            case "/notifyFinishDownloadCampaigns": return download(r, "finish");
            case "/notifyStartDownloadCampaign": return download(r, "start_single");
            case "/notifyDownloadingFileInCampaign": return download(r, "progress_single");
            case "/notifyFinishDownloadCampaign": return download(r, "finish_single");
            case "/notifyUpdate": case "/notifyRestart": {
                String device = device(r, true);
                add("notices", entry("device", device, "type", r.path.equals("/notifyUpdate") ? "update" : "restart"));
                return true;
            }
            case "/submitForm": return submitForm(r);
            case "/sendCachedFiles": {
                String device = device(r, false);
                List<String> files = new ArrayList<>();
                for (Map<String, String> f : indexed(r, "files")) files.add(f.get("files"));
                add("cached_files", entry("device", device, "files", files));
                return true;
            }
            case "/appStackTrace":
                add("crashes", entry("app_version", r.need("app_version"), "stacktrace", r.need("stacktrace"),
                        "business", r.p.get("business"), "player", r.p.get("player")));
                return true;
            case ADS_PATH: return adsReport(r);
            default: throw new Fail("0404", "Unknown endpoint " + r.path, 404);
        }
    }

    // ---------------------------------------------------------------- registration

    private synchronized Object newDeviceId(Req r) {
        String mac = r.need("mac_address").trim().toUpperCase(Locale.ROOT);
        if (!mac.matches("[0-9A-F]{2}([:-][0-9A-F]{2}){5}")) throw fail("0002", "Not a MAC address: " + mac);
        Map<String, Object> codes = map(state.get("codes"));
        String code = (String) codes.get(mac);
        while (code == null || (codes.containsValue(code) && !mac.equals(keyOf(codes, code)))) code = random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        codes.put(mac, code);
        return obj("device_id", code, "is_embedded_license", 0);
    }

    private Object verify(Req r) throws IOException {
        String code = r.need("device_id").trim();
        Map<String, Object> dev;
        synchronized (this) {
            String mac = keyOf(map(state.get("codes")), code);
            if (mac == null) throw fail("1002", "Activation code " + code + " was not issued");
            dev = map(map(state.get("devices")).computeIfAbsent(code, k -> new LinkedHashMap<>()));
            dev.put("mac_address", mac);
            dev.putIfAbsent("access_token", random("0123456789abcdef", 32));
            dev.putIfAbsent("verified", now());
            dev.putIfAbsent("checks", 0);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("business", load("business.json"));
        m.put("player", player(code));
        m.put("package", load("package.json"));
        m.put("access_token", dev.get("access_token"));
        return m;
    }

    /** Checks "Authorization: key:secret" and AccessToken; returns the device (activation code). */
    private String device(Req r, boolean withDeviceId) throws IOException {
        Map<String, Object> biz = map(load("business.json"));
        if (!(biz.get("api_key") + ":" + biz.get("api_secret")).equals(r.header("Authorization")))
            throw fail("0001", "Wrong API key or secret");
        String token = r.header("AccessToken"), device = null;
        synchronized (this) {
            for (Map.Entry<String, Object> e : map(state.get("devices")).entrySet())
                if (token != null && token.equals(map(e.getValue()).get("access_token"))) device = e.getKey();
        }
        if (device == null) throw fail("2000", "Unknown access token; register the device again");
        if (withDeviceId && !device.equals(r.need("device_id"))) throw fail("2000", "Unknown device " + r.p.get("device_id"));
        return device;
    }

    private Object player(String device) throws IOException {
        Map<String, Object> p = map(load("player.json"));
        p.put("device_id", device);
        return p;
    }

    // ---------------------------------------------------------------- campaigns

    private Map<String, Object> check() throws IOException { return map(load("check.json")); }

    private synchronized String command() throws IOException {
        return state.containsKey("command") ? (String) state.get("command") : String.valueOf(check().get("command"));
    }

    private synchronized String updated() throws IOException {
        return state.containsKey("updated") ? (String) state.get("updated") : String.valueOf(check().get("updated"));
    }

    private Object checkCampaign(Req r) throws IOException {
        String device = device(r, true);
        if (r.p.get("device_info") == null) throw fail("0002", "Missing field: device_info");
        record(device, r);
        Map<String, Object> d = check();
        d.put("command", command());
        d.put("updated", updated());
        d.put("system_datetime", System.currentTimeMillis() / 1000);
        d.put("player", player(device));
        Map<String, Object> biz = map(load("business.json"));
        for (String k : new String[]{"enable_ads_report", "ads_report_server", "ads_report_api_key"}) d.putIfAbsent(k, biz.get(k));
        return asSent(d);
    }

    private synchronized void record(String device, Req r) {
        Map<String, Object> dev = map(map(state.get("devices")).get(device));
        dev.put("checks", ((Number) dev.get("checks")).intValue() + 1);
        dev.put("last_check", now());
        dev.put("device_info", r.p.get("device_info"));
        dev.put("clogs", clogs(r));
    }

    private Object preview(Req r) throws IOException {
        String qr = r.need("qrcode").trim();
        Map<String, Object> d = new LinkedHashMap<>(), c = check();
        d.put("command", command());
        d.put("updated", updated());
        if (r.path.equals("/previewByQRCode")) {
            boolean known = qr.equals(map(load("player.json")).get("uuid"));
            synchronized (this) { known |= map(state.get("devices")).containsKey(qr); }
            if (!known) throw fail("3001", "Unknown player QR code " + qr);
            d.put("campaign", c.get("campaign"));
            d.put("motion", c.get("motion"));
        } else {
            Object camp = null;
            for (Object o : campaigns()) if (qr.equals(map(o).get("uuid"))) camp = o;
            if (camp == null) throw fail("3001", "Unknown campaign QR code " + qr);
            d.put("system_datetime", System.currentTimeMillis() / 1000);
            d.put("campaign", camp);
            d.put("motion", null);
        }
        return asSent(d);
    }

    private List<Object> campaigns() throws IOException {
        List<Object> out = new ArrayList<>();
        File[] files = new File(data, "campaigns").listFiles((dir, n) -> n.endsWith(".json"));
        if (files != null) { Arrays.sort(files); for (File f : files) out.add(load("campaigns/" + f.getName())); }
        return out;
    }

    // ---------------------------------------------------------------- reports

    private List<Object> clogs(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> c : indexed(r, "clog_uuid", "clog_total_file", "clog_downloaded_file"))
            out.add(obj("uuid", c.get("clog_uuid"), "total_file", whole(c, "clog_total_file"), "downloaded_file", whole(c, "clog_downloaded_file")));
        return out;
    }

    private Object download(Req r, String event) throws IOException {
        String device = device(r, false);
        List<Object> logs;
        if (event.equals("start_single"))
            logs = List.of(obj("uuid", r.need("campaign_uuid"), "total_file", r.num("total_file"), "downloaded_file", r.num("downloaded_file")));
        else logs = clogs(r);
        add("downloads", entry("device", device, "event", event, "campaigns", logs));
        return true;
    }

    private Object submitForm(Req r) throws IOException {
        String device = device(r, false), formUuid = r.need("form"), text = r.need("answers");
        Object answers;
        try { answers = Json.parse(text); } catch (RuntimeException e) { throw fail("0002", "answers is not JSON"); }
        if (!(answers instanceof List)) throw fail("0002", "answers is not a JSON array");
        Set<Object> questions = null;
        for (Object c : campaigns()) for (Map<String, Object> t : timelines(c)) {
            Object jd = t.get("jsondata");
            Map<String, Object> form = map(map(jd instanceof String ? Json.parse((String) jd) : jd).get("form"));
            if (formUuid.equals(form.get("uuid"))) {
                questions = new HashSet<>();
                Object content = form.get("content");
                for (Object q : list(content instanceof String ? Json.parse((String) content) : content)) questions.add(map(q).get("uuid"));
            }
        }
        if (questions == null) throw fail("3002", "Unknown form " + formUuid);
        for (Object a : (List<?>) answers)
            if (!questions.contains(map(a).get("uuid"))) throw fail("3002", "Unknown question " + map(a).get("uuid"));
        add("forms", entry("device", device, "form", formUuid, "answers", answers));
        return true;
    }

    private Object adsReport(Req r) throws IOException {
        Map<String, Object> biz = map(load("business.json"));
        if (!String.valueOf(biz.get("ads_report_api_key")).equals(r.header("Authorization"))) throw fail("0001", "Wrong ads report key");
        String player = r.need("player_uuid");
        if (!player.equals(map(load("player.json")).get("uuid"))) throw fail("2000", "Unknown player " + player);
        List<Object> reports = new ArrayList<>();
        // content with no uuid or name (a plain image) is reported with empty ones
        for (Map<String, String> a : indexed(r, "ad_id", "display_start", "display_end", "duration"))
            reports.add(obj("ad_id", whole(a, "ad_id"), "ad_uuid", r.p.get("ad_uuid[" + reports.size() + "]"), "ad_name", r.p.get("ad_name[" + reports.size() + "]"),
                    "display_start", whole(a, "display_start"), "display_end", whole(a, "display_end"), "duration", whole(a, "duration")));
        add("ads_reports", entry("player_uuid", player, "reports", reports));
        return reports.size();
    }

    /** name[0], name[1], ... for the first name; every other name must be present at each index. */
    private static List<Map<String, String>> indexed(Req r, String... names) {
        List<Map<String, String>> out = new ArrayList<>();
        for (int i = 0; r.p.containsKey(names[0] + "[" + i + "]"); i++) {
            Map<String, String> m = new HashMap<>();
            for (String n : names) m.put(n, r.need(n + "[" + i + "]"));
            out.add(m);
        }
        for (String k : r.p.keySet()) {
            Matcher m = Pattern.compile("(\\w+)\\[(\\d+)]").matcher(k);
            if (m.matches() && Arrays.asList(names).contains(m.group(1)) && Integer.parseInt(m.group(2)) >= out.size())
                throw fail("0002", "Stray or out-of-order field " + k);
        }
        return out;
    }

    private static long whole(Map<String, String> m, String k) {
        try { return Long.parseLong(m.get(k).trim()); } catch (NumberFormatException e) { throw fail("0002", "Not a whole number: " + k); }
    }

    private synchronized void add(String list, Map<String, Object> e) {
        @SuppressWarnings("unchecked") List<Object> l = (List<Object>) state.get(list);
        l.add(e);
    }

    private static Map<String, Object> entry(Object... kv) {
        Map<String, Object> m = obj("time", now());
        m.putAll(obj(kv));
        return m;
    }

    /** Ordered map from key, value, key, value... (values may be null). */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- third parties

    private Object shop(Req r, String call) throws IOException {
        Map<String, Object> shop = map(load("shop.json"));
        if (!String.valueOf(shop.get("key")).equals(r.header("Authorization")) || r.header("Token") == null || r.header("Token").isEmpty())
            throw fail("401", "Wrong shop key or missing Token");
        List<?> cats = (List<?>) shop.get("categories"), products = (List<?>) shop.get("products");
        if (call.equals("category") && r.method.equals("GET")) return ok(cats);
        if (!r.method.equals("POST") || !(call.equals("product") || call.equals("searchProduct")))
            throw new Fail("0404", "Unknown shop call " + r.method + " " + call, 404);
        long page = r.num("page");
        if (page < 0) throw fail("0002", "page must be 0 or more");
        List<Object> hits = new ArrayList<>();
        if (call.equals("product")) {
            Object id = null;
            for (Object c : cats) if (r.need("category").equals(map(c).get("uuid"))) id = map(c).get("id");
            if (id == null) throw fail("404", "Unknown category " + r.p.get("category"));
            for (Object p : products) if (id.equals(map(p).get("category"))) hits.add(p);
        } else {
            String s = r.need("search").toLowerCase(Locale.ROOT);
            for (Object p : products)
                if ((map(p).get("name") + " " + map(p).get("code") + " " + map(p).get("detail")).toLowerCase(Locale.ROOT).contains(s)) hits.add(p);
        }
        int size = 20, from = (int) Math.min(hits.size(), page * size);
        return ok(hits.subList(from, Math.min(hits.size(), from + size)));
    }

    private Object[] playlist(Req r) throws IOException {
        Map<String, Object> playlists = map(load("playlists.json"));
        String key = r.p.get("key"), id = r.p.get("playlistId");
        // Any non-empty key passes unless playlists.json sets "key", whereas the YouTube Data API
        // answers 400 to every key it did not issue.
        if (key == null || key.isEmpty() || (playlists.containsKey("key") && !playlists.get("key").equals(key)))
            return new Object[]{400, obj("error", obj("code", 400, "message", "API key not valid"))};
        List<?> videos = (List<?>) map(playlists.get("playlists")).get(id);
        // Here part must be exactly "snippet", whereas the YouTube Data API also accepts comma
        // lists such as "snippet,contentDetails" and gives 400, not 404, for an unknown part.
        if (!"snippet".equals(r.p.get("part")) || videos == null)
            return new Object[]{404, obj("error", obj("code", 404, "message", "playlistNotFound or bad part"))};
        int max = 5;
        // A maxResults that is not a number quietly falls back to 5 here, where the API answers
        // 400. Values above 50, which the API refuses, are not capped.
        try { max = Integer.parseInt(r.p.getOrDefault("maxResults", "5")); } catch (NumberFormatException ignored) { }
        List<Object> items = new ArrayList<>();
        for (Object v : videos.subList(0, Math.min(videos.size(), Math.max(0, max))))
            items.add(obj("snippet", obj("playlistId", id, "resourceId", obj("videoId", v))));
        return new Object[]{200, obj("items", items)};
    }

    // ---------------------------------------------------------------- files and HTTP

    private static File inside(File dir, String rel) throws IOException {
        File f = new File(dir, rel).getCanonicalFile();
        if (!f.getPath().startsWith(dir.getCanonicalPath() + File.separator)) throw new Fail("0404", "Outside " + dir + ": " + rel, 404);
        return f;
    }

    /** Reads a data file, with "{base}" replaced and "@file.json" strings included. */
    private Object load(String rel) throws IOException {
        File f = inside(data, rel);
        if (!f.isFile()) throw new Fail("0404", "No data file " + rel, 404);
        return include(Json.parse(Files.readString(f.toPath()).replace("{base}", baseUrl())));
    }

    private Object include(Object o) throws IOException {
        if (o instanceof String && ((String) o).startsWith("@") && ((String) o).endsWith(".json")) return load(((String) o).substring(1));
        if (o instanceof Map) for (Map.Entry<String, Object> e : map(o).entrySet()) e.setValue(include(e.getValue()));
        if (o instanceof List) { @SuppressWarnings("unchecked") List<Object> l = (List<Object>) o; for (int i = 0; i < l.size(); i++) l.set(i, include(l.get(i))); }
        return o;
    }

    /** jsondata/content written as objects in the data files travel as JSON text. */
    private static Object asSent(Object o) {
        if (o instanceof Map) for (Map.Entry<String, Object> e : map(o).entrySet()) {
            boolean text = e.getKey().equals("jsondata") || e.getKey().equals("content");
            e.setValue(text && (e.getValue() instanceof Map || e.getValue() instanceof List) ? Json.write(asSent(e.getValue())) : asSent(e.getValue()));
        }
        if (o instanceof List) for (Object x : (List<?>) o) asSent(x);
        return o;
    }

    private static List<Map<String, Object>> timelines(Object campaign) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object l : list(map(campaign).get("layouts"))) for (Object b : list(map(l).get("blocks")))
            for (Object t : list(map(b).get("timelines"))) out.add(map(t));
        return out;
    }

    private int media(HttpExchange ex, String rel) throws IOException {
        File f = inside(new File(data, "media"), URLDecoder.decode(rel, StandardCharsets.UTF_8));
        if (!f.isFile()) throw new Fail("0404", "No media file " + rel, 404);
        String type = URLConnection.guessContentTypeFromName(f.getName());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream o = ex.getResponseBody()) { Files.copy(f.toPath(), o); }
        return 200;
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private static Map<String, String> urlDecoded(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!n.find()) continue;
            String v = part.substring(h + 4);
            if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
            m.put(n.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }
    private static List<?> list(Object o) { return o instanceof List ? (List<?>) o : List.of(); }
    private static String keyOf(Map<String, Object> m, Object v) {
        for (Map.Entry<String, Object> e : m.entrySet()) if (e.getValue().equals(v)) return e.getKey();
        return null;
    }
    private static String now() { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()); }
    private static String random(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    // ---------------------------------------------------------------- JSON

    /** Minimal JSON: objects are LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s; private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.err();
            return v;
        }

        private RuntimeException err() { return new IllegalArgumentException("bad JSON at " + i); }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }

        private Object value() {
            ws();
            if (i >= s.length()) throw err();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); if (!eat(':')) throw err(); m.put(k, value()); } while (eat(','));
                if (!eat('}')) throw err();
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw err();
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            try { return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n); } catch (NumberFormatException e) { throw err(); }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i++) != '"') throw err();
            StringBuilder b = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            throw err();
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) { b.append(sep); write(String.valueOf(e.getKey()), b); b.append(':'); write(e.getValue(), b); sep = ","; }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                String sep = "";
                for (Object x : (List<?>) o) { b.append(sep); write(x, b); sep = ","; }
                b.append(']');
            } else if (o instanceof String) {
                b.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else b.append(o); // numbers, booleans, null
        }
    }
}
