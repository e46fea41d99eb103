package com.garmin.obn.client.nav;

import unnamed.Loadable;

/**
 * An object that has an internal label that can be retrieved
 */
public interface RouteLabeled extends Loadable {

    /** Return this object's label */
    public String getLabel();

}
