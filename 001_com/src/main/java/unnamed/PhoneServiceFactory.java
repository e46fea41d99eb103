package unnamed;

import com.garmin.obn.client.ui.BaseCommand;

public final class PhoneServiceFactory {

	/**
	 * Key for getting the phone number.
	 */
	public static String PHONE_NUMBER_KEY = "phoneNumber";

	/**
	 * Constructs either a CallCommand or a PhoneCallAction, depending on which options the device supports.
	 */
	public static BaseCommand createService(final String phoneNumber) {

		/*
		 * 0 if the first option is disabled, 1 if only the first option is enabled, 2 if both are enabled
		 */
		switch (PhoneDevice.getInstance().isFirstOptionEnabled() ? (PhoneDevice.getInstance().isSecondOptionEnabled() ? 2 : 1) : 0) {
			// First option alone gives a PhoneCallAction and both options give a CallCommand. With
			// the first disabled, the second is never checked and null is returned.
			case 1:
				return new PhoneCallAction(phoneNumber);
			case 2:
				return new CallCommand(phoneNumber);
			default:
				return null;
		}
	}

	/**
	 * Returns the class name of the phone command implementation, or null if none is supported.
	 */
	public static String getServiceClassName() {
		// Uses the same mapping as createService, and a throwaway instance supplies the name, so
		// both methods must change together.
		switch (PhoneDevice.getInstance().isFirstOptionEnabled() ? (PhoneDevice.getInstance().isSecondOptionEnabled() ? 2 : 1) : 0) {
			case 1:
				return new PhoneCallAction().getClass().getName();
			case 2:
				return new CallCommand().getClass().getName();
			default:
				return null;
		}
	}
}
