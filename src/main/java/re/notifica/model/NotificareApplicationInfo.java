/*
 * Describes an application's configuration: id, name, region and inbox settings, enabled services,
 * action categories and user data fields. It is built from a JSON object, written back to JSON
 * with toJSONObject, and moved between Android components as a Parcelable. The JSON form and the
 * parcel Bundle use different key names, such as "_id" against "id" and "actionCategories" against
 * "action_categories", so each reader only accepts its own writer's output. Categories and fields
 * are held in maps keyed by name, and these maps are rebuilt on every read.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.util.Log;

public class NotificareApplicationInfo implements Parcelable {

    /**
     * Log tag used when parcelled action categories fail to parse.
     */
    public static final String TAG = "NotificareAppInfo";

    /**
     * Bundle keys used only by writeToParcel and the Parcel constructor.
     */
    public static final String ID_KEY = "id";
    public static final String NAME_KEY = "name";
    public static final String REGION_CONFIG_KEY = "region_config";
    public static final String INBOX_CONFIG_KEY = "inbox_config";
    public static final String SERVICES_KEY = "services";
    public static final String ACTION_CATEGORIES_KEY = "action_categories";
    public static final String USER_DATA_FIELDS_KEY = "userDataFields";
    /**
     * Service names that can be passed to hasServiceEnabled.
     */
    public static final String SERVICE_KEY_GCM = "gcm";
    public static final String SERVICE_KEY_INBOX = "inbox";
    public static final String SERVICE_KEY_STORAGE = "storage";
    public static final String SERVICE_KEY_LOCATION_SERVICES = "locationServices";
    public static final String SERVICE_KEY_APNS = "apns";
    public static final String SERVICE_KEY_OAUTH2 = "oauth2";
    public static final String SERVICE_KEY_WEBSOCKETS = "websockets";
    public static final String SERVICE_KEY_PASSBOOK = "passbook";
    public static final String SERVICE_KEY_IN_APP_PURCHASE = "inAppPurchase";
    public static final String SERVICE_KEY_RICH_PUSH = "richPush";
    public static Creator<NotificareApplicationInfo> CREATOR = new Creator<NotificareApplicationInfo>() {
        public NotificareApplicationInfo createFromParcel(Parcel source) {
            return new NotificareApplicationInfo(source);
        }

        public NotificareApplicationInfo[] newArray(int size) {
            return new NotificareApplicationInfo[size];
        }
    };

    /**
     * Each category's raw JSON object, keyed by the category's "name".
     */
    public Map<String, JSONObject> actionCategories;
    public String id;
    public NotificareInboxConfig inboxConfig;
    public String name;
    public NotificareRegionConfig regionConfig;
    public Map<String, Boolean> services;
    public Map<String, NotificareUserDataField> userDataFields;

    /**
     * Requires "_id". A missing name becomes the empty string through optString. Region and inbox
     * configs are null when absent, while services, categories and fields always end up as
     * non-null maps, possibly empty.
     */
    public NotificareApplicationInfo(JSONObject json) throws JSONException {
        id = json.getString("_id");
        name = json.optString("name");

        JSONObject regionConfigObject = json.optJSONObject("regionConfig");
        if (regionConfigObject != null) {
            regionConfig = new NotificareRegionConfig(regionConfigObject);
        } else {
            regionConfig = null;
        }

        JSONObject inboxConfigObject = json.optJSONObject("inboxConfig");
        if (inboxConfigObject != null) {
            inboxConfig = new NotificareInboxConfig(inboxConfigObject);
        } else {
            inboxConfig = null;
        }

        JSONObject servicesObject = json.optJSONObject("services");
        services = new HashMap<>();
        if (servicesObject != null) {
            String key;
            Iterator<String> keyIterator = servicesObject.keys();
            while (keyIterator.hasNext()) {
                key = keyIterator.next();
                // getBoolean throws JSONException when a service value is not a boolean, which
                // aborts the whole construction.
                services.put(key, servicesObject.getBoolean(key));
            }
        }

        actionCategories = new HashMap<>();
        JSONArray actionCategoriesArray = json.optJSONArray("actionCategories");
        if (actionCategoriesArray != null) {
            for (int i = 0; i < actionCategoriesArray.length(); i++) {
                JSONObject category = actionCategoriesArray.getJSONObject(i);
                // Categories with the same name overwrite each other, so the last one in the array
                // is kept; a category without "name" throws.
                actionCategories.put(category.getString("name"), category);
            }
        }

        userDataFields = new HashMap<>();
        JSONArray userDataFieldsArray = json.optJSONArray("userDataFields");
        if (userDataFieldsArray != null) {
            for (int i = 0; i < userDataFieldsArray.length(); i++) {
                NotificareUserDataField field = new NotificareUserDataField(userDataFieldsArray.getJSONObject(i));
                // Fields are keyed by their own key, and a later duplicate replaces an earlier
                // one.
                userDataFields.put(field.getKey(), field);
            }
        }
    }

    public Map<String, JSONObject> getActionCategories() {
        return actionCategories;
    }

    public String getId() {
        return id;
    }

    public NotificareInboxConfig getInboxConfig() {
        return inboxConfig;
    }

    public String getName() {
        return name;
    }

    public NotificareRegionConfig getRegionConfig() {
        return regionConfig;
    }

    public Map<String, Boolean> getServices() {
        return services;
    }

    public Map<String, NotificareUserDataField> getUserDataFields() {
        return userDataFields;
    }

    /**
     * True only when the map exists, contains the key, and maps it to true; a missing service
     * counts as disabled.
     */
    public Boolean hasServiceEnabled(String key) {
        return services != null && services.containsKey(key) && services.get(key).booleanValue();
    }

    /**
     * Rebuilds the same JSON shape that the constructor reads. The categories and fields arrays
     * are filled from HashMap values, so their order can differ from the original input.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", getId());
        json.put("name", getName());
        json.put("regionConfig", getRegionConfig().toJSONObject());
        json.put("inboxConfig", getInboxConfig().toJSONObject());
        json.put("services", new JSONObject(getServices()));

        JSONArray categories = new JSONArray();
        for (JSONObject category : getActionCategories().values()) {
            categories.put(category);
        }
        json.put("actionCategories", categories);

        JSONArray fields = new JSONArray();
        for (NotificareUserDataField field : getUserDataFields().values()) {
            fields.put(field.toJSONObject());
        }
        json.put("userDataFields", fields);

        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(ID_KEY, getId());
        bundle.putString(NAME_KEY, getName());
        bundle.putParcelable(REGION_CONFIG_KEY, getRegionConfig());
        bundle.putParcelable(INBOX_CONFIG_KEY, getInboxConfig());
        // Services go into a nested Bundle with one boolean per service name.
        Bundle servicesBundle = new Bundle();
        for (String key : getServices().keySet()) {
            servicesBundle.putBoolean(key, getServices().get(key));
        }
        bundle.putBundle(SERVICES_KEY, servicesBundle);
        Bundle categoriesBundle = new Bundle();
        try {
            for (JSONObject category : getActionCategories().values()) {
                // Each category is stored as its JSON text under its name, so the reader can parse
                // it back into a JSONObject.
                categoriesBundle.putString(category.getString(NAME_KEY), category.toString());
            }
        } catch (JSONException e) {
            // If any category lacks a name, the whole categories Bundle is dropped, and the reader
            // then ends up with an empty category map.
            categoriesBundle = null;
        }
        bundle.putBundle(ACTION_CATEGORIES_KEY, categoriesBundle);
        // Copies the map values into an ArrayList because the Bundle only accepts an ArrayList of
        // Parcelables.
        ArrayList<NotificareUserDataField> fields = new ArrayList<>();
        for (NotificareUserDataField field : getUserDataFields().values()) {
            fields.add(field);
        }
        bundle.putParcelableArrayList(USER_DATA_FIELDS_KEY, fields);
        dest.writeBundle(bundle);
    }

    /**
     * Mirrors writeToParcel key for key; nested Bundles and lists that are absent leave the
     * matching maps empty rather than null.
     */
    public NotificareApplicationInfo(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareApplicationInfo.class.getClassLoader());
        id = bundle.getString(ID_KEY);
        name = bundle.getString(NAME_KEY);
        regionConfig = bundle.getParcelable(REGION_CONFIG_KEY);
        inboxConfig = bundle.getParcelable(INBOX_CONFIG_KEY);
        services = new HashMap<>();
        Bundle servicesBundle = bundle.getBundle(SERVICES_KEY);
        if (servicesBundle != null) {
            for (String key : servicesBundle.keySet()) {
                services.put(key, Boolean.valueOf(servicesBundle.getBoolean(key)));
            }
        }
        actionCategories = new HashMap<>();
        Bundle categoriesBundle = bundle.getBundle(ACTION_CATEGORIES_KEY);
        if (categoriesBundle != null) {
            try {
                // A parse failure stops the loop, so categories read before the bad one stay in
                // the map and later ones are lost.
                for (String key : categoriesBundle.keySet()) {
                    actionCategories.put(key, new JSONObject(categoriesBundle.getString(key)));
                }
            } catch (JSONException e) {
                Log.e(TAG, "unable to parse actionCategories from parcel: " + e.getMessage(), e);
            }
        }
        userDataFields = new HashMap<>();
        ArrayList<NotificareUserDataField> fields = bundle.getParcelableArrayList(USER_DATA_FIELDS_KEY);
        if (fields != null) {
            for (NotificareUserDataField field : fields) {
                userDataFields.put(field.getKey(), field);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
