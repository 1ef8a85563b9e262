/*
 * Holds one barcode entry of a pass, parsed from its JSON object or restored from a Parcel. The
 * JSON constructor fills the fields, and getAltText derives the text shown under the barcode from
 * them. writeToParcel and the Parcel constructor carry the same fields through a Bundle under the
 * KEY_ constants, so both sides must keep using the same keys.
 */
package re.notifica.passbook;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PassbookBarcode implements Parcelable {
    public static final String KEY_FORMAT = "format";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ALT_TEXT = "altText";
    public static final String KEY_SPECIFIC_ALT_TEXT = "specificAltText";
    public static final String KEY_MESSAGE_ENCODING = "messageEncoding";

    public Format format;
    public String message;
    public String messageEncoding;
    public boolean hasAltText;
    public String specificAltText;

    public enum Format {
        PKBarcodeFormatQR,
        PKBarcodeFormatPDF417,
        PKBarcodeFormatAztec,
        PKBarcodeFormatCode128
    }

    public PassbookBarcode(JSONObject json, String passbook) throws JSONException {
        // valueOf needs the exact constant name, so "PKBarcodeFormatQR" works but any other
        // spelling throws IllegalArgumentException, not JSONException.
        this.format = Format.valueOf(json.getString(KEY_FORMAT));
        // When the object has no message key, the passbook argument passed by the caller is used
        // as the message.
        this.message = json.optString(KEY_MESSAGE, passbook);
        this.messageEncoding = json.getString(KEY_MESSAGE_ENCODING);

        boolean didAltText = false;

        // altText is either a boolean flag or a specific text
        try {
            // A boolean value sets the flag and leaves specificAltText null. A missing key, or a
            // value getBoolean rejects, throws and falls through to the text branch below.
            this.hasAltText = json.getBoolean(KEY_ALT_TEXT);
            didAltText = true;
        } catch (JSONException e) {}

        if (!didAltText) {
            // With the null fallback, a missing key leaves hasAltText false, while "altText":
            // "Seat 12" sets specificAltText to "Seat 12" and hasAltText to true.
            this.specificAltText = json.optString(KEY_ALT_TEXT, null);
            this.hasAltText = (this.specificAltText != null);
        }
    }

    /**
     * Specific text wins over the flag. With specificAltText null and hasAltText true, the message
     * itself is returned; with neither, the result is null.
     */
    public String getAltText() {
        if (this.specificAltText != null) {
            return this.getSpecificAltText();
        } else if (this.hasAltText) {
            return this.getMessage();
        } else {
            return null;
        }
    }

    public Format getFormat() {
        return format;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageEncoding() {
        return messageEncoding;
    }

    public String getSpecificAltText() {
        return specificAltText;
    }

    public boolean hasAltText() {
        return hasAltText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle();

        // The flag and the specific text go under separate keys so both survive the round trip,
        // and the format enum travels as a Serializable.
        bundle.putBoolean(KEY_ALT_TEXT, this.hasAltText());
        bundle.putString(KEY_SPECIFIC_ALT_TEXT, this.getSpecificAltText());
        bundle.putSerializable(KEY_FORMAT, this.getFormat());
        bundle.putString(KEY_MESSAGE, this.getMessage());
        bundle.putString(KEY_MESSAGE_ENCODING, this.getMessageEncoding());

        out.writeBundle(bundle);
    }

    public static Parcelable.Creator<PassbookBarcode> CREATOR = new Parcelable.Creator<PassbookBarcode>() {
        @Override
        public PassbookBarcode createFromParcel(Parcel source) {
            return new PassbookBarcode(source);
        }

        @Override
        public PassbookBarcode[] newArray(int size) {
            return new PassbookBarcode[size];
        }
    };

    public PassbookBarcode(Parcel in) {
        Bundle bundle = in.readBundle(PassbookBarcode.class.getClassLoader());

        this.format = (Format) bundle.getSerializable(KEY_FORMAT);
        this.message = bundle.getString(KEY_MESSAGE);
        this.messageEncoding = bundle.getString(KEY_MESSAGE_ENCODING);
        this.hasAltText = bundle.getBoolean(KEY_ALT_TEXT);
        this.specificAltText = bundle.getString(KEY_SPECIFIC_ALT_TEXT);
    }
}
