/*
 * Pairs an optional readiness check with an optional progress page to finish: a null condition
 * counts as met, and a null callback makes runCallback do nothing.
 */
package com.garmin.obn.client.menu;

import unnamed.Loadable;

public final class ConditionalAction {   
    private final ProgressPage callback;
    private final Loadable condition;
    
    public ConditionalAction() {
        this(null, null);
    }
    
    public ConditionalAction(ProgressPage callback, Loadable condition) {
        this.callback = callback;
        this.condition = condition;
    }
    
    public final boolean isConditionMet() {
        return (condition == null ? true : condition.isReady());
    }
    
    public final void runCallback() {
        if (callback != null)
            callback.finishTask();
    }
}
