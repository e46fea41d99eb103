/*
 * Drives every module through one lifecycle held in the static state field: start creates and
 * initializes the modules and then calls resume, pause and stop walk them from the last index
 * down, and resume from state 1 calls start. All four public methods are synchronized, so the
 * nested start and resume calls re-enter the same monitor. A failure in one module is logged and
 * the loop goes on, so the state still advances. State 5 is final: start and resume throw there,
 * while pause and stop return.
 */
package com.garmin.obn.client.sys;

import com.garmin.obn.client.device.sonyericsson.DeviceManager;
import com.garmin.obn.client.gfx.MidpGfxModule;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.locationui.sendlocation.MIDPSendLocationModule;
import com.garmin.obn.client.mapui.BacklightAssist;
import com.garmin.obn.client.menu.NuviLookAndFeel;
import com.garmin.obn.client.mpm.threed.SimpleSimpleMpmThreedModule;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.navapp.NavApp;
import com.garmin.obn.client.pvt.PvtModule;
import com.garmin.obn.client.rms.RmsModule;
import com.garmin.obn.client.service.ServiceManager;
import com.garmin.obn.client.snd.SampleManager;
import com.garmin.obn.client.snd.jsr135.Jsr135SampleDriver;
import com.garmin.obn.client.subscription.SubscriptionModule;
import com.garmin.obn.client.syspage.MIDPSystemPage;
import com.garmin.obn.client.ui.traffic.TrafficModule;

import unnamed.AppLifecycle;
import unnamed.MdbModule;
import unnamed.ResourceBundleRefresher;
import unnamed.ServerRequests;

/**
 * Creates 22 modules in index order, starts each, then resumes all of them. Pause and stop walk
 * the modules in reverse order.
 */
public final class ModuleManager {
	// 1 = allocated, 2 = initialized, 3 = running, 4 = paused, 5 = stopped
	private static int state;
	/**
	 * Null until start runs in state 1; the other methods read it only in states 2 to 4, when it
	 * is set.
	 */
	private ManagedModule[] modules;
	/**
	 * Because state is static, constructing any ModuleManager sets the shared state back to 1.
	 */
	ModuleManager() {
		state = 1;
	}

	public final synchronized void start() {
		System.out.println("initializeModules()");
		if (state == 1) {
			// The size fixes the indices 0 to 21 that are looked up in ModuleNames and matched by
			// the switch cases below.
			modules = new ManagedModule[22];
			for (int i = 0; i < modules.length; i++) {
				String moduleName = ModuleNames.getModuleClassName(i);
				// A failing module is logged and skipped. The slot stays null if construction
				// failed, but holds the module if init failed, and that module still receives
				// resume, pause and stop.
				try {
						// The logger is looked up on each pass, so once index 0 has run, later
						// lines use whichever instance is current.
						Logger.getInstance().info("Starting: " + moduleName);
					switch (i) {
					case 0: modules[i] = new Platform(); break;
					case 1: modules[i] = new RmsModule(); break; 
					case 2: modules[i] = new AppLifecycle(); break;
					case 3: modules[i] = new MidpGfxModule(); break;
					case 4: modules[i] = new SampleManager(); break;
					case 5: modules[i] = new ServerRequests(); break;
					case 6: modules[i] = new ResourceBundleRefresher(); break;
					case 7: modules[i] = new Jsr135SampleDriver(); break;
					case 8: modules[i] = new SubscriptionModule(); break;
					case 9: modules[i] = new DeviceManager(); break;
					case 10: modules[i] = new MIDPSystemPage(); break;
					case 11: modules[i] = new Nav(); break;
					case 12: modules[i] = new LocationManager(); break;
					case 13: modules[i] = new PvtModule(); break;
					case 14: modules[i] = new NuviLookAndFeel(); break;
					case 15: modules[i] = new MdbModule(); break;
                    case 16: 
                        modules[i] = new SimpleSimpleMpmThreedModule(); break;
                    case 17:
                        modules[i] = new BacklightAssist(); break;
                    case 18:
                        modules[i] = new NavApp(); break;
					case 19: modules[i] = new TrafficModule(); break;
					case 20: modules[i] = new MIDPSendLocationModule(); break;
					case 21: modules[i] = new ServiceManager(); break;
					// Reached only if the array grows beyond the 22 cases.
					default: throw new IllegalArgumentException("Bad module num: " + i);
					}
	
					// Platform at index 0 loads the configured logger here, so log lines for
					// later modules go to that logger.
					modules[i].init();
				} catch (Exception e) {
					// Only Exception is caught; an Error thrown here leaves start with state still
					// 1.
					if (null != modules[i]) {
						Logger.getInstance().info("Unable to start module: " + moduleName + "(" + e + ")");
					} else {
						Logger.getInstance().info("Unable to create module " + moduleName + "("+ e + ")");
					}
					e.printStackTrace();
				}
			}
			// State 2 is set before resume, so the nested resume takes its state 2 branch, resumes
			// every non-null slot and ends in state 3.
			state = 2;
			resume();
			return;
		}
		// Calling start again in state 2 or 4 just resumes the modules.
		if (state == 2) {
			resume();
			return;
		}
		if (state == 3) {
			return;
		}
		if (state == 4) {
			resume();
			return;
		}
		if (state == 5) {
			throw new IllegalStateException("can't init modules after stopping");
		}
		// Only values 1 to 5 are ever assigned, so this is reached only if state holds something
		// else.
		throw new RuntimeException("Unknown state!: " + state);
	}

	public final synchronized void pause() {
		if (state == 1) {
			// modules not created yet
			return;
		}
	
		if (state == 2) {
			// modules created but not running yet
			return;
		}
	
		// Index 21 pauses first and Platform at index 0 last, the reverse of creation order.
		if (state == 3) {
			for (int i = modules.length - 1; i >= 0; i--) {
				if (modules[i] != null) {
					try {
						modules[i].pause();
					} catch (Exception e) {
						Logger.getInstance().info("Unable to pause module: " + ModuleNames.getModuleClassName(i) + "(" + e + ")");	
					}
				}
			}
			// State becomes 4 even if some modules failed to pause.
			state = 4;
			return;
		}
		if (state == 4) {
			return;
		}
		if (state == 5) {
			return;
		}
		throw new RuntimeException("Can't handle state!: " + state);
	}

	/**
	 * From state 1 this hands off to start, which calls back here once the modules exist, so one
	 * call goes from state 1 to 2 to 3.
	 */
	public final synchronized void resume() {
		if (state == 1) {
			start();
			return;
		}
		if (state == 2 || state == 4) {
			for (int i = 0; i < modules.length; i++) {
				if (modules[i] != null) {
					try {
						modules[i].resume();
					} catch (Exception e) {
						Logger.getInstance().info("Unable to resume module: " + ModuleNames.getModuleClassName(i) + "(" + e + ")");
					}
				}
			}
			// State becomes 3 even if some resume calls failed.
			state = 3;
			return;
		}
		if (state == 3) {
			return;
		}
		if (state == 5) {
			throw new IllegalStateException("can't resume modules after stopping");
		}
		throw new RuntimeException("Can't handle state!: " + state);
	}

	/**
	 * Any state from 1 to 4 ends in 5; a second stop is a no-op.
	 */
	public final synchronized void stop() {
		if (state == 1) {
			// stopped before the modules were created
			state = 5;
			return;
		}
	
		if (state == 2 
				|| state == 3 
				|| state == 4) {
			
			for (int i = modules.length - 1; i >= 0; i--) {
				if (modules[i] != null) {
					try {
						modules[i].stop();
					} catch (Exception e) {
						Logger.getInstance().info("Unable to stop module: " 
								+ ModuleNames.getModuleClassName(i) + "(" + e + ")");
					}
				}
			}
			state = 5;
			return;
		}
		if (state == 5) {
			return;
		}
		throw new RuntimeException("Can't handle state!: " + state);
	}
}
