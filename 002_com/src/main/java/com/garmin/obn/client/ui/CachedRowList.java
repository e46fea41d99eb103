/*
 * Draws a scrolling list whose rows show a main label, a smaller sub label and a side label. Each
 * drawn row can be kept as an off-screen image so that scrolling reuses images instead of
 * redrawing every row. setBounds derives the row count and height from two fonts and the widget
 * height. onScrolled rotates cached images and dirty flags on a one-row move, and invalidates
 * every row on larger jumps. paint rebuilds the static image cache when its shape no longer fits;
 * paintRow then copies a clean image or redraws the row into it. Because the cache is static,
 * every instance shares one set of row images.
 */
package com.garmin.obn.client.ui;

import unnamed.Font;
import unnamed.FontFactory;
import unnamed.GraphicImage;
import unnamed.Graphics;
import unnamed.ImageFactory;
import unnamed.TextUtil;

public class CachedRowList extends ScrollList
{

    /**
     * Bold font for the main label, set by computeRowSizes.
     */
    protected Font selectedFont;

    protected Font normalFont;

    /**
     * Side-label font: the selected font in wide layout, the normal font otherwise.
     */
    protected Font activeFont;

    /**
     * True when the screen is wider than it is tall; recomputed in setBounds before
     * computeRowSizes reads it.
     */
    protected boolean wideLayout;

    /**
     * One flag per visible row position; true means that position's cached image must be redrawn
     * before it is shown.
     */
    protected boolean[] rowDirty;

    /**
     * Shared by all instances and reallocated by paint to visibleRows entries.
     */
    protected static  GraphicImage[] rowCache;

    protected boolean cacheRows;

    private boolean lastState = true;

    /**
     * Default caching choice for the six-argument constructor, set in the static initializer.
     */
    private static boolean cacheFlag;

    /**
     * Uses the configured cache flag and passes a fixed 2 in place of last.
     */
    public CachedRowList( int x, int y, int width, int height, int last, ListModel source )
    {
        this( x, y, width, height, 2, source, cacheFlag );
    }

    public CachedRowList( int x, int y, int width, int height, int last, ListModel source, boolean cache )
    {
        super( x, y, width, height, 0, last, source );
        this.selectables = source;
        this.cacheRows = cache;
    }

    public void setBounds( int x, int y, int width, int height, int align, int last )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.pageSize = last;
        this.wideLayout = ScreenManager.getScreenWidth() > ScreenManager.getScreenHeight();
        int size = this.visibleRows;
        this.computeRowSizes();
        // keep the selection inside the list when the number of visible rows changes
        if( size != 0 && size != this.visibleRows )
        {
            // Example: shrinking from 6 to 4 visible rows with selectedRow 9 and firstRow 4 gives
            // l = 5 > 3, so firstRow becomes 6 and the selection lands on the last visible row.
            // The first row is then clamped so the page neither runs past the item count nor
            // starts below 0.
            int l = this.selectedRow - this.firstRow;
            if( l > this.visibleRows - 1 )
            {
                this.firstRow += l - ( this.visibleRows - 1 );
            }
            if( this.selectables != null )
            {
                int total = this.selectables.getCount();
                if( this.firstRow + this.visibleRows > total )
                {
                    this.firstRow = total - this.visibleRows;
                }
            }
            this.firstRow = Math.max( this.firstRow, 0 );
        }
        // leftEdge sits 7 pixels plus the scroll margin and scroll bar width left of rightEdge;
        // topY and bottomY are inset by twice the margin.
        this.rightEdge = this.x + this.width - 1;
        this.listBottom = this.y + this.rowHeight * this.visibleRows - 1;
        this.rowDirty = new boolean[this.visibleRows];
        int m = Display.getScrollMargin();
        this.leftEdge = this.rightEdge - 7 - m - Display.getScrollBarWidth();
        this.topY = this.y + m * 2 - 1;
        this.bottomY = this.listBottom - m * 2;
    }

    /**
     * Each row must fit one selected-font line, one normal-font line and a margin above and below.
     * Spare pixels from the integer division widen every row. Example: height 210 with font
     * heights 18 and 14 and margin 4 gives hSize 40, 5 rows and rowHeight 42.
     */
    protected void computeRowSizes()
    {
        Font sel = FontFactory.getFont( 64, 1, 16 );
        Font norm = FontFactory.getFont( 64, 0, 0 );
        int hSize = sel.getHeight() + norm.getHeight() + Display.getMargin() * 2;
        this.visibleRows = this.height / hSize;
        this.rowHeight = this.height / this.visibleRows;
        this.selectedFont = sel;
        this.normalFont = norm;
        this.activeFont = wideLayout ? this.selectedFont : this.normalFont;
    }

    /**
     * A change of exactly one in either direction shifts cached rows by one position, a larger
     * change marks every row dirty, and no change does nothing.
     */
    protected final void onScrolled( int from, int to )
    {
        if( from == to - 1 )
        {
            shiftRowsDown();
        }
        else if( from == to + 1 )
        {
            shiftRowsUp();
        }
        else
        {
            if( from != to )
            {
                invalidateAll();
            }
        }
    }

    protected void invalidateAll()
    {
        for( int i = 0, n = this.rowDirty.length; i < n; i++ )
        {
            this.rowDirty[i] = true;
        }
    }

    /**
     * The image at position 0 is rotated to the end rather than discarded, so its bitmap is reused
     * for the newly exposed row, which is marked dirty. Example with 4 rows: images A B C D become
     * B C D A, and position 3 is flagged.
     */
    protected void shiftRowsUp()
    {
        int last = this.visibleRows - 1;
        if( this.cacheRows )
        {
            GraphicImage img = CachedRowList.rowCache[0];
            for( int i = 0; i < last; i++ )
            {
                CachedRowList.rowCache[i] = CachedRowList.rowCache[i + 1];
            }
            CachedRowList.rowCache[last] = img;
        }
        for( int i = 0; i < last; i++ )
        {
            this.rowDirty[i] = this.rowDirty[i + 1];
        }
        this.rowDirty[last] = true;
    }

    /**
     * Mirror of shiftRowsUp: A B C D become D A B C, and position 0 is flagged dirty.
     */
    protected void shiftRowsDown()
    {
        int last = this.visibleRows - 1;
        if( this.cacheRows )
        {
            GraphicImage img = CachedRowList.rowCache[last];
            for( int i = last; i > 0; --i )
            {
                CachedRowList.rowCache[i] = CachedRowList.rowCache[i - 1];
            }
            CachedRowList.rowCache[0] = img;
        }
        for( int i = last; i > 0; --i )
        {
            this.rowDirty[i] = this.rowDirty[i - 1];
        }
        this.rowDirty[0] = true;
    }

    /**
     * Marks every row dirty so the first paint after showing or hiding redraws all rows from the
     * model.
     */
    public final void onShow()
    {
        invalidateAll();
    }

    public final void onHide()
    {
        invalidateAll();
    }

    /**
     * The cache is rebuilt when it is missing, when its length differs from visibleRows, or when
     * any image's size differs from rowHeight by width. A dark-mode change marks all rows dirty
     * because the cached images hold colours from the old palette.
     */
    public final void paint( Graphics g, boolean focused )
    {
        boolean create = false;
        if( this.cacheRows )
        {
            create = true;
            if( CachedRowList.rowCache != null && CachedRowList.rowCache.length == this.visibleRows )
            {
                create = false;
                for( int i = 0; i < CachedRowList.rowCache.length; i++ )
                {
                    GraphicImage im = CachedRowList.rowCache[i];
                    if( im != null && ( im.getHeight() != this.rowHeight || im.getWidth() != this.width ) )
                    {
                        create = true;
                        break;
                    }
                }
            }
        }
        if( create )
        {
            CachedRowList.rowCache = new GraphicImage[this.visibleRows];
        }
        boolean nm = Palette.isDarkMode();
        if( this.lastState != nm )
        {
            invalidateAll();
            this.lastState = nm;
        }
        super.paint( g, focused );
    }

    /**
     * Rows outside the clip are skipped. The selected row and the model's last row are always
     * drawn directly and never cached. Other rows use their cached image when present and clean;
     * otherwise the image is created at w by h if needed, cleared, redrawn and then copied.
     */
    protected final void paintRow( Graphics g, int srcRow, int destRow, int x, int y, int w, int h, boolean selected )
    {
        if( g.getClip().intersects( x, y, w, h ) )
        {
            Graphics rowGraphics = null;
            boolean last = this.selectables.getCount() - 1 == srcRow;
            if( !this.cacheRows || selected || last )
            {
                g.setColor( Palette.getColor( 1 ) );
                g.fillRect( x, y, w, h );
                this.drawItem( g, srcRow, destRow, x, y, w, h, selected );
            }
            else
            {
                if( CachedRowList.rowCache[destRow] != null && !this.rowDirty[destRow] )
                {
                    g.drawImage( CachedRowList.rowCache[destRow], x, y, 20 );
                }
                else
                {
                    if( CachedRowList.rowCache[destRow] == null )
                    {
                        CachedRowList.rowCache[destRow] = ImageFactory.createImage( w, h );
                    }
                    rowGraphics = CachedRowList.rowCache[destRow].getGraphics();
                    rowGraphics.setColor( Palette.getColor( 1 ) );
                    rowGraphics.setClip( 0, 0, w, h );
                    rowGraphics.fillRect( 0, 0, w, h );
                    this.rowDirty[destRow] = false;
                    this.drawItem( rowGraphics, srcRow, destRow, 0, 0, w, h, selected );
                    g.drawImage( CachedRowList.rowCache[destRow], x, y, 20 );
                }
            }
        }
    }

    /**
     * Each label call may change the colour held in the shared ItemFormat, so the colour is read
     * back right after each call and reset before the next. Rows lacking either a main or a sub
     * label fall back to the superclass row painting.
     */
    protected void drawItem( Graphics g, int row, int ind, int x, int y, int w, int h, boolean selected )
    {
        ListModel list = null;
        list = (ListModel)this.selectables;
        int color = selected ? Palette.getColor( 9 ) : Palette.getColor( 8 );
        int mainColor = selected ? color : Palette.getColor( 10 );
        ItemFormat fmt = new ItemFormat();
        fmt.setColor( color );
        String mainText = list.getLabel( row, fmt );
        int labelColor = fmt.getColor();
        fmt.setColor( mainColor );
        String subText = list.getSubLabel( row );
        int subColor = fmt.getColor();
        fmt.setColor( this.wideLayout ? color : mainColor );
        String rightText = list.getSideLabel( row );
        int rightColor = fmt.getColor();
        if( rightText == null )
        {
            rightText = "";
        }
        if( subText == null || subText.length() == 0 || mainText == null || mainText.length() == 0 )
        {
            this.drawItemBase( g, row, ind, x, y, w, h, selected );
        }
        else
        {
            String shortenText = subText;
            // siconX is the left edge of the side label, right-aligned against the margin.
            int siconX = x + w - Display.getMargin() - this.activeFont.stringWidth( rightText );
            int shortenTextMaxWidth;
            // In wide layout both labels must end a spacing before the side label; in narrow
            // layout the main label gets the full width minus margins, while the sub label stops
            // two spacings before the side label.
            if( this.wideLayout )
            {
                shortenTextMaxWidth = siconX - Display.getSpacing() - x;
                if( this.selectedFont.stringWidth( mainText ) > shortenTextMaxWidth )
                {
                    mainText = TextUtil.truncate( mainText, shortenTextMaxWidth, this.selectedFont );
                }
            }
            else
            {
                shortenTextMaxWidth = w - Display.getMargin() * 2;
                if( this.selectedFont.stringWidth( mainText ) > shortenTextMaxWidth )
                {
                    mainText = TextUtil.truncate( mainText, shortenTextMaxWidth, this.selectedFont );
                }
                shortenTextMaxWidth = siconX - Display.getSpacing() * 2 - x;
            }
            if( this.normalFont.stringWidth( shortenText ) > shortenTextMaxWidth )
            {
                shortenText = TextUtil.truncate( shortenText, shortenTextMaxWidth, this.normalFont );
            }
            if( selected )
            {
                Display.fillGradient( g, x, y, w, h, Palette.getColor( 34 ), Palette.getColor( 35 ) );
            }
            int sepColor = Palette.getColor( 33 );
            int toggleX = 4;
            int mainY = 0;
            g.setColor( sepColor );
            g.drawLine( x + toggleX, y + h - 1, x + w - toggleX, y + h - 1 );
            if( this.wideLayout )
            {
                // Wide layout centres the side label vertically; narrow layout places it level
                // with the second text line.
                mainY = y + ( h >> 1 ) - ( this.activeFont.getHeight() >> 1 );
            }
            else
            {
                mainY = y + ( h >> 1 ) - ( this.selectedFont.getHeight() + this.activeFont.getHeight() >> 1 )
                        + this.selectedFont.getHeight();
            }
            g.setColor( rightColor );
            g.setFont( this.activeFont );
            g.drawString( rightText, siconX, mainY, 20 );
            g.setColor( labelColor );
            // Main and sub labels form a two-line block centred in the row. For example, h 40 with
            // font heights 18 and 14 gives a main label at y+4 and a sub label at y+22.
            int textHeight = this.selectedFont.getHeight() + this.normalFont.getHeight();
            int textX = x + Display.getMargin();
            int textY = y + ( h >> 1 ) - ( textHeight >> 1 );
            g.setFont( this.selectedFont );
            g.drawString( mainText, textX, textY, 20 );
            textY += this.selectedFont.getHeight();
            g.setColor( subColor );
            g.setFont( this.normalFont );
            g.drawString( shortenText, textX, textY, 20 );
        }
    }

    protected final void drawItemBase( Graphics g, int row, int ind, int x, int y, int w, int h, boolean selected )
    {
        super.paintRow( g, row, ind, x, y, w, h, selected );
    }

    static
    {
        // the lowest option bit turns row image caching on
        int cacheSetting = Config.getOptions();
        // Example: options 5 turn caching on, while options 4 leave it off.
        CachedRowList.cacheFlag = ( cacheSetting & 1 ) != 0;
    }

}
