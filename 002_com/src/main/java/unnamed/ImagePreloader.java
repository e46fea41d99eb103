/*
 * Preloads four PNG images through ImageCache once, when the class is initialized.
 */
package unnamed;

import java.io.IOException;

public final class ImagePreloader extends ResourceGroup {
    
    static {
        // One failure skips the remaining preloads.
        try {
            ImageCache.preload("/is_hwy3.png");
            ImageCache.preload("/st_hwy5.png");
            ImageCache.preload("/st_hwy3.png");
            ImageCache.preload("/us_hwy3.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
}
