/*
 * Command whose screen creation rewinds the screen stack rather than building a screen. If the
 * current bar's title is not the main page id, the stack is popped to that tag, and a top bar
 * carrying that title is then popped too; null is returned either way.
 */
package com.garmin.obn.client.ui;

import unnamed.FlagSet;
import unnamed.Resources;

public final class MainMenuScreen extends BaseCommand
{
    public MainMenuScreen()
    {
        super( Resources.translate( "TXT_MAIN_MENU" ), FlagSet.FLAG_NONE );
    }

    public final ListScreen createScreen()
    {
        String main = CdpKeys.pageIdMain;

        Bar currentBar = ScreenManager.getCurrentBar();
        if ( !main.equals( currentBar.getTitle()))
        {
            ScreenManager.popToTag( main );
            // Any exception from peeking or popping is swallowed, leaving the stack where popToTag
            // put it.
            try
            {
                currentBar = ScreenManager.peekBar();
                if ( main.equals( currentBar.getTitle()))
                    ScreenManager.popBar();
            }
            catch( Exception e ) {}
        }

        return null;
    }
}
