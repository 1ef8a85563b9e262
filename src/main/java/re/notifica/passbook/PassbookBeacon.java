/*
 * Holds one beacon entry of a pass, parsed from JSON or restored from a Parcel through a Bundle
 * keyed by the KEY_ constants. Major and minor numbers are optional. When the entry has no text of
 * its own, getRelevantText supplies a default from the shared Notificare instance.
 */
package re.notifica.passbook;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;

public class PassbookBeacon implements Parcelable {
    public static final String KEY_PROXIMITY_UUID = "proximityUUID";
    public static final String KEY_MAJOR = "major";
    public static final String KEY_MINOR = "minor";
    public static final String KEY_RELEVANT_TEXT = "relevantText";

    public String proximityUUID;
    /**
     * Boxed so that an absent value stays null and is left out of the Parcel.
     */
    public Short major;
    public Short minor;
    public String relevantText;

    public PassbookBeacon(JSONObject json) throws JSONException {
        if (json.has("major")) {
            // The int is narrowed to 16 bits, so 65535 is stored as -1 and 70000 as 4464.
            this.major = (short) json.getInt("major");
        }

        if (json.has("minor")) {
            this.minor = (short) json.getInt("minor");
        }

        this.proximityUUID = json.getString("proximityUUID");
        // optString without a fallback gives an empty string when the key is missing, and
        // getRelevantText treats that as no text.
        this.relevantText = json.optString("relevantText");
    }

    public Short getMajor() {
        return major;
    }

    public Short getMinor() {
        return minor;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public String getRelevantText() {
        if (relevantText != null && !relevantText.isEmpty()) {
            return relevantText;
        }

        return Notificare.shared().getRelevanceText();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle();

        if (this.getMajor() != null) {
            bundle.putShort(KEY_MAJOR, this.getMajor());
        }

        if (this.getMinor() != null) {
            bundle.putShort(KEY_MINOR, this.getMinor());
        }

        bundle.putString(KEY_PROXIMITY_UUID, this.getProximityUUID());
        // This writes the resolved text, so a beacon with no text of its own carries the
        // Notificare default after unparceling rather than an empty string.
        bundle.putString(KEY_RELEVANT_TEXT, this.getRelevantText());

        out.writeBundle(bundle);
    }

    public static Parcelable.Creator<PassbookBeacon> CREATOR = new Parcelable.Creator<PassbookBeacon>() {
        @Override
        public PassbookBeacon createFromParcel(Parcel source) {
            return new PassbookBeacon(source);
        }

        @Override
        public PassbookBeacon[] newArray(int size) {
            return new PassbookBeacon[size];
        }
    };

    public PassbookBeacon(Parcel in) {
        Bundle bundle = in.readBundle(PassbookBeacon.class.getClassLoader());

        // Only keys that were written are read back, so major and minor stay null when they were
        // absent.
        if (bundle.containsKey(KEY_MAJOR)) {
            this.major = bundle.getShort(KEY_MAJOR);
        }

        if (bundle.containsKey(KEY_MINOR)) {
            this.minor = bundle.getShort(KEY_MINOR);
        }

        this.proximityUUID = bundle.getString(KEY_PROXIMITY_UUID);
        this.relevantText = bundle.getString(KEY_RELEVANT_TEXT);
    }
}
