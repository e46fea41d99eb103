package unnamed;

/**
 * Adds nothing to LruNode; only gives the node its own type.
 */
final class SimpleNavigator extends LruNode {
}
