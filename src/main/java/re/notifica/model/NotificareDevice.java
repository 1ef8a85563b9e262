/*
 * Holds one app installation's device record and moves it between three forms: JSON read by the
 * JSONObject constructor and written by toJSONObject, an Android Parcel carrying a single Bundle
 * keyed by the *_KEY constants, and the public fields with their getters and setters. Both readers
 * apply the same defaults (transport "GCM", language "en", allowedUI true, auth status "none",
 * bluetooth off) and the same rewrite of a "true"/"false" auth status, so either path gives the
 * same field values. Location fields use NaN to mean "no value"; both writers skip NaN entries and
 * both readers turn a missing entry back into NaN. lastActive travels as text through
 * ISODateFormatter in both forms.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.util.ISODateFormatter;

/**
 * A model object that holds the device information of this installation of your app
 * <p/>
 */
public class NotificareDevice implements Parcelable {

    /**
     * @exclude
     */
    public static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * @exclude
     */
    public String deviceId;

    /**
     * @exclude
     */
    public String userId;

    /**
     * @exclude
     */
    public String userName;

    /**
     * @exclude
     */
    public String osVersion;

    /**
     * @exclude
     */
    public String appVersion;

    /**
     * @exclude
     */
    public String sdkVersion;

    /**
     * @exclude
     */
    public String transport;

    /**
     * @exclude
     */
    public String deviceString;

    /**
     * @exclude
     */
    public double timeZoneOffset;

    /**
     * @exclude
     */
    public String language;

    /**
     * @exclude
     */
    public String region;

    /**
     * @exclude
     */
    public double latitude;

    /**
     * @exclude
     */
    public double longitude;

    /**
     * @exclude
     */
    public double accuracy;

    /**
     * @exclude
     */
    public double altitude;

    /**
     * @exclude
     */
    public double course;

    /**
     * @exclude
     */
    public double speed;

    /**
     * @exclude
     */
    public String country;

    /**
     * @exclude
     */
    public Date lastActive;

    /**
     * @exclude
     */
    public boolean allowedUI;

    /**
     * @exclude
     */
    public String locationServicesAuthStatus;

    /**
     * @exclude
     */
    public boolean bluetoothEnabled;

    /**
     * @exclude
     */
    public static String DEVICE_ID_KEY = "device_id";

    /**
     * @exclude
     */
    public static String USER_ID_KEY = "user_id";

    /**
     * @exclude
     */
    public static String USER_NAME_KEY = "user_name";

    /**
     * @exclude
     */
    public static String OS_VERSION_KEY = "os_version";

    /**
     * @exclude
     */
    public static String APP_VERSION_KEY = "app_version";

    /**
     * @exclude
     */
    public static String SDK_VERSION_KEY = "sdk_version";

    /**
     * @exclude
     */
    public static String TRANSPORT_KEY = "transport";

    /**
     * @exclude
     */
    public static String DEVICE_STRING_KEY = "device_string";

    /**
     * @exclude
     */
    public static String TIME_ZONE_OFFSET_KEY = "time_zone_offset";

    /**
     * @exclude
     */
    public static String LANGUAGE_KEY = "language";

    /**
     * @exclude
     */
    public static String REGION_KEY = "region";

    /**
     * @exclude
     */
    public static String LATITUDE_KEY = "latitude";

    /**
     * @exclude
     */
    public static String LONGITUDE_KEY = "longitude";

    /**
     * @exclude
     */
    public static String ACCURACY_KEY = "accuracy";

    /**
     * @exclude
     */
    public static String ALTITUDE_KEY = "altitude";

    /**
     * @exclude
     */
    public static String COURSE_KEY = "course";

    /**
     * @exclude
     */
    public static String SPEED_KEY = "speed";

    /**
     * @exclude
     */
    public static String COUNTRY_KEY = "country";

    /**
     * @exclude
     */
    public static String LAST_ACTIVE_KEY = "last_active";

    /**
     * @exclude
     */
    public static String ALLOWED_UI_KEY = "allowed_ui";

    /**
     * @exclude
     */
    public static String LOCATION_SERVICES_AUTH_STATUS_KEY = "location_services_auth_status";

    /**
     * @exclude
     */
    public static String BLUETOOTH_ENABLED_KEY = "bluetooth_enabled";

    /**
     * @exclude
     */
    public NotificareDevice(JSONObject json) throws JSONException {
        // required properties
        if (json.isNull("deviceID")
                || json.isNull("osVersion")
                || json.isNull("appVersion")
                || json.isNull("sdkVersion")
                || json.isNull("deviceString")) {
            // The five keys checked above are required: isNull is true both when a key is absent
            // and when it holds JSON null, so either case rejects the whole object before any
            // field is assigned.
            throw new JSONException("invalid device json value");
        }

        // getString cannot hit a missing key here because the check above has passed; the optional
        // userID below is assigned only when present and non-null, so otherwise the field stays
        // Java null.
        this.deviceId = json.getString("deviceID");
        if (!json.isNull("userID")) {
            // The isNull guard keeps an explicit JSON null out of the field, and the null fallback
            // only matters if the value cannot be read as text.
            this.userId = json.optString("userID", null);
        }
        if (!json.isNull("userName")) {
            this.userName = json.optString("userName", null);
        }
        this.osVersion = json.getString("osVersion");
        this.appVersion = json.getString("appVersion");
        this.sdkVersion = json.getString("sdkVersion");
        // A missing transport falls back to "GCM", the same default the Parcel constructor uses.
        this.transport = json.optString("transport", "GCM");
        this.deviceString = json.getString("deviceString");
        // A missing offset falls back to 0.0, so unlike the location fields this one never starts
        // out as NaN from JSON.
        this.timeZoneOffset = json.optDouble("timeZoneOffset", 0.0);
        // A missing language falls back to "en", matching the Parcel constructor.
        this.language = json.optString("language", "en");
        if (!json.isNull("region")) {
            this.region = json.optString("region", null);
        }
        // optDouble without a fallback yields NaN when the key is missing or not numeric; NaN is
        // the "no location" marker that toJSONObject and writeToParcel test before writing.
        // Example: JSON with no "latitude" gives latitude NaN, and the JSON this object later
        // writes has no latitude key.
        this.latitude = json.optDouble("latitude");
        this.longitude = json.optDouble("longitude");
        this.accuracy = json.optDouble("accuracy");
        this.altitude = json.optDouble("altitude");
        this.course = json.optDouble("course");
        this.speed = json.optDouble("speed");
        if (!json.isNull("country")) {
            this.country = json.optString("country", null);
        }
        // A date that fails to parse does not reject the device: the ParseException is caught and
        // lastActive stays null, which also makes both writers leave the last-active key out.
        try {
            this.lastActive = ISODateFormatter.parse(json.optString("lastActive"));
        } catch (ParseException e) {
            lastActive = null;
        }
        // allowedUI defaults to true when absent, the same default the Parcel constructor uses.
        allowedUI = json.optBoolean("allowedUI", true);
        // The status is read as text, so a JSON boolean true or false arrives here as "true" or
        // "false"; the default "none" also means the equals calls below never see null.
        locationServicesAuthStatus = json.optString("locationServicesAuthStatus", "none");
        // Only the two boolean-like values are rewritten, and any other string is kept as is.
        // Example: {"locationServicesAuthStatus": true} gives "always", false gives "none", and
        // "when_in_use" stays "when_in_use".
        if (locationServicesAuthStatus.equals("true")) {
            locationServicesAuthStatus = "always";
        } else if (locationServicesAuthStatus.equals("false")) {
            locationServicesAuthStatus = "none";
        }
        // Bluetooth is taken as off unless the JSON says otherwise.
        bluetoothEnabled = json.optBoolean("bluetoothEnabled", false);
    }

    /**
     * The device's id.
     *
     * @return the device id.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The device's user id if a user has logged in.
     *
     * @return the user id.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The device's user name if a user has logged in.
     *
     * @return the user name.
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The device's OS version.
     *
     * @return the version.
     */
    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * The app's version.
     *
     * @return the version.
     */
    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * The Notificare SDK version.
     *
     * @return the version.
     */
    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * The transport mechanism.
     *
     * @return the transport mechanism.
     */
    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    /**
     * The opaque object representing any push notification token.
     *
     * @return the device token.
     */
    public String getDeviceString() {
        return deviceString;
    }

    public void setDeviceString(final String deviceString) {
        this.deviceString = deviceString;
    }

    /**
     * The device's time zone offset.
     *
     * @return the time zone offset.
     */
    public double getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(double timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    /**
     * The device's language.
     *
     * @return the language.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    /**
     * The device's region.
     *
     * @return the region.
     */
    public String getRegion() {
        return region;
    }

    /**
     * Both null and "" are stored as null, so toJSONObject leaves the region key out
     * (JSONObject.put with a null value removes the key) and the Parcel path stores a null string.
     */
    public void setRegion(String region) {
        if (region != null && !region.isEmpty()) {
            this.region = region;
        } else {
            this.region = null;
        }
    }

    /**
     * The device's stored latitude if location services has been initiated.
     *
     * @return the device latitude.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Passing Double.NaN marks the latitude as unknown, which makes both writers omit it; the
     * other location setters below follow the same rule.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * The device's stored longitude if location services has been initiated.
     *
     * @return the device longitude.
     */
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The device's location accuracy if location services has been initiated.
     *
     * @return the accuracy.
     */
    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * The device's altitude if location services has been initiated.
     *
     * @return the altitude.
     */
    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /**
     * The device's course if location services has been initiated.
     */
    public double getCourse() {
        return course;
    }

    public void setCourse(double course) {
        this.course = course;
    }

    /**
     * The device's speed if location services has been initiated.
     *
     * @return the speed.
     */
    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    /**
     * The device's stored country.
     *
     * @return the country.
     */
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The date when the device last became active.
     *
     * @return the date last active.
     */
    public Date getLastActive() {
        return lastActive;
    }

    /**
     * Setting null makes both toJSONObject and writeToParcel skip the last-active key.
     */
    public void setLastActive(Date lastActive) {
        this.lastActive = lastActive;
    }

    /**
     * The flag that defines whether the device can handle UI of rich push messages.
     *
     * @return the flag.
     */
    public boolean getAllowedUI() {
        return allowedUI;
    }

    public void setAllowedUI(boolean allowedUI) {
        this.allowedUI = allowedUI;
    }

    /**
     * The status of the location services authorization.
     *
     * @return the status of the location services authorization.
     */
    public String getLocationServicesAuthStatus() {
        return locationServicesAuthStatus;
    }

    public void setLocationServicesAuthStatus(String locationServicesAuthStatus) {
        this.locationServicesAuthStatus = locationServicesAuthStatus;
    }

    /**
     * Checks if device has bluetooth enabled
     *
     * @return true if device's bluetooth is turned on
     */
    public boolean getBluetoothEnabled() {
        return bluetoothEnabled;
    }

    public void setBluetoothEnabled(boolean bluetoothEnabled) {
        this.bluetoothEnabled = bluetoothEnabled;
    }

    /**
     * The JSON representation of the device, used when sending device information to Notificare.
     *
     * @return the JSON object.
     * @exclude
     */
    public JSONObject toJSONObject() throws JSONException {
        // Uses the same key names the JSONObject constructor reads, so the output can be parsed
        // back into an equal set of fields; string fields that are null, such as userID or
        // country, drop out because put with a null value removes the key.
        final JSONObject json = new JSONObject();
        json.put("deviceID", getDeviceId());
        json.put("userID", getUserId());
        json.put("userName", getUserName());
        json.put("osVersion", getOsVersion());
        json.put("appVersion", getAppVersion());
        json.put("sdkVersion", getSdkVersion());
        json.put("transport", getTransport());
        json.put("deviceString", getDeviceString());
        json.put("timeZoneOffset", getTimeZoneOffset());
        json.put("language", getLanguage());
        json.put("region", getRegion());
        // JSONObject.put with a double throws JSONException for NaN, so each unknown location
        // value is left out instead; on reading, optDouble turns the missing key back into NaN.
        if (!Double.isNaN(getLatitude())) {
            json.put("latitude", getLatitude());
        }
        if (!Double.isNaN(getLongitude())) {
            json.put("longitude", getLongitude());
        }
        if (!Double.isNaN(getAccuracy())) {
            json.put("accuracy", getAccuracy());
        }
        if (!Double.isNaN(getAltitude())) {
            json.put("altitude", getAltitude());
        }
        if (!Double.isNaN(getCourse())) {
            json.put("course", getCourse());
        }
        if (!Double.isNaN(getSpeed())) {
            json.put("speed", getSpeed());
        }
        json.put("country", getCountry());
        // The date is written as ISODateFormatter text, and only when it is set.
        if (getLastActive() != null) {
            json.put("lastActive", ISODateFormatter.format(getLastActive()));
        }
        // The two booleans and the auth status are always written.
        json.put("allowedUI", getAllowedUI());
        json.put("locationServicesAuthStatus", getLocationServicesAuthStatus());
        json.put("bluetoothEnabled", getBluetoothEnabled());

        return json;
    }

    /**
     * @return the string representation based on the NotificareDevice's device id.
     */
    @Override
    public String toString() {
        // Returns only the device id, which is null for an object whose id was never set.
        return this.getDeviceId();
    }

    /**
     * Parcelable's creator.
     */
    public static Creator<NotificareDevice> CREATOR = new Creator<NotificareDevice>() {

        /**
         * @exclude
         */
        @Override
        public NotificareDevice createFromParcel(Parcel parcel) {
            // Delegates to the Parcel constructor, which must read back exactly the Bundle that
            // writeToParcel wrote.
            return new NotificareDevice(parcel);
        }

        /**
         * @exclude
         */
        @Override
        public NotificareDevice[] newArray(int i) {
            // Returns an array of the requested size whose slots are all null.
            return new NotificareDevice[i];
        }
    };

    /**
     *
     * @exclude
     */
    @Override
    public int describeContents() {
        // Returns 0 because only a Bundle of strings, doubles and booleans is written, with no
        // file descriptors.
        return 0;
    }

    /**
     * Packs every field into one Bundle keyed by the *_KEY constants and writes it as the parcel's
     * only content, so the reading constructor depends on those keys, not on write order; the
     * flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_ID_KEY, getDeviceId());
        bundle.putString(USER_ID_KEY, getUserId());
        bundle.putString(USER_NAME_KEY, getUserName());
        bundle.putString(OS_VERSION_KEY, getOsVersion());
        bundle.putString(APP_VERSION_KEY, getAppVersion());
        bundle.putString(SDK_VERSION_KEY, getSdkVersion());
        bundle.putString(TRANSPORT_KEY, getTransport());
        bundle.putString(DEVICE_STRING_KEY, getDeviceString());
        bundle.putDouble(TIME_ZONE_OFFSET_KEY, getTimeZoneOffset());
        bundle.putString(LANGUAGE_KEY, getLanguage());
        bundle.putString(REGION_KEY, getRegion());
        // Unknown location values are left out rather than written, and the reader's NaN default
        // restores them. Example: latitude NaN and longitude 4.9 write only the longitude key and
        // read back as the same pair.
        if (!Double.isNaN(getLatitude())) {
            bundle.putDouble(LATITUDE_KEY, getLatitude());
        }
        if (!Double.isNaN(getLongitude())) {
            bundle.putDouble(LONGITUDE_KEY, getLongitude());
        }
        if (!Double.isNaN(getAccuracy())) {
            bundle.putDouble(ACCURACY_KEY, getAccuracy());
        }
        if (!Double.isNaN(getAltitude())) {
            bundle.putDouble(ALTITUDE_KEY, getAltitude());
        }
        if (!Double.isNaN(getCourse())) {
            bundle.putDouble(COURSE_KEY, getCourse());
        }
        if (!Double.isNaN(getSpeed())) {
            bundle.putDouble(SPEED_KEY, getSpeed());
        }
        bundle.putString(COUNTRY_KEY, getCountry());
        // lastActive is stored as formatted text rather than as a Date, and only when it is set.
        if (getLastActive() != null) {
            bundle.putString(LAST_ACTIVE_KEY, ISODateFormatter.format(getLastActive()));
        }
        bundle.putBoolean(ALLOWED_UI_KEY, getAllowedUI());
        bundle.putString(LOCATION_SERVICES_AUTH_STATUS_KEY, getLocationServicesAuthStatus());
        bundle.putBoolean(BLUETOOTH_ENABLED_KEY, getBluetoothEnabled());

        // The whole record travels as this single Bundle.
        parcel.writeBundle(bundle);
    }

    /**
     * Reads the single Bundle written by writeToParcel with this class's loader, then applies the
     * same defaults as the JSON constructor to any key that is missing.
     */
    public NotificareDevice(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareDevice.class.getClassLoader());
        deviceId = bundle.getString(DEVICE_ID_KEY);
        userId = bundle.getString(USER_ID_KEY);
        userName = bundle.getString(USER_NAME_KEY);
        osVersion = bundle.getString(OS_VERSION_KEY);
        appVersion = bundle.getString(APP_VERSION_KEY);
        sdkVersion = bundle.getString(SDK_VERSION_KEY);
        transport = bundle.getString(TRANSPORT_KEY, "GCM");
        deviceString = bundle.getString(DEVICE_STRING_KEY);
        // getDouble without a default gives 0.0 for a missing key, matching the JSON constructor's
        // fallback for the offset.
        timeZoneOffset = bundle.getDouble(TIME_ZONE_OFFSET_KEY);
        language = bundle.getString(LANGUAGE_KEY, "en");
        region = bundle.getString(REGION_KEY);
        // The NaN default restores the location values that writeToParcel skipped because they
        // were NaN.
        latitude = bundle.getDouble(LATITUDE_KEY, Double.NaN);
        longitude = bundle.getDouble(LONGITUDE_KEY, Double.NaN);
        accuracy = bundle.getDouble(ACCURACY_KEY, Double.NaN);
        altitude = bundle.getDouble(ALTITUDE_KEY, Double.NaN);
        course = bundle.getDouble(COURSE_KEY, Double.NaN);
        speed = bundle.getDouble(SPEED_KEY, Double.NaN);
        country = bundle.getString(COUNTRY_KEY);
        try {
            // As in the JSON constructor, a date that fails to parse leaves lastActive null
            // instead of failing the whole read.
            lastActive = ISODateFormatter.parse(bundle.getString(LAST_ACTIVE_KEY));
        } catch (ParseException e) {
            lastActive = null;
        }
        // allowedUI defaults to true when absent, as in the JSON constructor.
        allowedUI = bundle.getBoolean(ALLOWED_UI_KEY, true);
        // Bundle.getString returns the default for a missing key or a stored null, so a status
        // that was null when written comes back as "none" and the equals calls below are never
        // given null.
        locationServicesAuthStatus = bundle.getString(LOCATION_SERVICES_AUTH_STATUS_KEY, "none");
        // The same "true"/"false" rewrite as the JSON constructor keeps both read paths in
        // agreement.
        if (locationServicesAuthStatus.equals("true")) {
            locationServicesAuthStatus = "always";
        } else if (locationServicesAuthStatus.equals("false")) {
            locationServicesAuthStatus = "none";
        }
        bluetoothEnabled = bundle.getBoolean(BLUETOOTH_ENABLED_KEY, false);
    }

}
