/*
 * Empty final subclass of AbstractItem that adds no members of its own.
 */
package unnamed;

public final class DefaultStyle extends AbstractItem {}
