/*
 * Adapts a vector of Hashtable entries, keyed by MenuItemLoader constants, into list rows with an
 * icon, a label and an action on selection. createView resolves an icon URL, derives it from the
 * image prefix and sprite frame index when absent, and stores it back in the shared entry.
 * getCommand builds a page from the selected entry, copies the entry's command arguments into it,
 * adds every extra object, then hands the page to the navigation app.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.i18n.Resources;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import unnamed.MenuItemLoader;

public class MenuEntries implements ItemSource
{

    /**
     * Each element is cast to Hashtable; an index outside 0..size-1 makes elementAt throw.
     */
    private Vector entries;
    private Hashtable extras;
    /**
     * Example: frame "3" with this prefix gives "/all_main_find_3.png".
     */
    private String imagePrefix = "/all_main_find_";

    public MenuEntries(Vector entries,Hashtable extras)
    {
        this.entries = entries;
        this.extras = extras;
    }

    public final void setImagePrefix(String imagePrefix)
    {
        this.imagePrefix = imagePrefix;
    }

    public final Object getItem(int index)
    {
        return entries.elementAt(index);
    }

    /**
     * Returns null when the entry has neither an image URL nor a frame index.
     */
    public Object createView(ScrollList list, int index, int width, int height)
    {
        GfxImage icon = null;
        Hashtable entry = (Hashtable) entries.elementAt(index);
        String url = (String) entry.get(MenuItemLoader.imageUrl);
        
        if (url == null)
        {
            String frame = (String) entry.get(MenuItemLoader.spriteFrameIndex);
            if (frame != null)
            {
                url = new StringBuffer().append(imagePrefix).append(frame).append(".png").toString();
                // Caching into the entry makes later calls skip derivation, so a prefix set
                // afterwards no longer changes this entry's icon.
                entry.put(MenuItemLoader.imageUrl, url);
            }
        }
        
        if (url != null)
            icon = ImageCache.getImage(url, width, height);
        
        return icon;
    }

    /**
     * A non-empty text id is translated first, an empty one falls through to the raw text, and
     * "???" marks an entry with neither.
     */
    public final String getLabel(int index, IntTriple color)
    {
        Hashtable entry = (Hashtable) entries.elementAt(index);
        String textId = (String) entry.get(MenuItemLoader.textIdString);
        
        if (textId != null && textId.length() > 0)
            return Resources.translate(textId);
        
        String text = (String) entry.get(MenuItemLoader.text);
        if (text == null)
            return "???";
        
        return text;
    }

    public final int getRowCount(ScrollList list)
    {
        return entries.size();
    }

    public final Page getCommand(Component button)
    {
        Page page;
        // The component must be a ScrollList, or the cast throws.
        int index = ((ScrollList) button).getSelectedIndex();
        Hashtable entry = (Hashtable) entries.elementAt(index);
        String pageName = (String) entry.get(MenuItemLoader.commandClass);
        page = Page.createPage(pageName);

        if (page != null)
        {
            Hashtable props = (Hashtable) entry.get(MenuItemLoader.commandArguments);
            // Properties are set from this copy, and only when the entry has command arguments.
            Hashtable copy = new Hashtable();
            
            if (props != null)
            {
                Enumeration keys = props.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String) keys.nextElement();
                    copy.put(key, props.get(key));
                }
                page.setProperties(copy);
            }
            
            if (extras != null)
            {
                Enumeration keys = extras.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String) keys.nextElement();
                    // Extras are applied after the properties, one key at a time through
                    // setObject.
                    page.setObject(key, extras.get(key));
                }
            }
        }

        if (page != null)
            PageManager.getNavApp().onItemSelected(page);
        
        // Navigation happens through onItemSelected, so callers always get null.
        return null;
    }
}
