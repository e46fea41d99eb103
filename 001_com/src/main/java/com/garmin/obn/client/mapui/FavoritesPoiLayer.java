/*
 * Fills the inherited elements array with one map POI per stored favorite, and every POI shares a
 * pin icon that is loaded when the first instance is built.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.locationui.FavoritesStore;

import java.util.Vector;

import unnamed.Bitmap;
import unnamed.FeatureArray;
import unnamed.ImageLoader;
import unnamed.MapPoi;
import unnamed.PlaceRecord;

public final class FavoritesPoiLayer extends FeatureArray {
    private static Bitmap icon;

    public FavoritesPoiLayer() {
        // A failed load leaves icon null, so POIs get no icon and the next instance tries the load
        // again.
        if (icon == null) {
            try {
                icon = ImageLoader.loadImage("/D_pinpoint_favorites.png");
            } catch (Exception e) {
            }
        }
    }

    public final void loadFavorites() {
        Vector favorites = null;
        int count = 0;

        try {
            favorites = FavoritesStore.getFavorites();
            count = favorites.size();
        } catch (Exception e) {
        }

        // If the store could not be read, count stays 0 and elements becomes an empty array, which
        // replaces any earlier POIs.
        this.elements = new MapPoi[count];

        for (int index = 0; index < count; ++index) {
            PlaceRecord place = (PlaceRecord) favorites.elementAt(index);
            MapPoi poi = MapPoi.fromPoiRecord(place, icon);
            this.elements[index] = poi;
        }

    }
}
