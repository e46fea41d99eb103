package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.BackCommand;
import com.garmin.obn.client.menu.CdpSettings;
import com.garmin.obn.client.menu.ContainerListener;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.ExitCommand;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.ItemSelectionListener;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageLoader;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.device.ConnectionFailedException;
import com.garmin.obn.client.device.DeviceManager;
import com.garmin.obn.client.device.ResourceException;
import com.garmin.obn.client.device.ResponseException;
import com.garmin.obn.client.device.StatusException;
import com.garmin.obn.client.device.TransferException;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.i18n.LocaleManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.nav.PreferenceKeys;
import com.garmin.obn.client.nav.RouteListener;
import com.garmin.obn.client.pvt.InternalPvtException;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.ManagedModule;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.sys.PropertyChange;
import com.garmin.obn.client.sys.PropertyListener;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageHolder;

import java.io.IOException;
import java.util.Vector;

import unnamed.CodedException;
import unnamed.UpdateUrlCommand;
import unnamed.ServerConnection;
import unnamed.ThreadPool;
import com.garmin.obn.client.sys.Logger;
import unnamed.TextWrap;
import unnamed.TileData;
import unnamed.DiagnosticReportTask;
import unnamed.TransactionException;
import unnamed.MapClassLoader;
import unnamed.MenuItemLoader;
import unnamed.SettingKeys;
import unnamed.ServerRequests;
import unnamed.ResourceBundleRefresher;

/**
 * Receives page container, item selection, route and property events. initialize registers the
 * instance that all of these callbacks report to.
 */
public final class NavApp implements ContainerListener, ItemSelectionListener, RouteListener, PropertyListener, ManagedModule {

	
	/** The main menu screen. */	
	private static ContainerPanel initialScreen = null;
	private Page savedPage = null;
	private Page currentPage = null;
	private Throwable lastError = null;
    
	/**
	 * System property keys whose current values are added as "key: value" lines to every
	 * diagnostic report in collectDiagnostics. Each key added here adds one line to every report.
	 */
	private String[] propertyKeys = {"MIDlet-Name", "MIDlet-Version",
                                     "CLD-Protocol-Version", SettingKeys.mapSet,
									 "Server-URL-0", "Server-URL-1",
									 SettingKeys.distanceUnits,
									 SettingKeys.temperatureUnits,
                                     "User-Account-Server-URL-0",
                                     "User-Account-Server-URL-1",
                                     PreferenceKeys.avoidancesKey,
                                     MapClassLoader.mapViewName,
                                     PreferenceKeys.routePreferenceKey,
                                     PreferenceKeys.vehicleKey,
                                     PreferenceKeys.voiceLanguageKey};
	/**
	 * Set after the first resume builds the startup screens. Later resumes only update the
	 * palette.
	 */
	private boolean started;

	/** Used to avoid prompting the user to log in more than once. */
	private static boolean deferredLoginCheck = false;

	/** The account name. */
	private String accountName;

	/** The account token. */
	private String accountToken;
	

	/** Initializes this <code>NavApp</code> instance and registers its listeners. */
	public void init() {
		// PageManager.getNavApp later returns this instance. reportError uses it for the
		// update-exit path.
		Platform.setActiveNavApp(this);
		Platform.setPendingNavApp(this);
		PageManager.setNavApp(this);
		
		// Construct the page manager proxy object.
    	new PageManager(SystemPageHolder.getCurrentPage());
		// As a listener, onScreenEnter makes each entered screen report back to this app.
		PageManager.addListener(this);

		// Register to monitor changes to attributes in which the application is interested
		Nav.getInstance().addListener(this);
        // A color mode change reaches onPropertyChanged, which recomputes the palette.
        SystemProperties.addListener(SettingKeys.colorMode, this);

		ResourceBundleRefresher.addListener(this);

		// Invocation parameters given at launch (application property, e.g. a JAD attribute):
		// the disclaimer OK then opens the page they name (NavActionFactory).
		String invocationParams = SystemProperties.getValue("Invocation-Params");
		if (invocationParams != null) {
			storeCredentials(invocationParams, null, invocationParams);
		}
	}
	
	public void pause() {}

	/** Updates the palette and, on the first call, builds the startup screens. */
	public void resume() {
		// Update the palette before rendering the main screen
		boolean shouldBeActive = isNavigationEnabled(-1);

		if (shouldBeActive != ThemePalette.isPaletteActive()) {
			ThemePalette.setPaletteActive(shouldBeActive);
		}
		
		if (!started) {

			// Create the main menu
			try {
				// Screens are stacked bottom-up: the main menu, then the optional GPS notice, then
				// the disclaimer on top. The disclaimer is therefore seen first.
				initialScreen = createMainMenu();
				PageManager.stackPage(initialScreen);
                
				// State 100 is the same value that reportError's PVT mapping treats as GPS access
				// disabled.
				if (PvtService.getInstance().getState() == 100) {
                    
					// Display GPS Access Disabled message
					String gpsAccessDisabled = Resources.translate("TXT_GPS_ACCESS_DISABLED") + "  " + Resources.translate("TXT_GPS_ACCESS_DISABLED_REMEDY");
					PagedListPanel gpsAccessDisabledMenu = new PagedListPanel(
							gpsAccessDisabled,
							new MenuItem(Resources.translate("TXT_OK"), MenuItem.FLAG_BACK | MenuItem.FLAG_PRIMARY));
					
					PageManager.stackPage(gpsAccessDisabledMenu);
				}

				// Add the disclaimer screen
                MenuItem menuItems = new NavAppScreenCommand(this, Resources.translate("TXT_OK"),
                							 MenuItem.FLAG_LEFT | MenuItem.FLAG_SECONDARY);

                // The OK item starts disabled and locked, so the disclaimer cannot be acknowledged
                // through it in this state.
                menuItems.setDisabled(true);
                menuItems.setLocked(true);

				String disclaimer = Resources.translate("TXT_DISCLAIMER_TEXT");
                PagedListPanel disclaimerPage = new PagedListPanel(disclaimer, menuItems);
				disclaimerPage.setTitle(CdpSettings.pageIdWarning);
				disclaimerPage.setSelectable(false);
				disclaimerPage.setNavEnabled(false);

				// The first pair of fonts is used when the disclaimer fits, and the second pair
				// otherwise.
				GfxFont largeGBFont = FontFactory.getFont(64, 1, 16);
				GfxFont mediumDefault = FontFactory.getFont(64, 0, 0);

				GfxFont largeDefaultFont = FontFactory.getFont(64, 1, 0);
				GfxFont mediumDefaultFont = FontFactory.getFont(64, 0, 8);

				// Calculate the size of the text in the space available
				int yMargins = largeGBFont.getHeight();

				// Determine whether the wrapped text fits with the larger fonts
				int maxHeightAvailable = PageManager.getScreenHeight() - yMargins;
				boolean smallestTextNecessary = true;
				Vector wrappedText = TextWrap.wrapText(disclaimer, largeGBFont, PageManager.getScreenWidth());
				// The test is strict. For example, 12 lines at height 20 need 240 < screen height
				// minus one line height, and an exact fit counts as too large.
				if (wrappedText.size() * largeGBFont.getHeight() < maxHeightAvailable) {
					smallestTextNecessary = false;
				}

				// Render the text at a size that works
				DisclaimerBanner banner;
				GfxFont menuItemFont;
				if (!smallestTextNecessary) {
					banner = new DisclaimerBanner(largeGBFont);
					menuItemFont = mediumDefault;
				} else {
					banner = new DisclaimerBanner(largeDefaultFont);
					menuItemFont = mediumDefaultFont;
				}

				disclaimerPage.setOverlay(banner);
				disclaimerPage.setItemFont(menuItemFont);
				disclaimerPage.hideFrame(false);
				disclaimerPage.setCentered(1);

				PageManager.stackPage(disclaimerPage);
			} catch (Exception e) {
				// Any failure while building the startup screens aborts resume. Only the cause's
				// toString text is kept.
				throw new RuntimeException(e.toString());
			}

			try {
				SubscriptionManager subManager = SubscriptionManager.getInstance();
				// Any non-zero subscription state releases the session.
				if (subManager.getState() != 0) {
					subManager.releaseSession();
				}
			} catch(Exception e) {
				// show authorization failed message and exit
				PagedListPanel diagnosticsPage = new PagedListPanel(Resources.
						translate("TXT_UNABLE_TO_PROCESS_AUTHORIZATION_CHECK"),
						new ExitCommand());
				PageManager.stackPage(diagnosticsPage);
			} catch(Throwable e) {
				// Errors and other non-Exception throwables go through the general reporter. They
				// are pushed on top rather than replacing the screen.
				reportError(e, false);
			}

			// Called only to make sure the device manager instance exists; the result is not used.
			DeviceManager.getInstance();
				
			// Set even when the subscription check failed, so the startup screens are built only
			// once.
			started = true;
			// Remove the top page
			PageManager.popPage();
			
		}
	}
	
	// Shows the exit popup if it is enabled
	public void stop() {
		// Enforce the popup setting if not the default
		String enableExitPopup = SystemProperties.getValueOrDefault("Enable-Exit-Popup", "false");
		// Only "true" in any letter case enables the popup. A missing property counts as "false".
		if (enableExitPopup.equalsIgnoreCase("true")) {
			String exitingPopupMessage = Resources.translate("TXT_EXITING_POPUP_MESSAGE");
			PagedListPanel exitingPopupMenu = new PagedListPanel(exitingPopupMessage, -1, null, true);
			PageManager.setCurrentPage(exitingPopupMenu);
		}
	}

	/**
	 * Responds to user selection of a page item
	 * @param item the user selected menu item
	 */
	public synchronized void onItemSelected(MenuItem item) {
		ContainerPanel targetScreen = null;
		boolean pageTitled = false;
		boolean errorShown = false;

		// Only Page items open a screen. Other items only get the flag-based pop or refresh below.
		if (item instanceof Page) {
			try {
				Page selectedPage = (Page) item;
				currentPage = selectedPage;
				targetScreen = selectedPage.createScreen();
				pageTitled = selectedPage.isTitled();
				if (targetScreen != null) {
					// Special case: Show progress screens as popups rather than as deferred pushed pages
					if (targetScreen instanceof ProgressPage) {
						PageManager.showPopup(targetScreen);
					} else {
						// A non-closeable page pushes the current page first, so going back
						// returns to it. A closeable page simply replaces it.
						if (!selectedPage.isCloseable()) {
							PageManager.pushCurrentPage();
						}
						PageManager.setCurrentPage(targetScreen);
					}
				}
			} catch (Throwable e) {
				// Keeps the back-flag pop below from removing the diagnostics page just pushed.
				errorShown = true;
				e.printStackTrace();
				ContainerPanel diagnosticsPage = buildDiagnosticScreen(e, false);
				PageManager.pushPage(diagnosticsPage);
			}
		}

		// Post-navigation pop and refresh logic
		if ((item.getFlags() & MenuItem.FLAG_BACK) == MenuItem.FLAG_BACK) {
			// A back item pops only when it opened no screen.
			if (targetScreen == null && !errorShown) {
				PageManager.popPage();
			}
		} else if ((item.getFlags() & MenuItem.FLAG_CENTER) == MenuItem.FLAG_CENTER || pageTitled) {

			Platform.refreshMidlet();
		}
	}
	
	/**
	 * A null screen dismisses the current popup instead of pushing. reportError reaches this when
	 * no page was built, as for transaction codes 0 and 999.
	 */
	public void showScreen(ContainerPanel targetScreen) {
		if (targetScreen != null) {
			targetScreen.setListener(this);
			PageManager.pushPage(targetScreen);
		} else {
			PageManager.dismissPopup();
		}
	}
	
	/**
	 * Formats the given error string with the given error code into
	 * a single string.
	 * @param errorString error string
	 * @param errorCode error code
	 * @param formatFurther if true, we'll add in more diagnostic information
	 * @return a single string formatting the error string and error code
	 */
	private String formatErrorCode(String errorString, int errorCode, boolean formatFurther) {
		return formatErrorCodeText(errorString, Integer.toString(errorCode), formatFurther);
	}
	
	/**
	 * Formats the given error string with the given error code into
	 * a single string.
	 * @param errorString error string
	 * @param errorCode error code
	 * @param formatFurther if true, we'll add in more diagnostic information
	 * @return a single string formatting the error string and error code
	 */
	private static String formatErrorCodeText(String errorString, String errorCode, boolean formatFurther) {
		String result = null;
		
		// No error string
		if (errorCode == null || errorCode.length() == 0) {
			result = errorString;
		}
		
		// Append the error string to the page title
		else {
			
			// Optionally add more error information
			String extraErrorInfo = "";
			if (formatFurther) {
				StringBuffer extra = new StringBuffer();
				
				// Negative values are clamped to 0. Example: 3 retries and method 2 give "32",
				// padded to "032", so code 500 becomes "500-032". Longer results are not
				// truncated, e.g. 12 and 1 give "121".
				extra.append(Math.max(DeviceManager.getInstance().getMaxRetries(), 0) + "");
				
				extra.append(Math.max(DeviceManager.getInstance().getNetworkConnectionMethod(), 0));

				// Pad leading zeros
				while (extra.length() < 3) {
					extra.insert(0, "0");
				}
				
				extraErrorInfo = extra.toString();
				errorCode = errorCode + "-" + extraErrorInfo;
			}
				
			// Example result: "Network unavailable (Code: 405-032)".
			result = errorString + 
							" (Code: " + 
							errorCode + 
							")";
		}
		return result;
	}
	
	/**
	 * Reports an error.
	 * @param e the throwable object
	 */
	private void reportError(Throwable e, boolean replacePrior) {

		ContainerPanel diagnosticsPage = null;
		String messageTitleText = null;
		
		// A null throwable is reported as a generic "unknown" exception.
		if (e == null) {
			e = new Exception("unknown");
		}

		// Display the error and save the exception and page for transmission
		e.printStackTrace();
		Logger.getInstance().error(e.toString());
		
		// Each branch either builds the page itself or sets messageTitleText. A set title becomes
		// a back-only page after the chain.
		if (e instanceof StatusException) {
			String statusErrorText = null;
			int errorCodeValue = 0;
			int deviceStatus = ((StatusException)e).getStatusCode();
			// Status 0 and unlisted statuses both map to code 400. Status 4 has no case and takes
			// the default.
			switch (deviceStatus) {
			
				case 0:
					statusErrorText = Resources.translate("TXT_NETWORK_READY");
					errorCodeValue = 400;
				break;
					

				case 1:
					statusErrorText =
						Resources.translate("TXT_NETWORK_ACCESS_DISABLED") + " " + Resources.translate("TXT_NETWORK_ACCESS_DISABLED_REMEDY");
					errorCodeValue = 401;
				break;

				case 2:
					statusErrorText = Resources.translate("TXT_POWER_TOO_LOW");
					errorCodeValue = 402;
				break;

				case 3:
					statusErrorText = Resources.translate("TXT_OUT_OF_NETWORK_COVERAGE");
					errorCodeValue = 403;
				break;
				
				case 5:
					statusErrorText = Resources.translate("TXT_UNABLE_TO_OBTAIN_TRANSACTION_KEY");
					errorCodeValue = 404;
				break;
	
				default:
					statusErrorText = Resources.translate("TXT_INTERNAL_ERROR");
					errorCodeValue = 400;
				break;
			}
			
			String errorString = formatErrorCode(statusErrorText, errorCodeValue, true);
			diagnosticsPage = new PagedListPanel(errorString, Page.BACK_COMMAND);
		}
		
		else if (e instanceof TransactionException) {
			int transactionError = ((TransactionException)e).getCode();
			messageTitleText = null;
			switch (transactionError) {
	
				// Code 0 builds no page at all.
				case 0:
					break;
	
				case 15:
					messageTitleText = Resources.translate("TXT_AUTHENTICATION_ERROR");
					messageTitleText = formatErrorCode(messageTitleText, 503, false);
				break;
	
				case 10:
					messageTitleText = Resources.translate("TXT_ERROR_PROCESSING_REQUEST");
					messageTitleText = formatErrorCode(messageTitleText, 502, false);
				break;
	
				case 20:
					messageTitleText = Resources.translate("TXT_UNABLE_TO_FULFILL_REQUEST");
					messageTitleText = formatErrorCode(messageTitleText, 501, false);
				break;
	
				case 35:
					messageTitleText = Resources.translate("TXT_INVALID_SIM_IMEI");
					messageTitleText = formatErrorCode(messageTitleText, 504, false);
				break;

				// Exit with the update URL
				case 999:
					// Exits through the registered app with the configured update URL, and no
					// error page is built.
					NavApp theApp = PageManager.getNavApp();
					theApp.onItemSelected(new ExitCommand(ServerRequests.getConfigValue(NavAppKeys.updateAvailableUrl)));
				break;

				// Only the default case adds retry and connection digits to the code.
				default:
					messageTitleText = Resources.translate("TXT_ERROR_PROCESSING_REQUEST");
					messageTitleText = formatErrorCode(messageTitleText, 500, true);
				break;
	
			}
		}
		
		else if (e instanceof InternalPvtException) {
			InternalPvtException pvtException = (InternalPvtException) e;
			String internalPvtErrorText = null;
			int errorCodeValue = 0;
			switch (0) {
			
				case 100:
					internalPvtErrorText = Resources.translate("TXT_GPS_ACCESS_DISABLED");
					errorCodeValue = 601;
				break;

				case 105:
					internalPvtErrorText = Resources.translate("TXT_NO_GPS_RECEIVER_FOUND");
					errorCodeValue = 701;
				break;
	
				case 106:
					internalPvtErrorText = Resources.translate("TXT_GPS_CONNECTION_FAILED");
					errorCodeValue = 702;
				break;
	
				case 101:
					internalPvtErrorText = Resources.translate("TXT_NEED_CLEAR_VIEW_OF_SKY");
					errorCodeValue = 602;
				break;
	
				case 107:
					internalPvtErrorText = Resources.translate("TXT_NO_GPS_RECEIVER_FOUND");
					errorCodeValue = 701;
				break;

				case 108:
					internalPvtErrorText = Resources.translate("TXT_BT_DISABLED");
					errorCodeValue = 703;
				break;
	
				case 103:
					internalPvtErrorText = Resources.translate("TXT_NETWORK_ACCESS_DISABLED");
					errorCodeValue = 604;
				break;

				case 102:
					internalPvtErrorText = Resources.translate("TXT_OUT_OF_NETWORK_COVERAGE");
					errorCodeValue = 603;
				break;
									
				case 104:
					internalPvtErrorText = Resources.translate("TXT_POWER_TOO_LOW");
					errorCodeValue = 605;
				break;
					
				default:
					internalPvtErrorText = Resources.translate("TXT_INTERNAL_ERROR");
					errorCodeValue = 600;
				break;
			}

			String errorString = formatErrorCode(internalPvtErrorText, errorCodeValue, false);
			diagnosticsPage = new PagedListPanel(errorString, Page.BACK_COMMAND);
		}
		
		else if (e instanceof TransferException) {
			messageTitleText = Resources.translate("TXT_NETWORK_ACCESS_DISABLED") + " "
								+ Resources.translate("TXT_NETWORK_APPLICATION_ACCESS_DISABLED_REMEDY");
			int errorCodeValue = 406;
			messageTitleText = formatErrorCode(messageTitleText, errorCodeValue, false);
		}
		
		else if (e instanceof ConnectionFailedException) {
			messageTitleText = Resources.translate("TXT_CORPORATE_NETWORK_UNAVAILABLE");
			messageTitleText = formatErrorCode(messageTitleText, 407, true);
		}
		
		else if (e instanceof IOException) {
			messageTitleText = Resources.translate("TXT_NETWORK_UNAVAILABLE");
			messageTitleText = formatErrorCode(messageTitleText, 405, true);
		}
		
		else if (e instanceof ResponseException) {
			ResponseException responseException = (ResponseException) e;
			ServerConnection.getInstance();
			
			// Add the error code
			String code = "99" + Integer.toString(responseException.getResponseCode());
			String errorText = Resources.translate("TXT_UNABLE_TO_FULFILL_REQUEST");
			String errorString = formatErrorCodeText(errorText, code, true);
		
			diagnosticsPage = new PagedListPanel(errorString, Page.BACK_COMMAND);
		}
		
		// Insufficient resources.
		else if (e instanceof ResourceException) {
			messageTitleText = Resources.translate("TXT_INSUFFICIENT_RESOURCES");
			messageTitleText = formatErrorCode(messageTitleText, 113, false);
		}
		
		// Code-carrying exception (e.g., auto-update)
		else if (e instanceof CodedException) {
			CodedException codedException = (CodedException) e;
			Page updatePage = null;
			String titleText = null;
			
			UpdateUrlCommand updateCommand = new UpdateUrlCommand(codedException, Resources.translate("TXT_UPDATE_VIEW_DETAIL"));
			int updateCode = codedException.getCode();
			if (updateCode == 9) {
				titleText = Resources.translate("TXT_UPDATE_OPTIONAL_AVAILABLE");
				updatePage = new ExitAppCommand(this, Resources.translate("TXT_NO"),
						MenuItem.FLAG_BACK | MenuItem.FLAG_PRIMARY);
			} else if (updateCode >= 10) {
				titleText = Resources.translate("TXT_UPDATE_REQUIRED_AVAILABLE");
				updatePage = new ExitCommand();
			}
			PagedListPanel codedExceptionPage = new PagedListPanel(titleText, updateCommand);
			codedExceptionPage.setSelectable(false);
			codedExceptionPage.addListener(updatePage);
			diagnosticsPage = codedExceptionPage;
		}
		
		// Other exceptions which we don't expect to occur
		else {

			// Show the diagnostic screen if a page was selected
			if (currentPage != null) {
				// The default case displays a report diagnostic page (similar to the main menu case)
				diagnosticsPage = buildDiagnosticScreen(e, true);
			} else {
				messageTitleText = Resources.translate("TXT_ERROR_PROCESSING_REQUEST");
				int errorCodeValue = ExceptionCodes.toErrorCode(e);
				messageTitleText = formatErrorCode(messageTitleText, errorCodeValue, false);
			}
		}
		
		// Create error page
		if (messageTitleText != null) {
			diagnosticsPage = new PagedListPanel(messageTitleText, Page.BACK_COMMAND);
		}
		
		// Replace the prior screen
		if (replacePrior) {
			// Goes through showScreen, which sets this as the page's listener, or dismisses a
			// popup when no page was built.
			showScreen(diagnosticsPage);
		}
		
		// Push the error page
		else {
			PageManager.pushPage(diagnosticsPage);
		}
		
	}																		
	
	/**
	 * Reports an error, replacing the prior screen.
	 * @param t the throwable to report
	 */
	public void handleError(Throwable t) {
		reportError(t, true);
	}
	
	
	/**
	 * Build the diagnostic screen for exceptions that have occured
	 * @param e the throwable to report
	 * @param launchDefaultHandler true if the default handler should be launched (with diagnostic report)
	 * @return the diagnostic screen to display
	 */
	private ContainerPanel buildDiagnosticScreen(Throwable e, boolean launchDefaultHandler) {
		PagedListPanel diagnosticsPage = null;
		
		// Generate a diagnostics screen
		if (currentPage instanceof DiagnosticReportTask) {
			StringBuffer diagnostics = new StringBuffer();
			if (lastError != null) {

				// Strip the full class name
				String className = lastError.getClass().getName();
				String errorClassName = null;
				if (className != null) {
					// lastIndexOf returns -1 for a class with no package, so the whole name is
					// kept. Example: "java.io.IOException" becomes "IOException".
					errorClassName = className.substring(className.lastIndexOf('.') + 1);
					diagnostics.append(errorClassName);
				}
				
				// Append the error message
				String errorMsg = lastError.getMessage();
				if (errorMsg != null) {
					if (diagnostics.length() > 0) {
						diagnostics.append(" ");
					}
					diagnostics.append(errorMsg);
				}
				
				// Append the error string
				String errorString = lastError.toString();
				if (errorString != null) {
					if (diagnostics.length() > 0) {
						diagnostics.append(" ");
					}
					diagnostics.append(errorString);
				}
			}
			if (savedPage != null) {
				
				// Collect additional diagnostic information
				Vector saveDiagnostics = collectDiagnostics(savedPage);
				for (int i = 0; i < saveDiagnostics.size(); i++) {
					diagnostics.append(" ");
					diagnostics.append(saveDiagnostics.elementAt(i));
				}
			}
			
			String reportFailedText = Resources.translate("TXT_REPORT_DIAGNOSTIC_FAILED");
			diagnosticsPage = new PagedListPanel(reportFailedText + "\n" + diagnostics.toString(), Page.BACK_COMMAND);
		}
		
		// Display the default error handler if necessary (with diagnostic and prompt)
		else {
			
			// Save the last error
			lastError = e;
			savedPage = currentPage;
			diagnosticsPage = null;
			
			// Display the diagnostic screen
			String reportDiagnosticTxt = null;
			if (launchDefaultHandler) {
				reportDiagnosticTxt = Resources.translate("TXT_REPORT_DIAGNOSTIC_PROMPT1");
			} else {
				reportDiagnosticTxt = Resources.translate("TXT_REPORT_DIAGNOSTIC_PROMPT2");
			}
			diagnosticsPage = new PagedListPanel(formatErrorCode(reportDiagnosticTxt, ExceptionCodes.toErrorCode(e), false), null);
			// The report task captures the page and system diagnostics as they were when the error
			// occurred.
			diagnosticsPage.addListener(new DiagnosticReportTask(currentPage, e, collectDiagnostics(currentPage), launchDefaultHandler));
			diagnosticsPage.addListener(new BackCommand(Resources.translate("TXT_NO")));
		}
		
		return diagnosticsPage;
	}
	
	public void onScreenEnter(ContainerPanel page) {
		page.setListener(this);
		
	}
	public void onScreenLeave(ContainerPanel page) {}
	
	public void onComplete() {}

	
	/** Shows that the text bundle was updated from the server. */
	public void showAppUpdated() {
		PagedListPanel updated = new PagedListPanel(Resources.translate("TXT_APP_UPDATED"), new BackCommand());
		PageManager.pushPage(updated);
	}

	// Resets the page stack to the main menu
	public void startUp() {
		// Ensure the top of the stack is the default page. clearStack hides the page on screen,
		// which may be the main menu itself, so a new main menu is shown.
		PageManager.clearStack();
		PageManager.setCurrentPage(initialScreen = createMainMenu());
	}

	// Create the main menu consisting of fixed items
	public ContainerPanel createMainMenu() {
		final boolean useNewMenu = true;

		if(useNewMenu){
			ContainerPanel mainMenuPage;
			Vector menuItems;
			Vector additionalMenuItems;
			if (Nav.getInstance().isNavigating()) {
            
				// Show either the normal navigation menu, or a stripped-down version, depending on its bandwidth usage
				Integer bandwidthUsage = SystemProperties.getIntegerOrDefault(SettingKeys.bandwidthUsage, 0);
				// Bit 1 of the bandwidth setting selects the turns-only menu. Example: 3 selects
				// turns-only, while 2 selects the normal page.
				if ((bandwidthUsage.intValue() & 1) != 0) {
					menuItems = MenuItemLoader.buildMenuItems("menu.navigation_turns_only");
				} else {
					menuItems = MenuItemLoader.buildMenuItems("menu.navigation_page");
				}
				additionalMenuItems = MenuItemLoader.buildMenuItems("menu.navigation_menu");
			} else {
				String initialMenuFilename = SystemProperties.getValue(NavAppKeys.initialMenuId);
				menuItems = MenuItemLoader.buildMenuItems(initialMenuFilename);
				additionalMenuItems = MenuItemLoader.buildMenuItems("menu.initial_menu");
		
			}
        
			mainMenuPage = new MainMenuPage(menuItems, InitialMenuBanner.getMainPageTitle());
        

			// The additional menu items are attached as pages under the main menu.
			PageLoader.addPages(mainMenuPage, additionalMenuItems);
			mainMenuPage.setTitle(CdpSettings.pageIdMain);
			mainMenuPage.selectItem(0);

			return mainMenuPage;
		}else{
			Vector menuItems;
			if (Nav.getInstance().isNavigating()) {
            
				// Show either the normal navigation menu, or a stripped-down version, depending on its bandwidth usage
				Integer bandwidthUsage = SystemProperties.getIntegerOrDefault(SettingKeys.bandwidthUsage, 0);
				if ((bandwidthUsage.intValue() & 1) != 0) {
					menuItems = MenuItemLoader.buildMenuItems("menu.navigation_turns_only");				
				} else {
					menuItems = MenuItemLoader.buildMenuItems("menu.navigation");				
				}
			} else {
				String initialMenuFilename = SystemProperties.getValue(NavAppKeys.initialMenuId);
				menuItems = MenuItemLoader.buildMenuItems(initialMenuFilename);
			}
			GridMenuPage mainMenuPage = new GridMenuPage(menuItems, false, false, InitialMenuBanner.getMainPageTitle(), null);
			mainMenuPage.setSelectedIndex(1);
			mainMenuPage.setScrollOffset(0);
            mainMenuPage.setTitle(CdpSettings.pageIdMain);

			return mainMenuPage;
		}

	}
	
	/**
	 * Collects a set of strings representing system data to prepend to a diagnostic report
	 * @param targetPage the current target page.
	 */
	private Vector collectDiagnostics(Page targetPage) {
		Vector diagnostics = new Vector();
		
		// Prepend the application name
		String className = getClass().getName();
		// Keeps only the simple class name, "NavApp".
		String identifier = className.substring(className.lastIndexOf('.') + 1);
		diagnostics.addElement(identifier);
		
		// Prepend the current page data
		if (targetPage != null) {
			diagnostics.addElement(targetPage.getProperties().toString());
		}
		
		// Prepend the app identifiers
		for (int i = 0; i < propertyKeys.length; i++) {
			String property = propertyKeys[i];
			// A missing property value appears as "key: null".
			diagnostics.addElement(propertyKeys[i] + ": " + SystemProperties.getValue(property));
		}
		
		// Append the current locale.
		diagnostics.addElement("Locale: " + LocaleManager.getCurrentLocale().getLocaleId());
		diagnostics.addElement("Device-Model-Id: " 
					+ DeviceManager.getInstance().getDeviceName());
		return diagnostics;
	}
	
	/**
	 * Store the credentials for the user.
	 * @param name user name
	 * @param email email address
	 * @param userAccountToken User Account Token
	 */
	public void storeCredentials(String name, String email, String userAccountToken) {
	
		// Store locally for later retrieval.
		this.accountName = name;
		this.accountToken = userAccountToken;
		
		// deferredLoginCheck is static and is set by the first createLoginScreen call. After that,
		// each credential store pushes a login page at once, suspending the current system page
		// first.
		if (deferredLoginCheck) {
			ContainerPanel loginPage = createLoginScreen();
			if (loginPage != null) {	
				SystemPageHolder.getCurrentPage().setDisplayed(false);
				PageManager.pushPage(loginPage);
			}
		}
	}
	
	/**
	 * Checks the user account token and name; builds the logged in
	 * preference page if the credentials are present.
	 */
	private ContainerPanel createLoginScreen() {
		
		ContainerPanel page  = null;
		
		// Credentials must be supplied
		if (this.accountToken != null && this.accountName != null  && this.accountName.trim().length() != 0) {			
			NavActionFactory loginlogs = new NavActionFactory();
			page = loginlogs.createForAction(this.accountName);			
		}
		// Set even when no page was built, so that later storeCredentials calls attempt it again.
		deferredLoginCheck = true;

		return page;
	}
	
	/**
	 * Processes a progress update
	 * @param percent the progress update percent of completion
	 */
	public void onProgress(int percent) {}
	
	public void onPosition(int latitude, int longitude, int altitude) {}
	public void onDistance(int meters) {}
	public void onTime(int seconds) {
		
		// Compute the palette status and assign it if it has changed.
		boolean shouldBeActive = isNavigationEnabled(seconds);
		if (ThemePalette.isPaletteActive() != shouldBeActive) {
			
			// Apply the new palette setting asynchronously
			FlagSetterRunnable runnable = new FlagSetterRunnable(shouldBeActive);
			// The palette change runs on the thread pool, not on the calling thread.
			ThreadPool.getInstance().execute(runnable);
		}
	}
	public void onReroute() {}
	public void onSegmentChanged(int segmentIndex) {}
	public void onError(int errno) {}
	public void onCancel() {}
	public void onStatusChanged(int status) {}
	public void onRouteReceived(TileData route) {}
	
	public void onPropertyChanged(PropertyChange change) {
		boolean shouldBeActive = isNavigationEnabled(-1);

		// Assign the new palette if it has changed
		if (ThemePalette.isPaletteActive() != shouldBeActive) {

			// Apply the new palette setting asynchronously
			FlagSetterRunnable runnable = new FlagSetterRunnable(shouldBeActive);
			ThreadPool.getInstance().execute(runnable);
		}
	}

	/**
	 * Checks if a palette change should be applied.
	 * @param timeOfDayStatus time of day status
	 */
	private static boolean isNavigationEnabled(int timeOfDayStatus) {
		boolean isEnabled = true;
		Integer colorMode = SystemProperties.getIntegerValue(SettingKeys.colorMode);
		// Mode 2 follows the time-of-day status and is inactive only when that status is 1. Mode 1
		// is always inactive. Any other mode, or no mode, is active.
		if (colorMode != null && colorMode.intValue() == 2) {		
			if (timeOfDayStatus == -1) {
				timeOfDayStatus = Nav.getInstance().getTimeOfDayStatus();
			}
			isEnabled = (timeOfDayStatus != 1);
		} else {
			isEnabled = (colorMode == null || colorMode.intValue() != 1);
		}
		return isEnabled;
	}

	/** Creates the login screen of the given application. */
	static ContainerPanel createLoginScreenFor(NavApp app) {
		// Gives package code access to the private builder. Calling it also sets
		// deferredLoginCheck.
		return app.createLoginScreen();
	}
	
}
