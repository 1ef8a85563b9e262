/*
 * Reads a GeoJSON Point into a longitude and latitude pair and writes it back as JSON or as a
 * Parcel. The two forms are independent: the Parcel holds the two doubles under named keys, not
 * the JSON text.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GeoJSON Point: {"type": "Point", "coordinates": [longitude, latitude]}, in degrees.
 */
public class NotificarePoint implements Parcelable {

    public static final String TYPE_KEY = "type";
    public static final String COORDINATES_KEY = "coordinates";
    public static final String LONGITUDE_KEY = "longitude";
    public static final String LATITUDE_KEY = "latitude";

    public static final String TYPE_POINT = "Point";

    public double longitude;
    public double latitude;

    /**
     * coordinates is required and holds longitude first, then latitude.
     */
    public NotificarePoint(JSONObject json) throws JSONException {
        // The type entry is not checked, so any object whose coordinates array holds at least two
        // numbers is accepted; fewer elements throw JSONException.
        JSONArray coordinates = json.getJSONArray(COORDINATES_KEY);

        // For [4.9, 52.37], longitude becomes 4.9 and latitude 52.37.
        this.longitude = coordinates.getDouble(0);
        this.latitude = coordinates.getDouble(1);
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        // type is always written as Point, whatever the source JSON held.
        json.put(TYPE_KEY, TYPE_POINT);
        json.put(COORDINATES_KEY, new JSONArray().put(getLongitude()).put(getLatitude()));

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle();

        bundle.putDouble(LONGITUDE_KEY, getLongitude());
        bundle.putDouble(LATITUDE_KEY, getLatitude());

        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<NotificarePoint> CREATOR = new Parcelable.Creator<NotificarePoint>() {
        @Override
        public NotificarePoint createFromParcel(Parcel source) {
            return new NotificarePoint(source);
        }

        @Override
        public NotificarePoint[] newArray(int size) {
            return new NotificarePoint[size];
        }
    };

    public NotificarePoint(Parcel in) {
        Bundle bundle = in.readBundle(NotificarePoint.class.getClassLoader());

        // getDouble gives 0.0 for a missing key, so a Bundle without these entries yields the
        // point 0, 0.
        this.longitude = bundle.getDouble(LONGITUDE_KEY);
        this.latitude = bundle.getDouble(LATITUDE_KEY);
    }
}
