/*
 * Maps a throwable to a numeric error code: runtime exceptions fall in 100 to 112, errors in 300
 * to 302, and every other throwable in 200 to 202. The round hundred of each group is kept for
 * types the chain does not name.
 */
package com.garmin.obn.client.navapp;

import java.util.NoSuchElementException;

final class ExceptionCodes {

    /**
     * Converts an exception to an integer error code.
     * @param t
     *            Exception to convert
     * @return err integer for the converted exception
     */
    static int toErrorCode(Throwable t) {
        int err = 100;

        if (t instanceof RuntimeException) {
            /* Subclasses */
            if (t instanceof ArithmeticException) {
                err = 101;
            } else if (t instanceof ArrayStoreException) {
                err = 102;
            } else if (t instanceof ClassCastException) {
                err = 103;
            } else if (t instanceof NumberFormatException) {
                err = 104;
            } else if (t instanceof IllegalThreadStateException) {
                err = 105;
            } else if (t instanceof IllegalArgumentException) {
                err = 106;
            } else if (t instanceof IllegalStateException) {
                err = 107;
            } else if (t instanceof IndexOutOfBoundsException) {
                err = 108;
            } else if (t instanceof NegativeArraySizeException) {
                err = 109;
            } else if (t instanceof NoSuchElementException) {
                err = 110;
            } else if (t instanceof NullPointerException) {
                err = 111;
            } else if (t instanceof SecurityException) {
                err = 112;
            }
        } else if (t instanceof Error) {
            err = 300;
            if (t instanceof NoClassDefFoundError) {
                err = 301;
            } else if (t instanceof OutOfMemoryError) {
                err = 302;
            }
        } else {
            /* normal exceptions */
            err = 200;
            // A null argument fails every instanceof test and reaches this branch, so it yields
            // 200.
            if (t instanceof ClassNotFoundException) {
                err = 201;
            } else if (t instanceof InterruptedException) {
                err = 202;
            }
        }
        return err;
    }

}
