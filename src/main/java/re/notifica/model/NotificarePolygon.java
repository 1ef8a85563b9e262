/*
 * Reads the outer ring of a GeoJSON Polygon into a list of NotificareCoordinates, tests whether a
 * point lies inside it, and writes the ring back as JSON or as a Parcel. contains works on the
 * same list that either constructor fills, so a ring read from JSON and one read from a Parcel
 * give the same answers. In the Parcel, the vertices travel as parallel arrays rather than as JSON
 * text.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GeoJSON Polygon: {"type": "Polygon", "coordinates": [[[longitude, latitude], ...]]}. Only
 * the outer ring (the first one) is kept; holes are ignored.
 */
public class NotificarePolygon implements Parcelable {

    public static final String TYPE_KEY = "type";
    public static final String COORDINATES_KEY = "coordinates";
    public static final String LONGITUDES_KEY = "longitudes";
    public static final String LATITUDES_KEY = "latitudes";

    public static final String TYPE_POLYGON = "Polygon";

    public List<NotificareCoordinates> coordinates;

    /**
     * coordinates is required and must hold at least the outer ring. Vertices are kept as given,
     * so a closed ring keeps its repeated last vertex.
     */
    public NotificarePolygon(JSONObject json) throws JSONException {
        // Element 0 of coordinates is the outer ring; a missing or empty coordinates array throws
        // JSONException.
        JSONArray ring = json.getJSONArray(COORDINATES_KEY).getJSONArray(0);

        this.coordinates = new ArrayList<>();
        for (int i = 0; i < ring.length(); i++) {
            JSONArray position = ring.getJSONArray(i);
            // Each position needs at least two numbers; extra elements such as an altitude are
            // dropped.
            this.coordinates.add(new NotificareCoordinates(position.getDouble(0), position.getDouble(1)));
        }
    }

    public List<NotificareCoordinates> getCoordinates() {
        return coordinates;
    }

    /**
     * Ray casting on plain longitude/latitude: a ray from the point towards increasing longitude
     * crosses the ring's edges an odd number of times when the point is inside. Works with closed
     * or open rings; a ring crossing the 180th meridian is not handled.
     */
    public boolean contains(double longitude, double latitude) {
        boolean inside = false;
        // With no vertices the loop never runs and the result is false.
        int count = coordinates.size();

        // j trails i by one, so each pass sees the edge between two neighbouring vertices, and the
        // first pass joins the last vertex back to the first. In a closed ring that edge has equal
        // endpoints, so the latitude test below skips it.
        for (int i = 0, j = count - 1; i < count; j = i++) {
            NotificareCoordinates a = coordinates.get(i);
            NotificareCoordinates b = coordinates.get(j);

            // Only edges that straddle the point's latitude can be crossed; this also skips
            // horizontal edges, so the division below never divides by zero.
            if ((a.getLatitude() > latitude) != (b.getLatitude() > latitude)) {
                // For the square (0,0), (10,0), (10,10), (0,10) and the point (5,5), the edge
                // between (10,0) and (10,10) crosses at longitude 10, and 5 < 10 flips inside to
                // true. The edge between (0,0) and (0,10) crosses at 0, which is not east of the
                // point, so the result stays true. For (15,5) neither crossing is east of the
                // point, giving false.
                double crossingLongitude = a.getLongitude() + (latitude - a.getLatitude())
                        * (b.getLongitude() - a.getLongitude()) / (b.getLatitude() - a.getLatitude());

                if (longitude < crossingLongitude) {
                    inside = !inside;
                }
            }
        }

        return inside;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONArray ring = new JSONArray();
        for (NotificareCoordinates c : getCoordinates()) {
            ring.put(new JSONArray().put(c.getLongitude()).put(c.getLatitude()));
        }

        JSONObject json = new JSONObject();
        json.put(TYPE_KEY, TYPE_POLYGON);
        // The single ring is wrapped in an outer array, so the output has the same nesting the
        // constructor reads.
        json.put(COORDINATES_KEY, new JSONArray().put(ring));

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The vertices travel as two arrays of the same length, longitudes and latitudes.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle();

        double[] longitudes = new double[getCoordinates().size()];
        double[] latitudes = new double[getCoordinates().size()];
        for (int i = 0; i < longitudes.length; i++) {
            longitudes[i] = getCoordinates().get(i).getLongitude();
            latitudes[i] = getCoordinates().get(i).getLatitude();
        }
        bundle.putDoubleArray(LONGITUDES_KEY, longitudes);
        bundle.putDoubleArray(LATITUDES_KEY, latitudes);

        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<NotificarePolygon> CREATOR = new Parcelable.Creator<NotificarePolygon>() {
        @Override
        public NotificarePolygon createFromParcel(Parcel source) {
            return new NotificarePolygon(source);
        }

        @Override
        public NotificarePolygon[] newArray(int size) {
            return new NotificarePolygon[size];
        }
    };

    public NotificarePolygon(Parcel in) {
        Bundle bundle = in.readBundle(NotificarePolygon.class.getClassLoader());

        double[] longitudes = bundle.getDoubleArray(LONGITUDES_KEY);
        double[] latitudes = bundle.getDoubleArray(LATITUDES_KEY);

        this.coordinates = new ArrayList<>();
        // The loop runs over the longitudes array, so both arrays must have the same length, as
        // writeToParcel makes them.
        for (int i = 0; i < longitudes.length; i++) {
            this.coordinates.add(new NotificareCoordinates(longitudes[i], latitudes[i]));
        }
    }
}
