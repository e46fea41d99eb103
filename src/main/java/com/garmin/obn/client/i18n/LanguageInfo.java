package com.garmin.obn.client.i18n;

/**
 * Information about a language that is supported by an application.
 */
public final class LanguageInfo {

    private final String language;
    private final String localeId;
    private final String displayName;
    private final int index;
    
    /**
     * Constructor.
     * 
     * @param lang ISO 639-1 Language.
     * @param country ISO 3166 country (may be <code>null</code>).
     * @param displayName Name of the language in a human readable form.
     * @param index Internal index of the language.
     */
    LanguageInfo(final String lang, final String country, 
            final String displayName, final int index) {
        
        this.language = lang;
        this.displayName = displayName;
        // A null or empty country leaves the locale id as the bare language code, so ("en", null)
        // and ("en", "") both give "en".
        if (country == null || country.length() == 0) {
            this.localeId = lang;
        } else {
            // With a country the id joins both parts with an underscore, e.g. "en" and "GB" give
            // "en_GB".
            localeId = new StringBuffer().append(lang).append("_").append(country).toString();
        }
        this.index = index;
    }
    
    /**
     * Get the display name for this language.
     * 
     * @return Human readable name of the language.
     */
    public final String getDisplayName() {
        return displayName;
    }
    
    /**
     * Get the locale identifier of this language.
     * The locale identifier is built from the language code and, if present,
     * the country code, joined with an underscore (_).
     *
     * <p>Examples:</p>
     * <ul>
     * <li>en</li>
     * <li>en_GB</li>
     * </ul>
     * 
     * @return Locale identifier.
     * 
     * @see #getLanguage()
     */
    public final String getLocaleId() {
        return localeId;
    }
    
    /**
     * Get the ISO 639-1 language code.
     * 
     * <p>Example:</p>
     * <ul>
     * <li>en (English)</li>
     * <li>fr (French)</li>
     * </ul>
     * 
     * @return Language code.
     * 
     * @see #getLocaleId()
     */
    public final String getLanguage() {
        return language;
    }
    
    /**
     * Internal index of this language.
     * 
     * @return The index.
     */
    public final int getIndex() {
        return index;
    }
    
    /*
     * Inherited.
     */
    public final String toString() {
        return localeId;
    }
    
    /*
     * Inherited.
     */
    public final int hashCode() {
        // The hash uses only localeId, to match equals. Entries with the same id but a different
        // index or display name hash and compare alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + localeId.hashCode();
        return result;
    }
    
    /*
     * Inherited.
     */
    public final boolean equals(Object obj) {
        // Equality looks at the locale id alone, so the language code, display name and index play
        // no part.
        if (this == obj) {
            return true;
        }
        else if (obj == null) {
            return false;
        }
        else if (getClass() != obj.getClass()) {
            return false;
        }
        
        final LanguageInfo other = (LanguageInfo) obj;
        return localeId.equals(other.localeId);
    }


}
