/*
 * Shows a place's text lines in a header area and a scrolling list of menu actions along the
 * bottom of the screen, acting as the item source for that list. A constructor builds the text
 * lines and assembles the action entries from a menu tag plus place-specific extras, then sizes
 * the list. paint draws the header above the list and leaves the list to the container. Picking a
 * row builds the page named in its entry, hands it the place and the entry's arguments, and passes
 * it to the panel listener. The two-argument constructor subscribes to the place so onSuccess can
 * rebuild the lines.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.device.DeviceManager;
import com.garmin.obn.client.favoritesui.FavoritesStore;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.sys.Logger;
import unnamed.MenuItemLoader;
import unnamed.PhoneCallCommand;
import unnamed.Place;
import unnamed.PlaceListener;
import unnamed.TextWrap;

/**
 * A {@link ContainerPanel} that displays location name and address information and allows the user
 * to choose from a list of possible actions.
 */
public final class LocationDetailForm extends ContainerPanel implements PlaceListener, ItemSource {

    private static int margin;
    private static int spacing;
    private static int border;
    private Place location;
    private Vector lines;
    private boolean dirty;
    /**
     * Softkey commands. initActions may replace rightKey with SELECT_COMMAND, and dispatchEvent
     * compares against whichever one is stored here.
     */
    private MenuItem leftKey;
    private MenuItem rightKey;
    /**
     * Phone call page; key 7 in resolveKey selects it when it is set.
     */
    private Page callCommand;
    /**
     * Menu item hashtables in display order; the scroll list's row index is used directly as an
     * index into this vector.
     */
    private Vector actions;
    private ScrollList list;
    /**
     * Width available for text: the screen width less the outer border on each side. It is static,
     * so onResize on any instance changes it for all. For example, a 240-pixel screen with a
     * border of 4 leaves 232.
     */
    private static int textWidth;
    /**
     * Row height and total list height in pixels, set by layoutList; paint also uses them to size
     * the header and its font.
     */
    private int listHeight;
    private int itemHeight;

    static {
        margin = PageDrawing.getFrameWidth();
        spacing = PageDrawing.getLineWidth();
        border = PageDrawing.getOuterWidth();
        textWidth = PageManager.getScreenWidth()-(border<<1);
    }

    public LocationDetailForm(Place loc) {
    
        this(loc, LocationCommandNames.locationDetailMenu);
    }

    public LocationDetailForm(Place loc, String actionsTag) {
        
        location = null;
        lines = null;
        dirty = false;
        leftKey = Page.BACK_COMMAND;
        rightKey = Page.OK_COMMAND;
        callCommand = null;
        actions = null;
        list = null;
        location = loc;
        // Lines are built before subscribing; after that, onSuccess rebuilds them whenever the
        // place reports an update.
        lines = buildLines(loc);
        loc.addListener(this);
        initActions(actionsTag);
        int screenWidth = PageManager.getScreenWidth();
        int screenHeight = PageManager.getScreenHeight();
        // At most three rows are requested, and zero when there are no actions. layoutList may
        // shrink this further.
        int visibleRows = Math.min(3, actions.size());
        layoutList(screenWidth, screenHeight, visibleRows);
    }

    /**
     * Uses the caller's text lines and does not subscribe to the place, so onSuccess never
     * replaces these lines.
     */
    public LocationDetailForm(Place loc, String actionsTag, Vector textLines) {
        
        location = null;
        lines = null;
        dirty = false;
        leftKey = Page.BACK_COMMAND;
        rightKey = Page.OK_COMMAND;
        callCommand = null;
        actions = null;
        list = null;
        location = loc;
        lines = textLines;
        initActions(actionsTag);
        int screenWidth = PageManager.getScreenWidth();
        int screenHeight = PageManager.getScreenHeight();
        int visibleRows = Math.min(3, actions.size());
        layoutList(screenWidth, screenHeight, visibleRows);
    }

    private void initActions(String actionsTag) {
        setTitle(LocationCommandNames.locationDetailMenu);
        // Without a dedicated OK key, the OK softkey is registered. With one, a SELECT softkey is
        // registered only on three-softkey devices; otherwise the right key stays OK_COMMAND and
        // is not registered.
        addListener(leftKey);
        if (!SystemPageFeatures.hasDedicatedOkKey()) addListener(rightKey); else
        if (SystemPageFeatures.hasThreeSoftkeys()) {
            rightKey = Page.SELECT_COMMAND;
            addListener(rightKey);
        }
        Vector actionsSpec = MenuItemLoader.buildMenuItems(actionsTag);
        int count = actionsSpec.size();
        // Entries are copied into a new vector, so the insertions below do not change the vector
        // that MenuItemLoader returned.
        actions = new Vector(count);
        for (int i = 0; i < count; i++) actions.addElement(actionsSpec.elementAt(i));
        if (location.getSupplementalProps() != null) {

        // A non-empty "text" vector in the supplemental properties puts a More Info entry at the
        // top, carrying the place under "locInfo".
        Vector text = (Vector)location.getSupplementalProps().get("text");
        if (text != null && (count = text.size()) > 0) {
        Hashtable params = new Hashtable();
        params.put("locInfo", location);
        Hashtable moreInfo = MenuItemLoader
                .createItemTable("TXT_MORE_INFO", null, null, LocationCommandNames.textPropertyMenuCommand, params);
        actions.insertElementAt(moreInfo, 0);

        } }
        String SAVE = Resources.translate("TXT_SAVE");
        String src = location.getLocationSource();
        // Favorites and portal places get Rename and Remove entries. They go just before the first
        // entry whose translated text equals the translated Save label, or at the top if none
        // matches. Both are inserted at the same position, so Remove ends up first: [Go, Save]
        // becomes [Go, Remove, Rename, Save].
        if (Place.FAVORITES.equals(src) || Place.PORTAL.equals(src)) {
        count = actions.size();
        int pos = 0;
        for (int i = 0; i < count; i++) {
        Hashtable item = (Hashtable)actions.elementAt(i);
        String text = (String)item.get(MenuItemLoader.textIdString);
        String value = text != null ? Resources.translate(text) : null;
        if (SAVE.equals(value)) {
        pos = i;
        break;
        } }

        try {
        // Class.forName checks that the command class exists; if it does not, the entry is left
        // out without any message.
        Class.forName(LocationCommandNames.saveLocationCommand);
        Hashtable params = new Hashtable();
        params.put("saveAction", "update");
        params.put("locInfo", location);
        Hashtable renameItem = MenuItemLoader.createItemTable("TXT_RENAME", null, null, LocationCommandNames.saveLocationCommand, params);
        actions.insertElementAt(renameItem, pos);

        } catch (ClassNotFoundException e1) {
        }
        try {
        Class.forName(LocationCommandNames.removeLocationCommand);
        Hashtable params = new Hashtable();
        params.put("saveAction", "remove");
        params.put("locInfo", location);
        Hashtable removeItem = MenuItemLoader.createItemTable("TXT_REMOVE", null, null, LocationCommandNames.removeLocationCommand, null);
        actions.insertElementAt(removeItem, pos);
        } catch (ClassNotFoundException e1) {
        } }
        // A call option exists only for a non-empty number. With command support, the call page
        // becomes a softkey listener. Otherwise, if the device can place calls, a Call entry
        // showing the formatted number is appended after all other actions.
        String phoneNum = location.getPhone();
        if (phoneNum.length() > 0) {
        callCommand = PhoneCallCommand.createIfSupported(phoneNum);
        if (SystemPageFeatures.hasCommandSupport()) { if (callCommand != null) addListener(callCommand); } else
        if (DeviceManager.getInstance().supportsPhoneCalls()) {
        StringBuffer title = new StringBuffer();
        title.append(Resources.translate("TXT_CALL"));
        title.append(" ");
        title.append(location.getFormattedPhone());
        Object callItem = PhoneCallCommand.buildParams(location.getPhone(), title.toString());
        actions.addElement(callItem);
        } }
        // Current, user-selected and home places are not added to history; every other place is.
        // Any error there is only logged, so the form still opens.
        if (Place.CURRENT.equals(src) || Place.USER_SELECTED.equals(src) || Place.HOME.equals(src)) {
        } else {
        try {
        FavoritesStore.addToHistory(location);
        } catch (Throwable t) {
        Logger.getInstance().info("Error adding to recents:");
        Logger.getInstance().info((new StringBuffer()).append(t.getClass()).append(":").append(t.getMessage()).toString());
        } }
    }

    /**
     * Replaces any earlier list with one anchored to the bottom of the given height. Rows are
     * dropped one at a time until the list is no taller than half the screen height. For example,
     * an item height of 40 on a 200-pixel-high screen gives a limit of 100, so 3 rows (120) shrink
     * to 2 (80).
     */
    private void layoutList(int width, int height, int rows) {
        if (list != null) removeComponent(list);
        itemHeight = (int)((PageDrawing.getScreenUnitWidth()*PageDrawing.singleLineScale));
        listHeight = itemHeight*rows;
        int center = PageManager.getScreenHeight()>>1;
        for (; listHeight > center; listHeight = itemHeight * rows) rows--;
        list = new ScrollList(0, height-listHeight, width, listHeight, rows, 1, this);
        addComponent(list);
    }

    /**
     * Key 7 with a call page hands that page to the navigation app and returns 2. Key 7 without
     * one returns 1. Every other key goes to the superclass.
     */
    public final int resolveKey(int key) {
        int result = 1;
        switch (key) {
        default:
            result = super.resolveKey(key);
            break;

        // key 7 starts the phone call, if there is one
        case 7:
            if (callCommand != null) {
                result = 2;
                PageManager.getNavApp().onItemSelected(callCommand);
            }
            break;
        }
        return result;
    }

    public final int defaultKeyResult(int key) {
        return resolveKey(key);
    }

    /**
     * Rebuilds the list for the new size with three rows requested, then recomputes the shared
     * text width from the new width.
     */
    public final void onResize(int newWidth, int newHeight) {
        layoutList(newWidth, newHeight, 3);
        textWidth = newWidth-(border<<1);
    }

    public final void paint(MidpGfx g) {
        int frameEnd = 0;
        int unitWidth = 0;
        // The header font is requested at the row height less this inset on each side. For
        // example, an item height of 40 and a margin of 2 give an inset of 6 and a font request of
        // 28.
        int adjustMargin = margin+(itemHeight/10);
        GfxFont font = PageManager.getFont(itemHeight-(adjustMargin<<1), 1);
        // The header fills everything above the list.
        int frameHeight = PageManager.getScreenHeight()-listHeight;
        int x = margin+spacing;
        // the flat header style is always used; the framed style is kept below
        if (102 == 102) {
        g.setColor(ThemePalette.colorAt(18));
        g.fillRect(0, 0, PageManager.getScreenWidth(), frameHeight);
        g.setColor(ThemePalette.colorAt(33));
        g.drawLine(0, frameHeight-1, PageManager.getScreenWidth(), frameHeight-1);
        } else {
        frameEnd = 0+x;
        PageDrawing.drawFrameStyled(g, 0, 0, PageManager.getScreenWidth(), frameHeight, (byte)1);
        unitWidth = 0+x;
        PageDrawing.drawFrameStyled(g, unitWidth, frameEnd, PageManager.getScreenWidth()-(x<<1), frameHeight-(x<<1), (byte)2);
        }
        // In the flat style frameEnd and unitWidth stay 0, so text starts at margin plus an eighth
        // of the font height from the top-left corner. For example, a font height of 24 gives an
        // inset of 3 and a lineWidth of textWidth minus 6.
        int text_y = font.getHeight()/8;
        int lineWidth = textWidth-(text_y<<1);
        int curX = unitWidth+(margin+text_y);
        int curY = frameEnd+(margin+text_y);
        Enumeration e = lines.elements();
        // The first line, which is the name when buildLines found one, is drawn wrapped in the
        // header font, and curY moves below it.
        if (e.hasMoreElements())
        curY = PageDrawing.drawTextBlock(g, (String)e.nextElement(), font, lineWidth, curX, curY);
        Vector lines = this.lines;
        // Vertical space left in the header for the remaining lines.
        int linesHeight = frameHeight-curY;
        int availableWidth = lineWidth;
        GfxFont titleFont = font;
        int fontSize = titleFont.getSize();
        int fontTarget = 0;
        int minFit = 0;
        // fontTarget is the index in fontSizes that matches the header font's size: 16 gives 2, 0
        // gives 1 and anything else gives 0. The search below therefore stops at the header's own
        // size.
        if(fontSize == 16) fontTarget = 2; else
        if(fontSize == 0) fontTarget = 1;
        int fontSizes[] = {
        8, 0, 16
        };
        int maxLines = lines.size()-1;
        // pick the largest font size in which the remaining lines fit
        for (int fit = 0; fit <= fontTarget; fit++) {
        GfxFont testFont = FontFactory.getFont(64, 0, fontSizes[fit]);
        for (int i = 0; i < maxLines; i++) {
        if (testFont.stringWidth((String)lines.elementAt(i+1)) <= availableWidth) {
        // A size counts only if every line after the first fits the width and their total height
        // is under linesHeight. A later fitting pass overwrites minFit, so the last fitting index
        // wins, with 0 when none fits or there is at most one line.
        if (i == maxLines-1 && (maxLines*testFont.getHeight()) < linesHeight) minFit = fit;
        continue;
        }
        break;
        }

        }

        GfxFont smallFont = FontFactory.getFont(64, 0, fontSizes[minFit]);
        int fontHeight = smallFont.getHeight();
        boolean finished = false;
        // Remaining lines are wrapped to lineWidth in the chosen font and drawn one per row. Once
        // the next row would leave less than two font heights above the header's bottom border,
        // that row is still drawn and then drawing stops.
        for (; e.hasMoreElements() && !finished; finished = finished || !e.hasMoreElements())
        {
        String singleLine = (String)e.nextElement();
        Vector lineIter = TextWrap.wrapText(singleLine, smallFont, lineWidth);
        int count = lineIter.size();
        for (int j = 0; j < count && !finished; j++) {
        singleLine = (String)lineIter.elementAt(j);
        int remaining = curY+(fontHeight<<1);
        int maxY = (frameHeight-border);
        if (remaining < maxY) {
        curY = PageDrawing.drawTextLine(g, singleLine, smallFont, curX, curY);
        } else {
        curY = PageDrawing.drawTextLine(g, singleLine, smallFont, curX, curY);
        finished = true;
        } } }

        // The note is shown unless the Notes-On-Location-Detail property holds something other
        // than "true" (in any case). A non-empty note is right-aligned at the bottom of the header
        // with the same inset as the text.
        String showNotes = SystemProperties.getValueOrDefault("Notes-On-Location-Detail","true");
        if (showNotes.equalsIgnoreCase("true") && location.getNote() != null && location.getNote().length() > 0) {
        GfxFont noteFont = FontFactory.getFont(64, 0, 8);
        String note = location.getNote();
        int noteHeight = noteFont.getHeight();
        int notesLineX = PageManager.getScreenWidth()-(margin+text_y)-noteFont.stringWidth(note);
        int notesY = (frameHeight-(margin+text_y)-noteHeight);
        PageDrawing.drawTextLine(g, note, noteFont, notesLineX, notesY);
        }
        paintComponents(g);
    }

    public final void onHide() {
        list.onHide();
    }

    protected final void destroyComponents() {
        list.onShow();
    }

    /**
     * The right softkey runs the selected row through getCommand; any other command goes unchanged
     * to the panel listener, if one is set.
     */
    public final void dispatchEvent(MenuItem cmd) {
        if (cmd == rightKey) {
        getCommand(list); return;
        }
        if (listener != null) listener.onItemSelected(cmd);
    }

    public final Object getItem(int index) {
        return actions.elementAt(index);
    }

    public final Object createView(ScrollList slist, int index, int listX, int viewWidth) {
        return null;
    }

    /**
     * A non-empty text id is translated; otherwise the entry's literal text is used, and "???"
     * marks an entry that has neither.
     */
    public final String getLabel(int index, IntTriple details) {
        Hashtable entry = (Hashtable)actions.elementAt(index);
        String text = (String)entry.get(MenuItemLoader.textIdString);
        if (text != null && text.length() > 0) return Resources.translate(text);
        String label = (String)entry.get(MenuItemLoader.text);
        if (label == null) return "???"; else
        return label;
    }

    public final int getRowCount(ScrollList slist) {
        return actions.size();
    }

    /**
     * Builds the page named by the selected entry's class and sets "locInfo" to this place. The
     * entry's arguments are set after that, so an argument keyed "locInfo" is applied last. The
     * page reaches the app only through the panel listener; nothing happens if createPage returns
     * null, and the result is always null.
     */
    public final Page getCommand(Component view) {
        int index = list.getSelectedIndex();
        Hashtable entry = (Hashtable)actions.elementAt(index);
        String classname = (String)entry.get(MenuItemLoader.commandClass);
        Page cmd = Page.createPage(classname);
        if (cmd != null) {
        cmd.setObject("locInfo", location);
        Hashtable params = (Hashtable)entry.get(MenuItemLoader.commandArguments);
        if (params != null && params.size() > 0) {
        for (Enumeration keys = params.keys(); keys.hasMoreElements();) {
        String key = (String)keys.nextElement();
        Object val = params.get(key);
        cmd.setObject(key, val); } }
        if (listener != null) listener.onItemSelected(cmd);
        }

        return null;
    }

    /**
     * The argument is ignored; the lines are rebuilt from the stored place and the next paint
     * shows them.
     */
    public final void onSuccess(Object dirty) {
        lines = buildLines(location);
    }

    public final void onFailure(Object failed) {
    }

    /**
     * With a display name, the lines are name, address, street name, the number only when the map
     * set setting is 1, and the formatted phone. Without a name, address and street name are
     * joined by a newline into one line, which paint treats as the first line.
     */
    private Vector buildLines(Place location) {
        Vector lines = new Vector();
        String name = location.getDisplayName();
        if (name.length() > 0) {
        LocationDetailForm.addLine(lines, name);
        LocationDetailForm.addLine(lines, location.getAddress());
        LocationDetailForm.addLine(lines, location.getStreetName());
        int mapSet = SystemProperties.getIntegerValue(unnamed.SettingKeys.mapSet).intValue();
        boolean isUS = mapSet == 1;
        if (isUS) LocationDetailForm.addLine(lines, location.getNumber());
        LocationDetailForm.addLine(lines, location.getFormattedPhone());
        } else {
        StringBuffer line2 = new StringBuffer(location.getAddress());
        line2.append('\n').append(location.getStreetName());
        LocationDetailForm.addLine(lines, line2.toString());
        }
        return lines;
    }

    /**
     * Trimming before the check means a value of only whitespace adds no line.
     */
    private static void addLine(Vector lines, String text) {
        text = text.trim();
        if (!text.equals("")) lines.addElement(text);
    }

}
