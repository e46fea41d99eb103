/*
 * Placeholder class whose constructor ignores both of its arguments.
 */
package unnamed;

final class Stub {

    public Stub (BoundedChain chain, int value) {
    }

}
