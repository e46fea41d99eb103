/*
 * Sends a purchase request and shows its outcome as screens. createScreen builds a device-info
 * form carrying the purchase key as a header, passes this object to it as the ResultListener, and
 * shows it behind a progress bar. onResult2 checks the reply and either stores the authorization
 * with the subscription manager or falls to onError, which picks a timeout or a generic failure
 * screen.
 */
package unnamed;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ExitCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.subscription.sensis.ContinueCommand;
import com.garmin.obn.client.subscription.sensis.SensisSubscriptionManager;
import com.garmin.obn.client.subscription.sensis.SubscriptionStatus;

import java.io.InterruptedIOException;
import java.util.Hashtable;

final class PurchaseCommand extends BaseCommand implements ResultListener {
    private final String purchaseKey;
    /**
     * Set by createScreen and finished by onResult2, so createScreen must run before a successful
     * result arrives.
     */
    private ProgressBar purchaseCommand;

    public PurchaseCommand(final String purchaseKey) {
        super("Do it already!", FlagSet.FLAG_NONE);
        this.purchaseKey = purchaseKey;
    }

    public final ListScreen createScreen() {
        final PostRequest form;
        (form = ServerRequests.createDeviceInfoForm(this)).setHeader("purchaseRequest", this.purchaseKey);
        return this.purchaseCommand = new ProgressBar(form);
    }

    /**
     * An InterruptedIOException gets an exit-only screen that takes no input; any other error,
     * including the null from onResult2, gets a failure screen with a back command.
     */
    public final void onError(final Throwable t) {
        if (t instanceof InterruptedIOException) {
            final ScrollableList list;
            (list = new ScrollableList(Resources.translate("TXT_PURCHASE_TIMEOUT"), new ExitCommand())).setAcceptsInput(false);
            ScreenManager.pushBar(list);
            return;
        }
        ScreenManager.pushBar(new ScrollableList(Resources.translate("TXT_PURCHASE_FAILURE"), BaseCommand.backCommand));
    }

    public final void onResult2(final Object o) {
        final Hashtable hashtable;
        final String purchaseStatus = (String)(hashtable = (Hashtable)o).get("purchasestatus");
        final String authStatus = (String)hashtable.get("authstatus");
        final String txnKey = (String)hashtable.get("txnkey");
        // Success needs purchasestatus Success, authstatus Paid and a nonempty txnkey; a missing
        // key reads as null and fails.
        if (!"Success".equals(purchaseStatus) || !"Paid".equals(authStatus) || txnKey == null || txnKey.length() == 0) {
            this.onError(null);
            return;
        }
        final SubscriptionStatus status = SubscriptionStatus.parse(0, hashtable);
        ((SensisSubscriptionManager)SubscriptionManager.getInstance()).storeAuthResult(txnKey, status);
        // The authorization is stored before the bar is finished and the congratulations screen,
        // filled with the parsed product name, is pushed.
        this.purchaseCommand.finishAndGetValue();
        ScreenManager.pushBar(new ScrollableList(StringTemplate.format(Resources.translate("TXT_PURCHASE_CONGRATS"), new String[] {
                status.productName
        }), new ContinueCommand("com.garmin.obn.client.subscription.sensis.ID")));
    }
}
