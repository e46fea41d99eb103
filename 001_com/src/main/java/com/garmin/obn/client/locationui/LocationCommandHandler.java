/*
 * Marker type that places location command handlers under ItemSource without adding members.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.ItemSource;

public interface LocationCommandHandler extends ItemSource {

}
