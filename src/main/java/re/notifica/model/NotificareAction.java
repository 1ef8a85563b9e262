/*
 * Models one action attached to a notification. It is built from a JSON object, written back to
 * JSON with toJSONObject, and carried between Android components as a Parcelable through a single
 * Bundle. getLocalizedLabel resolves a display label by looking up an app string resource, using
 * the global action-label prefix from Notificare.shared().
 */
package re.notifica.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;

public class NotificareAction implements Parcelable {

    /**
     * The action type strings; a parsed action's type field holds whatever string the JSON
     * supplied.
     */
    public static String ACTION_TYPE_APP = "re.notifica.action.App";
    public static String ACTION_TYPE_BROWSER = "re.notifica.action.Browser";
    public static String ACTION_TYPE_CALLBACK = "re.notifica.action.Callback";
    public static String ACTION_TYPE_CUSTOM = "re.notifica.action.Custom";
    public static String ACTION_TYPE_MAIL = "re.notifica.action.Mail";
    public static String ACTION_TYPE_SMS = "re.notifica.action.SMS";
    public static String ACTION_TYPE_TELEPHONE = "re.notifica.action.Telephone";

    /**
     * Keys shared by the JSON form and the parcel Bundle.
     */
    public static String TYPE_KEY = "type";
    public static String LABEL_KEY = "label";
    public static String TARGET_KEY = "target";
    public static String KEYBOARD_KEY = "keyboard";
    public static String CAMERA_KEY = "camera";

    public static Creator<NotificareAction> CREATOR = new Creator<NotificareAction>() {
        public NotificareAction createFromParcel(Parcel source) {
            return new NotificareAction(source);
        }

        public NotificareAction[] newArray(int size) {
            return new NotificareAction[size];
        }
    };

    public Boolean camera;
    public Boolean keyboard;
    public String label;
    public String target;
    public String type;

    /**
     * Requires a non-null type and label and throws JSONException otherwise. Target stays null
     * when absent, and keyboard and camera default to false.
     */
    public NotificareAction(JSONObject json) throws JSONException {
        if (json.isNull(TYPE_KEY) || json.isNull(LABEL_KEY)) {
            throw new JSONException("invalid action json value");
        }
        type = json.getString(TYPE_KEY);
        label = json.getString(LABEL_KEY);
        if (!json.isNull(TARGET_KEY)) {
            target = json.optString(TARGET_KEY, null);
        }

        keyboard = json.optBoolean(KEYBOARD_KEY, false);
        camera = json.optBoolean(CAMERA_KEY, false);
    }

    public Boolean getCamera() {
        return camera;
    }

    public Boolean getKeyboard() {
        return keyboard;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Builds a resource name from the optional prefix plus the raw label, so a prefix "action_"
     * and label "reply" give "action_reply". It then looks up a string resource with that name in
     * the app's own package. getIdentifier returns 0 when nothing matches, and in that case the
     * unprefixed label is returned unchanged.
     */
    public String getLocalizedLabel(Context context) {
        String key;
        if (Notificare.shared().getLocalizedActionLabelPrefix() != null) {
            key = Notificare.shared().getLocalizedActionLabelPrefix() + getLabel();
        } else {
            key = getLabel();
        }
        int resourceId = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (resourceId == 0) {
            return this.getLabel();
        }
        return context.getString(resourceId);
    }

    public String getTarget() {
        return target;
    }

    public String getType() {
        return type;
    }


    /**
     * With org.json, putting a null value removes the key, so a null target is left out of the
     * output rather than written as null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(TYPE_KEY, getType());
        object.put(LABEL_KEY, getLabel());
        object.put(TARGET_KEY, getTarget());
        object.put(KEYBOARD_KEY, getKeyboard());
        object.put(CAMERA_KEY, getCamera());
        return object;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(TYPE_KEY, getType());
        bundle.putString(LABEL_KEY, getLabel());
        bundle.putString(TARGET_KEY, getTarget());
        bundle.putBoolean(KEYBOARD_KEY, getKeyboard());
        bundle.putBoolean(CAMERA_KEY, getCamera());
        dest.writeBundle(bundle);
    }

    /**
     * Reads the Bundle with this class's loader and restores fields under the same keys that
     * writeToParcel used.
     */
    public NotificareAction(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareAction.class.getClassLoader());
        type = bundle.getString(TYPE_KEY);
        label = bundle.getString(LABEL_KEY);
        target = bundle.getString(TARGET_KEY);
        keyboard = bundle.getBoolean(KEYBOARD_KEY);
        camera = bundle.getBoolean(CAMERA_KEY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
