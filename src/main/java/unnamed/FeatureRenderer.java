/*
 * Builds labelled map items from a tile's icons and named layer features, then draws them each
 * frame without letting them overlap. loadFeatures fills primitives once. On its first call,
 * render projects the pins, and it flips y once when the map is inverted. Each frame it queues the
 * selected point of interest, last frame's kept items and then the rest, and lets each item pick a
 * point. It drops items outside the view or overlapping an earlier shown one, draws the others and
 * remembers the drawn, non-dirty ones in visiblePrimitives for the next frame. loadFeatures must
 * run before render, and setLayerMasks before any filtering by layer mask.
 */
package unnamed;

import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.mpm.threed.MapRenderer;
import com.garmin.obn.client.mpm.threed.PolylineSimplifier;
import java.util.Hashtable;
import java.util.Vector;

public final class FeatureRenderer {
	/**
	 * Every item built by loadFeatures: pins first, grouped by icon type, then one item per
	 * distinct name in each layer.
	 */
	private OverlayItemBase[] primitives;
	private int primitiveCount = 0;
	/**
	 * Items kept from the last frame, in draw order; primitiveCount says how many entries are
	 * valid, and the length of 256 caps how many are kept.
	 */
	private OverlayItemBase[] visiblePrimitives = new OverlayItemBase[256];
	private long[] layerMasks;
	/**
	 * One-time flags: pins are projected and y values negated only once, however many frames
	 * render.
	 */
	private boolean initialized = false;
	private boolean yFlipped = false;
	private PolylineSimplifier clipper = new PolylineSimplifier();
	/**
	 * Reused buffer sized for every primitive, every kept item and one selected-point item.
	 */
	private OverlayItemBase[] drawList = null;

	static {
		OverlayItemBase.loadResources();
	}

	/**
	 * Layers are visited from the last layer id to the first, so their items follow the pins in
	 * that order; within a layer, features sharing a name share one item that collects segments
	 * from each of them.
	 */
	public final void loadFeatures(TileData tile, SortedEntryList features, String[] strings) {
		Vector collected = new Vector();
		collectSegments(tile, collected);
		int i, n;

		int[] layerIds;
		for (i = (layerIds = MapRenderer.layerIds).length - 1; i >= 0; --i) {
			FeatureBlock feature;
			if ((feature = features.findByKey(layerIds[i])) != null) {
				// Fresh per layer, so a name repeated in two layers yields two items.
				Hashtable byName = new Hashtable();
				boolean simplified = MapRenderer.isArea(layerIds[i]);
				short[] nameIndices = feature.getNameIndices();
				short[] coords = feature.getCoordinates();
				short[] pointCounts = feature.getPointCounts();
				short[] styles = feature.getStyles();
				int featureCount = pointCounts.length;
				int coordIndex = 0;

				for (int j = 0; j < featureCount; ++j) {
					short nameIndex;
					// A negative name index gives the feature no item, but its points are still
					// counted below so coordIndex stays aligned.
					if ((nameIndex = nameIndices[j]) >= 0) {
						String name = strings[nameIndex];
						OverlayItemBase item;
						if ((item = (OverlayItemBase) byName.get(name)) == null) {
							if (simplified) {
								item = new PositionMarker();
							} else {
								boolean isIcon;
								// A first char with code 1 to 4 gives a HighwayShield item; any
								// other first char gives a ShadedFaceRenderer.
								switch (name.charAt(0)) {
									case 1:
									case 2:
									case 3:
									case 4:
										isIcon = true;
										break;
									default:
										isIcon = false;
								}

								if (isIcon) {
									item = new HighwayShield();
								} else {
									item = new ShadedFaceRenderer();
								}
							}

							item.label = name;
							byName.put(name, item);
							collected.addElement(item);
						}

						short pointCount = pointCounts[j];
						if (simplified) {
							// Area features with fewer than two points add nothing; the others add
							// one zero-length segment at their bounding-box centre.
							if (pointCount >= 2) {
								short minX = coords[coordIndex << 1];
								short minY = coords[(coordIndex << 1) + 1];
								short maxX = minX;
								short maxY = minY;

								int p;
								int cx;
								for (p = 1; p < pointCount; ++p) {
									// Precedence makes this (coordIndex + p) << 1, the x slot of
									// point p; the y slot follows it.
									cx = coords[coordIndex + p << 1];
									short cy = coords[(coordIndex + p << 1) + 1];
									if (cx > maxX) {
										maxX = (short) cx;
									}

									if (cx < minX) {
										minX = (short) cx;
									}

									if (cy > maxY) {
										maxY = (short) cy;
									}

									if (cy < minY) {
										minY = (short) cy;
									}
								}

								// Centres come from floor-halving the sums: points (10, 4) and
								// (20, -6) give 15 and -1, stored with y negated as {15, 1, 15,
								// 1}. cx is reused to hold the y centre.
								p = minX + maxX >> 1;
								cx = minY + maxY >> 1;
								item.addPoint(new int[]{p, -cx, p, -cx}, styles[j]);
							}
						} else if (item instanceof ShadedFaceRenderer) {
							// Uppercases the name and abbreviates the first whole-word match of
							// each street term.
							item.label = replaceFirst(replaceFirst(replaceFirst(replaceFirst(replaceFirst(item.label.toUpperCase(), "STREET", "ST"), "ROAD", "RD"), "HIGHWAY", "HWY"), "BOULEVARD", "BLVD"), "AVENUE", "AVE");
							int[][] points = new int[pointCount][2];

							for (int p = 0; p < pointCount; ++p) {
								// Shifted left 16 bits to match the 30 << 16 tolerance; each kept
								// point is shifted back down when its segment is added.
								points[p][0] = coords[coordIndex + p << 1] << 16;
								points[p][1] = coords[(coordIndex + p << 1) + 1] << 16;
							}

							// The first n entries of points now hold the kept points; with fewer
							// than two, no segment is added.
							n = clipper.simplify(30 << 16, points, points);

							for (int p = 1; p < n; ++p) {
								// Each segment runs from kept point p back to point p - 1, with
								// both y values negated.
								item.addPoint(new int[]{points[p][0] >> 16, -points[p][1] >> 16, points[p - 1][0] >> 16, -points[p - 1][1] >> 16}, styles[j]);
							}
						} else {
							if (pointCount >= 2) {
								// Other items get only the feature's first segment, points 0 to 1,
								// and from four points up its last segment too; coordIndex << 1 +
								// 0 parses as coordIndex << 1, the first x.
								item.addPoint(new int[]{coords[coordIndex << 1 + 0], -coords[(coordIndex << 1) + 1], coords[(coordIndex << 1) + 2], -coords[(coordIndex << 1) + 3]}, styles[j]);
							}

							if (pointCount >= 4) {
								item.addPoint(new int[]{coords[(coordIndex << 1) + (pointCount << 1) - 4], -coords[(coordIndex << 1) + (pointCount << 1) - 3], coords[(coordIndex << 1) + (pointCount << 1) - 2], -coords[(coordIndex << 1) + (pointCount << 1) - 1]}, styles[j]);
							}
						}
					}

					// Advances even for unnamed features, since the coordinates are packed feature
					// after feature.
					coordIndex += pointCounts[j];
				}
			}
		}

		this.primitives = new OverlayItemBase[collected.size()];
		collected.copyInto(this.primitives);
	}

	/**
	 * Replaces only the first, case-sensitive whole-word match; "MAIN STREET" with STREET to ST
	 * gives "MAIN ST", "BROADWAY" stays. No match returns the input.
	 */
	private static final String replaceFirst(String text, String target, String replacement) {
		int index = text.indexOf(target);
		// Searching resumes one char later, so in "STREETSIDE STREET" the second STREET is the one
		// replaced.
		while (index >= 0 && !isWordAt(text, index, target.length())) {
			index = text.indexOf(target, index + 1);
		}
		if (index >= 0) {
			text = (new StringBuffer()).append(text.substring(0, index)).append(replacement).append(text.substring(index + target.length())).toString();
		}

		return text;
	}

	private static boolean isWordAt(String s, int start, int length) {
		int end = start + length;
		// Word boundaries are the string ends or any char that is not a letter or digit, such as a
		// space or hyphen.
		return (start == 0 || !isWordChar(s.charAt(start - 1)))
				&& (end == s.length() || !isWordChar(s.charAt(end)));
	}

	private static boolean isWordChar(char c) {
		return Character.isUpperCase(c) || Character.isLowerCase(c) || Character.isDigit(c);
	}

	/**
	 * Buckets pins by icon type, which must be 0 to 6, then emits them type by type, each bucket
	 * in feature order. Buckets start at 8 slots and double when full.
	 */
	private static void collectSegments(TileData tile, Vector out) {
		PinOverlay[][] byType = new PinOverlay[7][];
		int[] counts = new int[7];
		Feature[] features = tile.getFeatures();
		int[] coords = tile.getCoordinates();

		for (int i = 0; i < features.length; ++i) {
			if (features[i] instanceof IconInfo) {
				IconInfo icon;
				int index = (icon = (IconInfo) features[i]).getCoordIndex();
				int type = icon.getType();
				PinOverlay pin = new PinOverlay(icon.getType(), icon.getValue(), coords[index << 1], coords[(index << 1) + 1]);
				PinOverlay[] bucket;
				if ((bucket = byType[type]) == null) {
					byType[type] = new PinOverlay[8];
				} else if (bucket.length == counts[type]) {
					PinOverlay[] grown = new PinOverlay[bucket.length << 1];
					System.arraycopy(bucket, 0, grown, 0, bucket.length);
					byType[type] = grown;
				}

				byType[type][counts[type]++] = pin;
			}
		}

		for (int i = 0; i < byType.length; ++i) {
			for (int k = 0; k < counts[i]; ++k) {
				out.addElement(byType[i][k]);
			}
		}

	}

	/**
	 * Indexed by a point's id; render reads it whenever the layer mask is nonzero.
	 */
	public final void setLayerMasks(long[] masks) {
		this.layerMasks = masks;
	}

	/**
	 * A layerMask of 0 turns off mask filtering of kept items; the view's centre is passed to
	 * selectNearest.
	 */
	public final void render(MidpGfx gfx, long layerMask, MapRenderer renderer, RotatedRect view, MapViewState state) {
		Stopwatch timer;
		(timer = new Stopwatch()).start();
		// Pins get their screen position only here, from the transform current at the first
		// render; later frames reuse it.
		if (!this.initialized) {
			TileTransform transform = renderer.getTransform();

			int i;
			for (i = 0; i < this.primitives.length; ++i) {
				if (this.primitives[i] instanceof PinOverlay) {
					PinOverlay pin = (PinOverlay) this.primitives[i];
					int[] pts = new int[4];
					transform.toScreen(pin.sourceWidth, pin.sourceHeight, pts, 0);
					// Equal ends make a zero-length segment, added with style -1.
					pts[2] = pts[0];
					pts[3] = pts[1];
					pin.addPoint(pts, (short) -1);
				}
			}

			this.initialized = true;
		}

		// Runs after the pin projection, so the pins' points are flipped too; each stored segment
		// keeps its y values at indexes 1 and 3.
		if (!this.yFlipped && MapRenderer.isInvertedY()) {
			int length = this.primitives.length;
			for (int i = 0; i < length; ++i) {
				OverlayItemBase item;
				int[][] points = (item = this.primitives[i]).points;
				int count = item.count;
				for (int k = 0; k < count; ++k) {
					points[k][1] = -points[k][1];
					points[k][3] = -points[k][3];
				}
			}

			this.yFlipped = true;
		}

		// The one extra slot holds the selected-point item.
		if (this.drawList == null || this.drawList.length < this.primitives.length + this.visiblePrimitives.length + 1) {
			this.drawList = new OverlayItemBase[this.primitives.length + this.visiblePrimitives.length + 1];
		}

		int drawCount = 0;
		TileTransform transform = renderer.getTransform();
		int n;
		OverlayItemBase item;
		// The selected-point item is rebuilt each frame from its own position, so it is flipped
		// here rather than by the one-time flip.
		if (state.isTrackTraffic() && state.getSelectedPoi() != null) {
			MapPoi poi;
			int[] position = (poi = state.getSelectedPoi()) != null ? poi.getPosition() : null;

			MapPoi poi2;
			int[] anchor = (poi2 = state.getSelectedPoi()) != null ? poi2.getAnchor() : null;
			int[] screen = new int[4];
			transform.toScreen(position[0], position[1], screen, 0);
			screen[2] = screen[0];
			screen[3] = screen[1];
			if (MapRenderer.isInvertedY()) {
				screen[1] = -screen[1];
				screen[3] = -screen[3];
			}

			(item = new PinOverlay(anchor[1], anchor[0], position[0], position[1])).addPoint(screen, (short) -1);
			// Dirty keeps it out of visiblePrimitives; being first in the list, it wins every
			// overlap.
			item.dirty = true;
			this.drawList[drawCount++] = item;
		}

		// Items drawn last frame go first so they keep winning overlaps; they are skipped among
		// the primitives, so each is queued once.
		for (n = 0; n < this.primitiveCount; ++n) {
			if (this.visiblePrimitives[n].anchorX > 0) {
				this.drawList[drawCount++] = this.visiblePrimitives[n];
			}
		}

		// isQueued searches only the first keptEnd entries, which hold the selected-point item and
		// the kept items.
		int keptEnd = drawCount;
		for (n = 0; n < this.primitives.length; ++n) {
			if (!isQueued(this.primitives[n], keptEnd)) {
				this.drawList[drawCount++] = this.primitives[n];
			}
		}

		int centerX = view.getCenterX();
		int centerY = view.getCenterY();
		boolean[] skip = new boolean[drawCount];

		int i;
		for (i = 0; i < drawCount; ++i) {
			// A kept item keeps its chosen point unless the mask is nonzero, the point id is not
			// -1 and its layer bits miss the mask; other items always choose again.
			if ((item = this.drawList[i]).anchorX > 0) {
				short id = item.pointIds[item.selectedIndex];
				if (layerMask != 0L && id != -1 && (this.layerMasks[id] & layerMask) == 0L) {
					item.selectedIndex = -1;
					item.anchorX = 0;
				}
			} else {
				item.selectedIndex = -1;
			}

			if (item.selectedIndex == -1) {
				item.selectNearest(this.layerMasks, layerMask, centerX, centerY, renderer);
			}

			// Items with no selectable point are skipped in culling and drawing; the rest are
			// prepared before their screenRect is read below.
			if (item.selectedIndex == -1) {
				skip[i] = true;
			} else {
				item.prepare(renderer);
			}
		}

		timer.lapAndRestart();
		OverlayItemBase.lastFrameMillis = 0L;
		OverlayItemBase.frameTimeMillis = 0L;
		OverlayItemBase.drawTimeMillis = 0L;

		RotatedRect screenRect;
		// Greedy culling in list order: a shown item hides every later item that overlaps it,
		// while a skipped or off-view item hides nothing. With A overlapping B and B overlapping C
		// but not A, both A and C are drawn.
		for (i = 0; i < drawCount; ++i) {
			if (!skip[i]) {
				screenRect = this.drawList[i].screenRect;
				if (!view.intersects(screenRect)) {
					skip[i] = true;
				} else {
					for (int j = i + 1; j < drawCount; ++j) {
						if (!skip[j] && this.drawList[j].screenRect.intersects(screenRect)) {
							skip[j] = true;
						}
					}
				}
			}
		}

		timer.lapAndRestart();
		boolean daytimeColorMode = state.isDaytimeColorMode();
		// visiblePrimitives is rebuilt from scratch below.
		this.primitiveCount = 0;

		for (i = 0; i < drawCount; ++i) {
			item = this.drawList[i];
			if (skip[i]) {
				// Zeroed so the item is not treated as kept next frame.
				item.anchorX = 0;
			} else {
				item.draw(gfx, daytimeColorMode);
				// A drawn item whose anchorX is still 0 is given a positive value, so it counts as
				// kept.
				if (item.anchorX == 0) {
					item.anchorX = 1533;
				}

				if (item.anchorX > 0 && !item.dirty) {
					this.visiblePrimitives[this.primitiveCount++] = item;
					// A full list ends the loop, so items later in drawList are not drawn this
					// frame.
					if (this.primitiveCount == this.visiblePrimitives.length) {
						break;
					}
				}
			}
		}

		timer.lap();
	}

	/**
	 * Identity search over the first count entries of drawList.
	 */
	private boolean isQueued(OverlayItemBase item, int count) {
		for (int i = 0; i < count; ++i) {
			if (this.drawList[i] == item) {
				return true;
			}
		}
		return false;
	}
}
