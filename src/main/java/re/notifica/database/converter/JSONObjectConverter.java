/*
 * Maps JSONObject columns to and from text for Room. The read side never throws, so one bad row
 * cannot fail a whole query.
 */
package re.notifica.database.converter;

import androidx.room.TypeConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a JSONObject as its text. A null on either side stays null.
 */
public class JSONObjectConverter {

    /**
     * Text that does not parse as a JSON object reads back as null.
     */
    @TypeConverter
    public static JSONObject toJSONObject(String value) {
        if (value == null) {
            return null;
        }

        try {
            // Text that is valid JSON but not an object, such as "[1]", also throws here and so
            // reads back as null.
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    @TypeConverter
    public static String toString(JSONObject json) {
        return json == null ? null : json.toString();
    }
}
