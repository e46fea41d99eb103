package unnamed;

import com.garmin.obn.client.sys.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UnitFormat {

    /**
     * scaleLevels and earthRadius are converted to fixed point so their ratio can be taken with
     * FixedMath2.divide.
     */
    private static long scaleLevels = FixedMath2.toFixed(25);
    private static long earthRadius = FixedMath2.toFixed(6378137);

    private static long tileScale = FixedMath2.divide(scaleLevels, earthRadius);

    /** Lower bound for the cosine factor used by {@link #estimateDistance}. */
    private static long scaledTileScale = tileScale * 2147483648L;

    public static int scaleAngle(int angle) {
        // Widened to long so the product cannot overflow int. The division truncates toward zero,
        // e.g. 100000 gives 11930464.
        return (int) ((long) angle * 11930464 / 100000);
    }

    /**
     * Estimates the distance in meters between two map coordinates.
     * The result is only fit for approximate display.
     *
     * @param x1 the x coordinate of the start location
     * @param y1 the y coordinate of the start location
     * @param x2 the x coordinate of the end location
     * @param y2 the y coordinate of the end location
     * @return the estimated distance in meters
     */
    public static long estimateDistance(int x1, int y1, int x2, int y2) {
        long result;
        int fsin;
        // The cosine at the midpoint of x1 and x2 is a fixed-point factor with 31 fraction bits.
        // It scales only the y delta.
        if ((fsin = FixedMath2.cos((x1 + x2) >> 1)) < (int) scaledTileScale) {
            fsin = (int) scaledTileScale; // Clamp to the minimum scale
        }
        int dx = x2 - x1;
        // Multiplied in long and shifted back by 31 so the product cannot overflow int.
        int dy = (int) ((long) (y2 - y1) * (long) fsin >> 31);

        // Summed in long because a single squared int delta can exceed the int range.
        long d = (long) dy * dy + (long) dx * dx;

        result = FixedMath2.sqrt(d);

        // Multiplies before dividing to keep precision. 214748364800 is 2^31 * 100, so this is
        // result * 6378137 * 3.14 / 2^31.
        result = result * 6378137L * 314L / 214748364800L;

        return result;
    }

    /**
     * Formats a distance to string according to the selected measurement unit.
     *
     * @param meters the distance in meters
     * @return a String representation of the distance value
     */
    public static String formatDistance(long meters) {
        StringBuffer text = new StringBuffer();
        Integer unitType = AppConfig.getInteger(SettingKeys.distanceUnitsKey);
        String decSep = ".";
        Integer decimalSeparator = AppConfig.getInteger(SettingKeys.decimalSeparatorKey);
        if (decimalSeparator != null && decimalSeparator.intValue() == 1) {
            decSep = ",";
        }
        // Only unit 1 gives metric output; an unset or any other value gives feet and miles.
        if (unitType != null && unitType.intValue() == 1) {
            // From 950 m the +50 reaches 1000, so kilometres are shown, e.g. "1 km".
            if (meters > 949) {
                // Round to the nearest 100 meters
                meters = meters + 50;
                long km = meters / 1000;
                text.append(km);
                // A tenth is shown only below 10 km and only when it is nonzero: 1249 gives "1.2
                // km", 2020 gives "2 km".
                if (km < 10 && (meters % 1000) >= 100) {
                    text.append(decSep).append((meters % 1000) / 100);
                }
                text.append(" km");
            } else {
                // Round to nearest 100 meters
                text.append(((int) (meters + 50) / 100) * 100);
                text.append(" m");
            }
        } else {
            // First convert to feet
            long feet = meters * 328 / 100;
            // 528 ft is a tenth of 5280, so from 529 ft miles are shown.
            if (feet > 528) {
                // Round to the nearest tenth of a mile
                feet = feet + 264;
                // 264 is half a tenth of a mile and rounds to the nearest tenth. Scaling by 1000
                // makes miles hold thousandths, e.g. 1000 ft gives 1264000 / 5280 = 239, shown as
                // "0.2 mi".
                feet = feet * 1000;
                long miles = feet / 5280;
                text.append(miles / 1000);
                if (miles / 1000 < 10 && miles % 1000 >= 100) {
                    text.append(decSep).append((miles % 1000) / 100);
                }
                text.append(" mi");
            } else {
                // Round to nearest 100 feet
                int f = ((int) feet / 100);
                if (feet % 100 >= 50) {
                    f++;
                }
                text.append(f * 100);
                text.append(" ft");
            }
        }
        return text.toString();
    }

    /**
     * Formats a string with temperature and temperature unit.
     * @param temperature the temperature in degrees Celsius
     * @return a String representation of the temperature value
     */
    public static String formatTemperature(int temperature) {
        StringBuffer text = new StringBuffer();
        Integer unit = AppConfig.getInteger(SettingKeys.temperatureUnitsKey);
        // Unit 0 gives Fahrenheit, 1 gives Celsius, and an unset or other unit gives the bare
        // number. The division truncates, e.g. 21 gives 69.
        if (unit != null && unit.intValue() == 0) {
            text.append(((temperature * 9) / 5) + 32).append("\u00b0F");
        } else if (unit != null && unit.intValue() == 1) {
            text.append(temperature).append("\u00b0C");
        } else {
            text.append(temperature);
        }
        return text.toString();
    }

    /**
     * Encodes the provided string and appends the result to a string buffer,
     * according to the url encoding rules.
     *
     * @param str the string to encode.
     * @param buffer the string buffer.
     * @throws IOException if an error occurs.
     */
    public static void urlEncode(String str, StringBuffer buffer) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // writeUTF writes a two-byte length, skipped below, then modified UTF-8 with one to three
        // bytes per char. It throws UTFDataFormatException above 65535 bytes.
        dos.writeUTF(str);

        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        bais.read();
        bais.read();

        int ch = bais.read();
        while (ch >= 0) {
            if (ch >= 'a' && ch <= 'z'
                || ch >= 'A' && ch <= 'Z'
                || ch >= '0' && ch <= '9'
                || ch == '.'
                || ch == '-'
                || ch == '*'
                || ch == '_') {
                buffer.append((char) ch);
            } else if (ch == ' ') {
                buffer.append('+');
            } else if (ch < 0x80) {
                appendHexEscape(ch, buffer);
            } else if (ch < 0xE0) {
                appendHexEscape(ch, buffer);
                appendHexEscape(bais.read(), buffer);
            } else if (ch < 0xF0) {
                appendHexEscape(ch, buffer);
                appendHexEscape(bais.read(), buffer);
                appendHexEscape(bais.read(), buffer);
            }

            ch = bais.read();
        }
    }

    /**
     * Writes '%' and two lowercase hex digits, e.g. 10 gives "%0a".
     */
    private static void appendHexEscape(int ch, StringBuffer buffer) {
        buffer.append('%');
        if (ch < 0x10) {
            buffer.append('0');
        }
        buffer.append(Integer.toHexString(ch));
    }

    public static int computeBearing(int x1, int y1, int x2, int y2) {
        return (FixedMath2.atan2(y2 - y1, x2 - x1) >> 16);
    }
}
