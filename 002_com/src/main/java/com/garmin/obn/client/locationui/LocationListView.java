package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.CachedRowList;
import com.garmin.obn.client.ui.Display;
import com.garmin.obn.client.ui.ItemFormat;
import com.garmin.obn.client.ui.ListModel;
import com.garmin.obn.client.ui.Palette;
import com.garmin.obn.client.sys.PropertyStore;

import unnamed.FavoriteData;
import unnamed.GraphicImage;
import unnamed.Graphics;
import unnamed.LocationSource;
import unnamed.TextUtil;

/**
 * The LocationListView extends CachedRowList to display a list of
 * FavoriteDatas. Each row shows the location name and its address; when
 * cardinal directions are enabled, two texts computed from the location's
 * coordinates are drawn as well and cached per visible row.
 */
public final class LocationListView extends CachedRowList {

	/** Whether to use cardinal directions */
	private boolean useCardinalDirections = PropertyStore.getProperty(
			"Use-Cardinal-Directions", "true" ).equalsIgnoreCase( "true" );

	/**
	 * An array of <code>String</code>s cached per visible row, drawn left
	 * of the direction column.
	 */
	private String[] cachedPrimaryText;

	/**
	 * An array of <code>String</code>s cached per visible row, drawn in the
	 * direction column.
	 */
	private String[] cachedSecondaryText;

	/** The maximum width of either direction text */
	private int maxDirectionWidth;

	/**
	 * Use the super to initialize the view.
	 * 
	 * @param theX :
	 *            the upper left x coordinate
	 * @param theY :
	 *            the upper left y coordinate
	 * @param theWidth :
	 *            the width of the Canvas-graphics
	 * @param theHeight :
	 *            the height of the Canvas-graphics
	 * @param theSource :
	 *            the LocationRecordStore
	 */
	public LocationListView(int theX, int theY, int theWidth, int theHeight,
			ListModel theSource) {
		// theX is ignored; the view always starts at x 0.
		super( 0, theY, theWidth, theHeight,
				2, theSource );

		// The direction column is sized to the width of "NW" in the active font.
		maxDirectionWidth = activeFont.stringWidth( "NW" );
	}

	/** {@inheritDoc} */
	public final void setBounds(int theX, int theY, int theWidth,
			int theHeight, int theFullPageWidth, int theFullPageHeight) {
		super.setBounds( theX, theY, theWidth, theHeight, theFullPageWidth,
				theFullPageHeight );
		// The text caches hold one entry per visible row and are replaced, and emptied, whenever
		// the bounds change. setBounds must run before any draw or shift, because those index
		// these arrays.
		cachedSecondaryText = new String[visibleRows];
		cachedPrimaryText = new String[visibleRows];
	}

	/** {@inheritDoc} */
	protected final void invalidateAll() {
		// Loops over rowDirty's length but indexes the text caches too, so rowDirty must not be
		// longer than visibleRows.
		int aLength = rowDirty.length;
		for( int aCount = 0; aCount < aLength; aCount++ ) {
			rowDirty[aCount] = true;
			cachedSecondaryText[aCount] = null;
			cachedPrimaryText[aCount] = null;
		}
	}

	/** Shift rows up one. */
	protected final void shiftRowsUp() {
		int aShift = visibleRows - 1;
		// Cached row images are rotated rather than dropped, so the buffers are reused; the first
		// one becomes the new bottom row.
		if( cacheRows ) {
			GraphicImage aFirstImage = rowCache[0];
			for( int aCount = 0; aCount < aShift; aCount++ ) {
				rowCache[aCount] = rowCache[aCount + 1];
			}
			rowCache[aShift] = aFirstImage;
		}
		// Texts move in step with rowDirty so each cached text stays with its row. Example with 5
		// visible rows: entries 1 to 4 move to 0 to 3, and row 4 is marked dirty and emptied.
		for( int aCount = 0; aCount < aShift; aCount++ ) {
			rowDirty[aCount] = rowDirty[aCount + 1];
			cachedSecondaryText[aCount] = cachedSecondaryText[aCount + 1];
			cachedPrimaryText[aCount] = cachedPrimaryText[aCount + 1];
		}
		rowDirty[aShift] = true;
		cachedSecondaryText[aShift] = null;
		cachedPrimaryText[aShift] = null;
	}

	/** Shift rows down one. */
	protected final void shiftRowsDown() {
		int aShift = visibleRows - 1;
		if( cacheRows ) {
			// This mirrors shiftRowsUp: the last image becomes the new top row, which is marked
			// dirty.
			GraphicImage aLastImage = rowCache[aShift];
			for( int aCount = aShift; aCount > 0; aCount-- ) {
				rowCache[aCount] = rowCache[aCount - 1];
			}
			rowCache[0] = aLastImage;
		}
		for( int aCount = aShift; aCount > 0; aCount-- ) {
			rowDirty[aCount] = rowDirty[aCount - 1];
			cachedSecondaryText[aCount] = cachedSecondaryText[aCount - 1];
			cachedPrimaryText[aCount] = cachedPrimaryText[aCount - 1];
		}
		rowDirty[0] = true;
		cachedSecondaryText[0] = null;
		cachedPrimaryText[0] = null;
	}

	/**
	 * Draw the item at <code>theRow</code>'th row.
	 * 
	 * @param theGraphics :
	 *            the active graphics.
	 * @param theRowIndex :
	 *            the row index of the drawing row.
	 * @param theDrawingRow :
	 *            the row being drawn (normally the same as draw)
	 * @param theStartX :
	 *            the x-position to start the draw.
	 * @param theStartY :
	 *            the y-position to start the draw.
	 * @param theTotalWidth :
	 *            the draw width.
	 * @param theRowHeight :
	 *            the draw height.
	 * @param theIsFocused :
	 *            whether the row is focused.
	 */
	protected final void drawItem(Graphics theGraphics,
			int theRowIndex, int theDrawingRow, int theStartX, int theStartY,
			int theTotalWidth, int theRowHeight, boolean theIsFocused) {
		String aCategoryName = source
				.getItemText( theRowIndex, new ItemFormat() );
		FavoriteData aLocation = (FavoriteData) source
				.getItem( theRowIndex );
		// Rows without a FavoriteData or a name are left blank.
		if( aLocation == null || aCategoryName == null ) {
			return;
		}

		String aStreetAndCity = null;
		ListModel aRecordStore = (ListModel) source;
		ItemFormat anItemFormat = new ItemFormat();
		// Address text comes from the model's detail first, then the source's address line, then
		// its label. With none of these, the row falls back to drawItemBase.
		aStreetAndCity = aRecordStore.getItemDetail( theRowIndex );
		if( aStreetAndCity == null ) {
			LocationSource aSource = aLocation.getLocationSource();
			if( aSource != null ) {
				aStreetAndCity = aSource.getAddressLine();
				if( aStreetAndCity == null || aStreetAndCity.length() == 0 ) {
					aStreetAndCity = aSource.getLabel();
				}
			}
			if( aStreetAndCity == null ) {
				drawItemBase( theGraphics, theRowIndex,
						theDrawingRow, theStartX, theStartY, theTotalWidth,
						theRowHeight, theIsFocused );
				return;
			}
		}

		String aPrimaryText = null;
		String aSecondaryText = null;
		// Recompute when either cached text is missing or the row is dirty. Without both
		// coordinates nothing is cached, so such a row is recomputed on each draw and its texts
		// stay null.
		if( cachedPrimaryText[theDrawingRow] == null
				|| cachedSecondaryText[theDrawingRow] == null
				|| rowDirty[theDrawingRow] ) {
			String aLatitude = aLocation.getLatitude();
			String aLongitude = aLocation.getLongitude();
			if( aLatitude != null && aLongitude != null ) {
				try {
					Timestamp aTimestamp = LocationManager.distanceTo(
							aLatitude, aLongitude );
					aPrimaryText = aTimestamp.formatTime();
					aSecondaryText = LocationManager.formatDistance(
							aLatitude, aLongitude, false );

					cachedPrimaryText[theDrawingRow] = aPrimaryText;
					cachedSecondaryText[theDrawingRow] = aSecondaryText;
				} catch( Exception e ) {
					// Texts cannot be computed for this location.
					aPrimaryText = null;
					aSecondaryText = null;
					// Clearing the cache makes the next draw try again.
					cachedPrimaryText[theDrawingRow] = null;
					cachedSecondaryText[theDrawingRow] = null;
				}
			}
		} else {
			aPrimaryText = cachedPrimaryText[theDrawingRow];
			aSecondaryText = cachedSecondaryText[theDrawingRow];
		}

		// The direction column is right-aligned. Example: start 0, width 240, direction width 20
		// and margin 4 give x 216. Its space is reserved even when cardinal directions are off.
		int aDirectionsX = theStartX + theTotalWidth - maxDirectionWidth
				- Display.getMargin();
		// The primary text sits left of the direction column, its own width plus one spacing away.
		int aLatLongX = aDirectionsX
				- ((aPrimaryText == null) ? 0 : activeFont.stringWidth( aPrimaryText ))
				- Display.getSpacing();
		// In the wide layout the name stops before the primary text. In the narrow layout the name
		// gets the full width less a margin on each side, since the direction texts are on the
		// address line.
		int aMaxTextWidth = (wideLayout) ? (aLatLongX - Display.getSpacing() - theStartX)
				: (theTotalWidth - (Display.getMargin() << 1));

		if( selectedFont.stringWidth( aCategoryName ) > aMaxTextWidth ) {
			aCategoryName = TextUtil.truncate(
					aCategoryName, aMaxTextWidth, selectedFont );
		}

		// Add padding for the address/street
		if( !wideLayout ) {
			// In the narrow layout the address shares its line with the direction texts, so it
			// stops two spacings before the primary text.
			aMaxTextWidth = aLatLongX - (Display.getSpacing() << 1) - theStartX;
		}
		if( normalFont.stringWidth( aStreetAndCity ) > aMaxTextWidth ) {
			aStreetAndCity = TextUtil.truncate(
					aStreetAndCity, aMaxTextWidth, normalFont );
		}

		// Highlight the row if it's selected.
		if( theIsFocused ) {
			Display.drawHighlight( theGraphics, theStartX, theStartY,
					theTotalWidth, theRowHeight, Palette.getColor( 34 ),
					Palette.getColor( 35 ) );
		}

		// //////////////////////////////////////////////////////////////////////
		// Draw a line at the bottom of the row.
		// //////////////////////////////////////////////////////////////////////
		int aTextY;
		theGraphics.setColor( Palette.getColor( 33 ) );
		theGraphics.drawLine( theStartX + 4, theStartY + theRowHeight - 1,
				theStartX + theTotalWidth - 4, theStartY + theRowHeight - 1 );

		// If the row is selected or highlighted, every text item should be
		// the
		// same color. Otherwise, use the default colors for each text item.
		int aCategoryColor = (theIsFocused) ? Palette.getColor( 9 ) : Palette
				.getColor( 8 );
		// A focused row draws every text in the category color.
		int aTimeColor = (theIsFocused) ? aCategoryColor : (Palette
				.getColor( 10 ));

		// The property is read once when the view is created; later changes are not seen.
		if( useCardinalDirections ) {
			if( wideLayout ) {
				int aFontHeight = activeFont.getHeight();
				// The wide layout centers one line in the row. Example: row height 40 and font
				// height 14 give a y offset of 13.
				aTextY = theStartY + (rowHeight >> 1)
						- (aFontHeight >> 1);
				theGraphics.setColor( aCategoryColor );
			} else {
				int aFirstRowHeight = (selectedFont.getHeight() + activeFont
						.getHeight()) >> 1;
				// The narrow layout puts the direction texts on the second line, level with the
				// address.
				aTextY = theStartY + (theRowHeight >> 1) - aFirstRowHeight
						+ selectedFont.getHeight();
				theGraphics.setColor( aTimeColor );
			}
			theGraphics.setFont( activeFont );
			if( aPrimaryText != null && aSecondaryText != null ) {
				theGraphics.drawString( aSecondaryText, aDirectionsX, aTextY, 20 );
				theGraphics.drawString( aPrimaryText, aLatLongX, aTextY, 20 );
			}
		}

		// Draw the Category Name.
		// Draw the City - State.
		theGraphics.setColor( aCategoryColor );
		int aTotalTextHeight = selectedFont.getHeight() + normalFont.getHeight();
		// The name and address block is centered vertically. Example: row 40 with font heights 16
		// and 14 gives an offset of 5.
		int aRowOffset = theStartY + (theRowHeight >> 1) - (aTotalTextHeight >> 1);
		theGraphics.setFont( selectedFont );
		theGraphics.drawString( aCategoryName, theStartX + Display.getMargin(), aRowOffset, 20 );
		aTextY = aRowOffset + selectedFont.getHeight();
		theGraphics.setColor( aTimeColor );
		theGraphics.setFont( normalFont );
		theGraphics.drawString( aStreetAndCity, theStartX + Display.getMargin(), aTextY, 20 );
	}
}
