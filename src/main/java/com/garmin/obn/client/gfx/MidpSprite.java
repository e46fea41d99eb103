/*
 * Wraps a MIDP game Sprite cut from a GfxImage into frames of the given size. Frame, position and
 * reference-pixel calls pass straight through, and painting uses the Graphics held by a MidpGfx.
 * The frame size is kept so callers can read it back.
 */
package com.garmin.obn.client.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MidpSprite
{
    private Sprite sprite;

    private int frameHeight;
    
    private int frameWidth;
    
    protected MidpSprite(GfxImage image, int frameWidth, int frameHeight)
    {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.sprite = new Sprite(image.getImage(), frameWidth, frameHeight);
    }
    

    public final  void    setFrame(int sequenceIndex)
    {
    	sprite.setFrame(sequenceIndex);
    }
    
    public final void setPosition(int x, int y){
    	sprite.setPosition(x, y);
    }
    
    /**
     * A null gfx fails the instanceof test and throws IllegalArgumentException.
     */
    public final void paint(MidpGfx gfx)
    {
    	if(gfx instanceof MidpGfx)
    	{
    		Graphics g = gfx.getGraphics();
    		sprite.paint(g);
    	}
    	else
    	{
    		throw new IllegalArgumentException("gfx is not instanceof MidpGfx");
    	}
    }
    	

	/**
	 * Moves the sprite so that the pixel chosen with defineReferencePixel lands at (x, y).
	 */
	public final  void    setReferencePixel(int x, int y)
	{
		sprite.setRefPixelPosition(x, y);
    }
	
	public final int getFrameWidth()
	{
		return frameWidth;
	}
	
	public final int getFrameHeight()
	{
		return frameHeight;
	}
	
	public final void defineReferencePixel(int x, int y)
	{
		sprite.defineReferencePixel(x, y);
	}
	
	public final int getFrameCount()
	{
		return sprite.getFrameSequenceLength();
	}
}
