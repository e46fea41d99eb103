/*
 * Builds two paired slots at construction, each holding a new DefaultScreen and a SyntheticCtorTag
 * created with this pair; the third channel slot stays null.
 */
package unnamed;

public final class ChannelPair {

    private DefaultScreen[] channels = new DefaultScreen[3];
    private SyntheticCtorTag[] readers = new SyntheticCtorTag[2];

    ChannelPair() {
        for (int i = 0; i < 2; i++) {
            channels[i] = new DefaultScreen();
            readers[i] = new SyntheticCtorTag(this, null);
        }
    }
}
