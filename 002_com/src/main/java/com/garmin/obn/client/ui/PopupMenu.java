/*
 * A modal popup screen that lists the labels of a Vector of ItemStyle entries in a ScrollList and
 * serves as that list's own DataSource. layoutMenu sizes the popup to the widest label and to the
 * rows that fit, then places it near a bottom corner. The font, frame sprite and theme are static
 * and shared by every popup. Choosing a row passes its item to the owner screen's onItemChosen.
 * onShown saves the ScreenManager history position and onHidden restores it, so navigation while
 * the popup is open is undone when it closes.
 */
package com.garmin.obn.client.ui;

import java.util.Vector;

import unnamed.Device;
import unnamed.Font;
import unnamed.FontFactory;
import unnamed.Graphics;
import unnamed.ImageLoader;
import unnamed.ItemStyle;
import unnamed.Rect;
import unnamed.Sprite;

final class PopupMenu extends Screen implements DataSource {

    /**
     * Created lazily on first use and shared by every PopupMenu instance, so later popups reuse
     * the same font, sprite and theme.
     */
    private static Theme menuShadow;
    private static Font menuFont;
    private static Sprite menuFrame;
    private ScrollList itemList;
    private final ItemStyle normalColor;
    private final ItemStyle selectedColor;
    private Vector items;
    private int savedIndex;
    private Object owner;
    private Rect bounds;
    private int anchor;
    private int originX;
    private int originY;
    private int width;
    private int height;

    PopupMenu(Object ownerScreen, Vector menuItems) {
        normalColor = BaseScreen.BACK_COMMAND;
        selectedColor = BaseScreen.OK_COMMAND;
        bounds = new Rect();
        anchor = 4;
        items = menuItems;
        owner = ownerScreen;
        modal = true;
        if (menuShadow == null) {
            menuShadow = new PopupTheme(null);
        }
        layoutMenu(ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight());
    }

    private void layoutMenu(int screenWidth, int screenHeight) {
        if (menuFont == null) {
            menuFont = FontFactory.getFont(64, 1, 16);
        }
        if (menuFrame == null) {
            menuFrame = ImageLoader.loadSprite("/popup_frame.png");
        }
        // With no items, the method returns before itemList exists, so no list widget or commands
        // are added.
        if (items == null) {
            return;
        }
        // 8 pixels of frame plus 4 pixels of margin come off the screen height. Each row is the
        // font height plus 5, and at least 45 on touch screens. For example, screen height 320 and
        // a 16-pixel font give 21-pixel rows and 308/21 = 14 rows, so 20 items show 14 at a time.
        // At least one row must result, because ScrollList.setBounds divides the list height by
        // the row count.
        int availableHeight = screenHeight - 8 - 4;
        int rowHeight = menuFont.getHeight() + 4 + 1;
        if (Device.isTouchScreen()) {
            rowHeight = Math.max(rowHeight, 45);
        }
        int rows = Math.min(items.size(), availableHeight / rowHeight);
        int listHeight = rowHeight * rows;
        int textWidth = 0;
        int margin = Display.getPadding() << 1;
        // leave room for the scroll arrows when not all items fit
        if (items.size() > rows) {
            margin += 15;
        }
        for (int idx = 0; idx < items.size(); idx++) {
            String label = ((ItemStyle) items.elementAt(idx)).getLabel();
            textWidth = Math.max(textWidth, menuFont.stringWidth(label) + margin + 2);
        }

        // The width never drops below that of "Main Menu". The outer box adds a 4-pixel frame on
        // each side, and the height adds one extra pixel for the separator line drawn under the
        // list.
        textWidth = Math.max(textWidth, menuFont.stringWidth("Main Menu") + margin);
        width = textWidth + 8;
        height = listHeight + 8 + 1;
        // Anchor 4 pins the popup 2 pixels from the bottom-left corner; any other anchor pins it 2
        // pixels from the bottom-right corner.
        if (anchor == 4) {
            originX = 2;
            originY = (screenHeight - height) - 2;
        } else {
            originX = screenWidth - width - 2;
            originY = (screenHeight - height) - 2;
        }
        bounds = new Rect();
        bounds.width = textWidth;
        bounds.height = listHeight;
        bounds.x = originX + 4;
        bounds.y = originY + 4;
        // The list is built only on the first layout, together with its widget and two commands.
        // Later calls, such as from resizeMenu, only re-bound the existing list, so commands are
        // not added twice.
        if (itemList == null) {
            itemList = new ScrollList(bounds.x, bounds.y, bounds.width, bounds.height, rows, 1, this, menuShadow);
            addWidget(itemList);
            addCommand(normalColor);
            addCommand(selectedColor);
        } else {
            itemList.setBounds(bounds.x, bounds.y, bounds.width, bounds.height, rows, 1);
        }
    }

    public final void resizeMenu(int screenWidth, int screenHeight) {
        layoutMenu(screenWidth, screenHeight);
    }

    /**
     * Draws the fill, then a two-pixel border (colour 31 outside, 30 inside) and a line under the
     * list area, then the four sprite frames at the corners. The border lines stop 2 pixels short
     * of each corner, leaving the corners for the sprite. Children paint last, so the list appears
     * on top of the background.
     */
    protected final void paintMenu(Graphics g) {
        g.setColor(Palette.getColor(32));
        g.fillRect(originX + 2, originY + 2, width - 4, height - 4);
        int innerX = originX + 2;
        int innerWidth = width - 2;
        int innerY = originY + 2;
        int innerHeight = height - 2;
        g.setColor(Palette.getColor(31));
        g.drawLine(innerX, originY, originX + innerWidth - 1, originY);
        g.drawLine(innerX, originY + height - 1, originX + innerWidth - 1, originY + height - 1);
        g.drawLine(originX, innerY, originX, (originY + innerHeight) - 1);
        g.drawLine(originX + width - 1, innerY, originX + width - 1, (originY + innerHeight) - 1);
        g.setColor(Palette.getColor(30));
        g.drawLine(innerX, originY + 1, originX + innerWidth - 1, originY + 1);
        g.drawLine(innerX, originY + height - 2, originX + innerWidth - 1, originY + height - 2);
        g.drawLine(originX + 1, innerY, originX + 1, (originY + innerHeight) - 1);
        g.drawLine(originX + width - 2, innerY, originX + width - 2, (originY + innerHeight) - 1);
        g.setColor(Palette.getColor(30));
        g.drawLine(bounds.x, bounds.y + bounds.height, (bounds.x + bounds.width) - 1, bounds.y + bounds.height);
        if (menuFrame != null) {
            menuFrame.setFrame(0);
            menuFrame.setPosition(originX, originY);
            menuFrame.paint(g);
            menuFrame.setFrame(1);
            menuFrame.setPosition(originX + width - 2, originY);
            menuFrame.paint(g);
            menuFrame.setFrame(2);
            menuFrame.setPosition(originX, originY + height - 2);
            menuFrame.paint(g);
            menuFrame.setFrame(3);
            menuFrame.setPosition(originX + width - 2, originY + height - 2);
            menuFrame.paint(g);
        }
        paintChildren(g);
    }

    /**
     * Indexes at or past the end, or a null vector, give null rather than an exception.
     */
    public final Object getItem(int index) {
        if (items == null || index >= items.size()) {
            return null;
        } else {
            return items.elementAt(index);
        }
    }

    public final Object getValue(ScrollList list, int i, int j, int k) {
        return null;
    }

    public final String getLabel(int index, ItemFormat format) {
        String label = null;
        if (items != null && index < items.size()) {
            label = ((ItemStyle) items.elementAt(index)).getLabel();
        }
        return label;
    }

    public final int getCount() {
        int count = 0;
        if (items != null) {
            count = items.size();
        }
        return count;
    }

    /**
     * Restores the history position recorded in onShown, and also clears key state so that a key
     * still held does not reach the screen underneath.
     */
    final void onHidden() {
        ScreenManager.getHistory().setPosition(savedIndex);
        Device.resetKeyState();
        super.onHidden();
    }

    final void onShown() {
        savedIndex = ScreenManager.getHistory().getPosition();
        Device.resetKeyState();
        super.onShown();
    }

    /**
     * The widget must be the ScrollList, since the chosen row is read from it. The item goes to
     * the owner only when the owner is a Screen. A null return means this call never opens a new
     * screen.
     */
    public final BaseScreen createScreen(Widget widget) {
        ScreenManager.setBusy(true);
        int row = ((ScrollList) widget).getSelectedRow();
        ItemStyle item;
        if ((item = (ItemStyle) items.elementAt(row)) != null && (owner instanceof Screen)) {
            Screen screen = (Screen) owner;
            screen.onItemChosen(item);
        }
        return null;
    }

    /**
     * The selectedColor command puts the list back on show; any other command only marks the
     * screen manager busy.
     */
    public final void onItemChosen(ItemStyle listItem) {
        if (listItem == selectedColor) {
            showWidget(itemList);
        } else {
            ScreenManager.setBusy(true);
        }
    }

    protected final void updateHitArea() {
        ScreenManager.repaintRegion(originX, originY, width, height);
    }

    // true when the clip rectangle is not fully inside the popup
    public final boolean isOutsideClip(Graphics g) {
        // For example, a popup at (2,200) of size 100x50 contains a clip of (10,210,20,20), which
        // gives false; a clip wider than the popup gives true.
        Rect area = new Rect(originX, originY, width, height);
        Rect clip = g.getClipRect();
        int clipX = clip.x;
        int clipY = clip.y;
        int clipWidth = clip.width;
        int clipHeight = clip.height;
        boolean outside;
        if (clipX >= area.x && clipY >= area.y && (area.x + area.width) >= (clipX + clipWidth) && (area.y + area.height) >= (clipY + clipHeight)) {
            outside = false;
        } else {
            outside = true;
        }
        return outside;
    }
}
