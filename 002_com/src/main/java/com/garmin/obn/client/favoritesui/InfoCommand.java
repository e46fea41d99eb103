package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.sys.PropertyStore;

import unnamed.FontFactory;
import unnamed.MessageFormatter;
import unnamed.Strings;

public class InfoCommand
extends BaseScreen
{
    private String[] details = null;

    public InfoCommand()
    {
    	// Read once at construction, so later activation changes are not reflected.
    	this.details = ActivationRequests.getActivationInfo();
    }

    public final Screen createScreen()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( Strings.get( "TXT_USERNAME" ) ).append( ':' ).append( '\n' );
        // Index 1 holds the username shown here, so details needs at least two entries.
        sb.append( this.details[ 1 ] ).append( '\n' );
        String rootUrl = PropertyStore.get( FavoritesActivationConstants.ROOT_URL_KEY );
        String format = Strings.get( "TXT_MOBILE_MANAGER_URL" );
        // Inserts the root URL into the localized message as its only argument.
        String info = MessageFormatter.format( format, new String[] { rootUrl } );
        sb.append( info ).append( '\n' );
        ListScreen scr = new ListScreen( sb.toString(), BaseScreen.MESSAGE_STYLE );
        scr.addEntry( new ResetConfirmCommand() );
        TextLabel label = new TextLabel( "TXT_MOBILE_MANAGER_INFO", false );
        label.setFont( FontFactory.getFont( 64, FontFactory.getStyle( 1 ), 0 ) );
        scr.createScreen( label );
        scr.setDataSource( FontFactory.getFont( 64, 0, 8 ) );
        scr.setShowBorder( true );
        return scr;
    }
}
