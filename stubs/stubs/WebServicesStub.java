/*
 * A local stand-in for the outside web services that the places code calls, for tests and for the
 * start command. Nothing here talks to the network beyond the loopback address it listens on.
 *
 * It is an HTTP proxy: point the JVM's http.proxyHost / http.proxyPort at it (useAsProxy() does
 * that) and the app's own, unchanged URLs reach it as absolute-URI requests
 * ("GET http://api.geonames.org/timezoneJSON?... HTTP/1.1"). It routes on host + path; a request
 * in origin form ("GET /timezoneJSON?...") is routed on its Host header instead. It answers from
 * the same city list as the static database, tools/static-db/cities.tsv and countries.tsv (real
 * cities, coordinates, countries, admin areas and IANA zones), working the answer out per request:
 * the nearest city for a coordinate, the cities matching a name.
 *
 *   api.geonames.org/timezoneJSON             lat, lng, username   -> zone of the nearest city
 *   api.geonames.org/findNearbyPlaceNameJSON  lat, lng, radius, maxRows, cities, username
 *   api.geonames.org/searchJSON               q | name | name_equals | name_startsWith, maxRows,
 *                                             startRow, country, featureClass, username
 *   dev.virtualearth.net/REST/v1/Locations    query, maxResults, incl=ciso2, key
 *   zone-server.example/app_server/get_zone.php  lat, lon  -> {"tz": zone} or {"error": ...}
 *   geocode.example/app_server/geoname.php    q, maxRows, locale -> {"results": [...]}
 *
 * Anything else gets 404; methods other than GET and HEAD get 405. A coordinate farther than
 * MAX_DISTANCE_KM from every city (open ocean, ice caps, empty land with no city in the list) gets
 * each service's own "no result" answer. Only plain http can be proxied: an https URL (CONNECT
 * request) has its connection closed without an answer, which the client sees as an I/O error.
 *
 * Use from a test (the pom adds this folder as a test source root):
 *     WebServicesStub stub = new WebServicesStub();
 *     stub.start(0);          // 0 = an ephemeral port; returns the port
 *     stub.useAsProxy();      // sets http.proxyHost/http.proxyPort, restored by stop()
 *     ...
 *     stub.stop();
 * setUnavailable(host, true) makes one host answer 503, to drive the app's fallbacks.
 *
 * Run by hand or from the start command (JDK 17, no other dependency):
 *     java stubs/stubs/WebServicesStub.java [PORT] [--data DIR] [--port-file FILE] [--verbose]
 * It prints "WebServicesStub listening on 127.0.0.1:PORT" and serves until killed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class WebServicesStub {

    /** A coordinate farther than this from every city has no answer. */
    public static final double MAX_DISTANCE_KM = 500;

    private static final double EARTH_RADIUS_KM = 6371.0088;

    /** One line of cities.tsv. */
    public static final class City {
        public final int id;
        public final String name, countryCode, countryName, admin1Code, admin1Name, timezone;
        public final double latitude, longitude;
        public final long population;
        final List<String> nameTokens;
        final Set<String> qualifierTokens;

        City(int id, String name, String countryCode, String countryName, String admin1Code, String admin1Name,
             double latitude, double longitude, long population, String timezone) {
            this.id = id;
            this.name = name;
            this.countryCode = countryCode;
            this.countryName = countryName;
            this.admin1Code = admin1Code;
            this.admin1Name = admin1Name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.population = population;
            this.timezone = timezone;
            this.nameTokens = tokens(name);
            Set<String> q = new HashSet<>();
            for (String s : new String[]{countryCode, countryName, admin1Code, admin1Name}) q.addAll(tokens(s));
            if ("US".equals(countryCode)) q.addAll(Arrays.asList("usa", "us"));
            if ("GB".equals(countryCode)) q.addAll(Arrays.asList("uk", "england", "britain"));
            this.qualifierTokens = q;
        }
    }

    private final Path dataDir;
    private final List<City> cities;
    private final Set<String> unavailableHosts = ConcurrentHashMap.newKeySet();
    private volatile boolean verbose;
    private HttpServer server;
    private ExecutorService executor;
    private String savedProxyHost, savedProxyPort;
    private boolean proxySet;

    /** Reads the city list from tools/static-db, found from the system property "stubs.data" or above the working directory. */
    public WebServicesStub() throws IOException {
        this(findDataDir());
    }

    public WebServicesStub(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.cities = Collections.unmodifiableList(readCities(dataDir));
    }

    public List<City> cities() {
        return cities;
    }

    public Path dataDir() {
        return dataDir;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** Makes requests for this host (e.g. "api.geonames.org") answer 503 while true. */
    public void setUnavailable(String host, boolean unavailable) {
        if (unavailable) unavailableHosts.add(host.toLowerCase(Locale.ROOT));
        else unavailableHosts.remove(host.toLowerCase(Locale.ROOT));
    }

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started on port " + getPort());
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        ExecutorService e = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "WebServicesStub");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(e);
        s.createContext("/", this::handle);
        s.start();
        server = s;
        executor = e;
        return getPort();
    }

    public synchronized int getPort() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }

    /** Points this JVM's plain-http traffic at the stub (http.proxyHost/http.proxyPort); stop() restores the old values. */
    public synchronized void useAsProxy() {
        if (!proxySet) {
            savedProxyHost = System.getProperty("http.proxyHost");
            savedProxyPort = System.getProperty("http.proxyPort");
            proxySet = true;
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(getPort()));
    }

    public synchronized void stop() {
        if (proxySet) {
            restore("http.proxyHost", savedProxyHost);
            restore("http.proxyPort", savedProxyPort);
            proxySet = false;
        }
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = null;
            executor = null;
        }
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply {
        final int status;
        final Object json;

        Reply(int status, Object json) {
            this.status = status;
            this.json = json;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String host = "";
        try {
            URI uri = exchange.getRequestURI();
            host = uri.getHost();
            if (host == null) {
                String h = exchange.getRequestHeaders().getFirst("Host");
                host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            }
            host = host.toLowerCase(Locale.ROOT);
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                reply = new Reply(405, obj("error", "method " + method + " not supported by this stand-in (plain http GET only)"));
            } else if (unavailableHosts.contains(host)) {
                reply = new Reply(503, obj("error", host + " is set unavailable"));
            } else {
                reply = route(host, uri.getPath() == null ? "" : uri.getPath(), parseQuery(uri.getRawQuery()));
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, obj("error", String.valueOf(e)));
        }
        byte[] body = toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        if (verbose) {
            System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status
                    + " " + (body.length > 300 ? new String(body, 0, 300, StandardCharsets.UTF_8) + "..." : new String(body, StandardCharsets.UTF_8)));
        }
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(body);
        }
    }

    private Reply route(String host, String path, Map<String, List<String>> q) {
        switch (host) {
            case "api.geonames.org":
                switch (path) {
                    case "/timezoneJSON": return ok(geonamesTimezone(q));
                    case "/findNearbyPlaceNameJSON": return ok(geonamesFindNearby(q));
                    case "/searchJSON": return ok(geonamesSearch(q));
                    default: return notFound(host, path);
                }
            case "dev.virtualearth.net":
                return path.equals("/REST/v1/Locations") ? bingLocations(q) : notFound(host, path);
            case "zone-server.example":
                return path.equals("/app_server/get_zone.php") ? ok(getZone(q)) : notFound(host, path);
            case "geocode.example":
                return path.equals("/app_server/geoname.php") ? ok(appGeoname(q)) : notFound(host, path);
            default:
                return notFound(host, path);
        }
    }

    private static Reply ok(Object json) {
        return new Reply(200, json);
    }

    private static Reply notFound(String host, String path) {
        return new Reply(404, obj("error", "no such service in this stand-in: " + host + path));
    }

    // ---------------------------------------------------------------- GeoNames

    private static Map<String, Object> geonamesStatus(int value, String message) {
        return obj("status", obj("message", message, "value", value));
    }

    private static Map<String, Object> needUsername(Map<String, List<String>> q) {
        // Any non-empty username is accepted here; GeoNames itself also rejects names that are not
        // registered or not enabled for its web services.
        String user = first(q, "username");
        if (user == null || user.isEmpty()) {
            return geonamesStatus(10, "Please add a username to each call in order for geonames to be able to identify the calling application and count the credits usage.");
        }
        return null;
    }

    /** GeoNames timezone: the zone, country and offsets of the nearest city; status 15 when none is near. */
    private Map<String, Object> geonamesTimezone(Map<String, List<String>> q) {
        Map<String, Object> err = needUsername(q);
        if (err != null) return err;
        double[] ll = coords(q, "lat", "lng");
        if (ll == null) return geonamesStatus(14, "invalid lat/lng");
        // The zone is that of the nearest listed city within MAX_DISTANCE_KM, so a point near a
        // zone border can get the neighbouring zone, while GeoNames answers with the zone of the
        // point itself.
        City c = nearest(ll[0], ll[1], MAX_DISTANCE_KM);
        if (c == null) return geonamesStatus(15, "no timezone information found for lat/lng");
        ZoneRules rules = ZoneId.of(c.timezone).getRules();
        int year = Year.now(ZoneOffset.UTC).getValue();
        Instant now = Instant.now();
        // GeoNames also sends sunrise and sunset in this answer; this map has neither.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("countryCode", c.countryCode);
        m.put("countryName", c.countryName);
        m.put("lat", ll[0]);
        m.put("lng", ll[1]);
        m.put("timezoneId", c.timezone);
        m.put("gmtOffset", hours(rules.getOffset(LocalDateTime.of(year, 1, 1, 0, 0).toInstant(ZoneOffset.UTC))));
        m.put("dstOffset", hours(rules.getOffset(LocalDateTime.of(year, 7, 1, 0, 0).toInstant(ZoneOffset.UTC))));
        m.put("rawOffset", hours(rules.getStandardOffset(now)));
        m.put("time", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(now.atZone(ZoneId.of(c.timezone))));
        return m;
    }

    /** GeoNames findNearbyPlaceName: cities within radius km (at most MAX_DISTANCE_KM), nearest first. */
    private Map<String, Object> geonamesFindNearby(Map<String, List<String>> q) {
        Map<String, Object> err = needUsername(q);
        if (err != null) return err;
        double[] ll = coords(q, "lat", "lng");
        if (ll == null) return geonamesStatus(14, "invalid lat/lng");
        double radius = Math.min(MAX_DISTANCE_KM, parseDouble(first(q, "radius"), MAX_DISTANCE_KM));
        int maxRows = (int) Math.max(1, parseDouble(first(q, "maxRows"), 10));
        long minPopulation = minPopulation(first(q, "cities"));
        List<Object[]> hits = new ArrayList<>();
        // Only the cities in cities.tsv are candidates, unlike GeoNames, which searches its whole
        // gazetteer of populated places.
        for (City c : cities) {
            if (c.population < minPopulation) continue;
            double d = distanceKm(ll[0], ll[1], c.latitude, c.longitude);
            if (d <= radius) hits.add(new Object[]{c, d});
        }
        hits.sort(Comparator.comparingDouble(h -> (Double) h[1]));
        List<Object> out = new ArrayList<>();
        for (Object[] h : hits.subList(0, Math.min(maxRows, hits.size()))) {
            Map<String, Object> g = geoname((City) h[0]);
            g.put("distance", String.format(Locale.ROOT, "%.5f", (Double) h[1]));
            out.add(g);
        }
        return obj("geonames", out);
    }

    private static long minPopulation(String cities) {
        if (cities == null) return 0;
        switch (cities) {
            case "cities500": return 500;
            case "cities1000": return 1000;
            case "cities5000": return 5000;
            case "cities15000": return 15000;
            default: return 0;
        }
    }

    /** GeoNames search: cities whose name matches, most populous first. */
    private Map<String, Object> geonamesSearch(Map<String, List<String>> q) {
        Map<String, Object> err = needUsername(q);
        if (err != null) return err;
        String text = first(q, "q"), name = first(q, "name"), equals = first(q, "name_equals"), prefix = first(q, "name_startsWith");
        if (isBlank(text) && isBlank(name) && isBlank(equals) && isBlank(prefix)) {
            return geonamesStatus(14, "invalid parameter: q, name, name_equals or name_startsWith is required");
        }
        List<String> featureClasses = q.getOrDefault("featureClass", Collections.emptyList());
        List<String> countries = q.getOrDefault("country", Collections.emptyList());
        List<City> found = new ArrayList<>();
        // Only populated places (class P) are held. A featureClass list without P therefore gives
        // no results here, where GeoNames would return places of those other classes.
        if (featureClasses.isEmpty() || featureClasses.contains("P")) {
            for (City c : cities) {
                if (!countries.isEmpty() && !countries.contains(c.countryCode)) continue;
                // GeoNames' full-text q matches words in any order across names and alternate
                // names. Here, a match needs the words to start with the city's own name, followed
                // only by words naming its admin area or country, as matchesQuery describes.
                boolean match = (isBlank(text) || matchesQuery(c, text))
                        && (isBlank(name) || matchesQuery(c, name))
                        && (isBlank(equals) || fold(c.name).equals(fold(equals)))
                        && (isBlank(prefix) || fold(c.name).startsWith(fold(prefix)));
                if (match) found.add(c);
            }
        }
        found.sort(Comparator.comparingLong((City c) -> -c.population));
        int startRow = (int) Math.max(0, parseDouble(first(q, "startRow"), 0));
        int maxRows = (int) Math.max(1, Math.min(1000, parseDouble(first(q, "maxRows"), 100)));
        List<Object> out = new ArrayList<>();
        for (int i = startRow; i < found.size() && out.size() < maxRows; i++) out.add(geoname(found.get(i)));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("totalResultsCount", found.size());
        m.put("geonames", out);
        return m;
    }

    /** A GeoNames place, style MEDIUM: lat and lng are strings, as GeoNames sends them. */
    private static Map<String, Object> geoname(City c) {
        Map<String, Object> g = new LinkedHashMap<>();
        if (!c.admin1Code.isEmpty()) g.put("adminCode1", c.admin1Code);
        g.put("lng", Double.toString(c.longitude));
        g.put("geonameId", c.id);
        g.put("toponymName", c.name);
        g.put("fcl", "P");
        g.put("population", c.population);
        g.put("countryCode", c.countryCode);
        g.put("name", c.name);
        g.put("fclName", "city, village,...");
        g.put("countryName", c.countryName);
        g.put("fcodeName", "populated place");
        g.put("adminName1", c.admin1Name);
        g.put("lat", Double.toString(c.latitude));
        // Every place gets the code PPL and the fcodeName "populated place". GeoNames gives finer
        // codes, such as PPLC for a capital or PPLA for an admin seat, each with its own
        // fcodeName.
        g.put("fcode", "PPL");
        return g;
    }

    // ---------------------------------------------------------------- Bing Maps Locations

    private Reply bingLocations(Map<String, List<String>> q) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("brandLogoUri", "http://dev.virtualearth.net/Branding/logo_powered_by.png");
        m.put("copyright", "Local stand-in for tests; data from tools/static-db.");
        // Any non-blank key counts as valid here; Bing Maps checks the key against an account and
        // answers 401 for a wrong key as well as a missing one.
        if (isBlank(first(q, "key"))) {
            m.put("authenticationResultCode", "InvalidCredentials");
            m.put("errorDetails", Collections.singletonList("Access was denied. You may have entered your credentials incorrectly, or you might not have access to the requested resource or operation."));
            m.put("resourceSets", Collections.emptyList());
            m.put("statusCode", 401);
            m.put("statusDescription", "Unauthorized");
            m.put("traceId", "stub");
            return new Reply(401, m);
        }
        String query = first(q, "query");
        if (isBlank(query)) query = first(q, "q");
        if (isBlank(query)) {
            m.put("authenticationResultCode", "ValidCredentials");
            m.put("errorDetails", Arrays.asList("One or more parameters are not valid.", "query: This parameter is missing or invalid."));
            m.put("resourceSets", Collections.emptyList());
            m.put("statusCode", 400);
            m.put("statusDescription", "Bad Request");
            m.put("traceId", "stub");
            return new Reply(400, m);
        }
        int maxResults = (int) Math.max(1, Math.min(20, parseDouble(first(q, "maxResults"), 5)));
        boolean iso2 = q.getOrDefault("incl", Collections.emptyList()).stream().anyMatch(s -> s.contains("ciso2"));
        // Only city names are found, through the same search() the other services use, while Bing
        // also resolves addresses, postcodes and landmarks.
        List<City> found = search(query);
        List<Object> resources = new ArrayList<>();
        for (City c : found.subList(0, Math.min(maxResults, found.size()))) {
            String admin = !c.admin1Code.isEmpty() ? c.admin1Code : c.admin1Name;
            String formatted = c.name + (admin.isEmpty() || admin.equals(c.name) ? "" : ", " + admin)
                    + (c.countryName.equals(c.name) ? "" : ", " + c.countryName);
            Map<String, Object> address = new LinkedHashMap<>();
            if (!admin.isEmpty()) address.put("adminDistrict", admin);
            address.put("countryRegion", c.countryName);
            address.put("formattedAddress", formatted);
            address.put("locality", c.name);
            if (iso2) address.put("countryRegionIso2", c.countryCode);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("__type", "Location:http://schemas.microsoft.com/search/local/ws/rest/v1");
            // A fixed box of 0.1 degrees each way around the city; Bing sizes the box to the place
            // it found, so a large city gets a larger box.
            double pad = 0.1;
            r.put("bbox", Arrays.asList(round6(c.latitude - pad), round6(c.longitude - pad), round6(c.latitude + pad), round6(c.longitude + pad)));
            r.put("name", formatted);
            r.put("point", obj("type", "Point", "coordinates", Arrays.asList(c.latitude, c.longitude)));
            r.put("address", address);
            // The confidence, the match code and the Rooftop calculation method are the same for
            // every result here; Bing sets them per result, from how well and how exactly the
            // query matched.
            r.put("confidence", "High");
            r.put("entityType", "PopulatedPlace");
            r.put("geocodePoints", Collections.singletonList(obj("type", "Point",
                    "coordinates", Arrays.asList(c.latitude, c.longitude),
                    "calculationMethod", "Rooftop", "usageTypes", Collections.singletonList("Display"))));
            r.put("matchCodes", Collections.singletonList("Good"));
            resources.add(r);
        }
        m.put("authenticationResultCode", "ValidCredentials");
        m.put("resourceSets", Collections.singletonList(obj("estimatedTotal", resources.size(), "resources", resources)));
        m.put("statusCode", 200);
        m.put("statusDescription", "OK");
        m.put("traceId", "stub");
        return new Reply(200, m);
    }

    // ---------------------------------------------------------------- the app's own servers

    /** get_zone.php: {"tz": zone} of the nearest city, or {"error": ...}. */
    private Map<String, Object> getZone(Map<String, List<String>> q) {
        double[] ll = coords(q, "lat", "lon");
        if (ll == null) return obj("error", "invalid lat/lon");
        City c = nearest(ll[0], ll[1], MAX_DISTANCE_KM);
        if (c == null) return obj("error", "no time zone found for " + ll[0] + "," + ll[1]);
        return obj("tz", c.timezone);
    }

    /** geoname.php: {"results": [{latitude, longitude, locality, countryCode, countryName, adminArea}]}. */
    private Map<String, Object> appGeoname(Map<String, List<String>> q) {
        String text = first(q, "q");
        int maxRows = (int) Math.max(1, Math.min(100, parseDouble(first(q, "maxRows"), 10)));
        List<Object> out = new ArrayList<>();
        if (!isBlank(text)) {
            List<City> found = search(text);
            for (City c : found.subList(0, Math.min(maxRows, found.size()))) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("latitude", c.latitude);
                r.put("longitude", c.longitude);
                r.put("locality", c.name);
                r.put("countryCode", c.countryCode);
                r.put("countryName", c.countryName);
                r.put("adminArea", c.admin1Name);
                out.add(r);
            }
        }
        return obj("results", out);
    }

    // ---------------------------------------------------------------- the work

    /** The nearest city within maxKm, or null. */
    public City nearest(double lat, double lng, double maxKm) {
        City best = null;
        double bestD = Double.MAX_VALUE;
        for (City c : cities) {
            double d = distanceKm(lat, lng, c.latitude, c.longitude);
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        return bestD <= maxKm ? best : null;
    }

    /** Cities matching a free-text query, most populous first. */
    public List<City> search(String query) {
        List<City> found = new ArrayList<>();
        for (City c : cities) if (matchesQuery(c, query)) found.add(c);
        found.sort(Comparator.comparingLong((City c) -> -c.population));
        return found;
    }

    /**
     * The query's words begin with the city's name (accents, case and punctuation ignored; a
     * trailing "City" may be left out), and any words after it name the city's admin area or
     * country: "Paris", "paris france", "Springfield, IL", "Sao Paulo Brazil", "Mexico".
     */
    static boolean matchesQuery(City c, String query) {
        List<String> q = tokens(query);
        if (q.isEmpty()) return false;
        List<List<String>> forms = new ArrayList<>();
        forms.add(c.nameTokens);
        int n = c.nameTokens.size();
        if (n > 1 && c.nameTokens.get(n - 1).equals("city")) forms.add(c.nameTokens.subList(0, n - 1));
        for (List<String> form : forms) {
            if (q.size() < form.size() || !q.subList(0, form.size()).equals(form)) continue;
            if (c.qualifierTokens.containsAll(q.subList(form.size(), q.size()))) return true;
        }
        return false;
    }

    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static String fold(String s) {
        String d = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return d.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    static List<String> tokens(String s) {
        String f = fold(s);
        return f.isEmpty() ? Collections.emptyList() : Arrays.asList(f.split(" "));
    }

    // ---------------------------------------------------------------- data

    static Path findDataDir() throws IOException {
        String prop = System.getProperty("stubs.data");
        if (prop != null) return Paths.get(prop);
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            Path d = p.resolve("tools").resolve("static-db");
            if (Files.isRegularFile(d.resolve("cities.tsv"))) return d;
        }
        throw new IOException("tools/static-db/cities.tsv not found above " + Paths.get("").toAbsolutePath()
                + "; pass the folder or set -Dstubs.data");
    }

    private static List<City> readCities(Path dir) throws IOException {
        Map<String, String> countries = new HashMap<>();
        for (Map<String, String> r : readTsv(dir.resolve("countries.tsv"))) countries.put(r.get("code"), r.get("name"));
        List<City> out = new ArrayList<>();
        int id = 1;
        for (Map<String, String> r : readTsv(dir.resolve("cities.tsv"))) {
            String cc = r.get("country_code");
            String country = countries.get(cc);
            if (country == null) throw new IOException("cities.tsv: unknown country " + cc);
            out.add(new City(id++, r.get("name"), cc, country, r.get("admin1_code"), r.get("admin1_name"),
                    Double.parseDouble(r.get("latitude")), Double.parseDouble(r.get("longitude")),
                    Long.parseLong(r.get("population")), r.get("timezone")));
        }
        return out;
    }

    private static List<Map<String, String>> readTsv(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        if (lines.isEmpty()) throw new IOException(file + " is empty");
        String[] header = lines.get(0).split("\t", -1);
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {
            if (lines.get(i).isEmpty()) continue;
            String[] f = lines.get(i).split("\t", -1);
            if (f.length != header.length) throw new IOException(file + " line " + (i + 1) + ": " + f.length + " fields, expected " + header.length);
            Map<String, String> row = new HashMap<>();
            for (int j = 0; j < header.length; j++) row.put(header[j], f[j]);
            rows.add(row);
        }
        return rows;
    }

    // ---------------------------------------------------------------- small helpers

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static double parseDouble(String s, double dflt) {
        if (s == null) return dflt;
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : dflt;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static double[] coords(Map<String, List<String>> q, String latKey, String lngKey) {
        double lat = parseDouble(first(q, latKey), Double.NaN), lng = parseDouble(first(q, lngKey), Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng) || lat < -90 || lat > 90 || lng < -180 || lng > 180) return null;
        return new double[]{lat, lng};
    }

    private static double round6(double d) {
        return Math.round(d * 1e6) / 1e6;
    }

    private static Number hours(ZoneOffset offset) {
        int s = offset.getTotalSeconds();
        return s % 3600 == 0 ? (Number) (long) (s / 3600) : (Number) (s / 3600.0);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String toJson(Object v) {
        StringBuilder b = new StringBuilder();
        writeJson(b, v);
        return b.toString();
    }

    private static void writeJson(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof String) {
            String s = (String) v;
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                        else b.append(ch);
                }
            }
            b.append('"');
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (!Double.isFinite(d)) b.append("null");
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) b.append((long) d);
            else b.append(d);
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map) {
            b.append('{');
            boolean firstEntry = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!firstEntry) b.append(',');
                firstEntry = false;
                writeJson(b, String.valueOf(e.getKey()));
                b.append(':');
                writeJson(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            boolean firstItem = true;
            for (Object o : (List<?>) v) {
                if (!firstItem) b.append(',');
                firstItem = false;
                writeJson(b, o);
            }
            b.append(']');
        } else {
            writeJson(b, String.valueOf(v));
        }
    }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws Exception {
        int port = 0;
        Path data = null, portFile = null;
        boolean verbose = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data": data = Paths.get(args[++i]); break;
                case "--port-file": portFile = Paths.get(args[++i]); break;
                case "--verbose": case "-v": verbose = true; break;
                case "--help": case "-h":
                    System.out.println("usage: WebServicesStub [PORT] [--data DIR] [--port-file FILE] [--verbose]");
                    return;
                default: port = Integer.parseInt(args[i]);
            }
        }
        WebServicesStub stub = data == null ? new WebServicesStub() : new WebServicesStub(data);
        stub.setVerbose(verbose);
        int bound = stub.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        if (portFile != null) {
            try {
                Files.writeString(portFile, bound + "\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.out.println("WebServicesStub listening on 127.0.0.1:" + bound + " (" + stub.cities().size()
                + " cities from " + stub.dataDir() + "); use it as the http proxy");
        System.out.flush();
        Thread.currentThread().join();
    }
}
