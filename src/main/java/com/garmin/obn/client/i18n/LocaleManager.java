package com.garmin.obn.client.i18n;

import com.garmin.obn.client.sys.PropertyListener;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Vector;

import com.garmin.obn.client.sys.Logger;
import unnamed.Tokenizer;

/**
 * Locale manager.
 * 
 * <p>The locale manager is responsible for:</p>
 * <ul>
 * <li>Storing the preferred locale for the user.</li>
 * <li>List all locales that the user can chose between (based on application config properties).</li>
 * <li>Provide current locale at application startup, depending on user selection and available translations in the application.</li>
 * </ul>
 * 
 */
public final class LocaleManager {

    /**
     * A position in this table is the number stored under "Last-Selected-Language".
     * getCurrentLocale maps it back to a code. A code absent from the offered languages resolves
     * to nothing.
     */
    private static final String[] LOCALE_CODES;
    
    static {
        LOCALE_CODES = new String[9];
        LOCALE_CODES[0] = "en";
        LOCALE_CODES[1] = "de";
        LOCALE_CODES[2] = "fr";
        LOCALE_CODES[3] = "XX";
        LOCALE_CODES[4] = "pt";
        LOCALE_CODES[5] = "id";
        LOCALE_CODES[6] = "it";
        LOCALE_CODES[7] = "hr";
        LOCALE_CODES[8] = "es";
    }
    
    /**
     * Built once from "Onboard-Languages" and cached, so later changes to that property are not
     * seen.
     */
    private static LanguageInfo[] languages;
    /**
     * Set by setLocale or by the first getCurrentLocale call.
     */
    private static LanguageInfo currentLocale;

    /**
     * Install property listener for locale settings.
     *
     * @param listener property listener triggered when the current locale setting is updated.
     */
    public static void setLocaleSetting(final PropertyListener listener) {

        SystemProperties.addListener("Locale", listener);
    }

    /**
     * Sets a new current locale.
     * 
     * @param language new current locale.
     */
    public static void setLocale(final LanguageInfo language) {
        // language must not be null.
        currentLocale = language;
        // getCurrentLocale reads this "Locale" entry first, so the choice wins on the next start.
        SystemProperties.setValue("Locale", language.getLocaleId());
    }
    
    /**
     * Retrieve all information about the provided languages.
     * 
     * <p>The list is read from the <code>Onboard-Languages</code> property.</p>
     * 
     * @return Languages that will be presented to the user, making use 
     * of the translation available in the application.
     */
    public static LanguageInfo[] getLanguages() {

        if (languages == null) {
            
            // Only "en" is offered when the property is absent.
            final String languageList = 
                SystemProperties.getValueOrDefault("Onboard-Languages", "en").trim();
            
            Tokenizer tok = new Tokenizer(languageList);
            Vector found = new Vector(tok.countTokens());
            
            while (tok.hasMoreTokens()) {
                
                final String token = tok.nextToken();
                String lang = null;
                String country = null;
                
                // Accept either a two letter language code or language_country.
                // A country is only kept for English (GB and AU).
                if (token.length() == 2) {
                    lang = token;
                }
                else if (token.length() == 5) {
                    // The character at position 2 is not checked, so "en-GB" is read the same as
                    // "en_GB".
                    lang = token.substring(0, 2);          // ISO 639-1 language
                    country = token.substring(3);          // ISO 3166-1 country
                    // For example "fr_CA" becomes plain "fr" and "en_US" plain "en". Only "en_GB"
                    // and "en_AU" keep their country.
                    if (!"en".equals(lang) || !("GB".equals(country) || "AU".equals(country))) {
                        country = null;
                    }
                }
                else {
                    // warn prints only when the logger level is warn or higher.
                    Logger.getInstance().warn("Unknown locale: " + token);
                    continue;   
                }
                
                String displayName = null;

                if ("en".equals(lang)) {
                    
                    displayName = "English";
                    
                    if ("GB".equals(country)) {
                        displayName = "English (United Kingdom)";
                    }
                    else if ("AU".equals(country)) {
                        displayName = "English (Australian)";
                    }
                    
                }
                else if ("fr".equals(lang)) {
                    displayName = "Fran\u00e7ais";
                }
                else if ("it".equals(lang)) {
                    displayName = "Italiano";
                }
                else if ("de".equals(lang)) {
                    displayName = "Deutsch";
                }
                else if ("es".equals(lang)) {
                    displayName = "Espa\u00f1ol";
                }
                else if ("pt".equals(lang)) {
                    displayName = "Portugu\u00eas";
                }
                else if ("id".equals(lang)) {
                    displayName = "Bahasa Indonesia";
                }
                else if ("hr".equals(lang)) {
                    displayName = "Hrvatski";
                }
                
                // A code with no display name above, even a valid ISO one, is left out of the
                // list.
                if (displayName != null) {
                    // Connect locale to internal locale and message resource index.
                    int index = -1;
                    // The index equals the language's position in LOCALE_CODES. "en_GB" is the
                    // exception and gets 9, past the end of that table. "en_AU" shares 0 with
                    // "en".
                    if ("en".equals(lang)) {
                        
                        index = 0;
                        
                        if ("GB".equals(country)) {
                            index = 9;
                        }
                    }
                    else if ("fr".equals(lang)) {
                        index = 2;
                    }
                    else if ("it".equals(lang)) {
                        index = 6;
                    }
                    else if ("de".equals(lang)) {
                        index = 1;
                    }
                    else if ("es".equals(lang)) {
                        index = 8;
                    }
                    else if ("pt".equals(lang)) {
                        index = 4;
                    }
                    else if ("id".equals(lang)) {
                        index = 5;
                    }
                    else if ("hr".equals(lang)) {
                        index = 7;
                    }
                    
                    // A code listed twice yields two entries. findLanguage always returns the
                    // first.
                    found.addElement(new LanguageInfo(lang, country, displayName, index));
                }
                
            }
            
            // May be empty if no token was recognised.
            LanguageInfo[] result = new LanguageInfo[found.size()];
            found.copyInto(result);
            languages = result;
        }
        
        return languages;
    }
    
    /**
     * Get current language.
     * 
     * <p>Obtain the language information that belongs to the current locale,
     * based on user selection and available language resources.</p>
     * 
     * @return Information about current language.
     */
    public static LanguageInfo getCurrentLocale() {
        
        if (currentLocale == null) {
            
            LanguageInfo language = null;
            
            // 1. Check previous selection
            final String localeId = SystemProperties.getValue("Locale");
            
            // A stored "Locale" that is no longer offered yields null and goes straight to the
            // platform check. The last-selected index is not consulted in that case.
            if (localeId != null && localeId.length() > 0) {
                language = findLanguage(localeId);
            }
            else {
                // 2. Map the last selected language index onto the available locale codes.
                final Integer lastSelected = SystemProperties.getIntegerValue("Last-Selected-Language");
                if (lastSelected != null) {
                    final int lastIndex = lastSelected.intValue();
                    // The range check keeps an out-of-range stored number from indexing past the
                    // table.
                    if (lastIndex >= 0 && lastIndex < LOCALE_CODES.length) {
                        language = findLanguage(LOCALE_CODES[lastIndex]);
                    }
                }
            }
                
            // 3. Check the platform locale.
            if (language == null) {
                String systemLocale = System.getProperty("microedition.locale");
                if (systemLocale != null && systemLocale.length() >= 2) {
                    // The microedition.locale uses a dash (-) for separation instead of an underscore (_).
                    // Convert the string before looking up the language.
                    systemLocale = systemLocale.replace('-', '_');
                    language = findLanguage(systemLocale);
                    
                    // If the full id is not offered, retry with the language alone, e.g. "de_AT"
                    // falls back to "de".
                    if (language == null && systemLocale.length() > 2) {
                        language = findLanguage(systemLocale.substring(0, 2));
                    }
                }
                
                if (language == null) {
                    // 4. Finally fall back to the first supported locale, or English if none is supported.
                    final LanguageInfo[] langs = getLanguages();
                    language = langs.length > 0 ? langs[0] : new LanguageInfo("en", null, "English", 0);
                }
            }
            
            // setLocale also stores the id under "Locale", so later starts resolve it in step 1.
            setLocale(language);
            currentLocale = language;
        }

        return currentLocale;
    }
        
    private static LanguageInfo findLanguage(final String localeId) {
        
        final LanguageInfo[] available = getLanguages();
        final int len = available.length;
        
        for (int i = 0; i < len; i++) {
            // Exact, case-sensitive match on the whole id.
            if (available[i].getLocaleId().equals(localeId)) {
                return available[i];
            }
        }

        return null;
    }
    
    /*
     * Prevent instantiation of class.
     * This is a helper static only class.
     */
    private LocaleManager() {

        // Do not implement
    }


}
