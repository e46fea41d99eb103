package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;

import unnamed.FlagSet;
import unnamed.Resources;
import unnamed.ServerRequests;

final class DeclineCommand extends BaseCommand {
    private final AuthRequest request;

    public DeclineCommand(AuthRequest request) {
        super(Resources.translate("TXT_NO"), FlagSet.FLAG_NONE);

        this.request = request;
    }

    public final ListScreen createScreen() {
        // Prompts are suppressed before the request is re-sent, so the repeated auth runs with the
        // flag already set.
        ServerRequests.suppressUpdatePrompt(true);
        // Returns whatever screen the request yields; from buildUpdateScreen, that is a progress
        // screen.
        return request.createScreen();
    }
}
