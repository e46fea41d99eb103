package com.garmin.obn.client.menu;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.syspage.MenuItem;

public class ExitCommand extends Page {

    private String exitUrl = null;

    public ExitCommand() {
        super(Resources.translate("TXT_EXIT"),
              MenuItem.FLAG_SECONDARY | MenuItem.FLAG_CENTER);
    }

    public ExitCommand(String url) {
        this();
        exitUrl = url;
    }

    public final ContainerPanel createScreen() {
        String url = getProperty("url");
        // The url property takes precedence over the constructor URL; an empty string counts as
        // absent, and with neither set nothing is requested.
        if (url != null && !url.equals("")) {
            Platform.platformRequest(url);
        } else if (exitUrl != null && !exitUrl.equals("")) {
            Platform.platformRequest(exitUrl);
        } 

        return null;
    }
}
