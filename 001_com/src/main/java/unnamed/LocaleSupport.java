package unnamed;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.SysModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Static helpers for language index detection, binary search, byte comparison and loading an
 * instance from a resource.
 */
public final class LocaleSupport {
    private static int languageIndex = -1;
    private static Hashtable languageCodes = null;

    /**
     * Binary search, so values must be sorted ascending by String.compareTo. Returns -1 when
     * either argument is null or the key is absent. With duplicates, any one matching index may be
     * returned.
     */
    public final static int indexOfString(String[] values, String key) {
        //verify parameters
        if (values == null || key == null) {
            return -1;
        }

        //search values for key using a binary search algorithm.
        int minIndex = 0;
        int maxIndex = values.length - 1;
        // With 5 values the first probe is index 2. An empty array gives maxIndex -1, so the loop
        // never runs.
        int curIndex = (maxIndex + minIndex) / 2;
        
        while (minIndex <= maxIndex) {
            int result = values[curIndex].compareTo(key);
            if (result == 0) { //key found return index
            	return curIndex;
            }
            if (result < 0) { //key not found, adjust minimum index
            	minIndex = curIndex + 1;
            } else {
            	maxIndex = curIndex - 1;
            }

            curIndex = (minIndex + maxIndex) / 2;
        }

        return -1;
    }

    /**
     * Generates language index for onboard language and sets it if language has not already been set.
     *
     * @return language index
     */
    public static int detectLanguageIndex() {

        // The result is computed only while the cached value is -1. If no token matches, it stays
        // -1 and is recomputed on every call.
        if (languageIndex == -1) {
            // The setting is a space-separated list of codes; only the first token can set the
            // index.
            String lang = AppConfig.getPropertyOrDefault(SettingKeys.onboardLanguagesKey, "eng");
            lang = lang.trim();
            StringTokenizer st = new StringTokenizer(lang, ' ');

            String lastLang = AppConfig.getProperty(SettingKeys.lastLanguageKey);
            boolean hasLastSelectedLang = true;

            // The index is stored and assigned only when no language was saved before. If one was
            // saved, this method returns -1.
            if (lastLang == null || lastLang.length() <= 0) {
                hasLastSelectedLang = false;
            }
            int index = 0;

            while (st.hasMoreTokens()) {
                String code = st.nextToken();
                //english
                if (code.startsWith(languageCode(0))) {
                    if (index == 0 && !hasLastSelectedLang) {
                        AppConfig.setProperty(SettingKeys.lastLanguageKey, String.valueOf(0));
                        languageIndex = 0;
                    }
                } else if (code.startsWith(languageCode(3))) {
                    if (index == 0 && !hasLastSelectedLang) {
                        AppConfig.setProperty(SettingKeys.lastLanguageKey, String.valueOf(3));
                        languageIndex = 3;
                    }
                } else if (code.startsWith(languageCode(4))) {
                    if (index == 0 && !hasLastSelectedLang) {
                        AppConfig.setProperty(SettingKeys.lastLanguageKey, String.valueOf(4));
                        languageIndex = 4;
                    }
                } else if (code.startsWith(languageCode(5))) {
                    if (index == 0 && !hasLastSelectedLang) {
                        AppConfig.setProperty(SettingKeys.lastLanguageKey, String.valueOf(5));
                        languageIndex = 5;
                    }
                } else if (code.startsWith(languageCode(1))) {
                    if (index == 0 && !hasLastSelectedLang) {
                        AppConfig.setProperty(SettingKeys.lastLanguageKey, String.valueOf(1));
                        languageIndex = 1;
                    }
                } else if (code.startsWith(languageCode(7))) {
                    if (index == 0 && !hasLastSelectedLang) {
                        AppConfig.setProperty(SettingKeys.lastLanguageKey, String.valueOf(7));
                        languageIndex = 7;
                    }
                }

                index++;
            }
        }

        return languageIndex;
    }

    /**
     * Returns a language code for the specified index
     *
     * @param  index    language index
     * @return String   language code string
     */
    public static String languageCode(int index) {
        // The table is filled on the first call. Indexes outside 0..7 give null.
        if (languageCodes == null) {
            if (languageCodes == null) {
                languageCodes = new Hashtable();
            }

            languageCodes.put(new Integer(0), "en");
            languageCodes.put(new Integer(3), "es");
            languageCodes.put(new Integer(5), "in");
            languageCodes.put(new Integer(4), "po");
            languageCodes.put(new Integer(1), "de");
            languageCodes.put(new Integer(2), "fr");
            languageCodes.put(new Integer(6), "it");
            languageCodes.put(new Integer(7), "hr");
        }

        return (String) languageCodes.get(new Integer(index));
    }

    /**
     * Returns a language codes for the current language index
     *
     * @return String   current language code string
     */
    public static String currentLanguageCode() {
        // The saved setting holds the index as a decimal string and takes precedence over
        // detection. A detected -1 makes languageCode return null.
        String langCode = AppConfig.getProperty(SettingKeys.lastLanguageKey);

        if (langCode == null) {
            langCode = String.valueOf(detectLanguageIndex());
        }

        // A saved value that is not a number throws NumberFormatException.
        return languageCode(Integer.parseInt(langCode));
    }

    /**
     * Compares two byte arrays of equal length from index 8 to the end.
     * The offset argument is not used.
     */
    public static boolean sameHeaderFrom8(byte[] data1, byte[] data2, int offset) {

        // Arrays of different lengths never match, and bytes 0 to 7 are ignored. Equal-length
        // arrays of 8 bytes or fewer always compare equal.
        if (data1.length != data2.length) {
            return false;
        }

        for (int i = 8; i < data1.length; i++) {
            if (data1[i] != data2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
    *
    * Instantiates an arbitrary object from string data found in pathname
    * @param name: pathname to string resource
    * @return Object instantiated
    * @return     Null if file with filename "name" cannot be found
    **/
    public static Object loadInstance(String name) {
        //OS resource name begins with "/"
        String realname;
        // name must not be empty, since charAt(0) would throw. For example, "cfg/a" is looked up
        // as "/cfg/a".
        if (name.charAt(0) != '/') {
            realname = new StringBuffer().append('/').append(name).toString();
        } else {
            realname = name;
        }

        
        InputStream in = SysModule.getResourceStream(realname);

        if (in == null) {
            return null;
        }

        //read contents of resource
        //The first line contains the name of the class to be instantiated via
        //reflection.
        try {
            LineReader reader = new LineReader(in);
            // Only the first line is read. The named class needs a public no-argument constructor.
            String classname = reader.readLine().trim();

            //instantiate actual object and return
            try {
                Class cls = Class.forName(classname);
                return cls.newInstance();
            } catch (ClassNotFoundException ce) {
                // Reflection and read failures become IllegalStateException, while a missing
                // resource returns null.
                throw new IllegalStateException("Missing class " + classname);
            } catch(InstantiationException ie) {
                throw new IllegalStateException("Could not create " + classname);
            } catch(IllegalAccessException ie) {
                throw new IllegalStateException("Could not create " + classname);
            }
        } catch (IOException ioe) {
            throw new IllegalStateException("Failed to read " + realname);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
