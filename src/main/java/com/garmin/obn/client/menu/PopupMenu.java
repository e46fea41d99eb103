/*
 * Popup menu panel that sizes itself to its widest MenuItem label and sits two pixels above the
 * screen bottom, at the left or right edge. It hosts one ScrollList inside a two-pixel border with
 * sprite corners. The list pulls its rows from this panel through getItem, getLabel and
 * getRowCount, which read the stored entries Vector reference. Choosing a row runs getCommand,
 * which hides the popup and forwards the MenuItem to the owner's dispatchEvent when the owner is a
 * ContainerPanel. The font, corner sprite and row painter are statics loaded once and shared by
 * every popup; activateComponents saves the key state that deactivateComponents restores, so the
 * two calls must pair.
 */
package com.garmin.obn.client.menu;

import java.util.Vector;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxRect;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.gfx.MidpSprite;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;

final class PopupMenu extends ContainerPanel implements ItemSource {
  private final MenuItem backItem = Page.BACK_COMMAND;
  private final MenuItem closeItem = Page.OK_COMMAND;
  /**
   * Statics created on first use and reused by every later popup.
   */
  private static MenuItemRenderer fillPainter;
  private static GfxFont menuFont;
  private static MidpSprite frameImage;
  private ScrollList listMenu;
  private Vector entries;
  /**
   * Key state captured on activation and restored on deactivation.
   */
  private int savedState;
  private Object owner;
  /**
   * Rectangle of the scroll list, inset 4 px from the popup's outer edge; paint also uses it for
   * the separator line.
   */
  private GfxRect bounds = new GfxRect();
  /**
   * 4 anchors the popup at the left edge; any other value anchors it at the right.
   */
  private int anchorMode = 4;
  private int popupX;
  private int popupY;
  private int popupWidth;
  private int popupHeight;

  PopupMenu(Object provider, Vector menuItems) {
    this.entries = menuItems;
    this.owner = provider;
    this.active = true;
    if (fillPainter == null)
      fillPainter = new TabPainter();
    // Layout runs here with the current screen size and again from onResize.
    this.layoutPopup(PageManager.getScreenWidth(), PageManager.getScreenHeight());
  }

  private void layoutPopup(int screenWidth, int screenHeight) {
    if (menuFont == null)
      menuFont = FontFactory.getFont(64, 1, 16);
    if (PopupMenu.frameImage == null)
      PopupMenu.frameImage = ImageCache.getSprite("/popup_frame.png");
    // With no entries nothing is sized or created, so the popup keeps zero geometry and has no
    // list.
    if (this.entries != null) {
      // Subtracts the 8 px of list inset (4 px above, 4 below) and 4 px more; a 320 px screen
      // leaves 308.
      int availableHeight = screenHeight - 8 - 4;
      // Each row is the font height plus 5; touchscreens raise it to at least 45 px.
      int itemHeight = this.menuFont.getHeight() + 4 + 1;
      if (SystemPageFeatures.hasTouchscreen())
        itemHeight = Math.max(itemHeight, 45);
      // Example: 308 px and 45 px rows fit 6 rows, so 10 entries show 6 at once in a 270 px list,
      // and the scroll-bar padding applies.
      int visibleCount = Math.min(this.entries.size(), availableHeight / itemHeight);
      int listHeight = itemHeight * visibleCount;
      int maxLabelWidth = 0;
      int textPadding = PageDrawing.getInnerBorderWidth() << 1;
      // leave room for a scroll bar when not every entry fits
      if (this.entries.size() > visibleCount)
        textPadding += 15;
      for(int i = 0; i < this.entries.size(); ++i) {
        String label = ((MenuItem)this.entries.elementAt(i)).getLabel();
        // Every label counts toward the width, including those scrolled out of view; the fixed
        // minimum below omits the extra 2 px.
        maxLabelWidth = Math.max(maxLabelWidth, this.menuFont.stringWidth(label) + textPadding + 2);
      }
      // The content width is never narrower than the text "Main Menu" plus padding.
      int maxWidth = Math.max(maxLabelWidth, this.menuFont.stringWidth("Main Menu") + textPadding);
      // The outer size adds the 4 px inset on each side, plus one extra pixel in height.
      this.popupWidth = maxWidth + 8;
      this.popupHeight = listHeight + 8 + 1;
      // Both anchors leave a 2 px gap below the popup and a 2 px gap to the nearer side edge.
      if (this.anchorMode == 4) {
        this.popupX = 2;
        this.popupY = screenHeight - this.popupHeight - 2;
      } else {
        this.popupX = screenWidth - this.popupWidth - 2;
        this.popupY = screenHeight - this.popupHeight - 2;
      }

      this.bounds = new GfxRect();
      this.bounds.width = maxWidth;
      this.bounds.height = listHeight;
      this.bounds.x = this.popupX + 4;
      this.bounds.y = this.popupY + 4;
      // Only the first layout creates the list and registers the back and OK items; later layouts
      // just move and resize it, so nothing is registered twice.
      if (this.listMenu == null) {
        this.listMenu = new ScrollList(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height, visibleCount, 1, this, fillPainter);
        this.addComponent(this.listMenu);
        this.addListener(this.backItem);
        this.addListener(this.closeItem);
      } else {
        this.listMenu.setBounds(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height, visibleCount, 1);
      }
    }

  }

  public final void onResize(int width, int height) {
    this.layoutPopup(width, height);
  }

  protected final void paint(MidpGfx g) {
    g.setColor(ThemePalette.colorAt(32));
    // Fills the interior inside the two-pixel border.
    g.fillRect(this.popupX + 2, this.popupY + 2, this.popupWidth - 4, this.popupHeight - 4);
    int left = this.popupX + 2;
    // right and bottom are widths minus 2, not coordinates; each use adds popupX or popupY back.
    int right = this.popupWidth - 2;
    int top = this.popupY + 2;
    int bottom = this.popupHeight - 2;
    // The outer ring uses palette colour 31 and the inner ring colour 30; every line stops short
    // of the corners, which the sprite frames then cover.
    g.setColor(ThemePalette.colorAt(31));
    g.drawLine(left, this.popupY, this.popupX + right - 1, this.popupY);
    g.drawLine(left, this.popupY + this.popupHeight - 1, this.popupX + right - 1, this.popupY + this.popupHeight - 1);
    g.drawLine(this.popupX, top, this.popupX, this.popupY + bottom - 1);
    g.drawLine(this.popupX + this.popupWidth - 1, top, this.popupX + this.popupWidth - 1, this.popupY + bottom - 1);
    g.setColor(ThemePalette.colorAt(30));
    g.drawLine(left, this.popupY + 1, this.popupX + right - 1, this.popupY + 1);
    g.drawLine(left, this.popupY + this.popupHeight - 2, this.popupX + right - 1, this.popupY + this.popupHeight - 2);
    g.drawLine(this.popupX + 1, top, this.popupX + 1, this.popupY + bottom - 1);
    g.drawLine(this.popupX + this.popupWidth - 2, top, this.popupX + this.popupWidth - 2, this.popupY + bottom - 1);
    g.setColor(ThemePalette.colorAt(30));
    // Separator along the bottom edge of the list area.
    g.drawLine(this.bounds.x, this.bounds.y + this.bounds.height, this.bounds.x + this.bounds.width - 1, this.bounds.y + this.bounds.height);
    // Frames 0 to 3 go top-left, top-right, bottom-left and bottom-right, with the right and
    // bottom ones placed 2 px in from the far edges.
    if (frameImage != null) {
      frameImage.setFrame(0);
      frameImage.setPosition(this.popupX, this.popupY);
      frameImage.paint(g);
      frameImage.setFrame(1);
      frameImage.setPosition(this.popupX + this.popupWidth - 2, this.popupY);
      frameImage.paint(g);
      frameImage.setFrame(2);
      frameImage.setPosition(this.popupX, this.popupY + this.popupHeight - 2);
      frameImage.paint(g);
      frameImage.setFrame(3);
      frameImage.setPosition(this.popupX + this.popupWidth - 2, this.popupY + this.popupHeight - 2);
      frameImage.paint(g);
    }

    // Components are painted last so the list lies over the background and border.
    this.paintComponents(g);
  }

  /**
   * An index past the end gives null instead of throwing.
   */
  public final Object getItem(int index) {
    if (this.entries != null && index < this.entries.size())
      return this.entries.elementAt(index);
    else
      return null;
  }

  /**
   * Returns null, so rows get no custom view object.
   */
  public final Object createView(ScrollList list, int index, int x, int y) {
    return null;
  }

  /**
   * Only the label is looked up; outIconSize is left untouched.
   */
  public final String getLabel(int index, IntTriple outIconSize) {
    String label = null;
    if (this.entries != null && index < this.entries.size())
      label = ((MenuItem)this.entries.elementAt(index)).getLabel();

    return label;
  }

  public final int getRowCount(ScrollList list) {
    int count = 0;
    if (this.entries != null)
      count = this.entries.size();

    return count;
  }

  final void deactivateComponents() {
    PageManager.getSystemPage().setKeyState(this.savedState);
    SystemPageFeatures.hasCommandSupport();
    super.deactivateComponents();
  }

  final void activateComponents() {
    this.savedState = PageManager.getSystemPage().getKeyState();
    SystemPageFeatures.hasCommandSupport();
    super.activateComponents();
  }

  /**
   * Expects the ScrollList as component. It hides the popup first, then forwards the selected
   * entry to the owner when the owner is a ContainerPanel, and always returns null.
   */
  public final Page getCommand(Component component) {
    PageManager.hidePopup(true);
    int selected = ((ScrollList)component).getSelectedIndex();
    MenuItem item;
    if ((item = (MenuItem)this.entries.elementAt(selected)) != null && this.owner instanceof ContainerPanel)
      ((ContainerPanel)this.owner).dispatchEvent(item);

    return null;
  }

  /**
   * The OK item acts like choosing the current list row; any other item, such as back, only hides
   * the popup.
   */
  protected final void dispatchEvent(MenuItem menuItem) {
    if (menuItem == this.closeItem)
      this.getCommand(this.listMenu);
    else
      PageManager.hidePopup(true);
  }

  protected final void refreshScreen() {
    // Only the popup's own rectangle is marked for redraw.
    PageManager.markDirty(this.popupX, this.popupY, this.popupWidth, this.popupHeight);
  }

  // True unless the clip area lies completely inside the popup.
  public final boolean isOutside(MidpGfx g) {
    GfxRect popupRect = new GfxRect(this.popupX, this.popupY, this.popupWidth, this.popupHeight);
    GfxRect clip = g.getClipRect();
    int x = clip.x;
    int y = clip.y;
    int width = clip.width;
    int height = clip.height;
    // Example: with the popup at (2, 200, 100, 50), a clip of (10, 210, 20, 20) fits inside, so
    // this returns false; a clip of (10, 210, 100, 20) reaches x 110 and returns true.
    return !(x >= popupRect.x && y >= popupRect.y && popupRect.x + popupRect.width >= x + width && popupRect.y + popupRect.height >= y + height);
  }
}
