package com.garmin.obn.client.i18n;

import com.garmin.obn.client.rms.Preferences;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.sys.SystemProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import com.garmin.obn.client.sys.Logger;
import unnamed.ParseException;
import unnamed.StreamCloser;

/**
 * The Resources class is the storage container for translation.
 * 
 * <p> Text is referenced by identifiers, which then are translated into text.  
 * Certain special symbols are supported to allow additional features.</p> 
 * 
 * <table border='1'>
 * <tr><td><strong>Syntax</strong></td><td><strong>Description</strong></td></tr>
 * <tr><td>\n</td><td>Replaced by a newline character.</td></tr>
 * <tr><td>${<i>propertyName</i>}</td><td>Replaced by
 * {@link com.garmin.obn.client.sys.SystemProperties}, where the name is equal to 
 * <i>propertyName</i>.  If the property name is unknown, then the expression
 * will be passed into the resulting translation as-is.</td></tr>
 * </table> 
 * 
 */
public final class Resources {

    /**
     * Stays null until init() or setCurrentBundle() runs. translate() reads it without a check, so
     * one of them must run first.
     */
    private static BinaryResourceBundle currentBundle;
    
    private static String bundlePrefix = "ResourceInfo";
    
    /**
     * Null string constant.
     */
    public static final String NONE = null;
    
    /**
     * Initialize resources.
     */
    public static void init() {
        
        // Asking LocaleManager here also makes it choose and store a locale on first use.
        String locale = LocaleManager.getCurrentLocale().getLocaleId();
        
        currentBundle = loadBundle(locale);
    }
    
    /**
     * Get the currently active translation.
     * 
     * @return Current translation.
     */
    public static BinaryResourceBundle getCurrentBundle() {
        return currentBundle;
    }
    
    /**
     * Replace the current translation.
     * 
     * @param bundle Current translation.
     */
    public static void setCurrentBundle(final BinaryResourceBundle bundle) {
        currentBundle = bundle;
    }

    /**
     * Load resource bundle.
     * 
     * @param locale locale to be loaded.
     * 
     * @return Loaded resource bundle, or <code>null</code> if none could be loaded.
     */
    public static BinaryResourceBundle loadBundle(final String locale) {

        BinaryResourceBundle bundle = null;
        
        // 1. Try to locate and load the resource bundle from RMS
        try {
            // A copy stored in RMS takes precedence over the packaged file. Any failure reading it
            // falls through to step 2.
            bundle = loadFromRms(locale);
        }
        catch (Exception e) {
            // ignore
        }
        
        // 2. Try to locate and load the resource bundle from resources
        if (bundle == null) {
            InputStream in = null;
            try {
                // The packaged file name is "/" plus the locale id plus ".tunick", e.g.
                // "/en_GB.tunick". If this also fails, null is returned.
                in = Platform.getResourceStream("/" + locale + ".tunick");
                bundle = BinaryResourceBundle.load(in);
            }
            catch (Exception e) {
                // This is not expected.
                Logger.getInstance().info("error loading resource bundle: " + e);
            }
            finally {
                if (in != null) {
                    StreamCloser.closeQuietly(in);
                }
            }
        }

        return bundle;
    }

    /**
     * Save a resource bundle to RMS, where loadBundle looks before the packaged file.
     * The data must start with the bundle's magic number (0xD0 0xEA ...).
     * 
     * @param locale locale of the bundle.
     * @param data the bundle.
     */
    public static void save(final String locale, final byte[] data) {
        if (data[0] != (byte) 0xD0 || data[1] != (byte) 0xEA) {
            throw new RuntimeException("Magic number not correct");
        }
        Preferences.writeBytes(bundlePrefix + "_" + locale, data);
    }

    /**
     * Try to load a {@link BinaryResourceBundle} from the applications RMS.
     * 
     * @param locale locale to be loaded.
     * 
     * @return RMS stored resource bundle, or <code>null</code> if it isn't found.
     */
    private static BinaryResourceBundle loadFromRms(final String locale) {
        
        // The RMS key is the prefix, an underscore and the locale id, e.g. "ResourceInfo_en_GB".
        final String key = bundlePrefix + "_" + locale;
        byte[] rmsBytes = Preferences.readBytes(key);
        
        if (rmsBytes == null) {
            return null;
        }
        try {
            return BinaryResourceBundle.load(new ByteArrayInputStream(rmsBytes));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Looks up the translation for key, expands ${property} references and turns the two
     * characters \n into newlines. An unknown key is returned unchanged.
     */
    public static String translate(String key) {
        short[][] keyIndex = currentBundle.getKeyIndex();
        String[] strings = currentBundle.getNames();
        short resourceIndex = -1;
        // binary search over the key table, which is sorted by key text
        if (keyIndex != null && strings != null) {
            int low = 0;
            // Each keyIndex row holds [position of the key text in strings, position of its
            // translation]. The search only works if rows are ordered by key text under
            // String.compareTo.
            int high = keyIndex.length - 1;
            while (low <= high) {
                int mid = (low + high) / 2;
                int cmp = strings[keyIndex[mid][0]].compareTo(key);
                if (cmp == 0) {
                    resourceIndex = keyIndex[mid][1];
                    break;
                }
                if (cmp < 0) {
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }
        }
        // A missing key comes back as-is, so untranslated text shows its identifier.
        if (resourceIndex == -1) {
            return key;
        }
        String translation = currentBundle.getNames()[resourceIndex];
        // substitute property variables and escape characters
        // ${...} substitution
        if (translation != null && translation.indexOf('$') >= 0) {
            char[] chars = translation.toCharArray();
            int len = chars.length;
            StringBuffer ret = new StringBuffer(len + 15);
            for(int i = 0; i < len; i++) {
                if (chars[i] == '$') {
                    if (++i < len && chars[i] == '{') {
                        boolean found = false;
                        for(int j = ++i; j < len; j++) {
                            if (chars[j] == '}') {
                                // The property name is the text between "${" and the next "}";
                                // nested braces are not supported.
                                String prop = translation.substring(i,j);
                                String val = SystemProperties.getValue(prop);
                                if (val == null) {
                                    // Unknown property; keep the reference as-is
                                    ret.append('$').append('{').append(prop).append('}');
                                }
                                else {
                                    ret.append(val);
                                }
                                found = true;
                                // Resume scanning after the closing brace.
                                i = j;
                                break;
                            }
                        }
                        if (!found) {
                            ret.append('$').append('{');
                            i--;
                        }
                    } else {
                        // A "$" not followed by "{" is copied literally. Stepping back lets the
                        // loop handle the next character normally.
                        i--;
                        ret.append('$');
                    }
                } else {
                    ret.append(chars[i]);
                }
            }
            translation = ret.toString();
         }
        // This runs after property substitution, so a property value containing the two characters
        // \n also gets a real newline.
        return TextUtil.replaceText(translation, "\\n", "\n");
     }
    
}
