/*
 * Returns the screen of a GoHomeCommand built with true.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;

public class SetGoHomeCommand extends Page
{
	public final ContainerPanel createScreen()
	{
		GoHomeCommand gohome = new GoHomeCommand(true);
		return gohome.createScreen(); 		
	}
}
