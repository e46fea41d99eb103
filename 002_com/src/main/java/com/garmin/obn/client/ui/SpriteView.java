/*
 * Draws one chosen frame of a sprite at a given position and reports the sprite's size. A frame
 * index outside the sprite's frame range is kept, but then nothing is painted.
 */
package com.garmin.obn.client.ui;

import unnamed.Graphics;
import unnamed.Sprite;

public final class SpriteView {

    private Sprite sprite = null;

    private int frame = 0;

    public SpriteView(Sprite sprite, int i) {
        if (sprite == null) {
            // A null sprite is rejected at once.
            throw new IllegalArgumentException("sprite == null not allowed");
        }
        this.sprite = sprite;
        this.frame = i;
        if (this.frame >= 0 && this.frame < sprite.getFrameCount()) {
            sprite.setFrame(this.frame);
        }
    }

    public final void paint(Graphics dg, int i, int i2) {
        if (this.frame >= 0 && this.frame < this.sprite.getFrameCount()) {
            // The position is set on each paint, so one sprite can be drawn at different places.
            this.sprite.setPosition(i, i2);
            this.sprite.paint(dg);
        }
    }

    public final int getHeight() {
        return this.sprite.getHeight();
    }

    public final int getWidth() {
        return this.sprite.getWidth();
    }
}
