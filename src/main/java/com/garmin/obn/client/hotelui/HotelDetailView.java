/*
 * Lays out a hotel's detail page as a paged list model. The constructor picks the label and value
 * fonts and fits the hotel name into a header label, and createScreen puts that header over a
 * PagedListPanel fed by this model. On the first getItems call, the rows are built in a fixed
 * order of rate, rating, location details, check-in, phone and address, and the total height is
 * fixed. HotelTextLine reads its fonts and the star sprite back through the static accessors at
 * the end.
 */
package com.garmin.obn.client.hotelui;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpSprite;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.PagedListModel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Vector;

import unnamed.PostalAddress;
import unnamed.TextWrap;

/**
 * The rows of a hotel's detail page (one HotelTextLine each) and its name header; createScreen
 * shows them in a PagedListPanel.
 */
public final class HotelDetailView implements PagedListModel {
    
	/**
	 * The hotel whose getters supply every row's text.
	 */
	private Hotel hotel;
    private int width;
    private int margin;
    private final GfxFont labelFont;
    private final GfxFont valueFont;
    /**
     * One sprite loaded once and shared by every view, used to draw the rating stars.
     */
    private static final MidpSprite ratingStarsIcon = ImageCache.getSprite("/rating_stars.png", 12, 12); //$NON-NLS-1$
    /**
     * Wrap width for multi-line values before addLine takes off the frame spacing.
     */
    private int textWrapWidth;
    private final LabelItem messageBox;
    /**
     * Filled only by the first getItems call and never cleared.
     */
    private final Vector rows = new Vector();
    /** The height of all rows, one value-font line each. */
    private int contentHeight;
    
    public HotelDetailView(Hotel hotel) {
        width = PageDrawing.getScreenUnitWidth();
        // Twice the frame width plus the menu margin, e.g. frame 2 and margin 3 give 7, so both
        // fonts are sized for a width of 176 - 14 = 162.
        margin = (PageDrawing.getFrameWidth() << 1) + PageDrawing.getMenuMargin();
        labelFont = PageManager.getFont(width - (margin << 1), 1);
        valueFont = PageManager.getFont(width - (margin << 1), 0);
        // The screen width less a quarter of the value font height, e.g. 176 - 16/4 = 172.
        textWrapWidth = PageManager.getScreenWidth() - ((valueFont.getHeight()) / 4);
        this.hotel = hotel;
        this.messageBox = new LabelItem(hotel.getName());
        GfxFont f = PageManager.getFont(width - (margin << 1), 1);
        // The name is first wrapped in the label font, and if it takes more than one line it is
        // wrapped again in a size 8 font of the same face and style.
        Vector v = TextWrap.wrapText(hotel.getName(), f, PageManager.getScreenWidth()-5);
        
        if (v.size() > 1) {
            GfxFont smallFont = FontFactory.getFont(f.getFace(), f.getStyle(), 8);
            v = TextWrap.wrapText(hotel.getName(), smallFont, PageManager.getScreenWidth()-5);
            f = smallFont;
            
            if (v.size() > 1) {
                this.messageBox.setHeight(width + smallFont.getHeight());
            }
        }
        
        this.messageBox.setFont(f);
    }
    
    /**
     * The page: these rows under the hotel name, with the given soft key.
     */
    public final ContainerPanel createScreen(MenuItem buttons) {
        PagedListPanel page = new PagedListPanel(this, buttons);
        page.setOverlay(messageBox);
        return page;
    }
    
    /**
     * Returns the total row height, not a row count, and it stays zero until getItems has run
     * once.
     */
    public final int getCount() {
        return contentHeight;
    }
    
    public final Vector getItems(int availableWidth) {
        // Rows are built only on the first call, and later calls return the same vector.
        if (rows.isEmpty()) {

            addLine("Rate: ", hotel.getFormattedRate() + " per night", false, true); //$NON-NLS-1$ //$NON-NLS-2$
            String rating = hotel.getRating();

            if (rating != null && rating.trim().length() != 0) {
                  // Passing true makes HotelTextLine draw the value as stars instead of text.
                  addLine("Rating: ", rating, true, true); //$NON-NLS-1$
            }

            // A blank row that separates the rate group from the descriptive texts.
            addLine(" ", " ", false, true);

            String location = hotel.getDescription();
            if (location != null && location.trim().length() != 0) {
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

            addLine("Check In: ", Hotel.getCheckInDate(), false, true); //$NON-NLS-1$
              
            String phone = hotel.getFormattedPhone();
            if (phone != null && phone.trim().length() != 0) {
                addLine("Tel: ", phone, false, true); //$NON-NLS-1$
            }

            PostalAddress address = hotel.getAddressInfo();
            if (address != null) {
                StringBuffer addressBuffer = new StringBuffer();
                addressBuffer.append(address.getStreetLine()).append(" ").append(address.formatCityLine()); //$NON-NLS-1$
                addLine("Address: ", addressBuffer.toString(), false, false); //$NON-NLS-1$
            }
            
            // Every row is one value-font line high, e.g. 12 rows with a 16-pixel font give 192.
            contentHeight = rows.size() * valueFont.getHeight();
        }
        
        return rows;
    }
    
    /**
     * Adds either a single label-and-value row, or a label-only row followed by one row per
     * wrapped line of the value; a value wrapping to 3 lines adds 4 rows.
     */
    private void addLine(String label, String value, boolean renderValue, boolean singleLine) {
        int borderFix = 0;
        
        // The page shows its frame, so the wrap width also loses twice the item spacing.
        borderFix = PageDrawing.getOuterWidth() << 1;
        
        if (singleLine) {
            rows.addElement(new HotelTextLine(this, label, value, renderValue));
        } else {    
            rows.addElement(new HotelTextLine(this, label, null, false));
            
            Vector wrapText = TextWrap.wrapText(value,
                valueFont, textWrapWidth - borderFix);
            int vectorLength = wrapText.size();
            
            for (int i=0; i < vectorLength; i++) {
                rows.addElement(new HotelTextLine(this, null, (String) wrapText.elementAt(i), renderValue));
            }
        }
    }
    
    //Note: This method is package protected, so that it is accessible
    //by the HotelTextLine class.
    static GfxFont forwardEvent(HotelDetailView view) {
        // Gives HotelTextLine the label font of this view.
        return view.labelFont;
    }
    
    //Note: This method is package protected, so that it is accessible
    //by the HotelTextLine class.
    static GfxFont addObserver(HotelDetailView view) {
        // Gives HotelTextLine the value font, which also sets each row's height.
        return view.valueFont;
    }
    
    /**
     * Gives HotelTextLine the shared star sprite.
     */
    static MidpSprite getLock() {
        return ratingStarsIcon;
    }
}
