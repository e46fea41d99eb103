package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.Palette;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TextLabel;

import unnamed.Font;
import unnamed.Graphics;
import unnamed.Strings;

/**
 * Title banner of the disclaimer list screen.
 */
public final class DisclaimerBanner extends TextLabel {
    private Font banner = null; // font of the title
    private String title = null; // title text
    
    /**
     * Constructor.
     * 
     * @param font the font of the title.
     */ 
    public DisclaimerBanner (Font font) {
        super();
        title = Strings.get("TXT_DISCLAIMER_TITLE");
        banner = font;        
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.garmin.obn.client.ui.TextLabel
     * #paint(unnamed.Graphics, Object)
     */
    public void paint(Graphics g, Object item) {
        // Save the current colour and font so the shared Graphics is restored after the title is
        // drawn. Rows painted later with the same context would otherwise inherit the banner
        // style.
        int color = g.getColor();
        g.setColor(Palette.getColor(0));
        Font font = g.getFont();
        g.setFont(banner); 
        // The title is drawn at the horizontal middle of the screen, at y 0.
        g.drawString(title, ScreenManager.getWidth()/2, 
                  0 , 
                  17);        
        g.setColor(color);
        g.setFont(font);
        
    }    
    
    /*
     * (non-Javadoc)
     * @see com.garmin.obn.client.ui.TextLabel
     * #getLineHeight()
     */
    public int getLineHeight() {
        // one and a half times the font height
        return banner.getHeight() + banner.getHeight()/2;
    }    
    
    /*
     * (non-Javadoc)
     * @see com.garmin.obn.client.ui.TextLabel
     * #isSelectable()
     */
    public boolean isSelectable() {
        return true;
    }     
}
