/*
 * Saves a location either to the local favorites store or, for any other target, by sending a
 * favorite request and acting on the server's reply. createScreen reads the screen properties and
 * takes one of two paths. The local path is saveLocation. The remote path wraps a request in a
 * LookupCommand whose time estimates come from shared timing stats. The reply arrives in
 * handleResponse, which parses a numeric status and shows the matching screen. The saved flag
 * becomes true only once a save has completed, and isModal reports it; every error is passed to
 * handleError, which only reports it to diagnostics.
 */
package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.LookupCommand;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.locationui.LocationCommandNames;
import com.garmin.obn.client.locationui.LocationDetail;
import com.garmin.obn.client.locationui.LocationStore;
import com.garmin.obn.client.sys.Diagnostics;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

import unnamed.CommandOptions;
import unnamed.FavoriteData;
import unnamed.Keys;
import unnamed.QueryListener;
import unnamed.Request;
import unnamed.Strings;

public class PersistLocationCommand
extends BaseScreen
implements QueryListener
{
    /**
     * Target value that selects the local save path; a null target selects it too.
     */
    private static String favoritesTarget = "favorites";

    /**
     * Set from the "locInfo" property in createScreen, so handleResponse depends on createScreen
     * having run first.
     */
    private FavoriteData location = null;

    /**
     * When set through setListener, this entry is removed from the local store after a successful
     * remote save.
     */
    private FavoriteData listener = null;

    /**
     * False until a local or remote save finishes; returned by isModal.
     */
    private boolean saved = false;

    /**
     * Pending remote lookup screen; its elapsed time is sampled when the reply comes in.
     */
    private LookupCommand activity = null;

    /**
     * Static, so every reply's duration, from any instance, feeds the average and maximum handed
     * to the next LookupCommand.
     */
    private static TimingStats stateStore = new TimingStats();

    public PersistLocationCommand()
    {
        super( Strings.get( "TXT_OK" ), CommandOptions.OK );
    }

    /**
     * A null or "favorites" target stores locally and returns either the confirmation screen or
     * the store-full message. Any other target builds a request from the "portalId" and
     * "labelName" properties and returns the lookup screen that sends it. On both paths a non-null
     * location is committed afterwards.
     */
    public final Screen createScreen()
    {

        this.location = (FavoriteData)this.getProperty( "locInfo" );
        String target = this.getStringProperty( "target" );
        // A missing value adds the location, like any value other than "update".
        String file = this.getStringProperty( "saveAction" );
        Screen scrNext = null;
        if( target == null || target.equals( PersistLocationCommand.favoritesTarget ) )
        {
            scrNext = this.saveLocation( file );
        }
        else
        {
            String gId = this.getStringProperty( "portalId" );
            String label = this.getStringProperty( "labelName" );
            Request req = ActivationRequests.buildFavoriteRequest( this, gId, this.location, label );
            this.activity = new LookupCommand( req, stateStore.getAverageTime(), stateStore.getMaxTime() );
            scrNext = this.activity;
        }
        if( this.location != null )
        {
            this.location.commit();
        }
        return scrNext;
    }

    public final void setListener( FavoriteData listener )
    {
        this.listener = listener;
    }

    public final boolean isModal()
    {
        return this.saved;
    }

    /**
     * Expects a Vector whose first element is a Hashtable holding the status string under
     * Keys.STATUS. Status 0 shows success, 20 opens the activation form, 15 shows the
     * authentication error text and 11 shows the locations-full text. A missing or empty status,
     * any other value and any exception, including a failed cast or number parse, all end in
     * handleError.
     */
    public final void handleResponse( Object response )
    {
        if( this.activity != null )
        {
            // Sampling happens before parsing, so the durations of replies that later fail are
            // recorded too.
            stateStore.addSample( this.activity.getElapsedTime() );
        }
        try
        {
            Vector responses = (Vector)response;
            Hashtable msg = null;
            String val = null;
            if( ( val = (String)( msg = (Hashtable)responses.elementAt( 0 ) )
                    .get( Keys.STATUS ) ) == null || val.length() <= 0 )
            {
                this.handleError( new Exception( "activity status string not set in response from server" ) );
            }
            else
            {
                // Dropping the status element leaves the payload at index 0 for the branches
                // below.
                responses.removeElementAt( 0 );
                Screen nextScreen = null;
                int state = Integer.parseInt( val );
                if( state == 0 )
                {
                    // Only a location not yet stored takes an id from the reply; a non-numeric,
                    // missing or non-positive id leaves the current id as it was.
                    if( this.location.getStatus() == FavoriteData.NEW )
                    {
                        this.location.markStored();
                        msg = (Hashtable)responses.elementAt( 0 );
                        if( ( val = (String)msg.get( Keys.ID ) ) != null )
                        {
                            try
                            {
                                int id = Integer.parseInt( val );
                                if( id > 0 )
                                {
                                    this.location.setId( id );
                                }
                            }
                            catch( NumberFormatException e )
                            {
                            }
                        }
                        this.location.commit();
                    }
                    if( this.listener != null )
                    {
                        LocationStore.remove( this.listener );
                    }
                    // A failure while adding to recents is swallowed so it cannot block the
                    // success screen below.
                    try
                    {
                        LocationStore.addRecent( this.location );
                    }
                    catch( Throwable e1 )
                    {
                    }
                    // Unwinds to the location menu and refreshes it before the success message is
                    // pushed on top.
                    ScreenManager.returnTo( LocationCommandNames.LOCATION_MENU );
                    ScreenManager.refresh();
                    this.saved = true;
                    nextScreen = new ListScreen( this.getSuccessMessage(), 2, null, true );
                    ScreenManager.getInstance().showScreen( nextScreen );
                }
                else if( state == 20 )
                {
                    String pwd = null;
                    msg = (Hashtable)responses.elementAt( 0 );
                    if( ( pwd = (String)msg.get( Keys.PASSWORD ) ) == null )
                    {
                        this.handleError( new Exception( "password not in response" ) );
                    }
                    else
                    {
                        ActivationForm form = new ActivationForm( pwd );
                        ScreenManager.getInstance().showScreen( form.createScreen() );
                    }
                }
                else if( state == 15 )
                {
                    String message = Strings.get( "TXT_PORTAL_AUTHENTICATION_ERROR" );
                    nextScreen = new ListScreen( message, BaseScreen.MESSAGE_STYLE );
                    ScreenManager.getInstance().showScreen( nextScreen );
                }
                else if( state == 11 )
                {
                    String message = Strings.get( "TXT_PORTAL_LOCATIONS_FULL" );
                    nextScreen = new ListScreen( message, BaseScreen.MESSAGE_STYLE );
                    ScreenManager.getInstance().showScreen( nextScreen );
                }
                else
                {
                    this.handleError( new Exception( new StringBuffer()
                    .append( "unexpected activity status [" ).append( state ).append( "]" )
                    .toString() ) );
                }
            }
        }
        catch( Throwable t )
        {
            this.handleError( t );
        }
    }

    public final void handleError( Throwable fault )
    {
        Diagnostics.getInstance().report( fault );
    }

    /**
     * The action "update" replaces the stored entry; any other value, null included, adds a new
     * one. A full record store returns the favorites-full message with saved still false. On
     * success, the code goes back one screen if a location detail is showing, otherwise returns to
     * the location menu, then marks the location saved.
     */
    private Screen saveLocation( String file )
    {
        ListScreen scrNext = null;
        this.saved = false;
        if( "update".equals( file ) )
        {
            try
            {
                LocationStore.update( this.location );
            }
            catch( RecordStoreFullException e )
            {
                scrNext = new ListScreen( Strings.get( "TXT_FAVORITES_FULL" ), BaseScreen.MESSAGE_STYLE );
                return scrNext;
            }
        }
        else
        {
            try
            {
                LocationStore.add( this.location );
            }
            catch( RecordStoreFullException e )
            {
                scrNext = new ListScreen( Strings.get( "TXT_FAVORITES_FULL" ), BaseScreen.MESSAGE_STYLE );
                return scrNext;
            }
        }
        if( ScreenManager.getCurrentScreen() instanceof LocationDetail )
        {
            ScreenManager.goBack();
        }
        else
        {
            ScreenManager.returnTo( LocationCommandNames.LOCATION_MENU );
        }
        this.saved = true;
        scrNext = new ListScreen( this.getSuccessMessage(), 2, null, true );
        return scrNext;
    }

    /**
     * The key depends only on whether "portalId" is set: absent gives TXT_SAVED_TO_FAVORITES,
     * present gives TXT_SAVED.
     */
    private String getSuccessMessage()
    {
        String msgKey = null;
        String gId = this.getStringProperty( "portalId" );
        if( gId == null )
        {
            msgKey = "TXT_SAVED_TO_FAVORITES";
        }
        else
        {
            msgKey = "TXT_SAVED";
        }
        return Strings.get( msgKey );
    }

}
