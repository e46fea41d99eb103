/*
 * Lists locations in a scroll or compact list, with an optional trailing "More" entry that loads
 * further results. Hashtable input is converted to FavoriteData, and itemArray mirrors the loaded
 * locations without the More entry so it can be handed to a map screen. Choosing a row in
 * createScreen opens the More handler, the map screen, a selection handler or the location's
 * detail screen. onResponse receives the next page, with a status table first and item tables
 * after it. It appends the new items, re-adds More while the status says more, selects the first
 * new row and goes back.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.ListModel;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.ui.ValueChangeListener;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ItemFormat;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Display;
import com.garmin.obn.client.sys.Diagnostics;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.QueryListener;
import unnamed.Graphics;
import unnamed.ItemListener;
import unnamed.Device;
import unnamed.Strings;
import unnamed.FavoriteData;
import unnamed.ItemStyle;
import unnamed.Keys;

public final class LocationMenu extends Screen implements QueryListener, ListModel, ScreenListener, ItemListener {
    /**
     * Loaded locations in list order, without the More entry; it is grown in onResponse and passed
     * to the map screen as "locInfo".
     */
    private FavoriteData[] itemArray = null;
    private Vector items = null;
    private String listKey = null;
    private ScrollList menu = null;
    /**
     * Entries that paint, getLabel and createScreen recognize by identity, not by content.
     */
    private FavoriteData moreItem = new FavoriteData( Strings.getString( "TXT_MORE" ) );
    private FavoriteData mapItem = new FavoriteData( Strings.getString( "TXT_VIEW_MAP" ) );
    private BaseLocationCommand moreHandler = null;
    private BaseScreen mapScreen = null;
    private ValueChangeListener selectionHandler = null;
    private final ItemStyle leftKey = BaseScreen.BACK_COMMAND;
    private ItemStyle rightKey = BaseScreen.OK_COMMAND;
    /**
     * When true, rows without a custom label show the name instead of the label.
     */
    private boolean altLabels = false;
    private boolean compactMode = false;

    public LocationMenu( Vector items, String key ) {
        this( items, key, null, false );
    }

    public LocationMenu( Vector items, String key, boolean compactMode ) {
        this( items, key, null, compactMode );
    }

    public LocationMenu( Vector items, String key, BaseLocationCommand moreHandler, boolean compactMode ) {
        this( items, key, moreHandler, null, compactMode );
    }

    /**
     * The type of the first element decides whether items are converted from Hashtables or used as
     * they are. Every location gets this screen as its listener.
     */
    public LocationMenu( Vector items, String key, BaseLocationCommand moreHandler, TextLabel titleLabel, boolean compactMode ) {
        listKey = key;
        this.compactMode = compactMode;

        if ( items.size() > 0 ) {
            Object firstItem = items.elementAt( 0 );

            if ( firstItem instanceof Hashtable ) {
                this.items = FavoriteData.createList( items, key );
            } else {
                this.items = items;
            }

            itemArray = new FavoriteData[ this.items.size() ];
            this.items.copyInto( itemArray );
            int size = this.items.size();

            for ( int index = 0; index < size; index++ ) {
                ( ( FavoriteData ) this.items.elementAt( index ) ).setListener( this );
            }
        } else {
            this.items = items;
            itemArray = new FavoriteData[ 0 ];
        }

        // An explicit title label wins. Without one a location title is created, except in compact
        // mode, which gets no title.
        if ( titleLabel == null ) {
            if ( !compactMode ) {
                title = new LocationLabelPainter();
            }
        } else {
            title = titleLabel;
        }

        int screenWidth = ScreenManager.getWidth();
        int screenHeight = ScreenManager.getHeight();
        layoutMenu( screenWidth, screenHeight );
        addCommand( leftKey );

        if ( !Device.hasSoftKeys() ) {
            addCommand( rightKey );
        } else if ( Device.hasSelectKey() ) {
            rightKey = BaseScreen.SELECT_COMMAND;
            addCommand( rightKey );
        }

        // The More entry is appended last, and only when a handler exists to load further results.
        if ( moreHandler != null ) {
            this.moreHandler = moreHandler;
            moreItem.setListener( this );
            this.items.addElement( moreItem );
        }

        // Listens for screen changes until this screen is shown; onScreenShown then unregisters
        // it.
        ScreenManager.addScreenListener( this );
    }

    public final void setSelectionHandler( ValueChangeListener handler ) {
        selectionHandler = handler;
    }

    /**
     * Sets keypad mode 4 before the base class shows the screen.
     */
    public final void onShow() {
        ScreenManager.getKeypad().setMode( 4 );
        super.onShow();
    }

    public final void onHide() {
        super.onHide();
    }

    public final void setSize( int width, int height ) {
        layoutMenu( width, height );
    }

    /**
     * With a title the list starts one row down and loses the title height, for example 300 - 20 =
     * 280 pixels, or 14 rows of 20. The first call creates a ScrollList or, in compact mode, a
     * CompactList; later calls only resize it.
     */
    private void layoutMenu( int width, int height ) {
        int rowHeight = Display.getLineHeight();
        int titleHeight = 0;
        int menuHeight = 0;
        int menuY = 0;

        if ( title != null ) {
            title.setLineHeight( rowHeight );
            titleHeight = title.getLineHeight();
            menuY = rowHeight;
            menuHeight = height - titleHeight;
        } else {
            menuY = 0;
            menuHeight = height;
        }

        int pageCount = menuHeight / rowHeight;

        if ( menu == null && !compactMode ) {
            menu = new ScrollList( 0, menuY, width, menuHeight, pageCount, 1, this );
            addWidget( menu );
        } else if ( menu == null && compactMode ) {
            menu = new CompactList( 0, menuY, width, menuHeight, this );
            addWidget( menu );
        } else {
            menu.setBounds( 0, menuY, width, menuHeight, pageCount, 1 );
        }
    }

    /**
     * Nothing is drawn while the list is empty. Otherwise a full-mode title shows the selected
     * row's title, with fixed text for More and the map entry.
     */
    public final void paint( Graphics g ) {
        String titleText = null;

        if ( items.size() > 0 ) {
            if ( title != null && !compactMode ) {
                int selection = menu.getSelectedRow();
                FavoriteData data = ( FavoriteData ) items.elementAt( selection );

                if ( data == moreItem ) {
                    titleText = Strings.getString( "TXT_MORE" );
                } else if ( data == mapItem ) {
                    titleText = mapItem.getLabel();
                } else {
                    titleText = data.getTitle();
                }
            }

            paintTitle( g, titleText );
            paintKeys( g );
        }
    }

    protected final int getCommandIndex( int keyCode ) {
        return super.getCommandIndex( keyCode );
    }

    public final void onCommand( ItemStyle command ) {
        if ( command == rightKey ) {
            setFocus( menu );
        } else if ( keyListener != null ) {
            keyListener.onEvent( command );
        }
    }

    public final Object getItem( int index ) {
        return items.elementAt( index );
    }

    /**
     * More opens moreHandler and the map entry opens mapScreen. Any other row goes to
     * selectionHandler if one is set, without navigating; otherwise it opens the location's detail
     * screen from LocationStore.
     */
    public final BaseScreen createScreen( Widget sender ) {
        int choice = menu.getSelectedRow();
        FavoriteData data = ( FavoriteData ) items.elementAt( choice );
        BaseScreen nextScreen = null;

        if ( data == moreItem ) {
            if ( moreHandler != null ) {
                nextScreen = moreHandler;
            }
        } else if ( data == mapItem ) {
            if ( mapScreen != null ) {
                nextScreen = mapScreen;
            }
        } else {
            if ( selectionHandler != null ) {
                selectionHandler.onValueChanged( data, choice );
                return null;
            }

            nextScreen = LocationStore.getDetailScreen( data );
        }

        ScreenManager.getInstance().showScreen( nextScreen );
        return null;
    }

    public final Object getValue( ScrollList list, int sortColumn, int column, int row ) {
        return null;
    }

    /**
     * The row text is the custom label, or else the name or label depending on altLabels. An empty
     * result falls back to "street city", trimmed. More and map rows also get alignment 2 and span
     * 1 when a format is given.
     */
    public final String getLabel( int index, ItemFormat format ) {
        FavoriteData data = ( FavoriteData ) items.elementAt( index );
        String label = null;

        if ( data.hasCustomLabel() ) {
            label = data.getCustomLabel();
        } else {
            if ( altLabels ) {
                label = data.getName();
            } else {
                label = data.getLabel();
            }
        }

        if ( label == null || label.length() <= 0 ) {
            StringBuffer sb = new StringBuffer();
            sb.append( data.getStreet() ).append( ' ' ).append( data.getCity() );
            label = sb.toString().trim();
        }

        if ( ( data == moreItem || data == mapItem ) && format != null ) {
            format.setAlignment( 2 );
            format.setSpan( 1 );
        }

        return label;
    }

    public final String getSubLabel( int index ) {
        return null;
    }

    public final String getHint( int index ) {
        return null;
    }

    public final int getCount() {
        return items.size();
    }

    public final void onError( Throwable error ) {
        Diagnostics.getInstance().report( error );
    }

    /**
     * Example: items [A, B, More] and response [info, x, y]. More is removed, currentCount is 2
     * and items become [A, B, x, y]. A MORE status sets the handler index to 4 and re-adds More,
     * then row 2, the first new item, is selected. Any Throwable is reported, and goBack runs in
     * both cases.
     */
    public final void onResponse( Object response ) {
        try {
            Vector list = ( Vector ) response;
            Hashtable info = ( Hashtable ) list.elementAt( 0 );
            list.removeElementAt( 0 );
            int selectedRow = items.size() - 1;
            FavoriteData data = ( FavoriteData ) items.elementAt( selectedRow );

            if ( data == moreItem ) {
                items.removeElementAt( selectedRow );
            }

            int currentCount = items.size();
            int newItemCount = list.size();
            FavoriteData[] tempArray = new FavoriteData[itemArray.length + newItemCount];
            System.arraycopy( itemArray, 0, tempArray, 0, itemArray.length );

            for ( int index = 0; index < newItemCount; index++ ) {
                Hashtable newData = ( Hashtable ) list.elementAt( index );
                FavoriteData newItem = FavoriteData.create( newData, listKey );
                newItem.setListener( this );
                items.addElement( newItem );
                tempArray[ itemArray.length + index ] = newItem;
            }

            itemArray = tempArray;

            if ( mapScreen != null ) {
                mapScreen.setProperty( "locInfo", itemArray );
            }

            String status = ( String ) info.get( Keys.STATUS );

            if ( status.equals( Keys.MORE ) ) {
                moreHandler.setSelectedIndex( items.size() );
                items.addElement( moreItem );
            }

            menu.selectRow( currentCount );
        } catch ( Throwable error ) {
            onError( error );
        }

        ScreenManager.getInstance().goBack( null );
    }

    /**
     * When this screen comes back, the More handler is reset and the listener removes itself.
     */
    public final void onScreenShown( Screen screen ) {
        if ( screen == this ) {
            if ( moreHandler != null ) {
                moreHandler.reset();
            }

            ScreenManager.removeScreenListener( this );
        }
    }

    public final void onScreenHidden( Screen screen ) {
    }

    public final void onEvent( Object event ) {
    }

    /**
     * Keeps the selection in range: with 5 items and row 4 selected, removing one leaves 4 items,
     * so row 3 is selected.
     */
    public final void removeItem( Object item ) {
        items.removeElement( item );
        int selectedIndex = menu.getSelectedRow();

        if ( ( selectedIndex > ( items.size() - 1 ) ) && selectedIndex > 0 ) {
            menu.selectRow( selectedIndex - 1 );
        }
    }

    public final void enableAltLabels( boolean alt ) {
        altLabels = alt;
    }

    /**
     * The screen is added as a command only the first time; each call passes it the current
     * itemArray.
     */
    public final void setMapScreen( BaseScreen screen ) {
        if ( mapScreen == null ) {
            addCommand( screen );
        }

        mapScreen = screen;
        mapScreen.setProperty( "locInfo", itemArray );
    }

    /**
     * Re-lays out the list because adding or removing a title changes its top and height.
     */
    public final void setTitle( TextLabel label ) {
        super.setTitle( label );
        layoutMenu( ScreenManager.getWidth(), ScreenManager.getHeight() );
    }
}
