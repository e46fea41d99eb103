/*
 * Paints a header band across the screen width: a filled background with an accent line and an
 * edge-lighting line along its bottom, then one line of text over it. The text is either a String
 * passed in directly or a distance-and-direction phrase. That phrase is built through
 * LocationManager from a FavoriteData, or from a Hashtable holding "dlat"/"dlon", relative to the
 * current location label. The caller's clip is saved first and restored on both return paths.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.Display;
import com.garmin.obn.client.ui.Palette;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.sys.PropertyStore;

import java.util.Hashtable;

import unnamed.DeviceIds;
import unnamed.FavoriteData;
import unnamed.Font;
import unnamed.Graphics;
import unnamed.Strings;
import unnamed.TextUtil;

/**
 * A painter that displays either the given text or the distance
 * and direction of a location from the current location label.
 */
public final class LocationLabelPainter extends TextLabel {
	public LocationLabelPainter() {
		super();
	}
	
	public final boolean isSelectable() {
		return false;
	}
	
	public final void paint(Graphics g, Object rawData) {
		String s = null;
		
		//save the clip we were handed and restore it at the end
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		//set the constraints for our painting proc
		int left = 0;
		int top = 0;
		// bottom is the band height; the band covers rows 0 to bottom-1.
		int right = Display.getScreenHeight();
		int bottom = right;
		
		//set clip
		g.setClip(0,0,ScreenManager.getScreenWidth(),bottom);
		//fill in rect
		g.setColor(Palette.getColor(39));
		// The fill stops two rows short so the two lines fit below it; with bottom 20, the fill
		// covers rows 0-17, the accent is row 18 and the edge lighting is row 19.
		g.fillRect(0,0,ScreenManager.getScreenWidth(),bottom - 2);
		//draw accent line
		g.setColor(Palette.getColor(40));
		g.drawLine(0,bottom - 2,ScreenManager.getScreenWidth(),bottom - 2);
		//draw edge lighting
		g.setColor(Palette.getColor(41));
		g.drawLine(0,bottom - 1,ScreenManager.getScreenWidth(),bottom - 1);
		
		//set the text color
		g.setColor(Palette.getColor(42));
		
		if (rawData instanceof String) {
			s = (String)rawData;
		} else {
			String latitude = null;
			String longitude = null;
			if (rawData instanceof FavoriteData) {
				FavoriteData fav = (FavoriteData)rawData;
				latitude = fav.getLatitude();
				longitude = fav.getLongitude();
			} else if (rawData instanceof Hashtable) {
				Hashtable h = (Hashtable)rawData;
				
				latitude = (String)h.get("dlat");
				longitude = (String)h.get("dlon");
			} else {
				// Unrecognized data leaves the band drawn with no text.
				g.setClip(clipX,clipY,clipWidth,clipHeight);
				return;
			}
			
			Timestamp t = LocationManager.distanceTo(latitude,longitude);
			long distance = t.getTimestamp();
			String dstr = t.formatTime();
			
			// Defaults to true when the property is absent; any value other than "true"
			// (case-insensitive) turns directions off.
			boolean usecardinal = PropertyStore.getString("Use-Cardinal-Directions","true").equalsIgnoreCase("true");
			String sdist = LocationManager.formatDistance(latitude,longitude,false);
			StringBuffer buf = new StringBuffer();
			String locationLabel = LocationManager.getLocationLabel();
			// When the label is the current location, the text is the distance prefix plus the
			// distance, and the direction is added only when directions are on and the distance is
			// at least 300.
			if (locationLabel.equals(Strings.get("TXT_CURRENT_LOCATION"))) {
				buf.append(Strings.get("TXT_DISTANCE"));
				buf.append(dstr);
				if (usecardinal && distance >= 300) {
					buf.append(" ");
					buf.append(sdist);
				}
			} else {
				buf.append(dstr);
				if (usecardinal) {
					buf.append(" ");
				}
				// Traced cases: with directions on and distance at or over the threshold, the text
				// is "<dist> <dir> <of> <label>"; every other case gives "<dist> <from> <label>".
				long threshold = DeviceIds.getInstance().getDistanceThreshold();
				if (distance >= threshold) {
					if (usecardinal) {
						buf.append(sdist);
						buf.append(" ");
						buf.append(Strings.get("TXT_OF"));
					} else {
						buf.append(" ");
						buf.append(Strings.get("TXT_FROM"));
					}
				} else {
					if (!usecardinal) {
						buf.append(" ");
					}
					buf.append(Strings.get("TXT_FROM"));
				}
				buf.append(" ");
				buf.append(locationLabel);
			}
			s = buf.toString();
		}
		
		if (s != null) {
			Font oldFont = g.getFont();
		
			Font f = ScreenManager.getFont(Display.getFontFace(),1);
			
			// One padding is kept on each side; for example, width 176 with padding 4 gives 168.
			int maxWidth = ScreenManager.getScreenWidth() - (Display.getPadding() << 1);
			int width = f.stringWidth(s);
			String s2 = null;
			
			if (width > maxWidth) {
				s2 = TextUtil.truncate(s,maxWidth,f);
			} else {
				s2 = s;
			}
			left = Display.getPadding();
			// With bottom 20 and font height 12, top is 10 - 6 = 4.
			top = (bottom >> 1) - (f.getHeight() >> 1);	//vertically center
			g.setFont(f);
			g.drawString(s2,left,top,20);
			// Restored so later painting on this Graphics keeps its own font.
			g.setFont(oldFont);
		}
		
		//restore the clip area
		g.setClip(clipX,clipY,clipWidth,clipHeight);
	}
}
