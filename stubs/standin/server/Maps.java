/*
 * Stand-in online server (part of stubs/standin): map answers drawn from the streets of the data
 * set that lie inside the requested area. "map" gives the vector map tag stream (version, bounds,
 * points, street names, one road segment record a street piece, and the same pieces as the mesh
 * the 3D view draws: tag 30 read by unnamed.MeshReader.readMesh(in, 3), tag 27 its layer masks);
 * "mapTile" gives 128-pixel PNG tiles in tag-32 records (int sequence, int 128, int x, int y,
 * u8 zoom, PNG), drawn with java.awt in the client's tile grid: a world 2^zoom pixels wide in
 * Mercator projection.
 */
package standin.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

final class Maps {

    /** Tile data version sent as the first int of every tile record. */
    static final int TILE_SEQUENCE = 1;

    private final Area area;

    Maps(Area area) {
        this.area = area;
    }

    /** Vector map for bounds in degrees. */
    byte[] vectorMap(double minLat, double minLon, double maxLat, double maxLon) {
        Wire.TagStream ts = new Wire.TagStream();
        ts.version(1);
        ts.tag(0, new Wire.Payload().u8(0).i32(Area.semi(maxLat)).i32(Area.semi(maxLon))
            .i32(Area.semi(minLat)).i32(Area.semi(minLon)).bytes());
        List<String> names = new ArrayList<>();
        Wire.Payload pts = new Wire.Payload();
        int count = 0;
        List<byte[]> segs = new ArrayList<>();
        Mesh mesh = new Mesh(minLat, minLon, maxLat, maxLon);
        for (Area.Street s : area.streets) {
            List<Integer> slots = new ArrayList<>();
            List<Integer> run = new ArrayList<>();
            double metres = 0;
            for (int i = 1; i <= s.lat.length; i++) {
                boolean inside = i < s.lat.length && intersects(s.lat[i - 1], s.lon[i - 1], s.lat[i], s.lon[i], minLat, minLon, maxLat, maxLon);
                if (inside) {
                    if (slots.isEmpty()) {
                        pts.i32(Area.semi(s.lat[i - 1])).i32(Area.semi(s.lon[i - 1]));
                        slots.add(count++);
                        run.add(i - 1);
                    }
                    pts.i32(Area.semi(s.lat[i])).i32(Area.semi(s.lon[i]));
                    slots.add(count++);
                    run.add(i);
                    metres += s.along[i] - s.along[i - 1];
                } else if (!slots.isEmpty()) {
                    segs.add(segment(s, names, slots, metres));
                    mesh.add(s, run, names.indexOf(s.name));
                    slots.clear();
                    run.clear();
                    metres = 0;
                }
            }
        }
        if (count > 0) {
            ts.tag(1, pts.bytes());
        }
        ts.strings(names);
        for (byte[] seg : segs) {
            ts.tag(15, seg);
        }
        if (!segs.isEmpty()) {
            ts.tag(27, new Wire.Payload().u16(1).i64(-1L).bytes());
            ts.tag(30, mesh.bytes());
        }
        return ts.bytes();
    }

    /**
     * The street pieces as the 3D view's mesh (mpm.threed.MapRenderer.buildWorld): one block a
     * road priority (12 major, 10 arterial, 8 local; ThreeDMpmState copies each to the priority
     * below it as the casing), a feature a piece: style 0, name index into tag 4, mask
     * 2 << 14 | point count (short deltas), first point, deltas. Points are shorts in the space
     * the view projects its route into: x = toScreen x, y = -toScreen y of the TileTransform that
     * WorldBuildTask centres on these bounds, whose half sizes are the request's (view 6000 x
     * 6000 at the program's default Threed-Scale 1.0, centre 0,0). Style 0's layer mask (tag 27)
     * is all 64 view tiles, so a street is drawn wherever the view looks.
     */
    private static final class Mesh {
        static final int VIEW = 6000;
        final long centerLat;
        final long centerLon;
        final int xScale;
        final int yScale;
        final Map<Integer, List<short[]>> blocks = new TreeMap<>();
        final Map<Integer, List<Integer>> nameIndexes = new TreeMap<>();

        Mesh(double minLat, double minLon, double maxLat, double maxLon) {
            long lat1 = Area.semi(minLat), lat2 = Area.semi(maxLat), lon1 = Area.semi(minLon), lon2 = Area.semi(maxLon);
            centerLat = (lat1 + lat2) / 2;
            centerLon = (lon1 + lon2) / 2;
            int x = (int) ((lon2 - lon1) / VIEW);
            if (x < 32767) { // TileTransform.configure: widened by 1 / cos(latitude), low 16 bits kept
                x = (int) (x / Math.cos(Math.toRadians(Area.degrees(centerLat)))) & 0xFFFF;
            }
            xScale = Math.max(1, x);
            yScale = (int) Math.max(1, (lat2 - lat1) / VIEW);
        }

        void add(Area.Street s, List<Integer> run, int nameIndex) {
            int priority = s.kind <= 2 ? 12 : s.kind <= 4 ? 10 : 8;
            short[] xy = new short[run.size() * 2];
            for (int k = 0; k < run.size(); k++) {
                int i = run.get(k);
                xy[2 * k] = clamp((Area.semi(s.lon[i]) - centerLon) / xScale);
                xy[2 * k + 1] = clamp((Area.semi(s.lat[i]) - centerLat) / yScale);
            }
            blocks.computeIfAbsent(priority, p -> new ArrayList<>()).add(xy);
            nameIndexes.computeIfAbsent(priority, p -> new ArrayList<>()).add(nameIndex);
        }

        private static short clamp(long v) {
            return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }

        byte[] bytes() {
            Wire.Payload p = new Wire.Payload().u16(blocks.size());
            for (Map.Entry<Integer, List<short[]>> block : blocks.entrySet()) {
                int shorts = 0;
                for (short[] xy : block.getValue()) {
                    shorts += xy.length;
                }
                p.u16(block.getKey()).u16(block.getValue().size()).i32(shorts);
                List<Integer> names = nameIndexes.get(block.getKey());
                for (int f = 0; f < block.getValue().size(); f++) {
                    short[] xy = block.getValue().get(f);
                    p.u16(0).u16(names.get(f)).u16(2 << 14 | xy.length / 2).u16(xy[0]).u16(xy[1]);
                    for (int k = 2; k < xy.length; k++) {
                        p.u16(xy[k] - xy[k - 2]);
                    }
                }
            }
            return p.bytes();
        }
    }

    private static byte[] segment(Area.Street s, List<String> names, List<Integer> slots, double metres) {
        int idx = names.indexOf(s.name);
        if (idx < 0) {
            names.add(s.name);
            idx = names.size() - 1;
        }
        Wire.Payload p = new Wire.Payload().u8(s.kind).i32((int) Math.round(metres))
            .i32((int) Math.round(metres / (s.speedKmh / 3.6))).u8(Math.max(0, s.kind - 1)).u16(idx).u16(slots.size());
        for (int slot : slots) {
            p.u16(slot);
        }
        return p.bytes();
    }

    private static boolean intersects(double lat1, double lon1, double lat2, double lon2,
                                      double minLat, double minLon, double maxLat, double maxLon) {
        return Math.max(lat1, lat2) >= minLat && Math.min(lat1, lat2) <= maxLat
            && Math.max(lon1, lon2) >= minLon && Math.min(lon1, lon2) <= maxLon;
    }

    // ---------------------------------------------------------------- raster tiles

    static double worldX(double lon, int zoom) {
        return (lon + 180.0) / 360.0 * Math.pow(2, zoom);
    }

    static double worldY(double lat, int zoom) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * Math.pow(2, zoom);
    }

    /** The reply for "tileConfig" entries "x,y,zoom,128,png!". */
    byte[] tiles(String tileConfig) throws IOException {
        Wire.TagStream ts = new Wire.TagStream();
        for (String entry : tileConfig.split("!")) {
            String[] f = entry.trim().split(",");
            if (f.length < 3) {
                continue;
            }
            int x = Integer.parseInt(f[0].trim());
            int y = Integer.parseInt(f[1].trim());
            int zoom = Integer.parseInt(f[2].trim());
            int size = f.length > 3 ? Integer.parseInt(f[3].trim()) : 128;
            byte[] png = tile(x, y, zoom, size);
            ts.tag(32, new Wire.Payload().i32(TILE_SEQUENCE).i32(size).i32(x).i32(y).u8(zoom).raw(png).bytes());
        }
        return ts.bytes();
    }

    byte[] tile(int tx, int ty, int zoom, int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, size, size);
        double ox = (double) tx * size;
        double oy = (double) ty * size;
        double metresPerPixel = 40075016.0 * Math.cos(Math.toRadians(area.centerLat())) / Math.pow(2, zoom);
        // roads: casing first, then fill, wider for major kinds (about 3 m a kind step)
        for (int pass = 0; pass < 2; pass++) {
            for (Area.Street s : area.streets) {
                Path2D.Double path = new Path2D.Double();
                for (int i = 0; i < s.lat.length; i++) {
                    double px = worldX(s.lon[i], zoom) - ox;
                    double py = worldY(s.lat[i], zoom) - oy;
                    if (i == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                float w = (float) Math.max(1, Math.min(14, (8 - s.kind) * 3.0 / metresPerPixel));
                g.setStroke(new BasicStroke(pass == 0 ? w + 2 : w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(pass == 0 ? new Color(0x9A9A9A) : s.kind <= 3 ? new Color(0xFCD6A4) : Color.WHITE);
                g.draw(path);
            }
        }
        // places as small dots
        g.setColor(new Color(0x3366CC));
        for (Area.Place p : area.places) {
            double px = worldX(p.lon, zoom) - ox;
            double py = worldY(p.lat, zoom) - oy;
            if (metresPerPixel < 10 && px >= -4 && py >= -4 && px < size + 4 && py < size + 4) {
                g.fillOval((int) px - 2, (int) py - 2, 5, 5);
            }
        }
        // street names at the middle of streets, on deep zooms
        if (metresPerPixel < 4) {
            g.setColor(new Color(0x333333));
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
            for (Area.Street s : area.streets) {
                double[] mid = Area.pointAlong(s, s.length() / 2);
                double px = worldX(mid[1], zoom) - ox;
                double py = worldY(mid[0], zoom) - oy;
                if (px >= 0 && py >= 0 && px < size && py < size) {
                    g.drawString(s.name, (int) px + 3, (int) py - 3);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
