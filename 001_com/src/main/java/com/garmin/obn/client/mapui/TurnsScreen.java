/*
 * Draws a navigation page that shows one turn at a time: a turn-arrow sprite, the distance with
 * its unit split into letters, a progress bar, an ETA line with a finish flag, and the wrapped
 * turn description. When no usable position or route is available, it shows a waiting message with
 * animated dots instead. onRoute filters the route's records into turnIndices, and selectedIndex3
 * indexes that array, so the point on screen is always maneuvers[turnIndices[selectedIndex3]].
 * Navigator callbacks and key presses move selectedIndex3 under lock2, and paint reads the result.
 * releaseItems registers the screen as a navigator listener and showItems removes it; the
 * ScreenManager listener added in the constructor is removed again in onExit.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.MenuScreenCommand;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.UiFactory;
import com.garmin.obn.client.pvt.LastPositionStore;
import com.garmin.obn.client.pvt.Pvt;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.SysModule;
import com.garmin.obn.client.volumeui.VolumeCommand;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Bitmap;
import unnamed.Callback;
import unnamed.FlagSet;
import unnamed.FontUtil;
import unnamed.GuidancePoint;
import unnamed.Graphics2;
import unnamed.IconFactory;
import unnamed.MenuDataBuilder;
import unnamed.Navigator;
import unnamed.PhoneDevice;
import unnamed.RouteListener;
import unnamed.RouteTracker2;
import unnamed.Resources;
import unnamed.SettingKeys;
import unnamed.SoundSettings;
import unnamed.SpriteWrapper;
import unnamed.StartupKeys;
import unnamed.SysPageSettings;
import unnamed.TextMetrics;
import unnamed.TextWrapper;
import unnamed.ThreadPool;
import unnamed.TileBundle;
import unnamed.UnitFormat;

/**
 * Screen class to show the list of turn arrows with text
 */
public final class TurnsScreen extends ListScreen implements ScreenListener, RouteListener {
	
    /**
     * True when the app variant equals liteId. In that mode the constructor restores the last
     * selected turn from config, navigator status, error and progress callbacks leave the
     * selection alone, and getTurnLabel appends the next turn's distance.
     */
    private static boolean simulating = SysModule.getAppVariant() == SysModule.liteId;

	/**
	 * The distance font is chosen on the first paint that shows a distance and cached from then
	 * on; unitFont and baselineOffset are set in the same step.
	 */
	private TextMetrics distanceFont = null;
	private TextMetrics unitFont = null;
	private int baselineOffset = 0;
	
	/**
	 * Replaced by onRoute for every non-null route; paint asks it for the ETA text.
	 */
	private RouteTracker2 routeHelper = null;
	
	// index used by selected turn arrow in master list of turns
	private int selectedIndex3 = 0;
	// index for position in master list of turns
	// used to refresh the screen when arriving at new turn points
	private int turnIndex = 0; 

	private Navigator navigator = null;
	/**
	 * Every record of the current route, including non-turn records; it is only read through the
	 * record indices held in turnIndices.
	 */
	private Callback[] maneuvers = null;
	// only those turns with non-empty descriptions
	private int[] turnIndices = null;
	
	/**
	 * forwardEvent compares commands against this instance by reference.
	 */
	private FlagSet backCommand = BaseCommand.backCommand;
	/**
	 * Spoken through the navigator by keys 5 and 7. Its callee follows the selected turn's text
	 * and its action holds the distance to the next turn, or -1 when the selection is not the live
	 * turn.
	 */
	private TalkCommand turnText = new TalkCommand(""); //$NON-NLS-1$
	/**
	 * String table of the route; GuidancePoint text and label indices are bounds-checked against
	 * it before lookup.
	 */
	private String[] turnLabels;
	
	/**
	 * Step index last passed to onProgress. activate compares the navigator's step with it, so
	 * onProgress runs only when the step has changed.
	 */
	private int lastDistance = 0;
	
    /**
     * Route seen at construction; releaseItems compares it with the navigator's route by reference
     * to decide whether to rebuild.
     */
    private TileBundle currentRoute = null;
    
	/**
	 * Monitor shared by key handling, paint, onRoute and the navigator callbacks so the selection
	 * and turn arrays are read and written together.
	 */
	private byte[] lock2 = new byte[0];
	
	private VolumeCommand volumeCommand = null;
	
	/**
	 * Created on the first waiting-message paint and reused afterwards; its tick count picks which
	 * of the five dots is highlighted.
	 */
	private TickThread updater = null;

	/**
	 * Set by onStatus and cleared by onStart. While it is set, drawProgressBar draws even outside
	 * guidance stages 2 and 3.
	 */
	private boolean advancePending = false;
	/**
	 * Time of the last error page pushed by onSpeed, used to allow at most one page per 15
	 * seconds.
	 */
	private long lastErrorTime = 0;
	/**
	 * Passed as the highlight flag to every ColorPalette lookup; when false, paint first fills the
	 * whole screen with palette slot 0.
	 */
	private boolean showNextTurn = true;
	/**
	 * Only when true do onEnter and onExit check the startup mode.
	 */
	private boolean standalone = false;
	
	/**
	 * Progress bar segments: the first three of five use these small bullets and the last two use
	 * the medium ones, with gray meaning not yet reached.
	 */
	private static Bitmap leftEmptySegment = IconFactory.createIcon(MapResources.bulletGrayIcon);
	private static Bitmap leftFullSegment = IconFactory.createIcon(MapResources.bulletGreenIcon);
	
	private static Bitmap rightEmptySegment = IconFactory.createIcon(MapResources.mediumBulletGrayIcon);
	private static Bitmap rightFullSegment = IconFactory.createIcon(MapResources.mediumBulletGreenIcon);
	
	/**
	 * Dots for the waiting animation; exactly one of the five is drawn with the active bitmap.
	 */
	private static Bitmap pageDot = IconFactory.createIcon(MapResources.largeBulletGrayIcon);
	private static Bitmap activePageDot = IconFactory.createIcon(MapResources.largeBulletGreenIcon);
	
	/**
	 * Sizes tried in this order, largest first, by fitFont and by the distance-font search. When
	 * nothing fits, the last entry tried (8) is the one that remains.
	 */
	private static int[] fontSizes = {128, 96, 64, 32, 24, 16, 0, 8};
	/**
	 * Unit and ETA fonts for tall screens; mediumFont also serves as the turn-label font on
	 * screens at least 230 px tall.
	 */
	private static TextMetrics largeFont = FontUtil.getCachedFont(64, 1, 32, 1);
	private static TextMetrics mediumFont = FontUtil.getCachedFont(64, 1, 24, 1);


	/**
	 * Builds a screen that is not standalone.
	 */
	public TurnsScreen() {
		this(false);
	}

	/**
	 * Builds the turn list through onRoute before restoring the saved selection, so the restored
	 * index can be checked against turnIndices. For example, a stored "7" with 5 turns becomes 0,
	 * and an unparseable value also falls back to 0.
	 */
	public TurnsScreen(boolean standalone) {
		this.standalone = standalone;
		navigator = Navigator.getInstance();
		currentRoute = navigator.getRoute();
		volumeCommand = new VolumeCommand();
        onRoute(currentRoute);
		
        if (simulating)
        {
            // restore last position
            String lastPos = AppConfig.getPropertyOrDefault(MapResources.lastUsedTurnKey, "0");
            if (lastPos != null)
            {
                try
                {
                    selectedIndex3 = Integer.parseInt(lastPos);
                    if (turnIndices == null || selectedIndex3 >= turnIndices.length)
                    {
                        selectedIndex3 = 0;
                    }
                }
                catch (Exception e)
                {
                	selectedIndex3 = 0;
                }
            }
            else
            {
            	selectedIndex3 = 0;
            }
        }

		// prefetch i18n for Turn(number) format
		String start = Resources.translate("TXT_TURN"); //$NON-NLS-1$
		start.equals("");
		String end = Resources.translate("TXT_OF"); //$NON-NLS-1$
		end.equals("");

		// Set after the selection is restored so speech matches the turn actually shown.
		turnText.setCallee(getCurrentTurnText());
		
		// Registers the back command so forwardEvent receives it and can save the selection.
		addObserver(backCommand);

		// set myself to be a listener so that I can be removed when the screen is removed.
		ScreenManager.addListener((ScreenListener)this);
	}
	
    /**
     * Switches the display to mode 2, starts listening to the navigator, picks showNextTurn from
     * the color-mode setting and rebuilds the turn list if the route changed. Color mode 2 uses
     * the navigator's day/night state, mode 1 forces state 1, and anything else gives 0. For
     * example, mode 2 with day/night state 1 gives false, while states 0 and 2 give true.
     */
    public final void releaseItems() {
    	ScreenManager.getDisplay().setMode(2);
    	
        navigator.addListener(this);

        Integer mode = AppConfig.getInteger(SettingKeys.colorModeKey);
        int colors = 0;
        if (mode != null)
        {
            if(mode.intValue() == 2)
            {
                colors = navigator.getDayNightState();
            }
            else if(mode.intValue() == 1)
            {
                colors = 1;
            }
        }

        // only color state 1 turns the next turn highlight off
        if (colors != 0 && colors != 1)
        {
            showNextTurn = true;
        }
        else
        {
            showNextTurn = colors == 0;
        }

        TileBundle newRoute = navigator.getRoute();
        // Reference comparison: a new route object triggers onRoute even if its contents are the
        // same.
        if(newRoute != currentRoute)
        {
            onRoute(newRoute);
        }        
    }
	
	
	/**
	 * Stops navigator callbacks for this screen until releaseItems registers it again.
	 */
	public final void showItems() {
		navigator.removeListener(this);
	}
	
	/**
	 * Returns 2 when the selection moved, which also triggers refreshCursor, 0 when a move hit a
	 * limit, and 1 otherwise. Key 3 steps to later turns. Key 8 steps back but never below
	 * getFinalTurnIndex, so turns already passed cannot be reselected. Keys 4 and 6 open volume,
	 * keys 5 and 7 speak the turn (7 only when the send key does not start the phone app), and key
	 * 42 jumps back to the live turn.
	 */
	public final int handleKey(int keyCode) {
		int result = 1;
		synchronized (lock2) {
			switch (keyCode) {
			case 3:
				if ((turnIndices != null) && (selectedIndex3 < turnIndices.length - 1)) {
					selectedIndex3++;
					result = 2;
				} else {
					result = 0;
				}
				break;
			case 4:
			case 6:
				result = 2;
				model.execute(volumeCommand);
				break;
			case 5:
                if
                (
                    turnIndices != null
                    && turnIndices.length > 0
                    && selectedIndex3 >= 0
                    && selectedIndex3 < turnIndices.length
                )
                {
                    try
                    {
                        // Speaks only when at least one voice is available; any exception is
                        // swallowed so the key press still completes.
                        if (0 < SoundSettings.getVoiceCount())
                        {
                            ScreenManager.getNavigator().invoke(turnText);
                        }
                    }
                    catch (Exception e) {
                        // ignore error
                    }
                }
				break;
			case 7:
                if
                (
                        !SysPageSettings.isSendKeyStartsPhoneApp()
                        && turnIndices != null
                        && turnIndices.length > 0
                        && selectedIndex3 >= 0
                        && selectedIndex3 < turnIndices.length
                )                
                {
                    try
                    {
                        if (0 < SoundSettings.getVoiceCount())
                        {
                            ScreenManager.getNavigator().invoke(turnText);
                        }
                    }
                    catch (Exception e) {
                        // ignore error
                    }
                }
				break;
			case 8:
				if (selectedIndex3 > getFinalTurnIndex()) {
					selectedIndex3--;
					result = 2;
				} else {
					result = 0;
				}
				break;
			case 42:
				selectedIndex3 = getFinalTurnIndex();
				ScreenManager.redrawScreen();
				break;
			default:
				// do nothing
				break;
			}
			
			// Refreshed after every key, including unhandled ones, so spoken text always follows
			// the current selection.
			turnText.setCallee(getCurrentTurnText());
			
			if (result == 2) {
				refreshCursor();
			}
		}
		return result;
	}	

	/**
	 * Draws either a waiting message or the full turn page. atTop is true for the first turn or
	 * the live (final) turn. It makes the arrow sprite and frame use the active colors and enables
	 * the progress bar.
	 */
	public final void paint(Graphics2 g) {
		TurnsScreen screen = this;
		boolean highlight = showNextTurn;
		boolean atTop = false;
	    synchronized (screen.lock2)
	    {            	
			atTop = ((screen.selectedIndex3 < 1) || (screen.selectedIndex3 == screen.getFinalTurnIndex()));
	    }
	    if(!highlight)
	    {
	        g.setColor(ColorPalette.getColor(highlight, 0));
	        g.fillRect(0, 0, ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight());
	    }
	    
	    AppConfig.getIntegerOrDefault(SettingKeys.bandwidthUsageKey, 0).intValue();

		int screenWidth = ScreenManager.getScreenWidth(); 
		int screenHeight = ScreenManager.getScreenHeight();
		
		// save space for route summary
		int contentHeight = screenHeight - 34;
		int frameWidth = screenWidth - 30;
		int halfHeight = contentHeight / 2;
		int leftWidth = frameWidth / 2;
		int frameTop = halfHeight + 17;
		int frameHeight = halfHeight - 15;

		// The message is null only when the position status is 0, a route exists and no reroute is
		// running. A missing position store gives "GPS ERROR", status 0 without a usable route
		// shows the calculating text, statuses 1 and 100–108 map to specific texts, and any other
		// status shows the acquiring-satellites text.
		String waitMessage;
        Pvt nfo = LastPositionStore.getInstance();
        if (nfo == null)
        {
            waitMessage = "GPS ERROR";
        }
        else
        {
            Navigator nav = Navigator.getInstance();
            int status = nfo.getStatus();
            if (status == 0)
            {
                waitMessage = nav.getRoute() != null && !nav.isRerouting() ? null
                        : Resources.translate("TXT_CALCULATING_ROUTE");
            }
            else
            {
                switch (status)
                {
                    case 1:
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                        switch (status)
                        {
                            case 1:
                                waitMessage = Resources.translate("TXT_AWAITING_BETTER_GPS_ACCURACY");
                                break;
                            case 100:
                                waitMessage = Resources.translate("TXT_GPS_ACCESS_DISABLED");
                                break;
                            case 101:
                                waitMessage = Resources.translate("TXT_NEED_CLEAR_VIEW_OF_SKY");
                                break;
                            case 102:
                                waitMessage = Resources.translate("TXT_OUT_OF_NETWORK_COVERAGE");
                                break;
                            case 103:
                                waitMessage = Resources.translate("TXT_NETWORK_ACCESS_DISABLED");
                                break;
                            case 104:
                                waitMessage = Resources.translate("TXT_POWER_TOO_LOW");
                                break;
                            case 105:
                                waitMessage = Resources.translate("TXT_LOCATING_GPS_RECEIVER");
                                break;
                            case 106:
                                waitMessage = Resources.translate("TXT_GPS_CONNECTION_FAILED");
                                break;
                            case 107:
                                waitMessage = Resources.translate("TXT_NO_GPS_RECEIVER_FOUND");
                                break;
                            case 108:
                                waitMessage = Resources.translate("TXT_BT_DISABLED");
                                break;
                            default:
                                waitMessage = "";
                                break;
                        }
                        break;
                    default:
                        waitMessage = Resources.translate("TXT_ACQUIRING_SATELLITES");
                        break;
                }
            }
        }
	
		// Any wait message replaces the whole turn display, and paint returns before drawing
		// arrows, distance or ETA.
		if ((waitMessage != null))
		{
			// draw the "acquiring satellites" screen
			drawFrame(g, 15, frameTop, frameWidth, frameHeight, highlight, atTop);
			// fit font to frame
			TextMetrics waitFont = fitFont(waitMessage, frameHeight, frameWidth - 1);
			
			Vector turnLines = TextWrapper.wrapText(waitMessage, waitFont, frameWidth - 1);
			int xpos = screenWidth / 2 + 3;
			int ypos = frameTop + (frameHeight - turnLines.size() * waitFont.getHeight()) / 2;
			
			drawWrappedText(g, turnLines, waitFont, ColorPalette.getColor(highlight, 3), xpos, ypos, frameTop + frameHeight); 
			
			// The ticker is handed to the thread pool on every waiting paint, and its tick count
			// drives the dot animation.
			if (screen.updater == null) {
				screen.updater = new TickThread(screen, null);
			}
			TickThread t = screen.updater;
	        ThreadPool.getInstance().execute(t);
	        
	        // Five dots 38 px apart, starting 77 px left of centre. On a 240 px wide screen they
	        // sit at x = 43, 81, 119, 157 and 195, and the active dot is ticks mod 5, so it cycles
	        // as the ticks grow.
	        int dotStartX = screenWidth / 2 - 79 + 2;
	        int currentDot = t.getTicks() % 5;
			for (int i = 0; i < 5; i++) 
			{
				if (i == currentDot)
				{
					g.drawImage(activePageDot, i * 38 + dotStartX, screenHeight / 4 + 10, 3);					
				}
				else
				{
					g.drawImage(pageDot, i * 38 + dotStartX, screenHeight / 4 + 10, 3);
				}			
			}		

			return;
		}		
		 
		SpriteWrapper arrows;		// turn arrow icon

       // Drawn only when the selection is neither the first turn nor the live turn; the up arrow
       // below appears while later turns remain in turnIndices.
       if (screen.selectedIndex3 > 0 && !atTop) {
		   MenuDrawing.drawDownArrow(g, screenWidth - 15, 5, highlight);
		}
		
		if (screen.turnIndices != null && (screen.selectedIndex3 + 1) < screen.turnIndices.length)
		{
			MenuDrawing.drawUpArrow(g, screenWidth - 15, screenHeight - 8, highlight);
		}
		
		int horizontalCenter = 15 + (leftWidth / 2);
		int verticalCenter = 17 + (halfHeight / 2);
		
		// Screens under 230 px tall use the smaller sprite sheet; atTop chooses the colored set
		// over the gray set.
		if (deactivate())
		{
			arrows = IconFactory.createSprite((atTop ? MapResources.allTurnArrowsIcon : MapResources.allTurnArrowsGrayIcon), MapResources.turnSlotWidth, MapResources.turnSlotHeight);			
		}
		else
		{
			arrows = IconFactory.createSprite((atTop ? MapResources.largeTurnArrowsIcon : MapResources.largeTurnArrowsGrayIcon), MapResources.largeSlotWidth, MapResources.largeSlotHeight);
		}
		arrows.setReferencePosition(horizontalCenter,
				verticalCenter);
		// The turn flags encode the sprite frame in their low 5 bits, and an out-of-range frame
		// falls back to 0. Bit 32 selects transform 2 instead of 0, and bits 6–8 equal to 128
		// request the center label. For example, flags 131 give frame 3, no transform, and a drawn
		// label.
		int frame = screen.getLock() & 31;
		if (frame > (arrows.getFrameCount() - 1)) {
			frame = 0;
		}
		arrows.setFrameIndex(frame);
		if ((screen.getLock() & 32) != 0) {
			arrows.setTransform(2);
		} else {
			arrows.setTransform(0);
		}
		arrows.paint(g);

		// draw the turn label in the center when the turn flags ask for it
		if ((screen.getLock() & 448) == 128) {			
			TextMetrics font;
			if (deactivate())						
			{
				font = FontUtil.getFont(64, 1, 0);	
			}
			else
			{
				font = mediumFont;
			}

			g.setColor(ColorPalette.getColor(highlight, 6));
			g.setFont(font);
			
			String label = "";                
			// fetch the turn text label if we have some turns
			if (screen.turnIndices != null) {
				int index = screen.turnIndices[screen.selectedIndex3];
				GuidancePoint point = (GuidancePoint)screen.maneuvers[index];
				int labelIndex = point.getLabelIndex();
				// An out-of-range label index leaves the label empty instead of failing.
				if (labelIndex >= 0 && labelIndex < screen.turnLabels.length) {
					label = screen.turnLabels[labelIndex];
				}
			}                
			
			g.drawString(label,
					horizontalCenter, verticalCenter - (font.getHeight() / 2) - 3, 17);
		}
					
		// On the live turn, outside the lite variant, the navigator's live distance is shown; any
		// other selection shows the distance stored in its GuidancePoint.
		int distance = 0;
		if (screen.selectedIndex3 == screen.getFinalTurnIndex() 
                && SysModule.getAppVariant() != SysModule.liteId)
        {
		    distance = screen.navigator.getDistanceToNextTurn();
        }
		else
		{
		    if (screen.turnIndices != null) 
		    {
		        int index = screen.turnIndices[screen.selectedIndex3];
		        GuidancePoint point = (GuidancePoint)screen.maneuvers[index];
		        distance = point.getDistance();
		    }
		}
		
		String distLabel = null;
		// A zero distance, or an empty formatted string, becomes "0 m" when the units setting is
		// "1" and "0 ft" otherwise.
		if (distance != 0)
		{
			distLabel = UnitFormat.formatDistance((long) distance);
		}
		if ((distLabel == null) || (distLabel.equals("")))
		{
			String units = AppConfig.getProperty(SettingKeys.distanceUnitsKey);
			String label = (units.equals(String.valueOf(1)) ?
					"m" : "ft");		
			distLabel = "0 " + label;
		}
								
		String unitLabel = "";
		boolean twoLines = false;
		String unit1 = "";
		String unit2 = "";
		// get first numeric
		if ((distLabel != null) && (!distLabel.equals("")))
		{
			int space = distLabel.indexOf(' ');
			if (space != -1)
			{
				unitLabel = distLabel.substring(space + 1, distLabel.length());
				if (unitLabel.length() > 1)
				{
					twoLines = true;
					unit1 = unitLabel.substring(0, 1);
					unit2 = unitLabel.substring(1);
				}
				
				distLabel = distLabel.substring(0, space);						
			}
		
			// The progress bar belongs to the live turn only.
			if (atTop)
			{
				int barLeft = leftWidth + 15 + (leftWidth / 4) - 5;
				int barVertical = 22;			
				drawProgressBar(g, barLeft, barVertical);
			}
	
			// Picks the largest size at which "444" stays on one line within the left half. The
			// unit font follows the resulting height: at least 50 px uses largeFont, at least 37
			// px uses mediumFont, and anything smaller uses a small system font.
			if (screen.distanceFont == null)
			{
				// largest font that keeps three digits on one line
				for (int i = 0; i < fontSizes.length; i++) {
					screen.distanceFont = FontUtil.getCachedFont(0, 1, fontSizes[i], 1);
					if (TextWrapper.wrapText("444", screen.distanceFont, leftWidth - 1).size() == 1) {
						break;
					}
				}
				screen.baselineOffset = 4;
								
				if (screen.distanceFont.getHeight() >= 50)
				{
					screen.unitFont = largeFont;
				}
				else if (screen.distanceFont.getHeight() >= 37)
				{
					screen.unitFont = mediumFont;
				}
				else
				{
					screen.unitFont = FontUtil.getFont(64, 1, 8);					
				}
			}
			g.setColor(ColorPalette.getColor(highlight, 4));
			g.setFont(screen.distanceFont);
			
			int distWidth = screen.distanceFont.stringWidth(distLabel);
			
			int distLeft = leftWidth + 15 + (leftWidth / 2);
			int distTop = 17 + (halfHeight / 2) - (screen.distanceFont.getHeight() / 2);
			g.drawString(distLabel, distLeft, distTop, 17);
		    
		    g.setColor(ColorPalette.getColor(highlight, 5));
		    g.setFont(screen.unitFont);

			// Units start 4 px beyond half the distance string's width from distLeft, so they sit
			// next to the number.
			int xPos = distLeft + (distWidth / 2) + 4;
			if (twoLines)
			{
				// The second unit letter sits near the number's bottom, offset up by
				// baselineOffset, and the first letter is drawn one unit-font height above it.
				int yPos = distTop + screen.distanceFont.getHeight() - screen.baselineOffset;
				g.drawString(unit1, xPos, yPos - screen.unitFont.getHeight() , 36);
				if (unit2.equals("i")) // pull a narrow "i" closer to the first letter
				{
					xPos = xPos + screen.unitFont.stringWidth(unit1) / 2 - 1;
				}
				g.drawString(unit2, xPos, yPos , 36);	
			}
			else
			{
				// draw right against the distance				
				g.drawString(unitLabel, xPos, distTop + screen.distanceFont.getHeight() - screen.baselineOffset, 36);
			}
		}

		// draw distance to finish
        int textColor = ColorPalette.getColor(highlight, 7);
        TextMetrics font2 = g.getFont();
        int color = g.getColor();
        
        g.setColor(textColor );
        
        TextMetrics tinyFont;
        
        int screenHeight2 = ScreenManager.getScreenHeight();
        int screenWidth2 = ScreenManager.getScreenWidth();

        if (screenHeight2 >= 240)
        {
        	tinyFont = largeFont;
            g.setFont(largeFont);
        }
        else if (screenHeight2 >= 200)
        {                		        	
        	tinyFont = mediumFont;
            g.setFont(mediumFont); 		 
        }
        else
        {
        	tinyFont = FontUtil.getFont(64, 0, 0);
        	g.setFont(tinyFont);        	
        }   
		
		// The ETA is recomputed before its text is read, so each paint shows a fresh value.
		screen.routeHelper.updateEta();
		String string = screen.routeHelper.getEtaText();		

		int stringWidth = tinyFont.stringWidth(string);
		
		Bitmap finishIcon = IconFactory.createIcon(MapResources.finishFlagIcon);
		int finishWidth = finishIcon.getWidth();
		
        // Centres the flag icon, a 2 px gap and the ETA text as one group.
        int centerX = screenWidth2 / 2 - ((stringWidth + finishWidth + 2) / 2);
		
		g.drawImage(finishIcon, centerX,
					screenHeight2 - 30, 20);

		g.drawString(string, centerX + finishWidth + 2,
				screenHeight2 - tinyFont.getHeight(),
				20);
		
        //restore font and color
        g.setFont(font2);
        g.setColor(color);		
		
		// done with summary
		
		drawFrame(g, 15, frameTop, frameWidth, frameHeight, highlight, atTop);
		
		// fit text wrapping and font to frame
		String turnLabel = screen.getTurnLabel();
		TextMetrics turnFont = fitFont(turnLabel, frameHeight, frameWidth - 1);
		Vector turnLines = TextWrapper.wrapText(turnLabel, turnFont, frameWidth - 1);
		int turnHeight = turnFont.getHeight();
		int xpos = screenWidth / 2 + 4;
		int ypos = frameTop + (frameHeight - turnLines.size() * turnHeight) / 2;
		drawWrappedText(g, turnLines, turnFont, ColorPalette.getColor(highlight, 3), xpos, ypos, frameTop + frameHeight); 
	}
	
	/**
	 * Returns the first font from fontSizes whose wrapped lines fit within maxHeight in total; if
	 * none fits, the last size tried is returned. For example, text that wraps to 3 lines at a 40
	 * px font height needs 120 px, which fits a 128 px frame.
	 */
	private static TextMetrics fitFont(String string, int maxHeight, int maxWidth) {
		TextMetrics stringFont = null;
		for (int i = 0; i < fontSizes.length; i++) {
			int size = fontSizes[i];
			stringFont = FontUtil.getCachedFont(64, 1, size, 1);

			Vector lines = TextWrapper.wrapText(string, stringFont, maxWidth);
			int height = lines.size() * stringFont.getHeight();
			if (height <= maxHeight)
			{
				break;
			}
		}
		
		return stringFont;
	}
	
	/**
	 * Shows progress through the selected turn's segment in five parts, drawn only when
	 * advancePending is set or guidance stage is 2 or 3. For example, a segment of 1000 with 650
	 * left gives (350 + 50) / 200 = 2, so two segments are filled. A segment shorter than 5 gives
	 * a divisor of 0, and then nothing is drawn.
	 */
	private void drawProgressBar(Graphics2 g, int left, int top)
	{
		if (turnIndices == null)
		{
			return;
		}
		if ((advancePending) 
							|| (navigator.getGuidanceStage() == 2)
							|| (navigator.getGuidanceStage() == 3))
		{		
			GuidancePoint currentPoint = (GuidancePoint)maneuvers[turnIndices[selectedIndex3]];
			int totalDistance = currentPoint.getSegmentLength();
			int distanceLeft = navigator.getDistanceToNextTurn();
			int dividend = totalDistance / 5;
			int current = totalDistance - distanceLeft;
			
			current = current + 50;
			int currentSegment = -1;
			if (dividend > 0)
			{
				currentSegment = current / dividend;
			}
	    
			int segmentSpacing = 20;
			int pause = 0;
			
			if (currentSegment > -1)
			{
				for (int i = 0; i < 5; i++) 
				{
					if (i < currentSegment)
					{
						if (i < 3)
						{
							g.drawImage(leftFullSegment, left + (i * (segmentSpacing + pause)), top, 3);
						}
						else
						{
							g.drawImage(rightFullSegment, left + (i * (segmentSpacing + pause)) + 2, top, 3);
						}
					}
					else
					{
						if (i < 3)
						{
							g.drawImage(leftEmptySegment, left + (i * (segmentSpacing + pause)), top, 3);
						}
						else
						{
							g.drawImage(rightEmptySegment, left + (i * (segmentSpacing + pause)) + 2, top, 3);
						}
					}
				}		
			}
		}			
	}

	/**
	 * Draws lines downward from yPos in steps of the font height. It stops once a line's start
	 * would fall below bottom, and it restores the caller's font and color.
	 */
	private static void drawWrappedText(Graphics2 g, Vector lines, TextMetrics tinyFont, int textColor, int xPos, int yPos, int bottom) {
		// save existing color and font
		TextMetrics font = g.getFont();
		int color = g.getColor();
		
		// set color and font to those of text to be drawn
		g.setColor(textColor);
		g.setFont(tinyFont);
        // current line position
        int h = yPos;
        // interline height
        int ih = tinyFont.getHeight();

        for (int i = 0; i < lines.size() && h <= bottom; i++, h += ih)
        {
        	String v = (String)lines.elementAt(i);
			g.drawString(v, xPos, h, 17);
		}						
		
		//restore font and color
		g.setFont(font);
		g.setColor(color);					
	}

	/**
	 * Fills a box whose top and bottom edges are drawn as two inset lines each, which gives 2 px
	 * rounded corners. Palette slot 1 is used for the live turn and slot 2 otherwise, and the
	 * caller's color is restored.
	 */
	private static void drawFrame(Graphics2 g, int left, int top, int leftWidth, int height, boolean highlight, boolean atTop) {
		int color = g.getColor();
		if (atTop)
		{
			g.setColor(ColorPalette.getColor(highlight, 1));
		}
		else
		{
			g.setColor(ColorPalette.getColor(highlight, 2));
		}

		g.drawLine(left + 2, top, left + leftWidth - 2, top);
		g.drawLine(left + 1, top + 1, left + leftWidth - 1, top + 1);
		
		// rounded corners around the interior fill
		g.fillRect(left, top + 2, leftWidth, height - 4);

		g.drawLine(left + 1, top + height - 2, left + leftWidth - 1, top + height - 2);
		g.drawLine(left + 2, top + height - 1, left + leftWidth - 2, top + height - 1);
		g.setColor(color);
	}

	/**
	 * Turn flags of the selected point, or 0 when there are no turns; paint decodes the frame,
	 * transform and label bits from this value.
	 */
	private int getLock() {
		int lock = (turnIndices == null) ? 0 : ((GuidancePoint) maneuvers[turnIndices[selectedIndex3]])
				.getTurnFlags();
		return lock;
	}

	/**
	 * Text from the point's turn-text index. In simulating mode, when the next turn's stored
	 * distance exceeds 100, it appends the translated prefix, that formatted distance and the
	 * translated postfix.
	 */
	private String getTurnLabel() {
		String turnText = "";
		// fetch the turn text if we have some turns
		GuidancePoint point;
		if (turnIndices != null) {
			int index = turnIndices[selectedIndex3];
			point = (GuidancePoint)maneuvers[index];
			int nameIndex = point.getTurnTextIndex();
			if (nameIndex >= 0 && nameIndex < turnLabels.length) {
				turnText = turnLabels[nameIndex];
				
				if (simulating)
				{
					if ((selectedIndex3 + 1) < turnIndices.length)
					{
						GuidancePoint nextTurnPoint = (GuidancePoint)maneuvers[turnIndices[selectedIndex3 + 1]];	
						int nextTurnDistance = nextTurnPoint.getDistance();					
						if (nextTurnDistance > 100)
						{
							turnText += Resources.translate("TXT_NEXT_DISTANCE_PREFIX");
							turnText += UnitFormat.formatDistance((long) nextTurnDistance);												
							turnText += Resources.translate("TXT_NEXT_DISTANCE_POSTFIX");						
						}
					}				
				}	
			}
		}
		return turnText;
	}

	/**
	 * Fetches the description for the current turn, or the empty string if there are no turns.
	 */
	private String getCurrentTurnText() {
		if (turnIndices != null) {
			int index = turnIndices[selectedIndex3];
			GuidancePoint point = (GuidancePoint)maneuvers[index];
			// A valid name index wins; otherwise the turn label is used so speech still has text.
			if (point.getNameIndex() >= 0 && point.getNameIndex() < turnLabels.length) {
				return turnLabels[point.getNameIndex()];
			}
			return getTurnLabel();
		}
		return "";
	}
	
	/**
	 * Navigator states 3 and 4 both count as navigating.
	 */
	private boolean isNavigating() {
		boolean navigating = false;
		int state = navigator.getState();
		if (state == 3 || state == 4) {
			navigating = true;
		}
		return navigating;
	}
	
	/**
	 * The filtered list is built outside lock2 and swapped in under it, so painting and key
	 * handling never see a half-built list. Only GuidancePoints with non-blank turn text are kept.
	 * Example: records {GP "Left", other, GP " ", GP "Exit"} give turnIndices {0, 3}. No records
	 * or records with none qualifying, leave turnIndices null.
	 */
	public final void onRoute(TileBundle route) {
		if (route == null) {
            Logger.getInstance().info("TurnsScreen.routeUpdate: route ignored - route=null");//$NON-NLS-1$
            return;
        }
		
		// Built before the swap so paint's ETA follows the new route.
		routeHelper = new RouteTracker2(route);
		Callback[] maneuvers = route.getRecords();		
		String[] labels = route.getStrings();		
        int[] newTurnIndices = null;
        if (maneuvers.length > 0) {
            Vector indexVector = new Vector();
            for (int i = 0; i < maneuvers.length; i++) 
            {
                if (maneuvers[i] instanceof GuidancePoint) 
                {
    				GuidancePoint pt = (GuidancePoint)maneuvers[i];
    				String desc = null;
    				int index = pt.getTurnTextIndex();
    				if (index >= 0 && index < labels.length) {
    				    desc = labels[index];
    				}
    				if (desc != null && !desc.trim().equals("")) { //$NON-NLS-1$
    				    indexVector.addElement(new Integer(i));
    				}
                }
            }
            
            if (indexVector.size() > 0) {
                newTurnIndices = new int[indexVector.size()];
                for (int i = 0; i < newTurnIndices.length; i++) {
                    newTurnIndices[i] = ((Integer) indexVector.elementAt(i)).intValue();
                }
            }
        }
        synchronized (lock2) {
            this.maneuvers = maneuvers;
            this.turnIndices = newTurnIndices;
            this.turnLabels = labels;
            // The selection restarts at the first turn. If navigation is active, onProgress then
            // moves it to the page for the navigator's current step; that call re-enters lock2,
            // which Java monitors allow.
            this.selectedIndex3 = 0;

            // after a reroute, make sure to enter correct page
            if (isNavigating())
            {
            	onProgress(navigator.getStepIndex());
            }
        }

        // Redraw is requested after the lock is released.
        ScreenManager.redrawScreen();
	}
	
	/**
	 * Position updates first let activate catch up with the navigator step. On the live turn, the
	 * screen redraws only if activate did not already trigger a redraw, and the speech action gets
	 * the current distance; any other selection gets -1.
	 */
	public final void onPosition(int scale, int x, int y) {
		synchronized (lock2) {
			boolean topAndVisible = activate();
			if (getFinalTurnIndex() == selectedIndex3)
			{
				if (!topAndVisible)
				{
					ScreenManager.redrawScreen();
				}

				turnText.setAction(Navigator.getInstance().getDistanceToNextTurn());
			}
			else
			{
				turnText.setAction(-1);
			}
		}
	}

	/**
	 * Unless simulating, the screen marks an advance as pending and jumps to the live turn,
	 * redrawing only if activate did not already.
	 */
	public final void onStatus(int newStatus) {
		boolean topAndVisible = activate();
		if (!simulating)
		{
			synchronized (lock2) {
				advancePending = true;
				selectedIndex3 = getFinalTurnIndex();	
			}
			if (!topAndVisible)
			{
				ScreenManager.redrawScreen();
			}						
		}
	}
	
	/**
	 * Unless simulating, an error jumps the selection back to the live turn and redraws.
	 */
	public final void onError(int code) 
	{
		if (!simulating)
		{
			synchronized (lock2) {
				selectedIndex3 = getFinalTurnIndex();
			}

			ScreenManager.redrawScreen();
		}	
	}
	
	/**
	 * The argument is the navigator's step index, compared against the record indices stored in
	 * turnIndices. A step before the selected turn's record restarts the scan at 0, then the scan
	 * advances to the first turn whose record index is at least the step. For example, with
	 * {0,3,7}, selection 1 and step 5, the result is 2; step 2 gives 1.
	 */
	public final void onProgress(int distance) {
		synchronized (lock2) {
			int[] indices = turnIndices;
			int current = selectedIndex3;
			if (indices != null) {
				// check to see if distance is before the current turn
				if (distance < indices[current]) {
					current = 0;
				}
				// look for next turn point
				for (; current < indices.length && indices[current] < distance; current++) {
					// do nothing
				}		
				if (!simulating)
				{
					selectedIndex3 = current;	
					turnText.setCallee(getCurrentTurnText());
				}
				// update tracked "last distance"
				lastDistance = distance;
				// turnIndex is updated even when simulating, so getFinalTurnIndex keeps tracking
				// the real position.
				turnIndex  = current;
			}
		}
		ScreenManager.redrawScreen();
	}
	
	// catch up with the navigator's step; true if it moved
	private boolean activate() {
		boolean activationProgressed = false;
		if (isNavigating()) {
			int distance = navigator.getStepIndex();
			if (distance != lastDistance) {
				onProgress(distance);
				activationProgressed = true;
			}
		}
		return activationProgressed;
	}
	
	// handles the back command, forwards the rest
	public final void forwardEvent(FlagSet command) {		
		if (command == backCommand) {
            synchronized (lock2) {
                // Saved as a string so the constructor can parse it back in simulating mode.
                String prop = String.valueOf(selectedIndex3);
                AppConfig.setProperty(MapResources.lastUsedTurnKey, prop);
            }			
			
			ScreenManager.popBar();
		} else {
			super.forwardEvent(command);
		}
	}

	// in navigator state 4 the final index moves to the last turn
	private int getFinalTurnIndex()
	{
		// Outside state 4 the live turn is the position last found by onProgress.
		int index = turnIndex;
		if (turnIndices != null && navigator.getState() == 4)
		{
			index = turnIndices.length - 1;
		}
		return index;
	}

	public final void onFinish() {
	}

	/**
	 * Maps a navigation event to an error page: 0 shows nothing, 1–4 show translated texts and
	 * anything else shows the raw code. The timestamp is updated only when a page is pushed. For
	 * example, errors at 0 s and 10 s show one page, and a further error at 16 s shows another.
	 */
	public final void onSpeed(int eventIndex) {		
		long currentTime = System.currentTimeMillis();
		boolean canShowError = (currentTime - lastErrorTime) > 15 * 1000; // 15 seconds		

		if (canShowError)
		{
			String error = null;
			switch (eventIndex)
			{
				case 0:
					break;
				case 1:
					error = Resources.translate("TXT_ERROR_CALCULATE_ROUTE");
					break;
				case 2:
					error = Resources.translate("TXT_CANNOT_ROUTE_TO_LOCATION");
					break;
				case 3:
					error = Resources.translate("TXT_SERVER_ERROR");
					break;
				case 4:
					error = Resources.translate("TXT_NETWORK_UNAVAILABLE");
					break;
				default:
					error = "Nav error: " + eventIndex;
					break;
			}
			
			if (error != null)
			{
				lastErrorTime = currentTime;
				ScrollableList errorPage = new ScrollableList(error, 5, null, true);
				ScreenManager.pushBar(errorPage);
			}
		}		
	}

	/**
	 * Only in color mode 2: distance 0 turns the highlight on, 1 turns it off and any other value
	 * turns it on, matching the state rule in releaseItems.
	 */
	public final void onDistance(int distance) {
		Integer mode = AppConfig.getInteger(SettingKeys.colorModeKey);

		if (mode != null && 2 == mode.intValue())
		{
			if(distance == 0 || distance == 1)
			{
				showNextTurn = distance == 0;
				return;
			}
			showNextTurn = true;
		}
	}

	public final void onCancel() {
	}

	/**
	 * Clears the pending flag set by onStatus, so the progress bar again depends on the guidance
	 * stage alone.
	 */
	public final void onStart() {
		advancePending = false;
	}	
	
	/**
	 * Builds the menu command with FLAG_FOUR and FLAG_ONE. Each menu gets its built definitions
	 * after hidden items are removed; if the builder returns null, the menu id is stored instead.
	 * The title class and initial indices are set last.
	 */
	final MenuScreenCommand getObservers() {
		MenuScreenCommand x = UiFactory.getCommand(
													false,
													FlagSet.FLAG_FOUR 
													| FlagSet.FLAG_ONE);

        if (102 == 102) {
		    Vector menuCmdVector = MenuDataBuilder.buildMenu("menu.navigation_page");
		    Vector navCmdVector = MenuDataBuilder.buildMenu("menu.navigation_menu");
            if (menuCmdVector == null) {
                x.setProperty("menuId", "menu.navigation_page");
            } else {
                removeHiddenMenuItems(menuCmdVector);
                x.setObject("menuDefs", menuCmdVector);
            }
		    if (navCmdVector == null) {
		        x.setProperty("cmdId", "menu.navigation_menu");
		    } else {
		        removeHiddenMenuItems(navCmdVector);
		        x.setObject("cmdDefs", navCmdVector);
		    }
		}
		else {
		    Vector menuCmdVector = MenuDataBuilder.buildMenu("menu.navigation_turns_only");
		    if (menuCmdVector == null) {
		        x.setProperty("menuId", "menu.navigation_turns_only");
		    } else {
		        removeHiddenMenuItems(menuCmdVector);
		        x.setObject("menuDefs", menuCmdVector);
		    }
		}
		
		x.setProperty("pageTitleClass", "com.garmin.obn.client.navapp.InitialMenuBanner");
		x.setProperty("selectedIndex", "1");
		x.setProperty("topIndex", "0");
		
		return x;
	}

	/**
	 * Acts only when sound flag 0x40 is set, and removes just the first matching entry; the break
	 * also stops the loop right after the removal shifts the remaining elements.
	 */
	private static void removeHiddenMenuItems(Vector menuCmdVector) {
		
		if (0 != (SoundSettings.getFlags() & 0x40)) {
			int sz = menuCmdVector.size();
			for (int x = 0; x < sz; x++) {
				Hashtable ht = (Hashtable) menuCmdVector.elementAt(x);
				// drop the entry with textId 369
				Object value = ht.get("textId");
				if (value.equals(new Integer(369))) {
					menuCmdVector.removeElementAt(x);
					break;
				}
			}
		}
	}

	/**
	 * Applies only to a standalone screen entering itself, and only when the startup mode is 1.
	 */
	public final void onEnter(ListScreen nextScreen) {
	    if ( standalone && nextScreen instanceof TurnsScreen && nextScreen == this) {
	        Integer startupMode;
	        startupMode = AppConfig.getInteger(StartupKeys.startupModeKey);
	        if (startupMode.intValue() == 1) {
	            PhoneDevice.getInstance();
	        }
	    }
	}

	/**
	 * Runs only when the screen passed in is this one. It repeats the standalone startup-mode
	 * check and then drops the ScreenManager listener registered in the constructor.
	 */
	public final void onExit(ListScreen nextScreen) {
	    if ( (nextScreen instanceof TurnsScreen) && nextScreen == this) {
	        Integer startupMode;
	        if (standalone) {
	            startupMode = AppConfig.getInteger(StartupKeys.startupModeKey);
	            if (startupMode.intValue() == 1) {
	                PhoneDevice.getInstance();
	            }
	        }
	        // eliminate myself as a listener
	        ScreenManager.removeListener((ScreenListener)this);
	    }
	}		
	
	/**
	 * True for screens under 230 px tall, which selects the smaller sprite sheet and a system font
	 * for the turn label.
	 */
	private static boolean deactivate() {
		if(ScreenManager.getScreenHeight() < 230)
		{
			return true;
		}
		
		return false;
	}

}
