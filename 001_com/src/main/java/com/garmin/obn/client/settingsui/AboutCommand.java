package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.sys.AppConfig;

import unnamed.Resources;
import unnamed.StringTemplate;

/**
 * The About menu item on the settings screen.
 * The following application properties will be read.
 * <ul>
 * <li>Application-Name-In-App</li>
 * <li>MIDlet-Version</li>
 * <li>Copyright-Text</li>
 * <li>Map-Copyright</li>
 * <li>Eula-URL</li>
 * </ul>
 */
public class AboutCommand extends BaseCommand {

  /**
   * Creates the command.
   */
  public AboutCommand() {
  }
  
  /**
   * Creates about menu screen containing program information
   *   @return screen the screen for this <code>Command</code>.
   */
  public final ListScreen createScreen() {
    StringBuffer sb = new StringBuffer();
    String version = Resources.translate("TXT_VERSION_LABEL");
    
    sb.append(AppConfig.getProperty("Application-Name-In-App"));
    sb.append('\n');
    sb.append(version);
    sb.append(AppConfig.getProperty("MIDlet-Version"));
    sb.append('\n');
    sb.append('\n');
    sb.append(AppConfig.getProperty("Copyright-Text"));

    String mapCopyright = AppConfig.getProperty("Map-Copyright");
    if(mapCopyright != null && mapCopyright.length() > 0){
      sb.append('\n');
      sb.append(AppConfig.getProperty("Map-Copyright"));
    }
    
    String eulaUrl = AppConfig.getProperty("Eula-URL");
    
    // An absent or empty Eula-URL leaves out the terms paragraph entirely.
    if(eulaUrl != null && eulaUrl.length() > 0){
      // plug url into properly formatted msg
      String userTermsText = Resources.translate("TXT_USER_TERMS_AT");
      // The URL fills the single placeholder in the translated terms text.
      String eulaMsg = StringTemplate.format(userTermsText, 
              new String[] {eulaUrl});
      sb.append("\n\n").append(eulaMsg);
    }

    return new ScrollableList(sb.toString(), BaseCommand.backCommand);
  }
}
