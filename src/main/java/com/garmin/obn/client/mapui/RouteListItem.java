package com.garmin.obn.client.mapui;

import com.garmin.obn.client.menu.CachedScrollList;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.LabelSource;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.MidpGfx;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.TextWrap;

/**
 * Custom list item that will split the text of a row up into more than one line
 * to use more of the screen
 */
public final class RouteListItem extends CachedScrollList
{


	/**
	 * Only the overflow branch of paintItemText uses this, to centre exactly three lines.
	 */
	private int maxLines = 3; //the size of the row, the maximum number of lines of text that can be on one row

	/**
	 * Class Constructor
	 * 
	 * @param left the left point of the item
	 * @param top the top y value of the item
	 * @param width the width of the item
	 * @param height the height of the item
	 * @param source the source of the data, ie: strings
	 */
	public RouteListItem(int style, int left, int top, int width, int height, LabelSource source){

		// The style and height arguments are not passed on; the super call gets 0 and 3 instead.
		super(0, left, top, width, 3, source, false);

	}

	/**
	 * Displays the text of the item
	 * 
	 * @param g the canvas
	 * @param row the row we are currently viewing
	 * @param col the column we are currently viewing
	 * @param left the left point of the row
	 * @param top the top y value of the row
	 * @param width the width of the row
	 * @param height the height of the row
	 * @param highlight if this row is highlighted or not
	 */
	protected final void paintItemText(MidpGfx g, int row, int col, int left, int top, int width, int height, boolean highlight) {

		// The whole row is filled first, so that an unhighlighted row covers what was drawn
		// before.
		g.setColor(ThemePalette.colorAt(1));
		g.fillRect(left, top, width, height);

		//fill the rectangle with the highlight color
		if ( highlight ) {
			PageDrawing.drawGradientBar(g, left, top, width, height, ThemePalette.colorAt(34), ThemePalette.colorAt(35) );
		}

		//the vertical position of the image at the side
		int centerY = top + (height >> 1) + PageDrawing.getInnerBorderWidth();

		//get and draw the image
		GfxImage arrowImage = (GfxImage) adapter.createView(this, row, width, height);
		g.drawImage(arrowImage, 10, centerY, Graphics.BOTTOM | Graphics.LEFT);

		//The starting point of the text
		int startX = 30 + (PageDrawing.getInnerBorderWidth() * 15 >> 1);

		//the width of the text versus the total width of the row
		int textWidth = width - 15 * PageDrawing.getInnerBorderWidth() + (PageDrawing.getInnerBorderWidth() >> 1);

		//the text to draw
		String label = adapter.getLabel(row, new IntTriple());     

		//the color of the text is based on whether the row is highlighted
		int textColor = highlight ? ThemePalette.colorAt(9) : ThemePalette.colorAt(8); 


		//set the color of the text
		g.setColor(textColor);
		//set the font of the text
		g.setFont(primaryFont);


		String thirdLine = null;

		//wrap the text so that the words don't go off the side of the screen
		Vector textStrings = TextWrap.wrapText(label, primaryFont, textWidth);

		// get the first Y point to draw the text
		int textY = top + (height >> 1) - (( primaryFont.getHeight() * textStrings.size()) >> 1);

		//draw the text separately if there are only three strings to handle or 
		//put some extra text on the last string if there are more than three lines
		if ( textStrings.size() <= 3 ) {

			//draw the text line by line
			for ( int i = 0; i < textStrings.size(); i++) {

				String line = (String) textStrings.elementAt(i);

				g.drawString(line, startX, textY, 0);

				textY += primaryFont.getHeight();
			}

		}
		else { //need to put the remaining text on the third line

			//re start the Y point to the top similar to above
			textY = top + (height >> 1) - (( primaryFont.getHeight() * maxLines) >> 1);

			//make the last couple of lines into one big String
			String lastLines = "";
			// Lines from index 2 onward are joined with no separator. The result is then cut to
			// one line, so at most three lines are ever drawn.
			for ( int i = 2; i < textStrings.size(); i++ ) {
				lastLines  += textStrings.elementAt(i);
			}

			//truncate the text so it fits on one line
			String lastLine = truncateText(lastLines, textWidth, primaryFont );


			//cover the case where we have exactly 2 lines and the third line is the remaining lines
			for ( int i = 0; i < maxLines ; i++ ) {

				//just draw the text normally for the two expected lines
				if ( i < 2 ) {

					//just use the next String as the next line
					String line = (String) textStrings.elementAt(i);
					g.drawString(line, startX, textY, 0);

					//set the next Y value for the text
					textY += primaryFont.getHeight();

				}
				else { //must be on the 3rd line, use the truncated String

					//draw the text
					g.drawString(lastLine, startX, textY, 0);

				}

			}				


		}

		//get the text for the comment
		g.setFont(selectedFont);

		g.setColor(textColor);

		// The adapter must also implement LabelSource, or this cast throws ClassCastException.
		LabelSource routeTextDescr = (LabelSource) adapter;
		new IntTriple();
		String description = routeTextDescr.getDescription(row);
		// Places the description line near the bottom edge of the row.
		textY = top + height - PageDrawing.getInnerBorderWidth() - (PageDrawing.getInnerBorderWidth() >> 1);
		//draw the text
		g.drawString(description, 15 - 2 * PageDrawing.getInnerBorderWidth() + 15 >> 1, textY, Graphics.BOTTOM | Graphics.LEFT);


		//put a dark line between each row:
		g.setColor(ThemePalette.colorAt(33));
		// The separator goes on the last pixel row of this item, inside its own height.
		g.drawLine(2, top + height - 1, width - 4, top + height - 1);        


	}


	/**
	 * Sets up the fonts and the row metrics, each row being three font
	 * heights tall.
	 */
	protected final void computeMetrics() {
		//get two different fonts
		// one to have as the primary font
		GfxFont primary = FontFactory.getFont(64, 1, 16);
		// the other to serve as the starred font
		GfxFont starredFont = FontFactory.getFont(64, 1, 0);

		//the height of the row is three times the height of the font
		int itemHeight = primary.getHeight() * 3;

		// Height must be at least three font heights. Otherwise visibleCount is 0 and the next division
		// throws ArithmeticException.
		this.visibleCount = height / itemHeight;
		// Leftover height is spread over the rows, e.g. height 100 and item height 45 give 2 rows
		// of 50.
		this.itemHeight = height / this.visibleCount;
		primaryFont = primary;
		secondaryFont = starredFont;
		selectedFont = starredFont;


	}


	/**
	 *  get the row that you are currently dragging over, this is applicable for scrolling
	 */
	protected final void handleDrag(int x, int y) {
		int newHilite;

		//make sure that the itemHeight isn't 0 
		if ( this.itemHeight > 0 ) {

			//get the y value of the row we are at 
			newHilite = ( y - this.y ) / this.itemHeight;


			// only select the row if it is a different one
			newHilite += topIndex;

			// dont do anything if it is the same
			if (newHilite != selectedIndex) {

				//make sure that are not past the last row
				if ( newHilite >= 0 && newHilite < adapter.getRowCount(this) ) {
					selectedIndex = newHilite;
				}

			}
		}
	}

	/**
	 * Utility method that will truncate the text 
	 * and append ellipse (like..."...")
	 */
	private static String truncateText(String text, int width, GfxFont font ) {

		// Null text, a null font or a width below 1 return the text unchanged.
		if ( text == null || width < 1 || font == null )
			return text;

		int textLen = text.length();		

		// Create a character buffer with room for 3 characters
		// to be able to append the ellipse.
		char[] buf = new char[textLen + 3];
		text.getChars(0, textLen, buf, 0);

		//append with ellipses
		buf[textLen] = buf[textLen + 1] = buf[textLen + 2] = '.';

		// Only truncate at all if the raw string is larger than 
		// that which is allowed
		if (font.charsWidth(buf, 0, textLen) > width) {

			// Each step overwrites the character at i with a dot, so the buffer shows i characters
			// plus "...". For example, "abcdef" at i = 5 is checked as "abcde...". The check needs
			// a width strictly less than the limit, and trim drops surrounding spaces.
			for (int i = textLen; i > 0; i--) {
				// Append the ellipses
				buf[i] = '.';

				// Check the width.
				int ellipsesWidth = font.charsWidth(buf, 0, i + 3);

				if (ellipsesWidth < width) {
					// If its smaller than the maximum allowed width, 
					// return a new string.
					return (new String(buf, 0, i + 3)).trim();
				}
			}

			// We couldn't fit the text in the allowed width
			// return the original string
			return text;
		}

		return text;
	}   


}
