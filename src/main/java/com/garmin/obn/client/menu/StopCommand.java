/*
 * A locked menu page titled with the translated stop text that opens no screen of its own: opening
 * it resets the listener, if any, and closes the current popup.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

import unnamed.Loadable;

public final class StopCommand extends Page {

    private Loadable listener = null;

    public StopCommand(Loadable listener) {
        super(Resources.translate("TXT_STOP"),
              MenuItem.FLAG_PRIMARY | MenuItem.FLAG_LOCKED);
        this.listener = listener;
        setLocked(true);
    }

    public final ContainerPanel createScreen() {
        if (listener != null) {
            listener.reset();
        }

        PageManager.dismissPopup();

        // A null screen means nothing is pushed for this page.
        return null;
    }
}
