/*
 * Turns scaled degrees into 1/2^32-turn angle units and estimates the distance and bearing between
 * two points in those units. Also formats distances and temperatures by the unit and separator
 * settings, and percent-encodes strings for HTTP. approxDistance scales the longitude difference
 * by the cosine of the mean latitude, then converts the length of the resulting vector to metres.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GeoUtil {

    // funciones para convertir coordenadas
    private static long latOffset = Fixed32Math.toFixed(25l);
    private static long earthRadius = Fixed32Math.toFixed(6378137l);
    private static long worldSize =  Fixed32Math.divideFixed(latOffset, earthRadius);
    /**
     * approxDistance uses this value as a lower bound on the cosine, so the longitude difference
     * is never scaled down below it.
     */
    private static long worldScaleFixed = worldSize * (1l << 31);

    /**
     * convierte grados multiplicados por 100000 a unidades de 1/2^32 de vuelta completa
     */
    public static int scaleDegrees(int scaledDegrees) {
        // 11930464 is 2^32 / 360 rounded down, and the product is taken in long; 9000000 (90
        // degrees) gives 1073741760, close to 2^30, a quarter turn.
        return (int)(scaledDegrees * 11930464l/ 100000);
    }
    /**
     * calcula una distancia aproximada entre dos puntos dados en el sistema latitud (y), longitud (x)
     * @param lat1
     * @param lng1
     * @param lat2
     * @param lng2
     * @return la distancia
     */
    public static long approxDistance(int lat1, int lng1, int lat2, int lng2) {
        // formula aproximada: la diferencia de longitud se escala con el coseno de la latitud media
        int meanLatitude =  ((int) ((long) lat1 + lat2 ) >> 1);
        int cosLat = Fixed32Math.cos(meanLatitude);
        if(cosLat < (int) worldScaleFixed) {
            cosLat = (int) worldScaleFixed;
        }
        int deltaY = lat2 - lat1;
        int deltaX = lng2 - lng1;
        // cosLat counts 2^31 as 1.0, so shifting by 31 multiplies deltaX by the cosine.
        int scaledDeltaX = (int)(((long) deltaX * cosLat) >> 31);
        long c = (long)scaledDeltaX * scaledDeltaX + (long) deltaY * deltaY;
        long  distInRad = Fixed32Math.sqrt(c);
        long equatorialRadius = 6378137l;
        long piTimes100 = 314;
        // The root is an angle in 1/2^32-turn units, so metres = root × π × radius / 2^31;
        // 214748364800 is 2^31 × 100, which cancels the 100 in piTimes100.
        return (distInRad * equatorialRadius  * piTimes100) / 214748364800l;
    }
    public static String formatDistance(long d) {
        StringBuffer sb = new StringBuffer();
        Integer distanceUnits = com.garmin.obn.client.sys.SystemProperties.getIntegerValue(SettingKeys.distanceUnits);
        String decimalSeparator = ".";
        Integer separator = com.garmin.obn.client.sys.SystemProperties.getIntegerValue(SettingKeys.decimalSeparator);
        if(separator != null && separator.intValue() == 1) {
            decimalSeparator = ",";
        }
        if( distanceUnits != null && distanceUnits.intValue() == 1) {
            // sistema metrico
            if(d > 949) {
                // The added 50 rounds to the nearest tenth of a kilometre, so 1234 gives km 1 and
                // f 284, printed as 1.2 km.
                long km = (d+50)/1000;
                long f = (d+50) % 1000;
                sb.append(km);
                if(km < 10 && f >= 100) {
                    sb.append(decimalSeparator);
                    sb.append(f/100);
                }
                sb.append(" km");
            }
            else {
                // Below 950 the value is rounded to the nearest 100 m: 949 gives 900 and 150 gives
                // 200.
                int dist = (int)(d+50)/100 * 100;
                sb.append(dist);
                sb.append(" m");
            }
        }
        else {
            // sistema ingles
            long feet = d * 328/100;
            // agrega media unidad para redondear
            if(feet > 528) {
                // convertir a decimal
                feet+= 264;
                // Multiplying by 1000 before dividing by 5280 keeps thousandths of a mile: 1609 m
                // is 5277 ft, plus 264 gives 1049, printed as 1 mi because f is under 100.
                feet*= 1000;
                long miles = feet/5280;
                long t = miles/1000;
                sb.append(t);
                long f = miles % 1000;
                if(t < 10 && f >= 100) {
                    sb.append(decimalSeparator);
                    sb.append(f/100);
                }
                sb.append(" mi");
            }
            else {
                int distance = (int) feet/100;
                long f = feet % 100;
                if(f >= 50) {
                distance++;   
                }
                distance *= 100;
                sb.append(distance);
                sb.append(" ft");
            }
        }
        return sb.toString();

    }
    public static String formatTemperature(int t) {
        StringBuffer sb = new StringBuffer();
        Integer units = com.garmin.obn.client.sys.SystemProperties.getIntegerValue(SettingKeys.temperatureUnits);
        // t is treated as Celsius: setting 0 converts with integer arithmetic (21 gives 69 °F),
        // and a missing or unknown setting prints the bare number.
        if(units != null && units.intValue() == 0) {
            // English
            sb.append((t*9/5) + 32).append("\u00B0F");
        }
        else {
            if(units != null && units.intValue() == 1) {
                // metric
                sb.append(t).append("\u00B0C");
            }
            else {
                // system
                sb.append(t);
            }
        }
        return sb.toString();
    }
    

    /**
     * encode a string to use in HTTP post/get requests
     */
    public static void urlEncode( String value, StringBuffer out ) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bos);
        dataOut.writeUTF(value);
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        // writeUTF writes a two-byte length before the modified UTF-8 bytes, so these two reads
        // skip it.
        bis.read();
        bis.read();
        int c = bis.read();

        while(c >= 0) {
            if ( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                    (c == '.' || c == '-' || c == '*' || c == '_'))
            {
                out.append((char)c);
            }
            else if ( c == ' ' ) {
                out.append('+');
            }
            else if ( c < 128 ) {
                GeoUtil.appendHexEscape(c, out );
            }
            else if ( c < 224) {
                // A lead byte below 224 starts a two-byte sequence, so the next byte is escaped
                // with it; é becomes %c3%a9.
                GeoUtil.appendHexEscape(c, out);
                GeoUtil.appendHexEscape(bis.read(), out);
            }
            else if ( c < 240 ) {
                GeoUtil.appendHexEscape(c, out );
                GeoUtil.appendHexEscape(bis.read(), out);
                GeoUtil.appendHexEscape(bis.read(), out);
            }

            c = bis.read();
        }
    }

    private static final void appendHexEscape(int num, StringBuffer out) {
        out.append('%');
        // Pads single hex digits so each escape has two digits: newline (10) becomes %0a.
        if (num < 16) out.append( '0' );
        out.append( Integer.toHexString( num ) );
    }

    public static int bearing(int lat1, int lng1, int lat2, int lng2) {
        int x = lng2 - lng1;
        int y = lat2 - lat1;
        int angle = Fixed32Math.atan2(x, y);
        // Keeps the upper 16 bits of the atan2 result; atan2 gets the longitude difference first,
        // then the latitude difference.
        return angle >> 16;
    }

}
