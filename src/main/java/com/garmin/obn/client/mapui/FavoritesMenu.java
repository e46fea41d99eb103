package com.garmin.obn.client.mapui;

import com.garmin.obn.client.favoritesui.FavoritesStore;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;

import java.util.Vector;

import unnamed.ItemCollection;
import unnamed.MapPoi;
import unnamed.Place;

/**
 * Provides a list of favorites for the map view.
 *
 */
public final class FavoritesMenu extends ItemCollection {

    /**
     * Icon drawn for each favorite.
     */
    private static GfxImage pinpointIcon;

    /**
     * Create the favorites object.
     */
    public FavoritesMenu() {
        // The icon is static and loaded only once for all instances; if loading fails it stays
        // null and favorites have no icon.
        if (pinpointIcon == null) {
            try {
                pinpointIcon = GfxModule.loadImageFromPath("/D_pinpoint_favorites.png");

            } catch (Exception ex) {

            }
        }
    }

    /**
     * Load favorites from the Favorites store.
     */
    public final void loadFavorites() {
        Vector all = null;
        int size = 0;

        // If the store cannot be read, size stays 0 and the list is emptied.
        try {
            all = FavoritesStore.getAll();
            size = all.size();
        } catch (Exception ex) {

        }

        // Replace the old data with new data.
        super.items = new MapPoi[size];

        for (int i = 0; i < size; ++i) {
            final Place p = (Place) all.elementAt(i);
            super.items[i] = MapPoi.fromRecord(p, pinpointIcon);
        }

    }

}
