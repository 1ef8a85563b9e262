/*
 * Notification attachment that can be built from JSON or from a Parcel and written back to either.
 * Both forms use the same two keys, so a JSON round trip and a Parcel round trip each give back
 * the same uri and mimeType. The Parcel form wraps the fields in a Bundle, so values are read back
 * by key rather than by write order.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A media attachment of a notification: its URI and MIME type.
 */
public class NotificareAttachment implements Parcelable {

    public static final String MIME_TYPE_KEY = "mimeType";
    public static final String URI_KEY = "uri";

    public String mimeType;
    public String uri;

    /**
     * uri is required. A missing or null mimeType stays null.
     */
    public NotificareAttachment(JSONObject json) throws JSONException {
        this.uri = json.getString(URI_KEY);

        // An explicit JSON null makes isNull true, so mimeType stays null instead of becoming the
        // text "null". optString's null fallback covers a value that is present but empty of
        // meaning.
        if (!json.isNull(MIME_TYPE_KEY)) {
            this.mimeType = json.optString(MIME_TYPE_KEY, null);
        }
    }

    /**
     * A null mimeType is left out, which the JSON constructor reads back as null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(MIME_TYPE_KEY, mimeType);
        json.put(URI_KEY, uri);

        return json;
    }

    @Override
    public int describeContents() {
        // 0 because the Parcel carries only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle();

        bundle.putString(MIME_TYPE_KEY, mimeType);
        bundle.putString(URI_KEY, uri);

        out.writeBundle(bundle);
    }

    /**
     * Parcelable requires this public static CREATOR so Android can rebuild attachments from a
     * Parcel, including arrays of them.
     */
    public static final Parcelable.Creator<NotificareAttachment> CREATOR = new Parcelable.Creator<NotificareAttachment>() {
        @Override
        public NotificareAttachment createFromParcel(Parcel source) {
            return new NotificareAttachment(source);
        }

        @Override
        public NotificareAttachment[] newArray(int size) {
            return new NotificareAttachment[size];
        }
    };

    public NotificareAttachment(Parcel in) {
        // The class's own loader is passed so the Bundle can be unpacked in any process. The keys
        // read here must stay the same as those written in writeToParcel.
        Bundle bundle = in.readBundle(NotificareAttachment.class.getClassLoader());

        this.mimeType = bundle.getString(MIME_TYPE_KEY);
        this.uri = bundle.getString(URI_KEY);
    }
}
