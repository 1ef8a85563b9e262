package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object that defines an instance of a dynamic link entity from your Notificare app.
 * You can use it to handle route navigation in your app.
 * <p/>
 */
public class NotificareDynamicLink implements Parcelable {

    /**
     * @exclude
     */
    public String target;

    /**
     * @exclude
     */
    public static String TARGET_KEY = "target";

    /**
     * @exclude
     */
    public NotificareDynamicLink(JSONObject json) throws JSONException {
        // required properties
        if (json.isNull("target")) {
            // The target is required. A missing key or an explicit JSON null rejects the link.
            throw new JSONException("invalid dynamic link json type");
        }

        // getString cannot fail on a missing key here, because the check above has already thrown.
        this.target = json.getString("target");
    }

    /**
     * The fully expanded target URL.
     *
     * @return the target URL.
     */
    public String getTarget() {
        return target;
    }


    /**
     * Only the target is serialised. A null target would be dropped, since put removes the key
     * when the value is null.
     */
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("target", getTarget());

        return json;
    }

    /**
     * Parcelable's creator.
     */
    public static Creator<NotificareDynamicLink> CREATOR = new Creator<NotificareDynamicLink>() {

        /**
         * @exclude
         */
        @Override
        public NotificareDynamicLink createFromParcel(Parcel parcel) {
            return new NotificareDynamicLink(parcel);
        }

        /**
         * @exclude
         */
        @Override
        public NotificareDynamicLink[] newArray(int i) {
            return new NotificareDynamicLink[i];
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
        // Uses the same TARGET_KEY that the Parcel constructor reads. Both sides must change
        // together.
        bundle.putString(TARGET_KEY, getTarget());

        parcel.writeBundle(bundle);
    }

    /**
     * @exclude
     */
    public NotificareDynamicLink(Parcel parcel) {
        // Reads back the single Bundle written by writeToParcel. The target is null if the key is
        // absent.
        Bundle bundle = parcel.readBundle(NotificareDynamicLink.class.getClassLoader());
        target = bundle.getString(TARGET_KEY);
    }

}
