/*
 * Starts the program once for the whole class with invocation parameters, steps through
 * activation, and checks that an address action opens a prefilled address form whose search leads
 * to a matching place detail. The other tests build pages directly through NavActionFactory or
 * parse parameter strings with InvocationParams. Helpers join a page's edit-field text and read
 * the Place from a detail form by reflection. Coordinates come back as integer strings in
 * semicircles, turned into degrees by multiplying by 180 / 2^31.
 */
package navapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.navapp.InvocationParams;
import com.garmin.obn.client.navapp.NavActionFactory;
import com.garmin.obn.client.sys.SystemProperties;

import harness.Phone;
import unnamed.MapNavigationPage;
import unnamed.Place;

/** Started with invocation parameters, the program opens the page of the named action. */
public class InvocationTest {

    private static final String CAFE = "name=Little+Banksia+Cafe&address=45+Pirie+Street&city=Adelaide&lat=-34.9251&lon=138.6035";

    @BeforeClass
    public static void startWithAddressAction() throws Exception {
        // The parameters must be stored before Phone.start, since the program reads them as it
        // starts.
        SystemProperties.setValue("Invocation-Params", "action=address&address=45+Pirie+Street&city=Adelaide&state=SA");
        Phone.start();
        // The action's page appears only after activation, the subscription page's Continue and
        // the warning page.
        Phone.waitForPage(com.garmin.obn.client.menu.ActivationPage.class, null);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(null, "com.garmin.obn.client.subscription.sensis.ID");
        Phone.choose("Continue");
        Phone.waitForPage(null, "Page-Id-Warning");
        Phone.key(Phone.FIRE);
    }

    @AfterClass
    public static void tearDown() {
        Phone.stop();
    }

    @Test
    public void addressActionOpensTheAddressPageAndSearchesTheStandIn() throws Exception {
        ContainerPanel page = Phone.waitForPage(ConstraintMenu.class, null);
        // Street in the first field, then city and state, separated by "|".
        assertEquals("45 Pirie Street|Adelaide,SA", fields(page));
        Phone.key(Phone.FIRE);
        Place place = place(Phone.waitForPage(LocationDetailForm.class, null));
        assertTrue(place.getAddress(), place.getAddress().indexOf("45 Pirie Street") >= 0);
        // -34.926 degrees is about -416683410 semicircles (34.926 / 180 * 2147483648); the
        // tolerance allows for the address's own position.
        assertEquals(-34.926, Integer.parseInt(place.getLat()) * 180.0 / 2147483648.0, 0.001);
    }

    @Test
    public void eachOtherActionBuildsItsPageAndAnUnknownOneNone() throws Exception {
        NavActionFactory factory = new NavActionFactory();
        Place nav = place(factory.createForAction("action=NAV&" + CAFE));
        assertEquals("Little Banksia Cafe", nav.getName());
        assertNear(-34.9251, nav.getLat());
        assertNear(138.6035, nav.getLon());
        assertTrue(factory.createForAction("action=map&" + CAFE) instanceof MapNavigationPage);
        assertEquals("Adelaide,SA", fields(factory.createForAction("action=address&city=Adelaide&state=SA"))); // no street: an empty first field
        assertEquals("Little Cafe", fields(factory.createForAction("action=poi&searchFor=Little+Cafe")));
        // An action the factory does not handle, and an empty string, both yield no page.
        assertNull(factory.createForAction("action=call&" + CAFE));
        assertNull(factory.createForAction(""));
    }

    @Test
    public void parserRules() {
        InvocationParams p = new InvocationParams();
        // The expected values show that keys match in any case, a token without "=" is skipped, a
        // later name replaces an earlier one, and a missing state leaves a trailing comma.
        p.parse("ACTION=map&Name=First&junk&name=Red+Gum+Pizza&address=60+Flinders+Street&City=Adelaide");
        assertEquals("map", p.getAction());
        assertEquals("Red Gum Pizza", p.getName());
        assertEquals("60 Flinders Street,Adelaide,", p.getFullAddress());
    }

    @Test
    public void coordinatesFromLatLonAndFromLatAndLonAgree() {
        InvocationParams pair = new InvocationParams();
        pair.parse("latlon=-34.9251,138.6035");
        assertNear(-34.9251, pair.getLatitude());
        assertNear(138.6035, pair.getLongitude());
        InvocationParams west = new InvocationParams();
        west.parse("lat=51.5007&lon=-0.1246");
        // A small negative longitude checks that the sign survives the conversion.
        assertNear(-0.1246, west.getLongitude());
    }

    private static void assertNear(double degrees, String semicircles) {
        double got = Integer.parseInt(semicircles) * 180.0 / 2147483648.0;
        assertEquals(degrees, got, 0.0001);
    }

    private static String fields(ContainerPanel page) {
        StringBuffer text = new StringBuffer();
        Component[] components = page.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof EditField) {
                // A separator goes in only once text exists, so an empty first field adds nothing
                // and "Adelaide,SA" has no leading "|".
                text.append(text.length() == 0 ? "" : "|").append(components[i].toString());
            }
        }
        return text.toString();
    }

    private static Place place(ContainerPanel form) throws Exception {
        // The form keeps its place in a private field, so it is read by reflection.
        Field location = LocationDetailForm.class.getDeclaredField("location");
        location.setAccessible(true);
        return (Place) location.get(form);
    }
}
