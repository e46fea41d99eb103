/*
 * A marker subtype of Ordered that declares no methods of its own.
 */
package unnamed;

public interface Feature extends Ordered {
}
