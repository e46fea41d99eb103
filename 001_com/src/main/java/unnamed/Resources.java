package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.SysModule;

public final class Resources {
 private static ResourceFile bundle = null;

	private static String bundlePrefix = "ResourceInfo";
	
	public static final String localeTag = null;

	/**
	 * Leaves bundle null when neither the store nor the JAR yields a parsable file.
	 */
	protected static void load() {
		bundle = Resources.loadBundle(LocaleSupport.currentLanguageCode());
	}

	/**
	 * Returns the parsed resources bundle.
	 */
	public static ResourceFile getBundle() {
		return bundle;
	}

	/**
	 * Loads the bundle for a language from the record store, falling back to
	 * the JAR.
	 */
	private static ResourceFile loadBundle(String language) {
		ResourceFile retVal = null;
		String fragment = null;

		// Try to load the requested ID pack from the record store.
		try {
			// Any failure here, not only a store error, falls back to the JAR.
			retVal = loadFromStore(language);
		} catch (Exception rse) {
			// Do nothing
		}
		if (retVal == null) {
			InputStream dataIn = null;

			// It wasn't there, so get the ID pack from the JAR.
			try {
				// For language "en" this reads "/en.tunick".
				fragment = "/" + language + ".tunick";
				dataIn = SysModule.getResourceStream(fragment);
				retVal = ResourceFile.parse(dataIn);
			} catch (Exception e) {
				Logger.getInstance().info("error loading resource bundle: " + e);
			} finally {
				try {
					if (dataIn != null)
						dataIn.close();
				} catch (Exception ex) {
				}
			}
		}
		return retVal;
	}

	/**
	 * Replaces ${name} variables with configuration properties and "\n"
	 * sequences with line breaks.
	 */
	private static String expandVariables(String text) {
		// For example "Hi ${user}" with user=Bob becomes "Hi Bob". A name with no property is kept
		// as "${name}". A '$' not followed by '{' is copied unchanged.
		StringBuffer sb = null;

		if (text != null && text.indexOf('$') >= 0) {
			int length = text.length();
			// Create an array of characters out of the text.
			char[] textChars = text.toCharArray();

			sb = new StringBuffer(length + 15);
			for (int i = 0; i < length; i++) {
				if (textChars[i] == '$') {
					if (++i < length && textChars[i] == '{') {
						boolean variableValueReplaced = false;
						int endVariable = ++i;
						for (; endVariable < length; endVariable++) {
							if (textChars[endVariable] == '}') {
								String variableName = text.substring(i, endVariable);
								String variableValue = AppConfig.getProperty(variableName);
								if (variableValue == null) {
									sb.append('$');
									sb.append('{');
									sb.append(variableName);
									sb.append('}');
								} else {
									sb.append(variableValue);
								}
								i = endVariable;
								variableValueReplaced = true;
								break;
							}
						}
						if (!variableValueReplaced) {
							sb.append('$'); // No end variable found.
							sb.append('{');
							--i;
						}
					} else {
						// Step back so the character after '$' is handled normally on the next
						// pass.
						--i;
						sb.append('$');
					}
				} else {
					sb.append(textChars[i]);
				}
			}
			text = sb.toString();
		}
		// Runs even when no '$' is present. It turns the two characters backslash and 'n' into a
		// line break.
		text = StringTemplate.replaceAll(text, "\\n", "\n");

		return text;
	}

	/**
	 * Loads a resource file from the persistent store.
	 *
	 * @param language
	 *            The language
	 */
	private static ResourceFile loadFromStore(String language) {
		// Returns null for a missing or empty store, bad data or a store error. Other exceptions
		// reach loadBundle, which catches them.
		ResourceFile retVal = null;
		PersistentStore store = null;
		RecordEnumeration encode = null;

		try {
			// Open the record store in "read" mode and read the stored ID
			// pack
			store = PersistentStore.open(bundlePrefix + "_" + language, false);
			if (store != null) {
				// Normally, there should be just one record in any single record store
				encode = store.enumerateRecords(null, null, false);
				if (encode.numRecords() > 0) {
					// Get the first record
					byte[] data = encode.nextRecord();

					retVal = ResourceFile.parse(new ByteArrayInputStream(data));
				}
			}
		} catch (FormatException e) {
			retVal = null;
			// Invalid data in store
		} catch (RecordStoreException rse) {
			retVal = null;
		} finally {
			// Close the record store
			try {
				if (store != null)
					store.close();
				if (encode != null)
					encode.destroy();
			} catch (Exception ex) {
			}
		}
		return retVal;
	}

	/**
	 * Saves the contents of a resource bundle to the persistent store.
	 *
	 * @param languageTag
	 *            The tag of the language
	 */
	public static void save(String languageTag, byte[] data) {
		// Data must begin with 0xD0 0xEA. Every failure, including data shorter than two bytes, is
		// printed and swallowed. The first record is overwritten, so the store keeps a single
		// record.
		PersistentStore store = null;
		RecordEnumeration encode = null;

		try {
			// Verify the resource magic number to make sure it's valid
			if (data[0] != (byte) 0xD0 || data[1] != (byte) 0xEA) {
				throw new RuntimeException("Magic number not correct");
			}

			// Open the record store in "read/write" mode
			store = PersistentStore.open(bundlePrefix + "_" + languageTag, true);

			// Normally, there should be just one record in any single record store
			encode = store.enumerateRecords(null, null, false);
			if (encode.numRecords() > 0) {
				// Get the first record's ID
				int recordId = encode.nextRecordId();

				// Overwrite the existing record
				store.setRecord(recordId, data, 0, data.length);
			} else {
				// Add a new record to store
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Close the record store
			try {
				if (store != null)
					store.close();
				if (encode != null)
					encode.destroy();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Translates a string.
	 *
	 * @param name
	 *            The name of the string to be translated
	 * @return The translated string, maps the name to itself if no translation is
	 *         available
	 */
	public static String translate(String name) {
		// Needs a loaded bundle. The binary search assumes the rows are sorted by the name string
		// that column 0 points to. Column 1 is the index of the translated text. A name that is
		// not found comes back unchanged.
		String translation = name;
		int stringID = -1;
		ResourceFile loadedBundle = bundle;
		short[][] textTable;

		textTable = loadedBundle.getShorts();
		String[] textStrings = loadedBundle.getStrings();

		if (textTable != null && textStrings != null) {
            int left = 0;
            int right = textTable.length - 1;
            int middle = (left + right) / 2;
            int comparisonResult;

            while (left <= right) {
                comparisonResult = textStrings[textTable[middle][0]].compareTo(name);

                if (comparisonResult == 0) {
                    stringID = textTable[middle][1];
                    break;
                } else if (comparisonResult < 0) {
                    left = middle + 1;
                } else {
                    right = middle - 1;
                }
                middle = (left + right) / 2;
            }
        } else {
            stringID = -1;
        }

        if (stringID != -1) {
			translation = Resources.expandVariables(Resources.bundle.getStrings()[stringID]);
		}
		return translation;
	}

	/**
	 * stringID is a row of the table, not an index into the strings.
	 */
	public static String getString(int stringID) {
		return Resources.expandVariables(Resources.bundle.getStrings()[(Resources.bundle.getShorts()[stringID][1])]);
	}

}
