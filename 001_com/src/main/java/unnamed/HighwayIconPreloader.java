package unnamed;

import java.io.IOException;

/**
 * Pre-loads the highway shield images when the class is loaded.
 */
public final class HighwayIconPreloader extends AbstractItem {
    static {
        try {
            ImageLoader.loadImage("/is_hwy3.png");
            ImageLoader.loadImage("/st_hwy5.png");
            ImageLoader.loadImage("/st_hwy3.png");
            ImageLoader.loadImage("/us_hwy3.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
