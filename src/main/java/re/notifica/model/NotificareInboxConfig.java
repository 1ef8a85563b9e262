/*
 * Carries the app's two inbox flags, read from JSON by the JSONObject constructor and moved
 * between components as a Parcel holding one Bundle keyed by USE_INBOX_KEY and AUTO_BADGE_KEY.
 * Both the JSON and the Parcel path set both fields, so a parceled copy carries the same two
 * values as the object it was written from.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object that has application inbox configuration.
 *
 */
public class NotificareInboxConfig implements Parcelable {

    /**
     * @exclude
     */
    public Boolean useInbox;

    /**
     *
     * @exclude
     */
    public Boolean autoBadge;

    /**
     *
     * @exclude
     */
    public static String AUTO_BADGE_KEY = "auto_badge";

    /**
     *
     * @exclude
     */
    public static String USE_INBOX_KEY = "use_inbox";

    /**
     * @exclude
     */
    public NotificareInboxConfig(JSONObject json) throws JSONException {
        // getBoolean throws JSONException when either key is missing or not boolean-like, so both
        // flags are required, and after this constructor neither field is null.
        this.useInbox = json.getBoolean("useInbox");
        this.autoBadge = json.getBoolean("autoBadge");
    }

    /**
     * Checks whether inbox is used
     *
     * @return true if inbox is used
     */
    public Boolean getUseInbox() {
        return useInbox;
    }

    /**
     * Checks whether auto badge is enabled
     *
     * @return true if auto badge is enabled
     */
    public Boolean getAutoBadge() {
        return autoBadge;
    }

    /**
     * Writes the same two keys the JSON constructor reads, so the output can be parsed back.
     */
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("useInbox", getUseInbox());
        json.put("autoBadge", getAutoBadge());

        return json;
    }

    /**
     * Parcelable's creator.
     */
    public static Creator<NotificareInboxConfig> CREATOR = new Creator<NotificareInboxConfig>() {

        /**
         * @exclude
         */
        @Override
        public NotificareInboxConfig createFromParcel(Parcel parcel) {
            return new NotificareInboxConfig(parcel);
        }

        /**
         * @exclude
         */
        @Override
        public NotificareInboxConfig[] newArray(int i) {
            return new NotificareInboxConfig[i];
        }
    };

    /**
     * @exclude
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @exclude
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Bundle bundle = new Bundle();
        // putBoolean takes a primitive, so both Boolean fields are unboxed here and must be
        // non-null; the JSON and Parcel constructors both guarantee that.
        bundle.putBoolean(USE_INBOX_KEY, getUseInbox());
        bundle.putBoolean(AUTO_BADGE_KEY, getAutoBadge());

        parcel.writeBundle(bundle);
    }

    /**
     * @exclude
     */
    public NotificareInboxConfig(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareInboxConfig.class.getClassLoader());
        // getBoolean returns false for a missing key, so a Bundle without these entries reads back
        // as inbox off and auto badge off.
        useInbox = bundle.getBoolean(USE_INBOX_KEY);
        autoBadge = bundle.getBoolean(AUTO_BADGE_KEY);
    }

}
