/*
 * Screen command that sends a purchase request to the server and reacts to the reply. createScreen
 * builds a device-info request carrying the purchase string, wraps it in a LookupCommand and keeps
 * that in pendingCall; the request reports back to this object as its listener. onResponse records
 * a successful, paid purchase with the subscription manager, closes the pending call and shows a
 * congratulation screen. Any other outcome goes through onError, which shows either a timeout
 * screen or a failure screen.
 */
package unnamed;

import com.garmin.obn.client.ui.ExitCommand;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.subscription.sensis.SensisSubscriptionManager;

import java.io.InterruptedIOException;
import java.util.Hashtable;

final class PurchaseCommand extends com.garmin.obn.client.ui.BaseScreen
        implements QueryListener {

    private final String purchaseRequest;
    /**
     * Set by createScreen and closed by onResponse, so createScreen must run before a successful
     * response arrives.
     */
    private com.garmin.obn.client.ui.LookupCommand pendingCall;

    public PurchaseCommand(String purchaseRequest) {
        super("Do it already!", ItemStyle.DEFAULT_STYLE);

        this.purchaseRequest = purchaseRequest;
    }

    public final com.garmin.obn.client.ui.Screen createScreen() {
        PostRequest dir = ServerApi.createDeviceInfoRequest(this);
        dir.setParameter("purchaseRequest", purchaseRequest);

        pendingCall = new com.garmin.obn.client.ui.LookupCommand(dir);
        return pendingCall;
    }

    /**
     * A null argument, as passed from onResponse for a rejected purchase, takes the general
     * failure branch.
     */
    public final void onError(Throwable t) {
        // The request timed out
        if (t instanceof InterruptedIOException) {
            com.garmin.obn.client.ui.ListScreen ls =
                    new com.garmin.obn.client.ui.ListScreen(
                    Strings.get("TXT_PURCHASE_TIMEOUT"),
                    new ExitCommand());
            // Key input is turned off on the timeout screen only.
            ls.setKeyEnabled(false);
            com.garmin.obn.client.ui.ScreenManager.show(ls);
        } else {
            // Purchase failed
            String msg = Strings.get("TXT_PURCHASE_FAILURE");
            com.garmin.obn.client.ui.ListScreen ls =
                    new com.garmin.obn.client.ui.ListScreen(msg,
                    com.garmin.obn.client.ui.BaseScreen.DEFAULT_COMMAND);
            com.garmin.obn.client.ui.ScreenManager.show(ls);
        }
    }

    public final void onResponse(Object data) {
        Hashtable ht = (Hashtable)data;
        String purchaseStatus = (String)ht.get("purchasestatus");
        String authStatus = (String)ht.get("authstatus");
        String txnKey = (String)ht.get("txnkey");

        // All three checks must pass. The equals calls are made on the literals, so a missing
        // status key fails the test instead of throwing.
        if ("Success".equals(purchaseStatus) && "Paid".equals(authStatus) &&
                (txnKey != null) && (txnKey.length() != 0)) {

            com.garmin.obn.client.subscription.sensis.PurchaseRecord pr =
                    com.garmin.obn.client.subscription.sensis.PurchaseRecord
                    .fromTable(0, ht);
            ((SensisSubscriptionManager) SubscriptionManager.getInstance())
                    .addPurchase(txnKey, pr);

            pendingCall.close();

            String msg = MessageFormatter.format(Strings.get(
                    "TXT_PURCHASE_CONGRATS"),
                    new String[] { pr.productName });

            com.garmin.obn.client.ui.ListScreen ls =
                    new com.garmin.obn.client.ui.ListScreen(msg,
                    new com.garmin.obn.client.subscription.sensis.SubscriptionCommand(
                        "com.garmin.obn.client.subscription.sensis.ID"));

            com.garmin.obn.client.ui.ScreenManager.show(ls);
        } else {
            onError(null);
        }
    }
}
