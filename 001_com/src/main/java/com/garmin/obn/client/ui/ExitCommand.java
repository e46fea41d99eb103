package com.garmin.obn.client.ui;

import com.garmin.obn.client.sys.SysModule;

import unnamed.FlagSet;
import unnamed.Resources;

/**
 * Command object whose job is to give up the control of the UI to other module
 * 
 */
public class ExitCommand extends BaseCommand {
	private String exitUrl = null;
	/**
	 * Create exit command.
	 */
	public ExitCommand() {
		super(Resources.translate("TXT_EXIT"), FlagSet.FLAG_TWO | FlagSet.FLAG_SIXTEEN);
	}

    /**
     * Create exit command with url.
     * 
     * @param url String to exit.
     */
    public ExitCommand(String url) {
        this();
        exitUrl = url;
    }

	public final ListScreen createScreen() {
       // A non-empty "url" property takes precedence over the URL given to the constructor. When
       // both are null or empty, nothing is launched.
       String url = getProperty("url");       
       if (url != null && !url.equals("")) {
           SysModule.launchUrl(url);
           
       } else if (exitUrl != null && !exitUrl.equals("")) {
           SysModule.launchUrl(exitUrl);
        }

		// Always null, so no new screen is opened by this command.
		return null;
	}
}
