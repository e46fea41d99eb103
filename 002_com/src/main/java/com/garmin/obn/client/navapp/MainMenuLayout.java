/*
 * Main menu screen that splits its item list into a two-item primary grid and a secondary strip
 * holding the rest, each shown by a GridPanel subclass fed by a MenuIconProvider. layoutPanels
 * sizes both panels from the measured secondary icon and the screen orientation. It creates the
 * panels on its first call and only re-lays them out afterwards; paint calls it again when the
 * orientation changes. Landscape puts the strip along the bottom and portrait along the right
 * edge, and paint fills the strip's side of splitOffset with a background colour. The panels share
 * state through the static accessors: SecondaryMenuPanel writes cell centres into itemPositions
 * while drawing, and both panels' key handlers read them.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Display;
import com.garmin.obn.client.ui.GraphicsProvider;
import com.garmin.obn.client.ui.GridPanel;
import com.garmin.obn.client.ui.ItemListAdapter;
import com.garmin.obn.client.ui.Palette;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.ui.Widget;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.DeviceCaps;
import unnamed.GraphicImage;
import unnamed.Graphics;
import unnamed.ImageLoader;
import unnamed.ItemStyle;
import unnamed.Size;
import unnamed.Sprite;

final class MainMenuLayout extends Screen {
    /**
     * Orientation used by the last layoutPanels call (width >= height); paint compares it with the
     * current screen to decide whether to lay out again.
     */
    private boolean landscape;
    private GridPanel primaryPanel;
    private GridPanel secondaryPanel;
    private MenuIconProvider primaryList;
    private MenuIconProvider secondaryList;
    /**
     * A tenth of the secondary icon height in landscape or width in portrait; it pads the strip
     * and keeps SecondaryMenuPanel's focused label box away from the screen edges.
     */
    private int gap;
    /**
     * Screen y (landscape) or x (portrait) where paint starts the strip's background band: strip
     * start plus half the strip size minus half the gap.
     */
    private int splitOffset;
    /**
     * Size of the first secondary icon measureIcon loaded; after layoutPanels it is never null,
     * because measureIcon falls back to 0 by 0.
     */
    private Size titleSize;
    /**
     * One entry per secondary item, holding the centre of its cell along the strip axis: x in
     * landscape, y in portrait. SecondaryMenuPanel.drawCell fills it, so the values only hold once
     * the strip has been painted.
     */
    private int [] itemPositions;
    
    /**
     * Icon files are named prefix + number + ".png", e.g. /main_menu_primary_0.png.
     */
    private static String primaryIconPrefix = "/main_menu_primary_";
    private static String secondaryIconPrefix = "/main_menu_secondary_";

    /**
     * Percent of screen height used as the target icon height in landscape: 43 for the primary
     * icons, 20 for the secondary strip.
     */
    private static final int Y_SIZE_PERCENT = 43;
    private static final int Y_SIZE_BAR_PERCENT = 20;

    /**
     * Percent of screen width used in portrait: 57 as the primary icon width, 20 as the secondary
     * icon height.
     */
    private static final int X_SIZE_PERCENT = 57;
    private static final int X_SIZE_BAR_PERCENT = 20;

    /**
     * The gap is the measured secondary icon size divided by these.
     */
    private static final int Y_GAP_DIV = 10;
    private static final int X_GAP_DIV = 10;

    /**
     * Count of leading data items that go to the primary panel; every later item goes to the
     * secondary strip.
     */
    private static final int Y_MAIN_MENU_ROWS = 2;

    public MainMenuLayout(final Vector data, final TextLabel menu) {
        if (!DeviceCaps.isTouchDevice()) {
            addCommand(BaseScreen.OK_COMMAND);
        } else if (DeviceCaps.needsSelectCommand()) {
            addCommand(BaseScreen.SELECT_COMMAND);
        }

        // data must hold at least two items, because elements 0 and 1 are read without a check;
        // length2 is the secondary item count.
        int length = data.size(); 
        int length2 = length - 2;
        
        Vector mainMenuData = new Vector(Y_MAIN_MENU_ROWS);
        Vector subMenuData = new Vector(length2);

        for (int index = 0; index < Y_MAIN_MENU_ROWS; index++) {
            Hashtable dataElem = (Hashtable) data.elementAt(index);
            // Each primary item is tagged with an even icon number, 0 and 2, written into the
            // caller's own Hashtable. measureIcon may also load the next odd number as a companion
            // image, so 0 pairs with 1 and 2 pairs with 3.
            dataElem.put(AddressKeys.ICON_INDEX, Integer.toString((index << 1)));
            mainMenuData.addElement(dataElem);
        }

        // Secondary items are passed on as they are; only those that already carry ICON_INDEX get
        // an icon measured.
        for (int index = 2; index < length; index++) {
            subMenuData.addElement(data.elementAt(index));
        }

        this.primaryList =
            new MenuIconProvider(this, mainMenuData, primaryIconPrefix);
        this.secondaryList =
            new MenuIconProvider(this, subMenuData, secondaryIconPrefix);
        // Sized to the secondary item count so that every index drawCell writes fits.
        this.itemPositions = new int[length2];

        setTitle(menu);
        // Both lists must exist first because layoutPanels measures their icons, and the title is
        // set before it so that its line height is known.
        layoutPanels(ScreenManager.getWidth(), ScreenManager.getHeight());
    }

    /**
     * Loads each item's icon scaled to width by height and returns the size of the first image
     * that loaded, or 0 by 0 when none did. Despite the variable name max, no maximum is taken,
     * and items without ICON_INDEX are skipped.
     */
    private Size measureIcon(
        final ItemListAdapter list, final int width, final int height) {

        boolean horiz = ImageLoader.loadsFocusImages();
        String prefix = 
            list == primaryList ? primaryIconPrefix : secondaryIconPrefix;
        String tmp;
        Hashtable data;
        Size max = null;
        int index2;
        int req0;
        GraphicImage ray0;
        int length = list.getCount();

        for (int index0 = 0; index0 < length; index0++) {
            data = (Hashtable) list.getItem(index0);

            if ((tmp = (String) data.get(AddressKeys.ICON_INDEX)) != null) {                
                index2 = Integer.parseInt(tmp);
                ray0 =
                    ImageLoader.loadScaledImage(
                        prefix + index2 + ".png",
                        width,
                        height);
                // When ImageLoader reports focus images, the image numbered one higher is loaded
                // too; its result is not kept.
                if (horiz) {
                    req0 = index2 + 1;
                    ImageLoader.loadScaledImage(
                        prefix + req0 + ".png",
                        width,
                        height);
                }

                if (max == null) {
                    if (ray0 != null) {
                        max = new Size(ray0.getWidth(), ray0.getHeight());
                    }
                }
            }
        }
        
        if (max == null) {
            max = new Size(0, 0);
        }

        return max;
    }

    /**
     * 
     * @param width
     *            Display width
     * @param height
     *            Display height
     */
    private void layoutPanels(final int width, final int height) {
        // A square screen counts as landscape.
        this.landscape = width >= height;

        if (landscape) {
            // Primary icons are loaded at 43% of the height, but only the secondary measurement is
            // kept.
            measureIcon(primaryList, 0, height * Y_SIZE_PERCENT / 100);
            this.titleSize = this.measureIcon(secondaryList, 0,
                height * Y_SIZE_BAR_PERCENT / 100);

            // Panels start below the title line, or at the top when there is no title.
            int primaryYOffset = this.title == null ? 0 : this.title.getLineHeight();
            int panelYSize = height - primaryYOffset;
            int secondaryHeight = 0;

            if (this.titleSize != null) {
                // Example: a screen height of 240 gives a 48 px target. If the icons load 48 px
                // tall, gap is 4, the strip is 52 high at y 188, and splitOffset is 188 + 26 - 2 =
                // 212.
                this.gap = this.titleSize.height / Y_GAP_DIV;
                secondaryHeight = this.titleSize.height + this.gap;
            }

            int secondaryYOffset = height - secondaryHeight;
            // The strip is inset on both sides by a quarter of the secondary icon width.
            int panelX = this.titleSize.width >> 2;
            // The primary panel takes 70% of the height below the title.
            int primaryHeight = panelYSize * 70 / 100;
            this.splitOffset = secondaryYOffset + (secondaryHeight >> 1) - (this.gap >> 1);

            // Later calls only re-lay out the existing panels, so the widgets are not added twice.
            if (secondaryPanel != null && primaryPanel != null) {
                secondaryPanel.setLayout(
                    panelX, secondaryYOffset, width - (panelX << 1), secondaryHeight,
                    1, 0, 1002);
                primaryPanel.setLayout(0, primaryYOffset, width, primaryHeight,
                    1, 2, 1002);
                return;
            }
            secondaryPanel = new SecondaryMenuPanel(
                this, panelX, secondaryYOffset,
                width - (panelX << 1), secondaryHeight,
                1, 0, 1002, secondaryList);
            primaryPanel = 
                new PrimaryMenuPanel(
                    this, 0, primaryYOffset,
                    width, primaryHeight,
                    1, 2, 1002, primaryList);

            // Primary is added before secondary. The panels switch between each other with
            // setFocus(0) and setFocus(1), and handleEvent tells them apart by comparing the
            // focused widget with primaryPanel.
            addWidget(primaryPanel);
            addWidget(secondaryPanel);
        } else {
            // Primary icons are loaded at 57% of the width. The secondary icons get a height of
            // 20% of the width, and their measured width sets the strip width.
            measureIcon(primaryList, width * X_SIZE_PERCENT / 100, 0);
            this.titleSize = this.measureIcon(secondaryList, 0,
                width * X_SIZE_BAR_PERCENT / 100);

            int primaryYOffset = this.title == null ? 0 : this.title.getLineHeight();
            int secondaryWidth = 0;

            if (this.titleSize != null) {
                // Example: a width of 240 gives a 48 px target. With a 48 px wide icon, gap is 4,
                // the strip is 52 wide at x 188, and splitOffset is 212.
                this.gap = this.titleSize.width / X_GAP_DIV;
                secondaryWidth = this.titleSize.width + this.gap;
            }

            int secondaryXOffset = width - secondaryWidth;
            int panelYSize = height - primaryYOffset;
            // The primary panel fills everything left of the strip and below the title.
            int panelXSize = width - secondaryWidth;
            this.splitOffset = secondaryXOffset + (secondaryWidth >> 1) - (this.gap >> 1);

            // The first call creates and adds both panels; later calls fall through to setLayout.
            if (secondaryPanel == null || primaryPanel == null) {
                secondaryPanel =
                    new SecondaryMenuPanel(this, secondaryXOffset,
                        primaryYOffset, secondaryWidth, panelYSize,
                        0, 1, 1001, secondaryList);
                primaryPanel = 
                    new PrimaryMenuPanel(this, 
                        0, primaryYOffset, panelXSize, panelYSize,
                        2, 1, 1001, primaryList);

                addWidget(primaryPanel);
                addWidget(secondaryPanel);
                return;
            }
            secondaryPanel.setLayout(secondaryXOffset, primaryYOffset,
                secondaryWidth, panelYSize,
                0, 1, 1001);
            primaryPanel.setLayout(0, primaryYOffset, panelXSize, panelYSize,
                2, 1, 1001);
        }
    }

    /**
     * Size changes go straight to layoutPanels, which keeps any existing panels.
     */
    public final void resize(final int width, final int height) {
        layoutPanels(width, height);
    }

    public final void paint(final Graphics g) {
        // Clear screen
        Display.clearScreen(g);

        // Lay the panels out again when the orientation has changed.
        boolean curLandscape =
            ScreenManager.getWidth() >= ScreenManager.getHeight();
        // The orientation test here is the same >= test as in layoutPanels.
        if (this.landscape != curLandscape) {
            layoutPanels(
                ScreenManager.getWidth(),
                ScreenManager.getHeight());
            // Keeps the field in step with the dimensions just read for the new layout.
            this.landscape = curLandscape;
        }
        int col0 = Palette.getColor(38);
        int col1 = Palette.getColor(36);

        // Fills from splitOffset to the bottom (landscape) or the right edge (portrait) with
        // palette colour 36 behind the strip.
        if (landscape) {
            g.setColor(col1);
            g.fillRect(0,
                splitOffset, 
                ScreenManager.getWidth(),
                ScreenManager.getHeight() - splitOffset);
            g.setColor(col0);
            g.fillRect(0,
                splitOffset, 
                ScreenManager.getWidth(), 0);
        } else {
            g.setColor(col1);
            g.fillRect(splitOffset, 0,
                ScreenManager.getWidth() - splitOffset,
                ScreenManager.getHeight());
            g.setColor(col0);
            g.fillRect(splitOffset, 0, 0,
                ScreenManager.getHeight());
        }

        // Paint the title when the clip area reaches it
        if (this.title != null && g.getClipY() <= this.title.getLineHeight()) {
            // The title is skipped when the clip region starts below the title line.
            paintTitle(g, null);
        }

        // Widgets are drawn last, so they appear over the background band.
        paintWidgets(g);
    }

    /**
     * A SELECT event activates the list of the focused panel, and any focus other than
     * primaryPanel activates the secondary list. All other events go to the listener when one is
     * set.
     */
    public final void handleEvent(final ItemStyle event) {
        if ((event.getFlags() & ItemStyle.SELECT) != 0) {
            Widget focus = 
                getWidgets()[getFocusIndex()];

            if (focus != primaryPanel) {    
                secondaryList.activate(secondaryPanel);
            } else {
                primaryList.activate(primaryPanel);
            }
        } else {
            if (listener != null) {
                listener.onEvent(event);
            }
        }
    }

    /**
     * Draws a stylized menu item box with rounded corners.
     * Frames 0 to 3 of sprite 1008 are drawn at the top-left, top-right,
     * bottom-left and bottom-right corners of the box.
     * @param g the graphics context to use
     * @param x the x of the top-left corner
     * @param y the y of the top-left corner
     * @param width the width of the box
     * @param height the height of the box
     */
    static void drawFrame(MainMenuLayout layout,
        final Graphics g,
        int x,
        int y,
        int width,
        int height
        ) {
        // The corner size is the sprite width, used for both sides of each corner and as the
        // thickness of the top and bottom strips. The fills use whatever colour the caller set;
        // SecondaryMenuPanel sets palette colour 37 before calling.
        Sprite bgSprite = GraphicsProvider.getSprite(1008);

        // Example: a 6 px sprite on a 100 by 30 box at 0,0 puts corners at 0,0, 94,0, 0,24 and
        // 94,24. The strips are 88 wide at y 0 and y 24, and the middle band runs full width from
        // y 6 with height 18.
        int cornerSize = bgSprite.getWidth();
        int bottomY = y + height - cornerSize;
        int rightX = x + width - cornerSize;

        // Top-left corner
        bgSprite.setPosition(x, y);
        bgSprite.setFrame(0);
        bgSprite.paint(g);
        // Top edge
        g.fillRect(x + cornerSize, y, width - (cornerSize << 1), cornerSize);
        // Top-right corner
        bgSprite.setPosition(rightX, y);
        bgSprite.setFrame(1);
        bgSprite.paint(g);
        // Bottom-left corner
        bgSprite.setPosition(x, bottomY);
        bgSprite.setFrame(2);
        bgSprite.paint(g);
        // Bottom edge
        g.fillRect(x + cornerSize, bottomY, width - (cornerSize << 1), cornerSize);
        // Bottom-right corner
        bgSprite.setPosition(rightX, y + height - cornerSize);
        bgSprite.setFrame(3);
        bgSprite.paint(g);
        // Inner region
        g.fillRect(x, y + cornerSize, width, height - (cornerSize << 1));
    }
    
    /**
     * Gets primaryPanel
     * @return the primaryPanel
     */
    static GridPanel getPrimaryPanel(MainMenuLayout layout) {
        // Both panels' key handlers use this to set the primary selection.
        return layout.primaryPanel;
    }

    /**
     * getSecondaryPanel
     * @return the SecondaryPanel
     */
    static GridPanel getSecondaryPanel(MainMenuLayout layout) {
        return layout.secondaryPanel;
    }

    /**
     * getItemPositions
     * @return the array of item positions
     */
    static int [] getItemPositions(MainMenuLayout layout) {
        // Returns the field itself, so writes by SecondaryMenuPanel are seen by every reader.
        return layout.itemPositions;
    }
    
    /**
     * getMenu
     * @return the title
     */
    static TextLabel getMenu(MainMenuLayout layout) {
        // Null when no title was set; the panels test this before reading its line height.
        return layout.title;
    }

    /**
     * getPrimaryMenu
     * @return the title
     */
    static TextLabel getPrimaryMenu(MainMenuLayout layout) {
        // Returns the same title label as getMenu.
        return layout.title;
    }
    
    /**
     * getSecondaryMenu
     * @return the title
     */
    static TextLabel getSecondaryMenu(MainMenuLayout layout) {
        // Returns the same title label as getMenu.
        return layout.title;
    }
    
    /**
     * getActiveMenu
     * @return the title
     */
    static TextLabel getActiveMenu(MainMenuLayout layout) {
        // Returns the same title label as getMenu.
        return layout.title;
    }
    
    /**
     * getSecondaryIconPrefix
     * @return the Icon Prefix
     */
    static String getSecondaryIconPrefix() {
        return secondaryIconPrefix;
    }
    
    /**
     * getTitleSize
     * @return the measured size of the secondary menu icons
     */
    static Size getTitleSize(MainMenuLayout layout) {
        // SecondaryMenuPanel sizes the focused label box at 60% of this height.
        return layout.titleSize;
    }
    
    /**
     * getGap
     * @return the gap around the secondary menu icons
     */
    static int getGap(MainMenuLayout layout) {
        // SecondaryMenuPanel uses this as the minimum distance between the focused label box and
        // the screen edges.
        return layout.gap;
    }
    
    /**
     * getSelectionIndex
     * @return the index of the focused widget
     */
    static int getSelectionIndex(MainMenuLayout layout) {
        return layout.getFocusIndex();
    }

    /**
     * isLandscape
     * @return the boolean value of if current layout orientation is landscape
     */
    static boolean isLandscape(MainMenuLayout layout) {
        // Orientation of the last layout, not read again from the screen.
        return layout.landscape;
    }
}
