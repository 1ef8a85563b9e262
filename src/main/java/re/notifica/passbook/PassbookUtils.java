/*
 * Gathers stateless helpers for the pass views: parsing pass dates, deciding expiry from those
 * dates, turning pass color strings into Android colors, checking barcode shape, and listing the
 * fields that changed between two versions of a pass. isExpiredPass relies on parseDate, and
 * handleBackgroundColor relies on getPassbookColor. Nothing is shared between calls, since each
 * date parse builds its own formatter.
 */
package re.notifica.passbook;

import android.graphics.Color;
import android.view.View;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for passes: their dates, colors, barcode shape and changed fields.
 */
public class PassbookUtils {

    /**
     * Pass dates are W3C dates with a zone, with or without seconds and milliseconds. The zone is
     * first rewritten to +hhmm, the only form these patterns read.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ"
    };

    /**
     * Matches the whole string against three decimal integers with optional spaces: "rgb(10, 20,
     * 30)" matches, while "rgba(...)" or percentages do not and fall through to Color.parseColor.
     */
    private static final Pattern RGB_PATTERN = Pattern.compile("rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");

    /**
     * A pass is expired when it is voided or its expiration date has passed. A missing or
     * unparsable expiration date does not expire it.
     */
    public static boolean isExpiredPass(Passbook pass) {
        // Voided is checked before any date, so a voided pass with a future expiration date is
        // still expired.
        if (pass.isVoided()) {
            return true;
        }
        try {
            // A null expiration date makes parseDate throw, so a pass without one ends up not
            // expired.
            return parseDate(pass.getExpirationDate()).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Parses a pass date such as "2024-05-01T18:00+02:00", "2024-05-01T18:00:00Z" or
     * "2024-05-01T18:00:00.000+0200". Null, empty or any other text throws ParseException.
     */
    public static Date parseDate(String date) throws ParseException {
        if (date == null || date.isEmpty()) {
            throw new ParseException("Empty date", 0);
        }

        // For example, "2024-05-01T18:00:00Z" becomes "2024-05-01T18:00:00+0000", and a trailing
        // "+02:00" becomes "+0200"; only a zone at the very end is rewritten.
        String normalized = date.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");

        // The longest pattern comes first: "2024-05-01T18:00+0200" fails the two patterns with
        // seconds at the ':' expected after the minutes, and parses with the last one.
        for (String pattern : DATE_PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call gets its own.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            ParsePosition position = new ParsePosition(0);
            Date result = format.parse(normalized, position);
            // The whole text must be read, not just a leading part of it.
            if (result != null && position.getIndex() == normalized.length()) {
                return result;
            }
        }

        // The message shows the original text, not the normalized one.
        throw new ParseException("Unparseable date: " + date, 0);
    }

    /**
     * Turns a pass color, "rgb(r, g, b)" or anything Color.parseColor reads such as "#RRGGBB",
     * into an opaque ARGB int. Other text throws IllegalArgumentException from parseColor.
     */
    public static int getPassbookColor(String color) {
        // A null color throws NullPointerException here; handleBackgroundColor checks for null
        // first.
        Matcher matcher = RGB_PATTERN.matcher(color.trim());
        if (matcher.matches()) {
            // For example, "rgb(255, 0, 0)" gives Color.rgb(255, 0, 0), which is opaque red,
            // 0xFFFF0000.
            return Color.rgb(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
        }
        return Color.parseColor(color.trim());
    }

    /**
     * Paints the style's root view with the pass background color. Without one, the layout's
     * background stays.
     */
    public static void handleBackgroundColor(Passbook pass, View rootView) {
        if (pass.getBackgroundColor() != null) {
            rootView.setBackgroundColor(getPassbookColor(pass.getBackgroundColor()));
        }
    }

    /**
     * True when the first barcode is QR or Aztec, false for the wide formats and for a pass
     * without barcodes.
     */
    public static boolean isSquareBarcode(Passbook pass) {
        // A null list and an empty list both count as having no barcode.
        if (pass.getBarcodes() == null || pass.getBarcodes().isEmpty()) {
            return false;
        }

        // Only the first barcode decides, whatever the others are.
        PassbookBarcode.Format format = pass.getBarcodes().get(0).getFormat();
        return format == PassbookBarcode.Format.PKBarcodeFormatQR || format == PassbookBarcode.Format.PKBarcodeFormatAztec;
    }

    /**
     * The fields of current whose value differs from the field with the same key in previous,
     * header fields first, then primary, secondary, auxiliary and back. A field that previous does
     * not have, also when previous has no such list at all, counts as changed. Never null.
     */
    public static List<PassbookField> getUpdatedFields(Passbook previous, Passbook current) {
        List<PassbookField> updatedFields = new ArrayList<>();

        if (current.getHeaderFields() != null) {
            for (PassbookField field : current.getHeaderFields()) {
                // The null check runs first, so compareHeaderField is not called when previous has
                // no header list; otherwise the field is listed whenever compareHeaderField
                // returns false.
                if (previous.getHeaderFields() == null || !previous.compareHeaderField(field)) {
                    updatedFields.add(field);
                }
            }
        }
        // Each remaining section follows the same rule as the header loop, using its own compare
        // method.
        if (current.getPrimaryFields() != null) {
            for (PassbookField field : current.getPrimaryFields()) {
                if (previous.getPrimaryFields() == null || !previous.comparePrimaryField(field)) {
                    updatedFields.add(field);
                }
            }
        }
        if (current.getSecondaryFields() != null) {
            for (PassbookField field : current.getSecondaryFields()) {
                if (previous.getSecondaryFields() == null || !previous.compareSecondaryField(field)) {
                    updatedFields.add(field);
                }
            }
        }
        if (current.getAuxiliaryFields() != null) {
            for (PassbookField field : current.getAuxiliaryFields()) {
                if (previous.getAuxiliaryFields() == null || !previous.compareAuxiliaryField(field)) {
                    updatedFields.add(field);
                }
            }
        }
        if (current.getBackFields() != null) {
            for (PassbookField field : current.getBackFields()) {
                if (previous.getBackFields() == null || !previous.compareBackField(field)) {
                    updatedFields.add(field);
                }
            }
        }

        return updatedFields;
    }
}
