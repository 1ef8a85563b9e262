/*
 * Reads one user data field definition from JSON and writes it back as JSON or as a Parcel. Both
 * forms carry the same three strings under the same key names, and the Bundle in the Parcel form
 * keeps nulls as nulls.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user data field the application defines: its key, display label and type.
 */
public class NotificareUserDataField implements Parcelable {

    public static final String KEY_KEY = "key";
    public static final String LABEL_KEY = "label";
    public static final String TYPE_KEY = "type";

    public String key;
    public String label;
    public String type;

    /**
     * key is required, since fields are kept in a map by key. A missing or null label or type
     * stays null.
     */
    public NotificareUserDataField(JSONObject json) throws JSONException {
        // A missing key throws JSONException; a numeric key is kept as its text.
        this.key = json.getString(KEY_KEY);

        if (!json.isNull(LABEL_KEY)) {
            // After the isNull check the fallback is never used; a non-string value such as a
            // number comes back as its text.
            this.label = json.optString(LABEL_KEY, null);
        }

        if (!json.isNull(TYPE_KEY)) {
            this.type = json.optString(TYPE_KEY, null);
        }
    }

    public String getKey() {
        return key;
    }

    /**
     * A null label or type is left out, which the JSON constructor reads back as null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_KEY, getKey());
        json.put(LABEL_KEY, label);
        json.put(TYPE_KEY, type);

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle();

        bundle.putString(KEY_KEY, getKey());
        bundle.putString(LABEL_KEY, label);
        bundle.putString(TYPE_KEY, type);

        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<NotificareUserDataField> CREATOR = new Parcelable.Creator<NotificareUserDataField>() {
        @Override
        public NotificareUserDataField createFromParcel(Parcel source) {
            return new NotificareUserDataField(source);
        }

        @Override
        public NotificareUserDataField[] newArray(int size) {
            return new NotificareUserDataField[size];
        }
    };

    public NotificareUserDataField(Parcel in) {
        Bundle bundle = in.readBundle(NotificareUserDataField.class.getClassLoader());

        // getString returns null for an entry that was written as null, so an unset label or type
        // comes back unset.
        this.key = bundle.getString(KEY_KEY);
        this.label = bundle.getString(LABEL_KEY);
        this.type = bundle.getString(TYPE_KEY);
    }
}
