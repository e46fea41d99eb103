/*
 * Copies the Place passed as locInfo into a new Place named "Home" and serializes it into a byte
 * array. The bytes are stored in preferences under Location.Home. It then pops the go-home page
 * and one more page and returns a confirmation panel.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.rms.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.StreamCloser;
import unnamed.Place;

public class SaveHomeLocationCommand extends Page
{
	public final ContainerPanel createScreen()
	{
		Place locationInfo = (Place)getObject("locInfo");

		Place placeInfo = new Place(locationInfo.toHashtable());
		placeInfo.setName("Home");
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		try
		{
			placeInfo.write(dos);
		}
		catch (IOException e)
		{
			// On a write failure nothing is stored and no pages are popped. Only an error panel is
			// returned.
			return new PagedListPanel(Resources.translate("TXT_GO_HOME_SAVE_FAILED"), null);
		}
		finally
		{
			// The stream is closed on both the success and the failure path.
			StreamCloser.closeQuietly(dos);
		}
		
		// Stored only after the whole Place has been written.
		Preferences.writeBytes("Location.Home", bytes.toByteArray());

		PageManager.popPageNamed("GoHomePageId");
		PageManager.popPage();
		
		return new PagedListPanel(Resources.translate("TXT_GO_HOME_LOCATION_SAVED"), 5, null, true);		
	}	
}
