/*
 * Represents a map point of interest with an integer position, a name, an icon and an optional
 * anchor pair, built directly or from a Place record. Equality compares name, position and anchor,
 * while the hash uses only position. That pairing lets removeDuplicates collapse equal points
 * through Hashtable keys. iconForType maps a type and subtype to one of the bundled icons, each
 * loaded on first use and kept in a shared static cache.
 */
package unnamed;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MapPoi {

	private String name;
	private int[] position;
	private GfxImage icon;
	private int[] anchor;
	private Place source;
	/**
	 * Indexed like iconPaths; a slot stays null until its image loads.
	 */
	private static GfxImage[] iconCache = new GfxImage[15];

	public static MapPoi create(int lat, int lon, String name, GfxImage icon) {
		// Passing -1 for both anchor values leaves the anchor null.
		return new MapPoi(null, lat, lon, name, icon, -1, -1);
	}

	public static MapPoi fromRecord(Place place, GfxImage icon) {
		IconInfo info = place.getIcon();
		// Coordinates are parsed from text here, so non-integer text throws NumberFormatException;
		// a Place without icon info gets no anchor.
		return new MapPoi(place,
				Integer.parseInt(place.getLat()),
				Integer.parseInt(place.getLon()),
				place.getTitle(),
				icon,
				info != null ? info.getType() : -1,
				info != null ? info.getValue() : -1);
	}

	private MapPoi(Place source, int lat, int lon, String name, GfxImage icon, int anchorX, int anchorY) {
		this.source = source;
		position = new int[] { lat, lon };
		this.name = name;
		this.icon = icon;
		// An anchor exists if either value is non-negative; only when both are negative does it
		// stay null.
		if (anchorX >= 0 || anchorY >= 0) {
			anchor = new int[] { anchorX, anchorY };
		}
	}

	public final int[] getPosition() {
		return position;
	}

	public final String getName() {
		return name;
	}

	public final GfxImage getIcon() {
		return icon;
	}

	public final int[] getAnchor() {
		return anchor;
	}

	public final boolean equals(Object other) {
		boolean result = false;
		if (other instanceof MapPoi) {
			MapPoi otherPoi = (MapPoi) other;
			boolean anchorsMatch = false;
			// Anchors match when both are absent or both hold the same two values.
			if (anchor == null && otherPoi.anchor == null) {
				anchorsMatch = true;
			} else if (anchor != null && otherPoi.anchor != null
					&& anchor[0] == otherPoi.anchor[0] && anchor[1] == otherPoi.anchor[1]) {
				anchorsMatch = true;
			}
			if ((name == null ? otherPoi.name == null : name.equals(otherPoi.name))
					&& position[0] == otherPoi.position[0]
					&& position[1] == otherPoi.position[1]
					&& anchorsMatch) {
				result = true;
			}
		}
		return result;
	}

	public final Object getSource() {
		return source;
	}

	public static Vector removeDuplicates(Vector input) {
		Hashtable seen = new Hashtable();
		int size = input.size();
		for (int i = 0; i < size; i++) {
			MapPoi poi = (MapPoi) input.elementAt(i);
			// The first of several equal points is kept.
			if (!seen.containsKey(poi)) {
				seen.put(poi, Boolean.TRUE);
			}
		}
		// Output order follows Hashtable enumeration, not input order.
		Vector result = new Vector(seen.size());
		Enumeration keys = seen.keys();
		while (keys.hasMoreElements()) {
			result.addElement(keys.nextElement());
		}
		return result;
	}

	public final int hashCode() {
		// Packs the first coordinate into the high bits and the low 16 bits of the second; e.g. 1
		// and 2 give 65538, and equal points always share it.
		return position[0] << 16 | position[1] & 0xffff;
	}

	public static GfxImage iconForType(int type, int subtype) {
		// types above 225 map onto the same categories
		if (type > 225) {
			type -= 225;
		}
		switch (type) {
			case 42:
				return loadIcon(9);
			case 43:
				return loadIcon(10);
			case 44:
				switch (subtype) {
					case 5:
						return loadIcon(12);
					case 11:
						return loadIcon(5);
					default:
						return loadIcon(0);
				}
			case 45:
				return loadIcon(6);
			case 46:
				switch (subtype) {
					case 6:
						return loadIcon(8);
					default:
						return loadIcon(13);
				}
			case 47:
				switch (subtype) {
					case 1:
						return loadIcon(8);
					case 2:
					case 8:
					case 23:
						return loadIcon(14);
					case 3:
					case 7:
					case 10:
					case 11:
					case 12:
					case 14:
						return loadIcon(1);
					case 5:
					case 21:
						return loadIcon(4);
					case 6:
						return loadIcon(3);
					default:
						break;
				}
				// Subtypes without a match fall through to the log line and a null result.
				break;
			case 48:
				switch (subtype) {
					case 1:
						return loadIcon(2);
					case 2:
						return loadIcon(7);
					case 3:
					case 4:
					case 5:
					case 7:
						return loadIcon(4);
					case 8:
						return loadIcon(2);
					default:
						break;
				}
				break;
			default:
				break;
		}
		System.out.println(new StringBuffer().append("unknown type: ").append(type).append(",").append(subtype).toString());
		return null;
	}

	private static GfxImage loadIcon(int index) {
		try {
			// A failed load returns null and leaves the slot empty, so the next call tries again.
			if (iconCache[index] == null) {
				iconCache[index] = GfxModule.loadImageFromPath(iconPaths[index]);
			}
			return iconCache[index];
		} catch (Exception e) {
			return null;
		}
	}

	private static final String[] iconPaths = new String[15];

	static {
		iconPaths[0] = "/map_icon_attractions.png";
		iconPaths[1] = "/map_icon_auto_services.png";
		iconPaths[2] = "/map_icon_badge.png";
		iconPaths[3] = "/map_icon_bank.png";
		iconPaths[4] = "/map_icon_building.png";
		iconPaths[5] = "/map_icon_church.png";
		iconPaths[6] = "/map_icon_entertainment.png";
		iconPaths[7] = "/map_icon_first_aid.png";
		iconPaths[8] = "/map_icon_fuel.png";
		iconPaths[9] = "/map_icon_knife.png";
		iconPaths[10] = "/map_icon_lodging.png";
		iconPaths[11] = "/map_icon_recreation.png";
		iconPaths[12] = "/map_icon_school.png";
		iconPaths[13] = "/map_icon_shopping.png";
		iconPaths[14] = "/map_icon_transportation.png";
	}

}
