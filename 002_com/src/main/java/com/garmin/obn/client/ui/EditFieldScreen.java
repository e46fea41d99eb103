/*
 * Presents a vertical form of edit fields and menu items, stacked from the top. On devices without
 * a command menu, a separate OK button is pinned near the bottom. The screen makes itself its own
 * screen listener and the listener of every widget it adds. Widget activation therefore arrives in
 * createScreen, and commands arrive in onSelected, which either passes them to the external
 * SelectionListener or handles the input-constraint commands. paint draws the widgets and, where
 * the device has a constraint switch, rebuilds the constraint commands when the selection changes
 * or a relayout was requested. lastSelected and needsRedraw carry that state between paints.
 */
package com.garmin.obn.client.ui;

import javax.microedition.lcdui.Displayable;

import unnamed.AppCanvas;
import unnamed.DeviceCaps;
import unnamed.Graphics;
import unnamed.ItemStyle;
import unnamed.ScreenProvider;
import unnamed.Strings;

public final class EditFieldScreen extends Screen implements ItemActionHandler, SelectionListener {
    /**
     * Set by requestRelayout so the next paint rebuilds the constraint commands even when the
     * selection has not changed; paint clears it after rebuilding.
     */
    private boolean needsRedraw = false;
    private SelectionListener listener = null;
    /**
     * Selected index seen at the end of the previous paint; resetting it to -1 forces the next
     * paint to rebuild the constraint commands.
     */
    private int lastSelected = -1;

    /**
     * Single toggle command used when there is no command menu; its label names the mode that
     * choosing it switches to.
     */
    private ItemStyle constraintCommand = null;
    private ItemStyle selectCommand = null;
    private ItemStyle okCommand = BaseScreen.OK_COMMAND;

    /**
     * On devices without a command menu, paint adds this button to the widget list or removes it;
     * createScreen and layoutItems recognise it by identity.
     */
    private MenuItem okButton = new MenuItem(Strings.get("TXT_OK"), null);
    /**
     * True while okButton was added on an earlier paint with no field being edited, so the button
     * is added once per such stretch rather than on every frame.
     */
    private boolean wasEmpty = false;

    /**
     * Vertical gap placed after each widget; layoutItems recomputes it as 2% of the screen height.
     */
    private int itemSpacing = 0;
    private ItemStyle backCommand = new ItemStyle(Strings.get("TXT_BACK"), ItemStyle.BACK | ItemStyle.SOFT_KEY);

    // state to use for placing a command when an EditField is selected
    private ItemStyle constraintNoneCommand = null;
    private ItemStyle constraintDigitCommand = null;

    public EditFieldScreen(){
        // Routes this screen's own commands into onSelected, which maps the back command and the
        // constraint commands before passing anything to listener.
        super.setScreenListener(this);
        addCommand(backCommand);
        // With a command menu, OK is a command handled by commandAction; without one, paint
        // inserts okButton as a widget instead.
        if (DeviceCaps.hasCommandMenu()) {
            this.addCommand(okCommand);
        }
        // otherwise the OK button is handled in paint()

        // field constraint commands are handled dynamically, depending on which field is currently selected.
    }

    // command passed to the listener when a field or the OK button is chosen while no field is being edited
    public final void setSelectCommand(ItemStyle cmd){
        selectCommand = cmd;
    }

    /**
     * The w and h arguments are not used; layoutItems reads the screen size from ScreenManager
     * itself.
     */
    public final void requestRelayout(int w, int h){
        needsRedraw = true;
        layoutItems();
    }

    protected final int handleKey(int key){
        return super.handleKey(key);
    }

    public final void paint(Graphics g){
        Display.fillArea(g, 0, 0, ScreenManager.getWidth(), ScreenManager.getHeight(), (byte)1);
        Display.setColor(g, Palette.getColor(20));

        if (!DeviceCaps.hasCommandMenu()) {
            // insert the Ok button if not present
            if (getEditingIndex() == -1) {
                // Adding only when entering the not-editing state keeps a single okButton in the
                // list; addItem and removeItem each rerun layoutItems.
                if (!wasEmpty) {
                    this.addItem(okButton);
                }
                wasEmpty = true;
            } else {
                wasEmpty = false;
                this.removeItem(okButton);
            }
        }

        int curri = getSelectedIndex();
        Widget[] fields = getWidgets();

        if (curri >= 0 && curri < fields.length && fields[curri] instanceof EditField){
            EditField curr = null;
            AppCanvas canvas = ScreenProvider.getCanvas();
            ((Displayable) canvas).getHeight();
            int y_beg = 0;
        }

        // draw the fields
        for (int i=0; i < getWidgetCount(); i++){
            if (fields[i] instanceof EditField){
                EditField field = (EditField)fields[i];
                field.paint(g, i == curri);
            } else if (fields[i] instanceof MenuItem){
                MenuItem menu = (MenuItem)fields[i];
                menu.paint(g, i == curri);
            }
        }

        if (DeviceCaps.hasConstraintSwitch()) {
            // Rebuilding only on a selection change or a pending relayout avoids removing and
            // re-adding commands on every paint.
            if (curri != lastSelected || needsRedraw) {
                if (curri >= 0 && fields[curri] instanceof EditField){
                    EditField select = (EditField)fields[curri];
                    // A selected field that is not focused gets no constraint commands.
                    if (!select.getFocused()){
                        this.clearConstraintCommands();
                    }else{
                        EditField f = select;

                        String constraint = null;
                        byte mode = f.getAlignment();
                        this.clearConstraintCommands();

                        // A command menu offers both modes as separate commands. Otherwise one
                        // toggle command is labelled from the field's mode. For example, mode 1 is
                        // labelled "none", and choosing it takes the newState[0] branch in
                        // onSelected.
                        if (DeviceCaps.hasCommandMenu()) {
                            this.constraintNoneCommand = new ItemStyle(Strings.get("TXT_CONSTRAINT_NONE"), ItemStyle.OPTION);
                            this.constraintDigitCommand = new ItemStyle(Strings.get("TXT_CONSTRAINT_DIGIT_ONLY"), ItemStyle.OPTION);
                            this.addCommand(constraintNoneCommand);
                            this.addCommand(constraintDigitCommand);
                        } else {
                            // The preset digit-only label covers any mode other than 0, 1 and 2.
                            constraint = Strings.get("TXT_CONSTRAINT_DIGIT_ONLY");
                            switch(mode){
                                case 0:
                                    constraint = Strings.get("TXT_CONSTRAINT_DIGIT_ONLY");
                                    break;

                                case 1:
                                    constraint = Strings.get("TXT_CONSTRAINT_NONE");
                                    break;

                                case 2:
                                    constraint = Strings.get("TXT_CONSTRAINT_DIGIT_ONLY");
                                    break;
                            }
                            if (constraintCommand != null){
                                removeCommand(constraintCommand);
                            }
                            constraintCommand = new ItemStyle(constraint, ItemStyle.OPTION);
                            addCommand(constraintCommand);
                        }
                    }
                }else{
                    this.clearConstraintCommands();
                }
                needsRedraw = false;
            }
        } else {
            this.clearConstraintCommands();
        }
        // Stored on every paint, so the next paint can tell whether the selection moved.
        lastSelected = curri;
    }

    public final void setListener(SelectionListener s){
        this.listener = s;
    }

    public final int addItem(Widget w){
        // Makes this screen the widget's listener and then recomputes positions, so new widgets
        // are placed at once.
        w.setListener(this);
        int index = super.addItem(w);
        layoutItems();
        return index;
    }

    public final Widget removeItem(Widget w){
        Widget deleted = super.removeItem(w);
        layoutItems();
        return deleted;
    }

    // stacks the fields from the top of the screen and keeps the OK button near the bottom
    private void layoutItems(){
        // Margin kept below okButton, equal to 8% of the screen height (height shifted left by 3,
        // divided by 100); for example, a height of 320 gives 2560/100 = 25.
        int c2 = (ScreenManager.getHeight() << 3) / 100;
        int y = 4;
        Display.getFontHeight();

        // updateFont runs on each EditField first, so the getPreferredHeight used in the second
        // pass reflects the current font.
        for (int i = 0; i < widgets.length; i++) {
            Widget y_dim = widgets[i];
            if (y_dim != okButton) {
                if (y_dim instanceof EditField){
                    EditField t = ((EditField)y_dim);
                    t.updateFont();
                    t.getPreferredHeight();
                } else if (y_dim instanceof  MenuItem){
                    Display.getFontHeight();
                }
            }
        }
        itemSpacing = (ScreenManager.getHeight() << 1) / 100;
        int curri = getSelectedIndex();
        Widget[] fields = getWidgets();

        if (curri >= 0 && curri < fields.length && fields[curri] instanceof EditField){
            EditField curr = null;
            AppCanvas canvas = ScreenProvider.getCanvas();
            ((Displayable) canvas).getHeight();
            int y_beg = 0;
        }

        // Fields and other menu items stack from y = 4 in list order, each followed by
        // itemSpacing. okButton is placed from the bottom instead and does not advance y. For
        // example, with a height of 320 and font height 20, the button sits at 320 - 20 - 25 =
        // 275.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] instanceof EditField){
                EditField t = ((EditField)fields[i]);
                t.setPosition(ScreenManager.getWidth(), t.getPreferredHeight());
                t.setY(y);
                y += t.height;
            } else if (fields[i] instanceof MenuItem){
                MenuItem t = ((MenuItem)fields[i]);
                t.height = Display.getFontHeight();
                if (t == okButton) {
                    t.y = ScreenManager.getHeight() - t.height - c2;
                } else {
                    t.y = y;
                    y += t.height;
                }
                t.layoutItem();
                // Menu items are centred horizontally; for example, a width of 240 and text width
                // 60 give x = 120 - 30 = 90.
                int x = (t.getTextWidth() / 2);
                t.setX((ScreenManager.getWidth() / 2) - x);
            }
            y += itemSpacing;
        }
    }

    /**
     * Always returns null; results go to screenListener instead. A plain menu item sends its own
     * target, while okButton sends selectCommand.
     */
    public final BaseScreen createScreen(Widget w){
        if (w instanceof MenuItem){
            if (w != okButton){
                screenListener.onSelected(((MenuItem)w).getTarget());
                return null;
            }
            screenListener.onSelected(selectCommand);
        }else if (w instanceof EditField){
            // An editing index of -1 means no field is being edited, so choosing a field then acts
            // like OK. Otherwise the chosen field gets onEnter, the selection moves to the editing
            // index, that widget gets onExit if it is an EditField, and everything repaints.
            int tgt = getEditingIndex();
            EditField field = (EditField)w;
            if (tgt == -1){
                screenListener.onSelected(selectCommand);
            }else if (tgt != -1){
                field.onEnter();
                setSelectedIndex(tgt);
                Widget field0 = getWidgets()[tgt];
                if (field0 instanceof EditField){
                    ((EditField)field0).onExit();
                }
                ScreenManager.repaintAll();
            }
        }
        return null;
    }

    /**
     * Removes whichever constraint commands are present and nulls them, so repeated calls change
     * nothing further.
     */
    private void clearConstraintCommands(){
        if (constraintCommand != null){
            removeCommand(constraintCommand);
            constraintCommand = null;
        }
        if (constraintNoneCommand != null){
            removeCommand(constraintNoneCommand);
            constraintNoneCommand = null;
        }
        if(constraintDigitCommand != null){
            removeCommand(constraintDigitCommand);
            constraintDigitCommand = null;
        }
    }


    /**
     * OK activates the currently selected widget as if it had been chosen; any other command goes
     * to screenListener when one is set.
     */
    public final void commandAction(ItemStyle cmd){
        if (cmd == okCommand){
            createScreen(widgets[getSelectedIndex()]);
        } else {
            if (screenListener != null){
                screenListener.onSelected(cmd);
            }
        }
    }

    public final void onSelected(ItemStyle cmd){
        // The screen's own back command is replaced by the shared BaseScreen.BACK_COMMAND, so the
        // listener sees the common back command.
        if (cmd == backCommand){
            cmd = BaseScreen.BACK_COMMAND;
        }
        // Index 0 requests the unconstrained mode and index 1 the digit-only mode; at most one of
        // them is set below.
        boolean newState[] = new boolean[2];

        if (cmd == constraintCommand ||
            cmd == constraintNoneCommand ||
            cmd == constraintDigitCommand)
        {}else{
            if (listener != null){
                listener.onSelected(cmd);
            }
            return;
        }

        int tgt = getSelectedIndex();
        // Constraint commands are only added while the selected widget is a focused EditField,
        // which is what this cast relies on.
        EditField f = (EditField)getWidgets()[tgt];
        byte mode = f.getAlignment();

        if (cmd == constraintCommand){
            if (mode == 1){
                newState[0] = true;
            }else{
                newState[1] = true;
            }
        }else if(cmd == constraintNoneCommand){
            newState[0] = true;
        }else if(cmd == constraintDigitCommand){
            newState[1] = true;
        }

        // "None" restores the field's own input mode, sets alignment 1, sets the handler to mode 2
        // and deactivates it; digit-only sets input mode 1 on both the field and the handler.
        if (newState[0] == true) {
            f.setInputMode(f.getInputMode());
            f.setAlignment((byte)1);
            ScreenManager.getInputHandler().setMode(2);
            ScreenManager.getInputHandler().setActive(false);
        }else if (newState[1] == true){
            f.setInputMode((byte)1);
            ScreenManager.getInputHandler().setMode(1);
        }
        lastSelected = -1; // clear (to make sure the system will repick the available constraints)
        // The repaint runs paint, which, with lastSelected reset, offers the constraint commands
        // again for the field's new mode.
        ScreenManager.repaintAll();
    }


    final void activateCurrent(){
        // Acts only when the selected widget is an EditField; other widgets are left alone.
        int tgt = getSelectedIndex();
        Widget field0 = getWidgets()[tgt];
        if (field0 instanceof EditField){
            ((EditField)field0).onExit();
        }
    }

    final void deactivateCurrent(){
        int tgt = getSelectedIndex();
        Widget field0 = getWidgets()[tgt];
        if (field0 instanceof EditField){
            ((EditField)field0).onEnter();
        }
    }

}
