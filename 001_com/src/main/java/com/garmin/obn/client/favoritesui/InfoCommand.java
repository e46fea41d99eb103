package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.sys.AppConfig;

import unnamed.FontUtil;
import unnamed.Resources;
import unnamed.StringUtil;

public class InfoCommand extends BaseCommand {
    private String[] details = null;

    /**
     * The stored info is read once at construction. createScreen reads details[1], so the stored
     * array must hold at least two entries.
     */
    public InfoCommand() {
        details = ActivationInfoStore.getStoredInfo();
    }

    public final ListScreen createScreen() {
        // Set the main text displayed in the list
        StringBuffer txt = new StringBuffer();
        txt.append(Resources.translate("TXT_USERNAME")).append(':').append('\n');
        txt.append(details[1]).append('\n');

        // Get the mobile manager url
        String portalUrl = AppConfig.getProperty(PortalKeys.portalUrlParam);
        String url = Resources.translate("TXT_MOBILE_MANAGER_URL");
        // The "@URL@" placeholder in the translated text is replaced by the configured portal URL.
        txt.append(StringUtil.replaceAll(url, "@URL@", portalUrl)).append('\n');

        // Create the screen and add the reset command
        ScrollableList sl = new ScrollableList(txt.toString(), backCommand);
        // The reset confirmation is attached as an observer of the list.
        sl.addObserver(new ResetConfirmCommand());

        // Add additional message information
        MessageBox textDisplay = new MessageBox(Resources.translate("TXT_MOBILE_MANAGER_INFO"));
        textDisplay.setFont(FontUtil.getFont(64, FontUtil.toStyle(1), 0));
        sl.setMessage(textDisplay);

        // Set the row font
        sl.setRowMetrics(FontUtil.getFont(64, 0, 8));
        sl.setShowFrame(true);

        // Return the list screen
        return sl;
    }
}
