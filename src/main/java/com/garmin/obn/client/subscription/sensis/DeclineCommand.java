/*
 * No command for an optional update: it turns off the update check, then runs the wrapped auth
 * request and returns its screen, so authentication continues without updating.
 */
package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.syspage.MenuItem;

import unnamed.ServerRequests;

final class DeclineCommand extends Page {
    private final AuthRequest request;

    public DeclineCommand(AuthRequest request) {
        super(Resources.translate("TXT_NO"), MenuItem.FLAG_NONE);

        this.request = request;
    }

    public final ContainerPanel createScreen() {
        ServerRequests.setUpdateCheckDisabled(true);
        return request.createScreen();
    }
}
