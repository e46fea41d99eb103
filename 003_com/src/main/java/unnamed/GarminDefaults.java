package unnamed;

import com.garmin.obn.client.gfx.GfxFont;

/**
 * Measures the brand name with the default fonts when the class loads.
 */
public final class GarminDefaults extends UxDefaults  {
  
 static {
     String str = "GARMIN";
     GfxFont[] fonts = {mediumFont, smallFont, largeFont};
     // The widths are discarded; only measuring at class load matters.
     titleFont.stringWidth(str);
     for (GfxFont f: fonts) {
          f.stringWidth(str);
     }
}
}
