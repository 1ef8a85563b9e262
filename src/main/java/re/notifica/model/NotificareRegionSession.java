/*
 * Records one stay in a region. The start time is stamped when the session is created, non-null
 * locations from addLocation are kept in arrival order, and end() stamps the end time. toJSON
 * builds a JSON object with the region id, the formatted start and end, the length in seconds and
 * the location list. If end() was never called, toJSON stamps the end itself.
 */
package re.notifica.model;

import android.location.Location;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.util.Log;

public class NotificareRegionSession {
    public static final String TAG = "RegionSession";
    public String regionId;
    public Date start;
    public Date end;
    public List<Location> locations;

    public NotificareRegionSession(NotificareRegion region) {
        this(region.getRegionId());
    }

    public NotificareRegionSession(String regionId) {
        this.regionId = regionId;
        this.start = new Date();
        this.locations = new ArrayList<>();
    }

    public void addLocation(Location location) {
        if (location != null) {
            locations.add(location);
        }
    }

    public void end() {
        this.end = new Date();
    }

    /**
     * Shared by all sessions. The Z pattern writes the device's numeric zone offset, for example
     * +0100.
     */
    public static SimpleDateFormat dateFormatter = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    private JSONObject locationToJSON(Location location) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("latitude", location.getLatitude());
        json.put("longitude", location.getLongitude());
        json.put("altitude", location.getAltitude());
        json.put("course", location.getBearing());
        json.put("horizontalAccuracy", location.getAccuracy());

        // getVerticalAccuracyMeters exists only from Android 8.0 (API 26), so older devices omit
        // verticalAccuracy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            json.put("verticalAccuracy", location.getVerticalAccuracyMeters());
        }

        json.put("speed", location.getSpeed());

        json.put("timestamp", dateFormatter.format(new Date(location.getTime())));

        return json;
    }

    public JSONObject toJSON() {
        if (this.end == null) {
            this.end = new Date();
        }

        JSONObject json = new JSONObject();
        JSONArray locationsArray = new JSONArray();

        // Locations are converted first. If one of them throws (JSONObject.put rejects NaN or
        // infinite doubles), the error is logged and an object without region, start or end is
        // returned.
        try {
            for (Location loc : locations) {
                locationsArray.put(locationToJSON(loc));
            }

            json.put("region", this.regionId);
            json.put("start", dateFormatter.format(this.start));
            json.put("end", dateFormatter.format(this.end));

            // Converts milliseconds to seconds and keeps the fraction: a start of 10:00:00.000 and
            // an end of 10:02:30.500 give 150.5.
            double length = (end.getTime() - start.getTime()) / 1000.0;
            json.put("length", length);

            json.put("locations", locationsArray);
        } catch (JSONException e) {
            Log.e(TAG, "unable to convert location to JSON");
        }

        return json;
    }
}
