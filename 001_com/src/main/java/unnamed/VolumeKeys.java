/*
 * Holds the two volume property names as reassignable static strings.
 */
package unnamed;

/**
 * Volume property names.
 *
 */
public final class VolumeKeys {
    public static String ignoresVolumeKey = "Ignores-Volume";
    public static String volumeKey = "Volume";
}
