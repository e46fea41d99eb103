package com.garmin.obn.client.locationui;

import com.garmin.obn.client.menu.ContainerListener;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import unnamed.Place;

/**
 * <p>Full-screen view listing search-qualifying locations.</p>
 *
 */

public final class LocationPage extends ContainerPanel
        implements ContainerListener {
    private ScrollList list;
    private final MenuItem titleBar = Page.BACK_COMMAND;
    private MenuItem bottomBar = Page.OK_COMMAND;
    private final LocationListForm results;
    private final boolean noHeader;

    /**
     * Base constructor.
     *
     * @param results the LocationList component used to populate this page
     * @param noHeader true if no location header is added when no label is
     *        given; it also selects the row list instead of the scroll list
     * @param label locator label written to the header text area
     */
    public LocationPage(LocationListForm results, boolean noHeader, LabelItem label) {
        super();

        this.results = results;
        this.noHeader = noHeader;

        // An explicit label always wins. Without one, a LocationHeader is added only when noHeader
        // is false.
        if (label == null) {
            if (!this.noHeader) {
                this.overlay = new LocationHeader();
            }
        } else {
            this.overlay = label;
        }

        // Layout must follow the overlay assignment, because the overlay changes the list's top
        // and height.
        layoutList(PageManager.getScreenWidth(), PageManager.getScreenHeight());

        addListener(titleBar);

        // OK is shown when there is no dedicated OK key. With one, select is added only on
        // three-softkey devices, and otherwise no bottom bar is added.
        if (!SystemPageFeatures.hasDedicatedOkKey()) {
            addListener(bottomBar);
        } else if (SystemPageFeatures.hasThreeSoftkeys()) {
            bottomBar = Page.SELECT_COMMAND;
            addListener(bottomBar);
        }

        // Removed again in onScreenLeave when this page is left.
        PageManager.addListener((ContainerListener) this);
    }

    /** Clean up components. */
    public final void destroyComponents() {
        PageManager.getSystemPage().setKeyState(4);
        super.destroyComponents();
    }

    public final void onHide() {
        super.onHide();
    }

    /**
     * Adjust the bounds of all containers.
     *
     * @param w new width
     * @param h new height
     */
    public final void onResize(int w, int h) {
        layoutList(w, h);
    }

    /**
     * Resize or calculate the bounds of the scroll list.
     *
     * @param w available width
     * @param h available height
     */
    private void layoutList(int w, int h) {
        int logicalWidth;
        int x;
        int y;
        int width;
        int height;
        int itemCount;

        logicalWidth = PageDrawing.getScreenUnitWidth();
        itemCount = 0;
        x = 0;
        width = w;
        y = 0;
        height = h;

        // The overlay takes the top unit. Height 320 with a unit of 20 gives y 20, height 300 and
        // 15 rows.
        if (overlay != null) {
            overlay.setHeight(logicalWidth);
            y += logicalWidth;
            height -= overlay.getHeight();
        }

        // Integer division drops a partial last row.
        itemCount = height / logicalWidth;

        // The list is created once; later calls only update its bounds.
        if ((list == null) && !noHeader) {
            list = new ScrollList(x, y, width, height, itemCount, 1, results);
            addComponent(list);
        } else if ((list == null) && noHeader) {
            list = new LocationRowList(x, y, width, height, results);
            addComponent(list);
        } else {
            list.setBounds(x, y, width, height, itemCount, 1);
        }
    }

    /** Paint the component. */
    public final void paint(MidpGfx gfx) {
        if (overlay != null) {
            Object ref;
            Place place;

            // The header follows the selected place. A place missing either coordinate shows only
            // its name, since strings are drawn as they are.
            place = (Place) results.getItem(list.getSelectedIndex());

            if ((place.getLat() == null) || (place.getLon() == null)) {
                ref = place.getName();
            } else {
                ref = place;
            }

            paintOverlay(gfx, ref);
        }

        paintComponents(gfx);
    }

    public final int defaultKeyResult(int keyCode) {
        return this.resolveKey(keyCode);
    }

    protected final int resolveKeyAction(int keyCode) {
        return super.resolveKeyAction(keyCode);
    }

    /** Handle events from the ScrollList. */
    public final void dispatchEvent(final MenuItem event) {
        // The bottom bar runs the selected item's command. Other events go to the listener, if one
        // is set.
        if (event == bottomBar) {
            results.getCommand(list);
        } else if (listener != null) {
            listener.onItemSelected(event);
        }
    }

    /** Handle a screen leave event. */
    public final void onScreenLeave(ContainerPanel screen) {
        // Only leave events of this panel itself are handled.
        if (screen == this) {
            // Clears the selection and stops listening, pairing the registration made in the
            // constructor.
            results.resetSelection();
            PageManager.removeListener((ContainerListener) this);
        }
    }

    /** Do nothing; Required by ContainerListener interface. */
    public final void onScreenEnter(ContainerPanel screen) {
        // Do nothing.
    }

    /**
     * Replace the overlay header with a new value and cause the list component
     * to resize as appropriate.
     *
     * @param label a LabelItem instance
     */
    public final void setOverlay(LabelItem label) {
        super.setOverlay(label);
        // Re-layout is needed because the overlay's presence changes the list's top and height.
        layoutList(PageManager.getScreenWidth(), PageManager.getScreenHeight());
    }

    /**
     * Pass the page to the result list as its default command and add it to
     * this panel.
     *
     * @param p the page
     */
    public final void onEvent(Page p) {
        results.setDefaultCommand(p);
        addListener(p);
    }

    public final void onFocusChanged(boolean b) {
        results.setPreferName(true);
    }
}
