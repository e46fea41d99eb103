/*
 * Builds the My Account screen from the status cached by the last successful authentication. Paid
 * and trial show the product name with an optional expiry line, and limited shows an error or
 * no-subscription message. The trial and no-subscription cases make the purchase menu the main
 * action.
 */
package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.subscription.SubscriptionManager;

import unnamed.FlagSet;
import unnamed.PurchaseOptionsMenu;
import unnamed.Resources;
import unnamed.SysPageSettings;

public class MyAccountCommand extends BaseCommand {

    /**
     * Create a command to display account status.
     * 
     */
    public MyAccountCommand() {
        super(Resources.translate("TXT_MY_ACCOUNT_TITLE"), FlagSet.FLAG_NONE);
    }

    /**
     * Build the appropriate screen.
     * 
     */
    public final ListScreen createScreen() {
        SensisSubscriptionManager mgr = (SensisSubscriptionManager) SubscriptionManager.getInstance();
        SubscriptionStatus status;
        ListScreen list;

        if ((status = mgr.getStatus()).state == SubscriptionStatus.PAID) {
            StringBuffer buf = new StringBuffer();
            buf.append(status.productName);

            String date;
            // The expiry line is added only for a non-empty date; a null or empty
            // lastSubscriptionDay leaves just the product name.
            if ((date = status.lastSubscriptionDay) != null && date.length() > 0) {
                buf.append('\n');
                buf.append(Resources.translate("TXT_EXPIRES_LABEL"));
                buf.append(date);
            }

            list = new ScrollableList(buf.toString(), backCommand);
        } else if (status.state == SubscriptionStatus.LIMITED) {
            // parse maps the Error-Limited code 3 to state LIMITED with DETAIL_ERROR, so it is
            // told apart here by detail.
            if (status.detail == SubscriptionStatus.DETAIL_ERROR) {
                String text = Resources.translate("TXT_MY_ACCOUNT_ERROR_LIMITED");
                list = new ScrollableList(text, backCommand);
            } else {
                String text = Resources.translate("TXT_MY_ACCOUNT_NO_SUBSCRIPTION");
                list = new ScrollableList(text, new PurchaseOptionsMenu(false));

                // Back is added as an extra static item only where the platform supports commands,
                // since the main action here is the purchase menu.
                if (SysPageSettings.isCommandSupport()) {
                    list.addStatic(backCommand);
                }
            }
        } else if (status.state == SubscriptionStatus.TRIAL) {
            StringBuffer buf = new StringBuffer();
            buf.append(status.productName);

            String date;
            if ((date = status.lastSubscriptionDay) != null && date.length() > 0) {
                buf.append('\n');
                buf.append(Resources.translate("TXT_EXPIRES_LABEL"));
                buf.append(date);
            }

            list = new ScrollableList(buf.toString(), new PurchaseOptionsMenu(false));

            if (SysPageSettings.isCommandSupport()) {
                list.addStatic(backCommand);
            }
        } else {
            list = new ScrollableList(status.productName, backCommand);
        }

        // This is the same id string AuthScreens sets as the title of its trial and expired status
        // screens.
        list.setTitle("com.garmin.obn.client.subscription.sensis.ID");
        list.setListener(new MessageBox(Resources.translate("TXT_MY_ACCOUNT_TITLE")));
        return list;
    }
}
