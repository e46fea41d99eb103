/*
 * Graphics backend registry: calling init on a concrete subclass makes it the shared instance, and
 * the static factories for fonts, images and sprites then forward each request to that instance's
 * protected abstract hooks. Lifecycle methods other than init do nothing, so the registration
 * stays in place after pause or stop.
 */
package com.garmin.obn.client.gfx;

import com.garmin.obn.client.sys.ManagedModule;

import java.io.IOException;
import java.io.InputStream;

public abstract class GfxModule implements ManagedModule {
	/**
	 * Set only by init. Every static factory below dereferences it, so init must have
	 * run on an instance first.
	 */
	private static GfxModule instance;

	public final void init() {
		// A later init on another instance replaces the registration for all subsequent factory
		// calls.
		instance = this;
	}

	public final void resume() {
	}

	/**
	 * Final and empty, so subclasses cannot add pause handling; the same holds for resume and
	 * stop.
	 */
	public final void pause() {
	}

	public final void stop() {
	}

	/**
	 * Forwards only face, style and size to the active module.
	 */
	public static GfxFont createSurface(int faceCode, int styleCode, int sizeCode, int setCode) {
		return instance.newSurface(faceCode, styleCode, sizeCode);
	}

	/**
	 * Each factory delegates to the module most recently registered through init.
	 */
	public static GfxFont createFont(String face) {
		return instance.newFont(face);
	}

	public static GfxFont createStyledFont(String face, int style, int size, int flags) {
		return instance.newStyledFont(face, style, size, flags);
	}

	/**
	 * An IOException from the subclass hook passes straight through to the caller, as with
	 * loadImageFromPath.
	 */
	public static GfxImage loadImage(InputStream in) throws IOException {
		return instance.newImage(in);
	}

	public static GfxImage createBlankImage(int width, int height) {
		return instance.newBlankImage(width, height);
	}

	public static GfxImage loadImageFromPath(String path) throws IOException {
		return instance.newImageFromPath(path);
	}

	public static GfxImage createRgbImage(int[] rgbData, int width, int height, boolean processAlpha) {
		return instance.newRgbImage(rgbData, width, height, processAlpha);
	}

	public static MidpSprite createSprite(GfxImage source, int width, int height) {
		return instance.newSprite(source, width, height);
	}

	/**
	 * Subclasses implement these hooks, and each static factory above calls exactly one of them
	 * with the arguments it forwards.
	 */
	protected abstract GfxFont newSurface(int faceCode, int styleCode, int sizeCode);

	protected abstract GfxFont newFont(String face);

	protected abstract GfxFont newStyledFont(String face, int style, int size, int flags);

	protected abstract GfxImage newImage(InputStream in) throws IOException;

	protected abstract GfxImage newBlankImage(int width, int height);

	protected abstract GfxImage newImageFromPath(String path) throws IOException;

	protected abstract GfxImage newRgbImage(int[] rgbData, int width, int height, boolean processAlpha);

	protected abstract MidpSprite newSprite(GfxImage source, int width, int height);
}
