package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FontUtil;
import unnamed.Loadable;
import unnamed.MenuDataBuilder;
import unnamed.RecordCodec;
import unnamed.Resources;
import unnamed.ResultListener;
import unnamed.ServerErrorException;
import unnamed.ServerRequests;
import unnamed.TextMetrics;
import unnamed.TextWrapper;

public class PortalLocationsCommand extends BaseCommand implements ResultListener {
    private String portalId = null;
    private ProgressBar activity = null;
    private static TimingStats serviceHelper = new TimingStats();

    public PortalLocationsCommand() {
    }

    public final ListScreen createScreen() {
        ListScreen screen = null;

        // A null or empty activation ID shows the setup instructions; otherwise the account
        // request is sent.
        this.portalId = ActivationInfoStore.getActivationId();
        if((portalId == null) || (portalId.length() <= 0)) {
            // The Portal ID/Activation ID is not defined on the device -- show the account setup instructions
            Vector menu = null;
            String menuName = PortalKeys.portalAccountSetupMenu;
            menu = MenuDataBuilder.buildMenu(menuName);

            // Generate a MessageBox sized to fit between the two menu bars,
            // using the largest font that fits
            String msgText = Resources.translate("TXT_PORTAL_SETUP_INSTRUCTIONS");
            MessageBox msgBox = new MessageBox(msgText);
            // Screen height minus two menu bar heights (<<1 doubles). For example, with a 320
            // pixel screen and 40 pixel bars the message box gets 240.
            int mbHeight = ScreenManager.getScreenHeight() - (MenuDrawing.getScreenHeight() << 1);
            msgBox.setHeight(mbHeight);
            TextMetrics tm = null;
            Vector wrappedText = null;
            int[] fontTable = {
                16,
                0,
                8
            };
            // Tries each font entry in order and stops at the first whose wrapped lines fit in
            // mbHeight. If none fits, the last one tried is used anyway. The wrap width leaves a 5
            // pixel margin.
            for(int i=0; i<fontTable.length; i++) {
                tm = FontUtil.getFont(64, 0, fontTable[i]);
                wrappedText = TextWrapper.wrapText(msgText, tm, ScreenManager.getScreenWidth() - 5);
                if((wrappedText.size() * tm.getHeight()) <= mbHeight) {
                    break;
                }
            }
            msgBox.setFont(tm);
            msgBox.disableCentering(false);

            // Create the menu and add the backCommand
            MenuScreen descrScreen = new MenuScreen(menu, false, false, msgBox);
            descrScreen.setTitle(menuName);
            descrScreen.addObserver(backCommand);
            screen = descrScreen;

        } else {
            // We are doing a portal locations search
            Loadable rh = ServerRequests.requestUserAccount(this, portalId, true);
            // The progress bar is seeded with the average and maximum times of earlier requests.
            activity = new ProgressBar(rh, serviceHelper.getAverageTime(), serviceHelper.getMaxTime());
            screen = activity;
        }

        return screen;
    }

    public final void onResult2(Object payload) {
        if(activity != null) {
            serviceHelper.addSample(activity.finishAndGetValue());
        }

        try {
            // Payload is the received data vector
            // The first element of the vector is a Hashtable containing the activityStatus
            String stat;
            Vector retVec = (Vector)payload;

            // Get the return data
            Hashtable ht = (Hashtable)retVec.elementAt(0);

            // Get the Activity Status
            if ( ( (stat = (String)ht.get(RecordCodec.activityStatusKey)) == null) || (stat.length()<=0) ){
                // error - the response did not contain the mandatory activity status
                onError(new Exception("activity status string not set in response from server"));
                // A missing or empty status is reported as an error and nothing else is done.
                return;
            }

            // Remove activity status first (all other elements are results)
            retVec.removeElementAt(0);

            //  0  - OK
            // 10  - Portal Server Error
            // 15  - Portal Authentication Error
            // 20  - Auth Error -- need to prompt for password
            int code = Integer.parseInt(stat);
            if(code == 0) { // OK (auth info checks out)
                // If the auth info form is on top, it is closed first. getCurrentBar must return a
                // bar here.
                String currTitle = ScreenManager.getCurrentBar().getTitle();
                if((currTitle != null) && (currTitle.equals(PortalKeys.authInfoForm))) {
                    ScreenManager.popBar();
                }

                // Get the count of elements -- it should be one value per Hashtable
                int count = retVec.size();
                // With no labels, the unfiltered location list (empty label name) is shown
                // straight away as an overlay.
                if(count == 0) {
                    // No elements -- bump to print all option
                    PortalLocationListCommand plistCmd = new PortalLocationListCommand("", portalId, "");
                    ScreenManager.showOverlayBar(plistCmd.createScreen());
                    return;
                }

                // Create a Vector containing the "all" option and all responded labels
                Vector menu = new Vector();
                Hashtable user = null;
                String labelName = null;
                Hashtable params = new Hashtable();

                // Add the option all
                labelName = "";
                params.put("portalId", portalId);
                params.put("labelName", labelName);
                menu.addElement(MenuDataBuilder.createItem("TXT_ALL", null, null, MenuKeys.locationQueryCommandClass, params));

                for(int i=0; i<count; i++) {
                    //...then all labels
                    user = (Hashtable)retVec.elementAt(i);
                    labelName = (String)user.get(RecordCodec.labelNameKey);
                    // Each item gets its own table rather than one shared table that the next
                    // label would overwrite.
                    params = new Hashtable();
                    params.put("portalId", portalId);
                    params.put("labelName", labelName);
                    menu.addElement(MenuDataBuilder.createItem(null, labelName, null, MenuKeys.locationQueryCommandClass, params));
                }

                MenuScreen rlistScreen = new MenuScreen(menu, true, false, null);
                // Display the labels in the menu
                ScreenManager.getNavigator().push(rlistScreen);
            } else if(code == 20) {
                // The caller Activation ID could not be authenticated -- need to ask the user for his account
                Hashtable res = (Hashtable)retVec.elementAt(0);
                stat = (String)res.get(RecordCodec.authPassKey);
                if(stat != null) {
                    // Stash the password and then pop up the portal account form
                    PortalAccountCommand pac = new PortalAccountCommand(stat);
                    ScreenManager.getNavigator().push(pac.createScreen());
                } else {
                    onError(new Exception("password not in response"));
                }
            } else if(code == 15) {
                // Portal Authentication Error
                String errMsg = Resources.translate("TXT_PORTAL_AUTHENTICATION_ERROR");
                ScrollableList msgSl = new ScrollableList(errMsg, backCommand);
                ScreenManager.getNavigator().push(msgSl);
            } else if(code == 10) {
                // Portal Server Error
                onError(new ServerErrorException(20));
            } else {
                onError(new Exception("unexpected activity status [" + code + "]"));
            }
        } catch (Throwable t) {
            onError(t);
        }
    }

    public final void onError(Throwable t) {
        SysModule.getNavApp().reportError(t);
    }
}
