/*
 * Builds no screen and always returns null. Unless the current page already has the main page id,
 * it pops the stack back to that page and pops once more if the top page still has that title. Any
 * exception from peeking or popping is ignored.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

public final class MainMenuPage extends Page {
    
    public MainMenuPage() {
        super(Resources.translate("TXT_MAIN_MENU"), MenuItem.FLAG_EMPTY);
    }

    public final ContainerPanel createScreen() {
        String currentPageName = CdpSettings.pageIdMain;        

        if (!currentPageName.equals(PageManager.getCurrentPage().getTitle())) {
            PageManager.popToPage(currentPageName);                
             
            try {
                String topPageName = PageManager.peekPage().getTitle();
                
                if (currentPageName.equals(topPageName))
                    PageManager.popPage();
            } catch(Exception ex) {}
        }

        return null;
    }
}
