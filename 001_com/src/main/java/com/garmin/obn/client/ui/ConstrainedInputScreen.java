/*
 * Lays out and paints a vertical list of edit fields and menu items. For the selected field it
 * offers commands that switch it between unconstrained and digits-only input. The constructor
 * registers the screen as its own item listener, so commands reach onCommandSelected: constraint
 * commands are handled here, and the rest go to the listener given to setListener. Each addItem
 * and removeItem reruns layoutItems, which recomputes positions and a shared spacing. paint
 * rebuilds the constraint commands only when the selected index differs from lastIndex, and
 * resolve moves focus through the fields, sending the done command to the model after the last
 * one.
 */
package com.garmin.obn.client.ui;

import unnamed.FlagSet;
import unnamed.Graphics2;
import unnamed.Resources;
import unnamed.SysPageSettings;

/**
 * Screen for displaying a series of input fields, offering commands to switch
 * the input constraint of the selected field.
 * 
 */
public final class ConstrainedInputScreen extends ListScreen
		implements CommandResolver, ItemListener {

	private boolean needsRefresh = false;

	/**
	 * Receives every command that is not a constraint command; the superclass listener slot is
	 * taken by the screen itself, so the outside listener is kept here.
	 */
	private ItemListener listener2;

	// Starts out as -1 so the constraint commands are refreshed on the first paint.
	private int lastIndex = -1;

	/**
	 * Used only without three softkeys: a single command whose label paint picks from the selected
	 * field's getMaxLength value.
	 */
	private FlagSet constraintCommand = null;
	private FlagSet doneCommand = null;
	/**
	 * Added only in the three-softkey layout; forwardEvent treats it as activating the selected
	 * item through resolve.
	 */
	private FlagSet confirmCommand =BaseCommand.okCommand;

	/**
	 * Added without three softkeys once no further item is selectable; layoutItems pins it near
	 * the bottom and leaves it out of the spacing sum.
	 */
	private MenuItem okItem = new MenuItem(Resources.translate("TXT_OK"),null);
	private boolean okItemShown = false;

	/**
	 * Extra vertical gap that layoutItems adds after each item, derived from the height left over.
	 */
	private int itemSpacing = 0;

	private FlagSet backCommand = new FlagSet(Resources.translate("TXT_BACK"), FlagSet.FLAG_ONE | FlagSet.FLAG_THIRTYTWO);
	/**
	 * Used only with three softkeys; paint creates this pair together and clearConstraintCommands
	 * drops them.
	 */
	private FlagSet constraintNoneCommand = null;
	private FlagSet constraintDigitsOnlyCommand = null;

	public ConstrainedInputScreen() {

		// Calls the superclass directly because this class overrides setListener to store the
		// outside listener instead.
		super.setListener(this);

		addCommand(backCommand);
		
		if (SysPageSettings.isThreeSoftkeys()) {
			addCommand(confirmCommand);
		}
	}

	/**
	 * Set the command forwarded to the model when the form is completed.
	 * @param done the done command
	 */
	public final void setDoneCommand(FlagSet done) {
		doneCommand = done;
	}
	
	/**
	 * Paints all items, marking the selected one, and refreshes the
	 * constraint commands when the selection changes.
	 */
	public final void paint(Graphics2 g) {

		// fill the area
		MenuDrawing.fillBackgroundColor(g, MenuColors.getThemeColor(20));

		MenuDrawing.drawStyledBox(g, 0, 0, ScreenManager.getScreenWidth(),
				ScreenManager.getScreenHeight(), (byte)1);

		// Show the ok item only when no further item can be selected.
        if(!(SysPageSettings.isThreeSoftkeys())){
    		// Without three softkeys the ok item is how the form is finished, so it is added when
    		// findNextSelectable reports -1 and removed otherwise; okItemShown stops it being
    		// added twice.
    		if (ConstrainedInputScreen.this.findNextSelectable() == -1) {
    			if (!okItemShown) {
    				addItem(okItem);
    			}
    			okItemShown = true;
    		} else {
    			okItemShown = false;
    			removeItem(okItem);
    		}
    	}

		int selectedIndex = getSelectedIndex();

		Widget[] items = getItems();
		Widget w;
		// Only EditField and MenuItem widgets are drawn, each told whether its index is the
		// selected one.
		for (int i = 0; i < getItemCount(); i++) {

			w = items[i];
			if (w instanceof EditField) {				
				((EditField)w).paint(g, (i == selectedIndex));
			} else {
				if (w instanceof MenuItem) {
					MenuItem item = (MenuItem)w;
					item.paint(g, (i == selectedIndex));
				}
			}
		}
		
		// Constraint commands are rebuilt only when the selection moved since the last paint;
		// onCommandSelected sets lastIndex to -1 to force a rebuild after a mode change.
		if (SysPageSettings.isUsesInputConstraints()) {
			if (selectedIndex != lastIndex) {
				w = items[selectedIndex];
				if (w instanceof EditField) {
					EditField cur = (EditField)w;
					if (cur.isFocusable()) {
						// In the single-command layout a max length of 1 gives the "none" label,
						// while 0, 2 and any other value give digits-only.
						byte constrainTo = cur.getMaxLength();

						// refresh the constraint commands for the selected field
						clearConstraintCommands();

						// With three softkeys both choices are offered at once as separate
						// commands.
						if (SysPageSettings.isThreeSoftkeys()){
							
							constraintNoneCommand = new FlagSet(Resources.translate("TXT_CONSTRAINT_NONE"), FlagSet.FLAG_TWO);														
			                constraintDigitsOnlyCommand = new FlagSet(Resources.translate("TXT_CONSTRAINT_DIGIT_ONLY"), FlagSet.FLAG_TWO);
			                
							addCommand(constraintNoneCommand);
							addCommand(constraintDigitsOnlyCommand);
						}else{																					
							String template = Resources.translate("TXT_CONSTRAINT_DIGIT_ONLY");
	
							switch (constrainTo) {
								case 0 :	
									template = Resources.translate("TXT_CONSTRAINT_DIGIT_ONLY");									
									break;
	
								case 1 :
									template = Resources.translate("TXT_CONSTRAINT_NONE");
									break;
	
								case 2 :								
									template = Resources.translate("TXT_CONSTRAINT_DIGIT_ONLY");
									break;								
							}
	
							
							if (constraintCommand != null) {
								removeCommand(constraintCommand);
							}
							constraintCommand = new FlagSet(template, FlagSet.FLAG_TWO);
							addCommand(constraintCommand);
						}

					} else {
						clearConstraintCommands();
					}
				} else {
					clearConstraintCommands();
				}

				needsRefresh = false;
			}
		}else{
			clearConstraintCommands();
		}

		lastIndex = selectedIndex;
	}

	public final void setListener(ItemListener list) {
		this.listener2 = list;
	}

	/**
	 * Each added item resolves through this screen, so activating it ends in resolve; layout is
	 * redone so that positions and spacing match the new item count.
	 */
	public final int addItem(Widget item) {
		item.setResolver(this);
		int index = super.addItem(item);
		layoutItems();
		return index;
	}

	public final Widget removeItem(Widget item) {
		Widget item2 = super.removeItem(item);
		layoutItems();
		return item2;		
	}

	/**
	 * Two passes: the first sums item heights (skipping the ok item) onto 4 plus one screen row
	 * and shares out the remaining height, less 25, among the counted items; the second stacks the
	 * items from y=4. Example: screen height 320, row 20 and two fields of height 30 give
	 * rowHeight 84 and spacing (320 - 109) / 2 = 105.
	 */
	private void layoutItems() {
		int dt = 4;
    	int rowHeight = 4 + MenuDrawing.getScreenHeight();
    	int totalEditItem = 0;
    	for (int i = 0; i < items.length; i++){
    		if (items[i] == okItem) continue;    
    		if (items[i] instanceof EditField){
    			rowHeight += ((EditField)items[i]).getPreferredHeight();
    			totalEditItem++;
    		} else if(items[i] instanceof MenuItem){
    			rowHeight += MenuDrawing.getScreenHeight();
    			totalEditItem++;
    		}
    	}
		itemSpacing =  (ScreenManager.getScreenHeight() - (rowHeight + 25))/totalEditItem;    	
    	
    	
		Widget[] items = getItems();
		for (int i = 0; i < items.length; i++) {
			Widget w = items[i];
			if (w instanceof EditField) {
				Widget item = w;
				EditField et = (EditField)item;
				et.layout(ScreenManager.getScreenWidth(), et.getPreferredHeight());
				et.y = dt;
				dt += et.height ;
			} else if (w instanceof MenuItem) {
				MenuItem item = (MenuItem)w;
				item.height = MenuDrawing.getScreenHeight();
				// the ok item is kept at the bottom of the screen
				if (item == okItem) {					
					item.y  = ScreenManager.getScreenHeight() - item.height - 25;
				} else {
					item.y = dt;
					dt += item.height;
				}
				int itemW = item.getWidth();
				// Menu items are centred horizontally, while edit fields are laid out across the
				// full screen width.
				item.setX((ScreenManager.getScreenWidth() / 2) - (itemW / 2));
			}
			// Spacing follows every item, including the pinned ok item and widgets of other types.
			dt += itemSpacing;
		}
	}
	
	public final void onCommandSelected(FlagSet cmd) {

		// map the local back command to the shared one
		
		if (cmd == backCommand) { cmd = BaseCommand.backCommand; }

		if ((cmd != constraintCommand) && (cmd != constraintNoneCommand) && (cmd != constraintDigitsOnlyCommand)) {
			
			// only non-constraint commands are passed on to the listener
			
			if (listener2 != null) {
				listener2.onCommandSelected(cmd);
			}		
		
		} else {

			// The single command toggles on the field's max length (1 switches to unconstrained,
			// anything else to digits-only); the pair of commands maps directly to a mode.
			boolean selectConstrainedTemplate = false;
			boolean selectUnconstrained = false;
			
			// The cast relies on constraint commands being added only while a focusable EditField
			// is selected.
			EditField et = (EditField)getItems()[getSelectedIndex()];		
			byte constrainTo = et.getMaxLength();
			
			if (cmd == constraintCommand) {
				if (constrainTo == 1) {
					selectUnconstrained = true;
				} else {					
					selectConstrainedTemplate = true;
				}
			} else {
				if (cmd == constraintNoneCommand) {
					selectUnconstrained = true;
				} else if (cmd == constraintDigitsOnlyCommand ) {
					selectConstrainedTemplate = true;
				}
			}

			// Unconstrained mode reapplies the current input type, sets constraint 1 and display
			// input mode 2 with predictive entry off; digits-only mode sets input type 1 and
			// display input mode 1.
			if (selectUnconstrained) {
				et.setInputType(et.getInputType());
				et.setConstraint((byte)1);
				ScreenManager.getDisplay().setInputMode(2);
				ScreenManager.getDisplay().setPredictive(false);
			} else if (selectConstrainedTemplate) {
				et.setInputType((byte)1);
				ScreenManager.getDisplay().setInputMode(1);
			}		
			// Forces the next paint to rebuild the constraint commands for the same field.
			lastIndex = -1;
			ScreenManager.redrawScreen();								
		}		
	}

	/**
	 * The confirm command activates the selected item through resolve; any other command goes to
	 * the model when one is set.
	 */
	public final void forwardEvent(FlagSet cmd) {				
		if (cmd == confirmCommand)
		{
			resolve(items[getSelectedIndex()]);
		}else
		{
			if (model != null) {
				model.onCommandSelected(cmd);
			}
		}
	}
	
	/**
	 * Always returns null; its effect is the command sent to the model or the move of the
	 * selection.
	 */
	public final BaseCommand resolve(Widget w) {
				
		if (w instanceof MenuItem) {

			if (w == okItem) {
				model.onCommandSelected(doneCommand);
				return null;
			}

			MenuItem item = (MenuItem)w;
			// forward the command to the parent if being listened
			model.onCommandSelected(item.getCommand());
		}
		else if (w instanceof EditField) {

			// move to the next field, or forward the done command after the last one
			
			int index = findNextSelectable();
			EditField et = (EditField)w;
			
			// Moves the selection to the next selectable item and redraws; after the last one the
			// form is complete and the done command goes to the model.
			if (index != -1) {
				et.onFocusGained();
				setSelectedIndex(index);
				w = getItems()[index];
				if (w instanceof EditField) {
					((EditField)w).onFocusLost();
				}
				ScreenManager.redrawScreen();
			} else {
				model.onCommandSelected(doneCommand);
			}
		}

		return null;
	}
	
	/**
	 * Nulling each field after removing it means onCommandSelected no longer matches a removed
	 * command as a constraint command.
	 */
	private void clearConstraintCommands() {
		if (constraintCommand != null) {
			removeCommand(constraintCommand);
			constraintCommand = null;
		}
		if (constraintNoneCommand != null) {
			removeCommand(constraintNoneCommand);
			constraintNoneCommand = null;
		}
		if (constraintDigitsOnlyCommand != null) {
			removeCommand(constraintDigitsOnlyCommand);
			constraintDigitsOnlyCommand = null;
		}
	}

	/**
	 * onDetach and onAttach keep the selected field's focus state in step with attachment; both
	 * index the items by getSelectedIndex, so they expect a valid selection.
	 */
	final void onDetach() {		
		Widget w = getItems()[getSelectedIndex()];
		if (w instanceof EditField) {
			((EditField)w).onFocusLost();
		}
	}
	
	final void onAttach() {
		Widget w = getItems()[getSelectedIndex()];
		if (w instanceof EditField) {
			((EditField)w).onFocusGained();
		}
	}
}
