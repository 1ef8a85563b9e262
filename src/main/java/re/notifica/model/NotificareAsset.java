package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;

/**
 * Represents a file attached to content: title, description, extra data, storage key, an optional
 * button and file metadata. It is built from JSON in which the button and metadata sit in nested
 * "button" and "metaData" objects. The Parcel form flattens these into one Bundle. getUrl combines
 * the storage key with the push API base URL from Notificare.shared() to give a download address.
 */
public class NotificareAsset implements Parcelable {

    public static String TITLE_KEY = "title";
    public static String DESCRIPTION_KEY = "description";
    public static String EXTRA_KEY = "extra";
    public static String KEY_KEY = "key";
    public static String BUTTON_LABEL_KEY = "buttonLabel";
    public static String BUTTON_ACTION_KEY = "buttonAction";
    public static String CONTENT_TYPE_KEY = "contentType";
    public static String CONTENT_LENGTH_KEY = "contentLength";
    public static String ORIGINAL_FILE_NAME_KEY = "originalFileName";
    public static final Creator<NotificareAsset> CREATOR = new Creator<NotificareAsset>() {
        public NotificareAsset createFromParcel(Parcel source) {
            return new NotificareAsset(source);
        }

        public NotificareAsset[] newArray(int size) {
            return new NotificareAsset[size];
        }
    };

    public String buttonAction;
    public String buttonLabel;
    /**
     * Stays 0 when metadata or its contentLength entry is missing.
     */
    public int contentLength;
    public String contentType;
    public String description;
    /**
     * Free-form JSON object; null when absent, JSON null, or not an object.
     */
    public JSONObject extra;
    public String key;
    public String originalFileName;
    public String title;

    /**
     * Only the title is required; a missing or null title throws JSONException. Each optional
     * string is null when absent or JSON null, and otherwise holds its string form.
     */
    public NotificareAsset(JSONObject assetJSON) throws JSONException {
        if (assetJSON.isNull(TITLE_KEY)) {
            throw new JSONException("invalid asset json value");
        }
        title = assetJSON.getString(TITLE_KEY);
        if (assetJSON.isNull(DESCRIPTION_KEY)) {
            description = null;
        } else {
            description = assetJSON.optString(DESCRIPTION_KEY);
        }
        if (assetJSON.isNull(EXTRA_KEY)) {
            extra = null;
        } else {
            extra = assetJSON.optJSONObject(EXTRA_KEY);
        }
        if (assetJSON.isNull(KEY_KEY)) {
            key = null;
        } else {
            key = assetJSON.optString(KEY_KEY);
        }
        // Button values stay null when the "button" object is missing or is not an object.
        JSONObject button = assetJSON.optJSONObject("button");
        if (button != null) {
            if (button.isNull("label")) {
                buttonLabel = null;
            } else {
                buttonLabel = button.optString("label");
            }
            if (button.isNull("action")) {
                buttonAction = null;
            } else {
                buttonAction = button.optString("action");
            }
        }
        // Metadata values keep their defaults, null or 0, when "metaData" is missing.
        JSONObject metadata = assetJSON.optJSONObject("metaData");
        if (metadata != null) {
            if (metadata.isNull(CONTENT_TYPE_KEY)) {
                contentType = null;
            } else {
                contentType = metadata.optString(CONTENT_TYPE_KEY);
            }
            // optInt gives 0 when the length is missing or cannot be read as a number.
            contentLength = metadata.optInt(CONTENT_LENGTH_KEY);
            if (metadata.isNull(ORIGINAL_FILE_NAME_KEY)) {
                originalFileName = null;
            } else {
                originalFileName = metadata.optString(ORIGINAL_FILE_NAME_KEY);
            }
        }
    }

    public String getButtonAction() {
        return buttonAction;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    public int getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDescription() {
        return description;
    }

    public JSONObject getExtra() {
        return extra;
    }

    public String getKey() {
        return key;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns null when there is no key, when the key is empty, or when the joined string is not a
     * valid URL. For example, key "abc" gives the base URL followed by "/asset/file/abc".
     */
    public URL getUrl() {
        if (key != null && !key.isEmpty()) {
            try {
                return new URL(Notificare.shared().getPushApiBaseUrl() + "/asset/file/" + key);
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Writes the same nested shape the constructor reads. The "button" and "metaData" objects are
     * always present, even when empty, because putOpt only skips their null members.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(TITLE_KEY, getTitle());
        obj.put(DESCRIPTION_KEY, getDescription());
        obj.put(EXTRA_KEY, getExtra());
        obj.put(KEY_KEY, getKey());

        JSONObject button = new JSONObject();
        button.putOpt("label", getButtonLabel());
        button.putOpt("action", getButtonAction());
        obj.putOpt("button", button);

        JSONObject metaData = new JSONObject();
        // contentLength is an int, so it is always written, even as 0.
        metaData.putOpt(CONTENT_LENGTH_KEY, getContentLength());
        metaData.putOpt(CONTENT_TYPE_KEY, getContentType());
        metaData.putOpt(ORIGINAL_FILE_NAME_KEY, getOriginalFileName());
        obj.put("metaData", metaData);

        return obj;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(TITLE_KEY, getTitle());
        bundle.putString(DESCRIPTION_KEY, getDescription());
        // The extra object is parcelled as its JSON text and parsed again when read back; nothing
        // is written when it is null.
        if (getExtra() != null) {
            bundle.putString(EXTRA_KEY, getExtra().toString());
        }
        bundle.putString(KEY_KEY, getKey());
        bundle.putString(BUTTON_LABEL_KEY, getButtonLabel());
        bundle.putString(BUTTON_ACTION_KEY, getButtonAction());
        bundle.putString(CONTENT_TYPE_KEY, getContentType());
        bundle.putInt(CONTENT_LENGTH_KEY, getContentLength());
        bundle.putString(ORIGINAL_FILE_NAME_KEY, getOriginalFileName());
        dest.writeBundle(bundle);
    }

    /**
     * Reads the flat Bundle written by writeToParcel and restores each field under the same key.
     */
    public NotificareAsset(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareAsset.class.getClassLoader());
        title = bundle.getString(TITLE_KEY);
        description = bundle.getString(DESCRIPTION_KEY);
        String extraStr = bundle.getString(EXTRA_KEY);
        if (extraStr != null) {
            try {
                extra = new JSONObject(extraStr);
            } catch (JSONException e) {
                // Unparseable extra text leaves extra null instead of failing the whole read.
                extra = null;
            }
        }
        key = bundle.getString(KEY_KEY);
        buttonLabel = bundle.getString(BUTTON_LABEL_KEY);
        buttonAction = bundle.getString(BUTTON_ACTION_KEY);
        contentType = bundle.getString(CONTENT_TYPE_KEY);
        contentLength = bundle.getInt(CONTENT_LENGTH_KEY);
        originalFileName = bundle.getString(ORIGINAL_FILE_NAME_KEY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
