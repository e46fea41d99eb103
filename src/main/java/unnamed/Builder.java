package unnamed;

/**
 * Type of the tag argument of SyntheticCtorTag's package constructor; callers pass null, so no
 * instance is ever made.
 */
final class Builder {
    private Builder() {
    }
}
