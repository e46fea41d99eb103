package subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.i18n.TextUtil;
import com.garmin.obn.client.menu.ActivationPage;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.navapp.MainMenuPage;
import com.garmin.obn.client.subscription.SubscriptionManager;

import harness.Phone;
import standin.server.DeskSwitches;

/**
 * Against the stand-in's billing desk, from the program's start, by keys: an unpaid user
 * (terms, expired trial, refused features, a refused purchase, My Account), then, with the desk
 * switched to paid by this test, a purchase that succeeds and opens what was refused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubscriptionTest {

    private static final String STATUS_PAGE = "com.garmin.obn.client.subscription.sensis.ID";
    private static final int TRAFFIC = 0;
    private static final int FUEL_PRICES = 2;
    private static final int MY_ACCOUNT = 5;

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    @Test
    public void a_unpaidStartAcceptsTheTermsAndShowsTheExpiredTrial() throws Exception {
        System.setProperty("location.position", "-34.9212,138.6000");
        Phone.start();
        Phone.waitForPage(ActivationPage.class, null);
        assertEquals(Arrays.asList("Accept", "View Terms", "Exit"), rows());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // View Terms opens the terms URL and stays on the page
        Thread.sleep(500);
        assertTrue(Phone.page() instanceof ActivationPage);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(null, STATUS_PAGE);
        assertEquals(Resources.translate("TXT_TRIAL_EXPIRED"), Phone.text(Phone.page()));
        assertEquals(Arrays.asList("Continue", "Purchase"), Phone.buttons());
        Phone.choose("Continue");
        Phone.waitForPage(null, "Page-Id-Warning");
        Phone.key(Phone.FIRE);
        Phone.waitForPage(MainMenuPage.class, null);
    }

    @Test
    public void b_refusedFeaturesShowTheRestrictedPageAndThePurchaseIsRefused() throws Exception {
        openFromMainMenu(FUEL_PRICES);
        waitForText(Resources.translate("TXT_RESTRICTED_ACTIVITY"));
        openFromMainMenu(TRAFFIC);
        waitForText(Resources.translate("TXT_RESTRICTED_ACTIVITY"));
        assertEquals(Arrays.asList("Purchase", "Back"), Phone.buttons());
        // Limited refuses navigation (1), traffic (2) and fuel prices (4), and allows the rest
        assertEquals("[true, false, false, true, false]", allowed());

        ContainerPanel products = purchaseFirstProduct();
        assertEquals(Arrays.asList("12 months", "1 month"), rowsOf(products));
        waitForText(Resources.translate("TXT_PURCHASE_FAILURE"));
        openFromMainMenu(TRAFFIC);
        waitForText(Resources.translate("TXT_RESTRICTED_ACTIVITY"));
    }

    @Test
    public void c_myAccountOffersPurchaseAndSubInfoFillsTheProviderSlots() throws Exception {
        openFromMainMenu(MY_ACCOUNT);
        waitForText(Resources.translate("TXT_MY_ACCOUNT_NO_SUBSCRIPTION"));
        assertEquals(Arrays.asList("Purchase", "Back"), Phone.buttons());
        Phone.waitFor("subInfo", 20000, new Phone.Condition() {
            public boolean holds() {
                return SubscriptionManager.isSubscribedTo(2, "CC");
            }
        });
        assertTrue(SubscriptionManager.isSubscribedTo(3, "Custom Weather"));
        assertFalse(SubscriptionManager.isSubscribedTo(7, "CC"));
    }

    @Test
    public void d_aPaidPurchaseOpensTheRefusedFeatureAndShowsInMyAccount() throws Exception {
        DeskSwitches.setPaid(Phone.server, true);
        openFromMainMenu(MY_ACCOUNT);
        waitForText(Resources.translate("TXT_MY_ACCOUNT_NO_SUBSCRIPTION"));
        purchaseFirstProduct();
        waitForText(TextUtil.formatMessage(Resources.translate("TXT_PURCHASE_CONGRATS"),
                new String[] {"Navigator Plus (stand-in)"}));
        Phone.key(Phone.FIRE); // Continue
        Phone.waitForPage(MainMenuPage.class, null);

        assertEquals("[true, true, true, true, true]", allowed());
        openFromMainMenu(TRAFFIC);
        Phone.waitForPage(GridMenuPage.class, "menu.traffic");
        openFromMainMenu(MY_ACCOUNT);
        Phone.waitForPage(null, STATUS_PAGE);
        String text = Phone.text(Phone.page());
        assertTrue(text, text.startsWith("Navigator Plus (stand-in)\n" + Resources.translate("TXT_RENEWS_LABEL")));
    }

    /** Purchase (the page's button) -> the server's products -> the first -> review -> Purchase. */
    private static ContainerPanel purchaseFirstProduct() throws Exception {
        Phone.choose("Purchase");
        ContainerPanel products = Phone.waitForPage(GridMenuPage.class, null);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(ActivationPage.class, null);
        assertEquals("You are about to purchase 12 months.", lines());
        Phone.key(Phone.FIRE);
        return products;
    }

    /**
     * Back to the main menu as a back key would go (the restricted and account pages show no Back
     * without command support), then the entry at this index of the icon row.
     */
    private static void openFromMainMenu(int index) throws Exception {
        PageManager.popToPage("Page-Id-Main");
        if (!(Phone.page() instanceof MainMenuPage)) {
            PageManager.popPage();
        }
        Phone.waitForPage(MainMenuPage.class, null);
        Phone.key(Phone.DOWN);
        for (int i = 0; i < MY_ACCOUNT; i++) {
            Phone.key(Phone.LEFT);
        }
        for (int i = 0; i < index; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
    }

    private static String allowed() {
        boolean[] allowed = new boolean[5];
        for (int feature = 0; feature < allowed.length; feature++) {
            allowed[feature] = SubscriptionManager.getInstance().isAllowed(feature);
        }
        return Arrays.toString(allowed);
    }

    private static void waitForText(final String text) throws Exception {
        Phone.waitForText(text, 20000);
    }

    private static List<String> rows() throws Exception {
        return rowsOf(Phone.page());
    }

    private static List<String> rowsOf(ContainerPanel page) throws Exception {
        List<String> rows = new ArrayList<String>();
        for (Component c : page.getComponents()) {
            if (c instanceof ScrollList) {
                Field f = ScrollList.class.getDeclaredField("adapter");
                f.setAccessible(true);
                ItemSource source = (ItemSource) f.get(c);
                for (int i = 0; i < source.getRowCount((ScrollList) c); i++) {
                    rows.add(source.getLabel(i, new IntTriple()));
                }
            }
        }
        return rows;
    }

    /** The wrapped text lines of an activation page, joined again. */
    private static String lines() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Component c : Phone.page().getComponents()) {
            if (c instanceof com.garmin.obn.client.menu.Paginator) {
                Field f = c.getClass().getDeclaredField("lines");
                f.setAccessible(true);
                for (Object line : (java.util.Vector) f.get(c)) {
                    Field label = line.getClass().getDeclaredField("label");
                    label.setAccessible(true);
                    sb.append(label.get(line));
                }
            }
        }
        return sb.toString().trim();
    }
}
