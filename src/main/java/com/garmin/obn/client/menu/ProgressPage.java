/*
 * Shows a progress bar with a centered message near the bottom of the screen. Shared geometry is
 * computed when the class loads and recomputed in each constructor. Negative left, top and width
 * arguments select that default geometry. destroyComponents submits the worker and starts a
 * ProgressSimulator ticker that reports to this page. setProgress repaints only while a ticker
 * exists, and finishTask stops the ticker, fills the bar and returns the elapsed milliseconds. The
 * system page's key state is saved on activation and restored on deactivation.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.device.ResourceException;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.sys.Platform;

import unnamed.Loadable;
import unnamed.ProgressSimulator;
import javax.microedition.lcdui.Graphics;

/**
 * Displays a progress bar on the screen.
 */

public final class ProgressPage extends ContainerPanel {
    private static GfxFont font = FontFactory.getFont(129, 0, 8);
    private static int margin = 2;
    private static int barHeight = PageDrawing.getLineWidth();
    private static int textHeight;
    /**
     * Also sets textHeight. Example: a 12-pixel font and margin 2 give textHeight 16, and a bar
     * height of 1 gives totalHeight 16 + 4 = 20. The fields used here must be declared above,
     * since static initializers run in order.
     */
    private static int totalHeight = (textHeight = font.getHeight() + (margin << 1)) + (barHeight << 2);

    /**
     * Example: a 240-pixel screen gives a 216-pixel bar, and barX is 12, which centers it.
     */
    private static int barWidth = PageManager.getScreenWidth() * 9 / 10;
    private static String defaultMessage = "TXT_DEFAULT_PROGRESS_MESSAGE";

    private static int barX = (PageManager.getScreenWidth() - barWidth) >> 1;
    /**
     * Example: a 320-pixel screen with totalHeight 20 gives barY 320 - 30 = 290.
     */
    private static int barY = PageManager.getScreenHeight() - (totalHeight + totalHeight / 2);

    private Loadable worker;
    private int progress;
    private boolean finished = false;
    /**
     * Passed as given to the ProgressSimulator when the ticker starts.
     */
    private long minValue = -1;
    private long maxValue = -1;
    private String message = null;
    private int barLeft;
    private int barTop;
    private int barWidthCurrent;
    private ProgressSimulator ticker;
    private int savedState = 0;

    public ProgressPage(Loadable worker) {
        this(worker, -1, -1, -1, -1, -1, null);
    }

    public ProgressPage(Loadable worker, String message) {
        this(worker, -1, -1, -1, -1, -1, message);
    }

    public ProgressPage(Loadable worker, long minValue, long maxValue) {
        this(worker, minValue, maxValue, -1, -1, -1, null);
    }

    public ProgressPage(Loadable worker, long minValue, long maxValue, String message) {
        this(worker, minValue, maxValue, -1, -1, -1, message);
    }

    /**
     * Negative left, top or width falls back to barX, barY or barWidth. The page starts active and
     * gets a StopCommand for the worker.
     */
    public ProgressPage(Loadable worker, long minValue, long maxValue, int left, int top,
                        int width, String message) {
        this.worker = worker;
        this.minValue = minValue;
        this.maxValue = maxValue;

        // Shared fields are recomputed so a screen size change since class load is used.
        barWidth = PageManager.getScreenWidth() * 9 / 10;
        barX = (PageManager.getScreenWidth() - barWidth) >> 1;
        barY = PageManager.getScreenHeight() - (totalHeight + totalHeight / 2);

        this.barLeft = (left < 0) ? barX : left;

        if (top < 0) {
            this.barTop = barY;
        } else {
            this.barTop = top;
        }

        this.barWidthCurrent = (width < 0) ? barWidth : width;

        this.message = message;

        this.active = true;

        // Add STOP command
        this.addListener(new StopCommand(worker));
    }

    public final void paint(MidpGfx graphics) {
        // The bar height is always the shared textHeight.
        drawFrame(graphics, this.barLeft, this.barTop, this.barWidthCurrent, ProgressPage.textHeight);
        drawProgress(graphics, this.barLeft, this.barTop, this.barWidthCurrent,
                     ProgressPage.textHeight, progress, this.message);
    }

    /**
     * Ignores the passed size and any custom position, and returns to the default geometry from
     * the current screen size.
     */
    public final void onResize(int width, int height) {
        this.barWidthCurrent = PageManager.getScreenWidth() * 9 / 10;
        this.barLeft = (PageManager.getScreenWidth() - this.barWidthCurrent) >> 1;
        this.barTop = PageManager.getScreenHeight() - (totalHeight + totalHeight / 2);
    }

    /**
     * Once the ticker is cleared, later setProgress calls are ignored.
     */
    public final void onHide() {
        if (ticker != null) {
            ticker.stop();
            ticker = null;
        }
    }

    /**
     * A worker that is a live Thread counts as finished without being submitted. A failed submit
     * resets the worker, reports a ResourceException and starts no ticker.
     */
    public final void destroyComponents() {
        if (worker != null) {
            if ((worker instanceof Thread) && ((Thread) worker).isAlive()) {
                finished = true;
            } else {
                try {
                    worker.submit();
                    finished = true;
                } catch (Throwable t) {
                    worker.reset();
                    Platform.getActiveNavApp().handleError(new ResourceException());
                }
            }
        } else {
            finished = true;
        }

        // Any old ticker is stopped before it is replaced. A ticker that fails to start resets the
        // worker and reports the error.
        if (finished) {
            // stop the old ticker if there is one
            if (ticker != null) {
                ticker.stop();
            }

            try {
                ticker = new ProgressSimulator(minValue, maxValue);
                ticker.setListener(this);
                ticker.start();
            } catch (Throwable t) {
                if (worker != null) {
                    worker.reset();
                }
                Platform.getActiveNavApp().handleError(new ResourceException());
            }
        }
    }

    /**
     * Takes a percentage, since drawProgress fills width * progress / 100.
     */
    public final void setProgress(int progress) {
        if (ticker != null) {
            this.progress = progress;
            refreshScreen();
        }
    }

    /**
     * Returns -1 when no ticker exists. setProgress(100) still takes effect after stop, because
     * the ticker field is still set.
     */
    public final long finishTask() {
        long elapsed = -1;

        if (ticker != null) {
            ticker.stop();
            setProgress(100);
            elapsed = ticker.elapsedMillis();
        }

        return (elapsed);
    }

    public static int getTotalHeight() {
        return totalHeight;
    }

    public static int getPreferredHeight() {
        return (totalHeight);
    }

    final void activateComponents() {
        savedState = PageManager.getSystemPage().getKeyState();
        super.activateComponents();
    }

    final void deactivateComponents() {
        PageManager.getSystemPage().setKeyState(savedState);
        super.deactivateComponents();
    }

    /**
     * The outline lies one pixel outside the area on the top, left and bottom, and two pixels to
     * the right. The fill covers width + 1 by height.
     */
    public static void drawFrame(MidpGfx graphics, int left, int top, int width, int height) {
        graphics.setColor(16777215);

        graphics.drawLine(left - 1, top - 1, left + width + 1, top - 1);
        graphics.drawLine(left - 1, top - 1, left - 1, top + height);
        graphics.drawLine(left - 1, top + height, left + width + 1, top + height);

        graphics.drawLine(left + width + 1, top - 1, left + width + 1, top + height);

        graphics.setColor(ColorUtil.rgb(115, 115, 115)); // # 737373

        graphics.fillRect(left, top, width + 1, height);
    }

    /**
     * A non-empty message raises the height to at least textHeight. Example: width 200 and
     * progress 40 fill up to left + 80.
     */
    public static void drawProgress(MidpGfx graphics, int left, int top, int width,
                                    int height, int progress, String message) {
        if (message != null && !message.equals("")) {
            if (height < ProgressPage.textHeight) {
                height = ProgressPage.textHeight;
            }
        }

        int color = graphics.getColor();

        int right = left + width * progress / 100;

        PageDrawing.drawHorizontalStripes(graphics, left, top, right, height);

        String text = (message == null ? com.garmin.obn.client.i18n.Resources.translate(ProgressPage.defaultMessage) : message);

        // Text is drawn only if narrower than the bar. It is drawn twice, once in one palette
        // color, then clipped to the filled part in another, so it changes color where the fill
        // passes under it. The caller's clip and color are restored afterward.
        if (ProgressPage.font.stringWidth(text) < width) {
            int textY = top + (height >> 1) - (font.getHeight() >> 1);

            graphics.setFont(font);

            graphics.setColor(ThemePalette.colorAt(8));
            graphics.drawString(text, left + (width >> 1), textY, Graphics.TOP | Graphics.HCENTER);
            int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();

            graphics.setClip(left, top, right - left, height);
            graphics.setColor(ThemePalette.colorAt(15));

            graphics.drawString(text, left + (width >> 1), textY, Graphics.TOP | Graphics.HCENTER);

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        graphics.setColor(color);

        return;
    }
}
