/*
 * Gives the MIDP implementation of GfxModule's factories. Font requests made by style name go to
 * BitmapFont, by numeric codes to SystemFont, and by face name to VectorFont. Each image factory
 * wraps the matching lcdui Image.createImage call in a GfxImage, and the stream and path forms
 * pass on its IOException.
 */
package com.garmin.obn.client.gfx;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class MidpGfxModule extends GfxModule {
	protected final GfxFont newStyledFont(String face, int style, int size, int flags) {
		return new BitmapFont(face, style, size, flags);
	}

	protected final GfxFont newSurface(int faceCode, int styleCode, int sizeCode) {
		return new SystemFont(faceCode, styleCode, sizeCode);
	}

	protected final GfxFont newFont(String face) {
		return new VectorFont(face);
	}

	protected final GfxImage newImage(InputStream in) throws IOException {
		return new GfxImage(Image.createImage(in));
	}

	protected final GfxImage newBlankImage(int width, int height) {
		return new GfxImage(Image.createImage(width, height));
	}

	protected final GfxImage newImageFromPath(String path) throws IOException {
		return new GfxImage(Image.createImage(path));
	}

	/**
	 * When processAlpha is false, lcdui treats every pixel as fully opaque.
	 */
	protected final GfxImage newRgbImage(int[] rgbData, int width, int height, boolean processAlpha) {
		return new GfxImage(Image.createRGBImage(rgbData, width, height, processAlpha));
	}

	protected final MidpSprite newSprite(GfxImage source, int width, int height) {
		// A null source fails this test and gets the exception below.
		if (source instanceof GfxImage) {
			return new MidpSprite(source, width, height);
		}
		throw new IllegalArgumentException("image is not instanceof MidpImage");
	}
}
