package unnamed;

/**
 * Declares no members and takes everything from UxDefaults.
 */
public final class DefaultGraphicsBase extends UxDefaults {

}
