/*
 * Clears the LocationManager override when a panel whose title equals the given name is left.
 * Entering a panel does nothing, and a null title never matches.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.menu.ContainerListener;
import com.garmin.obn.client.menu.ContainerPanel;

public final class NameMatchListener implements ContainerListener {
    private String name;

    public NameMatchListener(String name) {
        
        this.name = null;
        this.name = name;
    }

    public final void onScreenEnter(ContainerPanel page) {
    }

    public final void onScreenLeave(ContainerPanel page) {
        String title = page.getTitle();
        if (title != null && title.equals(name)) LocationManager.clearOverride();
    }
}
