package com.garmin.obn.client.hotelui;

import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;

import java.util.Vector;

import unnamed.FlagSet;
import unnamed.FontUtil;
import unnamed.IconFactory;
import unnamed.PostalAddress;
import unnamed.SpriteWrapper;
import unnamed.TextMetrics;
import unnamed.TextWrapper;

public final class HotelDetailView extends ScrollableList {
    
	private Hotel hotel;
    private int width;
    private int margin;
    private final TextMetrics labelFont;
    private final TextMetrics valueFont;
    /**
     * Loaded once per class. HotelTextLine draws frame 0 for full stars, 2 for half and 1 for
     * empty.
     */
    private static final SpriteWrapper ratingStarsIcon = IconFactory.createIcon("/rating_stars.png", 12, 12); //$NON-NLS-1$
    private int textWrapWidth;
    
    public HotelDetailView(Hotel hotel, FlagSet buttons) {
        super("", buttons); //$NON-NLS-1$
        width = MenuDrawing.getScreenHeight();
        // The margin is twice the border width plus one line height. The fonts are sized for the
        // width minus a margin on each side.
        margin = (borderWidth << 1) + MenuDrawing.getLineHeight();
        labelFont = ScreenManager.createBar(width - (margin << 1), 1);
        // The label and value fonts differ only in the second argument.
        valueFont = ScreenManager.createBar(width - (margin << 1), 0);
        // Wrapped values use the screen width minus a quarter of the value font height; 240 and 16
        // give 236.
        textWrapWidth = ScreenManager.getScreenWidth() - ((valueFont.getHeight()) / 4);
        this.hotel = hotel;
        this.messageBox = new MessageBox(hotel.getName());
        TextMetrics f = ScreenManager.createBar(width - (margin << 1), 1);
        // The name is wrapped at the screen width minus 5. If it takes more than one line it is
        // retried with a size 8 font, and the message box grows only if it still wraps.
        Vector v = TextWrapper.wrapText(hotel.getName(), f, ScreenManager.getScreenWidth()-5);
        
        if (v.size() > 1) {
            TextMetrics smallFont = FontUtil.getFont(f.getAscent(), f.getDescent(), 8);
            v = TextWrapper.wrapText(hotel.getName(), smallFont, ScreenManager.getScreenWidth()-5);
            
            if (v.size() > 1) {
                this.messageBox.setHeight(width + smallFont.getHeight());
            }
        }
        
        this.messageBox.setFont(f);
    }
    
    public final void buildItems() {
        // Items are built only once; later calls keep the existing lines.
        if (items4.isEmpty()) {

            // The arguments are label, value, star rendering and single line. Only the rating row
            // passes true for star rendering.
            addLine("Rate: ", hotel.getFormattedRate() + " per night", false, true); //$NON-NLS-1$ //$NON-NLS-2$
            String rating = hotel.getRating();

            if (rating != null && rating.trim().length() != 0) {
                  addLine("Rating: ", rating, true, true); //$NON-NLS-1$
            }

            // A blank spacer row.
            addLine(" ", " ", false, true);

            String location = hotel.getDescription();
            if (location != null && location.trim().length() != 0) {
                // Multi-line entries put the label on its own row, then one row per wrapped line
                // of the value.
                addLine("Location: ", location, false, false); //$NON-NLS-1$
            }
            
            String roomDescription = hotel.getRoomDescription();
            if (roomDescription != null && roomDescription.trim().length() != 0) {
                addLine("Room Description: ", roomDescription, false, false); //$NON-NLS-1$
            }

            String amenities = hotel.getAmenities();
            if (amenities != null && amenities.trim().length() != 0) {
                addLine("Amenities: ", amenities, false, false); //$NON-NLS-1$
            }

            String promotion = hotel.getPromoStatement();
            if (promotion != null && promotion.trim().length() != 0) {
                addLine("Promotion: ", promotion, false, false); //$NON-NLS-1$
            }
            
            addLine(" ", " ", false, true);

            // The check-in date is always today's date from the device clock, not a value stored
            // on the hotel.
            addLine("Check In: ", Hotel.getCheckInDate(), false, true); //$NON-NLS-1$
              
            String phone = hotel.getFormattedPhone();
            if (phone != null && phone.trim().length() != 0) {
                addLine("Tel: ", phone, false, true); //$NON-NLS-1$
            }

            PostalAddress address = hotel.getAddress();
            if (address != null) {
                StringBuffer addressBuffer = new StringBuffer();
                addressBuffer.append(address.getStreetLine()).append(" ").append(address.getCityLine()); //$NON-NLS-1$
                addLine("Address: ", addressBuffer.toString(), false, false); //$NON-NLS-1$
            }
        }
    }
    
    public final int getTopBarHeight() {
        return MenuColors.getThemeColor(1);
    }
    
    public final int getBottomBarHeight() {
        return MenuColors.getThemeColor(2);
    }
    
    private void addLine(String label, String value, boolean renderValue, boolean singleLine) {
        int borderFix = 0;
        
        // With the frame shown, the wrap width also loses twice the item spacing.
        borderFix = (showFrame) ? (itemSpacing << 1) : 0;
        
        if (singleLine) {
            items4.addElement(new HotelTextLine(this, label, value, renderValue));
        } else {    
            items4.addElement(new HotelTextLine(this, label, null, false));
            
            Vector wrapText = TextWrapper.wrapText(value,
                valueFont, textWrapWidth - borderFix);
            int vectorLength = wrapText.size();
            
            for (int i=0; i < vectorLength; i++) {
                items4.addElement(new HotelTextLine(this, null, (String) wrapText.elementAt(i), renderValue));
            }
        }
    }
    
    //Note: This method is package protected, so that it is accessible
    //by the HotelTextLine class.
    static TextMetrics forwardEvent(HotelDetailView view) {
        // Package-level accessors let HotelTextLine draw with this view's fonts.
        return view.labelFont;
    }
    
    //Note: This method is package protected, so that it is accessible
    //by the HotelTextLine class.
    static TextMetrics addObserver(HotelDetailView view) {
        return view.valueFont;
    }
    
    static SpriteWrapper getLock() {
        return ratingStarsIcon;
    }
}
