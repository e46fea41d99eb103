/*
 * Finds and draws the label of the map feature under a given point. paint caches the hit test by
 * point and render stamp. findLabel projects the tile's points to the screen once and stores them
 * on the transform. It then tests icons by distance, and line and area features by triangle
 * containment. An icon hit sets multiLine, and paint draws that label as a wrapped speech bubble
 * with a shadow above the view centre. Any other label goes into a one-line title box offset from
 * the view centre.
 */
package unnamed;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.mpm.threed.MapRenderer;

import javax.microedition.lcdui.Graphics;

public final class MapLabelPainter {
    /**
     * The wrap width for bubble text: two thirds of the view width, set once in the constructor.
     */
    private int maxTextWidth;
    /**
     * Set only by findLabel on an icon hit, and cleared before each new hit test. It therefore
     * describes the cached label as well.
     */
    private boolean multiLine;
    /**
     * lastText and lastLines cache the most recent wrap, so a label that stays the same is not
     * split again on every paint.
     */
    private String lastText;
    private String[] lastLines;
    private int lastX;
    private int lastY;
    private long lastStamp;
    /**
     * The result of the last findLabel call, reused while the point and render stamp stay the
     * same.
     */
    private String label;
    private RotatedRect view;
    private static final GfxFont titleFont = FontFactory.getFont(129, 0, 8);
    private static final GfxFont textFont = FontFactory.getFont(0, 0, 8);
    private static final int titleHeight = titleFont.getHeight();
    private static final int textHeight = textFont.getHeight();

    public MapLabelPainter(boolean dynamic, RotatedRect rr, int width) {
        this.view = rr;
        // For example, a view 240 wide gives a wrap width of 160.
        this.maxTextWidth = (2 * rr.getWidth()) / 3;
    }

    public final void paint(MidpGfx g, int x, int y, MapRenderer renderer) {
        TileTransform tt = renderer.getTransform();
        // Without graphics or a transform, nothing is drawn and the cached hit test is left as it
        // was.
        if (g == null || tt == null) {
            return;
        }
        try {
            String label = null;
            // The hit test reruns only when the point moves or a new scene comes in. An unchanged
            // point on the same scene reuses the previous label and multiLine flag.
            if (this.lastX == x && this.lastY == y && this.lastStamp == renderer.getRenderStamp()) {
                label = this.label;
            } else {
                this.multiLine = false;
                label = findLabel(x, y, renderer);
                this.lastX = x;
                this.lastY = y;
                this.lastStamp = renderer.getRenderStamp();
                this.label = label;
            }
            // A null, empty or whitespace-only label draws nothing, but it stays cached for the
            // next paint.
            if (label == null || label.trim().length() <= 0) {
                return;
            }
            if (this.multiLine) {
                String[] lines = null;
                // The cache is matched by string equality, so a new but equal label string still
                // reuses the stored lines.
                if (label.equals(this.lastText) && this.lastLines != null) {
                    lines = this.lastLines;
                } else {
                    lines = TextWrap.splitLines(label, 2, this.maxTextWidth, textFont);
                    this.lastText = label;
                    this.lastLines = lines;
                }
                int cx = this.view.getCenterX();
                // The bubble's tip sits 14 pixels above the view centre.
                int cy = this.view.getCenterY() - 14;
                // shadow first, then the bubble itself
                drawBubble(g, cx, cy, lines, true);
                drawBubble(g, cx, cy, lines, false);
                return;
            }
            // A plain label's box starts 14 pixels right of and 14 pixels above the view centre.
            // Any exception while painting is swallowed, and the frame simply has no label.
            drawLabel(g, label, this.view.getCenterX() + 14, this.view.getCenterY() - 14);
        } catch (Exception e) {
        }
    }

    /**
     * Draws either the shadow pass or the real pass of a bubble whose arrow tip is at (x, y). In
     * the shadow pass the box and the arrow base move 3 pixels down and right, but the tip stays
     * put. Only the real pass draws text.
     */
    private void drawBubble(MidpGfx g, int x, int y, String[] lines, boolean shadow) {
        try {
            int maxWidth = 0;
            int lineCount = 0;
            // Null entries are not counted, and they do not affect the width.
            for (String line : lines) {
                if (line != null) {
                    lineCount++;
                }
            }
            for (String line : lines) {
                int w;
                if (line != null && (w = textFont.stringWidth(line)) > maxWidth) {
                    maxWidth = w;
                }
            }
            int th = textHeight;
            int width = maxWidth + 12;
            int height = (th * lineCount) + 12;
            int xo = x;
            int yo = y;
            if (shadow) {
                xo += 3;
                yo += 3;
            }
            int arrowHeight = 30;
            // The box is centred horizontally on the anchor.
            int left = xo - (width >> 1);
            // The box normally sits 30 pixels above the anchor. With y 100 and height 42 its top
            // is at 28.
            int ry = (yo - 30) - height;
            // If the box's top-left corner falls outside the view, the arrow shrinks to 15. In the
            // example the top moves to 43.
            if (!this.view.contains(left, ry)) {
                arrowHeight = 15;
                ry = (yo - 15) - height;
            }
            g.setColor(shadow ? -12566464 : -1);
            g.fillRect(left, ry, width, height);
            if (!shadow) {
                g.setColor(-12566464);
                g.drawRect(left, ry, width, height);
            }
            g.setColor(shadow ? -12566464 : -1);
            int tipY = yo - arrowHeight;
            // The triangle's base is 10 pixels wide, one pixel above the box's bottom edge, and
            // its apex stays at the unshifted anchor in both passes.
            g.fillTriangle(x, y, xo - 5, tipY - 1, xo + 5, tipY - 1);
            g.setColor(-12566464);
            // The two arrow edges are outlined in both passes. This keeps the arrow's outline
            // visible over the shadow.
            g.drawLine(x, y, xo - 5, tipY);
            g.drawLine(x, y, xo + 5, tipY);
            if (shadow) {
                return;
            }
            g.setColor(-16777216);
            g.setFont(textFont);
            // A single line is drawn left-aligned inside the padding. With more lines, each one is
            // centred and placed one textHeight below the previous.
            if (lineCount == 1) {
                g.drawString(lines[0], left + 6, ry + 6, Graphics.TOP | Graphics.LEFT);
                return;
            }
            int xPos = left + (width >> 1);
            int yPos = ry + 6;
            // Only the first lineCount entries of the array are drawn.
            for (int i = 0; i < lineCount; i++) {
                g.drawString(lines[i], xPos, yPos, Graphics.TOP | Graphics.HCENTER);
                yPos += th;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the text in a title-font box with 3 pixels of padding. A shadow box drawn first sits 3
     * pixels down and right.
     */
    private void drawLabel(MidpGfx g, String text, int x, int y) {
        try {
            int x2 = x - 3;
            int y2 = y - 3;
            int width = titleFont.stringWidth(text) + 6;
            // When the box's top-right corner falls outside the view, the box shifts left so that
            // its right edge lands on the view's max X, never left of 0. With a max X of 240 and a
            // width of 80 the box starts at 160.
            if (!this.view.contains(x2 + width, y2)) {
                x2 = this.view.getMaxX() - width;
                if (x2 < 0) {
                    x2 = 0;
                }
            }
            drawBox(g, x2 + 3, y2 + 3, width, titleHeight + 6);
            // The colour is set only when it differs from the current one.
            if (g.getColor() != -1) {
                g.setColor(-1);
            }
            g.fillRect(x2, y2, width, titleHeight + 6);
            if (g.getColor() != -12566464) {
                g.setColor(-12566464);
            }
            g.drawRect(x2, y2, width, titleHeight + 6);
            g.drawString(text, titleFont, x2 + 3, y2 + 3);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the name of the topmost feature under (x, y), or null. It tries icons first, then
     * line and area types from the end of MapRenderer.layerIds backwards. An icon hit also sets
     * multiLine.
     */
    private String findLabel(int x, int y, MapRenderer renderer) {
        TileData tile;
        String[] names;
        SortedEntryList entries;
        int py;
        long mask;
        long[] ranges;
        int[] order;
        int t;
        TileTransform tt = renderer.getTransform();
        if (tt == null || tt.elements == null || tt.elements.length == 0) {
            return null;
        }
        int[] coords = new int[2];
        // toScreen writes the point's screen coordinates into coords[0] and coords[1].
        tt.toScreen(x, y, coords, 0);
        int sx = coords[0];
        int sy = coords[1];
        try {
            tile = tt.source;
            // project the tile's points to the screen once
            if (tt.extraInts == null) {
                tt.sourceCoords = tt.source.getCoordinates();
                tt.extraInts = new int[tt.sourceCoords.length];
                for (int i = 0; i < tt.sourceCoords.length; i += 2) {
                    try {
                        tt.toScreen(tt.sourceCoords[i], tt.sourceCoords[i + 1], tt.extraInts, i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            int[] buf = tt.extraInts;
            int n = tt.elements.length;
            int count = tile.getNames().length;
            // If the first element is an icon, icons are scanned from the front; otherwise from
            // the back.
            boolean fwd = tt.elements[0] instanceof IconInfo;
            // icons are hit-tested first
            for (int i = fwd ? 0 : n - 1; i >= 0 && i < n; i += fwd ? 1 : -1) {
                Feature elem = tt.elements[i];
                if (!(elem instanceof RankedItem) && !(elem instanceof TileKey) && elem instanceof IconInfo) {
                    IconInfo icon = (IconInfo) elem;
                    int idx = icon.getCoordIndex();
                    // The icon's coordinate index counts points, so it is doubled to reach the x
                    // and y pair in the projected buffer.
                    int ix = buf[idx << 1];
                    int iy = buf[(idx << 1) + 1];
                    int iconSize = TrafficIcons.getIconSize();
                    // An icon is hit when the point lies strictly within iconSize of it on both
                    // axes.
                    if (Math.abs(sx - ix) < iconSize && Math.abs(sy - iy) < iconSize) {
                        int nameIndex = icon.getNameIndex();
                        // An icon hit with no valid name index returns null at once, so no
                        // features are tested.
                        if (nameIndex != -1 && count > nameIndex) {
                            this.multiLine = true;
                            return tile.getNames()[nameIndex];
                        }
                        return null;
                    }
                }
            }
            names = tile.getNames();
            entries = renderer.getSortedEntries();
            // The feature geometry below is tested against the negated screen y.
            py = -sy;
            // A mask of -1 disables filtering. Otherwise a part counts only when ranges[style]
            // shares a bit with the mask. A block with no styles is always tested.
            mask = renderer.getFilterMask();
            ranges = entries.getRanges();
            order = MapRenderer.layerIds;
            t = order.length - 1;
        } catch (Exception e) {
            return null;
        }
        // then line and area features, topmost type first
        for (; t >= 0; t--) {
            try {
                int type = order[t];
                FeatureBlock block;
                if ((MapRenderer.isLine(type) || MapRenderer.isArea(type)) && (block = entries.findByKey(type)) != null) {
                    short[] colorIdx = block.getStyles();
                    short[] nameIdx = block.getNameIndices();
                    int hit;
                    if (MapRenderer.isMultiPart(type)) {
                        // Each part holds polygons stored as triangle strips of int coordinates.
                        // Each coordinate is shifted right 16 bits onto the same scale as the
                        // screen point.
                        int[][][] parts = block.getCachedGeometry();
                        hit = -1;
                        search:
                        for (int part = 0; part < parts.length; part++) {
                            if ((colorIdx == null || mask == -1L || (ranges[colorIdx[part]] & mask) != 0L) && parts[part] != null) {
                                int m = parts[part].length;
                                for (int k = 0; k < m; k++) {
                                    int[] poly = parts[part][k];
                                    int x0 = poly[0] >> 16;
                                    int y0 = poly[1] >> 16;
                                    int x1 = poly[2] >> 16;
                                    int y1 = poly[3] >> 16;
                                    int jmax = poly.length;
                                    // Each new vertex forms a triangle with the two before it, so
                                    // a strip of k points gives k minus 2 triangles.
                                    for (int j = 4; j < jmax; j += 2) {
                                        int x2 = poly[j] >> 16;
                                        int y2 = poly[j + 1] >> 16;
                                        // These are the cross products of each edge with the
                                        // point. The triangle (0,0), (4,0), (0,4) with the point
                                        // (1,1) gives 4, 8 and 4, all non-negative, so it is a
                                        // hit. Points on an edge also count.
                                        int d0 = ((x1 - x0) * (py - y0)) - ((y1 - y0) * (sx - x0));
                                        int d1 = ((x2 - x1) * (py - y1)) - ((y2 - y1) * (sx - x1));
                                        int d2 = ((x0 - x2) * (py - y2)) - ((y0 - y2) * (sx - x2));
                                        // point lies inside the triangle when all signs agree
                                        if ((d0 >= 0 && d1 >= 0 && d2 >= 0) || (d0 <= 0 && d1 <= 0 && d2 <= 0)) {
                                            hit = part;
                                            break search;
                                        }
                                        x0 = x1;
                                        y0 = y1;
                                        x1 = x2;
                                        y1 = y2;
                                    }
                                }
                            }
                        }
                    } else {
                        // The points are a flat array of short x, y pairs. lens gives each
                        // polygon's point count, so polygon p spans 2 × lens[p] entries from its
                        // offset.
                        short[] points = block.getCoordinates();
                        short[] lens = block.getPointCounts();
                        int offset = 0;
                        hit = -1;
                        search:
                        for (int poly = 0; poly < lens.length; poly++) {
                            int end = offset + (lens[poly] * 2);
                            if (colorIdx == null || mask == -1L || (ranges[colorIdx[poly]] & mask) != 0L) {
                                short x0 = points[offset];
                                short y0 = points[offset + 1];
                                short x1 = points[offset + 2];
                                short y1 = points[offset + 3];
                                offset += 4;
                                while (offset < end) {
                                    short x2 = points[offset];
                                    short y2 = points[offset + 1];
                                    offset += 2;
                                    int d0 = ((x1 - x0) * (py - y0)) - ((y1 - y0) * (sx - x0));
                                    int d1 = ((x2 - x1) * (py - y1)) - ((y2 - y1) * (sx - x1));
                                    int d2 = ((x0 - x2) * (py - y2)) - ((y0 - y2) * (sx - x2));
                                    // point lies inside the triangle when all signs agree
                                    if ((d0 >= 0 && d1 >= 0 && d2 >= 0) || (d0 <= 0 && d1 <= 0 && d2 <= 0)) {
                                        hit = poly;
                                        break search;
                                    }
                                    x0 = x1;
                                    y0 = y1;
                                    x1 = x2;
                                    y1 = y2;
                                }
                            } else {
                                // A filtered-out polygon is skipped by jumping the offset to its
                                // end, which keeps the following polygons aligned.
                                offset = end;
                            }
                        }
                    }
                    short s;
                    if (hit >= 0 && (s = nameIdx[hit]) >= 0 && s < names.length) {
                        return tile.getNames()[s];
                    }
                }
            } catch (Exception e) {
                break;
            }
        }
        return null;
    }

    private void drawBox(MidpGfx g, int x, int y, int width, int height) {
        // Negative sizes or missing graphics draw nothing.
        if (g == null || width < 0 || height < 0) {
            return;
        }
        try {
            // If the top-right corner lies outside the view, the width is trimmed so the box ends
            // at the view's max X.
            if (!this.view.contains(x + width, y)) {
                width = this.view.getMaxX() - x;
            }
            g.setColor(-12566464);
            g.fillRect(x, y, width, height);
        } catch (Exception e) {
        }
    }
}
