/*
 * Each time this pooled task runs, it waits 500 ms, counts one tick and asks the screen to redraw.
 * An interrupted wait adds no tick and skips the redraw.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.ScreenManager;

import unnamed.PooledTask;

final class TickThread extends PooledTask {
    private int ticks;

    public final void run() {
        try {
            Thread.sleep((long) 500);
            ++this.ticks;
            ScreenManager.redrawScreen();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final int getTicks() {
        return this.ticks;
    }

    private TickThread(TurnsScreen screen) {
        this.ticks = 0;
    }

    TickThread(TurnsScreen screen, TickThreadArgTag tag) {
        this(screen);
    }
}
