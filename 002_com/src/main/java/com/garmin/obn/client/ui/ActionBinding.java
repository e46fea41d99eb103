/*
 * Pairs an optional command with an optional guard: isEnabled is true without a guard and
 * otherwise asks the guard, and execute runs the command only when one is set.
 */
package com.garmin.obn.client.ui;

import unnamed.Request;

public final class ActionBinding {
    private final LookupCommand command;
    private final Request guard;

    public ActionBinding() {
        this(null, null);
    }

    public ActionBinding(LookupCommand command, Request guard) {
        this.command = command;
        this.guard = guard;
    }

    public final boolean isEnabled() {
        return guard == null ? true : guard.isAllowed();
    }

    public final void execute() {
        if (command != null) {
            command.perform();
        }
    }
}
