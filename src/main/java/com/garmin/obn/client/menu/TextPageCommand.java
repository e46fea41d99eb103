package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.Tokenizer;

/**
 * Command for displaying a page of text.
 */
public class TextPageCommand extends Page {
    // Option label for the Back Command
    private String backLabel;

    public TextPageCommand() {
    }

    /**
     * Private; the public two-argument constructor reaches it to set a label.
     */
    private TextPageCommand(String label) {
        super(label, MenuItem.FLAG_EMPTY);
    }

    public TextPageCommand(String label, String back) {
        this(label);
        this.backLabel = back;
    }

    public final ContainerPanel createScreen() {
        String text = getProperty("text");
        // A missing text property shows an empty page.
        if (text == null) {
            text = "";
        }
        
        PagedListPanel page;
        
        // Without a back label the shared Page.BACK_COMMAND is used; otherwise each screen gets
        // its own BackCommand.
        if (backLabel != null) {
            page = new PagedListPanel(text, new BackCommand(backLabel));
        } else {
            page = new PagedListPanel(text, Page.BACK_COMMAND);
        }
        Vector cmdDefinitions = null;
        LabelItem titleItem = null;
        GfxFont font = null;
        
        // Handle any extra properties
        for (Enumeration keys = getProperties().keys(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            // Values are taken raw from the property table, so pageTitle must be stored as a
            // LabelItem and commands as a Vector of Page objects; other types fail with
            // ClassCastException.
            Object value = getProperties().get(key);
            if (key.equals("pageTitle")) {
                // Custom page title
                titleItem = (LabelItem) value;
            } else if (key.equals("commands")) {
                // dynamic menu items 
                cmdDefinitions = (Vector) value;
            } else if (key.equals("font")) {
                // font style as "face:style:size"
                String packedStyle = (String) value;
                // Missing or unknown tokens keep 0. For example "monospace:bold" gives face 32,
                // style 1, size 0.
                int    theFont = 0;
                int    theStyle = 0;
                int    theSize = 0;

                // Only the first three fields are read; any further ones are ignored.
                Tokenizer tokens = new Tokenizer(packedStyle, ':');
                String token = null;

                if (tokens.hasMoreTokens()) {
                    token = tokens.nextToken();
                    if (token.equals("proportional")) { 
                        theFont = 64; 
                    } else if (token.equals("monospace")) { 
                        theFont = 32; 
                    } else if (token.equals("system")) {
                        theFont = 0;
                    }
                }
                if (tokens.hasMoreTokens()) {
                    token = tokens.nextToken();
                    if (token.equals("bold")) { 
                        theStyle = 1; 
                    } else if (token.equals("italic")) {
                        theStyle = 2; 
                    } else if (token.equals("plain")) {
                        theStyle = 0; 
                    } else if (token.equals("underlined")) { 
                        theStyle = 4; 
                    }
                }
                if (tokens.hasMoreTokens()) {
                    token = tokens.nextToken();
                    if (token.equals("small")) {
                        theSize = 8;
                    } else if (token.equals("medium")) { 
                        theSize = 0; 
                    } else if (token.equals("large")) { 
                        theSize = 16; 
                    }
                }
                
                // Look up the font
                font = FontFactory.getFont(theFont, theStyle, theSize);
            }
        }       
 
        // Adjust title
        if (titleItem != null) {
            page.setOverlay(titleItem);
        }
        
        // Adjust font
        if (font != null) {
            page.setItemFont(font);
        }
        // Commands are added in vector order.
        if (cmdDefinitions != null) {
            int size = cmdDefinitions.size();
            // Add the list of commands to the page
            for (int i = 0; i < size; i++) {
                 page.
                     addListener((Page) cmdDefinitions.elementAt(i));
            }
        }
        
        return page;
    }
}
