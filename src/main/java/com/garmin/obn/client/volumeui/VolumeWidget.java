/*
 * Draws a volume bar overlay and lets keys or pointer taps change the level in steps of ten.
 * destroyComponents arms a three-second DelayTimer that runs VolumeTask to pop the page. Input is
 * ignored until that timer is active, and each accepted input reschedules it. Both input paths
 * push the new level to SoundSettings and redraw only the bar, and onHide saves the level to
 * Preferences.
 */
package com.garmin.obn.client.volumeui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.rms.Preferences;
import com.garmin.obn.client.snd.SoundKeys;
import com.garmin.obn.client.snd.SoundSettings;
import com.garmin.obn.client.syspage.KeyCodes;
import unnamed.DelayTimer;

import javax.microedition.lcdui.Graphics;

public final class VolumeWidget extends ContainerPanel {

	private int centerY;
	private int width;
	private int height;
	private GfxImage icon;
	private int margin = 10;
	private int level;
	private int barTop;
	private GfxFont font;
	private int barHeight;
	private int innerWidth;
	/**
	 * Bar origin and length from the last paint; pointer hit tests and dirty rectangles both use
	 * them.
	 */
	private int barLeft;
	private int barLength;
	private boolean changed;
	/**
	 * Null until destroyComponents runs, so any earlier input is ignored.
	 */
	private DelayTimer ticker;

	public VolumeWidget() {
		level = SoundSettings.getVolumeSetting();
		icon = ImageCache.getImage("/all_main_find_26.png", 0, 0);
		layout(PageManager.getScreenWidth(), PageManager.getScreenHeight());
	}

	public final void destroyComponents() {
		PageManager.getSystemPage().setKeyState(3);
		VolumeTask task = new VolumeTask(this);
		// closes the widget after three seconds without input
		ticker = new DelayTimer(task, 3000L, 5);
		ticker.schedule();
	}

	public final void onHide() {
		Preferences.writeInt(SoundKeys.volumeKey, level);
		ticker.stop();
	}

	public final void onResize(int newWidth, int newHeight) {
		layout(newWidth, newHeight);
	}

	private void layout(int newWidth, int newHeight) {
		centerY = newHeight >> 1;
		width = newWidth;
		// e.g. unit width 40 gives height 36, margin 12, bar height 24 and font size 21.
		height = PageDrawing.getScreenUnitWidth() * 9 / 10;
		margin = height / 6 << 1;
		innerWidth = width - (margin << 1);
		barHeight = height - margin;
		// Provisional length until the first paint replaces it with the measured track width.
		barLength = PageManager.getScreenWidth() - icon.getWidth() - margin - 3 - 14 - 9;
		font = PageManager.getFont(barHeight * 9 / 10, 0);
	}

	protected final void paint(MidpGfx gfx) {
		int top = centerY - (height >> 1);
		String text = new StringBuffer().append(Integer.toString(level)).append("%").toString();
		PageDrawing.drawFrameStyledWithColor(gfx, margin, top, innerWidth, height, ThemePalette.colorAt(22), (byte) 0);
		gfx.setColor(ThemePalette.colorAt(23));
		gfx.fillRect(margin + 3, top + 3, innerWidth - 6, height - 6);
		gfx.drawImage(icon, 0, centerY, Graphics.VCENTER | Graphics.LEFT);
		gfx.setColor(ThemePalette.colorAt(22));
		int borderWidth = PageDrawing.getBorderWidth();
		int iconWidth = icon.getWidth();
		// minus sign left of the bar
		gfx.drawLine(iconWidth, centerY, iconWidth + 7 - 1, centerY);
		// Track starts after the icon, the 7-pixel minus sign, a 3-pixel gap and half the border.
		int leftEdge = iconWidth + 7 + 3 + (borderWidth >> 1);
		int rightEdge = PageManager.getScreenWidth() - margin - 3 - 3 - 7;
		// plus sign right of the bar
		gfx.drawLine(rightEdge, centerY, rightEdge + 7 - 1, centerY);
		gfx.drawLine(rightEdge + 3, centerY - 3, rightEdge + 3, centerY + 3);
		int trackRight;
		int trackWidth = (trackRight = rightEdge - 3 - (borderWidth >> 1)) - leftEdge;
		gfx.setColor(ThemePalette.colorAt(24));
		PageDrawing.drawFrameStyled(gfx, leftEdge, centerY - (barHeight >> 1), trackWidth, barHeight, (byte) 1);
		gfx.setFont(font);
		gfx.setColor(0);
		gfx.drawString(text, leftEdge + (trackWidth >> 1), centerY - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
		barLeft = leftEdge;
		barTop = centerY - (barHeight >> 1);
		barLength = trackWidth;
		if (level != 0) {
			// Scales the level over the track minus its two 1-pixel frame edges; e.g. level 50 on
			// a 102-pixel track fills 50 pixels.
			int fillWidth = level * (trackWidth - 2) / 100;
			PageDrawing.drawHorizontalStripes(gfx, leftEdge + 1, barTop + 1, leftEdge + fillWidth, barHeight - 2);
			// redraw the label in white over the filled part only
			gfx.setClip(leftEdge + 1, barTop, fillWidth, barHeight);
			gfx.setFont(font);
			gfx.setColor(-1);
			gfx.drawString(text, leftEdge + (trackWidth >> 1), centerY - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
			gfx.setClip(0, 0, PageManager.getScreenWidth(), PageManager.getScreenHeight());
		}
	}

	public final boolean isActive() {
		return true;
	}

	public final int handleInput(KeyCodes keys) {
		if (ticker != null && ticker.isActive()) {
			// getSelectKey supplies the horizontal coordinate and getBackKey the vertical one.
			int x = keys.getSelectKey();
			int y = keys.getBackKey();
			int type;
			if ((type = keys.getMenuKey()) == 1002 || type == 1004) {
				ticker.reschedule();
				ticker.schedule();
				// Hit zone reaches one bar height above and one below the bar.
				if (y >= barTop - barHeight && y <= barTop + (barHeight << 1)) {
					// Taps at or beyond either bar end jump straight to 0 or 100, and do nothing
					// if the level is already there.
					if (x <= barLeft && level != 0) {
						level = 0;
						SoundSettings.setVolume(level);
						PageManager.markDirty(barLeft, barTop, barLength, barHeight);
					} else if (x >= barLeft + barLength && level != 100) {
						level = 100;
						SoundSettings.setVolume(level);
						PageManager.markDirty(barLeft, barTop, barLength, barHeight);
					} else {
						int offset;
						int percent;
						// e.g. bar length 100 and offset 47 give 47, remainder 7, so the level
						// becomes 50.
						if ((percent = (offset = x - barLeft) * 100 / barLength) >= 0 && percent <= 100) {
							// round to the nearest multiple of ten
							int remainder = percent % 10;
							int tens;
							int rounded;
							if ((rounded = (tens = percent / 10 * 10) + (remainder >= 5 ? 10 : 0)) != level) {
								level = rounded;
								SoundSettings.setVolume(level);
								PageManager.markDirty(barLeft, barTop, barLength, barHeight);
							}
						}
					}
				}
			}
		}
		return 2;
	}

	public final int resolveKey(int key) {
		int result = 1;
		if (ticker != null && ticker.isActive()) {
			// Keys 8, 6 and 13 step up unless the level is above 90, so 90 becomes 100 and 100
			// stays.
			if (key != 8 && key != 6 && key != 13 || level > 90) {
				// Keys 3, 4 and 14 step down unless the level is below 10; keys 13 and 14 at a
				// limit are consumed without a change.
				if (key != 3 && key != 4 && key != 14 || level < 10) {
					if (key == 13 || key == 14) {
						ticker.reschedule();
						ticker.schedule();
						return 2;
					}
					// Keys 5 and 1 close the overlay; keys not handled here return 1.
					if (key == 5 || key == 1) {
						PageManager.popPage();
					}
				} else {
					ticker.reschedule();
					ticker.schedule();
					level -= 10;
					result = 2;
				}
			} else {
				ticker.reschedule();
				ticker.schedule();
				level += 10;
				result = 2;
			}
			// Result 2 arises only from a step, so only real changes reach SoundSettings and the
			// redraw.
			changed = result == 2;
			if (changed) {
				SoundSettings.setVolume(level);
				PageManager.markDirty(barLeft, barTop, barLength, barHeight);
			}
		}
		return result;
	}

}
