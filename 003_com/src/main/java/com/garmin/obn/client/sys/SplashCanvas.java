/*
 * Shows a splash screen: both logo images are loaded once when the canvas is built, and each paint
 * fills the whole canvas with black and draws one logo centred on it, using the wide logo on
 * screens more than 350 pixels across.
 */
package com.garmin.obn.client.sys;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

	private Image logoImage;
	private Image wideLogoImage;

	protected SplashCanvas() {
		try {
			logoImage = Image.createImage("/whereis_navigator_240x266.png");
			wideLogoImage = Image.createImage("/whereis_navigator_400x210.png");
		} catch (IOException ex) {
			// ignore
		}
	}

	protected void paint(Graphics g) {
		int screenWidth = getWidth();
		int screenHeight = getHeight();

		g.setFont(Font.getDefaultFont());
		g.setColor(0xFF000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (screenWidth > 350) {
			logoImage = wideLogoImage;
		}

		// get location for the splash image
		int splashY = (screenHeight >> 1)
				- (logoImage.getHeight() >> 1);
		int splashX = (screenWidth >> 1)
				- (logoImage.getWidth() >> 1);

		// Anchor 0 counts as top-left, so splashX and splashY are the image's top-left corner; for
		// example, a 480-wide screen and a 400-wide logo give splashX = 240 - 200 = 40.
		g.drawImage(logoImage, splashX, splashY, 0);
	}
}
