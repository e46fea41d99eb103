/*
 * Maps location source strings to command class names and turns a place into its detail page. When
 * no class is registered for the place's source, or the registered one cannot be loaded, it falls
 * back to a plain LocationDetailCommand. It also reads and writes the last selected state through
 * Preferences, and holds the favorites and recents titles.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.rms.Preferences;

import java.util.Hashtable;

import com.garmin.obn.client.sys.Logger;
import unnamed.Place;

public final class LocationCommands {

    /**
     * Maps source string to class name; registerCommand fills it. The static initializer creates
     * it, so it exists before any method runs.
     */
    private static Hashtable handlers;
    public static String favoritesTitle;
    public static String recentsTitle;

    public LocationCommands() {
    }

    public static void registerCommand(String source, String className) {
        if (source == null || className == null) throw new NullPointerException();
        handlers.put(source, className);
    }

    /**
     * The registered class needs an accessible no-argument constructor and must extend
     * LocationDetailCommand. A missing class, a failed instantiation or a wrong type is logged and
     * ends in a new LocationDetailCommand for the place, so none of these cases returns null.
     */
    public static Page createCommand(Place loc) {
        String src = loc.getLocationSource();
        String className = (String)handlers.get(src);
        if (className == null) return new LocationDetailCommand(loc);
        try {
            Class cls = Class.forName(className);
            Object cmdObj = cls.newInstance();
            if (cmdObj instanceof LocationDetailCommand) {
                LocationDetailCommand cmd = (LocationDetailCommand)cmdObj;
                cmd.setLocation(loc);
                return cmd;
            }
            Logger.getInstance().error((new StringBuffer()).append(className).append(" is not an instance of LocationDetailCommand.").toString());
        } catch (ClassNotFoundException e) {
            Logger.getInstance().error((new StringBuffer()).append("Class ").append(className).append(" does not exist.").toString());
        } catch (InstantiationException e) {
            Logger.getInstance().error((new StringBuffer()).append("Class ").append(className).append(" could not be created.").toString());
        } catch (IllegalAccessException e) {
            Logger.getInstance().error((new StringBuffer()).append("Class ").append(className).append(" caused IllegalAccessException").toString());
        }
        return new LocationDetailCommand(loc);
    }

    public static String getLastSelectedState() {
        return Preferences.readString("LastSelectedStateIndex");
    }

    public static void setLastSelectedState(String stateName) {
        Preferences.writeString("LastSelectedStateIndex", stateName);
    }

    static {
        handlers = new Hashtable();
        favoritesTitle = "Favorites";
        recentsTitle = "Recents";
    }

}
