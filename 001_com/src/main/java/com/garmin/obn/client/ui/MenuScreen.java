/*
 * List screen that shows menu entries from a vector of item hashtables, or from a delegate
 * ItemSource, and turns the selected entry into a command. Construction runs configure, which
 * picks the icon-grid style from the first item, registers the back and select observers as the
 * device allows, and sets the listener. Setting the listener lays out the list: a ScrollList or
 * PagedGridView is created on the first call and only resized afterwards. The ItemSource callbacks
 * supply text, icon frame and count, forwarding to the delegate when one is set. On the select
 * command, resolve builds the command named by the selected item, fills in its arguments and extra
 * parameters, and passes it to the model.
 */
package com.garmin.obn.client.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.PropertyEvent;
import com.garmin.obn.client.sys.PropertyListener;

import unnamed.FlagSet;
import unnamed.Graphics2;
import unnamed.MenuDataBuilder;
import unnamed.Resources;
import unnamed.SettingKeys;
import unnamed.SpriteWrapper;
import unnamed.SysPageSettings;

public class MenuScreen extends ListScreen implements ItemSource, PropertyListener
{
    /**
     * Menu entries, each a Hashtable keyed by MenuDataBuilder keys; null when a delegate supplies
     * the items. Subclasses may repoint it before calling the inherited item methods.
     */
    protected Vector items2 = null;
    
    /**
     * Observed only when configure is asked for a back button.
     */
    private FlagSet defaultCommand = BaseCommand.backCommand;
    /**
     * Only this exact object triggers resolve in forwardEvent; configure swaps it for the select
     * command on devices with a dedicated OK key and three softkeys.
     */
    protected FlagSet selectCommand = BaseCommand.okCommand;
    
    /**
     * Created by the first layoutList call; methods that use it depend on layout having run, which
     * configure triggers through setListener.
     */
    private ScrollList itemList = null;
    
    /**
     * Icon sprite for item frames; when null, getItemData uses UI factory component 1001.
     */
    private SpriteWrapper icons = null;
    /**
     * Objects set on every resolved command with setObject, under their own keys.
     */
    private Hashtable extraParams = null;
    
    /**
     * Stays true after showItems or releaseItems, making refreshCursor redraw the whole screen
     * instead of only the list area.
     */
    private boolean needsRedraw = true;
    private boolean active = false;
    
    /**
     * When set, answers text, data, count and resolution requests in place of items2.
     */
    private ItemSource delegate = null;
    private boolean twoColumn = false;
    
    /**
     * Set by configure from the first item; chooses the PagedGridView grid over the row list.
     */
    private boolean iconStyle = false;
    
    /**
     * Keeps the back command and uses one column. extraParams is assigned only after the main
     * constructor returns, so it is still null while configure and the first layout run; only
     * resolve reads it.
     */
    public MenuScreen( Vector items1, Hashtable extraParams, MessageBox listener )
    {
        this( items1, true, false, listener );
        this.extraParams = extraParams;
    }
    
    public MenuScreen( Vector items1, boolean withDefault, Hashtable extraParams, MessageBox listener )
    {
        this( items1, withDefault, false, listener );
        this.extraParams = extraParams;
    }

    public MenuScreen( Vector items1, boolean withDefault, boolean isTwoColumn, MessageBox listener, Hashtable extraParams )
    {
        this( items1, withDefault, isTwoColumn, listener );
        this.extraParams = extraParams;
    }

    /**
     * Registers for language changes before validating, so the texts can be re-resolved later. A
     * null or empty vector raises a RuntimeException.
     */
    public MenuScreen( Vector items, boolean withDefault, boolean isTwoColumn, MessageBox listener )
    {
        AppConfig.addListener( SettingKeys.lastLanguageKey, this );

        if ( items == null || items.size() <= 0 )
            throw new RuntimeException( "zero menu items in MenuScreen ctor" );

        this.items2 = items;
        this.configure( withDefault, isTwoColumn, listener );
    }
    
    /**
     * Delegate form: items2 stays null, so configure leaves iconStyle false, and no language
     * listener is registered.
     */
    public MenuScreen( ItemSource delegate, boolean withDefault, boolean isTwoColumn, MessageBox listener )
    {
        this.delegate = delegate;
        configure( withDefault, isTwoColumn, listener );
    }
    
    public final void setSelectedIndex2( int index )
    {
        this.itemList.setSelectedIndex( index );
    }
    
    public final void setScrollOffset( int offset )
    {
        this.itemList.setTopIndex( offset );
    }
    
    public final void setIcons( SpriteWrapper sprite )
    {
        this.icons = sprite;
    }
    
    /**
     * Layout is redone because the listener's height determines where the list starts.
     */
    public final void setListener( MessageBox listener )
    {
        super.setListener( listener );
        layoutList( ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight() );
    }
    
    /**
     * Without a delegate, out-of-range indices return null. The text comes from the resource id
     * when present, otherwise from the literal text entry, otherwise "???".
     */
    public String getItemText( ScrollList list, int itemIndex, IntTriple colorOut )
    {
        if( this.delegate != null )
        {
            return this.delegate.getItemText( list, itemIndex, colorOut );
        }

        int i = itemIndex;
        Vector itemSet = this.items2;
        if( i < 0 || i >= itemSet.size() )
        {
            return null;
        }

        Hashtable item = (Hashtable) itemSet.elementAt( i );
        
        // A resource id takes precedence over a literal text entry.
        Integer integerTextId = (Integer) item.get( MenuDataBuilder.textIdKey );
        String text;
        if( integerTextId == null )
        {
            text = (String) item.get( MenuDataBuilder.textKey ); 
            if( text == null )
            {
                text = "???";
            }
        }
        else
        {
            text = Resources.getString( integerTextId.intValue() );
        }
        return text;
    }
    
    /**
     * Returns a SpriteFrame for the item's frame-index string, or null when the item has none. The
     * index must lie within items2, because it is not range-checked here.
     */
    public Object getItemData( ScrollList list, int index )
    {
        if( this.delegate != null )
        {
            return this.delegate.getItemData( list, index );
        }
        
        SpriteFrame sf = null;
        Hashtable item = (Hashtable) ( this.items2.elementAt( index ) );

        String s = (String) item.get( MenuDataBuilder.frameIndexKey );
        if( s != null )
        {
            SpriteWrapper sprite = null;
            if( this.icons != null  )
            {
                sprite = this.icons;
            }
            else
            {
                sprite = UiFactory.getComponent( 1001 );
            }
            sf = new SpriteFrame( sprite, s );
        }
        return sf;
    }
    
    /**
     * Without a delegate, the answer is the size of items2, so a subclass can repoint items2 first
     * to get a per-list count.
     */
    public int getItemType( ScrollList list )
    {
        if( this.delegate != null )
        {
            return this.delegate.getItemType( list );
        }

        return this.items2.size();
    }
    
    /**
     * The header content is painted only when the clip starts at the top and a listener exists.
     * Layout is recomputed from the current screen size on every paint, before the items are
     * drawn.
     */
    public void paint( Graphics2 g )
    {
        MenuDrawing.fillBackground( g );
        if( (g.getClipY() == 0) && (this.listener != null) )
        {
            paintContent( g, null );
        }

        int clipWidth = ScreenManager.getScreenWidth();
        int clipHeight = ScreenManager.getScreenHeight();
        layoutList( clipWidth, clipHeight  );

        paintItems( g );
    }
    
    /**
     * Places the list below the listener's area. In row mode the row count is the remaining height
     * divided by clipY, minus two in two-column mode. For example, height 320, yOffset 40 and
     * clipY 20 give 280 remaining, so 14 rows, or 12 in two columns.
     */
    protected void layoutList( int width, int height )
    {
        int yOffset = 0;
        int clipY  = MenuDrawing.getScreenHeight();
        
        // The listener's height is first set to clipY, and whatever height it then reports becomes
        // the list's top offset.
        if( this.listener != null )
        {
            this.listener.setHeight(clipY);
            yOffset = this.listener.getHeight();
        }

        if( !this.iconStyle )
        {
            // Created and added as a child once; later calls only update the geometry of the same
            // widget.
            if( this.itemList == null )
            {
                int numColumns = ( this.twoColumn ? 2 : 1 );
                int remainingHeight = ( height - yOffset );
                int numRows = ( this.twoColumn ? (( remainingHeight / clipY ) - 2) : ( remainingHeight / clipY ));
                this.itemList = new ScrollList ( 0, yOffset, width, remainingHeight, numRows, numColumns, this );
                addItem( this.itemList );
            }
            else
            {
                this.itemList.setGeometry( 0,               //x-coord 
                                yOffset,                //y-coord
                                width,                //clip width
                                height - yOffset,     //clip height
                                this.twoColumn ? ((( height - yOffset ) / clipY ) - 2) : ( (height - yOffset) / clipY ),       //number of rows
                                this.twoColumn ? 2 : 1      //number of columns
                                );
            }
        }
        else
        {
            // Icon grid inset by 2 pixels on each side, with 3 columns in landscape and 2 in
            // portrait; the initial 3 is replaced in both branches.
            int numColumns = 3;
            
            int itemWidth = width - 4;
            int itemHeight = height - yOffset - 4;
            int startX = 2;
            int startY = yOffset + 2;
            
                        
            if( ScreenManager.getScreenWidth() > ScreenManager.getScreenHeight() )
            {
                    numColumns = 3;
            }
            else
            {
                    numColumns = 2;
            }
            
            if( this.itemList == null )
            {
                PagedGridView pagedView = PagedGridView.create( startX, startY, itemWidth, itemHeight, numColumns, height - 4, this );
                pagedView.enableAnimation( true );
                this.itemList = pagedView;
                
                addItem( this.itemList );
            }
            else
            {
                // An existing list that is not a PagedGridView is left as it is.
                if( this.itemList instanceof PagedGridView )
                {
                        PagedGridView pagedView = (PagedGridView) this.itemList;
                        pagedView.reset( startX, startY, itemWidth, itemHeight, numColumns, height - 4 );
                }
            }
        }
    }
    
    /**
     * The comparison is by identity; any other event is passed to the model when one is present.
     */
    public void forwardEvent( FlagSet eventFlags )
    {
        if( eventFlags == this.selectCommand )
        {
            resolve( this.itemList );
        }
        else
        {
            if( this.model != null )
            {
                this.model.onCommand( eventFlags );
            }
        }
    }
    
    /**
     * Without a delegate, the widget must be a ScrollList, and its selected item's class entry
     * names the command to create. Items without arguments skip setProperties, and extraParams are
     * applied afterwards. A non-null command goes to the model, and the method itself always
     * returns null.
     */
    public BaseCommand resolve( Widget widget )
    {
        BaseCommand command = null;
        
        if( this.delegate != null )
        {
            command = this.delegate.resolve( widget );
        }
        else
        {
            int index = ( (ScrollList) widget ).getSelectedIndex();
            Hashtable item = (Hashtable) this.items2.elementAt( index );
            String name = (String) item.get( MenuDataBuilder.classKey );
            command = BaseCommand.createCommand( name );
            if( command != null )
            {
                Hashtable args = (Hashtable) item.get( MenuDataBuilder.argumentsKey );

                // A new table, so the command's properties are separate from the item's argument
                // table, though the values themselves are shared.
                Hashtable props = new Hashtable();

                if( args != null )
                {
                    Enumeration keys = args.keys();
                    while( keys.hasMoreElements() )
                    {
                        String key = (String) keys.nextElement();
                        props.put( key, args.get( key ) );
                    }
                    command.setProperties( props );
                }

                if( this.extraParams != null )
                {
                    Enumeration keys = this.extraParams.keys();
                    while( keys.hasMoreElements() )
                    {
                        String key = (String) keys.nextElement();
                        command.setObject( key, this.extraParams.get( key ) );
                    }
                }
            }
        }
        // Commands resolved by the delegate also reach the model here.
        if( command != null )
        {
            if( this.model != null )
            {
                this.model.onCommand( command );
            }
        }
        return null;
    }
    
    public final void showItems()
    {
        this.needsRedraw = true;
    }
    
    /**
     * Calls release(4) on the display and requests a full redraw on the next refreshCursor.
     */
    public final void releaseItems()
    {
        ScreenManager.getDisplay().release( 4 );
        this.needsRedraw = true;
    }
    
    /**
     * A full redraw is done when there is no listener, the listener is not selectable, or a full
     * redraw was requested. Otherwise only the region starting at the listener's height is
     * redrawn.
     */
    public final void refreshCursor()
    {
        if( (this.listener == null) || (this.listener.isSelectable() == false) || this.needsRedraw )
        {
            ScreenManager.redrawScreen();
        }
        else
        {
            ScreenManager.redrawRegion( 0, this.listener.getHeight(), ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight() );
        }
    }
    
    public final void setActive( boolean active )
    {
        this.active = active;
    }
    
    public final boolean isActive()
    {
        return this.active;
    }
    
    /**
     * Runs from the constructors before any layout, and SplitMenuScreen overrides it. Without a
     * dedicated OK key, okCommand is observed. With one, selectCommand is observed only on
     * three-softkey devices; otherwise no select command is registered.
     */
    protected void configure( boolean back, boolean twoColumn, MessageBox listener )
    {
        this.iconStyle = false;
        int n = 0;
        // the first item's "style" entry selects the icon grid layout
        if( this.items2 != null && (n = this.items2.size()) > 0 )
        {
            Hashtable item = (Hashtable) this.items2.elementAt( 0 ); 
            String value = (String) item.get( "style" );
            // Only the string "1" turns the grid on; a missing or different value keeps the row
            // list.
            if( "1".equals( value ) )
            {
                this.iconStyle = true;
            }
        }
        
        this.twoColumn = twoColumn;
        
        if( back )
        {
            this.addObserver( this.defaultCommand );
        }
        
        if( !SysPageSettings.isDedicatedOkKey() )
        {
            this.addObserver( this.selectCommand );
        }
        else if( SysPageSettings.isThreeSoftkeys() )
        {
            this.selectCommand = BaseCommand.selectCommand;
            this.addObserver( this.selectCommand );
        }
        
        // setListener triggers layoutList, so iconStyle and twoColumn must be set before this
        // call.
        setListener( listener );
    }
    
    /**
     * Re-resolves the items' text ids when the language setting changes; a delegate-backed screen
     * has no items2 to update.
     */
    public final void onChange( PropertyEvent event )
    {
        if( event.getName().equals( SettingKeys.lastLanguageKey ) )
        {
            if( this.items2 != null )
            {
                MenuDataBuilder.resolveTextIds( this.items2 );
            }
        }
    }
}
