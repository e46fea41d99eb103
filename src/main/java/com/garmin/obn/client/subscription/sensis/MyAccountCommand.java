/*
 * Builds the My Account screen from the subscription status held by the Sensis manager. The
 * status's state and detail decide the text and commands.
 */
package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import unnamed.PurchaseOptionsPage;

/**
 * A command page to display information about the account.
 */
public class MyAccountCommand extends Page {

	public MyAccountCommand () {
		super (Resources.translate ("TXT_MY_ACCOUNT_TITLE"), MenuItem.FLAG_EMPTY);
	}

	public final ContainerPanel createScreen () {
		ContainerPanel panel;
		// The cast requires the installed manager to be the Sensis one, and the status is only
		// available after applyStatus has stored it.
		SensisSubscriptionManager manager =
				(SensisSubscriptionManager) SubscriptionManager.getInstance ();
		SubscriptionStatus status = manager.getSubscriptionStatus ();

		// State 0 shows the product name, plus a renew or expiry line when a date is present, with
		// Back as the only command.
		if (status.state == 0) {
			// the user has a subscription
			StringBuffer label = new StringBuffer ();
			label.append (status.productName);
			String value = status.lastSubscriptionDay;
			if (value != null && value.length () > 0) {
				label.append ('\n');
				// For example, a recurring plan with date d shows the product name, a newline, the
				// renew label and then d.
				if (status.recurring) {
					label.append (Resources.translate ("TXT_RENEWS_LABEL"));
				}
				else {
					label.append (Resources.translate ("TXT_EXPIRES_LABEL"));
				}
				label.append (value);
			}
			panel = new PagedListPanel (label.toString (), Page.BACK_COMMAND);

		}
		else if (status.state == 2) {
			// the user has not subscribed
			String text;
			// detail 3 offers only Back, with no purchase options.
			if (status.detail == 3) {
				text = Resources.translate ("TXT_MY_ACCOUNT_ERROR_LIMITED");
				panel = new PagedListPanel (text, Page.BACK_COMMAND);

			}
			else {
				// The purchase options are the main command, and Back is added only when the
				// platform supports commands.
				text = Resources.translate ("TXT_MY_ACCOUNT_NO_SUBSCRIPTION");
				panel = new PagedListPanel (text, new PurchaseOptionsPage (
						false));
				if (SystemPageFeatures.hasCommandSupport ()) {
					panel.addListener (Page.BACK_COMMAND);
				}
			}

		}
		else if (status.state == 1) {
			// show the product and its expiry along with the purchase options
			StringBuffer label = new StringBuffer ();
			label.append (status.productName);
			String value = status.lastSubscriptionDay;
			if (value != null && value.length () > 0) {
				label.append ('\n');
				// State 1 always uses the expiry label, even for a recurring plan.
				label.append (Resources.translate ("TXT_EXPIRES_LABEL"));
				label.append (value);
			}
			panel = new PagedListPanel (label.toString (),
					new PurchaseOptionsPage (false));
			if (SystemPageFeatures.hasCommandSupport ()) {
				panel.addListener (Page.BACK_COMMAND);
			}

		}
		else {
			// show the product name only
			panel =
					new PagedListPanel (status.productName, Page.BACK_COMMAND);
		}

		// The panel title is the same ID string that SensisSubscriptionManager gives its
		// restricted-activity panel. The overlay shows the translated title.
		panel.setTitle ("com.garmin.obn.client.subscription.sensis.ID");
		panel.setOverlay (new LabelItem (Resources
				.translate ("TXT_MY_ACCOUNT_TITLE")));

		return panel;
	}

}
