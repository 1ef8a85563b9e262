/*
 * Holds the optional proximity UUID from a region configuration JSON object. It can turn it back
 * into JSON or carry it through a Parcel as a single-key Bundle.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareRegionConfig implements Parcelable {

    public static String PROXIMITY_UUID_KEY = "proximity_uuid";

    public String proximityUUID;

    public NotificareRegionConfig(JSONObject json) throws JSONException {
        // A missing key and a JSON null both leave proximityUUID null rather than throwing.
        if (json.isNull("proximityUUID")) {
            this.proximityUUID = null;
        } else {
            this.proximityUUID = json.getString("proximityUUID");
        }
    }

    public String getProximityUUID() {
        return this.proximityUUID;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();

        // When the UUID is null, JSONObject.put removes the key. The output is then an empty
        // object, which the JSON constructor reads back as null.
        json.put("proximityUUID", this.getProximityUUID());

        return json;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        Bundle bundle = new Bundle();

        bundle.putString(PROXIMITY_UUID_KEY, this.getProximityUUID());

        out.writeBundle(bundle);
    }

    public static Creator<NotificareRegionConfig> CREATOR = new Creator<NotificareRegionConfig>() {
        @Override
        public NotificareRegionConfig createFromParcel(Parcel parcel) {
            return new NotificareRegionConfig(parcel);
        }

        @Override
        public NotificareRegionConfig[] newArray(int i) {
            return new NotificareRegionConfig[i];
        }
    };

    public NotificareRegionConfig(Parcel in) {
        // Reads the same proximity_uuid key that writeToParcel stores; getString returns null when
        // it is absent.
        Bundle bundle = in.readBundle(NotificareRegionConfig.class.getClassLoader());

        this.proximityUUID = bundle.getString(PROXIMITY_UUID_KEY);
    }
}
