/*
 * Saves a code string and a millisecond timestamp in the record store under SERVICE_RECORD as a
 * two-element string array, and reads them back. isExpired loads the saved record and returns true
 * only when a record exists and is more than seven days old. scramble is separate from the stored
 * record: it turns a numeric string into an eight-character string drawn from the eleven-character
 * digits table. nextIndex keeps shuffling a shared permutation to pick each character.
 */
package com.garmin.obn.client.service;

import unnamed.RecordStore;

/**
 * Stores the code entered to open the services menu
 * together with the time it was entered, and checks
 * whether that activation has expired.
 *
 */
public final class ActivationRecord {
    
    private String code;
    private long timestamp;

    public ActivationRecord() {
        // The default holds the same sequence that ServicesStatusMenu compares input against and
        // sets as the key sequence, with a zero timestamp.
        this.code = "1#3*#*1#";
        this.timestamp = 0;
    }
    
    public ActivationRecord(String code, long timestamp) {
        this.code = code;
        this.timestamp = timestamp;
    }
    
    public static void save(ActivationRecord rc) {
        String[] strs = new String[] { 
                rc.code,
                String.valueOf(rc.timestamp) };
        // load relies on this order: index 0 is the code and index 1 is the timestamp.
        RecordStore.write(strs, RecordStore.SERVICE_RECORD); 
    }
    
    public static ActivationRecord load() {
        ActivationRecord rc = null;
        String[] strs = RecordStore.read(RecordStore.SERVICE_RECORD);
        // No stored data, or anything other than exactly two entries, gives null. A non-numeric
        // second entry makes parseLong throw NumberFormatException to the caller.
        if (strs != null && strs.length == 2) {
            String code_ = strs[0];
            long timestamp_ = Long.parseLong( strs[1] );
            rc = new ActivationRecord(code_, timestamp_);
        }
        return rc;
    }
    
    public static boolean isExpired() {
        // With no stored record the result stays false, so an absent record never counts as
        // expired.
        boolean expired = false;
        
        ActivationRecord last = load();
        if (last != null) {
            long timestamp = System.currentTimeMillis();
            // The window is 604,800,000 ms. For example, a record saved eight days earlier gives a
            // difference of 691,200,000 and is expired.
            if ((timestamp - last.timestamp) > (7 * 24 * 60 * 60 * 1000L)) { 
            	// 7 days, 24 hours, 60 minutes, 60 seconds, 1000 ms
                expired = true;
            }
        }
        
        return expired;
    }
    
    // for cyphering input
    private static final char[] digits = new char[]
          {'1', '2', '3', '4', '5', '6', '7', '8', '9', '#', '*'};
    
    private static final int digitCount = digits.length;
    
    /**
     * Scratch state shared across calls. scramble resets it to the identity order, and each
     * nextIndex call keeps swapping it, so every output character depends on all earlier draws.
     */
    private static int[] permutation = new int[digitCount];
    
    public static String scramble(String inp) {
        for (int i = 0; i < digitCount; i++) permutation[i] = i;
        
        long value = 0;
        try {
            // Input that is not a valid long leaves value at 0, so "abc" scrambles the same as
            // "0".
            value = Long.parseLong(inp);
        } catch (NumberFormatException nfe) {
            // failure generates scrambled password anyway
        }
        value += 13579L;
        
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digitCount; i++) {
            // Position i seeds nextIndex with value times i+1, for multipliers 1 through 11. The
            // result is reduced modulo 11 to index digits.
            sb.append(digits[nextIndex(value * (i + 1)) % digitCount]);
        }
        // Dropping the first three of the eleven characters leaves an eight-character result.
        return sb.toString().substring(3);
    }
    
    private static int nextIndex(long seed) {
        // The loop runs once per base-11 digit of the seed, and at least once. For example, seed
        // 13579 shrinks to 1234, 112, 10 and then 0, giving four swaps.
        if (seed < 0) seed = -seed;
        int i = 0;
        int j = 0;
        do {
            i = (i+1) % digitCount;
            j = (int)((j + permutation[i] + seed) % digitCount);
            int temp = permutation[i];
            permutation[i] = permutation[j];
            permutation[j] = temp;
        } while((seed /= digitCount) != 0);
        // The returned index is the entry at the sum of the last swapped pair, modulo 11.
        return permutation[(permutation[i]+permutation[j])%digitCount];
    }
}
