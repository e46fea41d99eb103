/*
 * Abstract map overlay for text screens: a title is truncated to the subclass's getMaxWidth with
 * the default font, the last input and its truncated form are cached so repeated frames skip
 * truncation, and the string is drawn in theme colour 45 near the top-left. It also draws a
 * centred progress bar and builds gradient background images for text rows.
 */
package unnamed;

import com.garmin.obn.client.ui.ColorUtil;
import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.ProgressBar;

public abstract class TextScreen extends MapOverlay {
    private String lastText;
    private String lastTranslated;

    /**
     * The value argument is passed on, but paintTranslated draws only the title.
     */
    protected final void paintTitled(Graphics2 graphics, String title, String value) {
        paintTranslated(graphics, title, value);
    }

    protected final void paintCaption(Graphics2 graphics, String title) {
    }

    protected final void setActive(boolean state) {
        super.hasHeader = state;
    }

    protected abstract void onSizeChanged(int newWidth, int newHeight);

    protected abstract int getMaxWidth();

    protected static Bitmap createTextImage(int width, int height) {
        // Non-positive sizes or any failure while drawing give null, so callers must cope with a
        // missing image.
        if (width > 0 && height > 0) {
            try {
                Bitmap image;
                Graphics2 graphics;

                MenuDrawing.drawGradient(graphics = (image = ImageLoader.createImage(width, height)).getGraphics(), 0, 0, width, height, MenuColors.getThemeColor(43), MenuColors.getThemeColor(44));
                // A 2-pixel dark green line closes the bottom edge of the gradient.
                graphics.setColor(ColorUtil.rgb(0, 93, 0));
                graphics.fillRect(0, height - 2, width, 2);

                return image;
            } catch (Exception exception) {
                return null;
            }
        } else {
            return null;
        }
    }

    protected final void drawStringOrDefault(Graphics2 graphics, String text, TextMetrics font) {
        // Whitespace-only text counts as empty and draws nothing.
        if (graphics == null || text == null || text.trim().length() == 0) {
            return;
        }

        graphics.setColor(MenuColors.getThemeColor(45));

        if (font == null) {
            graphics.setFont(defaultFont);
        } else {
            graphics.setFont(font);
        }

        // Anchor 20 is TOP|LEFT, so the text's top-left corner lands at (4, 2).
        graphics.drawString(text, 4, 2, 20);
    }

    protected final void paintTranslated(Graphics2 graphics, String text, String value) {
        if (graphics == null || text == null || text.trim().length() == 0) {
            return;
        }

        String translated = null;

        // The cache is keyed on the text alone: a repeated text reuses lastTranslated even if
        // getMaxWidth would now give a different width.
        if (!text.equals(this.lastText) || this.lastTranslated == null) {
            translated = truncateText(text, getMaxWidth(), defaultFont);

            this.lastText = text;
            this.lastTranslated = translated;
        } else {
            translated = this.lastTranslated;
        }

        resetPainter(graphics);
        drawStringOrDefault(graphics, translated, defaultFont);
    }

    protected final void paintProgress(Graphics2 graphics, String text, int percent) {
        if (percent >= 0 && percent <= 100) {
            // Side margins come from the width of the zoomOutSmall image: with screenWidth 176 and
            // a 16-pixel image, frameWidth is 144*9/10 = 129 and startX is 88-64 = 24.
            int columnWidth = zoomOutSmall.getWidth();
            int frameHeight = ProgressBar.getPreferredHeight();
            int frameWidth = (screenWidth - (columnWidth << 1)) * 9 / 10;
            int startX = (screenWidth >> 1) - (frameWidth >> 1);
            int startY = screenHeight - frameHeight - (frameHeight >> 1);

            ProgressBar.drawFrame(graphics, startX, startY, frameWidth, frameHeight);
            ProgressBar.drawProgress(graphics, startX, startY, frameWidth, frameHeight, percent, text);
        }
    }

    protected final void drawStringWithFont(Graphics2 graphics, String text, TextMetrics font) {
        if (graphics == null || text == null || text.trim().length() == 0) {
            return;
        }

        graphics.setColor(MenuColors.getThemeColor(45));
        graphics.setFont(font == null ? defaultFont : font);
        graphics.drawString(text, 4, 2, 20);
    }
}
