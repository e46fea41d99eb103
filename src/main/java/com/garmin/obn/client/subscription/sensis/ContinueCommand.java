/*
 * A Continue menu entry that, when chosen, unwinds the page stack and returns no screen of its
 * own.
 */
package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

public final class ContinueCommand extends Page {

	private final String targetPage;

	public ContinueCommand () {
		this (null);
	}

	public ContinueCommand (String targetPage) {
		super (Resources
				.translate ("TXT_CONTINUE"),
				MenuItem.FLAG_DISABLED);
		this.targetPage = targetPage;
	}

	public final ContainerPanel createScreen () {
		if (targetPage != null) {
			PageManager.popToPage (targetPage);
		}
		PageManager.popPage ();
		// With a target, the stack is popped back to that page and then once more. If the new top
		// page still carries the target's title, it is popped as well.
		if (targetPage != null && targetPage.equals (PageManager.getCurrentPage ().getTitle ())) {
			PageManager.popPage ();
		}
		return null;
	}

}
