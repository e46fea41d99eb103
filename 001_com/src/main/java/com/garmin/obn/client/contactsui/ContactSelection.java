package com.garmin.obn.client.contactsui;

import com.garmin.obn.client.ui.ProgressBar;

import unnamed.Loadable;

/**
 * Class to abstract the selected contact interface.
 *
 */
public final class ContactSelection {
    private final ProgressBar contact;
    private final Loadable listener;

    /** Dummy constructor. */
    public ContactSelection() {
        this(null, null);
    }

    /**
     * Constructor.
     * @param contact progress bar to finish on refresh
     * @param listener {@link Loadable} event listener
     */
    public ContactSelection(ProgressBar contact, Loadable listener) {
        this.contact = contact;
        this.listener = listener;
    }

    /**
     * Determine whether this object is enabled.
     * @return <code>true</code> if this object is enabled
     */
    public boolean isEnabled() {
        // Without a listener the selection is always enabled, which is the case for the
        // no-argument constructor.
        if (this.listener == null) {
            return true;
        }
        return this.listener.isActive();
    }

    /** Finish. */
    public void refresh() {
        // Without a progress bar, refresh does nothing.
        if (this.contact != null) {
            this.contact.finishAndGetValue();
        }
    }
}
