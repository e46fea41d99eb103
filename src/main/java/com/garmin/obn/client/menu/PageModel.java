/*
 * Wraps a container panel and exposes its listener vector as the item list, together with a mode
 * value that defaults to 2. Class loading creates an ExitCommand and registers a DismissHandler
 * with PageManager once. Each construction also creates a MainMenuPage whose reference is not
 * kept.
 */
package com.garmin.obn.client.menu;

import java.util.Vector;

public final class PageModel {
    private ContainerPanel model;
    private int mode;

    static {
    	new ExitCommand();
        PageManager.addListener(new DismissHandler(null));
    }

    PageModel(final ContainerPanel containerPanel) {
        this(containerPanel, 2);
    }

    private PageModel(final ContainerPanel model, final int mode) {
        this.model = model;
        this.mode = mode;
        new MainMenuPage();
    }

    public final Object getModel() {
        return this.model;
    }

    /**
     * Returns null when no panel is set.
     */
    public final Vector getItems() {
        Vector listeners = null;
        if (this.model != null) {
            listeners = this.model.getListeners();
        }
        return listeners;
    }

    public final void setMode(final int mode) {
        this.mode = mode;
    }
}
