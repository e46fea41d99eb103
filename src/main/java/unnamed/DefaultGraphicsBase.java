package unnamed;

/**
 * Declares no members and takes everything from ColoredItem.
 */
public final class DefaultGraphicsBase extends ColoredItem {

}
