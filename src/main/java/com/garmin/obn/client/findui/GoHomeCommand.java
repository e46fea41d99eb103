/*
 * Handles a go-home request. If a saved home can be read from the Location.Home preference and is
 * not being ignored, navigation starts at once through StartNavigatingCommand. Otherwise a
 * three-row grid menu lets the user set a home by entering an address, choosing a recent place or
 * using the current position. This object is the menu's item source and the value listener that
 * receives the chosen Place and shows it in a home detail form. While there is no position fix it
 * listens to PvtService, and the greyed current-position row becomes usable once a fix arrives.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ContainerListener;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.menu.ValueListener;
import com.garmin.obn.client.favoritesui.PersistedLocationsMenuCommand;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.mapui.StartNavigatingCommand;
import com.garmin.obn.client.pvt.PvtListener;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.rms.Preferences;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import unnamed.Place;
import unnamed.StreamCloser;

public class GoHomeCommand
	extends Page
	implements ItemSource, ValueListener, ContainerListener, PvtListener {

    /**
     * True while the PVT state is 0. It gates and greys out the current-position row, and the
     * listener callbacks set it once a fix appears.
     */
    private boolean hasHomeLocation;
	private boolean ignoreSavedHome = false;
	private AddressQueryCommand addressQueryCommand;

	/** Default constructor */
	public GoHomeCommand() {
		this(false);
	}

	/**
	 * Constructor used to ignore saved home.
	 */
	public GoHomeCommand(boolean ignoreSavedHome) {
		this.ignoreSavedHome = ignoreSavedHome;
	}

	public final ContainerPanel createScreen() {
		/* load preferences data */
		byte[] homeData = Preferences.readBytes("Location.Home");
		// The saved home is skipped when the constructor flag is set or no bytes are stored. An
		// IOException while parsing also falls through to the setup menu, and the stream is closed
		// either way.
		if(!ignoreSavedHome && homeData != null) {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(homeData));
			try {
				Place loc = new Place(dis, "home", Place.HOME);
				Page cmd = new StartNavigatingCommand();
				cmd.setObject("locInfo", loc);
				return cmd.createScreen();
			} catch (IOException ioe) {
	            /* Unreadable saved home: fall back to the setup menu */
			} finally {
				StreamCloser.closeQuietly(dis);
			}
		}
	    PvtService service = PvtService.getInstance();
	    int state = service.getState();    
	    hasHomeLocation = state == 0;
	    
	    // Registers for position updates only when there is no fix yet. The listener is removed
	    // once state 0 is seen or the menu screen is left.
	    if(!hasHomeLocation) {
	        service.addListener(this);
	    }
	    
	    GridMenuPage gridMenu = new GridMenuPage(this, true, false, new LabelItem(Resources.translate("TXT_GO_HOME_SET_TITLE")));
	    gridMenu.setTitle("GoHomePageId");
		return gridMenu;
	}
    
	/*
	 * Implements ItemSource, which returns the menu string items
	 */
	public final Object getItem(int index) {
		switch(index) {
		    case 0:
			    return Resources.translate("TXT_GO_HOME_ENTER_ADDRESS");
		    case 1:
		        return Resources.translate("TXT_GO_HOME_CHOOSE_RECENT");
		    case 2:
		        return Resources.translate("TXT_GO_HOME_USE_CURRENT");
		}
		// Rows outside 0 to 2 get an empty label.
		return "";
	}
	
    /*
     * Implements the ItemSource interface. Greys out the current location entry while
     * there is no position fix.
     */
    public final String getLabel(int index, IntTriple color)    {
        // Only row 2 has its colour changed, through the passed IntTriple, which must not be null
        // for that row without a fix.
        if (index==2 && !hasHomeLocation) {
            color.setZ(ThemePalette.colorAt(11));
        }
        return (String)getItem(index);
    }
    
    // Implements the ItemSource interface.
    public final int getRowCount(ScrollList scrollList) {
        return 3;
    }

    public final Object createView(ScrollList scrollList, int row, int width, int height) {
        return null;
    }

	/*
	 * Implements ValueListener, which handles the location chosen
	 * from one of the menu entries
	 */
	public final void onValueChanged(Object obj, int index) {
		Place loc = (Place) obj;
		ContainerPanel resultsScreen = new LocationDetailForm(loc, "menu.location_detail_home"); 
		PageManager.getNavApp().showScreen(resultsScreen);
	}

	// Returns the command for the selected menu row
	public final Page getCommand(Component item) {
		ScrollList list = (ScrollList)item;
		int row = list.getSelectedIndex();
		switch(row) {
			case 0:
			    addressQueryCommand = new AddressQueryCommand();
			    addressQueryCommand.setResultListener(this);
			    return addressQueryCommand;
			case 1: {
	            PersistedLocationsMenuCommand command = new PersistedLocationsMenuCommand();
	            command.setProperty("mode","recents");
	            command.setListener(this);
	            return command;
			}
			case 2: {
			    // Without a fix this row does nothing and returns null, so no page opens.
			    if (!hasHomeLocation) {
			        break;
			    }
			    PvtService pvtService = PvtService.getInstance();
                Hashtable props = new Hashtable();
                props.put("name", Resources.translate("TXT_CURRENT_LOCATION"));
                props.put("latitude", String.valueOf(pvtService.getLatitude()));
                props.put("longitude", String.valueOf(pvtService.getLongitude()));
                props.put("locationSource", Place.HOME);
                Place loc = new Place(props);
                // Instead of returning a page, row 2 builds a Place from the live coordinates and
                // shows it directly through onValueChanged, passing index -1.
                onValueChanged(loc, -1);
			    break;
			}
		}
		return null;
	}

    // ContainerListener
    public final void onScreenEnter(ContainerPanel screen) {}

    // ContainerListener
    public final void onScreenLeave(ContainerPanel screen) {
        // Cleanup runs only when the screen being left is the grid titled GoHomePageId.
        if("GoHomePageId" == screen.getTitle()) {
            PvtService pvtService = PvtService.getInstance();
            pvtService.removeListener(this);
            PageManager.removeListener(this);
        }        
    }
    
    // PvtListener
    public final void paint(PvtService service) {
        // On the first update with state 0, the row becomes enabled, this object stops listening
        // and clearScreen is called. onStateChanged below does the same on a state change.
        if(service.getState() == 0) {
            hasHomeLocation = true;
            PvtService.getInstance().removeListener(this);
            PageManager.removeListener(this);
            PageManager.clearScreen();
        }
    }
    
    // PvtListener
    public final void onStateChanged(int state) {
        if(state == 0) {
            hasHomeLocation = true;
            PvtService.getInstance().removeListener(this);
            PageManager.removeListener(this);
            PageManager.clearScreen();
        }        
    }
}
