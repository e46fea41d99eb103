package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpSprite;
import com.garmin.obn.client.sys.ManagedModule;

/**
 * L&F for Nuvi.
 */
public final class NuviLookAndFeel extends CdpProvider
                                   implements ManagedModule {

    private MidpSprite batteryStatusIcon;
    private MidpSprite gpsStatusIcon;
    private MidpSprite cellStatusIcon;
    private MidpSprite mainMenuBubbleIcon;
    private MidpSprite scrollHorizontalDayIcon;
    private MidpSprite scrollVerticalDayIcon; 
    private MidpSprite scrollHorizontalNightIcon;
    private MidpSprite scrollVerticalNightIcon;
    private MidpSprite radioButtonIcon;
    private MidpSprite checkBoxIcon;

    /**
     * Static, so one renderer is shared by every instance, including those installed by
     * init.
     */
    private static MenuItemRenderer theme;

    public final void init() {
        // Installs a fresh instance through setInstance; sprites cached in this instance are not
        // carried over to it.
        setInstance(new NuviLookAndFeel());
    }

    //
    // return the sprite for the supplied image id, loading it on first use;
    // unknown ids return null
    //
    protected final MidpSprite createImage(int what) {
        // Ids 1005 to 1014 each map to one image, loaded through ImageCache on first request and
        // kept in its field afterwards. 1009 and 1010 are the horizontal scroll images for day and
        // night, 1011 and 1012 the vertical ones.
        MidpSprite res = null;
        switch (what) {
        case 1005:
            if (batteryStatusIcon == null) {
                batteryStatusIcon = ImageCache.getSprite("/all_battery_status.png", 27, 12);
            }
            res = batteryStatusIcon;
            break;
        case 1006:
            if (gpsStatusIcon == null) {
                gpsStatusIcon = ImageCache.getSprite("/all_gps_status.png", 38, 12);
            }
            res = gpsStatusIcon;
            break;
        case 1007:
            if (cellStatusIcon == null) {
                cellStatusIcon = ImageCache.getSprite("/all_cell_status.png", 37, 12);
            }
            res = cellStatusIcon;
            break;
        case 1008:
            if (mainMenuBubbleIcon == null) {
                mainMenuBubbleIcon = ImageCache.getSprite("/main_menu_bubble.png", 10, 10);
            }
            res = mainMenuBubbleIcon;
            break;
        case 1009:
            if (scrollHorizontalDayIcon == null) {
                scrollHorizontalDayIcon = ImageCache.getSprite("/scroll_horizontal_day.png", 7, 14);
            }
            res = scrollHorizontalDayIcon;
            break;
        case 1010:
            if (scrollHorizontalNightIcon == null) {
                scrollHorizontalNightIcon = ImageCache.getSprite("/scroll_horizontal_night.png", 7, 14);
            }
            res = scrollHorizontalNightIcon;
            break;
        case 1011:
            if (scrollVerticalDayIcon == null) {
                scrollVerticalDayIcon = ImageCache.getSprite("/scroll_vertical_day.png", 15, 7);
            }
            res = scrollVerticalDayIcon;
            break;
        case 1012:
            if (scrollVerticalNightIcon == null) {
                scrollVerticalNightIcon = ImageCache.getSprite("/scroll_vertical_night.png", 15, 7);
            }
            res = scrollVerticalNightIcon;
            break;
        case 1013:
            if (radioButtonIcon == null) {
                radioButtonIcon = ImageCache.getSprite("/radio_button.png", 15, 17);
            }
            res = radioButtonIcon;
            break;
        case 1014:
            if (checkBoxIcon == null) {
                checkBoxIcon = ImageCache.getSprite("/check_box.png", 15, 20);
            }
            res = checkBoxIcon;
            break;
        default:
            break;
        }

        return res;
    }

    //
    // shared item renderer, created on first use
    //
    protected final MenuItemRenderer createHandler() {
        if (theme == null) {
            theme = new MenuItemPainter();
        }
        return theme;
    }

    /**
     * The lifecycle hooks do nothing; cached sprites and the shared renderer stay in place across
     * pause, resume and stop.
     */
    public final void resume() {
    }

    public final void pause() {
    }

    public final void stop() {
    }
}
