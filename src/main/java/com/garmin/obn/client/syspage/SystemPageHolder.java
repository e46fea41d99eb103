package com.garmin.obn.client.syspage;

/**
 * Holds the system page that is currently in use so that classes which need
 * system information do not have to maintain listeners or use direct hooks.
 *
 * @see com.garmin.obn.client.syspage.MIDPSystemPage
 */
public final class SystemPageHolder {

    /** The system page currently in use */
    private static MIDPSystemPage currentPage;

    //===========================================================================
    //  Section: Static Access Methods
    //===========================================================================
    /**
     * Gets the system page currently in use.
     * 
     * @return the system page currently in use
     */
    public static MIDPSystemPage getCurrentPage() {
        // This stays null until a system page has called setCurrentPage.
        return currentPage;
    }

    //===========================================================================
    //  Section: Protected Static Access Methods
    //===========================================================================
    /**
     * Sets the system page currently in use. NOTE: this is meant to be used
     * ONLY by system page instances to place themselves as the "static system
     * page".
     * 
     * @param curPage the system page instance currently in use
     */
    protected static void setCurrentPage(MIDPSystemPage curPage) {
        // There is a single static slot, so a later call replaces the earlier page for all
        // callers.
        currentPage = curPage;
    }
}
