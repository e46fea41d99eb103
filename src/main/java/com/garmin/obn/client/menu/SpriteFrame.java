/*
 * Pairs a required sprite with one frame index and draws that frame at a given position. Its width
 * and height come from the sprite's frame size.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.gfx.MidpSprite;

public final class SpriteFrame {
	private int frameIndex = 0;
	private MidpSprite sprite = null;

	public SpriteFrame(MidpSprite sprite, int frameIndex) {
		if (sprite == null) {
			throw new IllegalArgumentException("sprite == null not allowed");
		}

		this.sprite = sprite;
		this.frameIndex = frameIndex;

		// An out-of-range index is kept. drawFrame then paints nothing, while width and height
		// still come from the sprite.
		if (frameIndex >= 0 && frameIndex < sprite.getFrameCount()) {
			sprite.setFrame(this.frameIndex);
		}

	}

	public final void drawFrame(MidpGfx g, int x, int y) {
		if (frameIndex >= 0 && frameIndex < sprite.getFrameCount()) {
			// The frame is set again before each draw, so the draw does not depend on which frame
			// the sprite was last left on.
			sprite.setFrame(frameIndex);
			sprite.setReferencePixel(x, y);
			sprite.paint(g);
		}

	}

	public final int getHeight() {
		return this.sprite.getFrameHeight();
	}

	public final int getWidth() {
		return this.sprite.getFrameWidth();
	}
}
