package unnamed;

import com.garmin.obn.client.menu.ActivationPage;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.i18n.TextUtil;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.subscription.sensis.PermissionDialogModel;
import com.garmin.obn.client.subscription.sensis.SensisSubscriptionManager;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as both the item source for the product grid and the callback for the purchase-options
 * query.
 */
public final class PurchaseOptionsPage extends Page implements ResultCallback, ItemSource {

    private com.garmin.obn.client.menu.ProgressPage progressPage;
    private Vector products;    // contains TextQuad objects

    private final boolean sendImmediately;

    public PurchaseOptionsPage(boolean sendNow) {
        super(Resources.translate("TXT_PURCHASE"), MenuItem.FLAG_DISABLED);
        this.sendImmediately = sendNow;
    }

    public final ContainerPanel createScreen() {
        // A non-empty cached list skips the server request entirely.
        Vector v = ((SensisSubscriptionManager)SubscriptionManager.getInstance()).getProviders();
        if (v == null || v.isEmpty()) {
            // if the product list is empty, go get a new one
            Hashtable reqData = new Hashtable();
            reqData.put(RecordCodec.activityTypeKey, "purchaseOptions");

            ServerRequestTask task = ServerRequests.createQueryRequest(reqData, this);
            // When sending immediately, the task runs on the thread pool and this method returns
            // null. onSuccess then only caches the list and does not push the menu.
            if (sendImmediately) {
                ThreadPool.getInstance().execute(task);
            } else {
                progressPage = new com.garmin.obn.client.menu.ProgressPage(
                        task,
                        Resources.translate("TXT_RETRIEVING_PURCHASE_OPTIONS"));
                // The progress page exists only on this path; onSuccess finishes it and clears the
                // field.
                return progressPage;
            }
        } else {
            products = v;
            return buildProductMenu();
        }
        return null;
    }

    /**
     * Builds a product menu that allows the user to select a product to buy.
     */
    private com.garmin.obn.client.menu.ContainerPanel buildProductMenu() {
        com.garmin.obn.client.menu.GridMenuPage menu =
                new com.garmin.obn.client.menu.GridMenuPage(this, true, true,
                new com.garmin.obn.client.menu.LabelItem(Resources.translate(
                "TXT_PRODUCT_MENU_TITLE")));

        return menu;
    }

    public final Object getItem(int index) {
        return products.elementAt(index);
    }

    public final Object createView(com.garmin.obn.client.menu.ScrollList component, int container, int selected, int index) {
        return null;
    }

    public final String getLabel(int index, IntTriple grid) {
        grid.setY(4);
        // the label is the product name
        TextQuad q = (TextQuad) products.elementAt(index);
        return q.primary;
    }

    public final int getRowCount(com.garmin.obn.client.menu.ScrollList component) {
        return products.size();
    }

    public final com.garmin.obn.client.menu.Page getCommand(com.garmin.obn.client.menu.Component component) {
        // the user selected a product to buy
        int i = ((com.garmin.obn.client.menu.ScrollList)component).getSelectedIndex();
        // products must already be set, either from the cache or from onSuccess, before a
        // selection arrives.
        TextQuad q = (TextQuad) products.elementAt(i);

        String msg = TextUtil.formatMessage(com.garmin.obn.client.i18n.Resources.translate(
                "TXT_PURCHASE_REVIEW"),
                new String[]{ q.primary, q.secondary });
        PurchaseCommand next = new PurchaseCommand(q.tertiary);        // the product ID
        String btnTxt = Resources.translate("TXT_PURCHASE");
        PermissionDialogModel model = new PermissionDialogModel(q.quaternary, btnTxt,
                next, false);

        ContainerPanel screen = new ActivationPage(msg, model);
        screen.setOverlay(new LabelItem(Resources.translate(
                "TXT_PURCHASE_REVIEW_TITLE")));
        if (SystemPageFeatures.hasCommandSupport())
            screen.addListener(BACK_COMMAND);
        // The review screen is pushed here, so null is returned to the caller.
        PageManager.pushPage(screen);
        return null;
    }

    public final void onError(Throwable request) {
        Platform.getActiveNavApp().handleError(request);
    }

    /**
     * @param response Object containing the response.
     */
    public final void onSuccess(Object response) {
        Vector v = (Vector)response;
        // Element 0 is the status header. Removing it from the response vector leaves only product
        // entries.
        Hashtable h = (Hashtable)v.elementAt(0);
        v.removeElementAt(0);

        String responseCode = (String)h.get(RecordCodec.activityStatusKey);
        int code;
        try {
            // A missing or non-numeric status makes parseInt throw; nothing is cached, and a shown
            // progress page is finished and the error reported.
            code = Integer.parseInt(responseCode);
        } catch (NumberFormatException nfe) {
            failLoading(nfe);
            return;
        }

        // Any non-zero status likewise ends with nothing cached.
        if (code != 0) {
            failLoading(new TransactionException(code));
            return;
        }

        // create and populate a collection of products
        int numProducts = v.size();
        Vector newProducts = new Vector(numProducts);
        for (int i = 0; i < numProducts; i++) {
            Hashtable productData = (Hashtable) v.elementAt(i);
            String productId = (String) productData.get("productId");
            String productName = (String) productData.get("shortName");
            String productDetails = (String) productData.get("description");
            String disclaimerUrl = (String) productData.get("url");

            // One product with a missing or empty field rejects the whole list. The error is
            // reported and nothing is cached.
            if (productId == null || productId.length() == 0
                    || productName == null || productName.length() == 0
                    || productDetails == null || productDetails.length() == 0
                    || disclaimerUrl == null || disclaimerUrl.length() == 0) {
                onError(new TransactionException(20));
                return;
            }

            TextQuad product = new TextQuad();
            product.tertiary = productId;                   // store the product ID
            product.primary = productName;                  // store the product name
            product.secondary = productDetails;        // store the product details
            product.quaternary = disclaimerUrl;              // store the account disclaimer URL
            newProducts.addElement(product);
        }

        // cache the product list and show the menu
        ((SensisSubscriptionManager)SubscriptionManager.getInstance()).setProviders(newProducts);
        this.products = newProducts;

        if (!sendImmediately) {
            progressPage.finishTask();
            progressPage = null;
            PageManager.pushPage(buildProductMenu());
        }
    }

    /**
     * Finishes the progress page of the non-immediate path and reports the error. An immediate
     * load leaves the cache empty, so the next createScreen asks again.
     */
    private void failLoading(Throwable err) {
        if (!sendImmediately) {
            progressPage.finishTask();
            progressPage = null;
            onError(err);
        }
    }
}
