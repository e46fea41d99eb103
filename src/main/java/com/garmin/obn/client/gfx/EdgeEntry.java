package com.garmin.obn.client.gfx;

/**
 * Convenience class for polygon fills.
 */
final class EdgeEntry
{
    /**
     * Edge n runs from vertex n to vertex n + 1, wrapping.
     */
    public int index;
    
    /**
     * X change per scanline in 16.16.
     */
    public int slope;
    
    public int xPos;
}
