/*
 * Marker interface that adds no members to those of Orderable.
 */
package unnamed;

public interface Callback extends Orderable {


}
