package com.garmin.obn.client.snd;

public interface Sample
{
    /**
     * Plays sample. Causes audio to be output.
     */
    void play();

    /**
     * Implementations in this package simply call play again.
     */
    void replay();
}
