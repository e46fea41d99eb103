/*
 * Fills the screen black and draws the splash image centred over it.
 */
package com.garmin.obn.client.sys;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen shown at startup.
 * 
 */
public final class SplashCanvas extends Canvas  {
	private Image splashImage;

	protected SplashCanvas() {
		try {
			splashImage = Image.createImage("/whereis_navigator_240x266.png");
		} catch (IOException e) {
		}
	}

	protected final void paint(final Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setFont(Font.getDefaultFont());
		g.setColor(0xFF000000);
		g.fillRect(0, 0, w, h);
		// Halving with shifts centres the image: on a 320-pixel-high screen, a 266-pixel image
		// gets y = 160 - 133 = 27.
		int y = (h >> 1) - (splashImage.getHeight() >> 1);
		int x = (w >> 1) - (splashImage.getWidth() >> 1);
		g.drawImage(splashImage, x, y, 0);
	}

}
