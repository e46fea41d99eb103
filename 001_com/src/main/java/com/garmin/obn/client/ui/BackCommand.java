package com.garmin.obn.client.ui;

import unnamed.FlagSet;
import unnamed.Resources;
import unnamed.SysPageSettings;

/**
 * Command object to go back or close the current page.
 * 
 */
public class BackCommand extends BaseCommand {
    /**
     * Resolved once, when the class loads. The default label follows the command-support setting
     * and translation in effect at that moment.
     */
    private static String backLabel = SysPageSettings.isCommandSupport() ? Resources.translate("TXT_BACK") :
                                                                           Resources.translate("TXT_OK");
    /**
	 * Create back command
	 */
	public BackCommand() {
		this(backLabel);
	}
	
	/**
	 * Create back command with a prompt
	 * 
	 * @param text the prompt
	 */
	public BackCommand(String text) {
		super(text, FlagSet.FLAG_FOUR | FlagSet.FLAG_ONE);
	}

	public final ListScreen createScreen() {
		return null;
	}
}
