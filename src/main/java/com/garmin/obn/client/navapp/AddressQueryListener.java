/*
 * Runs an address search from the fields of an address menu and turns the server's answer into a
 * screen. createScreen joins the texts of the menu's edit fields into one query and starts the
 * request with this object as its ResultCallback. It also keeps the ProgressPage it wraps the task
 * in. When the request completes, onSuccess closes that progress page, reads the status record at
 * the head of the result vector, and shows a location detail form, a grid of candidate places, or
 * a no-address-found page. Every failure goes to onError, which hands it to the active NavApp.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Loadable;
import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.ServerRequests;
import unnamed.TransactionException;

/**
* This is a generic callback which handles the result of performing an address
 * query and shows the resulting location in the location form.
 */
final class AddressQueryListener extends Page implements ResultCallback {
    /** The menu whose edit fields hold the address to search */
    private ConstraintMenu addressMenu = null;

    /**
     * Kept from createScreen to onSuccess so the result handler can finish the task this page
     * shows; null until the first search starts.
     */
    private ProgressPage progressPage= null;
	
    public AddressQueryListener(NavActionFactory factory) {
        super("", MenuItem.FLAG_EMPTY);
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.Page#createScreen()
     */
    public final ContainerPanel createScreen() {
        // Joins the text of every EditField, in component order, with commas and starts an address
        // search with it. Without an address menu, the previous progress page is returned, or null.
        if (addressMenu != null) {
            StringBuffer address = new StringBuffer();
            Component[] components = addressMenu.getComponents();
            for (int i=0;i<components.length;i++) {
                Component c = components[i];
                if (c instanceof EditField) {
                    String s = ((EditField)c).toString();
                    address.append(s);
                    address.append(",");
                }
            }
            // Drops the comma appended after the last field, so fields "A" and "B" give "A,B"; at
            // least one EditField must have been appended for this step to succeed.
            address.deleteCharAt(address.length()-1);

            // Passing this as the callback is what routes the server's answer back to onSuccess or
            // onError.
            Loadable task= ServerRequests.searchAddressByCode(this,address.toString(),null,null,null,null,true);
            progressPage= new ProgressPage(task);
        }
        return progressPage;
    }

    public final void setAddressMenu(ConstraintMenu list) {
        addressMenu = list;
    }

    /** implement ResultCallback
     */
    public final void onError(Throwable result){
        Platform.getActiveNavApp().handleError(result);
    }
    /** implement ResultCallback
     */
    public final void onSuccess(Object result){
        if (progressPage!=null) {
            progressPage.finishTask();
        }
        try {
            // The first element is a status table, not a result; it is removed from the caller's
            // vector so that indices 0 to size-1 below are all place records.
            Vector resultSet=(Vector)result;
            Hashtable status=(Hashtable)resultSet.elementAt(0);
            resultSet.removeElementAt(0);
            String queryStatus=(String)status.get(RecordCodec.queryStatusKey);
            // A missing status is treated the same as results follow.
            if (queryStatus==null) {
                queryStatus=RecordCodec.resultsFollowKey;
            }
            if (queryStatus.equals(RecordCodec.resultsFollowKey)) {
                int size=resultSet.size();
                if (size>0) {
                    // A single hit goes straight to the detail form; two or more are offered as a
                    // grid list built from the same tagged places.
                    if (size==1) {
                    	Hashtable table=(Hashtable)resultSet.elementAt(0);
                        // Each record is tagged as user selected before it becomes a Place.
                        table.put("locationSource",Place.USER_SELECTED);
                        showLocation(new Place(table));
                    }
                    else {
                        Vector vector=new Vector();
                        for (int i=0;i<size;++i) {
                            Hashtable table=(Hashtable)resultSet.elementAt(i);
                            table.put("locationSource",Place.USER_SELECTED);
                            vector.addElement(new Place(table));
                        }
                        ListItemProvider provider=new ListItemProvider(this,vector);
                        PageManager.pushPage(new GridMenuPage(provider,true,true,null));
                    }
                }
                else {
                    // Results follow with nothing in them counts as an error; the throw lands in
                    // the catch below and so reaches onError.
                    throw new Exception("results follow, but resultSet.size() == 0");
                }
            }
            else if (queryStatus.equals(RecordCodec.needMoreInfoKey)) {
                showNoAddressFound();
            }
            else if (queryStatus.equals("versionExpired")) {
                // An expired version is also reported through the catch, as a TransactionException
                // with code 999.
                throw new TransactionException(999);
            }
            else if (!queryStatus.equals(RecordCodec.noResultsKey)) {
                onError(new Exception("unknown query status ["+queryStatus+"]"));
            }
            else {
                showNoAddressFound();
            }
        }
        catch (Exception ex) {
            // Cast failures caused by a result of unexpected shape end up here too.
            onError(ex);
        }
    }

    /**
     * If the detail form cannot be built, the exception is swallowed and no screen is shown.
     */
    protected static void showLocation(Place place) {
        try{
            PageManager.getNavApp().showScreen(new LocationDetailForm(place));
        }
        catch(Exception ex){
            //error, could not create the location detail form
        }
    }

    private static void showNoAddressFound() {
        String message = Resources.translate("TXT_NO_ADDRESS_FOUND");
        // create a "no address found" message and show it
        PagedListPanel addressQueryPage = new PagedListPanel(message, Page.BACK_COMMAND);
        addressQueryPage.setVisible(false);
        PageManager.getNavApp().showScreen(addressQueryPage);
    }
}
