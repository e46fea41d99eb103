/*
 * Stand-in online server (part of stubs/standin): the CLD record answers (transport A), computed
 * from the request over the data set: address, intersection and city search, points of interest
 * by category, name or box (along the route when one is given), fuel prices, traffic, weather,
 * reverse lookup, route comparison, send-location URLs, hotels, provider and purchase options,
 * network position, and the portal account calls (Accounts). Record 0 of every answer is the
 * status record.
 */
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Queries {

    private final Area area;
    private final Router router;
    private final Accounts accounts;
    private final String baseUrl;
    /** Test switch: at most this many records a page, whatever the request asks (0 = as asked). */
    int pageCap;

    Queries(Area area, Router router, Accounts accounts, String baseUrl) {
        this.area = area;
        this.router = router;
        this.accounts = accounts;
        this.baseUrl = baseUrl;
    }

    static final String[] ACTIVITIES = {
        "address", "intersection", "poi", "gasPrices", "traffic", "trafficprobe", "getWeather",
        "statefromlatlon", "cityCenter", "addrinterfromlonlat", "routeCompare", "sensisFriendFinder",
        "hotels", "hotelinfo", "localsearch", "subInfo", "purchaseOptions", "mlm", "mlmPermission",
        "establishAccount", "getLocationLabels", "getLocation", "updateLocation", "deleteLocation"
    };

    /** The activity a CLD request names: activityType, or "type" when it holds an activity name. */
    static String activityOf(Map<String, Object> req) {
        String a = Accounts.str(req, "activityType");
        if (a != null) {
            return a;
        }
        String t = Accounts.str(req, "type");
        for (String known : ACTIVITIES) {
            if (known.equals(t)) {
                return t;
            }
        }
        return null;
    }

    List<Map<String, Object>> answer(List<Map<String, Object>> request) {
        Map<String, Object> head = request.isEmpty() ? new LinkedHashMap<>() : request.get(0);
        Map<String, Object> req = request.size() > 1 ? request.get(1) : new LinkedHashMap<>();
        String activity = activityOf(req);
        boolean typeIsActivity = Accounts.str(req, "activityType") == null;
        List<Map<String, Object>> results = new ArrayList<>();
        String activityStatus = "0";
        String queryStatus = "resultsFollow";
        if (activity == null) {
            activityStatus = "10";
            queryStatus = "noResults";
        } else {
            switch (activity) {
                case "establishAccount":
                case "getLocationLabels":
                case "getLocation":
                case "updateLocation":
                case "deleteLocation": {
                    List<Map<String, Object>> acc = accounts.handle(activity, req);
                    activityStatus = (String) acc.get(0).get("activityStatus");
                    results.addAll(acc.subList(1, acc.size()));
                    break;
                }
                case "address":
                    // A state alone does not place a street: ask for the city or postcode.
                    if (Accounts.str(req, "state") != null && Accounts.str(req, "city") == null && Accounts.str(req, "zip") == null) {
                        queryStatus = "needMoreInfo";
                        break;
                    }
                    addressSearch(req, results);
                    break;
                case "intersection":
                    intersection(req, results);
                    break;
                case "cityCenter":
                    cityCenter(req, results);
                    break;
                case "poi":
                case "localsearch":
                    queryStatus = poi(req, typeIsActivity, results);
                    break;
                case "gasPrices":
                    queryStatus = gasPrices(req, results);
                    break;
                case "traffic":
                    traffic(req, results);
                    break;
                case "trafficprobe":
                    results.add(Accounts.rec("status", "0", "nextupdate", "300"));
                    break;
                case "getWeather":
                    activityStatus = weather(req, results);
                    break;
                case "statefromlatlon":
                    results.add(Accounts.rec("state", Area.STATE, "country", Area.COUNTRY));
                    break;
                case "addrinterfromlonlat":
                    reverse(req, results);
                    break;
                case "routeCompare":
                    routeCompare(req, results);
                    break;
                case "sensisFriendFinder":
                    results.add(Accounts.rec("url", friendUrl(req)));
                    break;
                case "hotels":
                    hotels(req, results, head);
                    break;
                case "hotelinfo":
                    hotelInfo(req, results);
                    break;
                case "subInfo":
                    subInfo(results);
                    break;
                case "purchaseOptions":
                    results.add(Accounts.rec("productId", SubscriptionDesk.PRODUCT_ID, "shortName", "12 months",
                        "description", "Navigation, traffic and fuel prices for 12 months", "url", baseUrl + "/obn/purchase/" + SubscriptionDesk.PRODUCT_ID));
                    results.add(Accounts.rec("productId", "NAVPLUS-1M", "shortName", "1 month",
                        "description", "Navigation, traffic and fuel prices for one month", "url", baseUrl + "/obn/purchase/NAVPLUS-1M"));
                    break;
                case "mlm": {
                    double[] c = { area.centerLat(), area.centerLon() };
                    results.add(Accounts.rec("dlat", String.valueOf(Area.semi(c[0])), "dlon", String.valueOf(Area.semi(c[1])),
                        "radius", "150", "radius_semi", "100"));
                    break;
                }
                case "mlmPermission":
                default:
                    break;
            }
        }
        if (results.isEmpty() && "resultsFollow".equals(queryStatus)) {
            queryStatus = "noResults";
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("version", head.containsKey("version") ? head.get("version") : "1");
        status.put("recordNum", String.valueOf(results.size()));
        status.put("contentType", "escape-simple");
        status.put("transactionStatus", "0");
        status.put("activityStatus", activityStatus);
        status.put("queryStatusStr", queryStatus);
        if ("hotels".equals(activity)) {
            status.put("metaRecord", "1");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        out.add(status);
        out.addAll(results);
        return out;
    }

    // ---------------------------------------------------------------- places

    private Map<String, Object> placeRecord(Area.Place p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", p.name);
        m.put("number", String.valueOf(p.number));
        m.put("street", p.street.name);
        m.put("city", Area.CITY);
        m.put("state", Area.STATE);
        m.put("zip", Area.ZIP);
        m.put("country", Area.COUNTRY);
        m.put("phone", p.phone);
        m.put("phoneDisplay", Area.displayPhone(p.phone));
        m.put("dlat", String.valueOf(Area.semi(p.lat)));
        m.put("dlon", String.valueOf(Area.semi(p.lon)));
        m.put("type", p.categories.get(0));
        if (p.categories.size() > 1) {
            m.put("subtype", p.categories.get(p.categories.size() - 1));
        }
        if (p.description != null) { // suppProp.text:0.value, read by unnamed.Place and locationui.TextPropertyMenuCommand
            m.put("suppProp", Collections.singletonMap("text", Collections.singletonList(Collections.singletonMap("value", p.description))));
        }
        return m;
    }

    private static Map<String, Object> addressRecord(String name, String number, Area.Street s, double lat, double lon) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        if (number != null) {
            m.put("number", number);
        }
        if (s != null) {
            m.put("street", s.name);
        }
        m.put("city", Area.CITY);
        m.put("state", Area.STATE);
        m.put("zip", Area.ZIP);
        m.put("country", Area.COUNTRY);
        m.put("dlat", String.valueOf(Area.semi(lat)));
        m.put("dlon", String.valueOf(Area.semi(lon)));
        return m;
    }

    /** True when the request's city/state/zip/country (those given) fit the data area. */
    private static boolean inArea(Map<String, Object> req) {
        String city = Accounts.str(req, "city");
        String state = Accounts.str(req, "state");
        String zip = Accounts.str(req, "zip");
        String country = Accounts.str(req, "country");
        return (city == null || Area.CITY.toLowerCase(Locale.ROOT).startsWith(city.trim().toLowerCase(Locale.ROOT)))
            && (state == null || state.trim().equalsIgnoreCase(Area.STATE) || state.trim().equalsIgnoreCase("South Australia"))
            && (zip == null || zip.trim().equals(Area.ZIP))
            && (country == null || country.trim().equalsIgnoreCase(Area.COUNTRY) || country.trim().equalsIgnoreCase("Australia")
                || country.trim().equalsIgnoreCase("AUS"));
    }

    private void addressSearch(Map<String, Object> req, List<Map<String, Object>> out) {
        String number = Accounts.str(req, "number");
        String street = Accounts.str(req, "street");
        String address = Accounts.str(req, "address");
        if (address != null) {
            String a = address.split(",")[0].trim();
            int i = 0;
            while (i < a.length() && Character.isDigit(a.charAt(i))) {
                i++;
            }
            number = i > 0 ? a.substring(0, i) : null;
            street = a.substring(i).trim();
        }
        if (!inArea(req)) {
            return;
        }
        int max = Accounts.intOr(Accounts.str(req, "maxRecordNum"), 25);
        if (street == null || street.isEmpty()) {
            if (!"true".equals(Accounts.str(req, "nocityzip"))) {
                out.add(addressRecord(Area.CITY, null, null, area.centerLat(), area.centerLon()));
            }
            return;
        }
        for (Area.Street s : area.matchStreets(street)) {
            if (out.size() >= max) {
                break;
            }
            if (number != null && !number.isEmpty()) {
                int n = Accounts.intOr(number, s.firstNumber);
                if (n < s.firstNumber || n > s.lastNumber) {
                    continue;
                }
                double[] p = area.position(s, n);
                out.add(addressRecord(n + " " + s.name, String.valueOf(n), s, p[0], p[1]));
            } else {
                double[] p = Area.pointAlong(s, s.length() / 2);
                out.add(addressRecord(s.name, null, s, p[0], p[1]));
            }
        }
    }

    private void intersection(Map<String, Object> req, List<Map<String, Object>> out) {
        if (!inArea(req)) {
            return;
        }
        List<Area.Street> a = area.matchStreets(String.valueOf(Accounts.str(req, "streetName1")));
        List<Area.Street> b = area.matchStreets(String.valueOf(Accounts.str(req, "streetName2")));
        for (Area.Street s1 : a) {
            for (Area.Street s2 : b) {
                if (s1 == s2) {
                    continue;
                }
                for (int i = 0; i < s1.lat.length; i++) {
                    for (int j = 0; j < s2.lat.length; j++) {
                        if (s1.lat[i] == s2.lat[j] && s1.lon[i] == s2.lon[j]) {
                            Map<String, Object> m = addressRecord(s1.name + " & " + s2.name, null, null, s1.lat[i], s1.lon[i]);
                            // the street line unnamed.PostalAddress.parseAddress reads for an intersection
                            m.put("streetName1", s1.name);
                            m.put("streetName2", s2.name);
                            out.add(m);
                        }
                    }
                }
            }
        }
    }

    private void cityCenter(Map<String, Object> req, List<Map<String, Object>> out) {
        String city = Accounts.str(req, "city");
        if (city == null || city.trim().isEmpty() || !inArea(req)) {
            return;
        }
        Map<String, Object> m = addressRecord(Area.CITY, null, null, area.centerLat(), area.centerLon());
        m.put("olat", m.get("dlat"));
        m.put("olon", m.get("dlon"));
        out.add(m);
    }

    private double[] origin(Map<String, Object> req) {
        Double lat = Area.deg(Accounts.str(req, "olat"));
        Double lon = Area.deg(Accounts.str(req, "olon"));
        if (lat == null || lon == null) {
            return new double[] { area.centerLat(), area.centerLon() };
        }
        return new double[] { lat, lon };
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) {
            for (String t : s.split("[|,;]")) {
                if (!t.trim().isEmpty()) {
                    out.add(t.trim());
                }
            }
        }
        return out;
    }

    /** Pages a distance-sorted list into out; returns the query status. */
    private String page(List<Map<String, Object>> all, Map<String, Object> req, List<Map<String, Object>> out) {
        int start = Math.max(1, Accounts.intOr(Accounts.str(req, "startRecordNum"), 1));
        int max = Math.max(1, Accounts.intOr(Accounts.str(req, "maxRecordNum"), 25));
        if (pageCap > 0) {
            max = Math.min(max, pageCap);
        }
        for (int i = start - 1; i < all.size() && i < start - 1 + max; i++) {
            out.add(all.get(i));
        }
        if (out.isEmpty()) {
            return "noResults";
        }
        return start - 1 + max < all.size() ? "resultsOverflow" : "resultsFollow";
    }

    private String poi(Map<String, Object> req, boolean typeIsActivity, List<Map<String, Object>> out) {
        List<String> wanted = split(Accounts.str(req, "poiCategoryList"));
        if (!typeIsActivity) {
            wanted.addAll(split(Accounts.str(req, "type")));
        }
        wanted.addAll(split(Accounts.str(req, "subtype")));
        String name = Accounts.str(req, "name");
        Double minLat = Area.deg(Accounts.str(req, "minlat"));
        Double minLon = Area.deg(Accounts.str(req, "minlong"));
        Double maxLat = Area.deg(Accounts.str(req, "maxlat"));
        Double maxLon = Area.deg(Accounts.str(req, "maxlong"));
        double[] o = origin(req);
        if (minLat != null && maxLat != null && minLon != null && maxLon != null) {
            o = new double[] { (minLat + maxLat) / 2, (minLon + maxLon) / 2 };
        }
        Area.Street route = routeLine(Accounts.str(req, "route"));
        Map<Area.Place, Double> alongRoute = new HashMap<>();
        List<Area.Place> hits = new ArrayList<>();
        for (Area.Place p : area.places) {
            if (route != null) {
                double along = alongRoute(route, p.lat, p.lon);
                if (along < 0) {
                    continue;
                }
                alongRoute.put(p, along);
            }
            if (minLat != null && maxLat != null && minLon != null && maxLon != null
                && (p.lat < minLat || p.lat > maxLat || p.lon < minLon || p.lon > maxLon)) {
                continue;
            }
            if (!area.inCategory(p, wanted)) {
                continue;
            }
            if (name != null && !name.trim().isEmpty()) {
                String n = name.trim().toLowerCase(Locale.ROOT);
                List<String> asWords = new ArrayList<>();
                asWords.add(n);
                if (!p.name.toLowerCase(Locale.ROOT).contains(n) && !area.inCategory(p, asWords)) {
                    continue;
                }
            }
            hits.add(p);
        }
        if (route != null) {
            hits.sort(java.util.Comparator.comparing(alongRoute::get));
        } else {
            hits = area.byDistance(hits, o[0], o[1]);
        }
        List<Map<String, Object>> all = new ArrayList<>();
        for (Area.Place p : hits) {
            all.add(placeRecord(p));
        }
        return page(all, req, out);
    }

    /** Metres on each side of the route that a search along the route covers (less than a block here). */
    private static final double ROUTE_CORRIDOR = 150;

    /**
     * The remaining route a search runs along, as a line in driving order, from the route
     * description the program sends (nav.RouteEncoder: Base64 of int, short version, byte flags, then
     * for each node int x, int y, byte count and count points of int x, short y, short cost). Router
     * gives each leg its start (lat, lon) as the node and, as the point, the street's index, the
     * signed metres along that street and the seconds. Null when there is no usable route.
     */
    private Area.Street routeLine(String description) {
        if (description == null || description.isEmpty()) {
            return null;
        }
        List<double[]> line = new ArrayList<>();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(description)));
            in.readInt();
            in.readShort();
            in.readByte();
            while (in.available() > 0) {
                double lat = Area.degrees(in.readInt());
                double lon = Area.degrees(in.readInt());
                int count = in.readUnsignedByte();
                for (int i = 0; i < count; i++) {
                    int street = in.readInt();
                    int metres = in.readShort();
                    in.readShort();
                    if (street < 0 || street >= area.streets.size()) {
                        continue;
                    }
                    Area.Street s = area.streets.get(street);
                    double from = Area.nearestOn(s, lat, lon)[0];
                    double to = from + metres;
                    line.add(Area.pointAlong(s, from));
                    for (int k = 0; k < s.along.length; k++) {
                        int v = metres >= 0 ? k : s.along.length - 1 - k;
                        if (Math.min(from, to) < s.along[v] && s.along[v] < Math.max(from, to)) {
                            line.add(new double[] { s.lat[v], s.lon[v] });
                        }
                    }
                    line.add(Area.pointAlong(s, to));
                    // a further point of the same node starts where this one ends
                    lat = line.get(line.size() - 1)[0];
                    lon = line.get(line.size() - 1)[1];
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        return line.size() > 1 ? Area.line(line) : null;
    }

    /** Metres along the route to the point nearest to a position, or -1 when it lies outside the corridor. */
    private static double alongRoute(Area.Street route, double lat, double lon) {
        double[] q = Area.nearestOn(route, lat, lon);
        return q[1] <= ROUTE_CORRIDOR ? q[0] : -1;
    }

    private String gasPrices(Map<String, Object> req, List<Map<String, Object>> out) {
        // the program's fuel code, 1..6: prices[code - 1]
        int category = Accounts.intOr(Accounts.str(req, "categoryIndex"), 1) - 1;
        double[] o = origin(req);
        List<Area.Fuel> stations = new ArrayList<>();
        for (Area.Fuel f : area.fuel) {
            if (category >= 0 && category < f.prices.length && !f.prices[category].equals("-")) {
                stations.add(f);
            }
        }
        stations.sort(new java.util.Comparator<Area.Fuel>() {
            public int compare(Area.Fuel a, Area.Fuel b) {
                return Double.compare(Area.metres(o[0], o[1], a.place.lat, a.place.lon), Area.metres(o[0], o[1], b.place.lat, b.place.lon));
            }
        });
        List<Map<String, Object>> all = new ArrayList<>();
        for (Area.Fuel f : stations) {
            Map<String, Object> m = placeRecord(f.place);
            Map<String, Object> fuelInfo = new LinkedHashMap<>();
            fuelInfo.put("price", f.prices[category]);
            fuelInfo.put("brand", f.brand);
            fuelInfo.put("validDate", f.validDate);
            Map<String, Object> supp = new LinkedHashMap<>();
            supp.put("fuelInfo", fuelInfo);
            m.put("suppProp", supp);
            all.add(m);
        }
        return page(all, req, out);
    }

    private void traffic(Map<String, Object> req, List<Map<String, Object>> out) {
        double[] o = origin(req);
        int radius = Accounts.intOr(Accounts.str(req, "radius"), 0);
        double limit = radius > 0 ? radius * 1609.344 : 50000;
        List<Area.Incident> list = new ArrayList<>(area.incidents);
        list.sort(new java.util.Comparator<Area.Incident>() {
            public int compare(Area.Incident a, Area.Incident b) {
                return Double.compare(Area.metres(o[0], o[1], a.lat, a.lon), Area.metres(o[0], o[1], b.lat, b.lon));
            }
        });
        for (Area.Incident i : list) {
            if (Area.metres(o[0], o[1], i.lat, i.lon) > limit) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("locationName", i.locationName);
            m.put("dlat", String.valueOf(Area.semi(i.lat)));
            m.put("dlon", String.valueOf(Area.semi(i.lon)));
            m.put("iconIndex", i.iconIndex);
            m.put("severity", i.severity);
            m.put("description", i.description);
            m.put("city", Area.CITY);
            m.put("state", Area.STATE);
            out.add(m);
        }
    }

    private String weather(Map<String, Object> req, List<Map<String, Object>> out) {
        double[] o = origin(req);
        if (Area.metres(o[0], o[1], area.centerLat(), area.centerLon()) > 200000) {
            return "10";
        }
        Map<String, Object> rec = new LinkedHashMap<>();
        List<Object> forecast = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        for (String[] w : area.weather) {
            if (w[0].equals("current")) {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("iconIndex", w[1]);
                c.put("currTemp", w[2]);
                c.put("description", w[3]);
                c.put("comfort", w[4]);
                c.put("windSpeed", w[5]);
                c.put("windDir", w[6]);
                c.put("relHum", w[7]);
                c.put("summary", w[8]);
                c.put("precipProb", w[9]);
                c.put("location", Area.CITY);
                rec.put("current", c);
            } else {
                int day = Integer.parseInt(w[0]);
                Calendar d = (Calendar) cal.clone();
                d.add(Calendar.DAY_OF_MONTH, day);
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("dayOfWeek", String.valueOf(d.get(Calendar.DAY_OF_WEEK)));
                f.put("iconIndex", w[1]);
                f.put("highTemp", w[2]);
                f.put("lowTemp", w[3]);
                f.put("description", w[4]);
                f.put("summary", w[5]);
                f.put("precipProb", w[6]);
                f.put("location", Area.CITY);
                forecast.add(f);
            }
        }
        int days = Accounts.intOr(Accounts.str(req, "numDays"), 5);
        rec.put("forecast", new ArrayList<>(forecast.subList(0, Math.min(days, forecast.size()))));
        out.add(rec);
        return "0";
    }

    private void reverse(Map<String, Object> req, List<Map<String, Object>> out) {
        double[] o = origin(req);
        double[] near = area.nearestOnStreet(o[0], o[1]);
        if (near == null) {
            return;
        }
        Area.Street s = area.streets.get((int) near[0]);
        int n = Area.numberAt(s, near[1]);
        out.add(addressRecord(n + " " + s.name, String.valueOf(n), s, near[3], near[4]));
    }

    private void routeCompare(Map<String, Object> req, List<Map<String, Object>> out) {
        double[] o = origin(req);
        Double dLat = Area.deg(Accounts.str(req, "dlat"));
        Double dLon = Area.deg(Accounts.str(req, "dlon"));
        if (dLat == null || dLon == null) {
            return;
        }
        Router.Route fast = router.route(o[0], o[1], dLat, dLon, false);
        Router.Route shortest = router.route(o[0], o[1], dLat, dLon, true);
        if (fast.legs.isEmpty() || shortest.legs.isEmpty()) {
            return;
        }
        out.add(Accounts.rec("fasterRouteTime", String.valueOf(Math.round(fast.seconds)),
            "fasterRouteDist", String.valueOf(Math.round(fast.metres)),
            "shorterRouteTime", String.valueOf(Math.round(shortest.seconds)),
            "shorterRouteDist", String.valueOf(Math.round(shortest.metres))));
    }

    /** The sent locations, by link number: the program keeps an SMS to 160 characters, so the link is short. */
    private final List<String> friendQueries = new ArrayList<>();

    synchronized String friendQuery(int number) {
        return number >= 1 && number <= friendQueries.size() ? friendQueries.get(number - 1) : null;
    }

    private synchronized String friendUrl(Map<String, Object> req) {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[] { "name", "numberStreet", "number", "street", "city", "state", "zip", "olat", "olon" }) {
            String v = Accounts.str(req, k);
            if (v != null && !v.isEmpty()) {
                try {
                    sb.append(k).append('=').append(java.net.URLEncoder.encode(v, "UTF-8")).append('&');
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        sb.setLength(Math.max(0, sb.length() - 1));
        friendQueries.add(sb.toString());
        return baseUrl + "/obn/friend/" + friendQueries.size();
    }

    private void hotels(Map<String, Object> req, List<Map<String, Object>> out, Map<String, Object> head) {
        double[] o = origin(req);
        List<Area.Hotel> list = new ArrayList<>(area.hotels);
        list.sort(new java.util.Comparator<Area.Hotel>() {
            public int compare(Area.Hotel a, Area.Hotel b) {
                return Double.compare(Area.metres(o[0], o[1], a.place.lat, a.place.lon), Area.metres(o[0], o[1], b.place.lat, b.place.lon));
            }
        });
        int start = Accounts.intOr(Accounts.str(req, "cacheLocation"), 0);
        int pageSize = 20;
        int next = Math.min(list.size(), start + pageSize);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("phone", "0870100300");
        meta.put("cacheKey", "standin-hotels");
        meta.put("cacheLocation", String.valueOf(next));
        out.add(meta);
        for (int i = start; i < next; i++) {
            out.add(hotelRecord(list.get(i)));
        }
    }

    private Map<String, Object> hotelRecord(Area.Hotel h) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("hotelName", h.place.name);
        m.put("address", h.place.number + " " + h.place.street.name);
        m.put("city", Area.CITY);
        m.put("state", Area.STATE);
        m.put("postalCode", Area.ZIP);
        m.put("hotelId", h.id);
        m.put("dlat", String.valueOf(Area.semi(h.place.lat)));
        m.put("dlon", String.valueOf(Area.semi(h.place.lon)));
        m.put("rate", h.rate);
        m.put("location", h.location);
        m.put("promoStatement", h.promo);
        m.put("roomDescription", h.room);
        m.put("phone", h.place.phone);
        return m;
    }

    private void hotelInfo(Map<String, Object> req, List<Map<String, Object>> out) {
        String id = Accounts.str(req, "hotelId");
        for (Area.Hotel h : area.hotels) {
            if (h.id.equals(id)) {
                Map<String, Object> m = hotelRecord(h);
                m.put("recordNum", "1");
                m.put("amenities", h.amenities);
                m.put("rating", h.rating);
                out.add(m);
            }
        }
    }

    private static void subInfo(List<Map<String, Object>> out) {
        String[][] services = {
            // the provider ids the program's About page and splash screens look for (SubscriptionManager.isSubscribedTo)
            { "Traffic: US", "CC" },
            { "Weather", "Custom Weather" },
            { "Fuel Prices: U.S.", "standin-fuel" },
            { "Local Search", "standin-search" },
        };
        for (String[] s : services) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("serviceName", s[0]);
            List<Object> vendors = new ArrayList<>();
            vendors.add(Accounts.rec("id", s[1]));
            m.put("vendor", vendors);
            out.add(m);
        }
    }
}
