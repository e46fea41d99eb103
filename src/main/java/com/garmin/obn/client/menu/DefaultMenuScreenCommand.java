package com.garmin.obn.client.menu;

import com.garmin.obn.client.i18n.Resources;

import java.util.Hashtable;
import java.util.Vector;

public class DefaultMenuScreenCommand extends AbstractMenuPage {

    protected final GridMenuPage createPage(ItemSource itemSource,
            LabelItem title) {
        GridMenuPage menu = new GridMenuPage(itemSource,
                                             true, false, title);
        return menu;
    }

    protected final GridMenuPage createPageFromItems(Vector items,
            Hashtable properties,
            LabelItem title) {
        GridMenuPage menu = new GridMenuPage(items, properties, title);
        return menu;
    }

    /**
     * These keys are set aside from plain property handling; selectionListener and topIndex are
     * applied to the page in applyExcludedKey, and menuId has no effect there.
     */
    protected final void initMenu() {
        super.excludeKey(CdpSettings.pageTitleClassKey);
        super.excludeKey(CdpSettings.pageTitleTextKey);
        super.excludeKey("selectionListener");
        super.excludeKey("topIndex");
        super.excludeKey("menuId");
    }

    protected final void applyExcludedKey(GridMenuPage page, String key) {
        // selectedIndex is not excluded on its own; it is applied only together with the
        // selectionListener key.
        if (key.equals("selectionListener")) {
            ValueListener listener = (ValueListener) this.
                                     getObject("selectionListener");
            if (listener != null) {
                page.setSelectionListener(listener);
            }
            String val = this.getProperty("selectedIndex");
            if (val != null) {
                try {
                    // A value that does not parse as an int is ignored and no index is set.
                    page.setSelectedIndex(Integer.parseInt(val));
                } catch (Exception ignore) { }
            }
        } else if (key.equals("topIndex")) {
            String val = this.getProperty("topIndex");
            if (val != null) {
                try {
                    page.setScrollOffset(Integer.parseInt(val));
                } catch (Exception ignore) { }
            }            
        } else if (key.equals("menuId")) {
            // Nothing to apply for the menu id.
        }
    }

    protected final LabelItem createParentAction() {
        LabelItem titleItem = null;
        String title = getProperty(CdpSettings.pageTitleClassKey);
        try {
            if (title != null) {
                // The named class must be a LabelItem with a public no-argument constructor; any
                // failure is swallowed and the title stays null.
                Class clazz = Class.forName(title);
                titleItem = (LabelItem)clazz.newInstance();
            }

            else {
                //
                // No class specified.
                // Use the text given with the title text key instead
                //
                title = super.getProperty(CdpSettings.pageTitleTextKey);
                // The title text property is a resource key and is translated before use.
                titleItem = (title != null) ? new LabelItem(Resources.translate(title)) : null;
            }
        } catch (Exception e) {
        }

        return titleItem;
    }
}
