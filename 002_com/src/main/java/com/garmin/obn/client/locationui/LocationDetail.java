/*
 * Shows one location as an info panel of its name, address and phone lines, with a three-row
 * action list along the bottom of the screen. The constructor builds the info lines from the
 * FavoriteData and registers itself as that data's listener, so onEvent rebuilds them when the
 * data changes. It then builds the action menu from a parsed menu key, adds items that depend on
 * the location's extras, type and icon key, and records the location as recent. The ScrollList
 * draws its rows through getCount and getLabel, and choosing a row calls createScreen. paint picks
 * a font that fits the remaining lines above the list.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.DataSource;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ItemFormat;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Palette;
import com.garmin.obn.client.ui.Display;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.PropertyStore;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.ConfigKeys;
import unnamed.DeviceIds;
import unnamed.CategoryItems;
import unnamed.FontFactory;
import unnamed.Device;
import unnamed.Strings;
import unnamed.FavoriteData;
import unnamed.Font;
import unnamed.TextUtil;
import unnamed.Graphics;
import unnamed.ItemListener;
import unnamed.ItemStyle;

public final class LocationDetail extends Screen implements DataSource, ItemListener {
    private FavoriteData location = null;
    private Vector infoLines = null;
    private boolean inited = false;
    private ItemStyle leftKey = BaseScreen.BACK_COMMAND;
    private ItemStyle rightKey = BaseScreen.OK_COMMAND;
    private BaseScreen callScreen = null;
    private Vector menuItems = null;
    private ScrollList menu = null;

    /**
     * Pixel height of the action list, three line heights; paint uses it to find where the info
     * panel ends.
     */
    private int detailHeight;

    private int rowHeight;

    /**
     * Static layout values, read once when the class loads and shared by every instance; setSize
     * later reassigns textWidth for all of them.
     */
    private static int margin = Display.getMargin();
    private static int gap = Display.getGap();
    private static int borderSize = Display.getBorderSize();
    /**
     * Screen width minus one border on each side, for example 240 - (4 << 1) = 232.
     */
    private static int textWidth = ScreenManager.getWidth() - ( LocationDetail.borderSize << 1 );

    public LocationDetail( FavoriteData info ) {
        this( info, LocationCommandNames.detailMenuKey );
    }

    /**
     * menuKey is parsed by AddressKeys.parseItems into item tables, and the location must be
     * non-null because its listener is set right away.
     */
    public LocationDetail( FavoriteData info, String menuKey ) {
        location = info;
        infoLines = buildInfoLines( location );
        location.setListener( this );

        String menu = menuKey;

        LocationDetail detail = this;
        String detailKey = LocationCommandNames.detailMenuKey;
        detail.removeItem( detailKey );

        detail.addCommand( leftKey );

        // Without soft keys the OK command is offered. With soft keys only a select key gets a
        // right command, and SELECT is stored in rightKey so onCommand still recognizes it.
        if ( !Device.hasSoftKeys() ) {
            detail.addCommand( rightKey );
        } else if ( Device.hasSelectKey() ) {
            detail.rightKey = BaseScreen.SELECT_COMMAND;
            detail.addCommand( detail.rightKey );
        }

        Vector temp = AddressKeys.parseItems( menu );
        int size = temp.size();
        detail.menuItems = new Vector( size );

        // The parsed items are copied into a vector of the same size, and every later insert or
        // append goes into menuItems.
        for ( int index = 0; index < size; index++ ) {
            menuItems.addElement( temp.elementAt( index ) );
        }

        // A non-empty "text" vector in the extras adds a more-info item at the top, which carries
        // the location under "locInfo".
        if ( detail.location.getExtras() != null ) {
            LocationDetail locationDetail = detail;
            String key = "text";

            Vector textLines = null;
            textLines = ( Vector ) locationDetail.location.getExtras().get( key );
            int textCount = 0;

            if ( textLines != null && ( textCount = textLines.size() ) > 0 ) {
                Hashtable args = new Hashtable();
                args.put( "locInfo", locationDetail.location );
                String command = LocationCommandNames.textMenuCommandName;
                key = "TXT_MORE_INFO";
                Hashtable item = AddressKeys.createItem( key, null, null, command, args );
                menuItems.insertElementAt( item, 0 );
            }
        }

        String saveKey = Strings.getString( "TXT_SAVE" );
        String type = detail.location.getType();

        // Saved and favorite locations get rename and remove items. saveIndex is the index of the
        // first item whose localized text equals the localized TXT_SAVE, or 0 if none matches.
        if ( FavoriteData.TYPE_SAVED.equals( type ) || FavoriteData.TYPE_FAVORITE.equals( type ) ) {
            int saveIndex = 0;

            int menuSize = detail.menuItems.size();
            String text = null;

            for ( int index = 0; index < menuSize; index++ ) {
                Hashtable hashtable = ( Hashtable ) detail.menuItems.elementAt( index );
                String itemText = ( String ) hashtable.get( AddressKeys.TEXT_KEY );
                text = itemText != null ? Strings.getString( itemText ) : null;

                if ( saveKey.equals( text ) ) {
                    saveIndex = index;
                    break;
                }
            }

            Hashtable params;

            // The rename item is added only if its command class can be loaded; a
            // ClassNotFoundException just leaves it out.
            try {
                Class.forName( LocationCommandNames.saveCommandName );
                String key2 = "saveAction";
                params = new Hashtable();
                params.put( key2, "update" );
                params.put( "locInfo", detail.location );
                String name = LocationCommandNames.saveCommandName;
                String text2 = "TXT_RENAME";
                Hashtable item2 = AddressKeys.createItem( text2, null, null, name, params );
                detail.menuItems.insertElementAt( item2, saveIndex );
            } catch ( ClassNotFoundException error1 ) {
            }

            // Remove is inserted at the same index after rename, so it lands in front of it: [A,
            // Save, B] with saveIndex 1 becomes [A, Rename, Save, B], then [A, Remove, Rename,
            // Save, B].
            try {
                Class.forName( LocationCommandNames.removeCommandName );
                String property = "saveAction";
                params = new Hashtable();
                params.put( property, "remove" );
                params.put( "locInfo", detail.location );
                String command2 = LocationCommandNames.removeCommandName;
                String text3 = "TXT_REMOVE";
                Hashtable item3 = AddressKeys.createItem( text3, null, null, command2, params );
                detail.menuItems.insertElementAt( item3, saveIndex );
            } catch ( ClassNotFoundException error2 ) {
            }
        }

        // A category icon key looks up a call screen. With a hardware call key that screen becomes
        // a command, and onKey opens it. Otherwise, if the device has a phone, a "Call <dial
        // number>" item is appended as the last menu row.
        if ( detail.location.getIconKey().length() > 0 ) {
            detail.callScreen = CategoryItems.getCategoryScreen( detail.location.getIconKey() );

            if ( Device.hasCallKey() ) {
                if ( detail.callScreen != null ) {
                    detail.addCommand( detail.callScreen );
                }
            } else {
                DeviceIds.initialize();
                int categoryId = 0;
                DeviceIds.initialize();

                if ( DeviceIds.hasPhone() ) {
                    StringBuffer caption = new StringBuffer();
                    String callText = Strings.getString( "TXT_CALL" );
                    caption.append( callText );
                    caption.append( " " );
                    caption.append( detail.location.getDialNumber() );
                    Hashtable callItem = CategoryItems.createCallItem( detail.location.getIconKey(), caption.toString() );
                    detail.menuItems.addElement( callItem );
                }
            }
        }

        // Recent and history entries are not added again. Any Throwable from addRecent is only
        // logged, so building the screen still completes.
        if ( !FavoriteData.TYPE_RECENT.equals( type ) && !FavoriteData.TYPE_HISTORY.equals( type ) ) {
            try {
                LocationStore.addRecent( detail.location );
            } catch ( Throwable error3 ) {
                Logger.getInstance().log( "Error adding to recents:" );
                Logger.getInstance().log( error3.getClass() + ":" + error3.getMessage() );
            }
        }

        int width = ScreenManager.getWidth();
        int height = ScreenManager.getHeight();
        layoutDetail( width, height, 3, 3 );
    }

    /**
     * Replaces any existing list so repeated calls from setSize don't stack widgets. The list is
     * three line heights tall and anchored to the bottom: height 320 with line height 20 gives
     * detailHeight 60 and y 260.
     */
    private void layoutDetail( int width, int height, int cols, int rows ) {
        if ( menu != null ) {
            removeWidget( menu );
        }

        int x = 0;
        int y = 0;
        rowHeight = Display.getLineHeight();
        detailHeight = rowHeight * 3;
        y = height - detailHeight;
        menu = new ScrollList( x, y, width, detailHeight, 3, 1, this );
        addWidget( menu );
    }

    /**
     * Key code 7 opens callScreen and returns 2. With no callScreen it returns 1 without passing
     * the key on. Every other key goes to the base class.
     */
    public final int onKey( int key ) {
        int result = 1;

        if ( key == 7 ) {
            if ( callScreen != null ) {
                result = 2;
                ScreenManager.getInstance().showScreen( callScreen );
            }
        } else {
            result = super.onKey( key );
        }

        return result;
    }

    /**
     * Rebuilds the list for the new size and resets the shared text width.
     */
    public final void setSize( int width, int height ) {
        layoutDetail( width, height, 3, 3 );
        textWidth = width - ( borderSize << 1 );
    }

    /**
     * Draws the panel above the list: the first info line, then the rest in a fitted font, then
     * optional notes and the soft-key labels.
     */
    public final void paint( Graphics g ) {
        int x = 0;
        int y = 0;
        // Vertical padding inside a row; the detail font gets the row height minus padding on both
        // sides. With row 20 and margin 2: pad 2 + 2 = 4, font size 20 - 8 = 12.
        int infoYPad = margin + rowHeight / 10;
        Font detailFont = ScreenManager.getFont( rowHeight - ( infoYPad << 1 ), 1 );
        int detailY = ScreenManager.getHeight() - detailHeight;
        int frameInset = margin + gap;

        if ( 102 == 102 ) {
            // Fills the panel with palette color 18 and draws a separator in color 33 one pixel
            // above the list.
            g.setColor( Palette.getColor( 18 ) );
            g.fillRect( 0, 0, ScreenManager.getWidth(), detailY );
            g.setColor( Palette.getColor( 33 ) );
            g.drawLine( 0, detailY - 1, ScreenManager.getWidth(), detailY - 1 );
        } else {
            Display.drawFrame( g, 0, 0, ScreenManager.getWidth(), detailY, ( byte ) 1 );
            x = frameInset + 0;
            y = frameInset + 0;
            Display.drawFrame( g, x, y, ScreenManager.getWidth() - ( frameInset << 1 ), detailY - ( frameInset << 1 ), ( byte ) 2 );
        }

        // Padding is an eighth of the font height. Text starts at margin + textPad and loses
        // textPad on both sides of textWidth.
        int textPad = detailFont.getHeight() / 8;
        int locationWidth = textWidth - ( textPad << 1 );
        int locationX = x + ( margin + textPad );
        int deltaY = y + ( margin + textPad );
        Enumeration iter = infoLines.elements();

        // The first entry, the name or the combined address, is wrapped within the width, and the
        // returned y is where the next lines begin. The same enumeration then continues with the
        // remaining entries.
        if ( iter.hasMoreElements() ) {
            deltaY = Display.drawTextWithin( g, ( String ) iter.nextElement(), detailFont, locationWidth, locationX, deltaY );
        }

        // Pick the font variant with which all remaining lines fit the width and the free height
        Vector vector = infoLines;
        int bound = detailY - deltaY;
        int fontAlign = detailFont.getAlignment();
        int limit = 0;

        // limit caps how many entries of aligns are tried: detail font alignment 16 tries all
        // three, 0 tries the first two, and any other value tries only 8.
        if ( fontAlign == 16 ) {
            limit = 2;
        } else if ( fontAlign == 0 ) {
            limit = 1;
        }

        int[] aligns = {8, 0, 16};
        int candidateIndex = 0;
        int last = vector.size() - 1;

        for ( int index = 0; index <= limit; index++ ) {
            Font candidateFont = FontFactory.createFont( 64, 0, aligns[ index ] );

            for ( int row = 0; row < last && candidateFont.stringWidth( ( String ) vector.elementAt( row + 1 ) ) <= locationWidth; row++ ) {
                if ( row == last - 1 && last * candidateFont.getHeight() < bound ) {
                    candidateIndex = index;
                }
            }
        }

        Font lineFont = FontFactory.createFont( 64, 0, aligns[ candidateIndex ] );
        int lineHeight = lineFont.getHeight();
        boolean done = false;

        // The remaining entries are wrapped to the width. Once fewer than two line heights remain
        // above the list's top minus the border, that line is still drawn and drawing then stops.
        while ( iter.hasMoreElements() && !done ) {
            String detailString = ( String ) iter.nextElement();
            Vector detailLines = TextUtil.wrap( detailString, lineFont, locationWidth );
            int lineCount = detailLines.size();

            for ( int line = 0; line < lineCount && !done; line++ ) {
                String locationString = ( String ) detailLines.elementAt( line );

                if ( deltaY + ( lineHeight << 1 ) < detailY - borderSize ) {
                    deltaY = Display.drawText( g, locationString, lineFont, locationX, deltaY );
                } else {
                    deltaY = Display.drawText( g, locationString, lineFont, locationX, deltaY );
                    done = true;
                }
            }
        }

        // Notes are drawn right-aligned just above the list, unless the Notes-On-Location-Detail
        // property (default "true") is set to something other than true or the notes are empty.
        String notesOn = "Notes-On-Location-Detail";
        String defaultValue = "true";
        String value = PropertyStore.getProperty( notesOn, defaultValue );

        if ( value.equalsIgnoreCase( "true" ) && location.getNotes() != null && location.getNotes().length() > 0 ) {
            Font font = FontFactory.createFont( 64, 0, 8 );
            String notes = location.getNotes();
            int notesY = detailY - ( margin + textPad ) - font.getHeight();
            Display.drawText( g, notes, font, ScreenManager.getWidth() - ( margin + textPad ) - font.stringWidth( notes ), notesY );
        }

        paintKeys( g );
    }

    public final void onHide() {
        menu.onHide();
    }

    protected final void onShow() {
        menu.onShow();
    }

    /**
     * The right key moves focus into the action list; any other command goes to keyListener if one
     * is set.
     */
    public final void onCommand( ItemStyle command ) {
        if ( command == rightKey ) {
            setFocus( menu );
        } else if ( keyListener != null ) {
            keyListener.onEvent( command );
        }
    }

    public final Object getItem( int index ) {
        return menuItems.elementAt( index );
    }

    /**
     * Builds the screen named by the selected item's command key. It sets "locInfo" to this
     * location first, then copies the item's params, so a param with the same key replaces it. The
     * screen reaches the app only through keyListener, and the method always returns null.
     */
    public final BaseScreen createScreen( Widget source ) {
        int selectedIndex = menu.getSelectedRow();
        Hashtable menuItem = ( Hashtable ) menuItems.elementAt( selectedIndex );
        String commandKey = ( String ) menuItem.get( AddressKeys.COMMAND );
        BaseScreen screen = BaseScreen.createInstance( commandKey );

        if ( screen != null ) {
            String property = "locInfo";
            FavoriteData propertyValue = location;
            screen.setProperty( property, propertyValue );

            Hashtable screenArgs = ( Hashtable ) menuItem.get( AddressKeys.PARAMS );

            if ( screenArgs != null && screenArgs.size() > 0 ) {
                Enumeration keys = screenArgs.keys();

                while ( keys.hasMoreElements() ) {
                    String key = ( String ) keys.nextElement();
                    screen.setProperty( key, screenArgs.get( key ) );
                }
            }

            if ( keyListener != null ) {
                keyListener.onEvent( screen );
            }
        }

        return null;
    }

    public final Object getValue( ScrollList list, int sortColumn, int column, int row ) {
        return null;
    }

    /**
     * A TEXT_KEY label is localized, otherwise the raw TEXT is used, and "???" stands in when
     * neither exists.
     */
    public final String getLabel( int row, ItemFormat format ) {
        Hashtable menuItem = ( Hashtable ) menuItems.elementAt( row );
        String label = ( String ) menuItem.get( AddressKeys.TEXT_KEY );

        if ( label != null && label.length() > 0 ) {
            label = Strings.getString( label );
        } else {
            label = ( String ) menuItem.get( AddressKeys.TEXT );

            if ( label == null ) {
                label = "???";
            }
        }

        return label;
    }

    public final int getCount() {
        return menuItems.size();
    }

    /**
     * Any change in the location rebuilds the info lines, which the next paint draws.
     */
    public final void onEvent( Object event ) {
        infoLines = buildInfoLines( location );
    }

    public final void removeItem( Object item ) {
    }

    /**
     * A named location yields name, street, city, phone (only when SHOW_PHONE_NUMBER is 1) and
     * dial number, skipping blanks. An unnamed one yields a single entry of street and city joined
     * by a newline. That entry is dropped only when both are blank, since trimming removes the
     * lone newline.
     */
    private Vector buildInfoLines( FavoriteData data ) {
        Vector lines = new Vector();
        String name = data.getName();

        if ( name.length() > 0 ) {
            addIfNotEmpty( lines, name );
            addIfNotEmpty( lines, data.getStreet() );
            addIfNotEmpty( lines, data.getCity() );
            String axImportantProperty = ConfigKeys.SHOW_PHONE_NUMBER;
            Integer property = PropertyStore.getIntegerProperty( axImportantProperty );
            boolean showPhone = property.intValue() == 1;

            if ( showPhone ) {
                addIfNotEmpty( lines, data.getPhone() );
            }

            addIfNotEmpty( lines, data.getDialNumber() );
        } else {
            StringBuffer fullAddress = new StringBuffer( data.getStreet() );
            fullAddress.append( '\n' ).append( data.getCity() );
            addIfNotEmpty( lines, fullAddress.toString() );
        }

        return lines;
    }

    /**
     * Stores the trimmed text and drops text that is blank after trimming; text must not be null.
     */
    private static void addIfNotEmpty( Vector list, String text ) {
        String trimmed = text.trim();

        if ( !trimmed.equals( "" ) ) {
            list.addElement( trimmed );
        }
    }
}
