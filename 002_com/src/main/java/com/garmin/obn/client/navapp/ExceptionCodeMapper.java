package com.garmin.obn.client.navapp;

import java.util.NoSuchElementException;

/**
 * Static utility class for translating throwables into error codes.
 */
final class ExceptionCodeMapper {

    /**
     * Translates a Throwable into an error code.
     * <ul>
     * <li> {@code ArithmeticException} - 101
     * <li> {@code ArrayStoreException} - 102
     * <li> {@code ClassCastException} - 103
     * <li> {@code NumberFormatException} - 104
     * <li> {@code IllegalThreadStateException} - 105
     * <li> {@code IllegalArgumentException} - 106
     * <li> {@code IllegalStateException} - 107
     * <li> {@code IndexOutOfBoundsException} - 108
     * <li> {@code NegativeArraySizeException} - 109
     * <li> {@code NoSuchElementException} - 110
     * <li> {@code NullPointerException} - 111
     * <li> {@code SecurityException} - 112
     * <li> {@code RuntimeException} - 100
     * <li> {@code NoClassDefFoundError} - 301
     * <li> {@code OutOfMemoryError} - 302
     * <li> {@code Error} - 300
     * <li> {@code ClassNotFoundException} - 201
     * <li> {@code InterruptedException} - 202
     * <li> any other throwable - 200
     * </ul>
     *
     * @param  throwable  Throwable to translate
     *
     * @return error code
     */
    static int toErrorCode(final Throwable throwable) {
       int result;
       // Subclasses must be tested before their parents. NumberFormatException and
       // IllegalThreadStateException extend IllegalArgumentException, so they must come before
       // 106. Subclasses of IndexOutOfBoundsException also map to 108.
       if (throwable instanceof RuntimeException) {
          if (throwable instanceof ArithmeticException) return 101;
          if (throwable instanceof ArrayStoreException) return 102;
          if (throwable instanceof ClassCastException) return 103;
          if (throwable instanceof NumberFormatException) return 104;
          if (throwable instanceof IllegalThreadStateException) return 105;
          if (throwable instanceof IllegalArgumentException) return 106;
          if (throwable instanceof IllegalStateException) return 107;
          if (throwable instanceof IndexOutOfBoundsException) return 108;
          if (throwable instanceof NegativeArraySizeException) return 109;
          if (throwable instanceof NoSuchElementException) return 110;
          if (throwable instanceof NullPointerException) return 111;
          if (throwable instanceof SecurityException) return 112;
          result = 100;
       } else if (throwable instanceof Error) {
          // NoClassDefFoundError is tested before the general Error code 300.
          if (throwable instanceof NoClassDefFoundError) return 301;
          if (throwable instanceof OutOfMemoryError) return 302;
          result = 300;
        } else if (throwable instanceof ClassNotFoundException) {
           result = 201;
        } else if (throwable instanceof InterruptedException) {
           result = 202;
        } else {
           // Other checked throwables end here, and so does null, because instanceof is false for
           // null.
           result = 200;
        }
        return result;
    }
}
