/*
 * Stand-in for the app's server, for running and testing here only: a small HTTP server on the
 * loopback address that answers the app's endpoints in its binary DPObject format, computed from
 * the data file city.tsv. Not part of the app.
 */
package standin;

import com.dianping.archive.DPObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

/**
 * The server stand-in. Requests are answered by the last segment of their path, whatever host
 * the app meant to call (the app's debug switch domain swaps scheme, host and port and keeps path
 * and query). Each endpoint is one small method registered in {@link #registerEndpoints()}; an
 * unknown path answers 404. Every POST form body is kept, per path, for {@link #posted(String)}.
 *
 * <p>In-process: {@code ServerStandIn s = ServerStandIn.start(0); ... s.baseUrl() ... s.stop();}.
 * As a program: {@code java ... standin.ServerStandIn [port]} prints the base URL and runs until
 * killed. The data file is {@value #DEFAULT_DATA} relative to the working directory (the project
 * root), or the path in the system property {@value #DATA_PROPERTY}.
 */
public final class ServerStandIn {

    /** System property naming another data file. */
    public static final String DATA_PROPERTY = "standin.data";
    /** The data file, relative to the project root. */
    public static final String DEFAULT_DATA = "stubs/server/standin/city.tsv";

    private static final String CONTENT_TYPE = "application/octet-stream";
    /** The last path segment of the file that a config key of type f offers. */
    private static final String DOWNLOAD_NAME = "app.apk";

    /** One endpoint: computes the answer (a DPObject, a DPObject[], or a file's bytes) for a request. */
    interface Endpoint {
        Object answer(Request request) throws Exception;
    }

    /** What an endpoint sees of a request: method, path, query parameters and posted form. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;

        Request(String method, String path, Map<String, String> query, Map<String, String> form) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.form = form;
        }

        /** A parameter from the query, else from the form, else null. */
        String param(String name) {
            String v = query.get(name);
            return v != null ? v : form.get(name);
        }

        /** A parameter as a double; missing or malformed gives the default. */
        double doubleParam(String name, double def) {
            try {
                String v = param(name);
                return v == null || v.trim().isEmpty() ? def : Double.parseDouble(v.trim());
            } catch (NumberFormatException ex) {
                return def;
            }
        }

        /** A parameter as an int; missing or malformed gives the default. */
        int intParam(String name, int def) {
            try {
                String v = param(name);
                return v == null || v.trim().isEmpty() ? def : (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException ex) {
                return def;
            }
        }
    }

    /** An endpoint's refusal: answered with HTTP 400 and a "SimpleMsg" {Title, Content}. */
    static final class Refused extends Exception {
        Refused(String content) {
            super(content);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final CityData data;
    private final ShopSubmissions shopSubmissions;
    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    private final Map<String, List<Map<String, String>>> posts =
            new ConcurrentHashMap<String, List<Map<String, String>>>();

    private ServerStandIn(HttpServer server, CityData data) {
        this.server = server;
        this.data = data;
        this.shopSubmissions = new ShopSubmissions(data);
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "server-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        registerEndpoints();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
    }

    /** Starts on 127.0.0.1 at the port (0 = a free one) with the default data file. */
    public static ServerStandIn start(int port) throws IOException {
        return start(port, dataFile());
    }

    /** Starts on 127.0.0.1 at the port (0 = a free one) with the given data file. */
    public static ServerStandIn start(int port, File dataFile) throws IOException {
        CityData data = CityData.load(dataFile);
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ServerStandIn standIn = new ServerStandIn(http, data);
        http.start();
        return standIn;
    }

    /** The data file: the system property {@value #DATA_PROPERTY}, else {@value #DEFAULT_DATA}. */
    public static File dataFile() {
        return new File(System.getProperty(DATA_PROPERTY, DEFAULT_DATA));
    }

    /** Runs as a program: args [port]; prints the base URL and serves until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ServerStandIn standIn = start(port);
        System.out.println(standIn.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    /** "http://127.0.0.1:&lt;port&gt;/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The port it listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops serving at once and ends its threads. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The forms posted to a path ("/addfeedback.yp" or "addfeedback.yp"), oldest first, each
     * decoded into name → value in posted order; an empty list when nothing was posted there.
     */
    public List<Map<String, String>> posted(String path) {
        List<Map<String, String>> list = posts.get(normalise(path));
        if (list == null)
            return Collections.emptyList();
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(list));
    }

    // ---------------------------------------------------------------- dispatch

    /** One line per endpoint: the last path segment and the method that answers it. */
    private void registerEndpoints() {
        endpoints.put("gethomecategories.yp", r -> homeCategories(r));
        endpoints.put("location.bin", r -> location(r));
        endpoints.put("config.bin", r -> config(r));
        endpoints.put("suggestv2.yp", r -> suggestions(r));
        endpoints.put("getallcategories.yp", r -> AllCategories.answer(data));
        endpoints.put(DOWNLOAD_NAME, r -> download());
        endpoints.put("addfeedback.yp", r -> feedbackReceipt(r));
        endpoints.put("direction.bin", r -> RouteAndStations.direction(data, r));
        endpoints.put("searchshopv2.yp", r -> ShopSearch.search(data, r));
        // with a station: its timetables; without: the city's metro map
        endpoints.put("getmetrostation.yp", r -> r.param("stationuid") != null
                ? RouteAndStations.station(data, r) : ShopSearch.metroStation(data, baseUrl()));
        endpoints.put("metrograph.png", r -> ShopSearch.metroGraph(r));
        endpoints.put("rgc.bin", r -> PlaceSearch.reverseGeocode(data, r));
        endpoints.put("searchplaces.yp", r -> PlaceSearch.byName(data, r));
        endpoints.put("searchgeolocation.yp", r -> PlaceSearch.byAddress(data, r));
        endpoints.put("addshopv2.yp", r -> shopSubmissions.add(r));
        endpoints.put("addshopfeedback.yp", r -> shopSubmissions.feedback(r));
        WebPages.register(server, data);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = normalise(exchange.getRequestURI().getRawPath());
            Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = new LinkedHashMap<String, String>();
            if ("POST".equalsIgnoreCase(method)) {
                form = decodeForm(new String(readBody(exchange), "UTF-8"));
                List<Map<String, String>> list = posts.get(path);
                if (list == null) {
                    posts.putIfAbsent(path, new CopyOnWriteArrayList<Map<String, String>>());
                    list = posts.get(path);
                }
                list.add(Collections.unmodifiableMap(form));
            } else if (!"GET".equalsIgnoreCase(method)) {
                send(exchange, 405, new byte[0]);
                return;
            }
            Endpoint endpoint = endpoints.get(path.substring(path.lastIndexOf('/') + 1));
            if (endpoint == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            Object result = endpoint.answer(new Request(method, path, query, form));
            if (result == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            byte[] body = result instanceof File ? Files.readAllBytes(((File) result).toPath())
                    : result instanceof byte[] ? (byte[]) result
                    : result instanceof DPObject[]
                    ? DPObject.toByteArray((DPObject[]) result)
                    : ((DPObject) result).toByteArray();
            send(exchange, 200, body);
        } catch (Refused ex) {
            send(exchange, 400, new DPObject("SimpleMsg").edit().putString("Title", "提示")
                    .putString("Content", ex.getMessage()).generate().toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
            send(exchange, 500, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPE);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.toLowerCase().contains("gzip"))
            in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** "/a/b.yp" for "a/b.yp", "/a/b.yp" or null → "/". */
    private static String normalise(String path) {
        if (path == null || path.isEmpty())
            return "/";
        return path.startsWith("/") ? path : "/" + path;
    }

    /** Decodes "a=1&b=x%20y&&c" (UTF-8) into a=1, b="x y", c=""; later repeats win. */
    static Map<String, String> decodeForm(String s) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (s == null)
            return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    // ---------------------------------------------------------------- endpoints

    /**
     * gethomecategories.yp?lat&amp;lng → DPObject[] {ID, ParentID, Name}: each group (negative
     * ID, ParentID 0) followed by its children that have a shop within the radius of lat/lng,
     * nearest shop first; groups left without children are dropped, a group without any children
     * in the data (-102 全部分类) is always kept. lat = lng = 0 (no fix yet) gives every category.
     */
    DPObject[] homeCategories(Request r) {
        double lat = r.doubleParam("lat", 0);
        double lng = r.doubleParam("lng", 0);
        boolean all = lat == 0 && lng == 0;
        List<DPObject> out = new ArrayList<DPObject>();
        for (CityData.Category group : data.categories) {
            if (group.id >= 0 || group.parentId != 0)
                continue;
            final Map<CityData.Category, Double> nearest = new HashMap<CityData.Category, Double>();
            List<CityData.Category> children = new ArrayList<CityData.Category>();
            for (CityData.Category child : group.children) {
                double d = all ? 0 : nearestShop(child, lat, lng);
                if (d <= data.radius) {
                    nearest.put(child, d);
                    children.add(child);
                }
            }
            if (!group.children.isEmpty() && children.isEmpty())
                continue;
            // A stable sort: equal distances (and the no-fix case) keep the file order.
            Collections.sort(children, new Comparator<CityData.Category>() {
                @Override
                public int compare(CityData.Category a, CityData.Category b) {
                    return Double.compare(nearest.get(a), nearest.get(b));
                }
            });
            out.add(category(group));
            for (CityData.Category child : children)
                out.add(category(child));
        }
        return out.toArray(new DPObject[out.size()]);
    }

    /**
     * location.bin?lat&amp;lng&amp;accuracy&amp;source&amp;impl → "Location" {Lat, Lng (as sent),
     * OffsetLat, OffsetLng (as sent plus the data file's fixed offset), Accuracy, Source, Address
     * ("&lt;nearest place&gt;附近"), Road (that place's street address), City {ID, Name, AreaCode,
     * IsPromo, IsTuan, Lat, Lng, FirstChar, Flag}}.
     */
    DPObject location(Request r) {
        double lat = r.doubleParam("lat", 0);
        double lng = r.doubleParam("lng", 0);
        double offsetLat = lat + data.offsetLat;
        double offsetLng = lng + data.offsetLng;
        CityData.Place place = data.nearestPlace(offsetLat, offsetLng);
        String source = r.param("source");
        return new DPObject("Location").edit()
                .putDouble("Lat", lat)
                .putDouble("Lng", lng)
                .putDouble("OffsetLat", offsetLat)
                .putDouble("OffsetLng", offsetLng)
                .putInt("Accuracy", r.intParam("accuracy", 0))
                .putString("Source", source == null ? "" : source)
                .putString("Address", place == null ? "" : place.name + "附近")
                .putString("Road", place == null ? "" : place.address)
                .putObject("City", city())
                .generate();
    }

    /** config.bin → "Config" with the data file's config keys, each in its declared type. */
    DPObject config(Request r) {
        DPObject.Editor edit = new DPObject("Config").edit();
        for (CityData.ConfigEntry e : data.config) {
            switch (e.type) {
                case 'i':
                    edit.putInt(e.name, Integer.parseInt(e.value.trim()));
                    break;
                case 'l':
                    edit.putLong(e.name, Long.parseLong(e.value.trim()));
                    break;
                case 'd':
                    edit.putDouble(e.name, Double.parseDouble(e.value.trim()));
                    break;
                case 'b':
                    edit.putBoolean(e.name, Boolean.parseBoolean(e.value.trim()));
                    break;
                case 'f':
                    edit.putString(e.name, baseUrl() + "download/" + DOWNLOAD_NAME);
                    break;
                default:
                    edit.putString(e.name, e.value);
                    break;
            }
        }
        return edit.generate();
    }

    /**
     * suggestv2.yp?keyword[&amp;lat&amp;lng] → DPObject[] {Keyword, Count}, at most 10: the names of
     * the categories (groups left out) and of the shops that hold the keyword (case ignored), each
     * with the number of shops whose name, branch or category name holds that name; with lat and
     * lng, only the shops within the radius count. Names that count no shop are left out; most
     * shops first, equal counts in file order (categories before shops). No keyword gives none.
     */
    DPObject[] suggestions(Request r) {
        String keyword = r.param("keyword");
        if (keyword == null || keyword.trim().isEmpty())
            return new DPObject[0];
        String key = keyword.trim().toLowerCase(Locale.ROOT);
        double lat = r.doubleParam("lat", 0);
        double lng = r.doubleParam("lng", 0);
        boolean near = lat != 0 && lng != 0;
        Set<String> names = new LinkedHashSet<String>();
        for (CityData.Category c : data.categories) {
            if (c.parentId != 0 && c.name.toLowerCase(Locale.ROOT).contains(key))
                names.add(c.name);
        }
        for (CityData.Shop s : data.shops) {
            if (s.name.toLowerCase(Locale.ROOT).contains(key))
                names.add(s.name);
        }
        final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (String name : names) {
            String n = name.toLowerCase(Locale.ROOT);
            int count = 0;
            for (CityData.Shop s : data.shops) {
                if (near && CityData.distance(lat, lng, s.lat, s.lng) > data.radius)
                    continue;
                String text = s.name + "\t" + s.branchName + "\t" + s.categoryName;
                if (text.toLowerCase(Locale.ROOT).contains(n))
                    count++;
            }
            if (count > 0)
                counts.put(name, count);
        }
        List<String> order = new ArrayList<String>(counts.keySet());
        Collections.sort(order, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return counts.get(b) - counts.get(a);
            }
        });
        List<DPObject> out = new ArrayList<DPObject>();
        for (String name : order.subList(0, Math.min(10, order.size()))) {
            out.add(new DPObject("Suggestion").edit()
                    .putString("Keyword", name)
                    .putInt("Count", counts.get(name))
                    .generate());
        }
        return out.toArray(new DPObject[out.size()]);
    }

    /**
     * download/app.apk → the bytes of the file that the data file's config key of type f names
     * (the app's package, for the update); 404 when there is none.
     */
    File download() {
        for (CityData.ConfigEntry e : data.config) {
            if (e.type == 'f' && new File(e.value).isFile())
                return new File(e.value);
        }
        return null;
    }

    /**
     * addfeedback.yp (POST content, email, [lat, lng]; kept by serve) → "SimpleMsg" {Title,
     * Content} counting the feedback received so far.
     */
    DPObject feedbackReceipt(Request r) {
        return new DPObject("SimpleMsg").edit()
                .putString("Title", "意见反馈")
                .putString("Content", "已收到第" + posted(r.path).size() + "条意见")
                .generate();
    }

    // ---------------------------------------------------------------- helpers

    /** Distance in metres from the point to the category's nearest shop; MAX_VALUE if none. */
    private double nearestShop(CityData.Category category, double lat, double lng) {
        double best = Double.MAX_VALUE;
        for (CityData.Shop shop : data.shops) {
            if (category.covers(shop.categoryId))
                best = Math.min(best, CityData.distance(lat, lng, shop.lat, shop.lng));
        }
        return best;
    }

    static DPObject category(CityData.Category c) {
        return new DPObject("Category").edit()
                .putInt("ID", c.id)
                .putInt("ParentID", c.parentId)
                .putString("Name", c.name)
                .generate();
    }

    /** The data file's city as a "City" object, shaped like the app's mock location service's. */
    private DPObject city() {
        CityData.City c = data.city;
        return new DPObject("City").edit()
                .putInt("ID", c.id)
                .putString("Name", c.name)
                .putString("AreaCode", c.areaCode)
                .putBoolean("IsPromo", true)
                .putBoolean("IsTuan", true)
                .putDouble("Lat", c.lat)
                .putDouble("Lng", c.lng)
                .putInt("FirstChar", c.firstChar)
                .putInt("Flag", c.flag)
                .generate();
    }
}
