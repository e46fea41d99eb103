/*
 * Builds an account information page: a username heading with the second activation record below
 * it, then a message formatted around the portal root URL property. The text goes into a paged
 * list with a reset confirmation listener, a label overlay and set item fonts. The records are
 * fetched once in the constructor and reused by each createScreen call.
 */
package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.i18n.TextUtil;

import unnamed.AccountCommands;

public class InfoCommand
extends Page
{
    private String[] details = null;

    public InfoCommand()
    {
    	this.details = AccountCommands.getActivationInfoRecords();
    }

    public final ContainerPanel createScreen()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( Resources.translate( "TXT_USERNAME" ) ).append( ':' ).append( '\n' );
        // Requires at least two activation records; index 1 is shown under the username heading.
        sb.append( this.details[ 1 ] ).append( '\n' );
        String rootUrl = SystemProperties.getValue( AccountCommands.portalUrlHeader );
        String format = Resources.translate( "TXT_MOBILE_MANAGER_URL" );
        // The root URL fills the first placeholder of the translated format.
        String info = TextUtil.formatMessage( format, new String[] { rootUrl } );
        sb.append( info ).append( '\n' );
        PagedListPanel scr = new PagedListPanel( sb.toString(), Page.BACK_COMMAND );
        scr.addListener( new ResetConfirmCommand() );
        LabelItem label = new LabelItem( "TXT_MOBILE_MANAGER_INFO", false );
        label.setFont( FontFactory.getFont( 64, 1, 0 ) );
        scr.setOverlay( label );
        scr.setItemFont( FontFactory.getFont( 64, 0, 8 ) );
        return scr;
    }
}
