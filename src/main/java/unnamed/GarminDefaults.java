package unnamed;

import com.garmin.obn.client.gfx.GfxFont;

/**
 * Measures the brand name with the default fonts when the class loads.
 */
public final class GarminDefaults extends ColoredItem  {
  
 static {
     String str = "GARMIN";
     GfxFont[] fonts = {defaultFont, smallDigiFont2, smallDeviceFont};
     // The widths are discarded; only measuring at class load matters.
     smallVectorFont.stringWidth(str);
     for (int i = 0; i < fonts.length; i++) {
          fonts[i].stringWidth(str);
     }
}
}
