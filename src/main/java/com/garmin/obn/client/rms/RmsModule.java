package com.garmin.obn.client.rms;

import com.garmin.obn.client.sys.ManagedModule;

/**
 * A module which wraps the MIDlet RMS calls. The record store factory class is
 * loaded by name, with a fallback to the RIM implementation.
 */
public final class RmsModule implements ManagedModule {
    public void resume() {
        // do nothing.
    }

    public void pause() {
        // do nothing.
    }

    public void stop() {
        // Runs on stop so the current settings are written back before shutdown.
        Preferences.saveSettings();
    }

    public void init() {
        g recordStore = null;

        // Any failure to load, instantiate or cast the class is swallowed so the RIM class can be
        // tried next.
        try {
            Class realRecordStoreClass = Class.forName("com.garmin.obn.client.rms.g"); //$NON-NLS-1$
            recordStore = (g)realRecordStoreClass.newInstance();
        } catch (Exception e) {
        }

        if (recordStore == null) {
            try {
                Class realRecordStoreClass = Class.forName("com.garmin.obn.client.rms.RIMRecordStoreModule"); //$NON-NLS-1$
                recordStore = (g)realRecordStoreClass.newInstance();
            } catch (Exception e) {
            }
        }

        if (recordStore != null) {
            RecordStoreBase.setFactory(recordStore);
            Preferences.loadSettings();
        } else {
            // Reached only when neither class could be instantiated as g.
            throw new RuntimeException("Unable to load RecordStoreFactory"); //$NON-NLS-1$
        }
    }
}
