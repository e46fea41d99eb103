/*
 * Base for a menu command created with FlagSet.FLAG_TWO and labelled by default with the
 * translated TXT_MORE text. It carries a scroll position and a LocationDetailScreen listener, and
 * reset returns them to 0 and null.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.BaseCommand;

import unnamed.FlagSet;
import unnamed.Resources;

public abstract class MoreMenuItem
    extends BaseCommand {

    protected LocationDetailScreen listener = null;
    private int scrollIndex = 0;

    public MoreMenuItem() {
        this(Resources.translate("TXT_MORE"));
    }

    public MoreMenuItem(String label) {
        super(label, FlagSet.FLAG_TWO);
    }

    public final void setScrollIndex(int idx) {
        scrollIndex = idx;
    }

    public final int getScrollIndex() {
        return scrollIndex;
    }

    protected final void reset() {
        scrollIndex = 0;
        listener = null;
    }
}
