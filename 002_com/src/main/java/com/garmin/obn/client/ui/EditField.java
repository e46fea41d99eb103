/*
 * Base for text input widgets, built through create. create loads the implementation class named
 * in PropertyStore by reflection, falls back to StandardEditField if that fails, then calls
 * initialize with the name and style. The base holds the label text, the focus and modified flags,
 * the alignment and the border width, and it draws the label and the input box. The font is chosen
 * from the screen width by updateFont, which setText calls, so it must have run before drawBox,
 * drawLabel or getPreferredHeight use the font.
 */
package com.garmin.obn.client.ui;

import com.garmin.obn.client.sys.Log;
import com.garmin.obn.client.sys.PropertyStore;

import unnamed.Font;
import unnamed.Graphics;

public abstract class EditField
extends Widget
{

    /**
     * Label drawn above the box; null or blank text means no label row.
     */
    private String text;

    protected boolean focused;

    protected boolean modified;

    protected byte alignment;

    protected int borderWidth;

    /**
     * Box height in text lines; set to 1 in the constructor and not changed here.
     */
    private int lineCount;

    protected Font font = null;

    public EditField()
    {
        this.text = null;
        this.alignment = 0;
        this.lineCount = 1;
    }

    public abstract void initialize( String string, int i );

    /**
     * Any exception from the lookup or instantiation is logged and replaced by the default field.
     * That includes a class that is not an EditField, which fails on the cast.
     */
    public static EditField create( String name, int style )
    {
        EditField field = null;
        String fieldImplName = PropertyStore.get( Config.EDIT_FIELD_CLASS, "com.garmin.obn.client.cdp.StandardEditField" );
        try
        {
            Class cl;
            if( ( cl = Class.forName( fieldImplName ) ) != null )
            {
                field = (EditField)cl.newInstance();
            }
        }
        catch( Exception e )
        {
            Log.getInstance().log( new StringBuffer().append( "Unable to load editor field: " ).append( e.getMessage() )
                    .append( " (" ).append( e ).append( ")" ).toString() );
        }
        if( field == null )
        {
            field = new StandardEditField();
        }
        field.initialize( name, style );
        return field;
    }

    public abstract void setHint( String string );

    protected final void setText( String text )
    {
        this.text = text;
        this.updateFont();
    }

    public final void updateFont()
    {
        int screenWidth = Display.getWidth();
        // Width passed is the screen width minus twice (2 + a tenth of it); for example, 240 gives
        // 240 - 52 = 188.
        this.font = ScreenManager.getFontForWidth( screenWidth - ( 2 + screenWidth / 10 << 1 ), 1 );
    }

    public void onEnter()
    {
    }

    public void onExit()
    {
    }

    public final boolean getFocused()
    {
        return this.focused;
    }

    public final void markModified( boolean b )
    {
        this.modified = b;
    }

    public abstract byte getInputMode();

    public abstract void setInputMode( byte mode );

    public abstract boolean isPasswordMode();

    public final void setAlignment( byte newAlignment )
    {
        this.alignment = newAlignment;
    }

    public abstract byte getAlignment();

    public final void setBorderWidth( int newBorderWidth )
    {
        this.borderWidth = newBorderWidth;
    }

    /**
     * The box is lineCount text lines plus padding on both sides. Its frame is two pixels taller
     * than the fill, and the fill is inset by one. The width is the widget width minus 4.
     */
    protected final void drawBox( Graphics g, int x, int y, boolean editable )
    {
        int margin = 3;
        int pad = EditField.computePadding( this.font );
        int h = this.font.getHeight() * this.lineCount + ( pad << 1 );
        int w = this.width + 2 - margin * 2;
        int offset = 1;
        Display.drawFrame( g, x, y, w, h + offset * 2, (byte)2 );
        g.setColor( Palette.getColor( 6 ) );
        g.fillRect( x + offset, y + offset, w - offset * 2, h );
    }

    /**
     * For example, font height 15 gives 2 + 3 = 5.
     */
    protected static int computePadding( Font f )
    {
        return 2 + f.getHeight() / 5;
    }

    /**
     * Returns the vertical space the label used: font height plus padding, or 0 when there is no
     * label.
     */
    protected final int drawLabel( Graphics g, Font f )
    {
        int drawn = 0;
        g.setColor( Palette.getColor( 8 ) );
        g.setFont( f );
        if( this.text != null && !this.text.equals( "" ) )
        {
            int border = 3;
            g.drawString( this.text, this.x + border, this.y, 20 );
            drawn = f.getHeight() + EditField.computePadding( f );
        }
        return drawn;
    }

    /**
     * With a label the height adds one label line, 3 pixels and three paddings; without one it
     * adds four paddings. For example, font height 15 and one line give 48 with a label and 35
     * without.
     */
    public final int getPreferredHeight()
    {
        int h = this.font.getHeight() * this.lineCount;
        int lh = 0;
        int margin = 0;
        int pad = EditField.computePadding( this.font );
        if( this.text == null || this.text.trim().length() == 0 )
        {
            margin = pad * 4;
        }
        else
        {
            lh = this.font.getHeight();
            margin = 3;
            margin += pad * 3;
        }
        return h + margin + lh;
    }

    public final void setPosition( int w, int h )
    {
        this.width = w;
        this.height = h;
    }

}
