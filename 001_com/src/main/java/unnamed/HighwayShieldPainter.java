/*
 * Lays out and paints a route shield. handleInput picks an icon from the label's leading marker
 * character, sizes the item from that icon and centers it on the projected point. paint centers
 * the rest of the label over the icon, in a font and color chosen by the icon. Icons and fonts are
 * shared statics filled by loadIcons, and a text size of -1 marks text that has not been measured
 * yet.
 */
package unnamed;

import java.io.IOException;

// Draws the highway shield icon with its route number as a POI overlay label.
public final class HighwayShieldPainter extends OverlayItem {

    private static Bitmap interstateIcon;
    private static Bitmap stateIcon;
    private static Bitmap usIcon;
    private static Bitmap stateIconShort;
    private static BitmapFont lightFont;
    private static BitmapFont darkFont;
    private int labelX;
    private int labelY;
    /**
     * Stays -1 until the first paint measures the text; the cached offsets below are valid only
     * after that.
     */
    private int textWidth = -1;
    private int textHeight = -1;
    private int textOffsetX;
    private int textOffsetY;
    private String labelText;
    private Bitmap shieldIcon;

    protected static void loadIcons() {
        try {
            interstateIcon = ImageFactory.loadImage("/is_hwy3.png");
            stateIcon = ImageFactory.loadImage("/st_hwy5.png");
            stateIconShort = ImageFactory.loadImage("/st_hwy3.png");
            usIcon = ImageFactory.loadImage("/us_hwy3.png");
            lightFont = FontUtil.getFont(129, 0, 8);
            darkFont = FontUtil.getFont(129, 0, 8);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    public final void handleInput(MapRenderer renderer) {
        // state and index hold the icon's width and height, and -1 in either means they are not
        // computed yet, so the icon lookup runs once per item.
        if (state == -1 || super.index == -1) {
            HighwayShieldPainter self = this;
            long start = System.currentTimeMillis();
            // The first character of the label selects the shield type
            switch (self.label.charAt(0)) {
                case 1: // '\001'
                    self.shieldIcon = interstateIcon;
                    break;

                case 2: // '\002'
                    self.shieldIcon = usIcon;
                    break;

                case 3: // '\003'
                    self.shieldIcon = stateIcon;
                    break;

                default:
                    self.shieldIcon = stateIcon;
                    // Labels shorter than three characters, that is the marker plus at most one
                    // more, get the narrower state icon.
                    if (self.label.length() < 3) {
                        self.shieldIcon = stateIconShort;
                    }
                    break;
            }
            // Without a loaded icon the item takes zero size.
            if (self.shieldIcon != null) {
                self.state = self.shieldIcon.getWidth();
                super.index = self.shieldIcon.getHeight();
            } else {
                self.state = 0;
                super.index = 0;
            }
            // Adds the elapsed milliseconds to a shared counter; projection time below is added to
            // a second one.
            OverlayItem.eventFlagsB += System.currentTimeMillis() - start;
        }
        int[] rect = entryFlags;
        int points[] = entries[selectedIndex];
        long start = System.currentTimeMillis();
        renderer.projectPoints(points, rect);
        OverlayItem.eventFlagsC += System.currentTimeMillis() - start;
        layer = 0;
        // Centers the icon horizontally on the projected rectangle: rect x from 100 to 140 and
        // width 24 give 120 - 12 = 108. labelY lies half the icon height below the vertical
        // middle.
        labelX = (rect[0] + rect[2] >> 1) - state / 2;
        labelY = (rect[1] + rect[3] >> 1) + super.index / 2;
        bounds = new ScreenRect(labelX, labelY, state, super.index, 0, true);
    }

    public final void paint(GraphicsContext g, boolean selected) {
        BitmapFont font;

        int textColor;
        // The interstate icon gets white text and every other icon black text, as ARGB values.
        if (shieldIcon == interstateIcon) {
            font = lightFont;
            textColor = 0xffffffff;
        } else {
            font = darkFont;
            textColor = 0xff000000;
        }

        if (textWidth == -1) {
            // Drops the marker character, so a 4-character label yields 3 characters of text.
            labelText = label.substring(1);

            textWidth = font.stringWidth(labelText);
            textHeight = font.getHeight();
            // Centers the text on the icon: a 30-wide icon and 12-wide text give 15 - 6 = 9.
            textOffsetX = shieldIcon.getWidth() / 2 - textWidth / 2;
            textOffsetY = shieldIcon.getHeight() / 2 - textHeight / 2;
        }
        // Nothing is drawn, icon included, when the text is as wide as the icon or wider.
        if (textWidth < shieldIcon.getWidth()) {
            g.drawImage(shieldIcon, labelX, labelY, 36);

            g.setFont(font);
            g.setColor(textColor);
            g.drawString(labelText, labelX + textOffsetX, (labelY - textOffsetY) + 1, 36);
        }
    }
}
