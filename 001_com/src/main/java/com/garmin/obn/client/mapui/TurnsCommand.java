/*
 * A command labelled with the translated turns text that builds a fresh TurnsScreen each time its
 * screen is requested.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;

import unnamed.FlagSet;
import unnamed.Resources;

public class TurnsCommand extends BaseCommand {
    public TurnsCommand() {
        super(Resources.translate("TXT_TURNS"), FlagSet.FLAG_TWO);
    }

    public final ListScreen createScreen() {
        TurnsScreen screen = new TurnsScreen();
        return screen;
    }
}
