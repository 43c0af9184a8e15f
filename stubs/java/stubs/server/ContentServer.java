// Stand-in for the app's content server: answers the GET paths app.main.ApiClient builds (board
// list, app config, article pages, search, posts), every response computed from a JSON data file
// (stubs/content-data.json), plus a Google Drive v3 files.create stand-in (resumable, multipart and
// metadata-only uploads) that keeps uploaded files in memory. Every request is accepted: no
// Authorization header is required or checked. Binds 127.0.0.1 only.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * Paths (GET, JSON, "application/json; charset=utf-8"; anything else is 404):
 * <ul>
 * <li>/config/info/sasel/35: boards [{name, action, order}] in data order.
 * <li>/contents/api/2: the data file's "config" object.
 * <li>/contents/sasel/{action}/{n}: 50 articles, newest (largest tick) first. 1 &lt;= n &lt;= MAX_PAGE
 * is a page number (page n = articles 50(n-1)+1 .. 50n); n &gt; MAX_PAGE is a tick, giving the 50
 * newest articles with tick &lt; n. Ticks are seconds since 0001-01-01 UTC (about 63.9e9 in 2026),
 * far above any page count. n &lt; 1 or not a number: 404.
 * <li>/contents/search/{action}/{query}: all of the board's articles whose title contains the
 * percent-decoded (UTF-8) query, ignoring case, newest first.
 * <li>/contents/saselex2/{action}/{id}: the board's post {id, datas, extra}; unknown id: 404.
 * </ul>
 * An unknown board is 404 on every path. Drive (Drive.Builder.setRootUrl(baseUrl())):
 * POST upload/drive/v3/files?uploadType=resumable (JSON metadata) answers 200 with a Location
 * header; PUT of the bytes to it (Content-Range chunks answered 308 until complete) answers the
 * file {kind, id, name, mimeType}. uploadType=multipart and POST drive/v3/files also work.
 */
public final class ContentServer {
    public static final long MAX_PAGE = 10000;
    public static final int PAGE_SIZE = 50;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final long EPOCH_TICK = 62135596800L; // seconds from 0001-01-01 to 1970-01-01

    /** One file created through the Drive stand-in. */
    public static final class DriveFile {
        public final String id, name, mimeType;
        public final List<String> parents;
        public final byte[] bytes;

        DriveFile(String id, JsonObject meta, String mimeType, byte[] bytes) {
            this.id = id;
            this.name = str(meta, "name", null);
            this.mimeType = str(meta, "mimeType", mimeType);
            this.parents = meta.has("parents") ? Arrays.asList(GSON.fromJson(meta.get("parents"), String[].class)) : List.of();
            this.bytes = bytes;
        }
    }

    private static final class Upload {
        final JsonObject meta;
        final String mimeType;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(JsonObject meta, String mimeType) {
            this.meta = meta;
            this.mimeType = mimeType;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JsonObject config;
    private final Map<String, JsonObject> boards = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> articles = new HashMap<>();
    private final List<DriveFile> driveFiles = new CopyOnWriteArrayList<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    private ContentServer(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        config = data.getAsJsonObject("config");
        for (JsonElement e : data.getAsJsonArray("boards")) {
            JsonObject b = e.getAsJsonObject();
            List<JsonObject> list = new ArrayList<>();
            if (b.has("articles")) b.getAsJsonArray("articles").forEach(a -> list.add(article(a.getAsJsonObject())));
            if (b.has("generate")) {
                JsonObject g = b.getAsJsonObject("generate");
                for (int k = 1; k <= g.get("count").getAsInt(); k++) {
                    JsonObject a = new JsonObject();
                    long uid = g.get("firstUid").getAsLong() + k - 1;
                    a.addProperty("uid", uid);
                    a.addProperty("href", g.get("hrefPrefix").getAsString() + uid);
                    a.addProperty("title", String.format(g.get("titleFormat").getAsString(), k));
                    a.addProperty("tick", g.get("firstTick").getAsLong() + (k - 1) * g.get("step").getAsLong());
                    list.add(article(a));
                }
            }
            list.sort(Comparator.comparingLong((JsonObject a) -> a.get("tick").getAsLong()).reversed());
            boards.put(b.get("action").getAsString(), b);
            articles.put(b.get("action").getAsString(), list);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) serving dataFile. */
    public static ContentServer start(int port, Path dataFile) throws IOException {
        return new ContentServer(port, dataFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Files created through the Drive stand-in, oldest first. */
    public List<DriveFile> driveFiles() {
        return List.copyOf(driveFiles);
    }

    public static void main(String[] args) throws IOException {
        ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 6201,
                Paths.get(args.length > 1 ? args[1] : "stubs/content-data.json"));
        System.out.println("Content server listening on " + s.baseUrl());
    }

    private static JsonObject article(JsonObject in) {
        JsonObject a = new JsonObject();
        long tick = in.get("tick").getAsLong();
        a.add("uid", in.get("uid"));
        a.add("href", in.get("href"));
        a.add("title", in.get("title"));
        a.addProperty("tick", tick);
        String date = LocalDate.ofEpochDay(Math.floorDiv(tick - EPOCH_TICK, 86400)).toString();
        a.addProperty("createDate", str(in, "createDate", date));
        a.addProperty("content2", str(in, "content2", ""));
        return a;
    }

    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            List<String> seg = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().substring(1).split("/", -1)) {
                seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            String method = ex.getRequestMethod(), route = String.join("/", seg);
            Object body = null;
            if (route.equals("upload/drive/v3/files") || route.equals("drive/v3/files")) {
                drive(ex, method, query(ex));
                return;
            }
            if (method.equals("GET") && route.equals("config/info/sasel/35")) {
                body = boards.values().stream().map(b -> {
                    JsonObject o = new JsonObject();
                    o.add("name", b.get("name"));
                    o.add("action", b.get("action"));
                    o.add("order", b.get("order"));
                    return o;
                }).collect(Collectors.toList());
            } else if (method.equals("GET") && route.equals("contents/api/2")) {
                body = config;
            } else if (method.equals("GET") && seg.size() == 4 && seg.get(0).equals("contents") && boards.containsKey(seg.get(2))) {
                List<JsonObject> list = articles.get(seg.get(2));
                String arg = seg.get(3);
                if (seg.get(1).equals("sasel")) {
                    long n = Long.parseLong(arg);
                    if (n >= 1) {
                        body = list.stream().filter(a -> n <= MAX_PAGE || a.get("tick").getAsLong() < n)
                                .skip(n <= MAX_PAGE ? (n - 1) * PAGE_SIZE : 0).limit(PAGE_SIZE).collect(Collectors.toList());
                    }
                } else if (seg.get(1).equals("search") && !arg.isEmpty()) {
                    String q = arg.toLowerCase(Locale.ROOT);
                    body = list.stream().filter(a -> a.get("title").getAsString().toLowerCase(Locale.ROOT).contains(q))
                            .collect(Collectors.toList());
                } else if (seg.get(1).equals("saselex2")) {
                    JsonObject b = boards.get(seg.get(2));
                    if (b.has("posts")) {
                        for (JsonElement p : b.getAsJsonArray("posts")) {
                            if (p.getAsJsonObject().get("id").getAsString().equals(arg)) body = p;
                        }
                    }
                }
            }
            send(ex, body == null ? 404 : 200, body == null ? null : GSON.toJson(body));
        } catch (IllegalArgumentException e) { // bad percent-escape or a non-numeric page
            send(ex, 404, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, GSON.toJson(Map.of("error", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private void drive(HttpExchange ex, String method, Map<String, String> q) throws IOException {
        boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
        byte[] in = (gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()).readAllBytes();
        String type = q.getOrDefault("uploadType", "");
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (method.equals("POST") && type.equals("resumable")) {
            String id = String.valueOf(nextId.getAndIncrement());
            uploads.put(id, new Upload(meta(in), ex.getRequestHeaders().getFirst("X-Upload-Content-Type")));
            ex.getResponseHeaders().set("Location", baseUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            send(ex, 200, null);
        } else if (method.equals("PUT") && uploads.containsKey(q.getOrDefault("upload_id", ""))) {
            Upload u = uploads.get(q.get("upload_id"));
            u.data.write(in);
            String range = ex.getRequestHeaders().getFirst("Content-Range"); // "bytes a-b/total" or "bytes */total"
            String total = range == null ? null : range.substring(range.indexOf('/') + 1);
            if (total != null && (total.equals("*") || u.data.size() < Long.parseLong(total))) {
                if (u.data.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (u.data.size() - 1));
                send(ex, 308, null);
            } else {
                uploads.remove(q.get("upload_id"));
                created(ex, u.meta, u.mimeType, u.data.toByteArray());
            }
        } else if (method.equals("POST") && type.equals("multipart") && contentType.contains("boundary=")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            List<String[]> parts = new ArrayList<>(); // {headers, content}, both as ISO-8859-1 text
            for (String p : new String(in, StandardCharsets.ISO_8859_1).split(boundary)) {
                int sep = p.indexOf("\r\n\r\n");
                int end = p.length() - (p.endsWith("\r\n") ? 2 : 0);
                if (sep >= 0) parts.add(new String[] {p.substring(0, sep), p.substring(sep + 4, end)});
            }
            if (parts.size() != 2) {
                send(ex, 400, null);
                return;
            }
            String media = parts.get(1)[0].replaceAll("(?is).*content-type:\\s*([^\\r\\n;]+).*", "$1").trim();
            created(ex, meta(parts.get(0)[1].getBytes(StandardCharsets.ISO_8859_1)), media,
                    parts.get(1)[1].getBytes(StandardCharsets.ISO_8859_1));
        } else if (method.equals("POST") && !ex.getRequestURI().getPath().startsWith("/upload/")) {
            created(ex, meta(in), null, new byte[0]);
        } else {
            send(ex, 404, null);
        }
    }

    private void created(HttpExchange ex, JsonObject meta, String mimeType, byte[] bytes) throws IOException {
        // File ids here are "drive-file-" plus a counter that resumable upload ids also draw from,
        // so the first resumable upload gets upload_id 1 and its file "drive-file-2". Drive itself
        // hands out opaque random ids.
        DriveFile f = new DriveFile("drive-file-" + nextId.getAndIncrement(), meta, mimeType, bytes);
        driveFiles.add(f);
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", f.id);
        o.addProperty("name", f.name);
        o.addProperty("mimeType", f.mimeType);
        // This stub always answers with these four fields and ignores any "fields" query
        // parameter, which Drive uses to choose the fields of its response. When the metadata
        // gives no name or mimeType and the upload gives no media type, those fields are null and
        // Gson's default settings leave them out. Drive would instead return the name "Untitled"
        // and a type it detects from the content, or application/octet-stream.
        send(ex, 200, GSON.toJson(o));
    }

    private static JsonObject meta(byte[] json) {
        String s = new String(json, StandardCharsets.UTF_8);
        // Metadata is taken as given. Parents are not checked to exist, and fields that Drive
        // rejects or ignores are not validated here.
        return s.isBlank() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
