/*
 * Shows a framed, partly filled progress bar with a centred label while a Loadable task runs.
 * Layout values are static and shared by every instance. They are computed from the label font and
 * the screen size when the class loads, and width and position are recomputed by each constructor.
 * releaseItems starts the worker, or attaches to it if it is already running, and then starts a
 * ProgressSimulator with this bar as its listener. setProgress stores the percent that paint
 * draws, and finishAndGetValue stops the simulator and forces 100. activate saves the display
 * state and deactivate restores it.
 */
package com.garmin.obn.client.ui;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.PropertyEvent;
import com.garmin.obn.client.sys.PropertyListener;
import com.garmin.obn.client.sys.SysModule;

import unnamed.FontUtil;
import unnamed.Graphics2;
import unnamed.InsufficientResourcesException;
import unnamed.Loadable;
import unnamed.ProgressSimulator;
import unnamed.Resources;
import unnamed.SettingKeys;
import unnamed.TextMetrics;

/**
 * Implements a display for a Loadable task.
 * Constructs a progress bar for a <code>Loadable</code> and
 * an estimate of its progress.
 */
public final class ProgressBar extends ListScreen implements PropertyListener {

    /**
     * Label font; its height also sets barHeight.
     */
    private static TextMetrics messageFont;

    private static int borderThickness;

    private static int padding;

    private static int barHeight;

    private static int totalHeight;

    private static int barWidth;

    private static String defaultMessage;

    private static int barX;

    private static int barY;

    private Loadable worker;

    // Indicates whether the progress bar has started its task
    private boolean started;

    private long rangeStart;

    private long rangeEnd;

    private String message;

    private int progressValue;

    private int barLeft;

    private int barTop;

    private int drawWidth;

    private ProgressSimulator ticker;

    private int savedState;

    static {
        messageFont = FontUtil.getFont(129, 0, 8);
        borderThickness = 2;
        padding = MenuDrawing.getBorderWidth();
        // Bar height is the font height plus a border on each side, e.g. font height 14 gives 14 +
        // 2*2 = 18.
        barHeight = messageFont.getHeight() + (borderThickness << 1);
        // Adds four paddings, e.g. 18 + 3*4 = 30 with a padding of 3.
        totalHeight = barHeight + (padding << 2);
        // 90% of the screen width, e.g. 240 gives 216.
        barWidth = (ScreenManager.getScreenWidth() * 9) / 10;
        defaultMessage = Resources.translate("TXT_DEFAULT_PROGRESS_MESSAGE");
        // Centres the bar horizontally, e.g. (240 - 216) >> 1 = 12.
        barX = (ScreenManager.getScreenWidth() - barWidth) >> 1;
        // Places the bar one and a half totalHeights above the bottom, e.g. 320 - (30 + 15) = 275.
        barY = ScreenManager.getScreenHeight() - (totalHeight + (totalHeight / 2));
    }

    public ProgressBar(Loadable loadable) {
        // A value of -1 for range, left, top and width selects the defaults further down.
        this(loadable, -1, -1, -1, -1, -1, defaultMessage);
    }

    public ProgressBar(Loadable loadable, String text) {
        this(loadable, -1, -1, -1, -1, -1, text);
    }

    public ProgressBar(Loadable loadable, long start, long end) {
        this(loadable, start, end, -1, -1, -1, defaultMessage);
    }

    public ProgressBar(Loadable loadable, long start, long end, String text) {
        this(loadable, start, end, -1, -1, -1, text);
    }

    public ProgressBar(Loadable loadable,
            long start, long end,
            int left, int top, int width, String text) {
        started = false;
        rangeStart = -1;
        rangeEnd = -1;
        message = null;
        savedState = 0;
        worker = loadable;
        // The range is passed unchanged to the ProgressSimulator; it is -1 when the caller gave
        // none.
        rangeStart = start;
        rangeEnd = end;
        // Rewrites the shared statics on every construction, so each new bar picks up the current
        // screen size, and so do all existing bars that rely on them.
        barWidth = (ScreenManager.getScreenWidth() * 9) / 10;
        barX = (ScreenManager.getScreenWidth() - barWidth) >> 1;
        barY = ScreenManager.getScreenHeight() - (totalHeight + (totalHeight / 2));
        // Only negative values fall back to the defaults; 0 is taken as an explicit position or
        // width.
        barLeft = (left < 0) ? barX : left;
        if (top < 0) {
            barTop = barY;
        } else {
            barTop = top;
        }
        drawWidth = (width < 0) ? barWidth : width;
        message = text;
        // ScreenManager paints an unfocused target over a filled background, but paints the
        // current bar behind a focused ProgressBar on full-screen repaints.
        focused = true;
        addStatic(new StopButton(loadable));
        AppConfig.addListener(SettingKeys.lastLanguageKey, this);
    }

    public final void paint(Graphics2 g2d) {
        // The frame is drawn first so that the fill and label land on top of it.
        drawFrame(g2d, barLeft, barTop, drawWidth, barHeight);
        drawProgress(g2d, barLeft, barTop, drawWidth, barHeight, progressValue, message);
    }

    public final void showItems() {
        if (ticker != null) {
            // Dropping the ticker also makes later setProgress calls no-ops, because setProgress
            // requires a ticker.
            ticker.stop();
            ticker = null;
        }
    }

    public final void releaseItems() {
        if (worker != null) {
            // A worker that is already a live Thread is only attached to; submit is skipped so it
            // is not started twice.
            if ((worker instanceof Thread) && ((Thread) worker).isAlive()) {
                started = true; // Attaching to existing thread
            } else {
                try {
                    worker.submit();
                    started = true; // Started new thread
                } catch (Throwable t) {
                    // If submit fails, started stays false and no simulator is started.
                    worker.cancel();
                    SysModule.getNavApp().reportError(new InsufficientResourcesException());
                }
            }
        } else {
            // With no worker, the bar runs on the simulator alone.
            started = true; // Progress bar alone
        }

        /*
         * once the task is running, start the simulated progress
         */
        if (started) {
            if (ticker != null) {
                // The old ticker is stopped before it is replaced, so two simulators never drive
                // the same bar.
                ticker.stop();
            }
            try {
                ticker = new ProgressSimulator(rangeStart, rangeEnd);
                ticker.setListener(this);
                ticker.start();
            } catch (Throwable t) {
                if (worker != null) {
                    // A simulator that fails to start also cancels the worker, so the task does
                    // not run without a display.
                    worker.cancel();
                }
                SysModule.getNavApp().reportError(new InsufficientResourcesException());
            }
        }
    }

    /**
     * Updates a displayed <code>ProgressBar</code> to a specified value.
     */
    public final void setProgress(int percent) {
        if (ticker != null) {
            // Ignored when no ticker exists, e.g. before releaseItems or after showItems.
            progressValue = percent;
            refreshCursor();
        }
    }

    /**
     * Stops the simulated progress, sets the progress to 100 and returns
     * the elapsed value reported by the simulator, or -1 if none is running.
     */
    public final long finishAndGetValue() {
        // The result stays -1 when no simulator was started or it was already cleared by
        // showItems.
        long elapsed = -1;
        if (ticker != null) {
            ticker.stop();
            // This still takes effect after stop, because the ticker reference is kept non-null.
            setProgress(100);
            elapsed = ticker.getElapsedMillis();
        }
        return elapsed;
    }

    public static void drawProgress(Graphics2 g2d,
            int x, int y, int width, int height,
            int percent, String message) {
        // Only a non-empty message enforces the minimum height of barHeight; a null or empty
        // message keeps the caller's height.
        if ((message != null) && (message.equals("") == false)) {
            if (height < barHeight) {
                height = barHeight;
            }
        }

        int saved = g2d.getColor();
        // Filled width in pixels, using integer division, e.g. 216 * 40 / 100 = 86.
        int done = (width * percent) / 100;
        MenuDrawing.drawGrid(g2d, x, y, x + done, height);
        String str = (message == null) ? defaultMessage : message;
        /*
         * label the bar only if the message fits; the part over the
         * filled area is drawn again in a second color
         */
        int textWidth = messageFont.stringWidth(str);
        // The label is drawn only when it is strictly narrower than the bar; otherwise only the
        // fill is drawn.
        if (textWidth < width) {
            // Centres the text vertically, e.g. y 275, height 18, font height 14 gives 275 + 9 - 7
            // = 277.
            int textY = y + (height >> 1) - (messageFont.getHeight() >> 1);
            g2d.setFont(messageFont);
            g2d.setColor(MenuColors.getThemeColor(8));
            g2d.drawString(str, x + (width >> 1), textY, 17);
            // The clip is saved so that it can be restored after the second pass.
            int clipX = g2d.getClipX();
            int clipY = g2d.getClipY();
            int clipW = g2d.getClipWidth();
            int clipH = g2d.getClipHeight();
            // Limits the second pass to the filled part, e.g. the first 86 pixels, so the label
            // changes colour where the fill lies under it.
            g2d.setClip(x, y, done, height);
            g2d.setColor(MenuColors.getThemeColor(15));
            g2d.drawString(str, x + (width >> 1), textY, 17);
            g2d.setClip(clipX, clipY, clipW, clipH);
        }

        // Only the colour is restored; the font set above stays on the Graphics2.
        g2d.setColor(saved); // Set to original color
    }

    public static void drawFrame(Graphics2 g2d, int x, int y, int width, int height) {
        // The white outline lies one pixel outside the area on each side, and the grey rectangle
        // lies just inside it.
        g2d.setColor(16777215);  // White
        g2d.drawLine(x - 1, y - 1, x + width + 1, y - 1);
        g2d.drawLine(x - 1, y - 1, x - 1, y + height + 1);
        g2d.drawLine(x - 1, y + height + 1, x + width + 1, y + height + 1);
        g2d.drawLine(x + width + 1, y - 1, x + width + 1, y + height + 1);
        g2d.setColor(ColorUtil.rgb(115, 115, 115));  // Grey
        g2d.drawRect(x, y, width + 1, height + 1);
    }

    /** Returns the combined height of the progress bar and padding */
    public static int getTotalHeight() {
        return totalHeight;
    }

    public static int getPreferredHeight() {
        // Returns the same value as getTotalHeight.
        return totalHeight;
    }

    public final void onChange(PropertyEvent evt) {
        if (evt.getName().equals(SettingKeys.lastLanguageKey)) {
            // Bars built later pick up the new text, as do labels whose message is null; an
            // existing bar keeps the message string it was given.
            defaultMessage = Resources.translate("TXT_DEFAULT_PROGRESS_MESSAGE");
        }
    }

    // From ListScreen
    final void activate() {
        // The state is captured before the base activation so that deactivate can put it back.
        savedState = ScreenManager.getDisplay().getState();
        super.activate();
    }

    // From ListScreen
    final void deactivate() {
        ScreenManager.getDisplay().setState(savedState);
        super.deactivate();
    }
}
