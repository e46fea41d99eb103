package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.garmin.obn.client.i18n.BinaryResourceBundle;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.DefaultMenuScreenCommand;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.ListItem;
import com.garmin.obn.client.menu.MenuEntries;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.navapp.MainMenuPage;
import com.garmin.obn.client.navapp.NavApp;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.MenuItem;

import harness.Phone;
import unnamed.CodedException;
import unnamed.MenuItemLoader;
import unnamed.TransactionException;

/**
 * Through the page framework from the main menu: the menus the bundle builds, the Options
 * pop-up, coded error, update and diagnostics pages, progress with Stop, and multi-tap text entry
 * with the input-mode switch; then the bundle lookup rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrameTest {

    private static File debugLog;

    @BeforeClass
    public static void start() throws Exception {
        debugLog = File.createTempFile("standin-debug", ".log");
        System.setProperty("standin.log", debugLog.getPath());
        Phone.startToMainMenu();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
        // Deleted only after Phone.stop, once the program and server are down.
        debugLog.delete();
    }

    /** The main menu's entries are menu.main's, and each names a command class the program makes. */
    @Test
    public void a_mainMenuEntriesComeFromTheBundle() throws Exception {
        // The expected order is the bundle source's: all rows of the menu.main section, compared
        // with primaryItems followed by secondaryItems.
        List<String[]> table = table("menu.main");
        List<String> labels = new ArrayList<String>();
        List<String> classes = new ArrayList<String>();
        for (String field : new String[] {"primaryItems", "secondaryItems"}) {
            MenuEntries entries = (MenuEntries) Phone.field(Phone.page(), MainMenuPage.class, field);
            for (int i = 0; i < entries.getRowCount(null); i++) {
                labels.add(entries.getLabel(i, null));
                // Each row's item is a Hashtable whose commandClass entry names the page class
                // that the entry starts.
                classes.add((String) ((Hashtable) entries.getItem(i)).get(MenuItemLoader.commandClass));
            }
        }
        List<String> expectedLabels = new ArrayList<String>();
        List<String> expectedClasses = new ArrayList<String>();
        for (String[] entry : table) {
            expectedLabels.add(Resources.translate(entry[0]));
            expectedClasses.add(entry[1]);
            // Page.createPage must build exactly the named class, so a row naming a class the
            // program cannot make fails here.
            assertEquals(entry[1], Page.createPage(entry[1]).getClass().getName());
        }
        assertEquals(expectedLabels, labels);
        assertEquals(expectedClasses, classes);
    }

    /** Where To (the first entry) opens its grid of menu.where_to; Back returns. */
    @Test
    public void b_whereToOpensItsGridAndBackReturns() throws Exception {
        // FIRE acts on the main menu's default selection, the first entry.
        Phone.key(Phone.FIRE);
        Phone.waitForPage(GridMenuPage.class, "menu.where_to");
        // The page shown is the grid, but NavApp's currentPage is the command that opened it.
        Page command = (Page) Phone.field(PageManager.getNavApp(), NavApp.class, "currentPage");
        assertTrue(command instanceof DefaultMenuScreenCommand);
        assertEquals(labels("menu.where_to"), Phone.rows());
        Phone.back();
        Phone.waitForPage(MainMenuPage.class, null);
    }

    /** Options lists menu.initial_menu in a pop-up; choosing About opens its page. */
    @Test
    public void c_optionsPopUpListsTheInitialMenuAndOpensAnEntry() throws Exception {
        openOptions();
        assertEquals(labels("menu.initial_menu"), Phone.rows(popup()));
        // Two DOWNs then FIRE choose the third pop-up row, which is About in menu.initial_menu.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("About", 20000, new Phone.Condition() {
            public boolean holds() {
                // The pop-up must be gone and the main menu replaced, so the check cannot pass on
                // the screen as it was before FIRE.
                return popup() == null && !(Phone.page() instanceof MainMenuPage);
            }
        });
        assertEquals("com.garmin.obn.client.settingsui.AboutCommand",
                Phone.field(PageManager.getNavApp(), NavApp.class, "currentPage").getClass().getName());
        home();
    }

    /** A coded error page shows the code as the program formats it; Back leaves it. */
    @Test
    public void d_codedErrorPagesShowTheirCode() throws Exception {
        Platform.getActiveNavApp().handleError(new TransactionException(20));
        // Transaction code 20 is shown as 501 with nothing appended.
        waitForText(Resources.translate("TXT_UNABLE_TO_FULFILL_REQUEST") + " (Code: 501)");
        // only the default transaction branch appends the retry and connection-method digits
        Platform.getActiveNavApp().handleError(new TransactionException(77));
        Phone.waitFor("code 500", 20000, new Phone.Condition() {
            public boolean holds() throws Exception {
                String text = Phone.text(Phone.page());
                // The pattern requires 500, a dash and exactly three digits closing the text.
                return text != null && text.matches(".* \\(Code: 500-\\d{3}\\)");
            }
        });
        // Back from the second error page lands on the first, which must still show 501.
        Phone.back();
        waitForText(Resources.translate("TXT_UNABLE_TO_FULFILL_REQUEST") + " (Code: 501)");
        home();
    }

    /** A required update (versionStatus 10 and up) offers View Detail and Exit. */
    @Test
    public void e_requiredUpdateOffersViewDetailAndExit() throws Exception {
        // The detail and code 10 match what a versionStatus of 10 produces in the transport tests.
        Platform.getActiveNavApp().handleError(new CodedException("http://127.0.0.1/update", 10));
        waitForText(Resources.translate("TXT_UPDATE_REQUIRED_AVAILABLE"));
        assertTrue(choices().toString(), choices().containsAll(
                Arrays.asList(Resources.translate("TXT_UPDATE_VIEW_DETAIL"), Resources.translate("TXT_EXIT"))));
        home();
    }

    /** An unexpected error asks to report; Yes sends the report to the server's debug log and tells it was sent. */
    @Test
    public void g_diagnosticsPromptYesSendsTheReport() throws Exception {
        Platform.getActiveNavApp().handleError(new IllegalStateException("frame test fault"));
        Phone.waitFor("the prompt", 20000, new Phone.Condition() {
            public boolean holds() throws Exception {
                String text = Phone.text(Phone.page());
                // The prompt ends with a code that varies, so only its start is matched.
                return text != null && text.startsWith(Resources.translate("TXT_REPORT_DIAGNOSTIC_PROMPT1") + " (Code: ");
            }
        });
        assertTrue(choices().toString(), choices().containsAll(
                Arrays.asList(Resources.translate("TXT_YES"), Resources.translate("TXT_NO"))));
        Phone.choose(Resources.translate("TXT_YES"));
        Phone.waitFor("the report in the debug log", 20000, new Phone.Condition() {
            public boolean holds() throws Exception {
                return new String(Files.readAllBytes(debugLog.toPath()), StandardCharsets.UTF_8)
                        .contains("frame test fault");
            }
        });
        waitForText(Resources.translate("TXT_REPORT_DIAGNOSTIC_SUCCEEDED"));
        // After the success message no overlay page, such as a progress page, remains.
        assertNull(overlay());
        Phone.back();
        home();
    }

    /** Stop on a progress page stops the request it shows and closes the page. */
    @Test
    public void h_progressStopCancelsTheRequest() throws Exception {
        String server = SystemProperties.getValue("Server-URL");
        ServerSocket silent = new ServerSocket(0); // takes the connection, never answers
        try {
            // Pointing Server-URL at the silent socket keeps the report request open, so the
            // progress page stays up long enough to press Stop. The old URL is restored in
            // finally.
            SystemProperties.setValue("Server-URL", "http://127.0.0.1:" + silent.getLocalPort() + "/obn/server");
            Platform.getActiveNavApp().handleError(new IllegalStateException("stopped report"));
            Phone.waitFor("the prompt", 20000, new Phone.Condition() {
                public boolean holds() throws Exception {
                    return choices().contains(Resources.translate("TXT_YES"));
                }
            });
            Phone.choose(Resources.translate("TXT_YES"));
            final ContainerPanel prompt = Phone.page();
            Phone.waitFor("the progress page", 20000, new Phone.Condition() {
                public boolean holds() throws Exception {
                    return overlay() instanceof ProgressPage;
                }
            });
            // The worker is read before Stop, since closing the progress page clears the overlay.
            Object request = Phone.field(overlay(), ProgressPage.class, "worker");
            Phone.waitForSoftKeys(overlay());
            Phone.back(); // Stop
            assertNull(overlay());
            // Stop has cancelled the worker, which no longer reports ready.
            assertFalse(((unnamed.Loadable) request).isReady());
            silent.close(); // the request now fails, and nobody is told
            // The pause gives the failing request time to change the screen; the top page must
            // still be the very same prompt object.
            Thread.sleep(1000);
            assertTrue(Phone.describe(Phone.page()), Phone.page() == prompt);
        } finally {
            silent.close();
            SystemProperties.setValue("Server-URL", server);
        }
        home();
    }

    /** Multi-tap into the address number field, then the input-mode switch to digits (as the shipped properties offer it). */
    @Test
    public void f_multiTapTextEntryAndTheSwitchToDigits() throws Exception {
        Phone.key(Phone.FIRE);
        Phone.waitForPage(GridMenuPage.class, "menu.where_to");
        Phone.key(Phone.FIRE); // Address
        final ConstraintMenu form = (ConstraintMenu) Phone.waitForPage(ConstraintMenu.class, null);
        // field(form) follows these moves, since it reads the form's selectedIndex.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN); // the street
        Phone.type("ab");
        assertEquals("ab", field(form).toString());
        // the same key twice within the multi-tap time cycles; after it, it starts a new letter
        Phone.key('2');
        Phone.key('2');
        // Trace: the two presses give a then b in one slot, the 1100 ms pause commits b, and the
        // third press starts a fresh a that the second pause commits, so ab becomes abba.
        Thread.sleep(1100);
        Phone.key('2');
        Thread.sleep(1100);
        assertEquals("abba", field(form).toString());

        // The digits choice is polled for among the top page's buttons and soft-key commands until
        // it appears.
        Phone.waitFor("the digits soft key", 20000, new Phone.Condition() {
            public boolean holds() throws Exception {
                return choices().contains(Resources.translate("TXT_CONSTRAINT_DIGIT_ONLY"));
            }
        });
        Phone.choose(Resources.translate("TXT_CONSTRAINT_DIGIT_ONLY"));
        // In digit mode each key enters its own digit at once, so 1, 2, 2 append 122 with no pause
        // and no cycling.
        Phone.key('1');
        Phone.key('2');
        Phone.key('2');
        assertEquals("abba122", field(form).toString());
        home();
    }

    /** The bundle lookup: sorted keys found, unknown key as-is, ${property} expanded, \n a line break. */
    @Test
    public void i_bundleLookupRules() throws Exception {
        BinaryResourceBundle shipped = Resources.getCurrentBundle();
        // Set before the lookup, so the ${Frame-Test-Prop} reference has a value to expand.
        SystemProperties.setValue("Frame-Test-Prop", "42");
        // Written in the order B, A, AB, a, whose ASCII order is A, AB, B, a: a prefix key, a
        // longer key sharing it, and a lowercase key that sorts after all capitals are each looked
        // up. The Java literal \\n puts a backslash and n into the source text.
        String source = "[strings]\nTXT_B = b ${Frame-Test-Prop} and ${No-Such-Prop}\nTXT_A = first\\nsecond\n"
                + "TXT_AB = $5\nTXT_a = lower\n";
        Resources.setCurrentBundle(BinaryResourceBundle.load(
                new ByteArrayInputStream(tools.BundleBuilder.build(source, "xx", 0))));
        try {
            // The backslash-n from the source comes back as a real line break.
            assertEquals("first\nsecond", Resources.translate("TXT_A"));
            // The known property expands to 42; the unknown reference is left as written.
            assertEquals("b 42 and ${No-Such-Prop}", Resources.translate("TXT_B"));
            // A dollar sign with no brace is plain text.
            assertEquals("$5", Resources.translate("TXT_AB"));
            assertEquals("lower", Resources.translate("TXT_a"));
            // An unknown key comes back as the key itself.
            assertEquals("TXT_NOT_THERE", Resources.translate("TXT_NOT_THERE"));
        } finally {
            // The shipped bundle is restored even on failure, because later tests look up real
            // strings.
            Resources.setCurrentBundle(shipped);
        }
    }

    /** The bundle lookup: a "${" with no closing brace passes through unchanged. */
    @Test
    public void i_bundleLookupKeepsAnUnclosedReference() throws Exception {
        BinaryResourceBundle shipped = Resources.getCurrentBundle();
        Resources.setCurrentBundle(BinaryResourceBundle.load(
                new ByteArrayInputStream(tools.BundleBuilder.build("[strings]\nTXT_C = cost ${open\n", "xx", 0))));
        try {
            assertEquals("cost ${open", Resources.translate("TXT_C"));
        } finally {
            Resources.setCurrentBundle(shipped);
        }
    }

    /** Exit from Options asks first; Resume keeps the program, Exit ends the MIDlet. */
    @Test
    public void z_exitAsksForConfirmation() throws Exception {
        openOptions();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // Three DOWNs then FIRE choose the fourth pop-up row, the Exit entry.
        Phone.key(Phone.FIRE);
        waitForText(Resources.translate("TXT_CONFIRM_EXIT"));
        assertTrue(choices().toString(), choices().contains(Resources.translate("TXT_EXIT")));
        Phone.back(); // Resume
        Phone.waitForPage(MainMenuPage.class, null);

        openOptions();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        waitForText(Resources.translate("TXT_CONFIRM_EXIT"));
        // The MIDlet is captured before Exit, so the wait can tell when the emulator's current
        // MIDlet is no longer this one.
        final Object midlet = Platform.getMidlet();
        Phone.choose(Resources.translate("TXT_EXIT"));
        Phone.waitFor("the MIDlet destroyed", 20000, new Phone.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    // ------------------------------------------------------------------------------------------

    /** The entries of a menu table in the bundle source: {label key, command class}. */
    private static List<String[]> table(String menuId) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        boolean in = false;
        // The path is relative, so tests must run from the project root. A line starting with [
        // opens a section and sets in only for the requested menu's header, so rows of other
        // sections are skipped.
        for (String line : Files.readAllLines(new File("res-src/bundle/en_GB.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("[")) {
                in = line.equals("[menu " + menuId + "]");
            } else if (in && line.contains("|")) {
                // A row of label key | class gives {label key, class}, both trimmed; any text
                // after a second | is ignored.
                String[] parts = line.split("\\|");
                rows.add(new String[] {parts[0].trim(), parts[1].trim()});
            }
        }
        return rows;
    }

    private static List<String> labels(String menuId) throws Exception {
        List<String> labels = new ArrayList<String>();
        for (String[] entry : table(menuId)) {
            // Labels are compared translated, as the screen shows them.
            labels.add(Resources.translate(entry[0]));
        }
        return labels;
    }

    /** Presses Options once the canvas shows the top page's soft keys; waits for the pop-up. */
    private static void openOptions() throws Exception {
        Phone.waitFor("the Options pop-up", 20000, new Phone.Condition() {
            public boolean holds() throws Exception {
                // Options is pressed again on each poll while no pop-up is up, so a press that did
                // not open it is retried until the timeout.
                if (popup() == null) {
                    Phone.options();
                }
                return popup() != null;
            }
        });
        // Waiting for the pop-up's soft keys makes the caller's next key press reach the pop-up.
        Phone.waitForSoftKeys(popup());
    }

    private static ContainerPanel popup() {
        try {
            // Reads PageManager's private static popupPage. The checked exception is wrapped
            // because popup is called from a holds method that declares none.
            return (ContainerPanel) Phone.field(null, PageManager.class, "popupPage");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ContainerPanel overlay() throws Exception {
        // Unlike popup, overlay keeps its checked exception, since it is only called where
        // exceptions may propagate.
        return (ContainerPanel) Phone.field(null, PageManager.class, "overlayPage");
    }

    /** The focused field of the form. */
    private static EditField field(ContainerPanel form) throws Exception {
        // The panel's selectedIndex picks the focused component; it must be an EditField or the
        // cast fails.
        return (EditField) form.getComponents()[((Integer) Phone.field(form, ContainerPanel.class, "selectedIndex")).intValue()];
    }

    /** The labels of the top page's buttons, then of its soft-key commands. */
    private static List<String> choices() throws Exception {
        List<String> labels = new ArrayList<String>();
        // Buttons come first, in component order, then the soft-key commands kept in the panel's
        // listeners.
        for (Component c : Phone.page().getComponents()) {
            if (c instanceof ListItem) {
                labels.add(((ListItem) c).getItem().getLabel());
            }
        }
        for (Object item : ((java.util.Vector) Phone.field(Phone.page(), ContainerPanel.class, "listeners")).toArray()) {
            labels.add(((MenuItem) item).getLabel());
        }
        return labels;
    }

    private static void waitForText(final String text) throws Exception {
        Phone.waitForText(text, 20000);
    }

    /** Back to the main menu, as the program's Main Menu command goes. */
    private static void home() throws Exception {
        // startUp takes the navigation app back to its main menu, and the wait makes sure the next
        // test starts there.
        PageManager.getNavApp().startUp();
        Phone.waitForPage(MainMenuPage.class, null);
    }
}
