package com.garmin.obn.client.menu;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;

public class BackCommand extends Page {

    /**
     * Chosen once, when the class is loaded: the back text where commands are supported, otherwise
     * the OK text.
     */
    private static String defaultLabel =
        SystemPageFeatures.hasCommandSupport() ?
        Resources.translate("TXT_BACK") :
        Resources.translate("TXT_OK");

    public BackCommand() {
        this(defaultLabel);
    }

    public BackCommand(String label) {
        super(label, MenuItem.FLAG_BACK | MenuItem.FLAG_PRIMARY);
    }

    public final ContainerPanel createScreen() {
        return null;
    }
}
