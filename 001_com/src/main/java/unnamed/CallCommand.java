/*
 * Confirmation command for a phone call: its screen offers a yes entry that calls the number held
 * as a command property and a no entry that goes back.
 */
package unnamed;

import com.garmin.obn.client.ui.BackCommand;
import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScrollableList;

public final class CallCommand extends BaseCommand
{
	public CallCommand()
	{
		super(Resources.translate("TXT_CALL"), FlagSet.FLAG_NONE);
	}
	
	public CallCommand(String phoneNumber)
	{
		this();
		// The number is kept under PhoneServiceFactory.PHONE_NUMBER_KEY, where createScreen reads
		// it back.
		setProperty(PhoneServiceFactory.PHONE_NUMBER_KEY, phoneNumber);
	}
	
	public final ListScreen createScreen()
	{
		String phoneNumber = getProperty(PhoneServiceFactory.PHONE_NUMBER_KEY);
		
		ListScreen assessor = new ScrollableList(Resources.translate("TXT_CALL_PROMPT"), null);
		
		PhoneCallAction makeCall = new PhoneCallAction(phoneNumber);
		makeCall.setLabel(Resources.translate("TXT_YES"));
		assessor.addStatic(makeCall);
		assessor.addStatic(new BackCommand(Resources.translate("TXT_NO")));
		
		return assessor;
	}
}
