package unnamed;

import com.garmin.obn.client.gfx.GfxModule;

import java.io.IOException;

/**
 * Loads the highway icons once, when the class is initialized.
 */
public final class HighwayIconPreloader extends ColoredItem
{
    static
    {
        // Preload some common highway icons
        try
        {
            // An IOException on any path skips the loads after it; it is only printed, so class
            // initialization still completes.
            GfxModule.loadImageFromPath("/is_hwy3.png");
            GfxModule.loadImageFromPath("/st_hwy5.png");
            GfxModule.loadImageFromPath("/st_hwy3.png");
            GfxModule.loadImageFromPath("/us_hwy3.png");
        }
        catch(final IOException ex) {ex.printStackTrace();}
    }
}
