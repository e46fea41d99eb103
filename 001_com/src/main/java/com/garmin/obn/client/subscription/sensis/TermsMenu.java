package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ExitCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.sys.SysModule;

import unnamed.FlagSet;
import unnamed.Resources;

public final class TermsMenu implements ItemSource {
    private final String acceptLabel;
    private final String viewUrl;
    private final FlagSet acceptTarget;
    private final boolean hasExtraOption;

    /**
     * Create a Terms menu bound to the given data.
     * 
     * @param viewUrl URL to view Terms online.
     * @param defLabel Label of command to accept Terms.
     * @param defTarget Command that accepts Terms.
     * @param hasExtraOption Flag indicates whether the Exit option is shown.
     */
    public TermsMenu(String viewUrl, String defLabel, FlagSet defTarget, boolean hasExtraOption) {
        super();
        this.viewUrl = viewUrl;
        this.acceptLabel = defLabel;
        this.acceptTarget = defTarget;
        this.hasExtraOption = hasExtraOption;
    }

    /** Retrieve the menu item data. */
    public final Object getItemData(ScrollList owner, int n) {
        // The items carry no data; resolve acts on the selected index alone.
        return null;
    }

    /** Provide the text for the menu options. */
    public final String getItemText(ScrollList owner, int n, IntTriple insets) {
        // Index 2 exists only when hasExtraOption is true.
        switch (n) {
            case 0:
                return acceptLabel;
            case 1:
                return Resources.translate("TXT_VIEW_T_AND_C");
            case 2:
                return Resources.translate("TXT_EXIT");

            default:
                return null;
        }
    }

    /** Indicate that the menu has two or three items. */
    public final int getItemType(ScrollList owner) {
        // The returned value is the item count: 3 when Exit is shown, 2 otherwise.
        return hasExtraOption ? 3 : 2;
    }

    /**
     * Launch the browser if View T&C is selected, accept T&C if Accept is
     * selected, or exit if Exit is selected or the browser cannot be launched.
     */
    public final BaseCommand resolve(Widget source) {
        switch (((ScrollList) source).getSelectedIndex()) {
            // if Accept is selected, process acceptance
            case 0:
                // acceptTarget is run through the navigator, not returned as a screen.
                ScreenManager.getNavigator().runCommand(acceptTarget);
                break;

            // if View T&C is selected...
            case 1:
                // Any exception from launching the browser leads to exit, because the terms cannot
                // be shown.
                try {
                    // launch the browser at T&C screen
                    SysModule.launchUrl(viewUrl);
                } catch (Exception browseIssue) {
                    // exit if the browser cannot be launched
                    ScreenManager.getNavigator().runCommand(new ExitCommand());
                }
                break;

            // if Exit is selected, push exit command
            case 2:
                ScreenManager.getNavigator().runCommand(new ExitCommand());
                break;

            default:
                break;
        }

        // Every path returns null, so selection never pushes a screen directly.
        return null;
    }
}
