/*
 * Activates or deactivates the player found for a callee, where an action of -1 means deactivate
 * and any other value means activate. createScreen uses the LookupCache entry when one exists and
 * shows no screen. Otherwise it starts a sound query and returns a progress bar, and onResult2
 * applies the action to the first player returned. Both onResult2 and onError end by showing the
 * navigator.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.sys.Logger;

import unnamed.FlagSet;
import unnamed.Loadable;
import unnamed.LookupCache;
import unnamed.Player2;
import unnamed.ResultListener;
import unnamed.ResultPair;
import unnamed.Resources;
import unnamed.SoundQueryTask;

public final class TalkCommand extends BaseCommand implements ResultListener {
    private String callee = "";
    private int action = 0;
    private ProgressBar request = null;
    /**
     * Shared by all instances, so each progress bar's estimates come from the durations of every
     * earlier query.
     */
    private static TimingStats sessionState = new TimingStats();

    public final ListScreen createScreen() {
        if (LookupCache.getInstance().contains(callee)) {
            Player2 player = LookupCache.getInstance().get(callee);
            if (action != -1) {
                player.activate();
            } else {
                player.deactivate();
            }
            return null;
        } else {

            Loadable query = SoundQueryTask.create(this, new String[]{callee});
            request = new ProgressBar(query, sessionState.getAverageTime(), sessionState.getMaxTime());
            return request;
        }
    }

    /**
     * The action starts at -1, so the command deactivates unless setAction changes it.
     */
    public TalkCommand(String s) {
        super(Resources.translate("TXT_TALK"), FlagSet.FLAG_ONE);
        callee = s;
        action = -1;

    }

    public final void setCallee(String s) {
        callee = s;
    }

    public final void onResult2(Object o) {
        if (request != null) {
            // Records this query's time for later estimates; request stays null unless
            // createScreen started a query.
            sessionState.addSample(request.finishAndGetValue());
        }
        if (o != null) {
            if (o instanceof ResultPair) {
                try {
                    // Only the first player is used; an empty array throws inside the try and is
                    // only logged.
                    Player2[] players = ((ResultPair) o).getItems();
                    if (players != null) {
                        if (action != -1) {
                            players[0].activate();
                        } else {
                            players[0].deactivate();
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().info(e.getMessage());
                }
            }
        }

        ScreenManager.getNavigator().show(null);
    }

    public final void onError(Throwable e) {
        Logger.getInstance().info(e.getMessage());
        ScreenManager.getNavigator().show(null);

    }

    public final void setAction(int action) {
        this.action = action;
    }
}
