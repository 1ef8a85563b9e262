/*
 * Models a geofence region built from a JSON object. It is a circle, given by a centre point and a
 * radius in metres, or a polygon when advancedGeometry is present. Every contains overload reduces
 * a position to longitude and latitude and passes it to contains(double, double). The region can
 * be written back to JSON and carried between Android components as a Parcel holding one Bundle.
 * Equality and hashing use only the region id.
 */
package re.notifica.model;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareRegion implements Parcelable {

    /**
     * Bundle keys used only by writeToParcel and the Parcel constructor. They differ from the JSON
     * keys, so the two formats cannot be mixed.
     */
    public static String REGION_ID_KEY = "region_id";
    public static String NAME_KEY = "name";
    public static String GEOMETRY_KEY = "geometry";
    public static String ADVANCED_GEOMETRY_KEY = "advanced_geometry";
    public static String DISTANCE_KEY = "distance";
    public static String MAJOR_KEY = "major";
    public static String TIMEZONE_KEY = "timezone";
    /**
     * Mean Earth radius in metres. Multiplying a central angle in radians by it gives the ground
     * distance that is compared against distance.
     */
    public static double EARTH_RADIUS = 6371000.0;

    public String regionId;
    public String name;
    public NotificarePoint geometry;
    public NotificarePolygon advancedGeometry;
    public Double distance;
    public int major;
    public String timezone;

    /**
     * Throws JSONException when _id, name or geometry is missing or JSON null. getDouble also
     * throws when distance is absent or not numeric, so every built region has an id, a name, a
     * centre and a radius.
     */
    public NotificareRegion(JSONObject json) throws JSONException {
        //MANDATORY KEYS
        if (json.isNull("_id") || json.isNull("name")
                || json.isNull("geometry")) {
            throw new JSONException("invalid region json values");
        }

        this.regionId = json.getString("_id");
        this.name = json.getString("name");
        this.geometry = new NotificarePoint(json.getJSONObject("geometry"));
        // advancedGeometry is optional. When it is absent the field stays null and contains treats
        // the region as a circle.
        if(!json.isNull("advancedGeometry")) {
            this.advancedGeometry = new NotificarePolygon(json.getJSONObject("advancedGeometry"));
        }
        this.distance = json.getDouble("distance");

        //BEACON KEYS
        int jsonMajor = json.optInt("major");
        // optInt yields 0 for a missing or non-numeric value, and zero or negative values are
        // ignored. major therefore stays 0 unless the JSON holds a positive number; for example,
        // -3 leaves it at 0.
        if (jsonMajor > 0) {
            this.major = jsonMajor;
        }

        //USER TIMEZONE
        if (!json.isNull("timezone")) {
            // A missing key and a JSON null both fall back to UTC, so timezone is never null after
            // this constructor.
            this.timezone = json.optString("timezone", "UTC");
        } else {
            this.timezone = "UTC";
        }
    }

    public boolean contains(Location location) {
        return this.contains(location.getLongitude(), location.getLatitude());
    }
    public boolean contains(NotificarePoint point) {
        return this.contains(point.getLongitude(),point.getLatitude());    }

    public boolean contains(NotificareCoordinates coordinates){
        return this.contains(coordinates.getLongitude(), coordinates.getLatitude());
    }

    /**
     * Worked example for the circle branch: a centre at latitude 0, longitude 0 and a point at
     * latitude 0, longitude 0.01 give a central angle of about 0.0001745 rad, which is about 1112
     * m. A radius of 1000 then returns false and a radius of 1200 returns true. The comparison is
     * strict, so a point exactly on the edge counts as outside.
     */
    public boolean contains(double longitude, double latitude) {
        if (this.isPolygonRegion()) {
            NotificarePolygon polygon = this.getAdvancedGeometry();
            return polygon.contains(longitude, latitude);
        } else {
            double longitudinal_difference = Math.toRadians(longitude) -
                    Math.toRadians(this.getGeometry().getLongitude());
            // Spherical law of cosines gives the central angle in radians between the centre and
            // the point. One degree of latitude along a meridian is about 0.01745 rad, times
            // EARTH_RADIUS about 111,195 m. Rounding near the centre can exceed 1, so it is capped.
            double central_angle = Math.acos(Math.min(1.0, Math.sin(Math.toRadians(this.getGeometry().getLatitude()))
                    * Math.sin(Math.toRadians(latitude)) +
                    Math.cos(Math.toRadians(this.getGeometry().getLatitude())) *
                            Math.cos(Math.toRadians(latitude)) *
                            Math.cos(longitudinal_difference)));

            return EARTH_RADIUS * central_angle < this.getDistance();
        }
    }

    /**
     * The polygon takes precedence whenever it is set, even though a centre and a radius are also
     * stored.
     */
    public Boolean isPolygonRegion() {
        return (this.advancedGeometry != null) ? true : false;
    }

    public String getRegionId() {
        return this.regionId;
    }

    public String getName() {
        return this.name;
    }

    public NotificarePoint getGeometry() {
        return this.geometry;
    }

    public NotificarePolygon getAdvancedGeometry() {
        return this.advancedGeometry;
    }

    public Double getDistance() {
        return this.distance;
    }

    public int getMajor() {
        return this.major;
    }

    public String getTimezone() {
        return this.timezone;
    }

    /**
     * Writes the same keys the JSON constructor reads, so the result can be fed back to it to
     * rebuild a region with the same id.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("_id", this.getRegionId());
        json.put("name", this.getName());

        if (this.getGeometry() != null) {
            json.put("geometry", this.getGeometry().toJSONObject());
        }

        if (this.getAdvancedGeometry() != null) {
            json.put("advancedGeometry", this.getAdvancedGeometry().toJSONObject());
        }

        json.put("distance", this.getDistance());
        json.put("major", this.getMajor());
        json.put("timezone", this.getTimezone());

        return json;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        Bundle bundle = new Bundle();

        bundle.putString(REGION_ID_KEY, this.getRegionId());
        bundle.putString(NAME_KEY, this.getName());
        bundle.putParcelable(GEOMETRY_KEY, this.getGeometry());
        bundle.putParcelable(ADVANCED_GEOMETRY_KEY, this.getAdvancedGeometry());
        bundle.putDouble(DISTANCE_KEY, this.getDistance());
        bundle.putInt(MAJOR_KEY, this.getMajor());
        bundle.putString(TIMEZONE_KEY, this.getTimezone());

        out.writeBundle(bundle);
    }

    public static Creator<NotificareRegion> CREATOR = new Creator<NotificareRegion>() {
        @Override
        public NotificareRegion createFromParcel(Parcel parcel) {
            return new NotificareRegion(parcel);
        }

        @Override
        public NotificareRegion[] newArray(int i) {
            return new NotificareRegion[i];
        }
    };

    public NotificareRegion(Parcel in) {
        // Passing the class's loader lets the Bundle rebuild the nested point and polygon
        // Parcelables. A key that was never written reads as null for objects and 0 for numbers.
        Bundle bundle = in.readBundle(NotificareRegion.class.getClassLoader());

        this.regionId = bundle.getString(REGION_ID_KEY);
        this.name = bundle.getString(NAME_KEY);
        this.geometry = bundle.getParcelable(GEOMETRY_KEY);
        this.advancedGeometry = bundle.getParcelable(ADVANCED_GEOMETRY_KEY);
        this.distance = bundle.getDouble(DISTANCE_KEY);
        this.major = bundle.getInt(MAJOR_KEY);
        this.timezone = bundle.getString(TIMEZONE_KEY);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals. A set or map of regions therefore holds one entry
        // per regionId, whatever the geometry.
        return regionId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Any NotificareRegion with the same regionId is equal, even if its name, geometry or
        // radius differ. instanceof makes null and other types return false.
        if (obj instanceof  NotificareRegion) {
            NotificareRegion other = (NotificareRegion) obj;

            return this.regionId.equals(other.regionId);
        }

        return false;
    }
}
