/*
 * Pairs a String array with a Player2 array; both getters return the references passed to the
 * constructor, uncopied.
 */
package unnamed;

public final class ResultPair {
    private String[] names;
    private Player2[] items;

    // Base constructor
    public ResultPair(String[] names, Player2[] items) {
        this.names = names;
        this.items = items;
    }

    public final String[] getNames() {
        return this.names;
    }

    public final Player2[] getItems() {
        return this.items;
    }
}
