package portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.GridMenuPage;

import harness.Phone;
import unnamed.AccountCommands;
import places.PlacesTest;

/** The online (portal) account and the locations kept there. */
public class PortalTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    static void fill(String... values) throws Exception {
        Phone.waitForPage(ConstraintMenu.class, "form.auth_info");
        for (int i = 0; i < values.length; i++) {
            ((EditField) Phone.page().getComponents()[i]).setValue(values[i]);
        }
        for (int i = 0; i < values.length; i++) {
            Phone.key(Phone.FIRE);
        }
    }

    /** Sign up, reset the account on the phone, sign in (a taken name and a wrong password are
     *  refused), then save a place online, list it and remove it. */
    @Test
    public void accountAndLocations() throws Exception {
        PlacesTest.myLocations(2);
        Phone.key(Phone.FIRE);
        fill("alice");
        Phone.waitFor("instructions", 10000, new Phone.Condition() {
            public boolean holds() throws Exception {
                return String.valueOf(Phone.text(Phone.page())).contains("Username:\nalice\nTemporary Password:\n");
            }
        });
        String text = Phone.text(Phone.page());
        String password = text.substring(text.lastIndexOf('\n') + 1);
        assertTrue(AccountCommands.getActivationInfo() != null);

        // reset: Online Account Info, Reset, confirm, Yes: the account is gone from the phone
        PlacesTest.myLocations(3);
        Phone.waitForPage(null, null);
        Phone.choose("Reset");
        PlacesTest.waitText("Remove the online account from this phone?");
        Phone.choose("Yes");
        Phone.waitFor("reset", 5000, new Phone.Condition() {
            public boolean holds() {
                return AccountCommands.getActivationInfo() == null;
            }
        });

        // the server refuses the taken name and a wrong password
        PlacesTest.myLocations(2);
        Phone.key(Phone.FIRE);
        fill("alice");
        PlacesTest.waitText("alice is already taken.");
        existing("alice", "wrong");
        PlacesTest.waitText("The username or password is invalid.");
        assertEquals(null, AccountCommands.getActivationInfo());

        // signed in: the (still empty) list of online locations
        existing("alice", password);
        PlacesTest.waitText("No online locations found.");
        assertTrue(AccountCommands.getActivationInfo() != null);

        // save a place to the portal, list it, remove it
        PlacesTest.toFoodResults();
        Phone.key(Phone.FIRE);
        Phone.waitForPage(LocationDetailForm.class, null);
        String name = ((unnamed.Place) places.PlacesTest.shown()).getName();
        PlacesTest.action("Save");
        Phone.waitForPage(GridMenuPage.class, null);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        PlacesTest.waitText("Saved");
        // the one online location opens straight in its detail, which offers Remove
        PlacesTest.myLocations(2);
        assertEquals(name, PlacesTest.shown().getName());
        assertEquals(unnamed.Place.PORTAL, PlacesTest.shown().getLocationSource());
        PlacesTest.action("Remove");
        PlacesTest.waitText("Removed");
        PlacesTest.myLocations(2);
        PlacesTest.waitText("No online locations found.");
    }

    static void existing(String name, String password) throws Exception {
        PlacesTest.myLocations(2);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        fill(name, password);
    }
}
