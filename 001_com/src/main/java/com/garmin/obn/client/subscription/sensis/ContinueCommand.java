/*
 * Continue command that unwinds the bar stack. With a tag it pops to the tagged bar, pops once
 * more, and pops again if the new top bar's title equals the tag; without a tag it pops a single
 * bar. It returns null, so no screen is pushed.
 */
package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScreenManager;

import unnamed.FlagSet;
import unnamed.Resources;

public final class ContinueCommand extends BaseCommand {
    private final String token;

    public ContinueCommand() {
        this(null);
    }

    public ContinueCommand(String restoreTag) {
        super(Resources.translate("TXT_CONTINUE"), FlagSet.FLAG_SIXTYFOUR);
        token = restoreTag;
    }

    public final ListScreen createScreen() {
        if (token != null)
            ScreenManager.popToTag(token);

        ScreenManager.popBar();

        if (token != null
                && token.equals(ScreenManager.getCurrentBar().getTitle()))
            ScreenManager.popBar();

        return null;
    }
}
