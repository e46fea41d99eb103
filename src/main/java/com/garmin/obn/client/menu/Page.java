package com.garmin.obn.client.menu;

import java.io.IOException;
import java.util.Hashtable;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

/**
 * Model object that describes a screen. A Page creates the ContainerPanel
 * that displays it and carries a table of named properties.
 */
public abstract class Page extends MenuItem {

    public static final MenuItem BACK_COMMAND =
        new BackCommand();

    /**
     * OK and Select are translated once, when the class loads; Change is always the literal text.
     */
    public static final MenuItem OK_COMMAND =
        new MenuItem( Resources.translate( "TXT_OK" ), //$NON-NLS-1$
                      FLAG_LEFT | FLAG_SECONDARY );

    public static final MenuItem SELECT_COMMAND =
        new MenuItem( Resources.translate( "TXT_SELECT" ), //$NON-NLS-1$
                      FLAG_LEFT | FLAG_SECONDARY );

    public static final MenuItem CHANGE_COMMAND =
            new MenuItem( "Change", //$NON-NLS-1$
                          FLAG_LEFT | FLAG_SECONDARY );

    /**
     * This table is separate from the one used by getProperty and setProperty.
     */
    protected Hashtable properties = new Hashtable();

    /**
     * Named values of this page.
     */
    private Hashtable values = new Hashtable();

    protected boolean titled = false;

    /**
     * Creates an instance of the named Page subclass.
     *
     * @param classname fully-qualified class name for the Page subclass
     * @return initialized page or null on error or invalid class type
     */
    public static Page createPage( String classname ) {
        // Returns null when the class is missing, cannot be instantiated through a public
        // no-argument constructor, or is not a Page. The exception's stack trace is printed and
        // not rethrown.
        Page result = null;

        try {
            // create a Page subclass instance
            Class cls = Class.forName( classname );
            Object instance = cls.newInstance();
            if ( instance instanceof Page )
                result =  (Page) instance;
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }

        return result;
    }

    protected Page() {
        super( "", FLAG_EMPTY ); //$NON-NLS-1$
    }

    /**
     * Creates a page with the given title and flags; the page is titled
     * when the flags contain FLAG_CENTER.
     */
    protected Page( String title, int flags ) {
        super( title, flags );
        if ( (flags & FLAG_CENTER) == FLAG_CENTER )
            titled = true;
    }

    public abstract ContainerPanel createScreen() throws IOException;

    public final String getProperty( String key ) {
        // Values stored through setObject that are not Strings cause a ClassCastException here.
        return (String) values.get( key );
    }

    public final void setProperty( String key, String value ) {
        // Hashtable rejects null keys and values, so a null argument throws NullPointerException.
        values.put( key, value );
    }

    public final void setProperties( Hashtable newProps ) {
        // The given table replaces the current one by reference; null keeps the current table.
        if ( newProps != null )
            values = newProps;
    }

    public final Hashtable getProperties() {
        return values;
    }

    public final Object getObject( String key ) {
        return values.get( key );
    }

    public final void setObject( String key, Object value ) {
        values.put( key, value );
    }

    /**
     * @return whether the page was created with FLAG_CENTER set.
     */
    public final boolean isTitled() { return titled; }

    public boolean isCloseable() {
        return false;
    }
}
