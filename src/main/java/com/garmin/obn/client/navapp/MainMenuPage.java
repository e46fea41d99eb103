/*
 * Lays out a two-part main menu. The first two menu items become a large primary bar and every
 * remaining item goes to a smaller secondary bar; each bar is backed by a CounterIconProvider with
 * its own icon path prefix. The constructor splits the items and calls layout, which loads icons
 * to size the bars and places them along the bottom in landscape or down the right side in
 * portrait, recording a divider position. paint re-runs layout when the orientation no longer
 * matches, shades the secondary side of the divider, then draws the overlay banner and the bars.
 * Left-flagged key events ask the focused bar's provider for its command; all other events go to
 * the listener.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.CdpProvider;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.MenuEntries;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedGrid;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.gfx.MidpSprite;
import com.garmin.obn.client.gfx.Point;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;

public final class MainMenuPage extends ContainerPanel {
    /**
     * Icon files are named prefix + frame index + ".png", for example /main_menu_primary_0.png.
     */
    private static String primaryIconPath="/main_menu_primary_";
    private static String secondaryIconPath="/main_menu_secondary_";

    private PagedGrid primaryBar;
    private PagedGrid secondaryBar;
    private CounterIconProvider primaryItems;
    private CounterIconProvider secondaryItems;
    /**
     * Y coordinate of the divider in landscape and X coordinate in portrait; paint fills the
     * secondary side of it.
     */
    private int dividerPos;
    private boolean wide;
    /**
     * Pixel size of the first secondary icon that loaded, or 0,0 if none did; every layout call
     * sets it again.
     */
    private Point secondaryItemSize;
    private int itemGap;
    /**
     * Allocated here with one slot per secondary item and handed out through getItemOffsets.
     */
    private int[] itemOffsets;

    public MainMenuPage(Vector menuItems,LabelItem banner) {
        // Registers OK when the device has no dedicated OK key, or SELECT when it has one and also
        // three softkeys; otherwise no command listener is added here.
        if (!SystemPageFeatures.hasDedicatedOkKey()) {
            addListener(Page.OK_COMMAND);
        } else if (SystemPageFeatures.hasThreeSoftkeys()) {
            addListener(Page.SELECT_COMMAND);
        }
        // At least two items are required: the first two always go to the primary bar, and count
        // must not be negative for the arrays below.
        int count=menuItems.size()-2;
        Vector primary=new Vector(2);
        Vector secondary=new Vector(count);
        for (int i=0;i<2;++i) {
            Hashtable item=(Hashtable)(menuItems.elementAt(i));
            // Primary items get frame indexes 0 and 2. Because loadIcons also loads index+1 when
            // resizing, each primary item uses a pair of icon files.
            item.put(MenuItemLoader.spriteFrameIndex,Integer.toString(i<<1));
            primary.addElement(item);
        }
        for (int i=2,l=menuItems.size();i<l;++i) {
            secondary.addElement(menuItems.elementAt(i));
        }
        primaryItems=new CounterIconProvider(this,primary,primaryIconPath);
        secondaryItems=new CounterIconProvider(this,secondary,secondaryIconPath);
        itemOffsets=new int[count];
        setOverlay(banner);
        layout(PageManager.getScreenWidth(),
                PageManager.getScreenHeight());
    }

    /**
     * Items without a spriteFrameIndex are skipped. The result is the size of the first image that
     * loaded, so the layout sizes a bar from that one icon.
     */
    private Point loadIcons(MenuEntries provider,int w,int h) {
        boolean resize=ImageCache.isResizeEnabled();
        String path= (provider==primaryItems)?primaryIconPath:secondaryIconPath;
        Point result=null;
        for (int i=0,l=provider.getRowCount(null);i<l;++i) {
            Hashtable item=(Hashtable)provider.getItem(i);
            String frameIndex=(String)item.get(MenuItemLoader.spriteFrameIndex);
            if (frameIndex!=null) {
                int index=Integer.parseInt(frameIndex);
                GfxImage img=ImageCache.getImage(path+index+".png",w,h);
                // With resizing on, the image at index+1 is also requested at the same size; its
                // return value is discarded.
                if (resize) {
                    ImageCache.getImage(path+(index+1)+".png",w,h);
                }
                if (result==null && img!=null) {
                    result=new Point(img.getWidth(),img.getHeight());
                }
            }
        }
        if (result==null) result=new Point(0,0);
        return result;
    }

    private void layout(int w,int h) {
        // A square screen counts as landscape.
        wide=w>=h;
        if (wide) {
            int wi=w;
            // In landscape, primary icons are requested at 43% of the screen height and secondary
            // ones at 20%, with width passed as 0.
            int he=(h*43)/100;
            loadIcons(primaryItems,0,he);
            he=(h*20)/100;
            wi=0;
            secondaryItemSize=loadIcons(secondaryItems,wi,he);
            int yoffset=overlay==null?0:overlay.getHeight();
            wi=w;
            he=h-yoffset;
            int sh=0;
            if (secondaryItemSize!=null) {
                int size=secondaryItemSize.y;
                // The gap is a tenth of the icon size. A 48 px tall secondary icon gives gap 4 and
                // strip height 52; on a 240 px screen that means sy 188 and dividerPos 188+26-2 =
                // 212.
                itemGap=size/10;
                sh=size+itemGap;
            }
            int sy=h-sh;
            // A margin of a quarter icon width on each side narrows the secondary bar.
            int sx=secondaryItemSize.x>>2;
            int sw=w-(sx<<1);
            // The primary bar takes 70% of the height below the overlay.
            int ph=(he*70)/100;
            dividerPos=sy+(sh>>1)-(itemGap>>1);
            // Both bars exist after the first layout, so later calls from a resize or an
            // orientation change only reposition them instead of adding components again.
            if (secondaryBar!=null && primaryBar!=null) {
                secondaryBar.configure(sx,sy,sw,sh,1,0,1002);
                primaryBar.configure(0,yoffset,wi,ph,1,2,1002);
            }
            else {
                secondaryBar=new ItemGrid(this,sx,sy,sw,sh,1,0,1002,secondaryItems);
                primaryBar=new SliderItem(this,0,yoffset,wi,ph,1,2,1002,primaryItems);
                // The primary bar is added before the secondary one, which makes selected index 0
                // the primary bar, as dispatchEvent and getCurrentIndex expect.
                addComponent(primaryBar);
                addComponent(secondaryBar);
            }
        }
        else {
            // portrait
            int wi=(w*57)/100;
            int he=0;
            loadIcons(primaryItems,wi,he);
            he=(w*20)/100;
            wi=0;
            secondaryItemSize=loadIcons(secondaryItems,wi,he);
            int yoffset=overlay==null?0:overlay.getHeight();

            int sw=0;
            int size=0;
            if (secondaryItemSize!=null) {
                size=secondaryItemSize.x;
                itemGap=size/10;
                // The secondary column sits at the right edge, as wide as one icon plus its gap,
                // and the primary bar fills the rest. With 48 px icons on a 240 px wide screen: sw
                // 52, sx 188, dividerPos 212.
                sw=size+itemGap;
            }

            int sx=w-sw;
            int sh=h-yoffset;
            int pw=w-sw;
            int ph=h-yoffset;

            dividerPos=sx+(sw>>1)-(itemGap>>1);

            if (secondaryBar!=null && primaryBar!=null) {
                secondaryBar.configure(sx,yoffset,sw,sh,
                        0,1,1001);
                primaryBar.configure(0,yoffset,pw,ph,
                        2,1,1001);
            }
            else {
                secondaryBar=new ItemGrid(this,sx,yoffset,sw,sh,0,
                        1,1001,secondaryItems);
                primaryBar=new SliderItem(this,0,yoffset,pw,ph,
                        2,1,1001,
                        primaryItems);
                addComponent(primaryBar);
                addComponent(secondaryBar);
            }
        }
    }

    public final void onResize(int w,int h) {
        layout(w,h);
    }

    public final void paint(MidpGfx g) {
        PageDrawing.fillScreen(g);
        // Orientation is checked on every paint, so the layout follows a rotation even if onResize
        // was not called.
        boolean wideScreen=PageManager.getScreenWidth()>=
        PageManager.getScreenHeight();
        if (wide!=wideScreen) {
            layout(PageManager.getScreenWidth(),
                    PageManager.getScreenHeight());
            wide=wideScreen;
        }
        int lineColor=ThemePalette.colorAt(39);
        int fillColor=ThemePalette.colorAt(36);
        // The area past the divider is filled with palette colour 36, and a one-pixel line in
        // colour 39 marks the divider itself.
        if (wide) {
            g.setColor(fillColor);
            g.fillRect(0,dividerPos,PageManager.getScreenWidth(),
                    PageManager.getScreenHeight()-dividerPos);
            g.setColor(lineColor);
            g.fillRect(0,dividerPos,PageManager.getScreenWidth(),1);
        }
        else {
            g.setColor(fillColor);
            g.fillRect(dividerPos,0,
                    PageManager.getScreenWidth()-dividerPos,
                    PageManager.getScreenHeight());
            g.setColor(lineColor);
            g.fillRect(dividerPos,0,1,
                    PageManager.getScreenHeight());
        }
        // The overlay is repainted only when the clip starts within its height.
        if ((overlay!=null) && (g.getClipY()<=overlay.getHeight())) {
            paintOverlay(g,null);
        }
        // The bars are painted last so they sit above the fill and the divider.
        paintComponents(g);
    }

    public final void dispatchEvent(MenuItem op) {
        int flags=op.getFlags();
        // For a left-flagged event, the focused bar decides which provider's getCommand runs, and
        // its return value is not used here. Other events go to the listener when one is set.
        if ((flags&MenuItem.FLAG_LEFT)!=0) {        	
        	Component focus = getComponents()[getSelectedIndex()];
        	if (focus != primaryBar) {
            	secondaryItems.getCommand(secondaryBar);
            	return;
        	} else {
        		primaryItems.getCommand(primaryBar);
        	}
        } else {
            if (listener!=null) {
            	listener.onItemSelected(op);
            }
        }
    }

    /**
     * These static accessors give other code in this package read access to the layout state
     * without exposing the fields.
     */
    static PagedGrid getPrimaryBar(MainMenuPage page) {
        return page.primaryBar;
    }

    static PagedGrid getSecondaryBar(MainMenuPage page) {
        return page.secondaryBar;
    }

    static int[] getItemOffsets(MainMenuPage page) {
        return page.itemOffsets;
    }

    static boolean getWide(MainMenuPage page) {
        return page.wide;
    }

    static Point getSecondaryItemSize(MainMenuPage page) {
        return page.secondaryItemSize;
    }

    static int getItemGap(MainMenuPage page) {
        return page.itemGap;
    }

    static String getSecondaryIconPath() {
        return secondaryIconPath;
    }

    /** Index of the focused bar: 0 is the primary bar, 1 the secondary (the order they are added). */
    static int getCurrentIndex(MainMenuPage page) {
        return page.getSelectedIndex();
    }

    /**
     * Draws a filled, framed box with sprite 1008, whose frames 0 to 3 are the top-left,
     * top-right, bottom-left and bottom-right corners. Corners are taken as square, since the
     * frame width also serves as their height, and edges and centre are filled with the colour
     * already set on g. For x 10, y 20, w 100, h 60 and 8 px corners: right corners at x 102,
     * bottom corners at y 72, edge strips 84 wide, centre band 44 high.
     */
    static void drawFrame(MainMenuPage outer,MidpGfx g,int x,int y,int w,int h) {
        MidpSprite sprite=CdpProvider.getImage(1008);
        int cornerSize=sprite.getFrameWidth();
        int leftX=x;
        int topY=y;
        int rightX=x+w-cornerSize;
        int bottomY=y+h-cornerSize;

        sprite.setPosition(leftX,topY);
        sprite.setFrame(0);
        sprite.paint(g);

        g.fillRect(leftX+cornerSize,topY,w-(cornerSize<<1),cornerSize);
        sprite.setPosition(rightX,topY);
        sprite.setFrame(1);
        sprite.paint(g);

        sprite.setPosition(leftX,bottomY);
        sprite.setFrame(2);
        sprite.paint(g);
        g.fillRect(leftX+cornerSize,bottomY,w-(cornerSize<<1),cornerSize);
        sprite.setPosition(rightX,y+h-cornerSize);
        sprite.setFrame(3);
        sprite.paint(g);

        g.fillRect(leftX,y+cornerSize,w,h-(cornerSize<<1));
    }
}
