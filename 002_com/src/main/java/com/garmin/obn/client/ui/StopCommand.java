/*
 * Command that cancels its request, when one was given, and then tells ScreenManager to stop the
 * current activity, returning no next screen; it is marked immediate with stop and priority
 * options.
 */
package com.garmin.obn.client.ui;

import unnamed.CommandOptions;
import unnamed.Request;
import unnamed.Strings;

public final class StopCommand
extends BaseScreen
{

    private Request stopAction = null;

    public StopCommand( Request stopAction )
    {
        super( Strings.get( "TXT_STOP" ), CommandOptions.STOP | CommandOptions.PRIORITY );
        this.stopAction = stopAction;
        this.setImmediate( true );
    }

    public final Screen createScreen()
    {
        if( this.stopAction != null )
        {
            this.stopAction.cancel();
        }
        ScreenManager.stopActivity();
        return null;
    }
}
