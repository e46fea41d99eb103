package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.menu.CdpProvider;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.menu.SpriteFrame;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.MidpSprite;
import com.garmin.obn.client.i18n.BinaryResourceBundle;
import com.garmin.obn.client.i18n.LanguageInfo;
import com.garmin.obn.client.i18n.LocaleManager;
import com.garmin.obn.client.i18n.Resources;

/**
 * Language menu command.
 * 
 */
public class LanguageMenuCommand extends Page implements ItemSource {

    /** List of languages. */
    private LanguageInfo[] languages;

    /** Current language. */
    private LanguageInfo current;

    /**
     * Create the screen.
     * 
     * @return the screen
     */
    public final ContainerPanel createScreen() {
        // The list is fetched again on each createScreen; the row methods below use the list from
        // the last call.
        languages = LocaleManager.getLanguages();

        LabelItem label = new LabelItem("TXT_LANGUAGE", false);
        GridMenuPage grid = new GridMenuPage(this, true, false, label);

        // The current locale is matched by reference, so it must be the same object the language
        // list holds.
        current = LocaleManager.getCurrentLocale();

        int count = languages.length;
        // No break: if the object appears twice, the last match is selected; with no match the
        // grid keeps its default selection.
        for (int i = 0; i < count; i++) {
            if (languages[i] == current) {
                grid.setSelectedIndex(i);
            }
        }

        return grid;
    }

    /**
     * Get the row count.
     * 
     * @param source
     *            the source scroll list
     * @return the row count
     */
    public final int getRowCount(final ScrollList source) {
        // Valid only after createScreen has filled the language list.
        return languages.length;
    }

    /**
     * Get an item.
     * 
     * @param index
     *            the index
     * @return the item
     */
    public final Object getItem(final int index) {
        LanguageInfo language = languages[index];
        // The display name is both the row item and its label.
        return language.getDisplayName();
    }

    /**
     * Get a row label.
     * 
     * @param index
     *            the index
     * @param target
     *            the glow response target
     * @return the row label
     */
    public final String getLabel(final int index, final IntTriple target) {
        // use text as label, this has no callback
        return (String) getItem(index);
    }

    /**
     * Get an item view.
     * 
     * @param source
     *            the source scroll list
     * @param index
     *            the index
     * @param width
     *            the width
     * @param height
     *            the height
     * @return the row component
     */
    public final Object createView(final ScrollList source, final int index, final int width, final int height) {
        boolean useTransparency = ThemePalette.isPaletteActive();

        int focus = source.getSelectedIndex() == index ? 1 : 0;

        // return the appropriate marker image for the row
        SpriteFrame row = null;

        // One sprite gives all four marker frames: 0 or 2 for the current language, 1 or 3 for the
        // others.
        MidpSprite checkOff = CdpProvider.getImage(1013);
        if (languages[index] == current) {
            // 'on' state, with focus if not zero
            int frameNumber = ((useTransparency || (focus != 0)) ? 0 : 2);
            row = new SpriteFrame(checkOff, frameNumber);
        } else {
            // 'off' state, with focus if not zero
            int frameNumber = ((useTransparency || (focus != 0)) ? 1 : 3);
            row = new SpriteFrame(checkOff, frameNumber);
        }

        return row;
    }

    /**
     * Get the command for an item.
     * 
     * @param source
     *            the source scroll list
     * @return the item command
     */
    public final Page getCommand(final Component source) {
        ScrollList list = (ScrollList) source;
        int selected = list.getSelectedIndex();

        LanguageInfo language = languages[selected];

        // The bundle is loaded before anything changes, so on failure the language and its setting
        // stay as they were.
        BinaryResourceBundle bundle = Resources.loadBundle(language.getLocaleId());

        if (bundle == null) {
            // display error message to user
            String message = Resources.translate("TXT_LANGUAGE_UNAVAILABLE");

            PagedListPanel errorScreen = new PagedListPanel(message, Integer.MAX_VALUE, null, true);

            PageManager.getNavApp().showScreen(errorScreen);
        }

        else {
            // switch to new language, save setting
            Resources.setCurrentBundle(bundle);
            LocaleManager.setLocale(language);
            // Updating current moves the check marker to the new row on the next draw.
            current = language;

            // show confirmation to user
            String message = Resources.translate("TXT_SUCCESS");

            PagedListPanel confirmScreen = new PagedListPanel(message, 3, null, true);

            PageManager.getNavApp().showScreen(confirmScreen);
        }

        // we already handled any resulting screen push
        return null;
    }
}
