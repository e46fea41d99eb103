/*
 * Provides the rows of the terms dialog: the terms text, a view-terms row and an optional exit
 * row. Selecting a row either opens the terms URL, exits the app, or continues to the return page
 * and may report the permission to the server.
 */
package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ExitCommand;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.RecordCodec;
import unnamed.ServerRequestThread;
import unnamed.ThreadPool;

/**
 * Provides the menu display for the terms and conditions permission dialog.
 */
public final class PermissionDialogModel implements ItemSource {

	private final String url;
	private final String termsText;
	private final MenuItem returnPage;
	private final boolean extraOptionEnabled;

	public PermissionDialogModel (String targetURL, String loginText,
			MenuItem targetPage, boolean displayExtraOption) {
		url = targetURL;
		termsText = loginText;
		returnPage = targetPage;
		extraOptionEnabled = displayExtraOption;
	}

	public final Object getItem (int index) {
		switch (index) {
		case 0:
			return termsText;
		case 1:
			return Resources.translate ("TXT_VIEW_T_AND_C");
		case 2:
			return Resources.translate ("TXT_EXIT");
		default:
			return null;
		}
	}

	public final Object createView (ScrollList list, int index, int w, int h) {
		return null;
	}

	/**
	 * Any index above 2 gives a null label.
	 */
	public final String getLabel (int index, IntTriple ref) {
		return (String) getItem (index);
	}

	public final int getRowCount (ScrollList list) {
		// With the option off, only rows 0 and 1 are shown, so the exit row can be reached only
		// when displayExtraOption is true.
		return extraOptionEnabled ? 3 : 2;
	}

	public final Page getCommand (Component source) {
		switch (((ScrollList) source).getSelectedIndex ()) {
		case 1:
			// open T&C in browser
			try {
				// Any exception while opening the URL exits the app instead of leaving the dialog
				// open.
				Platform.platformRequest (url);
			}
			catch (Exception e) {
				PageManager.getNavApp ().onItemSelected (new ExitCommand ());
			}
			return null;
		case 2:
			// exit app
			PageManager.getNavApp ().onItemSelected (new ExitCommand ());
			return null;
		case 0:
			// Choosing the terms row itself means acceptance. Navigation to the return page
			// happens before the report is sent.
			PageManager.getNavApp ().onItemSelected (returnPage);

			// report the permission to the server if MLM is enabled
			if (SystemProperties.getBooleanOrDefault ("MLM-Enabled", false)) {
				// Nothing is sent when OBN-Server is unset, and the servlet path is appended to
				// that host.
				String host = SystemProperties.getValue ("OBN-Server");
				if (host != null) {
					String url = host + "/OBN/MLMPermissionServlet/";

					// The request carries two records: a version header with record number 1,
					// followed by the mlmPermission activity.
					Vector activities = new Vector ();
					Hashtable activity;

					// version
					activity = new Hashtable ();
					activity.put (RecordCodec.versionKey,
							SystemProperties.getValue (RecordCodec.protocolVersionHeader));
					activity.put (RecordCodec.recordNumKey, "1");
					activities.addElement (activity);

					// activity
					activity = new Hashtable ();
					activity.put (RecordCodec.activityTypeKey, "mlmPermission");
					activities.addElement (activity);

					// The report runs on the thread pool with a callback that ignores both
					// outcomes, so a failed report changes nothing on screen.
					ServerRequestThread request =
							new ServerRequestThread (activities, new MlmPermissionCallback());
					request.setServerUrl (url);
					ThreadPool.getInstance ().execute (request);

				}
			}
			break;
		default:
			break;
		}
		// Each branch returns null, so the dialog never hands back a page for the caller to show.
		return null;
	}

}
