package unnamed;

import com.garmin.obn.client.menu.ActivationPage;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.Platform;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Requests the portal's location labels and shows them as categories.
 */
public final class PortalLoginTask extends Page implements ResultCallback {

	private String portalId = null;
	private ProgressPage activity = null;
	private static TimingStats taskGateway = new TimingStats();

	/* Constructor. This creates an object of the PortalLoginTask class. */
	public PortalLoginTask() {
		super();
	}

	/**
	 * An empty or missing activation id shows the setup menu. Otherwise the location labels are
	 * requested behind a progress page.
	 */
	public final ContainerPanel createScreen() {
		// Retrieve Activation Info
		portalId = AccountCommands.getActivationInfo();
		Loadable task;

		// check to see if account Activated
		if ((portalId != null) && (portalId.length() > 0)) {
			// get the categories from the portal.
			task = AccountCommands.locationLabelsRequest(this, portalId, true);
			// Timing stats are static and shared by all instances.
			activity = new ProgressPage(task, taskGateway.getAverage(),
					taskGateway.getMax());
			return activity;
		} else { // goto the portal start screen.
			String activationTitle = AccountCommands.portalAccountSetupMenu;
			Vector items = MenuItemLoader.buildMenuItems(activationTitle);
			String str = Resources.translate("TXT_PORTAL_SETUP_INSTRUCTIONS");
			ContainerPanel pp = new ActivationPage(str, items);
			pp.setTitle(activationTitle);
			pp.addListener(Page.BACK_COMMAND);
			return pp;
		}
	}

	public final void onSuccess(Object o) {
		if (activity != null) {
			taskGateway.addSample(activity.finishTask());
		}
		// Any failure, including a ClassCastException or out-of-range access caused by an
		// unexpected payload shape, is passed to onError.
		try {
			Vector payload = (Vector) o;
			// Element 0 is the header table. It is removed below so that only category records
			// remain.
			Hashtable header = (Hashtable) payload.elementAt(0);
			String activityStatus = (String)header.get(RecordCodec.activityStatusKey);
			if ((activityStatus == null) || (activityStatus.length() <= 0)) {
				onError(new Exception(
						"activity status string not set in response from server"));
				return;
			}

			payload.removeElementAt(0);
			// A non-numeric status throws NumberFormatException, which reaches onError.
			int status = Integer.parseInt(activityStatus);

			// Status codes: 0 lists categories, 20 opens the auth screen, 15 shows an
			// authentication error, and 10 becomes TransactionException(20). Any other code is an
			// error.
			if (status == 0) {
				// If the authorization form is showing, pop it
				String curTitle = PageManager.getCurrentPage().getTitle();
				// The current page is popped only if its title is the auth form title.
				if (curTitle != null&& curTitle.equals(AccountCommands.authInfoForm)) {
					PageManager.popPage();
				}
				int userCategoriesCount = payload.size();
				// check if location count is zero
				Hashtable arg;
	
				// if no portal categories
				if (userCategoriesCount == 0) {
					// goto the select location screen.
					PortalLocationScreen pp = new PortalLocationScreen("",
							portalId, "");
					ContainerPanel cp = pp.createScreen();
					PageManager.showPopup(cp);
				} else {
					// else there are some categories.
					// forming Vector for menu items
					Vector items = new Vector();
					Hashtable mitem = null;

					Hashtable argsAll = new Hashtable();
					Hashtable argExclusions = new Hashtable();
					
					// create the args for a unfiltered inquiry
					argsAll.put("portalId", portalId);
					// An empty label name requests all categories.
					argsAll.put("labelName", "");
					// create menuItem for the category
					mitem = MenuItemLoader.createItemTable("TXT_ALL", null,
							null, AccountCommands.portalCategoryCommandClass,
							argsAll);
					// add to vector
					items.addElement(mitem);

					// logic for the remaining selections:
					for (int i = 0; i < userCategoriesCount; i++) {
						arg = (Hashtable) payload.elementAt(i);
						String categoryDescription = (String) arg.get(RecordCodec.labelNameKey);
						Hashtable args = new Hashtable();
						args.put("portalId", portalId);
						args.put("labelName", categoryDescription);
						// create menuItem for the category
						mitem = MenuItemLoader.createItemTable(null,
								categoryDescription, null,
								AccountCommands.portalCategoryCommandClass,
								args);
						items.addElement(mitem);
					}

					GridMenuPage portalCategoryPage = new GridMenuPage(items,
							true, false, null);
					// show this screen to the user.
					PageManager.getNavApp().showScreen(portalCategoryPage);
				}
			} else if (status == 20) {
				// goto the Auth screen.
				Hashtable arg = (Hashtable) payload.elementAt(0);
				String passwordOrAuthKey = (String) arg.get(RecordCodec.authPassKey);
				if (passwordOrAuthKey != null) {
					AccountCommand ac = new AccountCommand(passwordOrAuthKey);
					ContainerPanel pp = ac.createScreen();
					PageManager.getNavApp().showScreen(pp);
				} else {
					onError(new Exception("password not in response"));
				}
			} else if (status == 15) {
				// create a message string
				String txt = Resources.translate("TXT_PORTAL_AUTHENTICATION_ERROR");
				// Create text block with Return button to display the error
				// message
				PagedListPanel pp = new PagedListPanel(txt, BACK_COMMAND);
				PageManager.getNavApp().showScreen(pp);
			} else if (status == 10) {
				onError(new TransactionException(20));
			} else {
				onError(new Exception("unexpected activity status ["
							+ status + "]"));
			}

		} catch (Throwable ex) {
			// Report the error
			onError(ex);
		}
	} // end on success.

	public final void onError(Throwable ex) {
		// Let the active app handle the error
			Platform.getActiveNavApp().handleError(ex);
	}
}
