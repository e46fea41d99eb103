package unnamed;

import com.garmin.obn.client.ui.ActivationScreen;
import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.subscription.sensis.SensisSubscriptionManager;
import com.garmin.obn.client.subscription.sensis.TermsMenu;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <code>PurchaseOptionsMenu</code> supports the retrieval of product offer
 * specifications and attributes, and builds a menu of the purchase options that
 * are available. The products are displayed first and then details of the
 * product are displayed upon selection.
 */
public final class PurchaseOptionsMenu extends BaseCommand implements ResultListener, ItemSource {
    /**
     * When true, the request runs on the thread pool and no screen is returned, so the result only
     * fills the product cache. When false, a progress bar is shown and the product menu is pushed
     * once the result arrives.
     */
    private final boolean deferLoad;
    private Vector products;
    private ProgressBar loadingScreen;

    public PurchaseOptionsMenu(boolean deferLoad) {
        super(Resources.translate("TXT_PURCHASE"), FlagSet.FLAG_SIXTYFOUR);

        this.deferLoad = deferLoad;
    }

    @Override public final ListScreen createScreen() {
        // Products cached by an earlier request are reused. An empty cache is treated the same as
        // no cache and triggers a new request.
        Vector entries = ((SensisSubscriptionManager) SubscriptionManager.getInstance()).getEntries();

        // if the products have already been retrieved, build the product menu;
        // otherwise retrieve them from the server first
        if (entries != null && !entries.isEmpty()) {
            products = entries;
            return createProductMenu();
        }

        Hashtable params = new Hashtable();
        params.put(RecordCodec.activityTypeKey, "purchaseOptions");

        HttpRequestTask httpRequest = (HttpRequestTask) ServerRequests.submitRequest(params, this);

        if (deferLoad) {
            ThreadPool.getInstance().execute(httpRequest);
            // The caller gets no screen here; onResult2 later stores the products without pushing
            // a menu.
            return null;
        } else {
            loadingScreen = new ProgressBar(httpRequest, Resources.translate("TXT_RETRIEVING_PURCHASE_OPTIONS"));
            return loadingScreen;
        }
    }

    /**
     * @return a menu screen listing the available products.
     */
    private ListScreen createProductMenu() {
        return new MenuScreen(this, true, true, new MessageBox(Resources.translate("TXT_PRODUCT_MENU_TITLE")));
    }

    /**
     * Implement for ItemSource
     */
    public final Object getItemData(ScrollList list, int inIndex) {
        return null;
    }

    /**
     * Implement for ItemSource
     */
    public final String getItemText(ScrollList list, int inIndex, IntTriple layout) {
        layout.setSecond(4);

        ProductItem item = (ProductItem) products.elementAt(inIndex);
        return item.shortName;
    }

    /**
     * Implement for ItemSource
     */
    public final int getItemType(ScrollList list) {
        return products.size();
    }

    /**
     * Shows a screen asking the user to confirm the purchase of the selected product.
     */
    public final BaseCommand resolve(Widget select) {
        // The list rows are in the same order as products, so the selected row index is also the
        // product index.
        int index = ((ScrollList)select).getSelectedIndex();
        ProductItem item = (ProductItem) products.elementAt(index);

        // Display a screen to get the user to confirm the purchase
        String text = Resources.translate("TXT_PURCHASE_REVIEW");
        text = StringTemplate.format(text, new String[]{ item.shortName, item.description });

        PurchaseCommand cmd = new PurchaseCommand(item.productId);
        String buttonLabel = Resources.translate("TXT_PURCHASE");
        TermsMenu termsMenu = new TermsMenu(item.url, buttonLabel, cmd, false);

        ListScreen screen = new ActivationScreen(text, termsMenu);
        screen.setListener(new MessageBox(Resources.translate("TXT_PURCHASE_REVIEW_TITLE")));

        if (SysPageSettings.isCommandSupport()) {
            screen.addStatic(BaseCommand.backCommand);
        }

        ScreenManager.pushBar(screen);
        return null;
    }

    /**
     * Implement for ResultListener
     */
    public final void onError(Throwable err) {
        SysModule.getNavApp().handleError(err);
    }

    /**
     * Implement for ResultListener
     */
    public final void onResult2(Object result) {
        Vector records = (Vector) result;
        // The first record is a status header rather than a product. It is removed from the result
        // vector so that every remaining record is a product.
        Hashtable sysData = (Hashtable) records.elementAt(0);
        records.removeElementAt(0);
        String activityStatusStr = (String) sysData.get(RecordCodec.activityStatusKey);
        int transactionStatus;

        try {
            // A missing or non-numeric status, or any nonzero status, ends processing without
            // caching products; a shown progress bar is finished and the error reported.
            transactionStatus = Integer.parseInt(activityStatusStr);
        }
        catch(NumberFormatException e) {
            failLoading(e);
            return;
        }

        if( transactionStatus != 0 ) {
            failLoading( new TransactionException(transactionStatus) );
            return;
        }

        int size = records.size();
        Vector newProducts = new Vector(size);
        for (int i=0; i<size; i++) {
            Hashtable product = (Hashtable) records.elementAt(i);
            String prodId = (String) product.get("productId");
            String name = (String) product.get("shortName");
            String descr = (String) product.get("description");
            String url = (String) product.get("url");

            // If any product lacks one of these four fields, the whole list is rejected and
            // nothing is cached.
            if (prodId == null || prodId.length()==0 ||
                name == null || name.length()==0  ||
                descr == null || descr.length()==0 ||
                url == null || url.length()==0 ) {
                onError( new TransactionException(20) );
                return;
            }

            ProductItem item = new ProductItem();
            item.productId = prodId;
            item.shortName = name;
            item.description = descr;
            item.url = url;

            newProducts.addElement(item);
        }

        ((SensisSubscriptionManager) SubscriptionManager.getInstance()).setEntries(newProducts);
        // The shared cache is written as well, so later calls to createScreen skip the request.
        products = newProducts;

        // Only the non-deferred path created loadingScreen; in the deferred path it is still null.
        if (!deferLoad) {
            loadingScreen.finishAndGetValue();
            loadingScreen = null;
            ScreenManager.pushBar(createProductMenu());
        }
    }

    /**
     * Finishes the progress bar shown by the non-deferred path and reports the error. A deferred
     * load leaves the cache empty, so the next createScreen asks again.
     */
    private void failLoading(Throwable err) {
        if (!deferLoad) {
            loadingScreen.finishAndGetValue();
            loadingScreen = null;
            onError(err);
        }
    }
}
