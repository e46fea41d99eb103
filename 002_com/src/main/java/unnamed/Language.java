package unnamed;

public final class Language {

	private final int index;
	private final String displayName;
	private final String fullTag;
	private final String code;
	private final String country;
	
	
	/**
	 * Create a language object
	 * @param langIndex The base language index
	 * @param vari The variant
	 */
	Language(int langIndex, int vari) {
		index = langIndex;
		String language;
		
		// An unknown index leaves the name and code empty, so the full tag is "" as well.
		switch (index) {
			default:
				language = "";
				code = "";
				break;
		
			case 0:
				language = "English";
				code = "en";
				break;
				
			case 1:
				language = "Deutsch";
				code = "de";
				break;
		
			case 2:
				language="Français";
				code = "fr";
				break;
		
			case 3:
				language="XX";
				code = "xx";
				break;
		
			case 4:
				language="Português";
				code = "pt";
				break;
			case 5:
				language="Bahasa Indonesia";
				code = "id";
				break;
			case 6:
				language="Italiano";
				code = "it";
				break;
			case 7:
				language="Hrvatski";
				code = "hr";
				break;
			case 8:
				language="Español";
				code = "es";
				break;
		}
		
		// Variants are only known for English
		if (vari != 0 && index == 0) {
			// A variant other than 1 or 2 leaves the country empty and the name unchanged.
			switch (vari) {
				case 1:
					language = language + " (Australian)";
					country = "AU";
					break;
				case 2:
					language = language + " (United Kingdom)";
					country = "GB";
					break;
				default:
					country = "";
					break;
			}
			
		} else {
			country = "";
		}

		displayName = language;
		
		// The underscore is added only with a country. Index 0 with variant 2 gives "en_GB"; with
		// variant 0 it gives "en".
		String countryString = (country.length() > 0) ? "_" + country : "";

		fullTag = code + countryString;
	}
	
	
	/**
	 * Get the display name of the language
	 * @return Language name
	 */
	public final String getDisplayName() {
		return displayName;
	}
	
	public final String getCode() {
		return this.code;
	}

	public final String getFullTag() {
		return this.fullTag;
	}


	/**
	 * Get a String representation of the language
	 * @return Language String
	 */
	public final String toString() {
		return fullTag;
	}
	
	
	/**
	 * Get a legacy index which will recognize the variants of English
	 * @return A compatible index
	 */
	public final int getLegacyIndex() {
		// Only the United Kingdom variant maps to 9. The Australian variant keeps index 0.
		if (country.length() == 0)
			return index;
		
		if (index == 0 && country.equals("GB"))
			return 9;
		
		return index;
	}

}
