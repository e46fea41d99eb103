/*
 * Shows the active route's turns as a scrolling list with one row per turn that has non-blank
 * text. onRouteReceived filters the route features into turnIndices, and onSegmentChanged moves
 * turnStart past turns already reached. paint snapshots the turns and indices so the row callbacks
 * (getLabel, getDescription, getRowCount, createView) can read rows offset by turnStart. The
 * constructor registers the panel with Nav and PageManager, and it unregisters when it is the
 * panel being left. Key handling switches the overlay title between a navigating mode at row 0 and
 * a scrolling mode elsewhere.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ContainerListener;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.LabelSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.nav.RouteListener;
import com.garmin.obn.client.syspage.KeyCodes;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Vector;

import unnamed.GeoUtil;
import unnamed.Feature;
import com.garmin.obn.client.sys.Logger;
import unnamed.TileData;
import unnamed.FrameRecord;

/**
 * The turn-by-turn route display.
 *
 */
public final class TurnListMenu extends ContainerPanel implements LabelSource, ContainerListener, RouteListener {

    // parallel arrays.
    private Feature[] displayTurns; // The turn display currently being painted
    /**
     * Name table of the current route; each FrameRecord's text index points into it.
     */
    private String[] turnTexts;

    /**
     * Back command, added as a listener in the constructor and intercepted in dispatchEvent.
     */
    private final MenuItem systemPage = Page.BACK_COMMAND;

    private int[] turnIndices = null; // Translates an on-screen position to the
    // routeTurns index

    private int[] displayIndices; // turnIndices as of the paint, indexing displayTurns

    /**
     * Position in turnIndices of the first row, so row n is the filtered turn at turnStart + n.
     */
    private int turnStart = 0; // The index of the first turn displayed

    private Nav nav;

    /**
     * True in navigating mode, false while the user has scrolled away from the top rows.
     */
    private boolean listVisible = true;

    private Feature[] routeTurns; // The actual turns of the current route.

    /**
     * Time of the last error panel. The starting value is far below any current
     * System.currentTimeMillis(), so the first error passes the 15000 ms check.
     */
    private long lastErrorTime = 2143289344L;

    /**
     * Compared by identity with nav.getRoute() in destroyComponents to detect a newer route.
     */
    private TileData route; // The route last seen by the turn list

    private int scrollPos = 0;

    /**
     * syncWithNav compares against this to skip onSegmentChanged when the segment index has not
     * changed.
     */
    private int lastOffset = 0; // the last offset passed to onSegmentChanged

    /**
     * Set while the calculating-route panel pushed by onComplete is on screen, so onRouteReceived
     * pops it exactly once.
     */
    private boolean calculating = false;
    /**
     * While true, every paint forces row 0 and navigating mode; resolveKey clears it.
     */
    private boolean routeChanged = false; // indicates whether a new route has been recieved

    // Guards the turn arrays and turnStart.
    private byte[] turnLock = new byte[0];

    /**
     * Cache of the last row count returned by getRowCount.
     */
    private int routeTurnCount;

    /**
     * Arrow images are named prefix + number + ".png", with the number chosen in createView.
     */
    private static String arrowImagePrefix = "/turn_arrows_green_";

    /**
     * Created by the first updateLayoutAt call in the constructor, so it is non-null after
     * construction.
     */
    private ScrollList turnList = null;

    /**
     * The back command first returns to the top of the list, then leaves the page.
     */
    public final void dispatchEvent(MenuItem item) {
        // In scrolling mode back returns to row 0 and navigating mode; in navigating mode it
        // leaves the page.
        if (item == systemPage) {
            synchronized (turnLock) {
                if (!listVisible) {
                    overlay.setText(Resources.translate(MapModeTitles.navigatingTitle));
                    turnList.setSelectedIndex(0);
                    listVisible = true;
                    PageManager.clearScreen();
                } else {
                    PageManager.popPage();
                }
            }
        } else {
            super.dispatchEvent(item);
        }
    }

    public final int handleInput(KeyCodes event) {
        int oldIndex = turnList.getSelectedIndex();
        // The superclass moves the selection first, so the comparison below sees the new row.
        int result = super.handleInput(event);
        if (turnList.getSelectedIndex() != oldIndex) {
            // Landing on row 0 means navigating mode and keeps routeChanged set so paint holds row
            // 0; any other row means scrolling.
            routeChanged = turnList.getSelectedIndex() == 0;
            listVisible = routeChanged;
            overlay.setText(routeChanged ? Resources.translate(MapModeTitles.navigatingTitle) : Resources.translate(MapModeTitles.scrollingTitle));
            PageManager.clearScreen();
        }
        return result;
    }

    protected final int resolveKey(int key) {
        routeChanged = false;
        // Key 8 on row 1 restores navigating mode, and key 3 on any row but 1 enters scrolling
        // mode unless there is a single row; either way the key still goes to the superclass.
        if (key == 8 && turnList.getSelectedIndex() == 1) {
            // switch back to navigating mode
            overlay.setText(Resources.translate(MapModeTitles.navigatingTitle));
            listVisible = true;
            PageManager.clearScreen();
        } else if (key == 3 && (turnList.getSelectedIndex() != 1) && getRowCount(turnList) != 1) {
            overlay.setText(Resources.translate(MapModeTitles.scrollingTitle));
            listVisible = false;
            PageManager.clearScreen();
        }

        return super.resolveKey(key);

    }

    /**
     * Returns true only while nav state is 3 or 4 and the segment index changed. onSegmentChanged
     * has then already cleared the screen, so callers skip their own clear.
     */
    private boolean syncWithNav() {
        int offset = -1;
        boolean markDirty = false;

        boolean isNavigating = false;

        // 3 and 4 are the active navigation states.
        final int navState = nav.getState();
        if (navState == 3 || navState == 4) {
            isNavigating = true;
        }

        // The assignment runs only while navigating, so offset stays -1 otherwise and no segment
        // change is reported.
        if (isNavigating && (offset = nav.getSegmentIndex()) != lastOffset) {
            onSegmentChanged(offset);
            markDirty = true;
        }
        return markDirty;
    }

    public TurnListMenu(TileData route, Nav nav) {
        this.route = route;
        // The overlay must exist before updateLayoutAt, which reserves its height above the list.
        this.overlay = new LabelItem(Resources.translate(MapModeTitles.navigatingTitle));
        this.setOverlay(overlay);

        this.nav = nav;

        // Builds the turn indices for the initial route before the list is laid out and first
        // painted.
        onRouteReceived(route);

        updateLayoutAt(PageManager.getScreenWidth(), PageManager.getScreenHeight());
        addListener(systemPage);

        // Undone in onScreenLeave, and only when this panel is the one being left.
        nav.addListener(this);
        PageManager.addListener(this);
    }

    public final void onScreenEnter(ContainerPanel p) {
    }

    public final void onScreenLeave(ContainerPanel p) {
        if (p == this) {
            nav.removeListener(this);
            PageManager.removeListener(this);
        }
    }

    private void updateLayoutAt(int width, int height) {
        int topMargin = 0;
        // The label height equals one screen unit width; the list starts below it and gets the
        // remaining height.
        int labelHeight = PageDrawing.getScreenUnitWidth();

        if (overlay != null) {
            overlay.setHeight(labelHeight);
            topMargin = labelHeight;
            height -= overlay.getHeight();
        }

        if (turnList == null) {
            // The list takes this panel as its row source, so rows come from getLabel,
            // getDescription and createView.
            turnList = new RouteListItem(0, topMargin, width, height, 3, this);
            this.addComponent(turnList);
        } else {
            turnList.setBounds(0, topMargin, width, height, 0, 3);
        }
    }

    public final void onPosition(int x, int y, int zoomLev) {
        boolean pageChanged = false;

        final int destX = nav.getDestination()[0];
        final int destY = nav.getDestination()[1];

        // When syncWithNav reports a segment change, onSegmentChanged has already cleared the
        // screen, so clearing is skipped.
        pageChanged = syncWithNav();

        synchronized (turnLock) {
            if (!pageChanged) {
                PageManager.clearScreen();
            }
        }

        synchronized (turnLock) {
            // turnStart is compared with segmentCount - 1; for 5 segments with turnStart 4 and an
            // approxDistance of 100 to the destination (under 152), the page pops with the route
            // message suppressed.
            if ((turnStart == nav.getSegmentCount() - 1) && (GeoUtil.approxDistance(x, y, destX, destY) < 152L)) {
                // Close to the end of the last segment: return to navigate mode.
                TurnListCommand.suppressRouteMessage = true;
                PageManager.popPage();
                return;
            }
        }
    }

    public final void onProgress(int progress) {
        boolean pageUpdate = syncWithNav();

        synchronized (turnLock) {
        }
        if (!pageUpdate) {
            PageManager.clearScreen();
        }
    }

    public final void onRouteReceived(TileData newRoute) {
        // Set even for a null route, so the next paint still resets to row 0.
        routeChanged = true;
        if (newRoute == null) {
            Logger.getInstance().info("TurnListMenu.routeUpdate: route ignored - route=null");
            return;
        }

        Feature[] turns = null;
        String[] texts = null;
        route = newRoute;
        turnStart = 0;
        turns = newRoute.getFeatures();
        texts = newRoute.getNames();

        // Calculate the list of turns to display
        int[] indices = null;
        // With no features, indices stays null, and getRowCount then reports zero rows.
        if (turns.length > 0) {
            Vector validIndices = new Vector(); // Indices of valid turns

            for (int i = 0; i < turns.length; ++i) {
                // Non-FrameRecord features are skipped, but they keep their positions because
                // indices refer to the full features array: features [turn "Left", other, turn "
                // ", turn "Exit 5"] give indices {0, 3}.
                if (!(turns[i] instanceof FrameRecord)) {
                    continue;
                }

                FrameRecord turn = (FrameRecord) turns[i];

                int textIndex = turn.getTextIndex();

                String text = null;

                // A text index outside the name table counts as no text, so that turn is dropped.
                if (textIndex >= 0 && textIndex < texts.length) {
                    text = texts[textIndex];
                }

                // Ignore turns that don't have any text associated
                if (text != null && !text.trim().equals("")) {
                    validIndices.addElement(new Integer(i));
                }
            }
            indices = new int[validIndices.size()];

            for (int i = 0; i < indices.length; ++i) {
                indices[i] = ((Integer) validIndices.elementAt(i)).intValue();
            }
        }

        // Synchronize only for copying turn descriptions to internal variables
        synchronized (turnLock) {
            // All three are swapped under one lock so readers never pair new indices with old
            // turns or names.
            routeTurns = turns;
            turnIndices = indices;
            turnTexts = texts;
        }

        // Pops the calculating panel pushed by onComplete once the route arrives.
        if (calculating) {
            calculating = false;
            // pop progress
            PageManager.popPage();
        }
        scrollPos = 0;

        PageManager.clearScreen();
    }

    public final void onDistance(int type) {
        long now = System.currentTimeMillis();
        // Shows at most one error panel per 15000 ms; type 0 shows nothing and leaves the timer
        // alone, and unknown types show the raw number.
        if (now - lastErrorTime > 15000) {
            String mesg = null;

            switch (type) {
                case 0:
                    mesg = null;
                    break;
                case 1:
                    mesg = Resources.translate("TXT_ERROR_CALCULATE_ROUTE");
                    break;
                case 2:
                    mesg = Resources.translate("TXT_CANNOT_ROUTE_TO_LOCATION");
                    break;
                case 3:
                    mesg = Resources.translate("TXT_SERVER_ERROR");
                    break;
                case 4:
                    mesg = Resources.translate("TXT_NETWORK_UNAVAILABLE");
                    break;
                default:
                    mesg = "Nav error: " + type;
                    break;
            }

            if (mesg != null) {
                // The timer is reset only when a panel is actually pushed.
                lastErrorTime = now;
                PageManager.pushPage(new PagedListPanel(mesg, 5, null, true));
            }
        }
    }

    public final void onComplete() {
        // The flag keeps repeated calls from stacking more than one calculating panel.
        if (!calculating) {
            PageManager.pushPage(new PagedListPanel(Resources.translate("TXT_CALCULATING_ROUTE"), 999, null, true));
            calculating = true;
        }
    }

    public final void onCancel() {
        int index = turnList.getSelectedIndex();
        index--;
        // Stepping up onto row 0 restores the navigating title and mode.
        if (index == 0) {
            // switch back to navigating mode
            overlay.setText(Resources.translate(MapModeTitles.navigatingTitle));
            listVisible = true;
        }
        turnList.setSelectedIndex(index);
    }

    public final void onError(int code) {
        PageManager.clearScreen();
    }

    public final void onTime(int timeRemaining) {
    }

    public final void onReroute() {
    }

    protected final void paint(MidpGfx g) {

        // Rows are painted from this snapshot of the turns and their indices, taken together so
        // that a route arriving meanwhile cannot pair new indices with old turns.
        synchronized (turnLock) {
            displayTurns = routeTurns;
            displayIndices = turnIndices;
        }

        overlay.paint(g, null);
        // routeChanged is not cleared here, so each paint repeats this reset until resolveKey
        // clears it.
        if (routeChanged) {
            turnList.setSelectedIndex(0);
            overlay.setText(Resources.translate(MapModeTitles.navigatingTitle));
            listVisible = true;
        }

        setOverlay(overlay);
        overlay.paint(g, null);
        paintComponents(g);
    }

    public final void destroyComponents() {
        super.destroyComponents();

        PageManager.getSystemPage().setKeyState(2);

        boolean pageChanged = syncWithNav();
        synchronized (turnLock) {
            if (!pageChanged) {
                PageManager.clearScreen();
            }
        }
        TileData navRoute;

        // A route that differs by identity from the last one loaded is reloaded, which resets
        // turnStart to 0.
        if ((navRoute = nav.getRoute()) != route) {
            onRouteReceived(navRoute);
        }
    }

    public final void onHide() {
        super.onHide();
    }

    public final String getLabel(int item, IntTriple scratch) {
        String label = "";

        if (displayIndices != null) {
            // Reads the paint snapshot without the lock: with turnStart 2, row 1 maps to
            // displayIndices[3], then to that FrameRecord's text.
            int turnIndex = displayIndices[turnStart + item];
            FrameRecord turn = (FrameRecord) displayTurns[turnIndex];
            int textIndex = turn.getTextIndex();

            if (textIndex >= 0 && textIndex < turnTexts.length) {
                label = turnTexts[textIndex];
            }
        }
        return label;
    }

    public final String getDescription(int item) {
        String turnDesc = null;
        int turnDist = 0;

        synchronized (turnLock) {
            // Row 0 shows nav's live distance to the next turn; the other rows show each turn's
            // stored distance.
            if (item == 0) {
                turnDist = nav.getDistanceToNext();
            } else {
                int turnIndex = displayIndices[turnStart + item];
                FrameRecord turn = (FrameRecord) displayTurns[turnIndex];
                turnDist = turn.getDistance();
            }
        }

        turnDesc = GeoUtil.formatDistance((long) turnDist);

        return turnDesc;
    }

    public final Object getItem(int i) {
        return null;
    }

    public final int getRowCount(ScrollList p) {
        // Counts only the filtered turns from turnStart on: 10 indices with turnStart 3 give 7
        // rows.
        routeTurnCount = displayIndices == null ? 0 : displayIndices.length - turnStart;
        return routeTurnCount;
    }

    public final String getName(int i) {
        return null;
    }

    public final Page getCommand(Component p) {
        return null;
    }

    public final Object createView(ScrollList pane, int index, int rowHeight, int vspace) {
        // The low five flag bits select the arrow, bit 0x20 adds 10, and any result above 19
        // becomes 0: flags 0x23 give 13, and flags 0x2C give 22, which becomes 0.
        int arrowNum = getTurnFlags(index) & 0x1F;

        if ((getTurnFlags(index) & 0x20) != 0) {
            arrowNum = arrowNum + 10;
        }

        if (arrowNum > 19) arrowNum = 0;

        return ImageCache.getImage(arrowImagePrefix + arrowNum + ".png", rowHeight, vspace);
    }

    public final void onResize(int width, int height) {
        updateLayoutAt(width, height);
    }

    public final void onSegmentChanged(int offset) {
        synchronized (turnLock) {
            int[] indices = turnIndices;
            int start = turnStart;

            if (indices != null) {
                // The search resumes from turnStart when moving forward and restarts from 0 if the
                // offset lies behind it or turnStart is out of range.
                if (start >= indices.length || offset < indices[start]) {
                    start = 0;
                }
                // Stops at the first filtered turn at or after the offset: with indices {0, 3, 7}
                // and turnStart 1, offset 5 gives 2 and offset 2 gives 1; past every turn, start
                // equals the length and no rows remain.
                while (start < indices.length) {
                    if (indices[start] >= offset) {
                        break;
                    }
                    start++;
                }
                // With null indices lastOffset is left unchanged, so each syncWithNav while
                // navigating calls here again and clears the screen.
                lastOffset = offset;

                turnStart = start;
            }
        }
        PageManager.clearScreen();
    }

    private int getTurnFlags(int item) {
        // Uses the same row-to-turn mapping as getLabel and returns 0 when there are no indices.
        if (displayIndices != null) {
            int turnIndex = displayIndices[turnStart + item];
            FrameRecord turn = (FrameRecord) displayTurns[turnIndex];
            return turn.getFlags();
        }

        return 0;
    }

}
