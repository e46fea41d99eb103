/*
 * Shows one place's details above a three-row scrolling action menu and turns the chosen row into
 * a command. The constructor builds the detail text and the menu rows, then creates the list last.
 * Menu rows come from MenuDataBuilder, with more rows added for saved places, the simulated
 * position source and phone calls, and the constructor also records the place as recent. paint
 * draws the detail text in the area above that list and fits the font to the space. The screen
 * also listens to the place record, so onResult rebuilds the text after the record changes;
 * forwardEvent and resolve create the selected row's command class by name and dispatch it with
 * the place and the row's arguments.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.pvt.PvtKeys;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.FlagSet;
import unnamed.FontUtil;
import unnamed.Graphics2;
import unnamed.Listener;
import unnamed.MenuDataBuilder;
import unnamed.PhoneDevice;
import unnamed.PhoneServiceFactory;
import unnamed.PlaceRecord;
import unnamed.Resources;
import unnamed.SettingKeys;
import unnamed.SysPageSettings;
import unnamed.TextMetrics;
import unnamed.TextWrapper;

public class LocationActionMenu extends ListScreen implements ItemSource, Listener {

    /**
     * The place shown; the constructor registers this screen as its listener, and resolve passes
     * it to each created command as "locInfo".
     */
    protected PlaceRecord location = null;
    /**
     * Detail text from buildDetailLines; paint draws the first entry in the header font and the
     * rest in the font it fits to the remaining space.
     */
    protected Vector detailLines = null;
    /**
     * When true, paint ends the last line that fits with a right-aligned "More" marker if detail
     * lines remain; nothing in this class sets it to true.
     */
    protected boolean truncateWithMore = false;

    /**
     * The back command is always observed; alternateAction is the event that forwardEvent treats
     * as "run the highlighted row".
     */
    private FlagSet defaultAction = BaseCommand.backCommand;
    private FlagSet alternateAction = BaseCommand.okCommand;
    /**
     * Set only when the place has a phone number; handleKey dispatches it directly, and it is
     * observed as a command where command support exists.
     */
    private BaseCommand callCommand = null;

    /**
     * Menu rows as Hashtables in display order; the ScrollList reads them through getItemText and
     * getItemType, and resolve indexes them with the selected row.
     */
    private Vector menuItems = null;
    private ScrollList menuList = null;

    /**
     * Set by addMenuScrollItem and read by paint, so paint relies on the list having been set up
     * first.
     */
    private int panelHeight;
    private int lineHeight;

    private static final int TEXT_MARGIN = MenuDrawing.getMarginWidth();
    private static final int LINE_SPACING = MenuDrawing.getBorderWidth();
    private static final int SIDE_MARGIN = MenuDrawing.getItemBlockSize();
    /**
     * Computed once from the screen width minus a side margin on each side, and shared by all
     * instances.
     */
    private static int textWidth = ScreenManager.getScreenWidth() - (SIDE_MARGIN << 1);

    public LocationActionMenu(PlaceRecord l) {
        this(l, LocationUiConstants.locationDetailMenuKey);
    }

    /**
     * menuKey chooses which menu rows are built; the title is always the location detail key.
     */
    public LocationActionMenu(PlaceRecord l, String menuKey) {
        super();

        location = l;

        // The detail text is built before registering as a listener, so onResult always has lines
        // to replace.
        detailLines = buildDetailLines(location);
        l.addListener(this);

        setTitle(LocationUiConstants.locationDetailMenuKey);

        // When the OK key is not dedicated, the OK command is observed as well. With a dedicated
        // OK key the select command is observed instead, but only on three-softkey layouts;
        // otherwise no alternate action is observed.
        addObserver(defaultAction);
        if (!SysPageSettings.isDedicatedOkKey()) {
            addObserver(alternateAction);
        } else if(SysPageSettings.isThreeSoftkeys()) {
            alternateAction = BaseCommand.selectCommand;
            addObserver(alternateAction);
        }
        
        Vector menu = MenuDataBuilder.buildMenu(menuKey);
        int count = menu.size();
        // The built rows are copied into a vector created here, and all later insertions go into
        // that copy.
        menuItems = new Vector(count);
        for (int i = 0; i < count; i++) {
            menuItems.addElement(menu.elementAt(i));
        }

        // The "More info" row goes to the top, but addMoreInfoItem adds it only when the
        // supplemental "text" entry is a non-empty Vector.
        if (location.getSupplementalProps() != null) {
            addMoreInfoItem();
        }
        String start = Resources.translate("TXT_START_NAVIGATING");
        String viewMap = Resources.translate("TXT_VIEW_MAP");
        
        String save = Resources.translate("TXT_SAVE");

        // index stays 0 when no row's text equals the translated save text, so the rename and
        // remove rows then go to the top.
        int index = 0;
        String source = location.getLocationSource();
        if (PlaceRecord.KIND_FAVORITES.equals(source) ||
            PlaceRecord.KIND_PORTAL.equals(source)) {
            // saved locations get 'rename' and 'remove' items at the
            // position of the 'save' menu item, or at the top if there is none
            
            Hashtable item = null;
            
            int visItemCount = menuItems.size();
            for(int i = 0; i < visItemCount; i++) {
                item = (Hashtable) menuItems.elementAt(i);
                Integer textId = (Integer) item.get("textId");
                String str =  null;
                if(textId != null) {
                    str = Resources.getString(textId.intValue());
                }                           
                // Rows are matched by translated text, so a row is found only when its string
                // resource equals Resources.translate("TXT_SAVE") exactly.
                if (save.equals(str) ) {
                    index = i;
                    break;
                }
            }         
           
            try {
                // Class.forName checks that the command class can be loaded; if it can't, the
                // rename row is left out and the remove row is still tried.
                Class.forName(LocationUiConstants.saveLocationCommandName);
                Hashtable argMap = new Hashtable();
                argMap.put("saveAction", "update");
                argMap.put("locInfo", location);
                item = MenuDataBuilder.createItem("TXT_RENAME", null, null,
                                                  LocationUiConstants.saveLocationCommandName, argMap);
                menuItems.insertElementAt(item, index);
            } catch (ClassNotFoundException e) {
                // no item when the command class is missing
            }

            try {
                Class.forName(LocationUiConstants.removeLocationCommandName);
            	Hashtable argMap = new Hashtable();
            	argMap.put("saveAction", "remove");
            	argMap.put("locInfo", location);
                
                item = MenuDataBuilder.createItem("TXT_REMOVE", null, null,
                                                  LocationUiConstants.removeLocationCommandName, null);
                // The remove row is inserted at the same index after the rename row, so it lands
                // above it: with save at row 2, the order becomes remove 2, rename 3, save 4.
                menuItems.insertElementAt(item, index);
            } catch (ClassNotFoundException e) {
                // no item when the command class is missing
            }
        }

        String sysPVT = AppConfig.getProperty(PvtKeys.preferredImplKey);
        // Only an exact match on the configured position implementation class name adds the
        // set-location row.
        if (sysPVT.equals("com.garmin.obn.client.pvt.simulation.Pvt") ) {
            // insert 'set as location' after 'start navigating'
            // when the simulated PVT is in use
            index = -1;
            int visItemCount = menuItems.size();
            for(int i = 0; i < visItemCount; i++) {
              Hashtable item = (Hashtable) menuItems.elementAt(i);
              Integer textId = (Integer) item.get("textId");
              String str =  null;
              if(textId != null) {
                  str = Resources.getString(textId.intValue());
              }
              if (start.equals(str)) {
                index = i + 1;
                break;
              }
            }
            if (index != -1) {
                Hashtable argMap = new Hashtable();
                argMap.put("locInfo", location);
    
                Hashtable item = MenuDataBuilder.createItem("TXT_SET_LOCATION", null, null,
                                                            LocationUiConstants.setLocationCommandName, argMap);
                menuItems.insertElementAt(item, index);
            }

        }

        if (location.getPhone().length() > 0) {
            callCommand = PhoneServiceFactory.createService(location.getPhone());
            // With command support, the call becomes an observed command. Otherwise a row reading
            // "Call" plus the formatted number is appended at the end, and it carries the raw
            // number under PHONE_NUMBER_KEY for the phone service class.
            if (SysPageSettings.isCommandSupport()) {
                if (callCommand != null) {
                    addObserver(callCommand);
                }
            } else {
                PhoneDevice.getInstance();
                {
                    Hashtable argMap = new Hashtable();
                    argMap.put(PhoneServiceFactory.PHONE_NUMBER_KEY, location.getPhone());
                    StringBuffer text = new StringBuffer(Resources.translate("TXT_CALL"));
                    text.append(" ");
                    text.append(location.getFormattedPhone());
                    Hashtable item = MenuDataBuilder.createItem(null, text.toString(), null,
                                                                PhoneServiceFactory.getServiceClassName(), argMap);
                    menuItems.addElement(item);
                }
            }
        }

        // The place is added to the recent list unless it is the current or a user-selected
        // position. Any Throwable is only logged, so a failure here never stops the screen from
        // opening.
        if (!PlaceRecord.KIND_CURRENT.equals(source) && !PlaceRecord.KIND_USER_SELECTED.equals(source)) {
            try {
                FavoritesStore.addRecent(location);
            } catch (Throwable e) {
                Logger.getInstance().info("Error adding to recents:");
                Logger.getInstance().info(e.getClass() + ":" + e.getMessage());
            }
        }
        
        // set up scrolling menu
        addMenuScrollItem();
    }
    
    /**
     * Places the list across the full width at the bottom of the screen, three lines high. For
     * example, a line height of 20 on a 240-pixel screen puts it at y 180 with height 60. Any
     * earlier list is removed first so that repeated calls don't stack lists, and lineHeight and
     * panelHeight are stored here for paint.
     */
    private void addMenuScrollItem() {
    	// place the menu list at the bottom of the screen
        int screenWidth = ScreenManager.getScreenWidth();
        int screenHeight = ScreenManager.getScreenHeight();
        final int VISIBLE_ITEMS = 3;
        final int ROWS_PER_ITEM = 1;
        
        if (menuList != null) {
            removeItem(menuList);
        }
        lineHeight = MenuDrawing.getLineHeight();
        panelHeight = lineHeight * 3;
        menuList = new ScrollList(0, screenHeight - panelHeight, screenWidth, panelHeight, VISIBLE_ITEMS, ROWS_PER_ITEM, this);
        addItem(menuList);
    }
    
    /**
     * Adds a "More info" row at position 0 only when the supplemental "text" entry is a non-empty
     * Vector, passing the place as "locInfo"; protected so subclasses can call it.
     */
    protected void addMoreInfoItem() {
        Vector sp = (Vector) location.getSupplementalProps().get("text");
        
        if (sp != null) {
            int spSize = sp.size();
            
            if (spSize > 0) {
                Hashtable argMap = new Hashtable();
                argMap.put("locInfo", location);
                
                Hashtable item;
                item = MenuDataBuilder.createItem("TXT_MORE_INFO", null, null, 
                                LocationUiConstants.textPropertyMenuCommandName, argMap);
                menuItems.insertElementAt(item, 0);
            }
        }
    }

    /**
     * Key code 7 dispatches the call command and returns 2. If there is no call command, it
     * returns 1 without passing the key to the base class. Every other key goes to
     * ListScreen.handleKey.
     */
    public final int handleKey(int keyCode) {
        int retVal = 1;
        if (keyCode == 7) {
            // immediately call the number
            if (callCommand != null) {
                retVal = 2;
                ScreenManager.getNavigator().dispatch(callCommand);
            }
        } else {
            retVal = super.handleKey(keyCode);
        }
        return retVal;
    }
    
    /**
     * Fills the area above the menu panel, draws the detail lines and the optional note, and
     * finally the list rows over the panel.
     */
    public final void paint(Graphics2 g) {
        
    	int bXoffset = 0; // horizontal box offset
    	int bYoffset = 0; // vertical box offset
        
        // calculate the text 'padding'
        int PAD = TEXT_MARGIN + (lineHeight / 10);
        
        // The header font is picked for the line height minus padding on both sides; for example,
        // with lineHeight 20 and TEXT_MARGIN 2, PAD is 4 and the font height requested is 12.
        TextMetrics infoFont = ScreenManager.getFontForHeight(lineHeight - (PAD << 1), 1);
        
        // top of the menu panel
        int panelY = ScreenManager.getScreenHeight() - panelHeight;
        
        // add a small margin
        int gap = TEXT_MARGIN + LINE_SPACING;

        // Fills everything above panelY and draws a 2-pixel border line directly above the panel.
        if (102 == 102) {
        	// plain background with a border line above the menu
        	g.setColor(MenuColors.getThemeColor(18));
        	g.fillRect(   
        	bXoffset, 
        	bYoffset, 
        	ScreenManager.getScreenWidth(), 
        	panelY);
        	g.setColor(MenuColors.getThemeColor(38));
        	g.fillRect(   
              	bXoffset, 
              	(bYoffset - 2) + panelY, 
              	ScreenManager.getScreenWidth(), 
              	2);
        } else {
        	// draw the panel as a shadowed box
        	MenuDrawing.drawStyledBox(g, bXoffset, bYoffset, ScreenManager.getScreenWidth(), panelY, (byte) 1);
        	// then draw the inner box on top of part of the shadow
        	bXoffset += gap;
        	bYoffset += gap;
        	MenuDrawing.drawStyledBox(g, bXoffset, bYoffset, ScreenManager.getScreenWidth() - (gap << 1), panelY - (gap << 1), (byte) 2);
        }

        // ls, an eighth of the header font height, insets the text from the left and top and
        // narrows the usable width by twice its value.
        int ls = infoFont.getHeight() / 8; // use line spacing value
        int lMax = textWidth - (ls << 1); // max text width
        int x = bXoffset + (TEXT_MARGIN + ls);
        int y = bYoffset + (TEXT_MARGIN + ls);
        
        // start the text output
        Enumeration e = detailLines.elements();

        // The first entry (the display name, when one exists) is drawn in the header font, and
        // drawTextLines returns the y just below it.
        if (e.hasMoreElements()) {
            // first line of detailLines
            y = MenuDrawing.drawTextLines(g, (String) e.nextElement(),
                                          infoFont, lMax, x, y);
        }

        // vertical space left below the first line
        int remaining = panelY - y;

        // find the largest text size, up to the header's, at which all
        // remaining lines fit the width and the remaining height
        int fontSizes[] = new int[]{8, 0, 16};
        // The header's font size caps the index into fontSizes: a size of 16 allows indexes up to
        // 2, a size of 0 allows up to 1, and any other size allows only 0.
        int sizeLimit = 0;

        int tmpInt = infoFont.getSize();
        if (tmpInt == 16) {
            sizeLimit = 2;
        } else if (tmpInt == 0) {
            sizeLimit = 1;
        }

        int sizeIndex = 0;
        int endPos = detailLines.size() - 1;
        TextMetrics tmpFont;
        for (int i = 0; i <= sizeLimit; i++) {
            tmpFont = FontUtil.getFont(64, 0, fontSizes[i]);
            for (int j = 0; j < endPos
                    && tmpFont.stringWidth((String) detailLines.elementAt(j + 1)) <= lMax; j++) {
                if (j == endPos - 1 && endPos * tmpFont.getHeight() < remaining) {
                    sizeIndex = i;
                }
            }
        }

        tmpFont = FontUtil.getFont(64, 0, fontSizes[sizeIndex]);
        int lineHeight2 = tmpFont.getHeight();

        // iterate through detailLines elements
        String tempLine;
        boolean truncate = false;

        // Each remaining entry is wrapped to lMax and drawn piece by piece until a piece no longer
        // has room; then truncate stops both loops.
        while (e.hasMoreElements() && !truncate) {
            tempLine = (String) e.nextElement();
            // wrap lines longer than the max width
            Vector v = TextWrapper.wrapText(tempLine, tmpFont, lMax);
            int vSize = v.size();

            for (int i = 0; i < vSize && !truncate; i++) {
                tempLine = (String) v.elementAt(i);
                // A piece is drawn normally only if there is room for it and one more line above
                // panelY minus SIDE_MARGIN. For example, y 100 with line height 15, panelY 180 and
                // SIDE_MARGIN 10 gives 130 < 170, so it is drawn.
                if (y + (lineHeight2 << 1) < (panelY - SIDE_MARGIN)) {
                    y = MenuDrawing.drawTextLine(g, tempLine, tmpFont, x, y);
                } else {
					if (truncateWithMore) {
						// The marker depends on whether further detail entries remain, not on
						// further wrapped pieces of the current entry.
						if (e.hasMoreElements()) {
							StringBuffer newText = new StringBuffer(tempLine);
							// show 'More' in the same face and size
							TextMetrics altTmpFont = FontUtil.getFont(
										tmpFont.getFace(),
										2, 
										tmpFont.getSize());
							StringBuffer moreIndicator = new StringBuffer(" (");
							moreIndicator.append(Resources.translate("TXT_MORE")) .append(')');
                            int moreWidth = altTmpFont.stringWidth(moreIndicator.toString());
                            // chop off enough so that the string fits when
                            // a 'More' indicator is appended
                            boolean textFits = false;
                            // The loop strips trailing spaces, then tests whether the text plus
                            // the marker fits; if not, it drops the last word and repeats. For
                            // example, "12 Main Street" becomes "12 Main " and then "12 Main". An
                            // empty result also ends the loop.
                            while(!textFits) {
                                if(newText.length() > 0) {
                                    while(newText.length() > 0 &&
                                          newText.charAt(newText.length()-1) == ' ') {
                                        // chop off trailing spaces first
                                        newText.deleteCharAt(newText.length()-1);                                        
                                    }
                                    if((tmpFont.stringWidth(newText.toString()) + moreWidth) <= lMax) {
                                        textFits = true;
                                        break;
                                    }
                                    while(newText.length() > 0 &&
                                          newText.charAt(newText.length()-1) != ' ') {
                                        newText.deleteCharAt(newText.length()-1);
                                    }
                                } else {
                                    textFits = true;
                                }
                            }
							// the 'More' indicator is right aligned on the same line
							MenuDrawing.drawTextLine(g, newText.toString(), tmpFont, x, y);
							MenuDrawing.drawTextLine(g, moreIndicator.toString(), altTmpFont, x + lMax - moreWidth, y);
							
						} else {
							MenuDrawing.drawTextLine(g, tempLine, tmpFont, x, y);
						}
					} else {
						MenuDrawing.drawTextLine(g, tempLine, tmpFont, x, y);
					}
                    // This piece was the last one drawn, whether or not a marker was added, so
                    // drawing stops here.
                    truncate = true;
                }
            }
        }

        // show the notes unless the setting is off (default is on)
        String notesSetting = AppConfig.getPropertyOrDefault("Notes-On-Location-Detail", "true");
        if (notesSetting.equalsIgnoreCase("true")) {
        	// did the record come back with notes?
        	if (location.getNote()!= null && location.getNote().length()> 0) {
        		TextMetrics lf = FontUtil.getFont(64, 0, 8);
        		String sysNote = location.getNote();
                // The note is right-aligned to the text inset and placed one font height above the
                // inset from the panel top, so it sits just above the menu.
                int offset = ScreenManager.getScreenWidth()- (TEXT_MARGIN + ls) -lf.stringWidth(sysNote);
                y = panelY - ( TEXT_MARGIN + ls ) - lf.getHeight();
                
                MenuDrawing.drawTextLine(g, sysNote, lf, offset, y);
        	}
        }
        // The list rows are painted last, over the panel area reserved at the bottom.
        paintItems(g);
    }

    /**
     * The list is shown and hidden together with the screen.
     */
    public final void showItems() {
    	menuList.show();
    }

    protected final void releaseItems() {
    	menuList.hide();
    }

    /**
     * The alternate action runs the highlighted row; every other event goes to the model when one
     * is set.
     */
    public final void forwardEvent(FlagSet event) {
        if (event == alternateAction) {
            resolve((Widget) menuList);
        } else {
            if (model != null) {
                model.dispatch(event);
            }
        }
    }

    /**
     * Creates the selected row's command class by name and sets the place as "locInfo", then
     * copies the row's arguments, so a row's own "locInfo" argument replaces the place. The
     * command goes to the model only when createCommand returns one and a model is set; the return
     * value is always null.
     */
    public final BaseCommand resolve(Widget widget) {
        // resolve the command of the selected menu item
        int index = menuList.getSelectedIndex();
        Hashtable item = (Hashtable) menuItems.elementAt(index);
        String className = (String) item.get(MenuDataBuilder.classKey);
        BaseCommand command = BaseCommand.createCommand(className);
        if (command != null) {
            command.setObject("locInfo", location);

            Hashtable args = (Hashtable) item.get(MenuDataBuilder.argumentsKey);
            if (args != null && args.size() > 0) {
                Enumeration keys = args.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    command.setObject(key, args.get(key));
                }
            }
            if (model != null) {
                model.dispatch(command);
            }
        }
        return null;

    }

    /**
     * answer item specific data if any.
     * <code>index</code> references the index in the data model.
     *
     * @param list  the list demanding the data
     * @param index data model index
     * @return data Object or null if no item specific data
     */
    public final Object getItemData(ScrollList list, int index) {
        return null;
    }

    /**
     * answer display text for all displayed items.
     * <code>index</code> references the index in the data model.
     *
     * @param list  the list demanding the data
     * @param index data model index
     * @param out   font settings of the item
     * @return text to display
     */
    public final String getItemText(ScrollList list, int index, IntTriple out) {
        // A row's string resource id takes precedence over its literal "text" entry, which the
        // phone call row uses.
        Hashtable item = (Hashtable) menuItems.elementAt(index);
        Integer textId = (Integer) item.get("textId");
        String retVal = null;
        if(textId != null) {
            retVal = Resources.getString(textId.intValue());
        } else {
            retVal = (String) item.get("text");
        }
        return retVal;
    }

    /**
     * answer the number of items in the menu.
     *
     * @param list the list demanding the item count
     * @return number of menu items
     */
    public final int getItemType(ScrollList list) {
        // Returns the row count that the ScrollList uses to size itself.
        return menuItems.size();
    }

    /**
     * Fires after the listened place changes; only the text is rebuilt here, and it appears on the
     * next paint.
     */
    public final void onResult(Object result) {
        // the location may have been updated, so rebuild the detail lines
        detailLines = buildDetailLines(location);
    }

    public final void onError(Object errStream) {
    }

    /**
     * Build text lines of locationDetail detail
     *
     * @param loc the locationDetail
     * @return Vector of text Strings describing the locationDetail
     */
    protected Vector buildDetailLines(PlaceRecord loc) {
        Vector details = new Vector();
        String locName = loc.getDisplayName();

        if (locName.length() > 0) {
            addTrimmedLine(details, locName);
            addTrimmedLine(details, loc.getStreet());
            addTrimmedLine(details, loc.getAddressLabel());
            int mapSet = AppConfig.getInteger(SettingKeys.mapSetKey).intValue();
            boolean showAltAddress = mapSet == 1;
            if (showAltAddress) {
                // fill in alternate address
                addTrimmedLine(details, loc.getAddressAlt());
            }
            addTrimmedLine(details, loc.getFormattedPhone());
        } else {
            StringBuffer sb = new StringBuffer(loc.getStreet());
            sb.append('\n');
            sb.append(loc.getAddressLabel());
            // Trimming the joined text means that an empty street or label leaves no blank first
            // or last line; for example, "" and "Paris" give "Paris".
            addTrimmedLine(details, sb.toString());
        }

        return details;
    }

    /**
     * Trims the line and appends it only if something is left, so empty fields never become blank
     * detail lines.
     */
    protected static void addTrimmedLine(Vector details, String line) {
        line = line.trim();
        if (!line.equals("")) {
            details.addElement(line);
        }
    }

    /**
     * Lets subclasses put a row above all rows added by the constructor; the list reads rows from
     * menuItems each time, so no rebuild is needed.
     */
    protected final void prependMenuItem(Hashtable item) {
        menuItems.insertElementAt(item, 0);
    }
}
