package com.velbenix.nav.midlet;

import com.garmin.obn.client.sys.MIDPSystemManager;

/**
 * Basic Midlet application.
 */
public class MainMidlet extends MIDPSystemManager
{

}
