/*
 * Pooled task that, when run, applies the flag captured at construction as the day-theme setting
 * through MenuColors.
 */
package com.garmin.obn.client.ui;

import unnamed.PooledTask;

public final class FlagSetTask extends PooledTask
{
    private boolean enabled;

    public FlagSetTask( ThemeResources startup, boolean enabled )
    {
        this.enabled = enabled;
    }

    public final void run()
    {
        MenuColors.setDayTheme( this.enabled );
    }
}
