/*
 * Holds one private constructor that accepts a Settings and ignores it.
 */
package unnamed;

final class PrivateCtorHolder {

    private PrivateCtorHolder(Settings settings)
    {
    }
}
