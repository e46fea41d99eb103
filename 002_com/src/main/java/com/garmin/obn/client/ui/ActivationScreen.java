/*
 * Shows a message above a selection list that draws its rows from a DataSource. The layout is
 * redone on onShow and on sizeChanged: the list takes up to three rows at the bottom, and the
 * message fills the space between the title and the list. handleKey moves focus between the
 * message (index 0) and the list (index 1). Key code 1 sends BACK_COMMAND unless disableBack was
 * called. Key 5, and the OK command, go to the list.
 */
package com.garmin.obn.client.ui;

import java.util.Vector;

import unnamed.DeviceInfo;
import unnamed.Font;
import unnamed.Graphics;
import unnamed.GraphicsUtil;
import unnamed.ItemStyle;

public final class ActivationScreen extends Screen {

    private final ScrollList list;

    private final TextBox message;

    private final DataSource dataSource;

    /**
     * Starts true and is only ever cleared, by disableBack; while true, key code 1 is turned into
     * BACK_COMMAND.
     */
    private boolean backEnabled;

    private ActivationScreen(String str, DataSource dataSource, Font font) {
        this.backEnabled = true;
        this.dataSource = dataSource;
        // Without a select key the OK command is offered; onCommand turns it into key 5 on the
        // list.
        if (!DeviceInfo.hasSelectKey()) {
            addCommand(BaseScreen.OK_COMMAND);
        }
        // The list gets its real bounds only in layoutWidgets.
        this.list = new ScrollList(1, 1, 1, 1, 1, 1, this.dataSource);
        this.message = new TextBox(str, font);
        // The order of the addWidget calls fixes the focus indices used later: 0 is the message
        // and 1 is the list.
        addWidget(this.message);
        addWidget(this.list);
    }

    public ActivationScreen(String str, DataSource dataSource) {
        this(str, dataSource, null);
    }

    public ActivationScreen(String str, Vector vector) {
        this(str, vector, (Font) null);
    }

    private ActivationScreen(String str, Vector vector, Font font) {
        // A plain Vector is wrapped in an ItemListAdapter so it can serve as the DataSource.
        this(str, new ItemListAdapter(vector, null), (Font) null);
    }

    public final void disableBack(boolean z) {
        this.backEnabled = false;
    }

    @Override
    protected final void onShow() {
        // Lays out against the current screen size before handing over to the superclass.
        layoutWidgets(ScreenManager.getWidth(), ScreenManager.getHeight());
        super.onShow();
    }

    @Override
    public final void sizeChanged(int i, int i2) {
        layoutWidgets(i, i2);
    }

    // Places the list at the bottom and gives the message the space between title and list.
    private void layoutWidgets(int i, int i2) {
        // Example: 5 items, row height 20 and screen height 200 give min 3 and d 60, so the list
        // sits at y 140; with a 20-pixel title the message gets y 20 and height 120.
        int min = Math.min(3, this.dataSource.getCount());
        int d = Display.getRowHeight() * min;
        this.list.setBounds(0, i2 - d, i, d, min, computeLineCount(1, 3));
        int titleHeight = this.title != null ? this.title.getLineHeight() : 0;
        this.message.setY(titleHeight);
        this.message.setSize(i, (i2 - d) - titleHeight);
        // A message that cannot scroll needs no focus, so focus starts on the list.
        setFocus(this.message.isScrollable() ? 0 : 1);
    }

    // Number of text lines per list row needed to fit the widest label, at most maxLines.
    private int computeLineCount(int i, int maxLines) {
        if (i <= 0) {
            i = 1;
        }
        // Each extra line per row shrinks the font: a row height of 30 with padding 6 gives size
        // 24 for one line and 12 for two.
        int fontSize = (Display.getRowHeight() - Display.getRowPadding()) / i;
        Font font = GraphicsUtil.getFont(fontSize, 1);
        try {
            int count = this.dataSource.getCount();
            int i3 = 0;
            for (int i4 = 0; i4 < count; i4++) {
                i3 = Math.max(i3, font.stringWidth(this.dataSource.getLabel(i4, null)));
            }
            int e = Display.getMargin() << 1;
            // If the widest label, say 300, exceeds the usable width of 220 times i lines, try one
            // more line. The recursion stops at maxLines, so the result never exceeds it.
            if (i3 > (ScreenManager.getWidth() - e) * i) {
                i++;
                if (i < maxLines) {
                    i = computeLineCount(i, maxLines);
                }
            }
        } catch (Exception e2) {
            // On failure the line count reached so far is returned.
            System.out.println("Error calculating activation screen line count.");
        }
        return i;
    }

    @Override
    public final void paint(Graphics dg) {
        paintFrame(dg, null);
        this.message.paint(dg, false);
        this.list.paint(dg, true);
    }

    @Override
    public final int handleKey(int i) {
        int handleKey;
        if (i == 1 && this.backEnabled) {
            this.commandListener.commandAction(BaseScreen.BACK_COMMAND);
            return 2;
        } else if (i == 5) {
            return this.list.keyPressed(i);
        } else {
            // Keys 4 and 6 are swallowed and report 2 without any effect.
            if (i == 4 || i == 6) {
                return 2;
            }
            if (!this.message.isScrollable()) {
                return super.handleKey(i);
            }
            int c = getFocus();
            if (c == 0) {
                // Focus passes to the list only once the message is scrolled to its bottom, and
                // goes back to the message on key 8 from row 0.
                if ((i == 3 || i == 10) && this.message.isAtBottom()) {
                    setFocus(1);
                }
            } else if (c == 1 && i == 8 && this.list.getSelectedRow() == 0) {
                setFocus(0);
            }
            // Only a result of 2 leads to a repaint, and it covers just the focused widget's
            // bounds.
            if ((handleKey = super.handleKey(i)) != 2) {
                return handleKey;
            }
            Widget focused = getFocus() == 0 ? this.message : this.list;
            ScreenManager.repaint(focused.getX(), focused.getY(), focused.getWidth(), focused.getHeight());
            return handleKey;
        }
    }

    @Override
    public final void onCommand(ItemStyle d) {
        if (d == BaseScreen.OK_COMMAND) {
            // The OK command acts exactly like key 5 in handleKey.
            this.list.keyPressed(5);
        } else if (this.commandListener != null) {
            this.commandListener.commandAction(d);
        }
    }
}
