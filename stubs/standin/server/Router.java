/*
 * Stand-in online server (part of stubs/standin): routes over the street graph of the data set.
 * Shortest path (by time or by distance) between the streets nearest to the two ends, and the
 * route reply the program's nav.RouteQuery reads through unnamed.SceneParser: a 0xFE version
 * header, the bounds, the route points, the string pool, then road segments (tag 34) with a
 * maneuver record (tag 23) after each, the last one the arrival, safety cameras near the route
 * (tag 33) when asked, and the first spoken samples (tag 10) when asked.
 */
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

final class Router {

    /** A computed route: legs of one street each, in driving order. */
    static final class Route {
        final List<Leg> legs = new ArrayList<>();
        double metres;
        double seconds;
    }

    static final class Leg {
        Area.Street street;
        final List<double[]> points = new ArrayList<>();
        double metres;
        double seconds;
    }

    private final Area area;

    Router(Area area) {
        this.area = area;
    }

    /** Snapped end: a point on a street segment between two graph nodes. */
    private static final class End {
        double lat, lon;
        Area.Street street;
        Area.Node a, b; // segment ends
        double toA, toB; // metres from the snapped point
    }

    private End snap(double lat, double lon) {
        End best = null;
        double bd = Double.MAX_VALUE;
        for (Area.Node n : area.nodes) {
            for (Area.Edge e : n.edges) {
                double[] q = Area.project(lat, lon, e.from.lat, e.from.lon, e.to.lat, e.to.lon);
                double d = Area.metres(lat, lon, q[0], q[1]);
                if (d < bd) {
                    bd = d;
                    best = new End();
                    best.lat = q[0];
                    best.lon = q[1];
                    best.street = e.street;
                    best.a = e.from;
                    best.b = e.to;
                    best.toA = q[2] * e.metres;
                    best.toB = (1 - q[2]) * e.metres;
                }
            }
        }
        return best;
    }

    /**
     * Route between two positions (degrees). byDistance picks the shortest path, otherwise the
     * fastest.
     */
    Route route(double oLat, double oLon, double dLat, double dLon, boolean byDistance) {
        End o = snap(oLat, oLon);
        End d = snap(dLat, dLon);
        Route r = new Route();
        if (o == null || d == null) {
            return r;
        }
        double speedO = o.street.speedKmh / 3.6;
        double speedD = d.street.speedKmh / 3.6;
        boolean sameSegment = (o.a == d.a && o.b == d.b) || (o.a == d.b && o.b == d.a);
        if (sameSegment) {
            Leg leg = new Leg();
            leg.street = o.street;
            leg.points.add(new double[] { o.lat, o.lon });
            leg.points.add(new double[] { d.lat, d.lon });
            leg.metres = Area.metres(o.lat, o.lon, d.lat, d.lon);
            leg.seconds = leg.metres / speedO;
            r.legs.add(leg);
            r.metres = leg.metres;
            r.seconds = leg.seconds;
            return r;
        }
        // Dijkstra from the two ends of the origin segment to the two ends of the destination one.
        Map<Area.Node, Double> cost = new HashMap<>();
        Map<Area.Node, Area.Edge> via = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>(16, new java.util.Comparator<Object[]>() {
            public int compare(Object[] x, Object[] y) {
                return Double.compare((Double) x[1], (Double) y[1]);
            }
        });
        double ca = byDistance ? o.toA : o.toA / speedO;
        double cb = byDistance ? o.toB : o.toB / speedO;
        cost.put(o.a, ca);
        cost.put(o.b, cb);
        queue.add(new Object[] { o.a, ca });
        queue.add(new Object[] { o.b, cb });
        while (!queue.isEmpty()) {
            Object[] top = queue.poll();
            Area.Node n = (Area.Node) top[0];
            double c = (Double) top[1];
            if (c > cost.get(n)) {
                continue;
            }
            for (Area.Edge e : n.edges) {
                double nc = c + (byDistance ? e.metres : e.seconds);
                Double old = cost.get(e.to);
                if (old == null || nc < old) {
                    cost.put(e.to, nc);
                    via.put(e.to, e);
                    queue.add(new Object[] { e.to, nc });
                }
            }
        }
        double endA = cost.getOrDefault(d.a, Double.MAX_VALUE) + (byDistance ? d.toA : d.toA / speedD);
        double endB = cost.getOrDefault(d.b, Double.MAX_VALUE) + (byDistance ? d.toB : d.toB / speedD);
        Area.Node last = endA <= endB ? d.a : d.b;
        if (!cost.containsKey(last)) {
            return r;
        }
        List<Area.Edge> path = new ArrayList<>();
        for (Area.Node n = last; via.containsKey(n) && n != o.a && n != o.b; n = via.get(n).from) {
            path.add(0, via.get(n));
        }
        Area.Node first = path.isEmpty() ? last : path.get(0).from;

        // first piece: snapped origin to the first node, on the origin street
        Leg leg = new Leg();
        leg.street = o.street;
        leg.points.add(new double[] { o.lat, o.lon });
        leg.points.add(new double[] { first.lat, first.lon });
        leg.metres = Area.metres(o.lat, o.lon, first.lat, first.lon);
        leg.seconds = leg.metres / speedO;
        r.legs.add(leg);
        for (Area.Edge e : path) {
            Leg cur = r.legs.get(r.legs.size() - 1);
            if (cur.street != e.street) {
                cur = new Leg();
                cur.street = e.street;
                cur.points.add(new double[] { e.from.lat, e.from.lon });
                r.legs.add(cur);
            }
            cur.points.add(new double[] { e.to.lat, e.to.lon });
            cur.metres += e.metres;
            cur.seconds += e.seconds;
        }
        // last piece: the last node to the snapped destination, on the destination street
        Leg cur = r.legs.get(r.legs.size() - 1);
        if (cur.street != d.street) {
            cur = new Leg();
            cur.street = d.street;
            cur.points.add(new double[] { last.lat, last.lon });
            r.legs.add(cur);
        }
        double m = Area.metres(last.lat, last.lon, d.lat, d.lon);
        cur.points.add(new double[] { d.lat, d.lon });
        cur.metres += m;
        cur.seconds += m / speedD;
        // drop an empty first piece (origin exactly on a node)
        if (r.legs.size() > 1 && r.legs.get(0).metres < 0.5) {
            r.legs.remove(0);
        }
        for (Leg l : r.legs) {
            r.metres += l.metres;
            r.seconds += l.seconds;
        }
        return r;
    }

    /** Turn direction from the end of one leg into the next: "left", "right" or "straight". */
    static String turn(Leg from, Leg to) {
        double[] a = from.points.get(from.points.size() - 2);
        double[] b = from.points.get(from.points.size() - 1);
        double[] c = to.points.size() > 1 ? to.points.get(1) : b;
        double k = Math.cos(Math.toRadians(b[0]));
        double h1 = Math.atan2((b[1] - a[1]) * k, b[0] - a[0]);
        double h2 = Math.atan2((c[1] - b[1]) * k, c[0] - b[0]);
        double dh = Math.toDegrees(h2 - h1);
        while (dh > 180) {
            dh -= 360;
        }
        while (dh < -180) {
            dh += 360;
        }
        if (dh > 30) {
            return "right";
        }
        if (dh < -30) {
            return "left";
        }
        return "straight";
    }

    /**
     * Turn codes of the maneuver records (FrameRecord.getFlags: the low 5 bits pick the turn
     * arrow, bit 0x20 makes it a left one; 9 marks the arrival, which has no turn to draw).
     */
    static final int STRAIGHT = 1;
    static final int RIGHT = 3;
    static final int LEFT = 3 | 0x20;
    static final int ARRIVE = 9;

    /** Prompt distances (m) before a maneuver: far prompt, near prompt. */
    static final int FAR_PROMPT = 300;
    static final int NEAR_PROMPT = 60;

    /**
     * The route reply for nav.RouteQuery. version is the route-leg version the request asked for
     * (rl4/rl5); sounds is the number of spoken samples to add (numSounds), made by Sounds.
     */
    static byte[] reply(Route r, int version, int sounds, String destinationName, List<double[]> cameras) {
        Wire.TagStream ts = new Wire.TagStream();
        ts.version(version);
        List<String> strings = new ArrayList<>();
        List<int[]> points = new ArrayList<>();
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (Leg l : r.legs) {
            for (double[] p : l.points) {
                minLat = Math.min(minLat, p[0]);
                maxLat = Math.max(maxLat, p[0]);
                minLon = Math.min(minLon, p[1]);
                maxLon = Math.max(maxLon, p[1]);
            }
        }
        if (!r.legs.isEmpty()) {
            ts.tag(0, new Wire.Payload().u8(0).i32(Area.semi(maxLat)).i32(Area.semi(maxLon))
                .i32(Area.semi(minLat)).i32(Area.semi(minLon)).bytes());
        }
        // points and per-leg point indices
        List<int[]> legSlots = new ArrayList<>();
        for (Leg l : r.legs) {
            int[] slots = new int[l.points.size()];
            for (int i = 0; i < slots.length; i++) {
                double[] p = l.points.get(i);
                int[] sp = { Area.semi(p[0]), Area.semi(p[1]) };
                int last = points.size() - 1;
                if (i == 0 && last >= 0 && points.get(last)[0] == sp[0] && points.get(last)[1] == sp[1]) {
                    slots[i] = last;
                } else {
                    points.add(sp);
                    slots[i] = points.size() - 1;
                }
            }
            legSlots.add(slots);
        }
        Wire.Payload pts = new Wire.Payload();
        for (int[] p : points) {
            pts.i32(p[0]).i32(p[1]);
        }
        List<byte[]> records = new ArrayList<>();
        List<String> spoken = new ArrayList<>();
        for (int i = 0; i < r.legs.size(); i++) {
            Leg l = r.legs.get(i);
            int nameIdx = index(strings, l.street.name);
            int[] slots = legSlots.get(i);
            // tag 34: as tag 15, then the node and point values nav.RouteEncoder sends back as the
            // route description (Queries.routeLine reads them): the node is where the leg starts
            // (lat, lon), the point is the street's index, the signed metres along that street and the seconds
            double[] start = l.points.get(0);
            double[] end = l.points.get(l.points.size() - 1);
            int along = (int) Math.round(Area.nearestOn(l.street, end[0], end[1])[0] - Area.nearestOn(l.street, start[0], start[1])[0]);
            Wire.Payload seg = new Wire.Payload().u8(l.street.kind).i32((int) Math.round(l.metres))
                .i32((int) Math.max(1, Math.round(l.seconds))).u8(Math.max(0, l.street.kind - 1)).u16(nameIdx)
                .u16(slots.length).i32(Area.semi(start[0])).i32(Area.semi(start[1])).i32(l.street.index)
                .u16(along).u16((int) Math.min(Short.MAX_VALUE, Math.round(l.seconds)));
            for (int s : slots) {
                seg.u16(s);
            }
            records.add(tagged(34, seg.bytes()));

            // the maneuver at the end of this leg: into the next leg, or the arrival
            int type;
            String text;
            int primary;
            // the distance and time to reach the maneuver: this leg's
            int distance = (int) Math.round(l.metres);
            int time = (int) Math.max(1, Math.round(l.seconds));
            if (i + 1 < r.legs.size()) {
                Leg next = r.legs.get(i + 1);
                String dir = turn(l, next);
                type = "left".equals(dir) ? LEFT : "right".equals(dir) ? RIGHT : STRAIGHT;
                text = ("straight".equals(dir) ? "Continue onto " : "Turn " + dir + " onto ") + next.street.name;
                primary = index(strings, next.street.name);
            } else {
                type = ARRIVE;
                text = "Arrive at " + (destinationName != null && destinationName.length() > 0 ? destinationName : "your destination");
                primary = index(strings, destinationName != null && destinationName.length() > 0 ? destinationName : l.street.name);
            }
            int textIdx = index(strings, text);
            int destIdx = destinationName != null && destinationName.length() > 0 ? index(strings, destinationName) : 0xFFFF;
            int pointIdx = slots[slots.length - 1];
            // tag 23: u16 far-prompt distance, u16 near-prompt distance, u16 primary name,
            // u16 secondary name, u16 toward name, u16 turn flags, int distance (m) of the stretch
            // up to the maneuver, u16 coordinate index (into the int pairs, doubled), u16 point
            // index, u16 text index, int time (s), u16 next-road name, u16 kind (0xFFFF none),
            // u16 second name, u16 third name, u16 destination name. The toward (junction) name is
            // the street the maneuver leads into, the caption the navigation map shows.
            Wire.Payload fr = new Wire.Payload()
                .u16(Math.min(FAR_PROMPT, (int) Math.round(l.metres))).u16(NEAR_PROMPT).u16(primary).u16(0xFFFF).u16(primary).u16(type)
                .i32(distance)
                .u16(pointIdx * 2).u16(pointIdx).u16(textIdx)
                .i32(time)
                .u16(type == ARRIVE ? 0xFFFF : primary).u16(type == ARRIVE ? 0xFFFF : 0).u16(0xFFFF).u16(0xFFFF).u16(destIdx);
            records.add(tagged(23, fr.bytes()));
            spoken.add(strings.get(primary));
        }
        if (!points.isEmpty()) {
            ts.tag(1, pts.bytes());
        }
        ts.strings(strings);
        for (byte[] rec : records) {
            ts.tag(rec[0] & 0xFF, java.util.Arrays.copyOfRange(rec, 1, rec.length));
        }
        // safety cameras within 100 m of the route (tag 33: u16 code, int lat, int lon)
        if (cameras != null) {
            for (double[] c : cameras) {
                if (near(r, c[1], c[2], 100)) {
                    ts.tag(33, new Wire.Payload().u16((int) c[0]).i32(Area.semi(c[1])).i32(Area.semi(c[2])).bytes());
                }
            }
        }
        for (int i = 0; i < Math.min(sounds, spoken.size()); i++) {
            ts.tag(10, Sounds.wav(spoken.get(i)));
        }
        return ts.bytes();
    }

    private static boolean near(Route r, double lat, double lon, double metres) {
        for (Leg l : r.legs) {
            for (int i = 1; i < l.points.size(); i++) {
                double[] a = l.points.get(i - 1);
                double[] b = l.points.get(i);
                double[] q = Area.project(lat, lon, a[0], a[1], b[0], b[1]);
                if (Area.metres(lat, lon, q[0], q[1]) <= metres) {
                    return true;
                }
            }
        }
        return false;
    }

    private static byte[] tagged(int tag, byte[] payload) {
        byte[] b = new byte[payload.length + 1];
        b[0] = (byte) tag;
        System.arraycopy(payload, 0, b, 1, payload.length);
        return b;
    }

    private static int index(List<String> strings, String s) {
        int i = strings.indexOf(s);
        if (i < 0) {
            strings.add(s);
            i = strings.size() - 1;
        }
        return i;
    }
}
