/*
 * Menu screen that splits its items into two PagedGridView panels: the first two items go to panel
 * A and the rest to panel B. The inherited item methods read items2, so getItemText, getItemType
 * and resolve first point items2 at the vector of the panel being asked about, then delegate to
 * MenuScreen. In landscape, layout places panel B in a strip along the bottom; in portrait it
 * places it along the right edge. Paint fills that strip with a theme color. Static accessors give
 * other classes in the package the panels, orientation and row heights, and drawFrame paints a box
 * from four corner sprite frames and filled rectangles.
 */
package com.garmin.obn.client.ui;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FlagSet;
import unnamed.Graphics2;
import unnamed.MenuDataBuilder;
import unnamed.SpriteWrapper;
import unnamed.SysPageSettings;

public final class SplitMenuScreen extends MenuScreen
{
    /**
     * Panel A shows the two top items; panel B shows all the remaining ones.
     */
    private PagedGridView panelA;
    private PagedGridView panelB;
    
    /**
     * The top and bottom item vectors are built once in configure; items2 is repointed at one of
     * them before each inherited lookup.
     */
    private Vector topItems;
    private Vector bottomItems;
    /**
     * Edge where paint starts the strip's background: a y coordinate in landscape and an x
     * coordinate in portrait, set near the middle of the strip.
     */
    private int labelY;
    
    /**
     * Orientation from the last layoutList call, read through isLandscape.
     */
    private boolean landscape;
    /**
     * One slot per bottom item, allocated in configure and exposed through getRowHeights.
     */
    private int[] rowHeights;
    
    /**
     * configure runs inside the super constructor after items2 is assigned, so it can already
     * split the items; no field here has an initializer that would reset what it sets.
     */
    public SplitMenuScreen( Vector itemSet, MessageBox listener )
    {
        super( itemSet, false, false, listener );
    }

    /**
     * Registers the select command as the base does, but never the back command, and leaves
     * iconStyle false. At least two items are needed, or elementAt fails for the top panel.
     */
    protected final void configure( boolean hasBackButton, boolean twoColumn, MessageBox listener )
    {
        
        if( !SysPageSettings.isDedicatedOkKey() )
        {
            this.addObserver( this.selectCommand );
        }
        else if( SysPageSettings.isThreeSoftkeys() )
        {
            this.selectCommand = BaseCommand.selectCommand;
            this.addObserver( this.selectCommand );
        }
        
        Vector allItems = this.items2;
        int length = allItems.size();
        // For example, 5 items give 2 top items, 3 bottom items and rowHeights of length 3.
        int bottomCount = length - 2;
        
        this.topItems = new Vector();
        this.bottomItems = new Vector();
                
        // the first two items form the top panel, the rest the bottom panel
        int i = 0;
        while ( i < 2 )
        {
            this.topItems.addElement( allItems.elementAt( i ) );
            ++i;
        }
        while ( i < length )
        {
            this.bottomItems.addElement( allItems.elementAt( i ) );
            ++i;
        }
        
        this.rowHeights = new int[ bottomCount ];
        
        setListener( listener );
    }
    
    /**
     * Landscape: foot is the height of component 1003 plus 4, and panel B is a strip that tall at
     * the bottom, inset by a quarter of the sprite width on each side. Panel A spans the full
     * width from the listener down, leaving foot plus a third of foot. For example, height 240,
     * listener 30 and sprite height 36 give foot 40, yPanelB 200, hPanelA 157 and labelY 218.
     */
    protected final void layoutList( int width, int height )
    {
        this.landscape = width >= height;
        if ( this.landscape )
        {
            int listener_ = this.listener == null ? 0 : this.listener.getHeight();
            int foot = UiFactory.getComponent( 1003 ).getHeight() + 4;
            int yPanelB = height - foot;
            int yPanelA = listener_;
            int hPanelA = height - foot - listener_ - ( foot / 3 );
            int x = UiFactory.getComponent( 1003 ).getWidth() / 4;
            int wPanelA = width - ( x << 1 );
            
            this.labelY = yPanelB + ( foot >> 1 ) - 2;
            // Both panels are created and added once, panel A before panel B; later layouts only
            // call setup.
            if ( ( this.panelB == null ) || ( this.panelA == null ) )
            {
                this.panelB = new IconList( this, x, yPanelB, wPanelA, foot, 1, 0, 1002, this );
                this.panelA = new RouteStepHandler( this, 0, yPanelA, width, hPanelA, 1, 2, 1002, this );
                this.addItem( this.panelA );
                this.addItem( this.panelB );
            }
            else 
            {
                this.panelB.setup( x, yPanelB, wPanelA, foot, 1, 0, 1002 );
                this.panelA.setup( 0, yPanelA, width, hPanelA, 1, 2, 1002 );
            }
        }
        else
        {
            // Portrait: foot is the sprite width plus 4, panel B is a column at the right edge and
            // panel A fills the rest below the listener. For example, width 240 and sprite width
            // 36 give xPanelB 200 and labelY 218.
            int listener_ = this.listener == null ? 0 : this.listener.getHeight();
            int foot = UiFactory.getComponent( 1003 ).getWidth() + 4;
            int xPanelB = width - foot;
            int xPanelA = 0;
            int yPanelB = listener_;
            int yPanelA = listener_;
            int wPanelA = width - foot;
            int hPanelA = height - listener_;
            this.labelY = xPanelB + ( foot >> 1 ) - 2;
            
            if ( ( this.panelB == null ) || ( this.panelA == null ) )
            {
                this.panelB = new IconList( this, xPanelB, yPanelB, foot, height - listener_, 0, 1, 1001, this );
                this.panelA = new RouteStepHandler( this, xPanelA, yPanelA, wPanelA, hPanelA, 2, 1, 1001, this );
                this.addItem( this.panelA );
                this.addItem( this.panelB );
            }
            else 
            {
                this.panelB.setup( xPanelB, yPanelB, foot, height - listener_, 0, 1, 1001 );
                this.panelA.setup( xPanelA, yPanelA, wPanelA, hPanelA, 2, 1, 1001 );
            }
        }
    }

    /**
     * Panel A uses frames 0 and 2 for its two items, and panel B takes the item's frame-index
     * entry, or 0. The selected item of the focused panel gets the next frame; for example, item 1
     * of a focused panel A shows frame 3. The sprite is component 1002 for panel A and 1003 for
     * panel B.
     */
    public final Object getItemData( ScrollList list, int index )
    {
        int frame = 0;
        SpriteFrame sf = null;
        
        if ( list == this.panelA )
        {
            frame = index == 0 ? 0 : 2;
        }
        else 
        {
            // Indexes bottomItems directly, not items2.
            Hashtable item = (Hashtable) this.bottomItems.elementAt( index );
            String s = (String) item.get( MenuDataBuilder.frameIndexKey );
            if( s != null )
            {
                // A non-numeric entry makes parseInt throw NumberFormatException.
                frame = Integer.parseInt( s );
            }
        }
        {
            int selIndex = list.getSelectedIndex();
            int focIndex = this.getSelectedIndex();
            Widget[] items = this.getItems();
            
            // the selected item of the focused list uses the highlighted frame
            if ( ( selIndex == index ) && ( focIndex < items.length ) && ( items[focIndex] == list ) )
            {
                frame ++;
            }
            sf = new SpriteFrame( list ==  this.panelA ? UiFactory.getComponent( 1002 ) : UiFactory.getComponent( 1003 ), frame );
        }
        
        return sf;
    }
    
    public final String getItemText( ScrollList list, int itemIndex, IntTriple colorOut )
    {
        // After the switch, index 0 on panel B is the third item of the original vector.
        this.items2 = list == this.panelA ? this.topItems : this.bottomItems;
        return super.getItemText( list, itemIndex, colorOut );
    }
    
    public final int getItemType( ScrollList list )
    {
        this.items2 = list == this.panelA ? this.topItems : this.bottomItems;
        return super.getItemType( list );
    }
    
    public final void paint( Graphics2 g )
    {
        MenuDrawing.fillBackground( g );
        
        // Orientation here comes from the current screen size, not from the landscape field.
        boolean landscape = ScreenManager.getScreenWidth() >= ScreenManager.getScreenHeight();
        
        int color1 = MenuColors.getThemeColor( 38 );
        int color2 = MenuColors.getThemeColor( 36 );
        
        if( landscape )
        {
            // Fills from labelY to the far screen edge with theme color 36, behind panel B.
            g.setColor( color2 );
            g.fillRect( 0, this.labelY, ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight() - this.labelY );
            g.setColor( color1 );
            g.fillRect( 0, this.labelY, ScreenManager.getScreenWidth(), 0 );
        }
        else
        {
            g.setColor( color2 );
            g.fillRect( this.labelY, 0, ScreenManager.getScreenWidth() - this.labelY, ScreenManager.getScreenHeight() );
            g.setColor( color1 );
            g.fillRect( this.labelY, 0, 0, ScreenManager.getScreenHeight() );
        }
        
        // The header is painted when the clip starts within the listener's height, not only at the
        // top as in the base class.
        if( (this.listener != null) && (g.getClipY() <= this.listener.getHeight()) )
        {
            this.paintContent( g, null );
        }
        
        this.paintItems( g );
    }
    
    public final BaseCommand resolve( Widget widget )
    {
        // Any widget other than panel A resolves against the bottom items.
        this.items2 = widget == this.panelA ? this.topItems : this.bottomItems;  
        return super.resolve( widget );
    }
    
    public final void forwardEvent( FlagSet eventFlags )
    {
        if ( eventFlags == this.selectCommand )
        {
            // Resolves the focused child panel instead of the base list.
            this.resolve( getItems()[ this.getSelectedIndex() ] );
        }
        else
        {
            if ( this.model != null )
            {
                this.model.onCommand( eventFlags );
            }
        }
    }

    /**
     * Package-level accessors that take the screen as a parameter and return its fields directly.
     */
    static boolean isLandscape( SplitMenuScreen screen )
    {
        return screen.landscape;
    }
    
    static PagedGridView getPanelA( SplitMenuScreen screen )
    {
        return screen.panelA;
    }
    
    static PagedGridView getPanelB( SplitMenuScreen screen )
    {
        return screen.panelB;
    }
    
    static int[] getRowHeights( SplitMenuScreen screen )
    {
        return screen.rowHeights;
    }

    /**
     * Draws frames 0 to 3 of component 1008 at the top-left, top-right, bottom-left and
     * bottom-right corners, using the sprite width as the corner size both ways. The current color
     * fills the edge strips between the corners and the middle band. For example, a 100 by 60 box
     * with an 8-pixel sprite gets 84-wide edge strips and a 100 by 44 middle band.
     */
    static void drawFrame( SplitMenuScreen screen, Graphics2 g, int x, int y, int w, int h )
    {
        SpriteWrapper sw = UiFactory.getComponent( 1008 );
        int iconSize = sw.getWidth();
        int positionY = y + h - iconSize;
        int positionX = x + w - iconSize;
        sw.setPosition( x, y );
        sw.setFrameIndex( 0 );
        sw.paint( g );
        g.fillRect( x + iconSize, y, w - ( iconSize << 1 ), iconSize );
        sw.setPosition( positionX, y );
        sw.setFrameIndex( 1 );
        sw.paint( g );
        sw.setPosition( x, positionY );
        sw.setFrameIndex( 2 );
        sw.paint( g  );
        g.fillRect( x + iconSize, positionY, w - ( iconSize << 1 ), iconSize );
        sw.setPosition( positionX, y + h - iconSize );
        sw.setFrameIndex( 3 );
        sw.paint( g );
        g.fillRect( x, y + iconSize, w, h - ( iconSize << 1 ) );
    }
}
