/*
 * Menu page whose screen is a newly built volume slider widget.
 */
package com.garmin.obn.client.volumeui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;

public class VolumeCommand extends Page {

	public final ContainerPanel createScreen() {
		return new VolumeWidget();
	}

}
