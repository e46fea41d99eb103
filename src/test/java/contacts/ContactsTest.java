package contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.menu.ActivationPage;
import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.ItemSource;

import harness.Phone;
import places.PlacesTest;
import unnamed.Place;

/** The phone's contacts, calling a place or contact, sending a location by SMS. */
public class ContactsTest {

    static final String CONTACT_PAGE = "com.garmin.obn.client.ui.contacts.contact";
    static File contacts;
    static File outbox;
    static final Vector requests = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        contacts = File.createTempFile("contacts", ".vcf");
        outbox = File.createTempFile("outbox", ".txt");
        System.setProperty("pim.contacts.file", contacts.getPath());
        System.setProperty("sms.outbox.file", outbox.getPath());
        // the host reports each platformRequest URL as an info message
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.addElement(text);
            }
        });
        Phone.startToMainMenu();
    }

    @Before
    public void sampleContacts() throws Exception {
        Files.copy(new File("stubs/data/contacts.vcf").toPath(), contacts.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    /** Main menu, Where To, Contacts, then the n-th contact. */
    static void openContact(int n) throws Exception {
        PlacesTest.toMainMenu();
        Phone.key(Phone.FIRE);
        Phone.waitForPage(null, "menu.where_to");
        for (int i = 0; i < 6; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitForPage(GridMenuPage.class, CONTACT_PAGE);
        for (int i = 0; i < n; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    static String file(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** The rows offered under the message of an ActivationPage. */
    static String choices() throws Exception {
        java.lang.reflect.Field rows = ActivationPage.class.getDeclaredField("textLines");
        rows.setAccessible(true);
        ItemSource source = (ItemSource) rows.get(Phone.page());
        Vector labels = new Vector();
        for (int i = 0; i < source.getRowCount(null); i++) {
            labels.addElement(source.getLabel(i, null));
        }
        return labels.toString();
    }

    /** The first contact, its address looked up as it stands. */
    static void lookUpFirstContact() throws Exception {
        openContact(0);
        PlacesTest.waitText("Location");
        Phone.choose("OK");
        Phone.waitForPage(ConstraintMenu.class, "com.garmin.obn.client.findui.address.numberstreet");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(ConstraintMenu.class, "com.garmin.obn.client.findui.address.cityzip");
        Phone.key(Phone.FIRE);
    }

    /** Look a contact's address up, keep its position in the contact, call it. */
    @Test
    public void lookUpStoreAndCall() throws Exception {
        lookUpFirstContact();
        Place place = PlacesTest.shown();
        assertEquals("Anna Berg", place.getName());
        assertTrue(file(contacts), file(contacts).contains("NOTE:8|1|" + place.getLat() + "|" + place.getLon() + "|"));

        // Two numbers, so Call lists them; the first is dialled by the host
        PlacesTest.action("Call");
        Phone.waitForPage(GridMenuPage.class, null);
        Phone.key(Phone.FIRE);
        Phone.waitFor("tel request", 5000, new Phone.Condition() {
            public boolean holds() {
                return requests.toString().contains("tel:0400 000 001");
            }
        });

        // the stored position is shown without a new lookup
        openContact(0);
        assertEquals(place.getLat(), PlacesTest.shown().getLat());
        // Change Location looks the address up again
        PlacesTest.action("Change Location");
        Phone.waitForPage(ConstraintMenu.class, "com.garmin.obn.client.findui.address.numberstreet");
    }

    /** The contact file cannot be written (its temporary file is a directory): the failure is shown, not the place. */
    @Test
    public void storeFailureIsShown() throws Exception {
        File blocked = new File(contacts.getPath() + ".tmp");
        assertTrue(blocked.mkdir());
        try {
            lookUpFirstContact();
            PlacesTest.waitText("The contact could not be saved.");
        } finally {
            blocked.delete();
        }
    }

    /** Branches: a stored position that no longer fits the address, and a contact with none. */
    @Test
    public void conflictAndNoAddress() throws Exception {
        // Anna moved; her NOTE still holds the position looked up for 24 Hindley Street
        String moved = file(contacts).replace("24 Hindley Street;Adelaide;SA;5000;Australia",
                "88 Grenfell Street;Adelaide;SA;5000;AU\nNOTE:8|1|-416645233|1653499849|11da6d184");
        Files.write(contacts.toPath(), moved.getBytes("UTF-8"));
        openContact(0);
        Phone.waitForPage(ActivationPage.class, null);
        assertEquals("[Update, Keep, Show]", choices());
        // keep the stored position: it is shown, and the contact's NOTE now fits the new address
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        PlacesTest.waitText("Keep this location?");
        Phone.choose("OK");
        assertEquals("-416645233", PlacesTest.shown().getLat());
        assertTrue(file(contacts).contains("88 Grenfell Street;Adelaide;SA;5000;AU\nNOTE:8|1|-416645233|1653499849|"));
        assertTrue(!file(contacts).contains("|11da6d184"));
        openContact(0);
        assertEquals("-416645233", PlacesTest.shown().getLat());

        // no address: the message offers the kinds of address the contact list takes
        openContact(2);
        Phone.waitForPage(ActivationPage.class, null);
        assertTrue(choices(), choices().contains("Home") && choices().contains("Work"));
        assertTrue(features.Screen.text(), features.Screen.text().contains("The contact has no address. Choose the kind of address to add."));
    }

    /** With the Australian map set, an address in Austria is not looked up without a warning. */
    @Test
    public void addressOutsideAustraliaIsWarned() throws Exception {
        Files.write(contacts.toPath(), file(contacts).replace("SA;5000;Australia", "SA;5000;Austria").getBytes("UTF-8"));
        openContact(0);
        PlacesTest.waitText("This service is only available in Australia.");
    }

    /** Send a place by SMS to a typed number and to a contact; an empty number is refused. */
    @Test
    public void sendLocation() throws Exception {
        PlacesTest.toFoodResults();
        Phone.key(Phone.FIRE);
        Place place = PlacesTest.shown();
        PlacesTest.action("Send Location");
        PlacesTest.waitText("Sending a location by text message may be charged by your operator.");
        Phone.key(Phone.FIRE);
        typeNumber("0400 000 009");
        PlacesTest.waitText("The location was sent.");
        String sms = "Text: Location: " + place.getName() + ", " + place.getAddressInfo().getStreetLine() + ", Adelaide, SA 5000. Map: "
                + Phone.server.getBaseUrl() + "/obn/friend/";
        assertTrue(file(outbox), file(outbox).startsWith("To: 0400000009\n"));
        assertTrue(file(outbox), file(outbox).contains(sms + "1\n"));

        // the warning is shown once; From Contacts sends to the contact's only number
        Phone.choose("OK");
        PlacesTest.action("Send Location");
        Phone.waitForPage(GridMenuPage.class, null);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(GridMenuPage.class, CONTACT_PAGE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        PlacesTest.waitText("The location was sent.");
        assertTrue(file(outbox), file(outbox).contains("To: 0400000002\n"));
        assertTrue(file(outbox), file(outbox).contains(sms + "2\n"));

        // an empty number is not taken: the entry stays and nothing is sent
        Phone.choose("OK");
        PlacesTest.action("Send Location");
        String sent = file(outbox);
        typeNumber("");
        Thread.sleep(1500);
        assertTrue(Phone.page() instanceof ConstraintMenu);
        assertEquals(sent, file(outbox));
    }

    /** On the choose-method menu: Enter Phone Number, the number, OK. */
    static void typeNumber(String number) throws Exception {
        Phone.waitForPage(GridMenuPage.class, null);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(ConstraintMenu.class, null);
        ((EditField) Phone.page().getComponents()[0]).setValue(number);
        Phone.key(Phone.FIRE);
    }
}
