/*
 * Stateless class whose package-visible constructor only delegates to the private one.
 */
package unnamed;

final class ConstructorShim {
    private ConstructorShim(final Registry registry) {
    }

    ConstructorShim(final Registry registry, final fi fi) {
        this(registry);
    }
}
