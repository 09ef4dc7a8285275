/*
 * Answers the app's HTTP traffic from a JSON data file, all on one loopback HttpServer per JVM
 * that the app reaches as its HTTP proxy. start() must run before any request, and reset() must
 * run before each test that needs fresh data. Each exchange goes through handle, which counts and
 * records the address, then, under the instance lock, answers in one of three ways: shop-host
 * paths go to the endpoint functions keyed by the paths of the app's URL constants, the download
 * path gets a ROM zip, and other registered host-plus-path addresses get a generated PNG or APK.
 * Generated files are built from a seed and kept per address until reset(), so repeated and
 * resumed downloads get identical bytes. send() serves single byte ranges and can pause after each
 * 16 KB. All mutable maps are guarded by the instance lock; only the chunk delay and the port are
 * volatile.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pj.romshop.bean.SortBean;
import pj.romshop.decList.ActDevList;
import pj.romshop.romlist.RomBean;
import pj.romshop.util.Const;
import pj.romshop.util.Tools;

/**
 * Stand-in for the ROM shop's HTTP server, which can't be had. It does the server's work on its
 * own data file ({@link #DATA_FILE}): lists, orders and pages ROMs, keeps posted scores and
 * comments, searches, and serves ROM zips, APKs and images that it makes itself.
 *
 * <p>It runs inside the Robolectric JVM, because the app's constants need the Android runtime, and
 * tells endpoints and parameters apart only through those constants: a request path is compared
 * with the path of {@code Tools.URL_*}, parameters are read by {@code Const.*} (or the app's other
 * public names, such as {@code RomBean.ID}). The app reaches it through the JVM's
 * {@code http.proxyHost}/{@code http.proxyPort}, so requests arrive in proxy form with the whole
 * URL; image and APK addresses of the data, on made-up hosts, arrive the same way.
 *
 * <p>One socket serves the whole JVM. Every Robolectric sandbox loads its own copy of this class, so
 * the socket's context is kept on the system class loader's copy, and {@link #start()} makes the
 * calling sandbox's instance the one that answers.
 */
public final class ShopServer implements HttpHandler {

    /** Read from the working directory (the project root under surefire); -Dstub.data overrides. */
    public static final String DATA_FILE = "stubs/data/shop.json";
    private static final int CHUNK = 16 * 1024;
    /** The app encodes and decodes with the one-argument URLEncoder/URLDecoder: the default charset. */
    private static final Charset URL_CHARSET = Charset.defaultCharset();
    private static final long ZIP_TIME = 1341014400000L;
    private static final String[] RANGES = {"all", "day", "week", "month", "all"};
    private static final String[] OPTIONAL_EVAL = {"occupied", "camera", "ramoccupied", "wift", "isroot",
            "process", "phone", "customize", "bluetooth"};

    /** Used only on the system class loader's copy: the JVM's one context. TARGET holds the answering instance. */
    private static HttpContext shared;
    private static final String TARGET = "target";
    private static ShopServer instance;

    private record Body(byte[] bytes, String type) {}

    private final String shopHost = URI.create(Tools.SERVER_URL_SHOP).getHost();
    private final String downloadPath = URI.create(Tools.URL_DOWNLOAD_ROM).getPath();
    private final Map<String, Function<Map<String, String>, JSONObject>> endpoints = new HashMap<>();

    private JSONObject data;
    private final List<JSONObject> roms = new ArrayList<>();
    private final Map<String, String> assets = new HashMap<>();            // host + path -> "png:w:h" | "apk"
    private final Map<Long, List<JSONObject>> comments = new HashMap<>();  // newest first
    private final Map<Long, int[]> seededRatings = new HashMap<>();
    private final Map<Long, Map<String, Integer>> clientScores = new HashMap<>();
    private final Map<String, Set<Long>> seenByClient = new HashMap<>();
    private final Map<String, Integer> keywordHits = new LinkedHashMap<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    private final Map<String, String> lastRequests = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private volatile int chunkDelayMillis;
    private volatile int port;

    private ShopServer() {
        route(Tools.URL_ROM_LIST, this::romList);
        route(Tools.URL_ROM_DETAIL, this::romDetail);
        route(Tools.URL_GET_ROM_SCORE, this::romScore);
        route(Tools.URL_ROM_SCORE, this::postScore);
        route(Tools.URL_GET_ROM_COMMENT, this::romComments);
        route(Tools.URL_ROM_COMMENT, this::postComment);
        route(Tools.URL_SOFT_SEARCH, this::search);
        route(Tools.URL_HOTSEARCH, this::hotKeywords);
        route(Tools.URL_VERSION, this::version);
        route(Tools.URL_GET_ROM_UPDATE, this::romUpdate);
        route(Tools.URL_FAC_LIST, this::factories);
        route(Tools.URL_MODEL_LIST, this::models);
        reset();
    }

    private void route(String url, Function<Map<String, String>, JSONObject> reply) {
        if (endpoints.put(URI.create(url).getPath(), reply) != null) {
            throw new IllegalStateException("two endpoints share one path");
        }
    }

    // ------------------------------------------------------------------ API for tests

    /**
     * Starts the server once per JVM on 127.0.0.1:{@code http.proxyPort} (18765 when unset) and
     * makes this sandbox's instance answer. Sets the proxy properties when they are missing, so no
     * app request leaves the machine. Does not reset the data: call {@link #reset()} for that.
     */
    @SuppressWarnings("unchecked")
    public static ShopServer start() {
        synchronized (ShopServer.class) {
            if (instance == null) {
                instance = new ShopServer();
            }
        }
        try {
            Class<?> home = homeClass();
            synchronized (home) {
                Field field = home.getDeclaredField("shared");
                field.setAccessible(true);
                HttpContext context = (HttpContext) field.get(null);
                if (context == null) {
                    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                            Integer.getInteger("http.proxyPort", 18765)), 50);
                    http.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "shop-stand-in");
                        t.setDaemon(true);
                        return t;
                    }));
                    AtomicReference<HttpHandler> target = new AtomicReference<>();
                    context = http.createContext("/", ex -> target.get().handle(ex));
                    context.getAttributes().put(TARGET, target);
                    http.start();
                    field.set(null, context);
                }
                ((AtomicReference<HttpHandler>) context.getAttributes().get(TARGET)).set(instance);
                instance.port = context.getServer().getAddress().getPort();
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("the stand-in shop server did not start", e);
        }
        if (System.getProperty("http.proxyHost") == null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(instance.port));
        }
        return instance;
    }

    private static Class<?> homeClass() {
        try {
            return Class.forName(ShopServer.class.getName(), false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return ShopServer.class;
        }
    }

    /** Reloads the data file and forgets everything posted or asked since: scores, comments, counters. */
    public synchronized void reset() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data", DATA_FILE))),
                    StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the stand-in shop's data", e);
        }
        roms.clear();
        assets.clear();
        comments.clear();
        seededRatings.clear();
        clientScores.clear();
        seenByClient.clear();
        keywordHits.clear();
        requestCounts.clear();
        lastRequests.clear();
        files.clear();
        chunkDelayMillis = 0;
        asset(data.optString("default_model_image"), "png:80:120");
        for (JSONObject factory : objects(data.optJSONArray("factories"))) {
            for (JSONObject model : objects(factory.optJSONArray("models"))) {
                asset(model.optString("image"), "png:80:120");
            }
        }
        JSONObject app = data.optJSONObject("app_version");
        asset(app.optString("icon"), "png:48:48");
        asset(app.optString("apk_url"), "apk");
        asset(data.optString("flasher_url"), "apk");
        for (JSONObject rom : objects(data.optJSONArray("roms"))) {
            long id = rom.optLong("id");
            roms.add(rom);
            asset(rom.optString("image"), "png:72:72");
            asset(rom.optString("image_big"), "png:144:144");
            JSONArray shots = rom.optJSONArray("screenshots");
            for (int i = 0; shots != null && i < shots.length(); i++) {
                asset(shots.optString(i), "png:120:200");
            }
            List<JSONObject> list = objects(rom.optJSONArray("comments"));
            list.sort(Comparator.comparing((JSONObject c) -> c.optString("time")).reversed());
            comments.put(id, list);
            int[] stars = new int[5];
            JSONArray seeded = rom.optJSONArray("ratings");
            for (int i = 0; seeded != null && i < 5; i++) {
                stars[i] = seeded.optInt(i);
            }
            seededRatings.put(id, stars);
        }
        for (JSONObject k : objects(data.optJSONArray("hot_keywords"))) {
            keywordHits.put(k.optString("keyword"), k.optInt("hits"));
        }
    }

    public int port() {
        return port;
    }

    /**
     * Requests seen since the last reset at this address (e.g. Tools.URL_ROM_LIST, an image URL; the
     * query is ignored), or at all addresses when url is null.
     */
    public synchronized int requests(String url) {
        return url == null ? requestCounts.values().stream().mapToInt(Integer::intValue).sum()
                : requestCounts.getOrDefault(where(url), 0);
    }

    /** The whole URL, query included, of the last request at this address since the last reset, or null. */
    public synchronized String lastRequest(String url) {
        return lastRequests.get(where(url));
    }

    /** The texts of a ROM's comments, newest first: the data's and those posted since the last reset. */
    public synchronized List<String> comments(long romId) {
        List<String> texts = new ArrayList<>();
        for (JSONObject c : comments.getOrDefault(romId, List.of())) {
            texts.add(c.optString("content"));
        }
        return texts;
    }

    /** The bytes served for a ROM's download (a zip, the same on every call), or null for an unknown ROM. */
    public synchronized byte[] romZip(long romId) {
        JSONObject rom = rom(String.valueOf(romId));
        return rom == null ? null : romZip(rom);
    }

    /** Pause after each 16 KB of a file, so a download can be caught half done; reset() sets it back to 0. */
    public void setChunkDelay(int millis) {
        chunkDelayMillis = millis;
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public void handle(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() == null ? shopHost : uri.getHost().toLowerCase(Locale.ROOT);
            String where = "http://" + host + uri.getPath();
            Object reply;
            synchronized (this) {
                requestCounts.merge(where, 1, Integer::sum);
                lastRequests.put(where, "http://" + host + uri.getRawPath()
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                boolean ranged = ex.getRequestHeaders().containsKey("Range");
                reply = answer(host, uri.getPath(), query(uri.getRawQuery()), ranged);
            }
            if (reply instanceof JSONObject json) {
                byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            } else if (reply instanceof Body body) {
                send(ex, body);
            } else {
                byte[] bytes = "Not found".getBytes(StandardCharsets.US_ASCII);
                ex.sendResponseHeaders(404, bytes.length);
                ex.getResponseBody().write(bytes);
            }
        } catch (IOException e) {
            // the client went away, e.g. a paused download
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private Object answer(String host, String path, Map<String, String> q, boolean ranged) {
        if (host.equals(shopHost)) {
            Function<Map<String, String>, JSONObject> endpoint = endpoints.get(path);
            if (endpoint != null) {
                return endpoint.apply(q);
            }
            if (path.equals(downloadPath)) {
                JSONObject rom = rom(q.get(RomBean.ID));
                if (rom == null) {
                    return null;
                }
                if (!ranged && rom.optJSONObject("downloads") != null) {
                    JSONObject counts = rom.optJSONObject("downloads");
                    for (String range : new String[]{"day", "week", "month", "all"}) {
                        with(counts, range, counts.optLong(range) + 1);
                    }
                }
                return new Body(romZip(rom), "application/zip");
            }
        }
        String kind = assets.get(host + path);
        if (kind == null) {
            return null;
        }
        if (kind.equals("apk")) {
            return new Body(files.computeIfAbsent(host + path, k -> zip(k, "classes.dex", 160 * 1024,
                    "AndroidManifest.xml", "stand-in package served at " + k + "\n",
                    "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nCreated-By: stand-in shop server\n")),
                    "application/vnd.android.package-archive");
        }
        String[] size = kind.split(":");
        return new Body(files.computeIfAbsent(host + path,
                k -> png(k, Integer.parseInt(size[1]), Integer.parseInt(size[2]))), "image/png");
    }

    /** Sends a file, honouring "Range: bytes=from-[to]" with 206 and Content-Range. */
    private void send(HttpExchange ex, Body body) throws IOException {
        byte[] b = body.bytes();
        int from = 0;
        int to = b.length - 1;
        int status = 200;
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", body.type());
        headers.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", 2);
            try {
                from = Integer.parseInt(bounds[0].trim());
                if (bounds.length > 1 && !bounds[1].isBlank()) {
                    to = Math.min(to, Integer.parseInt(bounds[1].trim()));
                }
                if (from >= b.length || from > to) {
                    headers.set("Content-Range", "bytes */" + b.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                headers.set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
            } catch (NumberFormatException e) {
                from = 0;   // a range this server does not read: the whole file
                to = b.length - 1;
            }
        }
        ex.sendResponseHeaders(status, to - from + 1);
        OutputStream out = ex.getResponseBody();
        for (int at = from; at <= to; at += CHUNK) {
            out.write(b, at, Math.min(CHUNK, to + 1 - at));
            out.flush();
            if (chunkDelayMillis > 0) {
                try {
                    Thread.sleep(chunkDelayMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // ------------------------------------------------------------------ endpoints

    /** Tools.URL_ROM_LIST: one model's ROMs, kept by category, ordered, paged. */
    private JSONObject romList(Map<String, String> q) {
        JSONObject model = model(q.get(Const.DEV), q.get(Const.FAC));
        List<JSONObject> own = romsOf(model);
        int category = num(q, Const.SORTBY, 0);
        int orderBy = num(q, Const.ORDERBY, 2);
        int scope = num(q, Const.SCOPETYPE, 4);
        String range = RANGES[scope >= 0 && scope < RANGES.length ? scope : 0];
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject rom : own) {
            if (category <= 0 || rom.optInt("category") == category) {
                kept.add(rom);
            }
        }
        kept.sort(order(orderBy, range));
        String shownCount = orderBy == 3 ? range : "all";
        JSONObject reply = page(kept, num(q, Const.PAGE, 1), num(q, Const.PAGESIZE, Const.ROM_PAGE_SIZE),
                rom -> item(rom, shownCount), "total_page");
        with(reply, "all_rom", own.size(),
                "dev_name", encode(model != null ? model.optString("name") : q.getOrDefault(Const.DEV, "")),
                "dev_img", model != null ? model.optString("image") : data.optString("default_model_image"),
                "lvdownload_path", data.optString("flasher_url"));
        if (!own.isEmpty()) {
            JSONObject hot = own.stream().max(Comparator.comparingLong(r -> downloads(r, "all"))).get();
            String newest = own.stream().map(r -> r.optString("version")).max(ShopServer::compareVersions).get();
            with(reply, "hot_rom", encode(hot.optString("name")),
                    "hot_rom_download", String.valueOf(downloads(hot, "all")),
                    "revice_support", newest);
        }
        return reply;
    }

    /** Tools.URL_ROM_DETAIL: one ROM by RomBean.ID, or by RomBean.NAME when no such id. */
    private JSONObject romDetail(Map<String, String> q) {
        JSONObject rom = rom(q.get(RomBean.ID));
        String name = q.get(RomBean.NAME);
        if (rom == null && name != null) {
            List<JSONObject> named = roms(r -> r.optString("name").equalsIgnoreCase(name.trim()));
            rom = named.isEmpty() ? null : named.get(0);
        }
        if (rom == null) {
            return fail("No such ROM");
        }
        JSONObject eval = rom.optJSONObject("eval") == null ? new JSONObject() : rom.optJSONObject("eval");
        JSONArray gallery = new JSONArray();
        JSONArray shots = rom.optJSONArray("screenshots");
        for (int i = 0; shots != null && i < shots.length(); i++) {
            gallery.put(obj("images_path", shots.optString(i)));
        }
        JSONObject info = obj("introduced", encode(rom.optString("description")), "img_gallery", gallery,
                "typename", encode(categoryName(rom.optInt("category"))), "signal", encode(eval.optString("signal")),
                "stability", eval.optDouble("stability", 0), "fluency", eval.optDouble("fluency", 0),
                "beautify", eval.optDouble("beautify", 0), "powerSaving", eval.optDouble("powerSaving", 0));
        for (String key : OPTIONAL_EVAL) {
            with(info, key, eval.isNull(key) ? null : encode(eval.optString(key)));
        }
        return obj("code", 1, "result", obj("rom_id", String.valueOf(rom.optLong("id")),
                "rom_name", encode(rom.optString("name")), "rom_version", rom.optString("version"),
                "rom_size", rom.optString("size"), "rom_rate", rom.optDouble("score"),
                "dev_name", encode(rom.optString("model")), "download_count", String.valueOf(downloads(rom, "all")),
                "editor_score", rom.optDouble("editor_score"), "rom_info", info));
    }

    /** Tools.URL_GET_ROM_SCORE: the users' scores of a ROM. */
    private JSONObject romScore(Map<String, String> q) {
        JSONObject rom = rom(q.get(RomBean.ID));
        return rom == null ? fail("No such ROM") : obj("code", 1, "result", scores(rom.optLong("id")));
    }

    /** Tools.URL_ROM_SCORE: a client's 1-5 star score; a later one from the same client replaces it. */
    private JSONObject postScore(Map<String, String> q) {
        JSONObject rom = rom(q.get(RomBean.ID));
        if (rom == null) {
            return fail("No such ROM");
        }
        double value;
        try {
            value = Double.parseDouble(q.getOrDefault("doscore", "").trim());
        } catch (NumberFormatException e) {
            value = Double.NaN;
        }
        if (!(value >= 0.5 && value <= 5)) {
            return fail("A score runs from 1 to 5 stars");
        }
        long id = rom.optLong("id");
        clientScores.computeIfAbsent(id, k -> new HashMap<>()).put(client(q), (int) Math.round(value));
        return obj("code", 1, "result", scores(id));
    }

    /** Tools.URL_GET_ROM_COMMENT: a ROM's comments, newest first, paged by Const.PI / Const.PAGESIZE. */
    private JSONObject romComments(Map<String, String> q) {
        JSONObject rom = rom(q.get(RomBean.ID));
        if (rom == null) {
            return fail("No such ROM");
        }
        return page(comments.get(rom.optLong("id")), num(q, Const.PI, 1), num(q, Const.PAGESIZE, 5),
                c -> obj("address", c.isNull("address") ? null : encode(c.optString("address")),
                        "time", encode(c.optString("time")), "content", encode(c.optString("content"))),
                "totalpage");
    }

    /** Tools.URL_ROM_COMMENT: keeps a comment; empty or over-long text is refused with the reason. */
    private JSONObject postComment(Map<String, String> q) {
        JSONObject rom = rom(q.get(RomBean.ID));
        if (rom == null) {
            return fail("No such ROM");
        }
        String text = q.getOrDefault("docomment", "").trim();
        if (text.isEmpty()) {
            return fail("The comment is empty");
        }
        if (text.length() > 200) {
            return fail("A comment holds at most 200 characters");
        }
        List<JSONObject> list = comments.get(rom.optLong("id"));
        list.add(0, obj("address", null, "time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()),
                "content", text));
        return obj("code", 1, "result", list.size());
    }

    /** Tools.URL_SOFT_SEARCH: ROMs whose name holds Const.KEYWORD (at most 50 characters), any case, most downloaded first. */
    private JSONObject search(Map<String, String> q) {
        String keyword = q.getOrDefault(Const.KEYWORD, "").trim();
        if (keyword.length() > 50) {
            return fail("A keyword holds at most 50 characters");
        }
        String lower = keyword.toLowerCase(Locale.ROOT);
        List<JSONObject> hits = keyword.isEmpty() ? new ArrayList<>()
                : roms(r -> r.optString("name").toLowerCase(Locale.ROOT).contains(lower));
        hits.sort(order(3, "all"));
        if (!hits.isEmpty()) {
            String known = keywordHits.keySet().stream().filter(keyword::equalsIgnoreCase).findFirst().orElse(keyword);
            keywordHits.merge(known, 1, Integer::sum);
        }
        return with(page(hits, num(q, Const.PAGE, 1), num(q, Const.PAGESIZE, Const.ROM_PAGE_SIZE),
                rom -> item(rom, "all"), "total_page"), "all_rom", hits.size());
    }

    /** Tools.URL_HOTSEARCH: the most searched keywords (the data's counts plus searches that found ROMs). */
    private JSONObject hotKeywords(Map<String, String> q) {
        JSONArray result = new JSONArray();
        keywordHits.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(20)
                .forEach(e -> result.put(obj("hot_keyword", encode(e.getKey()), "hits", e.getValue())));
        return obj("code", 1, "result", result);
    }

    /** Tools.URL_VERSION: the latest client, under the keys of both readers. */
    private JSONObject version(Map<String, String> q) {
        JSONObject app = data.optJSONObject("app_version");
        int latest = app.optInt("code");
        return obj("code", 1, "result", obj("versionCode", latest, "verCode", latest,
                "versionName", app.optString("name"), "verName", app.optString("name"),
                "apk_url", app.optString("apk_url"), "downurl", app.optString("apk_url"), "icon", app.optString("icon"),
                "update", latest > num(q, Const.VERSION, 0)));
    }

    /**
     * Tools.URL_GET_ROM_UPDATE: code 1 when the asking model has ROMs this client (Const.MAC) has not
     * been told of. On a client's first ask, the ROMs added in the data's last "newest_days" days count
     * as new.
     */
    private JSONObject romUpdate(Map<String, String> q) {
        JSONObject model = model(q.get(Const.DEV), q.get(Const.FAC));
        List<JSONObject> own = romsOf(model);
        String key = client(q) + "\n" + (model == null ? "" : model.optString("name"));
        Set<Long> seen = seenByClient.get(key);
        String newest = roms.stream().map(r -> r.optString("added")).max(String::compareTo).orElse("1970-01-01");
        String cutoff = LocalDate.parse(newest).minusDays(data.optInt("newest_days", 7)).toString();
        JSONArray fresh = new JSONArray();
        Set<Long> ids = new HashSet<>();
        for (JSONObject rom : own) {
            ids.add(rom.optLong("id"));
            if (seen == null ? rom.optString("added").compareTo(cutoff) > 0 : !seen.contains(rom.optLong("id"))) {
                fresh.put(encode(rom.optString("name")));
            }
        }
        seenByClient.put(key, ids);
        return fresh.length() == 0 ? fail("No new ROMs") : obj("code", 1, "count", fresh.length(), "result", fresh);
    }

    /** Tools.URL_FAC_LIST: every factory, with or without models. */
    private JSONObject factories(Map<String, String> q) {
        JSONArray result = new JSONArray();
        for (JSONObject factory : objects(data.optJSONArray("factories"))) {
            result.put(obj("sortid", factory.optInt("id"), "sortname", encode(factory.optString("name")),
                    "count", objects(factory.optJSONArray("models")).size()));
        }
        return obj("code", 1, "result", result);
    }

    /** Tools.URL_MODEL_LIST: the models of the factory in ActDevList.SORTID. */
    private JSONObject models(Map<String, String> q) {
        int id = num(q, ActDevList.SORTID, Integer.MIN_VALUE);
        for (JSONObject factory : objects(data.optJSONArray("factories"))) {
            if (factory.optInt("id") == id) {
                JSONArray result = new JSONArray();
                for (JSONObject model : objects(factory.optJSONArray("models"))) {
                    result.put(obj("devname", encode(model.optString("name")), "dev_img", model.optString("image")));
                }
                return obj("code", 1, "result", result);
            }
        }
        return fail("No such factory");
    }

    // ------------------------------------------------------------------ data helpers

    /** The model of that name; a factory name is kept to only when the data knows that factory. */
    private JSONObject model(String name, String factoryName) {
        if (name == null) {
            return null;
        }
        List<JSONObject> factories = objects(data.optJSONArray("factories"));
        boolean knownFactory = factories.stream().anyMatch(f -> f.optString("name").equalsIgnoreCase(factoryName));
        for (JSONObject factory : factories) {
            if (knownFactory && !factory.optString("name").equalsIgnoreCase(factoryName)) {
                continue;
            }
            for (JSONObject model : objects(factory.optJSONArray("models"))) {
                if (model.optString("name").equalsIgnoreCase(name.trim())) {
                    return model;
                }
            }
        }
        return null;
    }

    private List<JSONObject> romsOf(JSONObject model) {
        String name = model == null ? null : model.optString("name");
        return roms(r -> r.optString("model").equalsIgnoreCase(name));
    }

    private JSONObject rom(String id) {
        List<JSONObject> found = roms(r -> String.valueOf(r.optLong("id")).equals(id == null ? null : id.trim()));
        return found.isEmpty() ? null : found.get(0);
    }

    private List<JSONObject> roms(Predicate<JSONObject> test) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject rom : roms) {
            if (test.test(rom)) {
                found.add(rom);
            }
        }
        return found;
    }

    /** A ROM as the app's RomBean.inflateByJson reads it. */
    private static JSONObject item(JSONObject rom, String countRange) {
        return obj("rom_id", String.valueOf(rom.optLong("id")), "rom_name", encode(rom.optString("name")),
                "rom_version", rom.optString("version"), "rom_size", rom.optString("size"),
                "img_path", rom.optString("image"), "images_pathbig", rom.optString("image_big"),
                "rom_rate", rom.optDouble("score"), "download_count", String.valueOf(downloads(rom, countRange)));
    }

    private JSONObject scores(long id) {
        int[] stars = seededRatings.getOrDefault(id, new int[5]).clone();
        for (int star : clientScores.getOrDefault(id, Map.of()).values()) {
            stars[star - 1]++;
        }
        int count = 0;
        int total = 0;
        for (int i = 0; i < 5; i++) {
            count += stars[i];
            total += (i + 1) * stars[i];
        }
        JSONArray list = new JSONArray();
        for (int star = 5; star >= 1; star--) {
            list.put(obj("score", star, "scale", count == 0 ? 0 : round1(100.0 * stars[star - 1] / count)));
        }
        return obj("score", count == 0 ? 0 : round1((double) total / count), "cn", count, "list", list);
    }

    /** Orders of SortBean.createRomOrderBean: 1 score, 2 newest (0 too), 3 downloads in the range, 4 size. */
    private static Comparator<JSONObject> order(int orderBy, String range) {
        Comparator<JSONObject> order = switch (orderBy) {
            case 1 -> Comparator.comparingDouble((JSONObject r) -> r.optDouble("score")).reversed();
            case 0, 2 -> Comparator.comparing((JSONObject r) -> r.optString("added")).reversed();
            case 3 -> Comparator.comparingLong((JSONObject r) -> downloads(r, range)).reversed();
            case 4 -> Comparator.comparingDouble(ShopServer::megabytes);
            default -> (a, b) -> 0;
        };
        return order.thenComparingLong(r -> r.optLong("id"));
    }

    private static long downloads(JSONObject rom, String range) {
        JSONObject counts = rom.optJSONObject("downloads");
        return counts == null ? 0 : counts.optLong(range);
    }

    /** "85.3MB" -> 85.3; the unit is the last two characters, as the app's transform2DownloadBean assumes. */
    private static double megabytes(JSONObject rom) {
        String size = rom.optString("size");
        try {
            double n = Double.parseDouble(size.substring(0, size.length() - 2));
            return size.endsWith("GB") ? n * 1024 : size.endsWith("KB") ? n / 1024 : n;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The app's own name of a ROM category, from SortBean.createRomSortBean. */
    private static String categoryName(int category) {
        for (SortBean sort : SortBean.createRomSortBean()) {
            if (sort.sortid == category) {
                return sort.sortname;
            }
        }
        return "";
    }

    private void asset(String url, String kind) {
        if (url != null && url.startsWith("http://")) {
            assets.put(hostAndPath(url), kind);
        }
    }

    private byte[] romZip(JSONObject rom) {
        String name = rom.optString("name");
        String model = rom.optString("model");
        long id = rom.optLong("id");
        int payload = 256 * 1024 + (int) (id % 5) * 32 * 1024;
        return files.computeIfAbsent("rom " + id, k -> zip(k, "system/payload.bin", payload,
                "META-INF/com/google/android/updater-script",
                "ui_print(\"Installing " + name + "\");\nassert(getprop(\"ro.product.model\") == \"" + model + "\");\n"
                        + "mount(\"yaffs2\", \"MTD\", \"system\", \"/system\");\n"
                        + "package_extract_dir(\"system\", \"/system\");\nunmount(\"/system\");\n",
                "system/build.prop", "ro.build.display.id=" + name + "\nro.build.version.release="
                        + rom.optString("version") + "\nro.product.model=" + model + "\n"));
    }

    // ------------------------------------------------------------------ small tools

    /** A zip of text entries plus one entry of seeded random bytes: the same bytes for the same seed. */
    private static byte[] zip(String seed, String fillerName, int fillerSize, String... namesAndTexts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i + 1 < namesAndTexts.length; i += 2) {
                zipEntry(zip, namesAndTexts[i], namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
            byte[] filler = new byte[fillerSize];
            new Random(seed.hashCode()).nextBytes(filler);
            zipEntry(zip, fillerName, filler);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static void zipEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(ZIP_TIME);
        zip.putNextEntry(entry);
        zip.write(content);
        zip.closeEntry();
    }

    /** A w x h RGB PNG in two shades of a colour taken from the seed, drawn in diagonal stripes. */
    private static byte[] png(String seed, int w, int h) {
        int colour = 0x404040 + (seed.hashCode() & 0x7f7f7f);
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                int c = (x + y) / 12 % 2 == 0 ? colour : (colour >> 1) & 0x7f7f7f;
                raw[i++] = (byte) (c >> 16);
                raw[i++] = (byte) (c >> 8);
                raw[i++] = (byte) c;
            }
        }
        try {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(packed)) {
                deflate.write(raw);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            pngChunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            pngChunk(out, "IDAT", packed.toByteArray());
            pngChunk(out, "IEND", new byte[0]);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void pngChunk(DataOutputStream out, String type, byte[] content) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(content);
        out.writeInt(content.length);
        out.write(name);
        out.write(content);
        out.writeInt((int) crc.getValue());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    private static int num(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String client(Map<String, String> q) {
        return q.getOrDefault(Const.MAC, "");
    }

    private static JSONObject page(List<JSONObject> list, int page, int size, Function<JSONObject, JSONObject> item,
            String pagesKey) {
        size = Math.max(1, size);
        int pages = (list.size() + size - 1) / size;
        JSONArray result = new JSONArray();
        long first = (Math.max(1, (long) page) - 1) * size;
        for (long i = first; i < Math.min(list.size(), first + size); i++) {
            result.put(item.apply(list.get((int) i)));
        }
        return obj("code", 1, pagesKey, pages, "result", result);
    }

    private static JSONObject fail(String reason) {
        return obj("code", 0, "result", reason);
    }

    private static JSONObject obj(Object... keysAndValues) {
        return with(new JSONObject(), keysAndValues);
    }

    private static JSONObject with(JSONObject o, Object... keysAndValues) {
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                Object value = keysAndValues[i + 1];
                o.put((String) keysAndValues[i], value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                list.add(array.optJSONObject(i));
            }
        }
        return list;
    }

    private static double round1(double d) {
        return Math.round(d * 10) / 10.0;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, URL_CHARSET);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, URL_CHARSET);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String hostAndPath(String url) {
        URI uri = URI.create(url);
        return uri.getHost().toLowerCase(Locale.ROOT) + uri.getPath();
    }

    private String where(String url) {
        return "http://" + hostAndPath(url);
    }
}
