/*
 * Draws a translated disclaimer title centered at the top of its area, in the given font and theme
 * color 0, then puts back the caller's color and font. The item reports itself as focusable and is
 * one and a half font heights tall.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.i18n.Resources;

import javax.microedition.lcdui.Graphics;

public final class DisclaimerBanner extends LabelItem {

    private GfxFont font = null;
    private String title = null;
    
    public DisclaimerBanner(GfxFont font) {
        title = Resources.translate("TXT_DISCLAIMER_TITLE");
        this.font = font;
    } // DisclaimerBanner

    public final void paint(MidpGfx g, Object type) {
        int oldcolor = g.getColor();
        g.setColor(ThemePalette.colorAt(0));
        GfxFont oldfont = g.getFont();
        g.setFont(font);
        int centerX = PageManager.getScreenWidth() / 2;
        g.drawString(title, centerX, 0, Graphics.TOP | Graphics.HCENTER );
        // Restoring both keeps later items from painting in this banner's color and font.
        g.setColor(oldcolor);
        g.setFont(oldfont);
    }

    public final int getHeight() {
        // For a 12-pixel font this gives 12 + 6 = 18.
        return font.getHeight() + (font.getHeight() / 2);
    }

    public final boolean isFocusable() {
        return true;
    }
} // DisclaimerBanner
