/*
 * Offers a choice between a faster and a shorter route once the server replies. onResult2 parses
 * both routes' times and distances into fields and pushes a menu that reads its rows back through
 * getItemText. resolve stores the chosen preference as 0 or 1 and pushes the navigation page built
 * from the wrapped command. A bad status or an empty reply shows a not-available message instead.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FormatUtil;
import unnamed.PreferenceKeys;
import unnamed.RequestKeys;
import unnamed.Resources;
import unnamed.ResultListener;
import unnamed.UnitFormat;

final class RouteChoiceHandler implements ResultListener, ItemSource {

    private final StartNavigatingCommand navigateCommand;
    /**
     * Must be assigned before the reply arrives, because onResult2 finishes it without a null
     * check.
     */
    ProgressBar request;
    private int shorterDist;
    private int shorterTime;
    private int fasterDist;
    private int fasterTime;

    private RouteChoiceHandler(StartNavigatingCommand command) {
        this.navigateCommand = command;
    }

    public final void onError(Throwable error) {
        SysModule.getNavApp().handleError(error);
    }

    public final void onResult2(Object result) {
        request.finishAndGetValue();
        Vector rows = (Vector) result;
        // Row 0 is a status header; removing it leaves only route data in rows.
        Hashtable header = (Hashtable) rows.elementAt(0);
        rows.removeElementAt(0);
        result = (String) header.get(RequestKeys.queryStatusKey);
        if (((String) result).equals(RequestKeys.resultsFollowKey) && rows.size() > 0) {
            Hashtable routes = (Hashtable) rows.elementAt(0);

            // A missing key passes null to parseInt, which also throws NumberFormatException, so
            // any absent or non-numeric value reports an error and no menu is shown.
            try {
                this.shorterTime = Integer.parseInt((String) routes.get("shorterRouteTime"));
                this.shorterDist = Integer.parseInt((String) routes.get("shorterRouteDist"));
                this.fasterTime = Integer.parseInt((String) routes.get("fasterRouteTime"));
                this.fasterDist = Integer.parseInt((String) routes.get("fasterRouteDist"));
            } catch (NumberFormatException e) {
                this.onError(e);
                return;
            }

            MenuScreen menu;
            // The menu takes this object as its item source, so its rows come from getItemText.
            ScreenManager.pushBar(menu = new MenuScreen(this, true, true, new MessageBox(Resources.translate("TXT_CHOOSE_ROUTE"))));
        } else {
            ScreenManager.pushBar(new ScrollableList(Resources.translate("TXT_ROUTE_NOT_AVAILABLE"), BaseCommand.backCommand));
        }
    }

    public final Object getItemData(ScrollList list, int index) {
        return null;
    }

    /**
     * Row 0 is the faster route and row 1 the shorter one; any other index gives an empty string.
     * Times are multiplied by 1000 before formatting, so 90 becomes 90000.
     */
    public final String getItemText(ScrollList list, int index, IntTriple style) {
        StringBuffer text = new StringBuffer();
        if (index == 0) {
            text.append(Resources.translate("TXT_ROUTE_PREFERENCE_FASTER_TIME"));
            text.append('\n');
            text.append(UnitFormat.formatDistance((long) this.fasterDist));
            text.append(" - ");
            text.append(FormatUtil.formatDuration((long) (this.fasterTime * 1000), true));
        } else if (index == 1) {
            text.append(Resources.translate("TXT_ROUTE_PREFERENCE_SHORTER_DISTANCE"));
            text.append('\n');
            text.append(UnitFormat.formatDistance((long) this.shorterDist));
            text.append(" - ");
            text.append(FormatUtil.formatDuration((long) (this.shorterTime * 1000), true));
        }
        return text.toString();
    }

    public final int getItemType(ScrollList list) {
        return 2;
    }

    /**
     * Index 0 stores preference 0 (faster) and index 1 stores preference 1 (shorter). Any other
     * selection returns at once, and nothing is saved or shown.
     */
    public final BaseCommand resolve(Widget widget) {
        int selected = ((ScrollList) widget).getSelectedIndex();
        if (selected == 0) {
            AppConfig.setProperty(PreferenceKeys.promptRoutePreferencePref, String.valueOf(0));
        } else {

            if (selected != 1) {
                return null;
            }

            AppConfig.setProperty(PreferenceKeys.promptRoutePreferencePref, String.valueOf(1));
        }
        try {
            ScreenManager.pushBar(StartNavigatingCommand.createNavigationPageOf(this.navigateCommand));
        } catch (Exception e) {
            SysModule.getNavApp().handleError(e);
        }
        return null;
    }

    /**
     * Package-visible path to the private constructor; the tag argument is ignored.
     */
    RouteChoiceHandler(StartNavigatingCommand command, RouteChoiceArgTag tag) {
        this(command);
    }
}
