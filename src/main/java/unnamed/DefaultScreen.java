/*
 * A final SimpleRect subtype that adds no members of its own.
 */
package unnamed;

public final class DefaultScreen 
    extends SimpleRect {
    
}
