/*
 * Draws a rounded speech balloon above a map pin that lists point names. paintMessages passes the
 * list through MapPoi.removeDuplicates, limits it to the lines that fit above the pin, and
 * shortens long names with dots. It then hands the lines to paintBubble, which sizes the box from
 * the widest line and draws the corners, fills, borders, centred text and the pointer image
 * beneath the box. The constructor loads the images and font once and works out the sizes that
 * every later paint shares.
 */
package unnamed;

import java.util.Vector;

public final class BalloonPainter {
    private static final int PAD = 6;

    private int pointerHeight;
    private int pointerWidth;
    private int pointerOffset;
    private int padding;

    private TextMetrics font;
    private Bitmap pointerImage;

    private SpriteWrapper cornerPatch;
    private int ellipsisWidth;
    private int[] bodyColors;

    public BalloonPainter() {
        try {
            pointerImage = ImageLoader.load("/rounded_rect_pointer_small.png");

            pointerHeight = pointerImage.getHeight();
            pointerWidth = pointerImage.getWidth();

            // The corner image is cut into PAD-by-PAD frames; paintBubble draws frames 0 to 3 at
            // the top-left, top-right, bottom-left and bottom-right corners.
            cornerPatch = ImageLoader.createSprite(ImageLoader.load("/rounded_rect_small.png"), PAD, PAD);

            font = FontUtil.getFont(128, 0, 8);

            pointerOffset = 2 * PAD + pointerHeight;

            padding = 2 * PAD;

            ellipsisWidth = 3 * font.charWidth('.');
        } catch (Exception x) {
            x.printStackTrace();
        }

    }

    public final void paintMessages(Graphics2 g, Vector messages, int pinX, int pinY, int maxWidth, int screenHeight) {
        if (messages == null || messages.size() == 0) {
            return;
        }
        messages = MapPoi.removeDuplicates(messages);

        // Only lines that fit between the screen top and the balloon are shown, but at least one.
        int maxLines = (pinY - pointerOffset) / font.getHeight();
        // Example: pinY 100, pointerOffset 20 and a 16-pixel font give (100 - 20) / 16 = 5 lines.
        if (maxLines < 1) {
            maxLines = 1;
        }
        String lines[];

        int removed;

        int size = messages.size();

        // The last visible line becomes a count of hidden entries. Example: 8 names with 5 lines
        // give 4 names plus a line counting 8 - 4 = 4 more; with 1 line, size becomes 0 and only
        // the count line is shown.
        if (size > maxLines) {
            removed = size - (maxLines - 1);
            size = maxLines - 1;
            lines = new String[size + 1];
            lines[size] = StringTemplate.format(Resources.translate("TXT_MORE_NUM"), new Object[] { new Integer(removed) });
        } else {
            lines = new String[size];
        }

        // pixel width available for a line, and the character count above which it may need truncating
        int availableWidth = maxWidth - (padding + ellipsisWidth);
        // A quick pre-check: a name is measured only if it has at least this many characters,
        // allowing 1.5 times the width of 'W' per character. Example: 200 - (12 + 9) = 179 pixels,
        // and a 10-pixel 'W' gives 179 / 15 = 11.
        int width = availableWidth / (3 * font.charWidth('W') / 2);

        for (int i = 0; i < size; i++) {
            lines[i] = ((MapPoi) messages.elementAt(i)).getName();
            if (lines[i].length() >= width) {
                char[] chars = lines[i].toCharArray();
                int stringWidth = 0;
                for (int k = 0; k < chars.length; k++) {
                    int charWidth = font.charWidth(chars[k]);
                    // Cuts before the first character that would bring the running width to
                    // availableWidth and appends the dots; ellipsisWidth was already taken off, so
                    // the dots still fit. A name that never reaches the limit is kept whole.
                    if (stringWidth + charWidth >= availableWidth) {
                        lines[i] = new StringBuffer().append(new String(chars, 0, k)).append("...").toString();
                        break;
                    } else {
                        stringWidth += charWidth;
                    }
                }
            }
        }
        paintBubble(g, lines, pinX, pinY);
    }

    private void paintBubble(Graphics2 g, String text[], int pinX, int pinY) {
        int pixWidth = 0;
        int lineCount = text.length;

        for (int i = 0; i < lineCount; i++) {
            int lineWidth = font.stringWidth(text[i]);
            if (lineWidth > pixWidth) {
                pixWidth = lineWidth;
            }
        }

        // The clamp keeps the bodyColors row at least PAD wide, because fillRows also draws
        // PAD-wide side strips from it.
        if (pixWidth < PAD) {
            pixWidth = PAD;
        }

        if (bodyColors == null || bodyColors.length < pixWidth) {
            bodyColors = new int[pixWidth];
            for (int i = 0; i < pixWidth; i++) {
                bodyColors[i] = 0xC0FFFFFF;
            }
        }

        int pixHeight = font.getHeight() * lineCount;

        // The box spans pixWidth plus a PAD margin on each side, centred on pinX, and its bottom
        // sits pointerHeight above the pin. Example: pinX 100 and pixWidth 40 give x1 74 and x2
        // 126.
        int x1 = pinX - PAD - (pixWidth >> 1);
        int x2 = x1 + pixWidth + PAD * 2;
        int y1 = pinY - (pointerHeight + pixHeight + PAD * 2);
        int y2 = pinY - (pointerHeight);

        // Paint the first row
        g.setColor(0xFFFFFFFF);
        cornerPatch.setFrameIndex(0);
        cornerPatch.setPosition2(x1, y1);
        cornerPatch.paint(g);
        g.setColor(0xFFFFFFFF);
        fillRows(g, x1 + PAD, y1, pixWidth, PAD);
        g.setColor(0xFF000000);
        g.drawLine(x1 + PAD, y1, x2 - PAD, y1);
        cornerPatch.setFrameIndex(1);
        cornerPatch.setPosition2(x2 - PAD, y1);
        cornerPatch.paint(g);
        g.setColor(0xFFFFFFFF);

        // Paint the body
        fillRows(g, x1, y1 + PAD, PAD, pixHeight);
        g.setColor(0xFF000000);
        g.drawLine(x1, y1 + PAD, x1, y1 + PAD + pixHeight);
        g.setColor(0xFFFFFFFF);
        fillRows(g, x1 + PAD, y1 + PAD, pixWidth, pixHeight);

        // Paint the text
        g.setFont(font);
        g.setColor(0xFF000000);

        int textY = y1 + PAD;
        for (int i = 0; i < lineCount; i++) {
            int lineWidth = font.stringWidth(text[i]);
            int textX = x1 + PAD + (pixWidth - lineWidth) / 2;
            g.drawString(text[i], textX, textY, 20); // top-left anchor
            textY += font.getHeight();
        }

        g.setColor(0xFFFFFFFF);
        fillRows(g, x2 - PAD, y1 + PAD, PAD, pixHeight);
        g.setColor(0xFF000000);
        g.drawLine(x2 - 1, y1 + PAD, x2 - 1, y2 - PAD);

        // Paint the last row
        cornerPatch.setFrameIndex(2);
        cornerPatch.setPosition2(x1, y2 - PAD);
        cornerPatch.paint(g);
        g.setColor(0xFFFFFFFF);
        fillRows(g, x1 + PAD, y2 - PAD, pixWidth, PAD - 1);
        g.setColor(0xFF000000);

        // Paint the small pointer connector
        g.drawLine(x1 + PAD, y2 - 1, x1 + PAD + ((pixWidth >> 1) - (pointerWidth >> 1)), y2 - 1);
        g.drawLine(x2 - PAD, y2 - 1, x2 - PAD - ((pixWidth >> 1) - (pointerWidth >> 1)), y2 - 1);

        cornerPatch.setFrameIndex(3);
        cornerPatch.setPosition2(x2 - PAD, y2 - PAD);
        cornerPatch.paint(g);

        g.drawImage(pointerImage, pinX - pointerWidth / 2, pinY - 1, 36); // bottom-left anchor
    }

    private void fillRows(Graphics2 g, int x, int y, int width, int height) {
        for (int rowIndex = 0; rowIndex < height; rowIndex++) {
            // Each row is a separate one-pixel-high drawRgb call from the same row buffer, so the
            // buffer only needs to be as wide as the widest fill, pixWidth.
            g.drawRgb(bodyColors, 0, bodyColors.length, x, y + rowIndex, width, 1, true);
        }
    }

}
