/*
 * Stacks edit fields and list items vertically and paints them, highlighting the selected one. On
 * each paint it rebuilds the softkey commands that switch the focused edit field between its own
 * character set and digits-only. With three softkeys there are two fixed commands; otherwise a
 * single toggle names the constraint it would switch to. Activating an edit field moves the focus
 * to the next focusable component. When none is left, returnItem is reported. Devices without an
 * edit softkey get an OK button, which paint adds once no further focus exists. Layout is redone
 * on every add, remove and resize.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.device.DeviceManager;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.KeyCodes;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;
import com.garmin.obn.client.syspage.SystemPageHolder;

/**
 * Form panel of edit fields and list items that also manages softkey commands for switching the
 * focused field's input constraint. It listens to its own commands and passes the rest on to
 * outerListener.
 */
public final class ConstraintMenu extends ContainerPanel implements CommandResolver, SelectionListener {

    /**
     * Forces the constraint commands to be rebuilt on the next paint even if the selection is
     * unchanged; set by onResize.
     */
    private boolean needsRefresh = false;
    
    /**
     * Selection seen by the previous paint; -1 guarantees the next paint rebuilds the constraint
     * commands.
     */
    private int lastSelected = -1;
    
    /**
     * Single toggle command used without three softkeys; its label names the constraint it will
     * switch to.
     */
    private MenuItem constraintItem = null;
    private MenuItem returnItem = null; 
    /**
     * Registered as a command only on three-softkey devices or the one listed model; dispatchEvent
     * treats it as activating the selected component.
     */
    private MenuItem editItem = Page.OK_COMMAND;
    private ListItem okButton = new ListItem(Resources.translate("TXT_OK"), null);
    /**
     * Guards against adding okButton twice while it is already shown.
     */
    private boolean okVisible = false;
    /**
     * 2% of screen height, e.g. 6 px on a 320 px screen.
     */
    private int itemGap = 0;
    private SelectionListener outerListener = null;
    
    private MenuItem backItem = new MenuItem(Resources.translate("TXT_BACK"), 
                                             MenuItem.FLAG_PRIMARY | MenuItem.FLAG_LOCKED);
    /**
     * noneItem and digitOnlyItem exist only on three-softkey devices and only while a focused edit
     * field is selected.
     */
    private MenuItem noneItem = null;
    private MenuItem digitOnlyItem = null;
    
    public ConstraintMenu() {
        // Making this panel its own superclass listener sends every softkey selection through
        // onItemSelected, where constraint commands are caught before they reach outerListener.
        super.setListener(this);
        addListener(backItem);
        if (SystemPageFeatures.hasThreeSoftkeys()
                || "LG-GR500".equalsIgnoreCase(DeviceManager.getInstance().getModelId())) {
            addListener(editItem);
        }
    }
    
    public final void setReturnItem(MenuItem item) {
        returnItem = item;
    }
    
    public final void onResize(int width, int height) {
        needsRefresh = true;
        layoutItems();
    }
    
    public final int defaultKeyResult(int keyCode) {
        return super.resolveKey(keyCode);
    }
    
    public final int handleInput(KeyCodes keyCodes) {
        // For menu key 1005, the selected edit field gets the input first; a result of 2 ends
        // handling, and any other result falls through to the superclass.
        if (keyCodes.getMenuKey() == 1005) {
            int selected = getSelectedIndex();
            Component[] components = getComponents();
            
            Component cmp = components[selected];            
            if (cmp instanceof EditField) {
                int ret = cmp.handleInput(keyCodes);                    
                if (ret == 2)
                    return 2;
            }
        }
        
        return super.handleInput(keyCodes);
    }
    
    protected final int handleCommand(int keyCode, int repeatCount) {
        return super.handleCommand(keyCode, repeatCount);
    }
    
    protected final int resolveKey(int keyCode) {
        return super.resolveKey(keyCode);
    }
    
    public final void paint(MidpGfx g) {
        PageDrawing.fillScreenWithColor(g, ThemePalette.colorAt(20));
        PageDrawing.drawFrameStyled(g, 0, 0, PageManager.getScreenWidth(), 
                                    PageManager.getScreenHeight(), (byte) 1);  

        // Without an edit softkey an OK button is shown once no further field can take the focus.
        if (!SystemPageFeatures.hasThreeSoftkeys()
                && !"LG-GR500".equalsIgnoreCase(DeviceManager.getInstance().getModelId())) {
            // Without a next focus the form is complete, so the OK button appears; once a focus
            // target exists again it is removed.
            if (findNextFocus() == -1) {
                if (!okVisible)
                    addComponent(okButton);
                okVisible = true;
            } else {
                okVisible = false;
                removeComponent(okButton);
            }
        }
        
        int selected = getSelectedIndex();
        Component[] components = getComponents();        
        if (selected >= 0 && selected < components.length && components[selected] instanceof EditField) {
            SystemPageHolder.getCurrentPage().getCanvasHeight();
        }
        
        for (int i = 0; i < getComponentCount(); i++) {            
            Component cmp = components[i];
            if (cmp instanceof EditField)
                ((EditField)cmp).paint(g, i == selected);
            else if (cmp instanceof ListItem) {
                ListItem item = (ListItem) cmp;                                        
                item.paint(g, i == selected);
            }
        } 
        
        // Commands are rebuilt only when the selection changed or a resize asked for it; otherwise
        // the registered ones stay.
        if (SystemPageFeatures.hasInputConstraints()) {
            if (selected != lastSelected || needsRefresh) {
                Component cmp = components[selected];
                
                if (cmp instanceof EditField) {            
                    EditField field = (EditField)cmp;
                    if (field.isFocused()) {
                        byte inputConstraint = field.getKeyboardType();                                                
                        
                        clearConstraintItems();
            
                        if (SystemPageFeatures.hasThreeSoftkeys()) {
                            noneItem = new MenuItem(Resources.translate("TXT_CONSTRAINT_NONE"), 
                                                                 MenuItem.FLAG_SECONDARY);
                            digitOnlyItem = new MenuItem(Resources.translate("TXT_CONSTRAINT_DIGIT_ONLY"), 
                                                                 MenuItem.FLAG_SECONDARY);                                               
                            addListener(noneItem);
                            addListener(digitOnlyItem);
                        } else {
                            String action = Resources.translate("TXT_CONSTRAINT_DIGIT_ONLY");
                
                            // A current keyboard type of 1 offers "none"; types 0, 2 and any other
                            // value keep the digits-only label set above the switch.
                            switch (inputConstraint) {
                                case 0:
                                    action = Resources.translate("TXT_CONSTRAINT_DIGIT_ONLY");
                                    break;
                                case 1:
                                    action = Resources.translate("TXT_CONSTRAINT_NONE");
                                    break;
                                case 2:
                                    action = Resources.translate("TXT_CONSTRAINT_DIGIT_ONLY");
                                    break;
                            }                    
                            
                            // The previous toggle is unregistered first, so only one constraint
                            // toggle is ever registered.
                            if (constraintItem != null)
                                removeListener(constraintItem);
                            constraintItem = new MenuItem(action, MenuItem.FLAG_SECONDARY);
                            addListener(constraintItem);         
                        }
                    } else {
                        clearConstraintItems();
                    }
                } else {                    
                    clearConstraintItems();                    
                }
                
                needsRefresh = false;
            }
        } else {
            clearConstraintItems();
        }
        
        lastSelected = selected;
    }
    
    public final void setListener(SelectionListener listener) {
        this.outerListener = listener;
    }
    
    public final int addComponent(Component component) {        
        component.setProvider(this);
        int result = super.addComponent(component);
        layoutItems();
        return  result;
    }
    
    public final Component removeComponent(Component component) {
        Component result = super.removeComponent(component);
        layoutItems();
        return  result;
    }    
    
    private void layoutItems() {        
        // Items stack from y = 4. The bottom padding is 8% of screen height, e.g. 32 px on a 400
        // px screen.
        int y = 4;
        int screenHeight = PageManager.getScreenHeight();                        
        int inputPaddingBottom =  8 * screenHeight / 100;
        PageDrawing.getScreenUnitWidth();
                
        // Fonts are refreshed first so the preferred heights used in the placement loop below
        // match them.
        for (int i = 0; i < components.length; i++) {
            if (components[i] == okButton)
                continue;
            
            if (components[i] instanceof EditField) {                
                EditField inputField = (EditField)components[i];
                inputField.updateFont();
                inputField.getPreferredHeight();                
            } else if (components[i] instanceof ListItem) {                
                PageDrawing.getScreenUnitWidth();
            }
        }
        
        itemGap = 2 * PageManager.getScreenHeight() / 100;
                        
        int selected = getSelectedIndex();
        Component[] components = getComponents();        
        if (selected >= 0 && selected < components.length && components[selected] instanceof EditField) {
            SystemPageHolder.getCurrentPage().getCanvasHeight();
        }
        
        // Edit fields span the screen width at their preferred height. List items are one screen
        // unit tall and centered horizontally. Every component adds itemGap after itself.
        for (int i = 0; i < components.length; i++) {            
            Component cmp = components[i];
            
            if (cmp instanceof EditField) {
                EditField item = (EditField) cmp;
                item.setSize(PageManager.getScreenWidth(), item.getPreferredHeight());
                item.setY(y);
                y += item.height;
            } else if (cmp instanceof ListItem) {
                ListItem item = (ListItem) cmp;
                item.height = PageDrawing.getScreenUnitWidth();
                if (item == okButton) {
                    // The OK button is anchored near the bottom of the screen.
                    item.y = PageManager.getScreenHeight() - item.height - inputPaddingBottom;
                } else {
                    item.y = y;
                    y += item.height;
                }
                
                item.layout();
                int w = item.getWidth();
                item.setX(PageManager.getScreenWidth() / 2 - w/2);
            }            
            
            y += itemGap;
        }             
    }
    
    public final void onItemSelected(MenuItem menuItem) {
        if(menuItem == backItem)
            menuItem = Page.BACK_COMMAND;
        
        // Non-constraint commands go to outerListener unchanged and are dropped if it is null.
        if (menuItem != constraintItem && menuItem != noneItem && menuItem != digitOnlyItem) {
            if (outerListener != null)
                outerListener.onItemSelected(menuItem);
            return;
        }
        
        boolean toggleNone = false;
        boolean toggleDigits = false;
        
        Component[] components = getComponents();
        int idx = getSelectedIndex();
        // Constraint commands are registered only by paint while a focused edit field is selected,
        // so the selected component is cast directly.
        EditField inputField = (EditField)components[idx];                        
        byte inputConstraint = inputField.getKeyboardType();
        
        if (menuItem == constraintItem) {
            // The single toggle flips state: keyboard type 1 switches to none, and any other type
            // switches to digits, matching the label chosen in paint.
            if (inputConstraint == 1)
                toggleNone = true;
            else
                toggleDigits = true;
        } else if (menuItem == noneItem) {
            toggleNone = true;
        } else if (menuItem == digitOnlyItem) {
            toggleDigits = true;
        }
        
        if (toggleNone)  {
             // Switching to none restores the field's own character set as keyboard type, sets
             // input mode 1 and key state 2, and disables the system page key handler.
             inputField.setKeyboardType(inputField.getCharSet());
             inputField.setInputMode((byte) 1);
             PageManager.getSystemPage().setKeyState(2);
             PageManager.getSystemPage().setKeyHandlerActive(false);
        } else if (toggleDigits) {
             inputField.setKeyboardType((byte) 1);
             PageManager.getSystemPage().setKeyState(1);
        }            

        // Resetting lastSelected makes the next paint rebuild the commands with labels for the new
        // constraint.
        lastSelected = -1;
        PageManager.clearScreen();    
    }
    
    public final void dispatchEvent(MenuItem item) {
        if (item == editItem) {
            // The edit softkey activates the selected component as if it had been chosen, through
            // getCommand.
            Component component = components[getSelectedIndex()];
            getCommand(component);
        } else if (listener != null) {
            listener.onItemSelected(item);
        }
    }
    
    /**
     * Always returns null; results are reported through listener instead. The OK button reports
     * returnItem, and other list items report their own item.
     */
    public final Page getCommand(Component caller) {
        if (caller instanceof ListItem) {
            if (caller == okButton) {
                listener.onItemSelected(returnItem);
            }
            else {
                ListItem item = (ListItem) caller;
                listener.onItemSelected(item.getItem());
            }
        }
        else if (caller instanceof EditField) {
            int nextFocus = findNextFocus();  
            EditField field = (EditField) caller;
            
            // While another focusable component follows, selection moves there and the screen is
            // cleared; at the last field the form ends by reporting returnItem.
            if (nextFocus != -1) {
                field.onFocus();                        
                selectItem(nextFocus);

                Component selectedComp = getComponents()[nextFocus];
                if (selectedComp instanceof EditField) {                
                    EditField selectedField = (EditField) selectedComp;
                    selectedField.onBlur();
                }                
                
                PageManager.clearScreen();
            } else {
                listener.onItemSelected(returnItem);
            }
        }
        
        return null;
    }

    /**
     * Nulling each item keeps the identity checks in onItemSelected from matching commands that
     * are no longer registered.
     */
    private void clearConstraintItems() {
        if (constraintItem != null) {
             removeListener(constraintItem);
             constraintItem = null;
        }            

        if (noneItem != null) {
            removeListener(noneItem);
            noneItem = null;
        }

        if (digitOnlyItem  != null) {
            removeListener(digitOnlyItem);
            digitOnlyItem = null;
        }
    }
    
    /**
     * onExit and onResume make the matching onBlur and onFocus calls on the selected edit field
     * when the panel is left and re-entered.
     */
    final void onExit() {
        Component selectedComp = getComponents()[getSelectedIndex()];
        if (selectedComp instanceof EditField) {                
            EditField selectedField = (EditField) selectedComp;
            selectedField.onBlur();
        }       
    }
    
    final void onResume() {
        Component selectedComp = getComponents()[getSelectedIndex()];
        if (selectedComp instanceof EditField) {                
            EditField selectedField = (EditField) selectedComp;
            selectedField.onFocus();
        }       
    }
}
