package com.garmin.obn.client.trafficui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;

import java.util.Hashtable;

import unnamed.FlagSet;
import unnamed.FontUtil;
import unnamed.Graphics2;
import unnamed.Resources;
import unnamed.SeverityIcon;
import unnamed.SysPageSettings;
import unnamed.TextMetrics;

/**
 * Basic screen for displaying traffic incident details
 */
public final class TrafficDetailView extends ScrollableList {

    /** Traffic details are listed in this field */
    private Hashtable details  = null;

    // margin on each side of the text area
    private static final int margin = MenuDrawing.getItemBlockSize();

    // thickness of box border
    private static final int borderWidth2 = MenuDrawing.getMarginWidth();

    // Width of area that text can be written
    private static final int textWidth = ScreenManager.getScreenWidth() - (margin<<1);

    // spacing added to the border
    private static final int lineSpacing = MenuDrawing.getBorderWidth();

    /**
     * Construct the detailed incidences
     * @param title string title of window. 
     * @param flags command attached to the screen
     * @param details detailed information for this screen
     */
    public TrafficDetailView(
        String title,
        FlagSet flags,
        Hashtable details
        ) {

        super(title, flags);

        this.details = details;

        // A "back" static is added only when command support is on.
        if (SysPageSettings.isCommandSupport()) {
          // automatically add a "back" static if supported.
          super.addStatic(BaseCommand.backCommand);
        }
    }

    /**
     * Paint the incident details.
     * @param g graphics context
     */
    public final void paint(Graphics2 g) {

        int width  = ScreenManager.getScreenWidth ();
        int x      = 0;
        int y      = 0;

        // Draw order matters: background first, then a box over the whole screen, then an inset
        // inner box.
        MenuDrawing.fillBackgroundColor(g, this.getTopBarHeight());

        int height = ScreenManager.getScreenHeight();

        MenuDrawing.drawStyledBoxWidth(g,0,0, width,height,
                                      MenuColors.getThemeColor(20),
                                      (byte) 1);

        // The inset is border plus spacing, e.g. 2 + 3 = 5. The inner box shrinks by 10 each way,
        // and by reservedHeight more at the bottom.
        int borderWidth = borderWidth2+lineSpacing;
        x += borderWidth;
        y += borderWidth;
        MenuDrawing.drawStyledBoxWidth(g,x,y,
                                         width-2*borderWidth,
                                         height-2*borderWidth-super.reservedHeight,
                                         this.getTopBarHeight(),
                                         (byte) 2);

        // The text starts a further inset in, so it sits 2 * borderWidth from the screen edge.
        x += borderWidth;
        y += borderWidth;

        g.setColor(MenuColors.getThemeColor(2));

        TextMetrics textFont = FontUtil.getFont(64, FontUtil.getStyle(1), 0);
        TextMetrics subTxtFont = FontUtil.getFont(64, 0, 8);

        // One eighth of the sub-text font height, used as a small gap, e.g. 16 >> 3 = 2.
        int lineHeight = subTxtFont.getHeight() >> 3;

        // header text: street and location name
        StringBuffer buff  = null;
        String      buffContent = null;

        // "street" must be present; a null value makes the StringBuffer constructor throw
        // NullPointerException.
        buff = new StringBuffer((String)details.get("street"));
        buff.append(Resources.translate("TXT_DETAIL_AT"));
        buff.append((String)details.get("locationName"));

        int textHeight = 0;

        // incident label
        textHeight = MenuDrawing.drawTextLines(g, buff.toString(), textFont,
                                               textWidth, x, y);

        // The value returned is used as an absolute y position, not as a height added to y.
        y = textHeight+lineHeight;

        int iconIndex = -1;
        String value = null;

        if ((value = (String) details.get("iconIndex")) != null) {
            try {
                iconIndex = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }

        // The badge is centred 12 pixels in, inside a 25-pixel slot.
        SeverityIcon.drawSeverityBadge(g, iconIndex, x+12, y+12);

        // Centres the first text line on the badge, e.g. y = 100 and font height 16 give 104.
        int y2 = y+12-(subTxtFont.getHeight()>>1);
        // The bottom is at least below the 25-pixel badge plus a gap; a long description can push
        // it further down.
        int bottom = y+(lineHeight+25);
        int x2 = x+25+lineHeight;

        if ((buffContent = (String)details.get("description")) != null && buffContent.length() > 0) {
            textHeight = MenuDrawing.drawTextLines(g, buffContent,
                                                   subTxtFont,
                                                   textWidth-x2, x2, y2);

            bottom = Math.max(bottom, textHeight);
        }

        y = bottom+lineHeight;

        // severity icon and label below the details
        if ((buffContent = (String)details.get("severity")) != null) {
            int severity = Integer.parseInt(buffContent);

            y2 = y+12-(subTxtFont.getHeight()>>1);

            SeverityIcon.drawBorderedBox(g, severity, x+12, y+12, false);

            // The label goes in the same column as the description, to the right of the icon.
            MenuDrawing.drawTextLines(g, SeverityIcon.getSeverityLabel(severity), subTxtFont, textWidth-x2, x2, y2);
        }

        // Paint the selectables.
        paintItems(g);
    }
}
