package com.garmin.obn.client.service;

import com.garmin.obn.client.rms.Preferences;

/**
 * Access code.
 */
public final class AccessCode {
    // Access code
    private String code = "1#3*#*1#";

    // Time at which the code was stored.
    private long timestamp = 0;

    /**
     * Constructs an access code using current code and corresponding timestamp.
     * 
     * @param code
     *            Current access code.
     * @param timestamp
     *            The time stamp corresponding to the above code.
     */
    public AccessCode(String code, long timestamp) {
        this.code = code;
        this.timestamp = timestamp;
    }

    /**
     * Constructs the default access code.
     */
    public AccessCode() {
    }

    /**
     * Saves an access code.
     * 
     * @param c
     *            The access code to save.
     */
    public static void save(AccessCode c) {
        String[] s = new String[2];
        s[0] = c.code;
        s[1] = String.valueOf(c.timestamp);
        Preferences.writeStringArray(s, Preferences.svcCodesKey);
    }
    
    /**
     * Loads the access code.
     * 
     * @return The access code, or null if not existent.
     */
    public static AccessCode load() {
        AccessCode c = null;
        String[] s = Preferences.readStringArray(Preferences.svcCodesKey);

        if (null != s) {
            if (2 == s.length) {
                c = new AccessCode();
                c.code = s[0];
                c.timestamp = Long.parseLong(s[1]);
            }
        }

        return c;
    }
    
    public static boolean isExpired() {
        boolean ret = false;
        AccessCode c = load();
        if (null != c) { // There's a unlocking code
            long diff = System.currentTimeMillis() - c.timestamp;
            ret = (diff > 7 * 24 * 60 * 60 * 1000); // Over 7 days!
        }
        return ret;
    }

    /**
     * Encodes the given number string into an access code.
     * 
     * @param input
     *            The number string; anything not parsable counts as 0.
     * 
     * @return The encoded string.
     */
    public static String encode(String input) {
        // Initialize the permutation array
        for (int i = 0; i < symbolCount; ++i) {
            permutation[i] = i;
        }

        // Accumulate the permutation
        long x = 0;
        
        try {
            x = Long.parseLong(input);
        }
        catch (NumberFormatException ex) {
            // Do nothing
        }

        x += 13579;

        // Make up the (pseudo-random) access code
        StringBuffer code = new StringBuffer();

        for (int i = 0; i < symbolCount; i ++) {
            code.append(symbols[permuteIndex(x * (i + 1)) % symbolCount]);
        }

        return code.toString().substring(3);
    }

    /*
     * Symbols an access code is made of.
     */
    private final static char[] symbols = {'1', '2', '3', '4', '5', '6', '7',
        '8', '9', '#', '*'};

    /**
     * Number of symbols.
     */
    private static final int symbolCount = symbols.length;

    /*
     * Permutation array. Its elements are the numbers from 0 to symbolCount
     * minus 1.
     */
    private static int[] permutation = new int[symbolCount];

    /**
     * Permutes the array elements using the digits of x in base symbolCount,
     * then picks an element of the permutation array.
     * 
     * @param x The number to use for permutation.
     * 
     * @return a number within the valid boundary (0 to symbolCount
     *         minus 1) designating a new index.
     */
    private static int permuteIndex(long x) {
        if (x < 0) {
            x = -x;
        }

        int permutePos = 0;
        int swapPos = 0;

        do {
            permutePos = (permutePos + 1) % symbolCount;
            swapPos = (int) ((swapPos + permutation[permutePos] + x) % symbolCount);
            int tmp = permutation[permutePos];
            permutation[permutePos] = permutation[swapPos];
            permutation[swapPos] = tmp;
            x /= (long) symbolCount;
        }
        while (x != 0);

        return permutation[(permutation[permutePos] +
                permutation[swapPos]) % symbolCount];
    }
}
