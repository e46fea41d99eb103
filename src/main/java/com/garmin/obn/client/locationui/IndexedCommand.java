/*
 * Menu page flagged as secondary, titled by default with the translated "TXT_MORE" text, that
 * carries an integer index; setIndex sets it and reset sets it back to zero.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

public abstract class IndexedCommand extends Page {
    private int index;

    public IndexedCommand() {
        this(Resources.translate("TXT_MORE"));
    }

    public IndexedCommand(String title) {
        super(title, MenuItem.FLAG_SECONDARY);
        index = 0;
    }

    protected void reset() {
        index = 0;
    }

    public final void setIndex(int idx) {
        index = idx;
    }

    public final int getIndex() {
        return index;
    }
}
