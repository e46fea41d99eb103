package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.menu.CdpProvider;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.menu.SpriteFrame;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.gfx.MidpSprite;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import java.util.Hashtable;

/**
 * The display screen that allows a user to change a particular setting.
 * 
 */
public final class SettingChoiceScreen extends ContainerPanel 
        implements ItemSource{

    /** Definition of the property being changed. */
    private AppPropertyDef property;

    /** The list of values from which to choose. */
    private ScrollList choiceList;

    /** Delayed setting values, may be null. */
    private Hashtable pendingSettings;
    
    /** Soft key command that selects the current row. */
    private MenuItem activeState = Page.OK_COMMAND;

    /**
     * Constructor.
     * 
     * @param property the property
     * @param pendingSettings the pending settings
     */
    public SettingChoiceScreen(final AppPropertyDef property, final Hashtable pendingSettings) {

        this.property = property;
        // May be null; the lookups below must accept a null table.
        this.pendingSettings = pendingSettings;

        // Add the label for the settings group containing this property
        overlay = new LabelItem(property.getLabel());

        // The list is created here at full screen size; later layouts only move it.
        layoutList(PageManager.getScreenWidth(),
                PageManager.getScreenHeight());

        addListener(Page.BACK_COMMAND);

        // The extra soft key exists only on three-softkey devices; elsewhere activeState stays the
        // OK command.
        if (SystemPageFeatures.hasThreeSoftkeys()) {
            if (this.property.isFixed()) {
                activeState = Page.CHANGE_COMMAND;    
            } else {
                activeState = Page.SELECT_COMMAND;
            }            
            addListener(activeState);
        }
    }

    /**
     * Paint the contents.
     * 
     * @param gr
     *            the graphics context
     */
    protected final void paint(final MidpGfx gr) {
        // The label is rebuilt on every paint so it follows the current language.
        overlay = new LabelItem(property.getLabel());
        overlay.paint(gr, null);
        paintComponents(gr);
    }

    /**
     * An event handler to be invoked on resize.
     * 
     * @param width
     *            the new width
     * @param height
     *            the new height
     */
    public final void onResize(final int width, final int height) {
        layoutList(width, height);
    }

    /**
     * Lay out the scroll list.
     * 
     * @param width
     *            the width
     * @param height
     *            the height
     */
    private void layoutList(final int width, final int height) {

        // Ask for one line per slot
        int slotHeight = (int) (PageDrawing.getScreenUnitWidth() *
                PageDrawing.singleLineScale);

        int lineY = 0;
        int listHeight = height;

        if (overlay != null) {
            // The list starts below the group label and takes the remaining height.
            lineY = overlay.getHeight();
            listHeight = height - lineY;
        }

        // Integer division drops leftover pixels, e.g. 300 pixels with 40-pixel slots gives 7
        // rows.
        int itemsPerPage = listHeight / slotHeight;

        // On resize only the bounds change; the selection and the added component are kept.
        if (choiceList != null) {
            choiceList.setBounds(0, lineY, width, listHeight,
                    itemsPerPage, 1);
        } else {

            choiceList = new ScrollList(0, lineY, width, listHeight,
                    itemsPerPage, 1, this);

            // Initialize the current selection
            int selected = 0;

            // Only single-choice properties preselect the row holding the stored value;
            // multi-choice lists, and values not in the list, start at row 0.
            if (this.property.isEditable()) {

                String settingName = this.property.getSettingName();
                Integer i = SettingsScreen.lookupSettingValue(this.pendingSettings,
                        settingName);

                if (i != null) {
                    int[] values = this.property.getValues();
                    for (int index = 0; index < values.length; index++) {
                        if (values[index] == i.intValue()) {
                            selected = index;
                            break;
                        }
                    }
                }
            }

            choiceList.setSelectedIndex(selected);

            addComponent(choiceList);
        }
    }

    /**
     * Event handler.
     * 
     * @param event
     *            Menu item (command) that occurred.
     */
    protected final void dispatchEvent(final MenuItem event) {

        // the active soft key selects the current row, other events go to the listener
        if (event == activeState) {
            // The active soft key acts as choosing the row; the returned page is not used.
            getCommand(choiceList);
        } else {
            if (listener != null) {
                listener.onItemSelected(event);
            }
        }
    }

    /**
     * Get the command.
     *
     * @param source the event source
     * @return the command
     */
    public final Page getCommand(final Component source) {

        int index = choiceList.getSelectedIndex();
        boolean settingsChanged = true;
        String[] keys = property.getDisplayKeys();
        // Choosing this entry changes nothing while the GPS signal is present; getLabel restyles
        // the same row under the same condition.
        if (keys[index] == "TXT_VEHICLE_PEDESTRIAN") {
        	Nav nav = Nav.getInstance();
        	if (!nav.isGpsSignalLost()) {
        		settingsChanged = false; 
        	}
        }

        if (settingsChanged) {
	        String settingName = property.getSettingName();
	        
	        if (property.isEditable()) {
	            // Single choice stores the value of the chosen row.
	            int value = property.getValueAt(index);
	            saveValue(settingName, value);
	        } else if (property.isFixed()) {
	            final int settingValue = property.getValueAt(index);
	            Integer value = SettingsScreen.lookupSettingValue(
	                    this.pendingSettings, settingName);
	            int currentValue;
	            // A missing stored value counts as no bits set.
	            if (value == null)
	                currentValue = 0;
	            else
	                currentValue = value.intValue();
	            
	            // reverse the bit (index)
	            int newValue;
	            // Multi-choice toggles the row's bits, e.g. with mask 5 a row value of 4 gives 1
	            // and a row value of 2 gives 7.
	            if ((currentValue & settingValue) == 0)
	                newValue = currentValue | settingValue;
	            else
	                newValue = currentValue & (~settingValue);
	            
	            saveValue(settingName, newValue);
	        }
	        // The screen is refreshed only after a change was saved.
	        refreshScreen();
        }

        return null;
    }

    /**
     * Get display text for a row.
     *
     * @param index the row index
     * @return the display text
     */
    public final Object getItem(final int index) {
        return property.getDisplayText(index);
    }

    /**
     * Get the view for a row.
     *
     * @param source the source scroll list
     * @param index the row index
     * @param width the horizontal size available
     * @param height the vertical size available
     * @return the view
     */
    public final Object createView(final ScrollList source, final int index,
            final int width, final int height) {

        // Get the currently selected row index
        boolean useTransparency = ThemePalette.isPaletteActive();
        int selected = source.getSelectedIndex();
        boolean isSelected = (selected == index);

        SpriteFrame spriteFrame = null;

        // Single-choice for editable properties
        if (property.isEditable()) {
            // Single choice: one row is marked when its value equals the stored value; frames 0
            // and 1 are used for the focused row or an active palette.
            MidpSprite radioSprite = CdpProvider.getImage(1013);

            // Check if the row matches the setting
            boolean isMatch = false;
            String settingName = property.getSettingName();
            Integer value = SettingsScreen.lookupSettingValue(pendingSettings, settingName);

            if (value != null) {
                int currentValue = value.intValue();
                int[] values = property.getValues();
                // Rows beyond the values array are never marked, and no row is marked when nothing
                // is stored.
                if ((index >= 0) && (index < values.length)) {
                    isMatch = (values[index] == currentValue);
                }
            }

            if (isMatch) {
                spriteFrame = new SpriteFrame(radioSprite, ((useTransparency || isSelected) ? 0 : 2));
            } else {
                spriteFrame = new SpriteFrame(radioSprite, ((useTransparency || isSelected) ? 1 : 3));
            }
        } else if (property.isFixed()) { // Multi-choice (check boxes)
            // Multi-choice uses its own sprite with the same frame rule.
            MidpSprite checkboxSprite = CdpProvider.getImage(1014);

            boolean isMatch = false;
            String settingName = property.getSettingName();
            Integer value = SettingsScreen.lookupSettingValue(pendingSettings, settingName);

            if (value != null) {
                int combinedValue = value.intValue();
                int[] values = property.getValues();
                if ((index >= 0) && (index < values.length)) {
                    // A row is checked when any of its bits is set in the stored mask.
                    isMatch = (((values[index] & combinedValue) != 0));
                }
            }

            if (isMatch) {
                spriteFrame = new SpriteFrame(checkboxSprite, ((useTransparency || isSelected) ? 0 : 2));
            } else {
                spriteFrame = new SpriteFrame(checkboxSprite, ((useTransparency || isSelected) ? 1 : 3));
            }
        }

        return spriteFrame;
    }

    /**
     * Get the label for a row, as a string.
     *
     * @param index the row index
     * @param response the response target
     * @return the label for the row
     */
    public final String getLabel(final int index, final IntTriple response) {
        String label = ""; //$NON-NLS-1$
        // Out-of-range indices get an empty label and leave the response target untouched.
        if ((index >= 0) && (index < property.getValueCount())) {
            label = property.getDisplayText(index);
            
            String[] keys = property.getDisplayKeys();
            if (keys[index] == "TXT_VEHICLE_PEDESTRIAN") {
            	Nav nav = Nav.getInstance();
            	if (!nav.isGpsSignalLost()) {
            		 response.setZ(ThemePalette.colorAt(11));
                     response.setX(2);	
            	}
            }
        }
        return label;
    }

    /**
     * Get the number of rows in the list.
     *
     * @param source the source scroll list
     * @return the row count
     */
    public final int getRowCount(final ScrollList source) {
        int itemCount = property.getValueCount();
        return itemCount;
    }

    /**
     * Save a value.
     * 
     * @param settingName the name of the setting
     * @param option the value to save
     */
    private void saveValue(final String settingName, final int option) {
        // Values are stored as decimal strings.
        String valueString = Integer.toString(option);

        // Read-only properties write into the pending table when one was given; otherwise the
        // value goes straight to the system property.
        if (property.isReadOnly() && pendingSettings != null) {
            pendingSettings.put(settingName, valueString);
        } else {
            SystemProperties.setValue(settingName, valueString);
        }
    }
}
