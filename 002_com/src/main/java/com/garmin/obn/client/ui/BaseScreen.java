/*
 * Base type for navigable screen entries, built on ItemStyle so they carry a label and flags. A
 * subclass produces its Screen through createScreen. It holds a string-keyed property table, which
 * getValue and setValue share with the String accessors. The static command instances are shared
 * by every screen and are compared by identity, as ActivationScreen.onCommand does. fromClassName
 * builds entries reflectively from a class name.
 */
package com.garmin.obn.client.ui;

import java.io.IOException;
import java.util.Hashtable;

import unnamed.ItemStyle;
import unnamed.Strings;

public abstract class BaseScreen extends ItemStyle {
    /**
     * These are single shared instances, so code tests for them with == rather than by label.
     */
    public static final ItemStyle BACK_COMMAND = new BackCommand();
    public static final ItemStyle OK_COMMAND = new ItemStyle(Strings.localize("TXT_OK"), ItemStyle.FLAG_CONFIRM | ItemStyle.FLAG_BUTTON);
    public static final ItemStyle SELECT_COMMAND = new ItemStyle(Strings.localize("TXT_SELECT"), ItemStyle.FLAG_CONFIRM | ItemStyle.FLAG_BUTTON);
    public static final ItemStyle CHANGE_COMMAND = new ItemStyle("Change", ItemStyle.FLAG_CONFIRM | ItemStyle.FLAG_BUTTON);
    protected Hashtable attributes = new Hashtable();
    private Hashtable properties = new Hashtable();

    protected boolean marked = false;

    public abstract Screen createScreen() throws IOException;

    // Instantiates the named class; returns null if it cannot be created or is no BaseScreen.
    public static BaseScreen fromClassName(String str) {
        try {
            // The class needs an accessible no-argument constructor; any failure, including an
            // unknown name, is printed and yields null.
            Class<?> cls = Class.forName(str);
            Object newInstance = cls.newInstance();
            if (!(newInstance instanceof BaseScreen)) {
                return null;
            }
            return (BaseScreen) newInstance;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected BaseScreen() {
        super("", ItemStyle.FLAG_SCREEN);
    }

    protected BaseScreen(String str, int i) {
        super(str, i);
        // Only this constructor reads the flags; the no-argument one always leaves marked false.
        if ((i & ItemStyle.FLAG_MARKED) == ItemStyle.FLAG_MARKED) {
            this.marked = true;
        }
    }

    public final String getProperty(String str) {
        // Values stored through setValue that are not Strings make this cast throw
        // ClassCastException.
        return (String) this.properties.get(str);
    }

    public final void setProperty(String str, String str2) {
        this.properties.put(str, str2);
    }

    public final void setProperties(Hashtable hashtable) {
        if (hashtable != null) {
            // The given table is adopted, not copied, so later setProperty calls write into the
            // caller's table; null keeps the current one.
            this.properties = hashtable;
        }
    }

    public final Hashtable getProperties() {
        return this.properties;
    }

    public final Object getValue(String str) {
        return this.properties.get(str);
    }

    public final void setValue(String str, Object obj) {
        this.properties.put(str, obj);
    }

    public final boolean isMarked() {
        return this.marked;
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean isReusable() {
        return false;
    }
}
