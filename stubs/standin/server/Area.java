/*
 * Stand-in online server (part of stubs/standin): the data set it answers from, read from the
 * plain text files in stubs/standin/data (streets, places, categories, fuel prices, hotels,
 * traffic, weather), plus the geometry the answers need (distances, house-number positions,
 * nearest street, the street graph the router walks). Coordinates are kept in degrees and sent in
 * semicircles (2^31 = 180 degrees), as the program uses them.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Area {

    static final String CITY = "Adelaide";
    static final String STATE = "SA";
    static final String ZIP = "5000";
    static final String COUNTRY = "AU";

    static final class Street {
        String name;
        int kind;
        int speedKmh;
        int firstNumber;
        int lastNumber;
        double[] lat;
        double[] lon;
        double[] along; // metres from the first point
        int index; // position in Area.streets: the street a route description names (Router, Queries)

        double length() {
            return along[along.length - 1];
        }
    }

    static final class Place {
        String name;
        List<String> categories = new ArrayList<>();
        int number;
        Street street;
        String phone;
        String description; // null when places.txt gives none
        double lat;
        double lon;
    }

    static final class Node {
        final int id;
        final double lat;
        final double lon;
        final List<Edge> edges = new ArrayList<>();

        Node(int id, double lat, double lon) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final class Edge {
        Node from;
        Node to;
        Street street;
        double metres;
        double seconds;
    }

    static final class Fuel {
        Place place;
        String brand;
        String validDate;
        String[] prices;
    }

    static final class Hotel {
        String id;
        Place place;
        String rate;
        String location;
        String promo;
        String room;
        String amenities;
        String rating;
    }

    static final class Incident {
        String locationName;
        double lat;
        double lon;
        String iconIndex;
        String severity;
        String description;
    }

    final List<Street> streets = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    final Map<String, List<String>> categoryWords = new LinkedHashMap<>();
    final List<Fuel> fuel = new ArrayList<>();
    final List<Hotel> hotels = new ArrayList<>();
    final List<Incident> incidents = new ArrayList<>();
    final List<String[]> weather = new ArrayList<>();
    final List<double[]> cameras = new ArrayList<>(); // {code, lat, lon}
    final List<Node> nodes = new ArrayList<>();
    private final Map<String, Node> nodeByPoint = new HashMap<>();

    double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;

    static Area load(File dir) throws IOException {
        Area a = new Area();
        for (String[] f : lines(dir, "streets.txt", 5)) {
            Street s = new Street();
            s.name = f[0];
            s.kind = Integer.parseInt(f[1]);
            s.speedKmh = Integer.parseInt(f[2]);
            String[] range = f[3].split("-");
            s.firstNumber = Integer.parseInt(range[0]);
            s.lastNumber = Integer.parseInt(range[1]);
            String[] pts = f[4].trim().split("\\s+");
            s.lat = new double[pts.length];
            s.lon = new double[pts.length];
            s.along = new double[pts.length];
            for (int i = 0; i < pts.length; i++) {
                String[] ll = pts[i].split(",");
                s.lat[i] = Double.parseDouble(ll[0]);
                s.lon[i] = Double.parseDouble(ll[1]);
                if (i > 0) {
                    s.along[i] = s.along[i - 1] + metres(s.lat[i - 1], s.lon[i - 1], s.lat[i], s.lon[i]);
                }
                a.minLat = Math.min(a.minLat, s.lat[i]);
                a.maxLat = Math.max(a.maxLat, s.lat[i]);
                a.minLon = Math.min(a.minLon, s.lon[i]);
                a.maxLon = Math.max(a.maxLon, s.lon[i]);
            }
            s.index = a.streets.size();
            a.streets.add(s);
            a.addToGraph(s, pts);
        }
        for (String[] f : lines(dir, "categories.txt", 2)) {
            List<String> words = new ArrayList<>();
            for (String w : f[1].split(",")) {
                words.add(w.trim().toLowerCase(Locale.ROOT));
            }
            a.categoryWords.put(f[0].trim().toUpperCase(Locale.ROOT), words);
        }
        for (String[] f : lines(dir, "places.txt", 5)) {
            Place p = new Place();
            p.name = f[0];
            for (String c : f[1].split(",")) {
                p.categories.add(c.trim().toUpperCase(Locale.ROOT));
            }
            p.number = Integer.parseInt(f[2].trim());
            p.street = a.street(f[3]);
            if (p.street == null) {
                throw new IOException("places.txt: unknown street " + f[3]);
            }
            p.phone = f[4].trim();
            p.description = f.length > 5 && !f[5].isEmpty() ? f[5] : null;
            double[] pos = a.position(p.street, p.number);
            p.lat = pos[0];
            p.lon = pos[1];
            a.places.add(p);
        }
        for (String[] f : lines(dir, "fuel.txt", 4)) {
            Fuel x = new Fuel();
            x.place = a.place(f[0]);
            x.brand = f[1];
            x.validDate = f[2];
            x.prices = f[3].split(",");
            a.fuel.add(x);
        }
        for (String[] f : lines(dir, "hotels.txt", 8)) {
            Hotel h = new Hotel();
            h.id = f[0];
            h.place = a.place(f[1]);
            h.rate = f[2];
            h.location = f[3];
            h.promo = f[4];
            h.room = f[5];
            h.amenities = f[6];
            h.rating = f[7];
            a.hotels.add(h);
        }
        for (String[] f : lines(dir, "traffic.txt", 6)) {
            Incident i = new Incident();
            i.locationName = f[0];
            Street s = a.street(f[2]);
            if (s == null) {
                throw new IOException("traffic.txt: unknown street " + f[2]);
            }
            double[] pos = a.position(s, Integer.parseInt(f[1].trim()));
            i.lat = pos[0];
            i.lon = pos[1];
            i.iconIndex = f[3];
            i.severity = f[4];
            i.description = f[5];
            a.incidents.add(i);
        }
        a.weather.addAll(lines(dir, "weather.txt", 6));
        for (String[] f : lines(dir, "cameras.txt", 3)) {
            Street s = a.street(f[2]);
            if (s == null) {
                throw new IOException("cameras.txt: unknown street " + f[2]);
            }
            double[] pos = a.position(s, Integer.parseInt(f[1].trim()));
            a.cameras.add(new double[] { Integer.parseInt(f[0].trim()), pos[0], pos[1] });
        }
        return a;
    }

    private static List<String[]> lines(File dir, String name, int minFields) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            String[] f = t.split("\\|", -1);
            if (f.length < minFields) {
                throw new IOException(name + ": too few fields in: " + line);
            }
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            out.add(f);
        }
        return out;
    }

    private void addToGraph(Street s, String[] pts) {
        Node prev = null;
        for (int i = 0; i < pts.length; i++) {
            Node n = nodeByPoint.get(pts[i]);
            if (n == null) {
                n = new Node(nodes.size(), s.lat[i], s.lon[i]);
                nodes.add(n);
                nodeByPoint.put(pts[i], n);
            }
            if (prev != null) {
                double m = s.along[i] - s.along[i - 1];
                double sec = m / (s.speedKmh / 3.6);
                link(prev, n, s, m, sec);
                link(n, prev, s, m, sec);
            }
            prev = n;
        }
    }

    private static void link(Node a, Node b, Street s, double m, double sec) {
        Edge e = new Edge();
        e.from = a;
        e.to = b;
        e.street = s;
        e.metres = m;
        e.seconds = sec;
        a.edges.add(e);
    }

    // ---------------------------------------------------------------- lookups

    Street street(String name) {
        for (Street s : streets) {
            if (s.name.equalsIgnoreCase(name.trim())) {
                return s;
            }
        }
        return null;
    }

    Place place(String name) {
        for (Place p : places) {
            if (p.name.equalsIgnoreCase(name.trim())) {
                return p;
            }
        }
        throw new IllegalArgumentException("unknown place " + name);
    }

    /** Streets whose name matches the text (abbreviations such as St, Tce, Rd are understood). */
    List<Street> matchStreets(String text) {
        List<Street> out = new ArrayList<>();
        String want = normalizeStreet(text);
        if (want.isEmpty()) {
            return out;
        }
        for (Street s : streets) {
            String have = normalizeStreet(s.name);
            if (have.equals(want)) {
                out.add(0, s);
            } else if (have.startsWith(want) || have.contains(want) || want.startsWith(have)) {
                out.add(s);
            }
        }
        return out;
    }

    static String normalizeStreet(String text) {
        String t = " " + text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim() + " ";
        t = t.replace(" st ", " street ").replace(" tce ", " terrace ").replace(" rd ", " road ")
            .replace(" ave ", " avenue ").replace(" pl ", " place ");
        return t.trim();
    }

    /** Position of a house number along a street, interpolated over the street's number range. */
    double[] position(Street s, int number) {
        int n = Math.max(s.firstNumber, Math.min(s.lastNumber, number));
        double f = s.lastNumber == s.firstNumber ? 0 : (n - s.firstNumber) / (double) (s.lastNumber - s.firstNumber);
        return pointAlong(s, f * s.length());
    }

    static double[] pointAlong(Street s, double d) {
        for (int i = 1; i < s.along.length; i++) {
            if (d <= s.along[i] || i == s.along.length - 1) {
                double seg = s.along[i] - s.along[i - 1];
                double t = seg == 0 ? 0 : Math.max(0, Math.min(1, (d - s.along[i - 1]) / seg));
                return new double[] { s.lat[i - 1] + t * (s.lat[i] - s.lat[i - 1]), s.lon[i - 1] + t * (s.lon[i] - s.lon[i - 1]) };
            }
        }
        return new double[] { s.lat[0], s.lon[0] };
    }

    /** Nearest street point: {street index, metres along, distance in metres, lat, lon}. */
    double[] nearestOnStreet(double lat, double lon) {
        double[] best = null;
        for (int si = 0; si < streets.size(); si++) {
            double[] q = nearestOn(streets.get(si), lat, lon);
            if (best == null || q[1] < best[2]) {
                best = new double[] { si, q[0], q[1], q[2], q[3] };
            }
        }
        return best;
    }

    /** Nearest point of one street (or line): {metres along it from its first point, distance in metres, lat, lon}. */
    static double[] nearestOn(Street s, double lat, double lon) {
        double[] best = null;
        for (int i = 1; i < s.lat.length; i++) {
            double[] q = project(lat, lon, s.lat[i - 1], s.lon[i - 1], s.lat[i], s.lon[i]);
            double d = metres(lat, lon, q[0], q[1]);
            if (best == null || d < best[1]) {
                best = new double[] { s.along[i - 1] + q[2] * (s.along[i] - s.along[i - 1]), d, q[0], q[1] };
            }
        }
        return best;
    }

    /** A line through the points {lat, lon}, as a street with no name or numbers, for nearestOn. */
    static Street line(List<double[]> points) {
        Street s = new Street();
        s.lat = new double[points.size()];
        s.lon = new double[points.size()];
        s.along = new double[points.size()];
        for (int i = 0; i < points.size(); i++) {
            s.lat[i] = points.get(i)[0];
            s.lon[i] = points.get(i)[1];
            if (i > 0) {
                s.along[i] = s.along[i - 1] + metres(s.lat[i - 1], s.lon[i - 1], s.lat[i], s.lon[i]);
            }
        }
        return s;
    }

    /** House number at a distance along a street. */
    static int numberAt(Street s, double along) {
        double f = s.length() == 0 ? 0 : along / s.length();
        return (int) Math.round(s.firstNumber + f * (s.lastNumber - s.firstNumber));
    }

    /** Projects a point on a segment: {lat, lon, t in 0..1}. */
    static double[] project(double lat, double lon, double lat1, double lon1, double lat2, double lon2) {
        double k = Math.cos(Math.toRadians(lat1));
        double ax = (lon2 - lon1) * k, ay = lat2 - lat1;
        double px = (lon - lon1) * k, py = lat - lat1;
        double len = ax * ax + ay * ay;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, (px * ax + py * ay) / len));
        return new double[] { lat1 + t * (lat2 - lat1), lon1 + t * (lon2 - lon1), t };
    }

    Node nearestNode(double lat, double lon) {
        Node best = null;
        double bd = Double.MAX_VALUE;
        for (Node n : nodes) {
            double d = metres(lat, lon, n.lat, n.lon);
            if (d < bd) {
                bd = d;
                best = n;
            }
        }
        return best;
    }

    /** Places matching a category request (codes or words); an empty request matches all. */
    boolean inCategory(Place p, List<String> wanted) {
        if (wanted.isEmpty()) {
            return true;
        }
        for (String w : wanted) {
            String lw = w.trim().toLowerCase(Locale.ROOT);
            if (lw.isEmpty()) {
                continue;
            }
            for (String code : p.categories) {
                if (code.equalsIgnoreCase(lw)) {
                    return true;
                }
                List<String> words = categoryWords.get(code);
                if (words != null) {
                    for (String word : words) {
                        if (word.equals(lw) || lw.contains(word) || word.contains(lw)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    List<Place> byDistance(List<Place> list, double lat, double lon) {
        List<Place> out = new ArrayList<>(list);
        Collections.sort(out, new java.util.Comparator<Place>() {
            public int compare(Place a, Place b) {
                return Double.compare(metres(lat, lon, a.lat, a.lon), metres(lat, lon, b.lat, b.lon));
            }
        });
        return out;
    }

    double centerLat() {
        return (minLat + maxLat) / 2;
    }

    double centerLon() {
        return (minLon + maxLon) / 2;
    }

    // ---------------------------------------------------------------- units

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double k = Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double dx = (lon2 - lon1) * k * 111320.0;
        double dy = (lat2 - lat1) * 110574.0;
        return Math.sqrt(dx * dx + dy * dy);
    }

    static int semi(double degrees) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(degrees * 2147483648.0 / 180.0)));
    }

    static double degrees(long semicircles) {
        return semicircles * 180.0 / 2147483648.0;
    }

    /** Reads a semicircle value given as text; null when absent or not a number. */
    static Double deg(String semicircles) {
        if (semicircles == null || semicircles.trim().isEmpty()) {
            return null;
        }
        try {
            return degrees(Long.parseLong(semicircles.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String displayPhone(String digits) {
        if (digits.length() == 10) {
            return "(" + digits.substring(0, 2) + ") " + digits.substring(2, 6) + " " + digits.substring(6);
        }
        return digits;
    }
}
