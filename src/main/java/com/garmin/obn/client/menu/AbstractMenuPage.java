/*
 * Builds the grid menu shown when this page's screen is created. It reuses the overlay of a
 * selectable grid page that is already showing, or else asks the subclass for a parent action.
 * Menu items come from the "menuId" property through MenuItemLoader, else from a "menuDefs"
 * object; when neither exists, a "menuListener" item source is used instead. Subclass factories
 * build the page from whichever input was found. initMenu runs from the constructor, so a subclass
 * can call excludeKey there before createScreen uses the keys.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import unnamed.MenuItemLoader;

public abstract class AbstractMenuPage extends Page {
    
    /**
     * Property keys left out of the table given to createPageFromItems; each is later passed to
     * applyExcludedKey in insertion order.
     */
    private Vector excludedKeys = new Vector();

    public AbstractMenuPage() {
        super(Resources.translate("TXT_MENU"), MenuItem.FLAG_EMPTY);

        // Runs inside the superclass constructor, before any subclass field initializers have run.
        initMenu();
    }

    public final ContainerPanel createScreen() {
        LabelItem item = null;
        
        ContainerPanel page = PageManager.getCurrentPage();
        // Only a selectable grid page hands its overlay on, and the new page is then marked
        // selectable as well.
        if (page instanceof GridMenuPage) {
            GridMenuPage gridPage = (GridMenuPage) page;
            if (gridPage.getSelectable()) {
                item = gridPage.getOverlay();            
            }
        }
        
        boolean gridSelectable = false;
        if (item != null) {
            gridSelectable = true;            
        } else {
            item = createParentAction();    
        }

        GridMenuPage newPage = null;
        
        String menuId = null;
        Vector menuDefs = null;
        ItemSource menuListener = null;
                                
        // menuId takes precedence over menuDefs; the "menuListener" path is used only when both
        // are absent.
        menuId = getProperty("menuId");
        if (menuId != null)
            menuDefs = MenuItemLoader.buildMenuItems(menuId);
        else
            menuDefs = (Vector) getObject("menuDefs");

        if (menuDefs == null) {
            menuListener = (ItemSource) getObject("menuListener");
            
            newPage = createPage(menuListener, item);                    
        } else {
            Hashtable pageProps = new Hashtable();
            
            // With a single property, such as only "menuId", nothing is copied and
            // createPageFromItems gets an empty table.
            if (getProperties().size() > 1) {
                Enumeration keys = getProperties().keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    if (!excludedKeys.contains(key))
                        pageProps.put(key, getObject(key));
                }
            }                            
            
            newPage = createPageFromItems(menuDefs, pageProps, item);           
        }

        // The title is menuId, so pages built from "menuDefs" or "menuListener" get a null title.
        newPage.setTitle(menuId);
        newPage.setSelectable(gridSelectable);
        
        applyExcludedKeys(newPage);
        
        return newPage;
    }
    
    public final void excludeKey(String key) {
        if (!excludedKeys.contains(key))
            excludedKeys.addElement(key);
    }
    
    protected abstract GridMenuPage createPage(ItemSource provider, LabelItem item);
    protected abstract GridMenuPage createPageFromItems(Vector items, Hashtable hashTable, LabelItem item);
    
    protected abstract void initMenu();
    protected abstract void applyExcludedKey(GridMenuPage page, String key);
    protected abstract LabelItem createParentAction();    

    private void applyExcludedKeys(GridMenuPage page) {
        Enumeration enumeration = excludedKeys.elements();
        
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            
            applyExcludedKey(page, key);
        }
    }            
}
