/*
 * Converts between Date and the API's UTC timestamp text, building a fresh SimpleDateFormat for
 * every parse or format call, with fixed pattern, locale and zone.
 */
package re.notifica.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The API's date format, always in UTC, for example "2024-05-01T16:00:00.000Z". SimpleDateFormat
 * is not thread-safe, so each call makes its own.
 */
public class ISODateFormatter {

    /**
     * The trailing Z is a quoted literal, not an offset pattern, so the text itself carries no
     * zone; the UTC setting in newFormat supplies it.
     */
    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * A null or empty string throws ParseException, so a result is never null.
     */
    public static Date parse(String date) throws ParseException {
        if (date == null) {
            throw new ParseException("no date to parse", 0);
        }
        return newFormat().parse(date);
    }

    public static String format(Date date) {
        return newFormat().format(date);
    }

    private static SimpleDateFormat newFormat() {
        // Locale.US keeps the digits and symbols fixed whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
