/*
 * Holds the NFC entry of a pass: a required message and an optional encryption public key. It is
 * parsed from JSON or carried through a Parcel inside a Bundle under the KEY_ constants.
 */
package re.notifica.passbook;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PassbookNFC implements Parcelable {
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ENCRYPTION_PUBLIC_KEY = "encryptionPublicKey";

    public String message;
    public String encryptionPublicKey;

    public PassbookNFC(JSONObject json) throws JSONException {
        // getString makes the message mandatory and throws JSONException when it is missing, while
        // optString leaves the key as an empty string when absent.
        this.message = json.getString("message");
        this.encryptionPublicKey = json.optString("encryptionPublicKey");
    }

    public String getEncryptionPublicKey() {
        return encryptionPublicKey;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Both values are written every time and read back under the same keys in the Parcel
        // constructor, so the key constants must match on both sides.
        Bundle bundle = new Bundle();

        bundle.putString(KEY_MESSAGE, this.getMessage());
        bundle.putString(KEY_ENCRYPTION_PUBLIC_KEY, this.getEncryptionPublicKey());

        out.writeBundle(bundle);
    }

    public static Parcelable.Creator<PassbookNFC> CREATOR = new Parcelable.Creator<PassbookNFC>() {
        @Override
        public PassbookNFC createFromParcel(Parcel source) {
            return new PassbookNFC(source);
        }

        @Override
        public PassbookNFC[] newArray(int size) {
            return new PassbookNFC[size];
        }
    };

    public PassbookNFC(Parcel in) {
        Bundle bundle = in.readBundle(PassbookNFC.class.getClassLoader());

        this.message = bundle.getString(KEY_MESSAGE);
        this.encryptionPublicKey = bundle.getString(KEY_ENCRYPTION_PUBLIC_KEY);
    }
}
