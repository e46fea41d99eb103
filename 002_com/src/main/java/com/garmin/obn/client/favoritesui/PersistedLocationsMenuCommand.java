/*
 * Lists either the saved favorites or the recent locations in a scrollable menu, acting as the
 * menu's data source and as a listener on each listed location. createScreen reads the "mode"
 * property and loads the matching vector from LocationStore through reloadLocations. It returns a
 * message screen when that vector is empty, else a ListScreen2 backed by this object. Choosing a
 * row builds a show-location screen for that entry. selectItem and onItemAdded reload the vector
 * and scroll the menu, so they rely on createScreen having built the menu.
 */
package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.DataSource;
import com.garmin.obn.client.ui.ItemFormat;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.locationui.LocationCommandNames;
import com.garmin.obn.client.locationui.LocationStore;

import java.util.Vector;

import unnamed.FavoriteData;
import unnamed.LocationListener;
import unnamed.Strings;

public class PersistedLocationsMenuCommand
extends BaseScreen
implements DataSource, LocationListener
{

    /**
     * Replaced as a whole by each reloadLocations call, never edited in place.
     */
    private Vector locations = null;

    private ListScreen2 menu = null;

    /**
     * 1 selects favorites and 2 recents; with 0, reloadLocations loads nothing and falls back to
     * an empty vector if none was loaded before.
     */
    private int mode = 0;

    public PersistedLocationsMenuCommand()
    {
    }

    public final Screen createScreen()
    {
        Screen result = null;
        String mode_str = this.getStringProperty( "mode" );
        // A missing or empty "mode" keeps the current mode; an unknown value is thrown unchecked
        // through rethrow.
        if( mode_str != null && mode_str.length() > 0 )
        {
            if( mode_str.equals( "favorites" ) )
            {
                this.mode = 1;
            }
            else if( mode_str.equals( "recents" ) )
            {
                this.mode = 2;
            }
            else
            {
                throw rethrow( new Exception( new StringBuffer().append( "invalid argument [mode=" ).append(
                        mode_str ).append( "]" ).toString() ) );
            }
        }
        String msg = null;
        this.reloadLocations();
        if( this.locations.size() == 0 )
        {
            switch( this.mode )
            {
            case 1:
                msg = "TXT_NO_FAVORITES";
                break;
            case 2:
                msg = "TXT_NO_RECENTS";
                break;
            default:
                msg = null;
            }
            result = new ListScreen( Strings.get( msg ), BaseScreen.MESSAGE_STYLE );
        }
        else
        {
            this.menu = new ListScreen2( this, true, true, null );
            result = this.menu;
        }
        return result;
    }

    public final Object getItem( int row )
    {
        return this.locations.elementAt( row );
    }

    public final int getCount()
    {
        // An empty list still reports one row so the placeholder label from getLabel has a row to
        // appear in.
        return this.locations.isEmpty() ? 1 : this.locations.size();
    }

    public final Object getValue( ScrollList list, int column, int row, int width )
    {
        return null;
    }

    /**
     * A stored location's label is its name; when the name is empty, its address and locality on
     * two lines are used instead. For example, address "1 Main St" and locality "Springfield" give
     * "1 Main St\nSpringfield" after trimming.
     */
    public final String getLabel( int row, ItemFormat fmt )
    {
        String label = null;
        if( this.locations.isEmpty() )
        {
            // The empty placeholder uses the recents text in recents mode, else the favorites text.
            fmt.setStyle( 0 );
            fmt.setLineCount( 1 );
            label = Strings.get( this.mode == 2 ? "TXT_NO_RECENTS" : "TXT_NO_FAVORITES" );
        }
        else
        {
            FavoriteData loc = (FavoriteData)this.locations.elementAt( row );
            StringBuffer buf = new StringBuffer( loc.getName() );
            if( buf.length() <= 0 )
            {
                buf = new StringBuffer( loc.getAddress() );
                buf.append( '\n' ).append( loc.getLocality() );
            }
            label = buf.toString().trim();
        }
        return label;
    }

    /**
     * The empty placeholder opens nothing; otherwise the selected row's location is handed to a
     * new show-location screen as "locInfo".
     */
    public final BaseScreen createScreen( Widget selectedWidget )
    {
        if( this.locations.isEmpty() )
        {
            return null;
        }
        ScrollList smenu = (ScrollList)selectedWidget;
        int row = smenu.getSelectedRow();
        FavoriteData loc = (FavoriteData)this.locations.elementAt( row );
        BaseScreen scr = BaseScreen.newInstance2( LocationCommandNames.SHOW_LOCATION );
        scr.setProperty( "locInfo", loc );
        return scr;
    }

    /**
     * Matching is by getKey against the freshly reloaded vector, so the given object need not be
     * the same instance. If no key matches, idx stays 0 and the menu scrolls to the top.
     */
    public final void selectItem( Object obj )
    {
        this.reloadLocations();
        FavoriteData loc = (FavoriteData)obj;
        String id = loc.getKey();
        int idx = 0;
        int numLocs = this.locations.size();
        for( int i = 0; i < numLocs; i++ )
        {
            if( id.equals( ( (FavoriteData)this.locations.elementAt( i ) ).getKey() ) )
            {
                idx = i;
                break;
            }
        }
        this.menu.scrollTo( idx );
    }

    /**
     * Whether obj was the last element is checked before reloading; only then does the menu scroll
     * to the new last row. For example, 5 entries after the reload scroll it to row 4.
     */
    public final void onItemAdded( Object obj )
    {
        boolean isLast = this.locations.lastElement().equals( obj );
        this.reloadLocations();
        int time = this.locations.size();
        if( isLast && time > 0 )
        {
            this.menu.scrollTo( time - 1 );
        }
    }

    /**
     * Registers this object as a listener on every loaded location. On any failure it prints the
     * trace and keeps the previous vector, or creates an empty one, so locations is never null
     * after this returns.
     */
    private void reloadLocations()
    {
        try
        {
            switch( this.mode )
            {
            case 1:
                this.locations = LocationStore.getFavorites();
                break;
            case 2:
                this.locations = LocationStore.getRecents();
                break;
            default:
                break;
            }
            if( this.locations == null )
            {
                this.locations = new Vector();
            }
            else
            {
                int numLocs = this.locations.size();
                for( int i = 0; i < numLocs; i++ )
                {
                    ( (FavoriteData)this.locations.elementAt( i ) ).addListener( this );
                }
            }
        }
        catch( Throwable t )
        {
            t.printStackTrace();
            if( this.locations == null )
            {
                this.locations = new Vector();
            }
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        // Casting to the type parameter lets a checked exception escape undeclared; the
        // RuntimeException return type lets callers write "throw rethrow(...)".
        throw (T)thrown;
    }
}
