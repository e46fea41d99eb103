package unnamed;

/**
 * One of the pooled objects PoolManager creates at start.
 */
final class ResourceLoader {
}
