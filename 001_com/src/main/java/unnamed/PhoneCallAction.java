package unnamed;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;

/**
 * Command that dials a phone number
 */
public final class PhoneCallAction extends BaseCommand {
	
	/**
	 * Creates a new PhoneCall command with the given  phone number.
	 * @param number phone number to dial
	 */
	public PhoneCallAction( String number ) {
		// Delegates to the no-argument constructor for the label and flag, then stores the number.
		this();
		setProperty( PhoneServiceFactory.PHONE_NUMBER_KEY, number );
	}
	
	public PhoneCallAction() {
		super( Resources.translate( "TXT_CALL" ), FlagSet.FLAG_TWO );
	}

	public final ListScreen createScreen() {
		final String number = getProperty( PhoneServiceFactory.PHONE_NUMBER_KEY );
		if( number != null && !number.equals( "" ) ) {
			// flagged records whether the call launched; returning null shows no screen.
			super.flagged = DeviceInfo.getInstance().makePhoneCall( number );
			return null;
		}
		// A missing or empty number raises a checked Exception the method does not declare.
		throw sneakyThrow( new Exception("no phone number for call") );
	}

	/**
	 * Throws a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}
}
