/*
 * Holds one pass field parsed from JSON and turns its raw value into display text. The JSON
 * constructor fills the fields. getFormattedValue reads the date, time, number and currency styles
 * to pick a java.text or android.icu formatter, after parsing the value with
 * PassbookUtils.parseDate or parseNumber. getParsedChangeMessage fills in the change message.
 * Equality rests on key alone, and writeToParcel and the Parcel constructor carry every field
 * through one Bundle.
 */
package re.notifica.passbook;

import android.icu.text.RuleBasedNumberFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One field of a pass (header, primary, secondary, auxiliary or back), built from its JSON and
 * carried across processes as a single Bundle inside a Parcel.
 */
public class PassbookField implements Parcelable {
    public static final String KEY_KEY = "key";
    public static final String KEY_LABEL = "label";
    public static final String KEY_VALUE = "value";
    public static final String KEY_ATTRIBUTED_VALUE = "attributedValue";
    public static final String KEY_CHANGE_MESSAGE = "changeMessage";
    public static final String KEY_TEXT_ALIGNMENT = "textAlignment";
    public static final String KEY_DATE_STYLE = "dateStyle";
    public static final String KEY_TIME_STYLE = "timeStyle";
    public static final String KEY_NUMBER_STYLE = "numberStyle";
    public static final String KEY_CURRENCY_CODE = "currencyCode";

    public String key;
    public String label;
    public String value;
    public String attributedValue;
    public String changeMessage;
    /**
     * Null when the JSON has no textAlignment.
     */
    public TextAlignment textAlignment;
    /**
     * dateStyle and timeStyle hold PKDateStyle names that getDateFormatStyle maps to DateFormat
     * constants; numberStyle holds a PKNumberStyle name.
     */
    public String dateStyle;
    public String timeStyle;
    public String numberStyle;
    /**
     * An ISO 4217 code passed to Currency.getInstance; when it is set, it overrides numberStyle.
     */
    public String currencyCode;

    /**
     * The constant names equal the JSON strings, since the constructor looks them up with valueOf.
     */
    public enum TextAlignment {
        PKTextAlignmentLeft,
        PKTextAlignmentCenter,
        PKTextAlignmentRight,
        PKTextAlignmentNatural
    }

    /**
     * key and value are required and throw JSONException when missing; a numeric value is kept
     * as its text. The other entries stay null when absent or JSON null. A textAlignment that is
     * not a TextAlignment constant throws IllegalArgumentException from valueOf.
     */
    public PassbookField(JSONObject json) throws JSONException {
        this.key = json.getString(KEY_KEY);
        this.value = json.getString(KEY_VALUE);
        this.label = optString(json, KEY_LABEL);
        this.attributedValue = optString(json, KEY_ATTRIBUTED_VALUE);
        this.changeMessage = optString(json, KEY_CHANGE_MESSAGE);
        this.dateStyle = optString(json, KEY_DATE_STYLE);
        this.timeStyle = optString(json, KEY_TIME_STYLE);
        this.numberStyle = optString(json, KEY_NUMBER_STYLE);
        this.currencyCode = optString(json, KEY_CURRENCY_CODE);

        if (!json.isNull(KEY_TEXT_ALIGNMENT)) {
            // valueOf is case-sensitive, so a lower-case alignment name also throws.
            this.textAlignment = TextAlignment.valueOf(json.getString(KEY_TEXT_ALIGNMENT));
        }
    }

    /**
     * Unlike a bare optString, this gives null (not "" or "null") for an absent or JSON null key.
     */
    private static String optString(JSONObject json, String key) {
        // A number or boolean value comes back as its text, so 12 gives "12".
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getAttributedValue() {
        return attributedValue;
    }

    public TextAlignment getTextAlignment() {
        return textAlignment;
    }

    /**
     * The value as it should be shown. With a date or time style other than PKDateStyleNone the
     * value is read as a pass date and formatted in the device locale and time zone. Otherwise a
     * currency code, or else a number style, formats it as a number. Anything else is returned as
     * is. A value that is not a date or a number throws ParseException.
     */
    public String getFormattedValue() throws ParseException {
        // For example, dateStyle PKDateStyleMedium with no timeStyle gives MEDIUM and -1, so only
        // the date instance below is used.
        int dateFormatStyle = getDateFormatStyle(dateStyle);
        int timeFormatStyle = getDateFormatStyle(timeStyle);

        // When both styles give -1, no date formatting happens and the number rules below apply.
        if (dateFormatStyle != -1 || timeFormatStyle != -1) {
            DateFormat format;
            if (timeFormatStyle == -1) {
                format = DateFormat.getDateInstance(dateFormatStyle);
            } else if (dateFormatStyle == -1) {
                format = DateFormat.getTimeInstance(timeFormatStyle);
            } else {
                format = DateFormat.getDateTimeInstance(dateFormatStyle, timeFormatStyle);
            }
            // The Date is formatted in the default time zone, so an instant written with +02:00
            // shows as local clock time.
            return format.format(PassbookUtils.parseDate(value));
        }

        NumberFormat format = null;
        // This is checked first, so a currency code wins over any numberStyle: "EUR" with
        // PKNumberStylePercent still formats as euros.
        if (currencyCode != null) {
            // An unknown code throws IllegalArgumentException from Currency.getInstance.
            format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(currencyCode));
        } else if ("PKNumberStyleDecimal".equals(numberStyle)) {
            // Uses the locale's grouping and decimal marks, so "1234.5" shows as 1,234.5 in a US
            // locale.
            format = NumberFormat.getNumberInstance();
        } else if ("PKNumberStylePercent".equals(numberStyle)) {
            // The value is a fraction: 0.5 shows as 50%.
            format = NumberFormat.getPercentInstance();
        } else if ("PKNumberStyleScientific".equals(numberStyle)) {
            // A mantissa with up to three decimals, so "1500" shows as 1.5E3.
            format = new DecimalFormat("0.###E0");
        } else if ("PKNumberStyleSpellOut".equals(numberStyle) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // java.text cannot spell numbers out; android.icu can from API 24. Older devices show
            // the value as is.
            return new RuleBasedNumberFormat(Locale.getDefault(), RuleBasedNumberFormat.SPELLOUT).format(parseNumber(value));
        }

        if (format != null) {
            // Reached only for currency, decimal, percent and scientific; a non-numeric value
            // throws ParseException from parseNumber.
            return format.format(parseNumber(value));
        }

        // With no style set, an unknown numberStyle, or spell-out on older devices, the raw value
        // is shown.
        return value;
    }

    /**
     * Maps a PKDateStyle name to a DateFormat style. PKDateStyleNone, an absent style and an
     * unknown name give -1, meaning that part is not shown.
     */
    private static int getDateFormatStyle(String style) {
        if ("PKDateStyleShort".equals(style)) {
            return DateFormat.SHORT;
        } else if ("PKDateStyleMedium".equals(style)) {
            return DateFormat.MEDIUM;
        } else if ("PKDateStyleLong".equals(style)) {
            return DateFormat.LONG;
        } else if ("PKDateStyleFull".equals(style)) {
            return DateFormat.FULL;
        }
        return -1;
    }

    private static double parseNumber(String value) throws ParseException {
        try {
            // Double.parseDouble accepts surrounding whitespace and exponent forms such as "1e3".
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            // Rethrown as ParseException so that getFormattedValue reports a bad date and a bad
            // number with one exception type.
            throw new ParseException("Unparseable number: " + value, 0);
        }
    }

    /**
     * The change message with "%@" replaced by the new value, or null when the field has no
     * change message.
     */
    public String getParsedChangeMessage() {
        if (changeMessage == null) {
            return null;
        }
        // "Gate changed to %@" with value "B12" gives "Gate changed to B12"; every "%@" in the
        // message is replaced.
        return changeMessage.replace("%@", value);
    }

    /**
     * Fields are equal when their keys match, so a field list can find the same field in an
     * older version of the pass.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PassbookField)) return false;

        // Only key takes part, so two fields with the same key and different values are equal.
        return key.equals(((PassbookField) o).key);
    }

    @Override
    public int hashCode() {
        // Built from key alone to agree with equals, so sets and maps treat fields with the same
        // key as one.
        return key.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle();

        // Every field is written even when null; the Bundle keeps null entries and getString reads
        // them back as null.
        bundle.putString(KEY_KEY, this.key);
        bundle.putString(KEY_LABEL, this.getLabel());
        bundle.putString(KEY_VALUE, this.getValue());
        bundle.putString(KEY_ATTRIBUTED_VALUE, this.getAttributedValue());
        bundle.putString(KEY_CHANGE_MESSAGE, this.changeMessage);
        // The enum goes in as a Serializable and is cast back to TextAlignment on read.
        bundle.putSerializable(KEY_TEXT_ALIGNMENT, this.getTextAlignment());
        bundle.putString(KEY_DATE_STYLE, this.dateStyle);
        bundle.putString(KEY_TIME_STYLE, this.timeStyle);
        bundle.putString(KEY_NUMBER_STYLE, this.numberStyle);
        bundle.putString(KEY_CURRENCY_CODE, this.currencyCode);

        out.writeBundle(bundle);
    }

    /**
     * Parcelable reads objects back through this static CREATOR field.
     */
    public static Parcelable.Creator<PassbookField> CREATOR = new Parcelable.Creator<PassbookField>() {
        @Override
        public PassbookField createFromParcel(Parcel source) {
            return new PassbookField(source);
        }

        @Override
        public PassbookField[] newArray(int size) {
            return new PassbookField[size];
        }
    };

    public PassbookField(Parcel in) {
        // The class loader lets the Bundle resolve the TextAlignment enum when it is read back.
        Bundle bundle = in.readBundle(PassbookField.class.getClassLoader());

        this.key = bundle.getString(KEY_KEY);
        this.label = bundle.getString(KEY_LABEL);
        this.value = bundle.getString(KEY_VALUE);
        this.attributedValue = bundle.getString(KEY_ATTRIBUTED_VALUE);
        this.changeMessage = bundle.getString(KEY_CHANGE_MESSAGE);
        // A missing or null entry gives null, matching a field that had no alignment.
        this.textAlignment = (TextAlignment) bundle.getSerializable(KEY_TEXT_ALIGNMENT);
        this.dateStyle = bundle.getString(KEY_DATE_STYLE);
        this.timeStyle = bundle.getString(KEY_TIME_STYLE);
        this.numberStyle = bundle.getString(KEY_NUMBER_STYLE);
        this.currencyCode = bundle.getString(KEY_CURRENCY_CODE);
    }
}
