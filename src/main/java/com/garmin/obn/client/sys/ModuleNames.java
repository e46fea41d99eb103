package com.garmin.obn.client.sys;

/**
 * Static lookup from module number to module name.
 */
public final class ModuleNames {
	/**
	 * @param num the module number, 0 to 21.
	 * @return String that is the name of the module that corresponds to the num
	 */
	public static String getModuleClassName(final int num) {
		// Numbering must match the switch and the 22-slot array in ModuleManager.start.
		// ModuleManager uses these strings only in log messages, including its pause, resume and
		// stop error paths.
		switch(num) {
			case 0:
				return "com_garmin_obn_client_sys_SysModule";
			case 1:
				return "com_garmin_obn_client_rms_RmsModule";
			case 2:
				return "com_garmin_obn_client_textdef_TextModule";
			case 3:
				return "com_garmin_obn_client_gfx_MidpGfxModule";
			case 4:
				return "com_garmin_obn_client_snd_SampleManager";
			case 5:
				return "com_garmin_obn_client_mapdata_QueryManager";
			case 6:
				return "com_garmin_obn_client_resourceupdater_ResourceBundleUpdater";
			case 7:
				return "com_garmin_obn_client_snd_jsr135_Jsr135SampleDriver";
			case 8:
				return "com_garmin_obn_client_subscription_sensis_SensisSubscriptionModule";
			case 9:
				return "com_garmin_obn_client_device_sonyericsson_DeviceManager";
			case 10:
				return "com_garmin_obn_client_syspage_MIDPSystemPage";
			case 11:
				return "com_garmin_obn_client_nav_Nav";
			case 12:
				return "com_garmin_obn_client_locationui_LocationManager";
			case 13:
				return "com_garmin_obn_client_pvt_jsr179_nokia_Pvt";
			case 14:
				return "com_garmin_obn_client_cdp_NuviLookAndFeel";
			case 15:
				return "com_garmin_obn_client_mdb_MdbModule";
            case 16:
                return "com_garmin_obn_client_mpm_threed_SimpleSimpleMpmThreedModule";
            case 17:
                return "com_garmin_obn_client_mapui_BacklightAssist";
            case 18:
                return "com_garmin_obn_client_navapp_NavApp";
			case 19:
				return "com_garmin_obn_client_ui_traffic_TrafficModule";
			case 20:
				return "com_garmin_obn_client_locationui_sendlocation_MIDPSendLocationModule";
			case 21:
				return "com_garmin_obn_client_service_ServiceManager";
			// Any number outside 0 to 21 throws. ModuleManager.start calls this outside its try
			// block, so a larger array would abort the whole startup.
			default:
				throw new IllegalArgumentException("Bad module num: " + num);
		}
	}
}
