/*
 * Supplies a name and a description for each item index.
 */
package com.garmin.obn.client.menu;

public interface LabelSource extends ItemSource
{

    public abstract String getName(int i);

    public abstract String getDescription(int i);
}
