package unnamed;

/**
 * Adds nothing to ListNode; only gives the node its own type.
 */
final class SimpleNavigator extends ListNode {
    SimpleNavigator(ObjectMap map) {
        super(map);
    }
}
