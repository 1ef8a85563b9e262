/*
 * Turns one notification content entry into a type and a loosely typed data value, and back into
 * JSON or a Parcel. The JSON constructor and toJSONObject form one pair. writeToParcel and the
 * Parcel constructor form the other, carrying data as JSON text inside a Bundle so that any JSON
 * value survives the trip.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One content item of a notification. data is whatever the JSON holds: a String for passbook
 * content (the pass URL), a JSONObject or JSONArray for other types.
 */
public class NotificareContent implements Parcelable {

    public static final String TYPE_KEY = "type";
    public static final String DATA_KEY = "data";

    public String type;
    public Object data;

    /**
     * type is required. A missing or null data leaves data null.
     */
    public NotificareContent(JSONObject json) throws JSONException {
        this.type = json.getString(TYPE_KEY);

        if (!json.isNull(DATA_KEY)) {
            // json.get returns the value as parsed, so data may also be a Number or a Boolean.
            this.data = json.get(DATA_KEY);
        }
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    /**
     * A null data is left out, which the JSON constructor reads back as null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TYPE_KEY, getType());
        json.put(DATA_KEY, getData());

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * data travels as its JSON text (a String quoted), so reading it back gives the same kind of
     * value. A null data is not written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle();

        bundle.putString(TYPE_KEY, getType());

        if (getData() instanceof String) {
            // Quoting keeps a String a String on the way back: unquoted, a value such as "123" or
            // "true" would be read by nextValue as a Number or a Boolean.
            bundle.putString(DATA_KEY, JSONObject.quote((String) getData()));
        } else if (getData() != null) {
            // JSONObject and JSONArray print as their JSON text, which nextValue parses back into
            // the same kind of object.
            bundle.putString(DATA_KEY, getData().toString());
        }

        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<NotificareContent> CREATOR = new Parcelable.Creator<NotificareContent>() {
        @Override
        public NotificareContent createFromParcel(Parcel source) {
            return new NotificareContent(source);
        }

        @Override
        public NotificareContent[] newArray(int size) {
            return new NotificareContent[size];
        }
    };

    public NotificareContent(Parcel in) {
        Bundle bundle = in.readBundle(NotificareContent.class.getClassLoader());

        this.type = bundle.getString(TYPE_KEY);

        // This entry is absent when data was null on write, so data stays null.
        String dataText = bundle.getString(DATA_KEY);
        if (dataText != null) {
            try {
                this.data = new JSONTokener(dataText).nextValue();
            } catch (JSONException e) {
                // Text that no longer parses leaves data null instead of failing the whole read.
                this.data = null;
            }
        }
    }
}
