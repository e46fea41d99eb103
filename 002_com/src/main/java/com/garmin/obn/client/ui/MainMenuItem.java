/*
 * Shows the main menu screen unless it is already current, clearing the history when the main menu
 * is also the root screen. Exceptions from that check are ignored, and createScreen returns null.
 */
package com.garmin.obn.client.ui;

import unnamed.ItemStyle;
import unnamed.Strings;

/**
 * A menu item that returns to the main menu screen.
 */
public final class MainMenuItem extends BaseScreen {

    public MainMenuItem() {
        super(Strings.get("TXT_MAIN_MENU"), ItemStyle.MAIN_MENU);
    }

    public final Screen createScreen() {
        String t1 = com.garmin.obn.client.ui.Config.MAIN_MENU_ID;
        if (!t1.equals(ScreenManager.getCurrentScreen().getName())) {
            ScreenManager.showScreen(t1);
            try{
                if (t1.equals(ScreenManager.getRootScreen().getName())) {
                    ScreenManager.clearHistory();
                }
            }catch(Exception e){}
        }
        return null;
    }
}
