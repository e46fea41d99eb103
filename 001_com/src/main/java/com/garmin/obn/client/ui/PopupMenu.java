/*
 * Popup list of commands drawn as a framed box in the bottom-left corner over the current screen.
 * The constructor measures the labels and the available height to size the box and a ScrollList
 * inside it, with the popup itself as the list's ItemSource. Choosing an item, directly or via the
 * OK command, dismisses the overlay and forwards the chosen FlagSet to the owning ListScreen; any
 * other command just dismisses. activate and deactivate save and restore the display's selected
 * index around the popup's lifetime. The renderer, font and corner sprite are static and shared by
 * every instance.
 */
package com.garmin.obn.client.ui;

import java.util.Vector;

import unnamed.FlagSet;
import unnamed.FontUtil;
import unnamed.Graphics2;
import unnamed.IconFactory;
import unnamed.Region;
import unnamed.SpriteWrapper;
import unnamed.SysPageSettings;
import unnamed.TextMetrics;

final class PopupMenu extends ListScreen implements ItemSource {
  private final FlagSet backCommand;
  private final FlagSet okCommand;
  private static ItemRenderer renderer;
  private static TextMetrics metrics;
  private static SpriteWrapper frameIcon;
  private ScrollList scrollList;
  private Vector items;
  /**
   * Display selection saved by activate and restored by deactivate.
   */
  private int savedIndex;
  private Object owner;
  /**
   * Area of the list inside the border, 4 pixels in from the popup's left and top.
   */
  private Region frameRect;
  /**
   * 4 places the popup at the bottom-left, and any other value at the bottom-right.
   */
  private int anchorMode;
  private int left;
  private int top;
  private int width;
  private int height;

  PopupMenu(Object owner, Vector items) {
    this.backCommand = BaseCommand.backCommand;
    this.okCommand = BaseCommand.okCommand;
    this.frameRect = new Region();
    this.anchorMode = 4;
    this.items = items;
    this.owner = owner;
    this.focused = true;
    // The shared static resources are created only by the first popup and reused afterwards.
    if (renderer == null) {
      renderer = new ListCellRenderer(null);
    }

    int screenWidth = ScreenManager.getScreenWidth();
    int screenHeight = ScreenManager.getScreenHeight();
    PopupMenu menu = this;
    if (metrics == null) {
      metrics = FontUtil.getFont(64, 1, 16);
    }

    if (frameIcon == null) {
      frameIcon = IconFactory.loadSprite("/popup_frame.png");
    }

    if (menu.items != null) {
      // Rows must fit the screen height less 12 pixels, and each row is the font height plus 5.
      // With a 320-pixel screen and a 16-pixel font that is 308 / 21 = 14 rows at most; fewer
      // items show fewer rows.
      int availableHeight = screenHeight - 8 - 4;
      int rowHeight = metrics.getHeight() + 4 + 1;
      int visibleRows = Math.min(menu.items.size(), availableHeight / rowHeight);
      int listHeight = rowHeight * visibleRows;
      int maxWidth = 0;
      int padding = MenuDrawing.getPadding() << 1;
      if (menu.items.size() > visibleRows) {
        // leave room for the scroll arrows
        padding += 15;
      }

      for(int index = 0; index < menu.items.size(); ++index) {
        String label = ((FlagSet)menu.items.elementAt(index)).getName2();
        // The width is the widest label plus padding and 2 pixels, but never narrower than "Main
        // Menu" plus padding.
        maxWidth = Math.max(maxWidth, metrics.stringWidth(label) + padding + 2);
      }

      maxWidth = Math.max(maxWidth, metrics.stringWidth("Main Menu") + padding);
      // The box adds 8 pixels of border horizontally and 9 vertically around the list area.
      menu.width = maxWidth + 8;
      menu.height = listHeight + 8 + 1;
      if (menu.anchorMode == 4) {
        menu.left = 2;
        // Keeps the popup 2 pixels from the screen's left and bottom edges.
        menu.top = screenHeight - menu.height - 2;
      } else {
        menu.left = screenWidth - menu.width - 2;
        menu.top = screenHeight - menu.height - 2;
      }

      menu.frameRect = new Region();
      menu.frameRect.width = maxWidth;
      menu.frameRect.height = listHeight;
      menu.frameRect.x = menu.left + 4;
      menu.frameRect.y = menu.top + 4;
      // The list is created once, along with the registration of the back and OK commands; a later
      // layout only resizes it.
      if (menu.scrollList == null) {
        menu.scrollList = new ScrollList(menu.frameRect.x, menu.frameRect.y, menu.frameRect.width, menu.frameRect.height, visibleRows, 1, menu, renderer);
        menu.addItem(menu.scrollList);
        menu.addObserver(menu.backCommand);
        menu.addObserver(menu.okCommand);
      } else {
        menu.scrollList.layout(menu.frameRect.x, menu.frameRect.y, menu.frameRect.width, menu.frameRect.height, visibleRows, 1);
      }
    }

  }

  protected final void paint(Graphics2 g) {
    g.setColor(MenuColors.getThemeColor(32));
    // The background fills all but a 2-pixel border. The lines below draw that border in two
    // colours: theme colour 31 at the outer edge and 30 one pixel inside.
    g.fillRect(this.left + 2, this.top + 2, this.width - 4, this.height - 4);
    int innerLeft = this.left + 2;
    int innerWidth = this.width - 2;
    int innerTop = this.top + 2;
    int innerHeight = this.height - 2;
    g.setColor(MenuColors.getThemeColor(31));
    g.drawLine(innerLeft, this.top, this.left + innerWidth - 1, this.top);
    g.drawLine(innerLeft, this.top + this.height - 1, this.left + innerWidth - 1, this.top + this.height - 1);
    g.drawLine(this.left, innerTop, this.left, this.top + innerHeight - 1);
    g.drawLine(this.left + this.width - 1, innerTop, this.left + this.width - 1, this.top + innerHeight - 1);
    g.setColor(MenuColors.getThemeColor(30));
    g.drawLine(innerLeft, this.top + 1, this.left + innerWidth - 1, this.top + 1);
    g.drawLine(innerLeft, this.top + this.height - 2, this.left + innerWidth - 1, this.top + this.height - 2);
    g.drawLine(this.left + 1, innerTop, this.left + 1, this.top + innerHeight - 1);
    g.drawLine(this.left + this.width - 2, innerTop, this.left + this.width - 2, this.top + innerHeight - 1);
    g.setColor(MenuColors.getThemeColor(30));
    // Divider along the bottom edge of the list area.
    g.drawLine(this.frameRect.x, this.frameRect.y + this.frameRect.height, this.frameRect.x + this.frameRect.width - 1, this.frameRect.y + this.frameRect.height);
    // Frames 0 to 3 are drawn at the top-left, top-right, bottom-left and bottom-right corners, 2
    // pixels in from the right and bottom edges.
    if (frameIcon != null) {
      frameIcon.setFrameIndex(0);
      frameIcon.setPosition2(this.left, this.top);
      frameIcon.paint(g);
      frameIcon.setFrameIndex(1);
      frameIcon.setPosition2(this.left + this.width - 2, this.top);
      frameIcon.paint(g);
      frameIcon.setFrameIndex(2);
      frameIcon.setPosition2(this.left, this.top + this.height - 2);
      frameIcon.paint(g);
      frameIcon.setFrameIndex(3);
      frameIcon.setPosition2(this.left + this.width - 2, this.top + this.height - 2);
      frameIcon.paint(g);
    }

    // List rows are painted last, over the background and frame.
    this.paintItems(g);
  }

  public final Object getItemData(ScrollList list, int index) {
    // Items carry no per-item data; only getItemText supplies content.
    return null;
  }

  public final String getItemText(ScrollList list, int index, IntTriple style) {
    String text = null;
    // An index past the end, or no items, yields null.
    if (this.items != null && index < this.items.size()) {
      text = ((FlagSet)this.items.elementAt(index)).getName2();
    }

    return text;
  }

  public final int getItemType(ScrollList list) {
    // getItemType serves as the list's item count, and is 0 when there are no items.
    int count = 0;
    if (this.items != null) {
      count = this.items.size();
    }

    return count;
  }

  final void deactivate() {
    // Restores the display selection saved in activate, so the screen underneath returns to its
    // previous item.
    ScreenManager.getDisplay().setSelectedIndex(this.savedIndex);
    SysPageSettings.applySettings();
    super.deactivate();
  }

  final void activate() {
    this.savedIndex = ScreenManager.getDisplay().getSelectedIndex();
    SysPageSettings.applySettings();
    super.activate();
  }

  public final BaseCommand resolve(Widget widget) {
    // The overlay is dismissed before the command is forwarded, so the owner handles it with the
    // popup already gone.
    ScreenManager.dismissOverlay(true);
    int index = ((ScrollList)widget).getSelectedIndex();
    FlagSet command;
    // Only a non-null command with a ListScreen owner is forwarded; otherwise the choice is
    // dropped. The method always returns null.
    if ((command = (FlagSet)this.items.elementAt(index)) != null && this.owner instanceof ListScreen) {
      ((ListScreen)this.owner).forwardEvent(command);
    }

    return null;
  }

  public final void forwardEvent(FlagSet command) {
    // OK acts like selecting the highlighted entry; back and every other command just close the
    // popup.
    if (command == this.okCommand) {
      this.resolve(this.scrollList);
    } else {
      ScreenManager.dismissOverlay(true);
    }

  }

  protected final void refreshCursor() {
    // Only the popup's rectangle is redrawn, not the whole screen.
    ScreenManager.redrawRegion(this.left, this.top, this.width, this.height);
  }

  public final boolean isOutsideClip(Graphics2 g) {
    int popupLeft = this.left;
    int popupTop = this.top;
    int popupWidth = this.width;
    int popupHeight = this.height;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int areaWidth = clipWidth;
    int areaY = clipY;
    int areaX = clipX;
    int boxHeight = popupHeight;
    int boxWidth = popupWidth;
    int boxTop = popupTop;
    int boxLeft = popupLeft;
    boolean inside = false;
    // the clip area lies completely within the popup
    if (areaX >= boxLeft && areaY >= boxTop && boxLeft + boxWidth >= areaX + areaWidth && boxTop + boxHeight >= areaY + clipHeight) {
      inside = true;
    }

    // Returns false only when the clip lies wholly inside the popup. For example, a popup at 2,200
    // sized 100x118 with a clip at 10,210 sized 50x50 gives false, while a clip reaching x 110
    // gives true.
    return !inside;
  }
}
