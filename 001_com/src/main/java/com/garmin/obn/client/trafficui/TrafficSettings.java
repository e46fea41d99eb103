package com.garmin.obn.client.trafficui;

import unnamed.UserSettings;

/**
 * This class encapsulates the settings used to configure all the traffic
 * related features.
 */
public final class TrafficSettings {
    /**
     * All menu items will be grouped under this name.
     */
    public static String menuId="menu.traffic";

    /**
     * The user-settings key that holds the provider.
     */
    private static String providerKey = "TrafficProvider";

    /**
     * Get the traffic provider.
     * @return the stored provider
     */
    public static String getProvider() {
        return UserSettings.readString(providerKey);
    }

    /**
     * Set the traffic provider.
     * @param provider the new provider
     */
    public static void setProvider(String provider) {
        // Writing is tried first; if it throws ArrayIndexOutOfBoundsException, the value is stored
        // with updateString.
        try {
            UserSettings.writeString(providerKey, provider);
        } catch (ArrayIndexOutOfBoundsException ex) {
            UserSettings.updateString(providerKey, provider);
        }
    }
}
