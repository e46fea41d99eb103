/*
 * Splash screen without a title bar: a black header band with the logo, a centered image, and
 * word-wrapped white text near the bottom. When shown it starts the given LookupCommand, if there
 * is one. A StopCommand then leaves the screen, but only while it is still the current one. The
 * text is wrapped once, on the first paint, and the result is cached in lines.
 */
package com.garmin.obn.client.ui;

import java.util.Vector;

import unnamed.Font;
import unnamed.GraphicImage;
import unnamed.Graphics;
import unnamed.GraphicsUtil;
import unnamed.ItemStyle;
import unnamed.ImageLoader;

public final class SplashScreen extends Screen {

    private LookupCommand command;

    private final GraphicImage image;

    private String[] words;

    private Vector lines;

    private GraphicImage logo;

    private GraphicImage banner;

    public SplashScreen(LookupCommand command, GraphicImage image, String[] strArr) {
        // The logo and banner come from bundled resources.
        this(command, image, strArr, ImageLoader.load("/garmin_logo.png"), ImageLoader.load("/black_banner.png"));
    }

    private SplashScreen(LookupCommand command, GraphicImage image, String[] strArr, GraphicImage logo, GraphicImage banner) {
        this.command = command;
        this.image = image;
        this.words = strArr;
        this.logo = logo;
        this.banner = banner;
        this.showTitle = false;
    }

    @Override
    public final void onShow() {
        // Without a command, nothing ever makes this screen leave by itself.
        if (this.command != null) {
            ScreenManager.runCommand(this.command);
        }
    }

    @Override
    public final void onCommand(ItemStyle d) {
        super.onCommand(d);
        if (d instanceof StopCommand) {
            // The check keeps a late StopCommand from popping some other screen that was shown
            // meanwhile.
            if (ScreenManager.getCurrent() == this) {
                ScreenManager.goBack();
            }
        }
    }

    @Override
    protected final void paint(Graphics dg) {
        Display.clear(dg);
        int width = dg.getWidth();
        // The space reserved at the bottom depends on whether a command runs: the command bar
        // height, or else the plain bar height.
        int contentHeight = dg.getHeight() - (this.command != null ? LookupCommand.getCommandBarHeight() : LookupCommand.getBarHeight());
        Font font = GraphicsUtil.createFont(129, 0, 8);
        dg.setFont(font);
        dg.setColor(0);
        dg.fillRect(0, 0, ScreenManager.getWidth(), ScreenManager.getHeight());
        int headerHeight = Display.getRowHeight();
        if (this.logo != null) {
            // The header is twice the logo height, so the logo drawn at half that height sits in
            // its middle.
            headerHeight = this.logo.getHeight() << 1;
        }
        int logoX = width / 40;
        if (this.banner != null) {
            // The banner is drawn once for every x from 0 to width, at the header's lower edge.
            for (int i2 = 0; i2 < width; i2++) {
                dg.drawImage(this.banner, i2, headerHeight, 20);
            }
        }
        if (this.logo != null) {
            dg.drawImage(this.logo, logoX, headerHeight >> 1, 6);
        }
        drawContent(headerHeight, dg, contentHeight, width, font);
    }

    // Wraps the words into lines once, then draws the image and the centered text below the header.
    private void drawContent(int headerHeight, Graphics dg, int contentHeight, int width, Font font) {
        // Wrapping happens once; later changes of font or width do not rewrap the cached lines.
        if (this.lines == null) {
            this.lines = new Vector();
            int length = this.words.length;
            if (length > 0) {
                int maxWidth = ScreenManager.getWidth();
                String str = " ";
                StringBuffer stringBuffer = new StringBuffer(this.words[0]);
                for (int i4 = 1; i4 < length; i4++) {
                    stringBuffer.append(str);
                    // The line taken before the next word is added carries no trailing space.
                    String trim = stringBuffer.toString().trim();
                    stringBuffer.append(this.words[i4]);
                    // Example: "Loading your" fits, but adding "maps" is too wide, so "Loading
                    // your" becomes a line and "maps" starts a new one. A single word wider than
                    // the screen stays on its own line unbroken.
                    if (font.stringWidth(stringBuffer.toString()) > maxWidth) {
                        this.lines.addElement(trim);
                        stringBuffer = new StringBuffer(this.words[i4]);
                    }
                }
                // The last, partly filled line is always kept; an empty words array gives no
                // lines.
                this.lines.addElement(stringBuffer.toString());
            }
        }
        Vector vector = this.lines;
        // The text block ends 3 pixels above the reserved bar: 280 - (16 × 2 + 3) = 245.
        int textY = contentHeight - ((font.getHeight() * vector.size()) + 3);
        // The image is centered around the midpoint below half the header: with a header of 40,
        // textY 245 and an image 60 high, the image y is 20 + 122 - 30 = 112.
        int imageY = (headerHeight >> 1) + ((textY >> 1) - (this.image.getHeight() >> 1));
        int imageX = (width >> 1) - (this.image.getWidth() >> 1);
        dg.drawImage(this.image, imageX, imageY, 0);
        dg.setColor(16777215);
        int offset = 0;
        int size = vector.size();
        for (int i6 = 0; i6 < size; i6++) {
            String line = (String) vector.elementAt(i6);
            // Each line is centered on its own width.
            dg.drawText(line, font, (width >> 1) - (font.stringWidth(line) >> 1), textY + offset);
            offset += font.getHeight();
        }
    }
}
