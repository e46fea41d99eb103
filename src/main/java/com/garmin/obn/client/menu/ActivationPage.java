/*
 * Shows a message in a paginated panel above a short scrollable list of items. layoutMessage puts
 * the list at the bottom of the screen with at most three rows and no more than half the screen
 * height. It gives the message the space left below any overlay and chooses which of the two
 * children is selected. resolveKey turns some key actions into commands, passes action 5 to the
 * list, and moves the selection between message and list while the message overflows.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import java.util.Vector;

public final class ActivationPage extends ContainerPanel {
    private final ScrollList	background;
    private final Paginator   	messagePanel;
    private final ItemSource	textLines;
    private boolean inputEnabled = true;
    
    /**
     * With no dedicated OK key the page listens for OK_COMMAND, which dispatchEvent turns into key
     * action 5 on the list. The message is added first, so it is child 0 and the list is child 1;
     * resolveKey and layoutMessage select children by these indexes.
     */
    private ActivationPage(String message, ItemSource menuItems, GfxFont font ) {
    
    	this.textLines = menuItems;
    	
    	if (!SystemPageFeatures.hasDedicatedOkKey()) {
    		addListener(Page.OK_COMMAND);
    	}
    	
        background = new ScrollList(1, 1, 1, 1, 1, 1, textLines);
        messagePanel  = new Paginator(message, font);
        
        addComponent(this.messagePanel);
        addComponent(this.background);
    }
    
    public ActivationPage(String message, ItemSource items) {
        this(message, items, null);
    }
    
    
    
    public ActivationPage(String message, Vector items) {
    	this(message, items, null);
    }
    
    private ActivationPage(String message, Vector items, GfxFont font) {
    	this(message, new MenuEntries(items, null), null);
    }
        
    public final void disableInput(boolean disable) {
    	this.inputEnabled = false;
    }
    
    protected final void destroyComponents() {
        layoutMessage(PageManager.getScreenWidth(),  PageManager.getScreenHeight());
        super.destroyComponents();       
    }
    
    public final void onResize(int width, int height) {
        layoutMessage(width, height);
    }
    
    private void layoutMessage(int width, int height) {
    	// Example: with rows of 30 pixels (screen unit times singleLineScale), three items and a
    	// 160-pixel screen, the limit is 80, so 90 shrinks to two rows of 60. If no row fits,
    	// vLines reaches 0 and the list gets zero height.
    	int vLines = Math.min(3, this.textLines.getRowCount(background));

  		int h = (int) (PageDrawing.getScreenUnitWidth() * PageDrawing.singleLineScale);
  		h *= vLines;

  		int maxHeight = PageManager.getScreenHeight() >> 1;
  		while (h > maxHeight) {
  			vLines--;
  			h = (int) (PageDrawing.getScreenUnitWidth() * PageDrawing.singleLineScale);
  			h *= vLines;
  		}
  		
  		int hCols = computeLineCount(1, 3);

  		background.setBounds(0, height - h, width, h,  vLines, hCols);
       
        int overlayHeight = (overlay != null ? overlay.getHeight() : 0);
        
        messagePanel.setY(overlayHeight);
        
        messagePanel.layout(width, height - h - overlayHeight);
  
        // Child 0 is the message and child 1 is the list.
        selectItem((messagePanel.isOverflow()) ? 0 : 1);
    }
    
    /**
     * Counts the rows the longest label needs. Each pass sets the font height to the usable unit
     * height divided by cols and allows cols screen widths of text. If the longest label is still
     * wider, the pass retries with one more row. Called with (1, 3), it returns 1 if a label fits
     * one width, 2 if it fits two half-height widths, and otherwise 3. An exception stops the
     * search and returns the current count.
     */
    private int computeLineCount(int cols, int maxRows) {
    	if (cols <= 0) {
    		cols = 1;
    	}
    	
    	int rows = cols;	// starting point
    	
    	int h = (PageDrawing.getScreenUnitWidth() - PageDrawing.getBorderWidth()) / cols;
    	GfxFont font = FontFactory.getFontForHeight(h, 1);
  
    	try {
    		int vItems = this.textLines.getRowCount(null);
 		
    		int longestWidth = 0;  		
    		for (int i = 0; i < vItems; i++) {
    			String s = this.textLines.getLabel(i, null);
    			int w = font.stringWidth(s);
    			longestWidth = Math.max(longestWidth, w);
    		}
    	
    		// Adjust for margins and borders.
    		int pad = PageDrawing.getMenuMargin() << 1;
  
    		int nMaxPixelWidth = (PageManager.getScreenWidth() - pad) * cols;   		
  
    		if (longestWidth > nMaxPixelWidth) {
  
    			rows++;
    
    			if (rows < maxRows) {
    				rows = computeLineCount(rows, maxRows);
    			}
    		}
     	
    	} catch (Exception e) {
    		System.out.println("Error calculating activation screen line count.");
    	}
    	
    	return rows;
    }

    public final void paint(MidpGfx g) {
        paintOverlay(g, null);
            
        messagePanel.paint(g, false);
                
        background.paint(g, true);
    }
    
    public final int resolveKey(int keyAction) {
    	
    	// Action 1 reaches the listener as BACK_COMMAND only while input is enabled. Actions 4 and
    	// 6 are consumed with result 2.
    	if (keyAction == 1 && inputEnabled) {
			listener.onItemSelected(Page.BACK_COMMAND);
			return 2;
		}
    	
    	if (keyAction == 5) {
    		return this.background.keyAction(keyAction);
    	}
    	
   	if ((keyAction == 4) || 
   		    (keyAction == 6)) {
   	    	return 2;
   	    }
    	
    	// Focus moves between the message and the list only while the message overflows.
    	if (!messagePanel.isOverflow()) {
    		return super.resolveKey(keyAction);
    	}
    	
    	int index;
    	
    	// With the message selected, action 3 or 10 moves to the list once the message is at its
    	// end. With the list selected, action 8 on its first item moves back to the message.
    	if ((index = this.getSelectedIndex()) == 0) {
    		if ((keyAction == 3 || keyAction == 10) && messagePanel.isAtEnd()) {
    			selectItem(1);
    		}
    	} else if (index == 1) {
    		if (keyAction == 8) {
    			if (background.getSelectedIndex() == 0 ) {
    				selectItem(0);
    			}
    		}
    	}
    	
    	int result;
    	
    	// A result of 2 repaints only the child selected after the move.
    	if ((result = super.resolveKey(keyAction)) == 2) {	
    		Component selected = (this.getSelectedIndex() == 0) ? (Component) messagePanel : (Component) background;
    		
    		PageManager.markDirty(selected.getX(), selected.getY(), selected.getWidth(), selected.getHeight());
    	}
    	
    	return result;
    }
    
    public final int defaultKeyResult(int keyAction) {
        return resolveKey(keyAction);
    }
    
    public final void dispatchEvent(MenuItem event) {
        if (event == Page.OK_COMMAND) {
            this.background.keyAction(5);
        } else {
        		if (listener != null) {
        			listener.onItemSelected(event);	
        		}
        }
    }
}
