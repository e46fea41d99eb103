package com.garmin.obn.client.menu;

import com.garmin.obn.client.i18n.Resources;

import java.util.Vector;

public class ExitConfirmCommand extends Page {

    private TextPageCommand confirmPage;

    public ExitConfirmCommand() {
        // Empty label; the back option of the confirmation page carries the resume text, and its
        // only added command is exit.
        confirmPage = new TextPageCommand("", Resources.translate("TXT_RESUME"));
        // Add the exit menu command
        Vector cmdDefs = new Vector();
        cmdDefs.addElement(new ExitCommand());
        confirmPage.setObject("commands", cmdDefs);
        // Add text to screen
        confirmPage.setProperty("text",
                                Resources.translate("TXT_CONFIRM_EXIT"));
    }

    public final ContainerPanel createScreen() {
        return confirmPage.createScreen();
    }
}
