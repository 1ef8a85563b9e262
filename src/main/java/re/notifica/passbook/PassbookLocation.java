/*
 * Holds one location entry of a pass: latitude and longitude, an optional altitude and a relevance
 * text. It is parsed from JSON or restored from a Parcel through a Bundle keyed by the KEY_
 * constants. When the entry has no text, getRelevantText falls back to the text from the shared
 * Notificare instance.
 */
package re.notifica.passbook;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;

public class PassbookLocation implements Parcelable {
    public static final String TAG = "PassbookLocation";

    public static final String KEY_ALTITUDE = "altitude";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_RELEVANT_TEXT = "relevantText";

    /**
     * Boxed so a missing altitude stays null, unlike latitude and longitude, which are required.
     */
    public Double altitude;
    public double latitude;
    public double longitude;
    public String relevantText;

    public PassbookLocation(JSONObject json) throws JSONException {
        if (json.has("altitude")) {
            this.altitude = json.getDouble("altitude");
        }

        // getDouble throws JSONException when either coordinate is missing or cannot be read as a
        // number, so the whole entry fails to parse.
        this.latitude = json.getDouble("latitude");
        this.longitude = json.getDouble("longitude");
        this.relevantText = json.optString("relevantText");
    }

    public Double getAltitude() {
        return altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getRelevantText() {
        // An empty string, which optString yields for a missing key, counts as no text.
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

        if (this.getAltitude() != null) {
            bundle.putDouble(KEY_ALTITUDE, this.getAltitude());
        }

        bundle.putDouble(KEY_LATITUDE, this.getLatitude());
        bundle.putDouble(KEY_LONGITUDE, this.getLongitude());
        // The resolved text is written, so an entry without text carries the Notificare default
        // once unparceled.
        bundle.putString(KEY_RELEVANT_TEXT, this.getRelevantText());

        out.writeBundle(bundle);
    }

    public static Parcelable.Creator<PassbookLocation> CREATOR = new Parcelable.Creator<PassbookLocation>() {
        @Override
        public PassbookLocation createFromParcel(Parcel source) {
            return new PassbookLocation(source);
        }

        @Override
        public PassbookLocation[] newArray(int size) {
            return new PassbookLocation[size];
        }
    };

    public PassbookLocation(Parcel in) {
        Bundle bundle = in.readBundle(PassbookLocation.class.getClassLoader());

        // Altitude is read only when writeToParcel stored it, so entries that had none keep null.
        if (bundle.containsKey(KEY_ALTITUDE)) {
            this.altitude = bundle.getDouble(KEY_ALTITUDE);
        }

        this.latitude = bundle.getDouble(KEY_LATITUDE);
        this.longitude = bundle.getDouble(KEY_LONGITUDE);
        this.relevantText = bundle.getString(KEY_RELEVANT_TEXT);
    }
}
