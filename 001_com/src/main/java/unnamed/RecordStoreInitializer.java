/*
 * Module whose start instantiates el, or a second named class if that fails, registers the result
 * with PersistentStore and then loads user settings. pause, resume and stop do nothing.
 */
package unnamed;

import com.garmin.obn.client.sys.Module;

public final class RecordStoreInitializer implements Module
{
	public final void pause()
	{
	}

	public final void resume()
	{
	}

	public final void start()
	{
		el factory = null;
		try {
			factory = (el)Class.forName("el").newInstance();
		} catch (Exception _ex) {
		}
		
		// The fallback is tried only when el could not be loaded or instantiated.
		if (factory == null){
			try {
				factory = (el)Class.forName("com.garmin.obn.client.rms.RIMRecordStoreModule").newInstance();
			} catch (Exception _ex) {		
			}
		}
		if (factory != null) {			
			PersistentStore.setFactory(factory);
			// Settings load only after the factory is registered.
			UserSettings.loadSettings();
		} else {
			//	FATALITY: no RecordStoreFactory implementation could be found
			throw new RuntimeException("Unable to load RecordStoreFactory");
		}
	}

	public final void stop()
	{
	}
}
