package com.garmin.obn.client.volumeui;

import com.garmin.obn.client.ui.AppScreen;
import com.garmin.obn.client.ui.DisplayUtil;
import com.garmin.obn.client.ui.Palette;
import com.garmin.obn.client.ui.ScreenManager;

import unnamed.CountdownTimer;
import unnamed.DrawContext;
import unnamed.GraphicImage;
import unnamed.ImageLoader;
import unnamed.PrefKeys;
import unnamed.SettingsStore;
import unnamed.TextFont;
import unnamed.VolumeSettings;

/**
 * Full-screen volume bar. Keys move the volume in steps of 10, and only while the auto-hide timer
 * runs. The guards keep a value that starts from 0 to 100 inside that range.
 */
public final class VolumeBar extends AppScreen
{
    private boolean changed;

    private int centerY;

    private int margin = 10;

    private int barWidth;

    private int barHeight;

    private int volume;

    private int x, y;

    private int labelX;

    private int innerHeight;

    private int innerWidth;

    private GraphicImage icon;

    private CountdownTimer autoHideTimer;

    private TextFont volumeFont;

    public VolumeBar()
    {
        super();
        volume = VolumeSettings.getVolume();
        icon = ImageLoader.loadImage("/all_main_find_26.png", 0, 0);
        // The icon must be loaded before layout, because layout reads its width.
        layout(ScreenManager.getWidth(), ScreenManager.getHeight());
    }

    public final void startAutoHide()
    {
        ScreenManager.getBacklight().setLevel(3);

        // start timer for closing volume bar
        VolumeHideTask task = new VolumeHideTask(this);
        // handleKey ignores every key until this timer exists and is running.
        autoHideTimer = new CountdownTimer(task, 3000L, 5);
        autoHideTimer.start();
    }

    public final void onClose()
    {
        // Record current volume setting
        int volVal = volume;
        // The volume is stored only here on close; while the bar is open, handleKey pushes changes
        // through VolumeSettings.
        SettingsStore.writeInt(PrefKeys.VOLUME, volVal);
        autoHideTimer.cancel();
    }

    public final void setSize(int width, int height)
    {
        layout(width, height);
    }

    private void layout(int w, int h)
    {
        centerY = h >> 1;
        barWidth = w;
        // Bar height follows DisplayUtil's height, not the h passed in.
        barHeight = DisplayUtil.getHeight() * 9 / 10;

        // margin is a third of the bar height
        margin = (barHeight / 6) << 1;
        // Margin is twice barHeight / 6. With barHeight 90 it is 30, giving innerWidth w - 60 and
        // innerHeight 60.
        innerWidth = barWidth - (margin << 1);
        innerHeight = barHeight - margin;

        // compute label coordinates
        labelX = ScreenManager.getWidth() - icon.getWidth() - margin - 3
                - 14 - 9;

        // Font height is 9/10 of the inner height so the percentage fits inside the frame.
        volumeFont = ScreenManager.getFont(innerHeight * 9 / 10, 0);
    }

    protected final void paint(DrawContext g)
    {
        final int top = centerY - (barHeight >> 1);
        int lastIconX;

        String str = new StringBuffer().append(Integer.toString(volume))
                .append("%").toString();

        // create the outer border of the volume bar
        DisplayUtil.drawBox(g, margin, top, innerWidth, barHeight, Palette
                .getColor(22), (byte) 0);
        // fill the inside of the volume bar
        g.setColor(Palette.getColor(23));
        g.fillRect(margin + 3, top + 3, innerWidth - 6, barHeight - 6);

        // display the icon at the left edge
        g.drawImage(icon, 0, centerY, 6);

        g.setColor(Palette.getColor(22));
        final int txtSize = DisplayUtil.getFontHeight();

        lastIconX = icon.getWidth();
        // draw the minus sign right of the icon
        final int LEFT_ARROW_WIDTH = 7;
        g.drawLine(lastIconX, centerY, lastIconX + LEFT_ARROW_WIDTH - 1,
                centerY);

        final int SPACE_BETWEEN_ICON_AND_ARROW = 3;
        final int SPACE_BETWEEN_BAR_AND_ARROW = 3;

        // The frame starts after the icon, the minus sign, a 3-pixel gap and half a text height.
        int startX = lastIconX + LEFT_ARROW_WIDTH + SPACE_BETWEEN_ICON_AND_ARROW
                + (txtSize >> 1);
        int endX = ScreenManager.getWidth() - margin
                - SPACE_BETWEEN_BAR_AND_ARROW - 3 - LEFT_ARROW_WIDTH;

        // draw the plus sign near the right edge
        final int RIGHT_ARROW_WIDTH = LEFT_ARROW_WIDTH;
        final int ARROW_HEIGHT = 3;
        g.drawLine(endX, centerY, endX + RIGHT_ARROW_WIDTH - 1, centerY);

        // vertical stroke of the plus sign
        int vLineX = endX + ARROW_HEIGHT;
        g.drawLine(vLineX, centerY - ARROW_HEIGHT, vLineX, centerY + ARROW_HEIGHT);

        // Should allow 1/2 text height's width between end of volume bar
        // and start of the plus sign
        endX = endX - SPACE_BETWEEN_BAR_AND_ARROW - (txtSize >> 1);
        int w = endX - startX;
        g.setColor(Palette.getColor(24));
        DisplayUtil.drawFrame(g, startX, centerY - (innerHeight >> 1), w,
                innerHeight, (byte) 1);

        // draw the percentage over the empty bar
        g.setFont(volumeFont);
        g.setColor(0x00000000);
        // The percentage is first drawn across the whole frame; the clipped white copy below
        // overdraws it on the filled part.
        g.drawString(str, startX + (w >> 1),
                centerY - (volumeFont.getHeight() >> 1), 17);

        // handleKey passes on x, y and labelX, so they hold the values from the last paint.
        x = startX;
        y = centerY - (innerHeight >> 1);
        // labelX is reused here to hold the frame width, replacing the value from layout.
        labelX = w;
        if (volume != 0) // nothing to fill when the volume is zero
        {
            // draw the filled part and the percentage in white over it
            // (clipped to the filled width)
            w = (volume * (w - 2) / 100);
            // Fill width example: volume 40 with a 102-pixel frame gives 40 * 100 / 100 = 40
            // pixels.
            DisplayUtil.fillBox(g, startX + 1, y + 1, startX + w, innerHeight - 2);

            g.setClip(startX + 1, y, w, innerHeight);
            g.setFont(volumeFont);
            g.setColor(-1);
            g.drawString(str, startX + (labelX >> 1), centerY
                    - (volumeFont.getHeight() >> 1), 17);
            g.setClip(0, 0, ScreenManager.getWidth(), ScreenManager
                    .getHeight());
        }
    }

    public final boolean isFullScreen()
    {
        return true;
    }

    public final int handleKey(int keyCode)
    {
        // res stays 1 unless the volume changed. 2 is also returned when a limit key was consumed.
        int res = 1;
        if (autoHideTimer != null && autoHideTimer.isRunning())
        {
            // Each accepted key restarts the timer, so the bar stays open while keys keep coming.
            switch (keyCode)
            {
                case 8:
                case 6:
                case 13:
                {
                    // don't increase if greater than 90
                    if (volume <= 90)
                    {
                        // reset auto hide timer if volume adjusted
                        autoHideTimer.stop();
                        autoHideTimer.start();

                        // Increase the volume!
                        volume += 10;
                        res = 2;
                    }
                    else if (keyCode == 13)
                    {
                        // consume the key at the limit and keep the bar open
                        autoHideTimer.stop();
                        autoHideTimer.start();
                        return 2;
                    }
                    break;
                }
                case 3:
                case 4:
                case 14:
                {
                    // dont decrease if less than 10
                    if (volume >= 10)
                    {
                        // reset auto hide timer if volume adjusted
                        autoHideTimer.stop();
                        autoHideTimer.start();

                        // Decrease the volume
                        volume -= 10;
                        res = 2;
                    }
                    else if (keyCode == 14)
                    {
                        // consume the key at the limit and keep the bar open
                        autoHideTimer.stop();
                        autoHideTimer.start();
                        return 2;
                    }
                    break;
                }

                // Closing leaves res at 1, so nothing is saved or redrawn here.
                case 5:
                case 1:
                {
                    // close the volume bar
                    ScreenManager.hideVolume();
                    break;
                }
            }

            // Limit keys return early above, so the volume is pushed only when it moved.
            changed = (res == 2);
            if (changed)
            {
                VolumeSettings.setVolume(volume);
                ScreenManager.showVolumeBar(x, y, labelX, innerHeight);
            }
        }
        return res;
    }

}
