package com.garmin.obn.client.ui;

import unnamed.PooledTask;

/**
 * Applies a boolean setting to the palette when run.
 */
public final class BooleanTask extends PooledTask {

    private boolean value;

    /**
     * owner is not kept; run uses only the value.
     */
    public BooleanTask(SettingsScreen owner, boolean value) {
        this.value = value;
    }

    public final void run() {
        Palette.setDarkMode(this.value);
    }
}
