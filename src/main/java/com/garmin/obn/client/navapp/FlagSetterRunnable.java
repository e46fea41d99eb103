package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.ThemePalette;

/**
 * Runnable to set the <code>active</code> flag of the <code>Palette</code>.
 */

final class FlagSetterRunnable implements Runnable {
    private final boolean flag;

    /**
     * Create a runnable that sets the <code>active</code> flag of the
     * <code>Palette</code> to specified value of the <code>flag</code>
     * argument.
     * 
     * @param flag
     *            value of the <code>active</code> flag.
     */
    public FlagSetterRunnable(boolean flag) {
        this.flag= flag;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        // Only passes the stored flag on, so the palette change happens on whichever thread runs
        // this Runnable.
        ThemePalette.setPaletteActive(flag);
    }
}
