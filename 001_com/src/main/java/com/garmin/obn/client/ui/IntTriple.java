package com.garmin.obn.client.ui;

/**
 * Holds three int values.
 */
public final class IntTriple {
    /**
     * The first value in the triple
     */
    private int first;
    /**
     * The second value in the triple
     */
    private int second;
    /**
     * The third value in the triple
     */
    private int third;

    /**
     * All three values start at 0.
     */
    public IntTriple() {
        first = 0;
        second = 0;
        third = 0;
    }

    /**
     * Retrieves the first value in the triple.
     */
    public final int getFirst() {
        // Plain holder with no validation; any int, including negatives, is stored as given.
        return first;
    }

    /**
     * Sets the first value in the triple.
     */
    public final void setFirst(int newFirst) {
        first = newFirst;
    }

    /**
     * Retrieves the second value in the triple.
     */
    public final int getSecond() {
        return second;
    }

    /**
     * Sets the second value in the triple.
     */
    public final void setSecond(int newSecond) {
        second = newSecond;
    }

    /**
     * Retrieves the third value in the triple.
     */
    public final int getThird() {
        return third;
    }

    /**
     * Sets the third value in the triple.
     */
    public final void setThird(int newThird) {
        // Overwrites the third value; the other two are untouched.
        third = newThird;
    }
}
