/*
 * A page that sends a purchase request to the server and shows the outcome. createScreen builds a
 * device-info FormRequest, passing this page, adds the purchase request as a header, and wraps it
 * in a ProgressPage that it keeps. onSuccess checks the reply's status fields, applies the parsed
 * subscription status and then shows a congratulations page. A failed check or an error pushes an
 * error page instead.
 */
package unnamed;

import com.garmin.obn.client.menu.ExitCommand;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.i18n.TextUtil;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.subscription.sensis.ContinueCommand;
import com.garmin.obn.client.subscription.sensis.SensisSubscriptionManager;
import com.garmin.obn.client.subscription.sensis.SubscriptionStatus;

import java.io.InterruptedIOException;
import java.util.Hashtable;

final class PurchaseCommand extends com.garmin.obn.client.menu.Page implements ResultCallback
{
    /**
     * Set only by createScreen; onSuccess calls finishTask on it, so createScreen must have run
     * before a successful reply arrives.
     */
    private com.garmin.obn.client.menu.ProgressPage purchaseTask;
    private final String purchaseRequest;

    public PurchaseCommand(String purchaseRequest)
    {
        super("Do it already!", com.garmin.obn.client.syspage.MenuItem.FLAG_EMPTY);
        this.purchaseRequest = purchaseRequest;
    }

    public final com.garmin.obn.client.menu.ContainerPanel createScreen()
    {
        FormRequest req = ServerRequests.createDeviceInfoRequest(this);
        req.setHeader("purchaseRequest", purchaseRequest);
        purchaseTask = new com.garmin.obn.client.menu.ProgressPage(req);
        return purchaseTask;
    }

    public final void onError(Throwable error)
    {
    	com.garmin.obn.client.menu.PagedListPanel errorPanel;
        String errorMsg;

        // Timeouts get a non-selectable panel with an exit command. Every other error gets a
        // failure panel with the back command, including the null passed from onSuccess, since
        // null is never an instance of InterruptedIOException.
        if (error instanceof InterruptedIOException)
        {
            errorPanel = new com.garmin.obn.client.menu.PagedListPanel(Resources.translate("TXT_PURCHASE_TIMEOUT"), new ExitCommand());
            errorPanel.setSelectable(false);
            com.garmin.obn.client.menu.PageManager.pushPage(errorPanel);
            return;
        }
        errorMsg = Resources.translate("TXT_PURCHASE_FAILURE");
        errorPanel = new com.garmin.obn.client.menu.PagedListPanel(errorMsg, com.garmin.obn.client.menu.Page.BACK_COMMAND);
        com.garmin.obn.client.menu.PageManager.pushPage(errorPanel);
    }

    public final void onSuccess(Object result)
    {
        Hashtable data = (Hashtable)result;
        String purchstatus = (String)data.get("purchasestatus");
        String authstatus = (String)data.get("authstatus");
        String authcode = (String)data.get("txnkey");
        // All three checks must pass: purchasestatus "Success", authstatus "Paid" and a non-empty
        // txnkey. For example, "Success" with authstatus "Pending" goes to the failure panel.
        if (!"Success".equals(purchstatus) || !"Paid".equals(authstatus) || authcode == null || authcode.length() == 0)
        {
            onError(null);
            return;
        }
        // The status is applied under the txnkey before the progress task is finished; the
        // congratulations message then fills in status.productName.
        SubscriptionStatus status = SubscriptionStatus.parse(0, data);
        ((SensisSubscriptionManager)((SubscriptionManager)SubscriptionManager.getInstance())).applyStatus(authcode, status);
        purchaseTask.finishTask();
        String congratsMsg = TextUtil.formatMessage(Resources.translate("TXT_PURCHASE_CONGRATS"), new String[]
        {
            status.productName
        });
        com.garmin.obn.client.menu.PagedListPanel congratsPanel = new com.garmin.obn.client.menu.PagedListPanel(congratsMsg, new ContinueCommand("com.garmin.obn.client.subscription.sensis.ID"));
        com.garmin.obn.client.menu.PageManager.pushPage(congratsPanel);
    }
}
