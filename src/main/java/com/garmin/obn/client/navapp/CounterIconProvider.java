/*
 * Supplies icons for a main-menu list by building an image path from a per-entry frame number.
 * createView reads the entry's frame and adds one when the row is the selected row of a list that
 * is the menu's current component. It then loads the image named by the prefix plus that frame.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.MenuEntries;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.ImageCache;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;

final class CounterIconProvider extends MenuEntries {

    private final MainMenuPage menu;
    private final String iconPrefix;

    public CounterIconProvider(final MainMenuPage menu, final Vector aEntries,
                               final String iconPrefix) {
        super(aEntries, null);
        this.menu = menu;
        this.iconPrefix = iconPrefix;
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.MenuEntries#createView(com.garmin.obn.client.menu.ScrollList, int, int, int)
     */
    public final Object createView(final ScrollList aList, final int aRow, final int aType, final int aExpire) {
        int frame = 0;
        final Hashtable entry = (Hashtable) getItem(aRow);
        // A missing frame key leaves frame 0, while a non-numeric value makes parseInt throw
        // NumberFormatException.
        final String frameStr = (String) entry.get(MenuItemLoader.spriteFrameIndex);
        if (frameStr != null) {
            frame = Integer.parseInt(frameStr); // just pass it
        }

        final int sel = aList.getSelectedIndex();
        final int current = MainMenuPage.getCurrentIndex(menu);
        final Component[] children = menu.getComponents();
        // If the list is the active component, use the next frame for the selected entry
        if (sel == aRow && current < children.length && children[current] == aList) {
            frame++;
        }

        return ImageCache.getImage(iconPrefix + frame + ".png", 0, 0);
    }
}
