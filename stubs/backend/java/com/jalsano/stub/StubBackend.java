// Stands in for the app's backend and for the outside services it calls (ATMO, YouTube, Vimeo,
// Dailymotion, images, feeds, PDFs, social pages): one server for every host name of the hosts
// file, http on 127.0.0.1:80 and https on 127.0.0.1:443, answering from data/seed.json, the files
// of data/static and what the app posted since the last reset().
package com.jalsano.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubBackend {

    private static final Object LOCK = new Object();
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter NEWS_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter EVENT_DATE = DateTimeFormatter.ofPattern("dd/MM/yy");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern TAG = Pattern.compile("\\[[^]]*]");
    private static final String PUBLIC_URL = "https://www.city-portal.example";

    private static HttpServer http;
    private static ServerSocket front;
    private static HttpsServer https;
    private static JsonObject seed;
    private static JsonArray projects;
    private static int counter;
    private static final Map<String, List<Map<String, String>>> STORED = new HashMap<>();
    private static final Map<String, byte[]> UPLOADS = new HashMap<>();
    // app id + "|" + reg_id -> ids of the chosen push categories
    private static final Map<String, Set<String>> SELECTIONS = new HashMap<>();

    private StubBackend() {
    }

    /**
     * Starts both servers once in the JVM; later calls do nothing. Robolectric loads this class once
     * per sandbox: the copy that started the servers registers its reset, stored and stop in the
     * system properties (as JDK types), and the other copies call those. Its threads are daemons.
     */
    public static void start() {
        Map<String, Object> shared = shared();
        synchronized (shared.get("lock")) {
            if (shared.containsKey("stored")) return;
            resetLocal();
            // the servers' own threads take the daemon state of the thread that starts them
            Exception[] failure = new Exception[1];
            Thread opener = daemon(() -> {
                try {
                    open();
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            opener.start();
            try {
                opener.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failure[0] = e;
            }
            if (failure[0] != null || http == null) {
                stopLocal();
                throw new IllegalStateException("StubBackend could not start", failure[0]);
            }
            Function<String, List<Map<String, String>>> stored = StubBackend::storedLocal;
            Runnable reset = StubBackend::resetLocal;
            Runnable stop = () -> {
                stopLocal();
                shared.remove("reset");
                shared.remove("stored");
                shared.remove("stop");
            };
            shared.put("reset", reset);
            shared.put("stop", stop);
            shared.put("stored", stored);
        }
    }

    /** Stops both servers (a later start() opens them again). */
    public static void stop() {
        Map<String, Object> shared = shared();
        synchronized (shared.get("lock")) {
            Object stop = shared.get("stop");
            if (stop != null) ((Runnable) stop).run();
        }
    }

    /** Reloads the seed and forgets everything posted since. */
    public static void reset() {
        Object reset = shared().get("reset");
        if (reset != null) ((Runnable) reset).run();
        else resetLocal();
    }

    /** What was posted and accepted: "messages", "reports", "projects", "tokens", "informations", "notification_settings". */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> stored(String kind) {
        Object stored = shared().get("stored");
        return stored != null ? ((Function<String, List<Map<String, String>>>) stored).apply(kind) : storedLocal(kind);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> shared() {
        Map<String, Object> fresh = new ConcurrentHashMap<>();
        fresh.put("lock", new Object());
        Object prev = System.getProperties().putIfAbsent("com.jalsano.stub.StubBackend", fresh);
        return prev != null ? (Map<String, Object>) prev : fresh;
    }

    private static void open() throws Exception {
        // HttpServer reads "GET //projets" as host "projets" with an empty path and finds no context
        // for it: port 80 is a relay that trims the leading slashes of each request line before it
        // reaches the HttpServer on a free port.
        HttpServer inner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        inner.createContext("/", StubBackend::handle);
        inner.setExecutor(Executors.newCachedThreadPool(StubBackend::daemon));
        inner.start();
        http = inner;
        ServerSocket listening = new ServerSocket();
        front = listening;
        listening.setReuseAddress(true);
        listening.bind(new InetSocketAddress("127.0.0.1", 80));
        int port = inner.getAddress().getPort();
        daemon(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    daemon(() -> relay(client, port)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }).start();
        String keystore = System.getProperty("test.server.keystore");
        if (keystore == null || !Files.isRegularFile(Paths.get(keystore))) {
            System.err.println("StubBackend: no keystore at test.server.keystore (" + keystore + "), https is off");
            return;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", StubBackend::handle);
        https.setExecutor(Executors.newCachedThreadPool(StubBackend::daemon));
        https.start();
    }

    private static void stopLocal() {
        synchronized (LOCK) {
            try {
                if (front != null) front.close();
            } catch (IOException ignored) {
                // already closed
            }
            if (http != null) http.stop(0);
            if (https != null) https.stop(0);
            http = null;
            https = null;
            front = null;
        }
    }

    private static void resetLocal() {
        synchronized (LOCK) {
            Path file = dataDir().resolve("seed.json");
            try {
                seed = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException("StubBackend: cannot read " + file.toAbsolutePath(), e);
            }
            projects = seed.getAsJsonArray("projects").deepCopy();
            STORED.clear();
            UPLOADS.clear();
            SELECTIONS.clear();
            counter = 0;
            for (Map.Entry<String, JsonElement> app : seed.getAsJsonObject("apps").entrySet()) {
                JsonObject sel = app.getValue().getAsJsonObject().getAsJsonObject("push_selections");
                if (sel == null) continue;
                for (Map.Entry<String, JsonElement> reg : sel.entrySet()) {
                    Set<String> ids = new LinkedHashSet<>();
                    for (JsonElement id : reg.getValue().getAsJsonArray()) ids.add(id.getAsString());
                    SELECTIONS.put(app.getKey() + "|" + reg.getKey(), ids);
                }
            }
        }
    }

    private static List<Map<String, String>> storedLocal(String kind) {
        synchronized (LOCK) {
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> row : STORED.getOrDefault(kind, Collections.emptyList())) {
                out.add(Collections.unmodifiableMap(new LinkedHashMap<>(row)));
            }
            return out;
        }
    }

    private static Path dataDir() {
        return Paths.get(System.getProperty("stub.data", "stubs/backend/data"));
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-backend");
        t.setDaemon(true);
        return t;
    }

    /*------------------------------------------ HTTP ------------------------------------------*/

    /** One connection on port 80: each request line gets one leading slash, the rest passes unchanged. */
    private static void relay(Socket client, int port) {
        try (Socket c = client; Socket server = new Socket("127.0.0.1", port)) {
            daemon(() -> {
                try {
                    server.getInputStream().transferTo(c.getOutputStream());
                } catch (IOException ignored) {
                    // either side closed
                }
                try {
                    client.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }).start();
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = server.getOutputStream();
            String head;
            while ((head = readLine(in, true)) != null) {
                if (head.trim().isEmpty()) continue;
                String[] line = head.split(" ", 3);
                if (line.length == 3) head = line[0] + " " + line[1].replaceFirst("^/{2,}", "/") + " " + line[2];
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Matcher len = Pattern.compile("(?im)^content-length:\\s*(\\d+)").matcher(head);
                if (Pattern.compile("(?im)^transfer-encoding:.*chunked").matcher(head).find()) {
                    int n;
                    do {
                        String size = readLine(in, false);
                        if (size == null) return;
                        out.write(size.getBytes(StandardCharsets.ISO_8859_1));
                        n = Integer.parseInt(size.trim().split(";")[0], 16);
                        if (n > 0) out.write(in.readNBytes(n + 2));
                        else out.write(readLine(in, true).getBytes(StandardCharsets.ISO_8859_1)); // trailers
                        out.flush();
                    } while (n > 0);
                } else if (len.find()) {
                    for (long left = Long.parseLong(len.group(1)); left > 0; ) {
                        byte[] chunk = in.readNBytes((int) Math.min(left, 65536));
                        if (chunk.length == 0) return;
                        out.write(chunk);
                        out.flush();
                        left -= chunk.length;
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // a side closed the connection
        }
    }

    /** Reads one line, or with block every line up to a blank one, as ISO-8859-1 with its line ends; null at the end. */
    private static String readLine(InputStream in, boolean block) throws IOException {
        StringBuilder all = new StringBuilder();
        int lineLength = 0;
        int b;
        while ((b = in.read()) >= 0) {
            all.append((char) b);
            if (b == '\r') continue;
            if (b != '\n') {
                lineLength++;
                continue;
            }
            if (!block || lineLength == 0) return all.toString();
            lineLength = 0;
        }
        return all.length() == 0 ? null : all.toString();
    }

    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Part {
        String filename;
        byte[] data;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            // getRequestURI() would read "//v2/x" as host "v2": the raw target is split by hand
            String target = ex.getRequestURI().toString();
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int slash = target.indexOf('/', target.indexOf("//") + 2);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            String rawPath = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = new LinkedHashMap<>();
            parseUrlEncoded(q < 0 ? "" : target.substring(q + 1), params);
            String path = decode(rawPath.replace("+", "%2B")).replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Map<String, Part> files = new LinkedHashMap<>();
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, params, files);
            } else if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
            }
            synchronized (LOCK) {
                a = route(ex.getRequestMethod(), host, path, params, files);
            }
        } catch (Exception e) {
            e.printStackTrace();
            a = text(500, "Erreur du serveur : " + e);
        }
        ex.getResponseHeaders().add("Content-Type", a.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(a.status, head || a.body.length == 0 ? -1 : a.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) os.write(a.body);
        }
    }

    private static Answer route(String method, String host, String path, Map<String, String> p, Map<String, Part> files) throws IOException {
        // Any path on img.icons8.com gets the same gray PNG from data/static, whatever icon, size
        // or colour the path names, unlike the real icon service, which serves the image the path
        // asks for.
        if (host.equals("img.icons8.com")) return file(dataDir().resolve("static/img/gris.png"));
        String route = path.startsWith("/v2/") ? path.substring(3) : path;
        switch (route) {
            case "/mobile_app/get_flurry_token": {
                JsonObject app = app(p.get("id"));
                return text(200, app == null || !app.has("flurry_token") ? "" : app.get("flurry_token").getAsString());
            }
            case "/mobile_app/eurovia_home_not_connected":
                return home(firstAppId(), null);
            case "/mobile_app/eurovia_home_connected": {
                JsonObject agency = agency(p.get("agency_id"));
                if (agency == null) return text(404, "Agence inconnue : " + p.get("agency_id"));
                return home(agency.get("app_id").getAsString(), agency);
            }
            case "/mobile_app/news":
            case "/mobile_app/events":
            case "/mobile_app/get_events_categories":
            case "/mobile_app/news_event_item":
                return newsAndEvents(route.substring("/mobile_app/".length()), p);
            case "/mobile_app/council":
            case "/mobile_app/phone_book": {
                JsonObject app = app(p.get("id"));
                if (app == null) return unknownApp(p.get("id"));
                return json(200, app.getAsJsonArray(route.endsWith("council") ? "council" : "phone_book"));
            }
            case "/mobile_app/agency_users": {
                JsonObject agency = agency(p.get("agency_id"));
                if (agency == null) return json(404, failure("Agence inconnue"));
                return json(200, agency.getAsJsonArray("people"));
            }
            case "/mobile_app/map_points": {
                JsonObject app = app(p.get("id"));
                if (app == null) return unknownApp(p.get("id"));
                JsonElement points = app.getAsJsonObject("maps").get(p.getOrDefault("map_title", ""));
                return json(200, points == null ? new JsonArray() : points);
            }
            case "/mobile_app/login":
                return login(p);
            case "/mobile_app/send_message_to_council_member":
            case "/mobile_app/send_message":
                return message(p, route.endsWith("member"));
            case "/mobile_app/register_user": {
                String agencyId = p.get("city_id");
                if (agency(agencyId) == null) return text(404, "Agence inconnue : " + agencyId);
                if (blank(p.get("fcm_reg_id"))) return text(400, "fcm_reg_id manquant");
                for (Map<String, String> row : STORED.getOrDefault("tokens", Collections.emptyList())) {
                    if (row.get("agency_id").equals(agencyId) && row.get("fcm_reg_id").equals(p.get("fcm_reg_id"))) return text(200, "OK");
                }
                store("tokens", row("agency_id", agencyId, "device_type", p.get("device_type"), "fcm_reg_id", p.get("fcm_reg_id")));
                return text(200, "OK");
            }
            case "/mobile_app/get_user_notification_categories":
            case "/mobile_app/post_user_notification_categories":
            case "/mobile_app/post_user_all_notification_categories":
            case "/mobile_app/post_user_notification_informations":
                return pushSettings(route.substring("/mobile_app/".length()), p);
            case "/indice_ATMO.php": {
                JsonElement days = seed.getAsJsonObject("atmo").get(p.getOrDefault("agglo", ""));
                if (days == null) return text(200, "?;?");
                JsonArray d = days.getAsJsonArray();
                return text(200, atmo(d.get(0)) + ";" + atmo(d.get(1)));
            }
            // The key and part query parameters are ignored here, unlike the YouTube Data API,
            // which refuses a videos request that has no part parameter or no API key or OAuth
            // credentials. Each item carries only id, snippet.title and
            // snippet.thumbnails.high.url, where the real response also has kind, etag, pageInfo
            // and the other thumbnail sizes.
            case "/youtube/v3/videos": {
                JsonArray items = new JsonArray();
                for (String id : p.getOrDefault("id", "").split(",")) {
                    JsonObject v = video("youtube", id);
                    if (v == null) continue;
                    JsonObject high = new JsonObject();
                    high.addProperty("url", v.get("thumbnail").getAsString());
                    JsonObject thumbs = new JsonObject();
                    thumbs.add("high", high);
                    JsonObject snippet = new JsonObject();
                    snippet.add("title", v.get("title"));
                    snippet.add("thumbnails", thumbs);
                    JsonObject item = new JsonObject();
                    item.addProperty("id", id);
                    item.add("snippet", snippet);
                    items.add(item);
                }
                JsonObject out = new JsonObject();
                out.add("items", items);
                return json(200, out);
            }
            case "/projets":
                return json(200, obj("projets", projects));
            default:
                break;
        }
        if (route.startsWith("/projets/")) {
            JsonObject project = project(route.substring("/projets/".length()));
            return project == null ? json(404, failure("Projet introuvable")) : json(200, project);
        }
        Matcher m = Pattern.compile("^/business_pages/([^/]+)/([^/]+)$").matcher(route);
        if (m.matches()) return businessPage(method, m.group(1), m.group(2), p, files);
        // Each entry carries only id, title, url and thumbnail_medium, where Vimeo's simple API
        // video entry also has fields such as description, duration, upload date, the small and
        // large thumbnails and the owner's details.
        m = Pattern.compile("^/api/v2/video/([^/]+)\\.json$").matcher(route);
        if (m.matches()) {
            JsonObject v = video("vimeo", m.group(1));
            if (v == null) return text(404, m.group(1) + " not found.");
            JsonObject out = new JsonObject();
            out.addProperty("id", Long.parseLong(m.group(1)));
            out.add("title", v.get("title"));
            out.addProperty("url", "https://vimeo.com/" + m.group(1));
            out.add("thumbnail_medium", v.get("thumbnail"));
            JsonArray arr = new JsonArray();
            arr.add(out);
            return json(200, arr);
        }
        m = Pattern.compile("^/video/([^/]+)$").matcher(route);
        if (m.matches()) {
            JsonObject v = video("dailymotion", m.group(1));
            if (v == null) return json(404, obj("error", obj("code", 404, "message", "This video does not exist or has been deleted.")));
            JsonObject all = obj("id", m.group(1), "title", v.get("title").getAsString(), "thumbnail_240_url", v.get("thumbnail").getAsString());
            if (blank(p.get("fields"))) return json(200, all);
            JsonObject out = new JsonObject();
            for (String f : p.get("fields").split(",")) if (all.has(f.trim())) out.add(f.trim(), all.get(f.trim()));
            return json(200, out);
        }
        if (route.matches("^/(img|docs|feeds|pages)/[^/]+$")) return file(dataDir().resolve("static" + route));
        if (route.startsWith("/uploads/")) {
            byte[] data = UPLOADS.get(route.substring("/uploads/".length()));
            return data == null ? text(404, "Fichier introuvable") : new Answer(200, typeOf(route), data);
        }
        // Any path on a host whose name contains one of these words answers 200 with a small
        // French placeholder page naming the network and the id parameter or the path. The real
        // sites serve their own page, a redirect, a login wall or a not-found page instead.
        String network = host.contains("facebook") ? "Facebook" : host.contains("twitter") ? "Twitter"
                : host.contains("instagram") ? "Instagram" : host.contains("play.google") ? "Google Play" : null;
        if (network != null) {
            String page = p.containsKey("id") ? p.get("id") : path.replaceFirst("^/", "");
            return new Answer(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html lang=\"fr\"><head><meta charset=\"utf-8\"><title>"
                    + network + " - " + page + "</title></head><body><h1>" + network + "</h1><p>Page " + page
                    + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        return text(404, "Introuvable : " + path);
    }

    /*----------------------------------------- Answers -----------------------------------------*/

    private static Answer home(String appId, JsonObject agency) {
        JsonObject app = app(appId);
        JsonObject out = new JsonObject();
        out.add("gallery", app.getAsJsonArray("gallery"));
        out.add("packer", agency != null ? agency.getAsJsonObject("packer") : app.getAsJsonObject("packer"));
        JsonArray categories = app.getAsJsonArray("categories").deepCopy();
        if (agency != null) categories.addAll(agency.getAsJsonArray("categories"));
        out.add("categories", categories);
        return json(200, out);
    }

    private static Answer newsAndEvents(String what, Map<String, String> p) {
        JsonObject app = app(p.get("id"));
        if (app == null) return unknownApp(p.get("id"));
        LocalDate today = LocalDate.now();
        JsonArray news = new JsonArray();
        JsonArray events = new JsonArray();
        for (JsonElement e : app.getAsJsonArray("news")) news.add(dated(e.getAsJsonObject(), today, false));
        for (JsonElement e : app.getAsJsonArray("events")) events.add(dated(e.getAsJsonObject(), today, true));
        switch (what) {
            case "news":
                return json(200, news);
            case "events":
                return json(200, events);
            case "get_events_categories": {
                Set<String> cats = new LinkedHashSet<>();
                for (JsonElement e : news) cats.add(e.getAsJsonObject().get("cat").getAsString());
                for (JsonElement e : events) cats.add(e.getAsJsonObject().get("cat").getAsString());
                JsonArray out = new JsonArray();
                cats.forEach(out::add);
                return json(200, out);
            }
            default: {
                JsonArray all = news.deepCopy();
                all.addAll(events);
                for (JsonElement e : all) {
                    if (e.getAsJsonObject().get("_id").getAsString().equals(p.get("item_id"))) return json(200, e);
                }
                return json(404, failure("Élément introuvable : " + p.get("item_id")));
            }
        }
    }

    /** News and events carry day offsets from today in the seed: their dates are computed here. */
    private static JsonObject dated(JsonObject item, LocalDate today, boolean event) {
        LocalDate start = today.plusDays(item.get("offset").getAsLong());
        JsonObject out = new JsonObject();
        out.add("_id", item.get("_id"));
        out.add("cat", item.get("cat"));
        out.addProperty("date", start.format(event ? EVENT_DATE : NEWS_DATE));
        if (event) out.addProperty("ends", start.plusDays(item.get("days").getAsLong() - 1).format(EVENT_DATE));
        for (Map.Entry<String, JsonElement> e : item.entrySet()) {
            if (!out.has(e.getKey()) && !e.getKey().equals("offset") && !e.getKey().equals("days")) out.add(e.getKey(), e.getValue());
        }
        return out;
    }

    private static Answer login(Map<String, String> p) {
        JsonObject app = app(p.get("id"));
        if (app == null) return unknownApp(p.get("id"));
        for (JsonElement e : app.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("email").getAsString().equalsIgnoreCase(p.getOrDefault("email", "").trim())
                    && u.get("password").getAsString().equals(p.get("password"))) {
                JsonObject agency = agency(u.get("agency_id").getAsString());
                JsonObject out = obj("success", true);
                out.add("agency_id", u.get("agency_id"));
                out.add("agency_name", agency.get("name"));
                out.add("user_infos", u.get("user_infos"));
                return json(200, out);
            }
        }
        return json(200, failure("Email ou mot de passe incorrect"));
    }

    private static Answer message(Map<String, String> p, boolean toMember) {
        JsonObject app = app(p.get("id"));
        if (app == null) return unknownApp(p.get("id"));
        if (blank(p.get("email")) || blank(p.get("title")) || blank(p.get("msg"))) return json(400, failure("Tous les champs sont obligatoires"));
        String to = "council";
        if (toMember) {
            to = null;
            for (JsonElement e : app.getAsJsonArray("council")) {
                String email = e.getAsJsonObject().get("email").getAsString();
                if (email.equalsIgnoreCase(p.getOrDefault("member_email", "").trim())) to = email;
            }
            if (to == null) return json(404, failure("Membre du conseil inconnu : " + p.get("member_email")));
        }
        store("messages", row("app_id", p.get("id"), "to", to, "email", p.get("email"), "title", p.get("title"), "msg", p.get("msg")));
        return json(200, obj("success", true));
    }

    private static Answer pushSettings(String what, Map<String, String> p) {
        String appId = p.get("city_id");
        JsonObject app = app(appId);
        if (app == null) return unknownApp(appId);
        String regId = p.getOrDefault("reg_id", "");
        Set<String> chosen = SELECTIONS.computeIfAbsent(appId + "|" + regId, k -> new LinkedHashSet<>());
        JsonArray existing = app.getAsJsonArray("push_categories");
        switch (what) {
            case "get_user_notification_categories": {
                JsonArray selected = new JsonArray();
                for (JsonElement c : existing) if (chosen.contains(c.getAsJsonObject().get("id").getAsString())) selected.add(c);
                JsonObject out = new JsonObject();
                out.add("existing_categories", existing);
                out.add("selected_categories", selected);
                return json(200, out);
            }
            case "post_user_notification_categories":
            case "post_user_all_notification_categories": {
                String value = p.get("value");
                if (!"true".equals(value) && !"false".equals(value)) return json(400, failure("value doit valoir true ou false"));
                boolean all = what.contains("_all_");
                String id = all ? "all" : p.getOrDefault("id", "");
                boolean known = false;
                for (JsonElement c : existing) {
                    String cid = c.getAsJsonObject().get("id").getAsString();
                    if (!all && !cid.equals(id)) continue;
                    known = true;
                    if (value.equals("true")) chosen.add(cid); else chosen.remove(cid);
                }
                if (!known) return json(404, failure("Catégorie inconnue : " + id));
                store("notification_settings", row("city_id", appId, "device_type", p.get("device_type"), "reg_id", regId, "id", id, "value", value));
                return json(200, obj("success", true));
            }
            default: {
                String first = p.getOrDefault("first_name", "").trim();
                String last = p.getOrDefault("last_name", "").trim();
                String email = p.getOrDefault("email", "").trim();
                if (first.isEmpty() || last.isEmpty() || !EMAIL.matcher(email).matches()) return json(200, obj("success", false));
                store("informations", row("city_id", appId, "device_type", p.get("device_type"), "reg_id", regId,
                        "first_name", first, "last_name", last, "email", email));
                return json(200, obj("success", true));
            }
        }
    }

    private static Answer businessPage(String method, String id, String action, Map<String, String> p, Map<String, Part> files) {
        switch (action) {
            case "get_past_notifs": {
                JsonObject app = app(id);
                return app == null ? unknownApp(id) : json(200, app.getAsJsonArray("notifications"));
            }
            case "get_eurovia_agence_past_notifs": {
                JsonObject agency = agency(id);
                return agency == null ? json(404, failure("Agence inconnue : " + id)) : json(200, agency.getAsJsonArray("notifications"));
            }
            case "create_project":
                if (!method.equals("POST")) return text(405, "POST attendu");
                return app(id) == null ? unknownApp(id) : createProject(p, files);
            case "create_report":
                if (!method.equals("POST")) return text(405, "POST attendu");
                return app(id) == null ? unknownApp(id) : createReport(id, p, files);
            default:
                return text(404, "Introuvable : " + action);
        }
    }

    private static Answer createProject(Map<String, String> p, Map<String, Part> files) {
        String[] fields = {"name", "contact", "client", "budget", "city", "desc", "localisation", "product_type", "construction_type", "realization_date"};
        for (String f : fields) {
            if (blank(p.get("project[" + f + "]"))) return json(422, failure("Champ manquant : project[" + f + "]"));
        }
        for (String f : new String[]{"project[picture1]", "project[picture2]"}) {
            Part part = files.get(f);
            if (part == null || part.data.length == 0) return json(422, failure("Image manquante : " + f));
        }
        String name = p.get("project[name]").trim();
        for (JsonElement e : projects) {
            if (e.getAsJsonObject().get("name").getAsString().trim().equalsIgnoreCase(name)) return json(422, failure("Un projet nommé « " + name + " » existe déjà"));
        }
        try {
            LocalDate.parse(p.get("project[realization_date]").trim());
        } catch (Exception e) {
            return json(422, failure("Date de réalisation invalide : " + p.get("project[realization_date]")));
        }
        String oid = String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
        JsonObject project = new JsonObject();
        project.add("_id", obj("$oid", oid));
        for (String f : fields) project.addProperty(f, p.get("project[" + f + "]").trim());
        Map<String, String> row = row("_id", oid);
        for (Map.Entry<String, String> e : p.entrySet()) if (e.getKey().startsWith("project[")) row.put(e.getKey(), e.getValue());
        for (String pic : new String[]{"picture1", "picture2"}) {
            Part part = files.get("project[" + pic + "]");
            String upload = oid + "-" + pic + extension(part.filename);
            UPLOADS.put(upload, part.data);
            project.add(pic, obj("url", PUBLIC_URL + "/uploads/" + upload));
            row.put("project[" + pic + "]", String.valueOf(part.data.length));
            row.put("project[" + pic + "].filename", part.filename);
        }
        projects.add(project);
        store("projects", row);
        return json(201, project);
    }

    private static Answer createReport(String appId, Map<String, String> p, Map<String, Part> files) {
        String[] required = {"report[addr]", "report[zip]", "report[city]", "report[sender_firstname]", "report[sender_lastname]",
                "report[reportCat]", "report[desc]", "reportType"};
        for (String f : required) if (blank(p.get(f))) return json(422, failure("Champ manquant : " + f));
        String email = p.get("report[sender_email]");
        if (!blank(email) && !EMAIL.matcher(email.trim()).matches()) return json(422, failure("Email invalide : " + email));
        if (!isReportCategory(appId, p.get("report[reportCat]"))) return json(422, failure("Catégorie de signalement inconnue : " + p.get("report[reportCat]")));
        String id = "r" + (STORED.getOrDefault("reports", Collections.emptyList()).size() + 1);
        Map<String, String> row = row("id", id, "app_id", appId);
        row.putAll(p);
        for (Map.Entry<String, Part> f : files.entrySet()) {
            row.put(f.getKey(), String.valueOf(f.getValue().data.length));
            row.put(f.getKey() + ".filename", f.getValue().filename);
            if (f.getKey().equals("report[picture]") && f.getValue().data.length > 0) UPLOADS.put(id + extension(f.getValue().filename), f.getValue().data);
        }
        store("reports", row);
        return json(201, obj("success", true, "id", id));
    }

    /** True when cat names an item of a "[SIGN]" category of the app or of one of its agencies, tags in the title or not. */
    private static boolean isReportCategory(String appId, String cat) {
        JsonArray categories = app(appId).getAsJsonArray("categories").deepCopy();
        for (Map.Entry<String, JsonElement> a : seed.getAsJsonObject("agencies").entrySet()) {
            if (a.getValue().getAsJsonObject().get("app_id").getAsString().equals(appId)) {
                categories.addAll(a.getValue().getAsJsonObject().getAsJsonArray("categories"));
            }
        }
        for (JsonElement c : categories) {
            if (!c.getAsJsonObject().get("title").getAsString().startsWith("[SIGN]")) continue;
            for (JsonElement b : c.getAsJsonObject().getAsJsonArray("blocks")) {
                String title = b.getAsJsonObject().get("title").getAsString();
                if (title.equals(cat) || untag(title).equals(untag(cat))) return true;
            }
        }
        return false;
    }

    /*----------------------------------------- Helpers -----------------------------------------*/

    private static String firstAppId() {
        return seed.getAsJsonObject("apps").keySet().iterator().next();
    }

    private static JsonObject app(String id) {
        JsonElement app = id == null ? null : seed.getAsJsonObject("apps").get(id);
        return app == null ? null : app.getAsJsonObject();
    }

    private static JsonObject agency(String id) {
        JsonElement agency = id == null ? null : seed.getAsJsonObject("agencies").get(id);
        return agency == null ? null : agency.getAsJsonObject();
    }

    private static JsonObject video(String provider, String id) {
        JsonElement v = seed.getAsJsonObject("videos").getAsJsonObject(provider).get(id);
        return v == null ? null : v.getAsJsonObject();
    }

    private static JsonObject project(String id) {
        for (JsonElement e : projects) {
            JsonElement pid = e.getAsJsonObject().get("_id");
            String value = pid.isJsonObject() ? pid.getAsJsonObject().get("$oid").getAsString() : pid.getAsString();
            if (value.equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String atmo(JsonElement index) {
        return index == null || index.isJsonNull() ? "?" : index.getAsString();
    }

    private static String untag(String title) {
        return TAG.matcher(title).replaceAll("").trim();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String extension(String filename) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        return dot < 0 ? ".png" : filename.substring(dot).toLowerCase(Locale.ROOT);
    }

    private static void store(String kind, Map<String, String> row) {
        STORED.computeIfAbsent(kind, k -> new ArrayList<>()).add(row);
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) row.put(kv[i], kv[i + 1]);
        return row;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE : GSON.toJsonTree(v));
        }
        return o;
    }

    private static JsonObject failure(String message) {
        return obj("success", false, "message", message);
    }

    private static Answer unknownApp(String id) {
        return json(404, failure("Application inconnue : " + id));
    }

    private static Answer json(int status, JsonElement body) {
        return new Answer(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Answer text(int status, String body) {
        return new Answer(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer file(Path file) throws IOException {
        Path base = dataDir().resolve("static").toAbsolutePath().normalize();
        Path f = file.toAbsolutePath().normalize();
        if (!f.startsWith(base) || !Files.isRegularFile(f)) return text(404, "Fichier introuvable : " + file.getFileName());
        return new Answer(200, typeOf(f.toString()), Files.readAllBytes(f));
    }

    private static String typeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".xml")) return "application/rss+xml; charset=utf-8";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void parseUrlEncoded(String query, Map<String, String> into) {
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!into.containsKey(key)) into.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** multipart/form-data: text parts go to params, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, Part> files) {
        Matcher bm = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)").matcher(contentType);
        if (!bm.find()) return;
        String boundary = bm.group(2) != null ? bm.group(2) : bm.group(1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            // the part runs from the line after the delimiter to the line break before the next one
            while (start < next && body[start] != '\n') start++;
            start++;
            int end = next;
            if (end > start && body[end - 1] == '\n') end--;
            if (end > start && body[end - 1] == '\r') end--;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int skip = 4;
            if (headersEnd < 0 || headersEnd > end) {
                headersEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                skip = 2;
            }
            if (headersEnd >= 0 && headersEnd <= end) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(body, Math.min(headersEnd + skip, end), end);
                String name = headerParam(headers, "name");
                if (name != null) {
                    String filename = headerParam(headers, "filename");
                    if (filename != null) {
                        Part part = new Part();
                        part.filename = filename;
                        part.data = data;
                        files.put(name, part);
                    } else {
                        params.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        for (String line : headers.split("\r?\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
            Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + param + "=(\"([^\"]*)\"|[^;\\s]+)").matcher(line);
            if (m.find()) return m.group(2) != null ? m.group(2) : m.group(1);
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
