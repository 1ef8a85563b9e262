/*
 * Holds the library's settings and runtime state in one eagerly created instance that every caller
 * reaches through shared(). The app fills the public fields through the setters, then calls
 * launch. launch needs pushApiBaseUrl to be set already, because it fetches the application info
 * straight away. launch also stores the device id in SharedPreferences and creates the passbook
 * manager. The fetch is asynchronous: Request delivers its result on the main thread, where the
 * callback writes applicationInfo, and Request reads the key and secret back through shared() when
 * it authenticates. The preference, location and name helpers all dereference applicationContext,
 * so they need launch to have run first.
 */
package re.notifica;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.api.Callback;
import re.notifica.api.Request;
import re.notifica.api.Response;
import re.notifica.model.NotificareApplicationInfo;
import re.notifica.model.NotificareBeacon;
import re.notifica.ui.PassbookActivity;
import re.notifica.util.Log;

/**
 * The library's process-wide instance. The app gives the settings through the setters, then calls
 * launch once with a Context.
 */
public class Notificare {

    public static final String TAG = "Notificare";
    public static final String PREFERENCES_NAME = "re.notifica.preferences";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_PASSES_LAST_UPDATED = "passesLastUpdated";

    /**
     * Created during class initialisation, which the JVM runs once, so every shared() call returns
     * this same object without locking.
     */
    private static final Notificare INSTANCE = new Notificare();

    /**
     * Null until launch sets it. getPreferences, getLastKnownLocation and getApplicationName
     * dereference it, so they throw before launch.
     */
    public Context applicationContext;
    public String deviceId;
    public NotificarePassbookManager passbookManager;
    public NotificareApplicationInfo applicationInfo;

    public String pushApiBaseUrl;
    public String webPassBaseUrl;
    /**
     * Request.execute joins this and applicationSecret as "key:secret" for the basic Authorization
     * header whenever a request is built with authenticate set.
     */
    public String applicationKey;
    public String applicationSecret;
    public boolean passbookLegacyMode = false;
    public Class<? extends BroadcastReceiver> intentReceiver;
    /**
     * Default activity class, kept unless the app calls setPassbookActivity.
     */
    public Class<? extends Activity> passbookActivity = PassbookActivity.class;
    public String relevanceText = "";
    public int passbookRelevanceHours = 2;
    public double passbookSmallRadius = 100;
    public double passbookLargeRadius = 1000;
    public String localizedActionLabelPrefix = null;
    public NotificareServiceManager serviceManager;
    public NotificareBeaconClient beaconClient;

    public static Notificare shared() {
        return INSTANCE;
    }

    /**
     * Keeps the application context, makes the device id on first use, creates the passbook
     * manager (which loads the wallet) and fetches the application info. A failed fetch is only
     * logged and leaves the application info null.
     */
    public void launch(Context context) {
        // Keeps the application context rather than the one passed in, so this process-wide
        // instance never holds on to an Activity.
        applicationContext = context.getApplicationContext();
        SharedPreferences preferences = getPreferences();
        deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            // Only the first launch on a fresh install has no stored id. apply writes
            // asynchronously, but the preferences object returns the new value at once, so later
            // launches reuse this id.
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        // Built before the fetch starts, so the passbook manager exists even when fetching the
        // application info fails.
        passbookManager = new NotificarePassbookManager(applicationContext);
        fetchApplicationInfo();
    }

    private void fetchApplicationInfo() {
        try {
            // With pushApiBaseUrl still null the string becomes "null/application/info", which has
            // no protocol. new URL then throws MalformedURLException, and the catch below only
            // logs it. authenticate is true, so the key and secret are sent.
            new Request(new URL(pushApiBaseUrl + "/application/info"), "GET", true, null, new Callback() {
                @Override
                public void onStart() {
                    Log.d(TAG, "Request started: fetchApplicationInfo");
                }

                @Override
                public void onCompleted(Response response) {
                    // On an error status or a failed connection, applicationInfo keeps whatever it
                    // held before, which is null on the first launch.
                    if (response.getError() != null) {
                        Log.e(TAG, "error fetching application info: " + response.getError().getMessage());
                        return;
                    }
                    try {
                        // The body must be a JSON object with an "application" object inside it.
                        // If that key is missing, a JSONException is thrown and only logged.
                        applicationInfo = new NotificareApplicationInfo(new JSONObject(response.getResponseString()).getJSONObject("application"));
                    } catch (JSONException e) {
                        Log.e(TAG, "error parsing application info", e);
                    }
                }
            }).call();
        } catch (MalformedURLException e) {
            Log.e(TAG, "error fetching application info", e);
        }
    }

    private SharedPreferences getPreferences() {
        // MODE_PRIVATE file shared by the device id and the passes timestamp, so both keys live in
        // the same store.
        return applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String loadPassesLastUpdated() {
        // Null until storePassesLastUpdated has run. The value is kept as the string it was given,
        // with no parsing.
        return getPreferences().getString(KEY_PASSES_LAST_UPDATED, null);
    }

    public void storePassesLastUpdated(String lastUpdated) {
        getPreferences().edit().putString(KEY_PASSES_LAST_UPDATED, lastUpdated).apply();
    }

    /**
     * The serial at the end of a pass URL from the push API, or null when the Intent carries none.
     */
    public String parsePassbookIntent(Intent intent) {
        String data = intent.getDataString();
        // A null data string short-circuits the check, so getData is only read once the data has
        // matched the passbook URL pattern.
        if (data != null && data.matches(NotificarePassbookManager.getNotificarePassbookUrlRegex())) {
            // Takes the path's final segment. For example, a path ending in /abc gives "abc".
            return intent.getData().getLastPathSegment();
        }
        return null;
    }

    /**
     * The most recent last known location over the enabled providers. Null when there is none or
     * the app lacks location permission.
     */
    public Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // getProviders(true) lists only the enabled providers, so a disabled provider's old
            // fix is never considered.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the newest fix. With a gps fix at time 1000 and a network fix at 2000, the
                // network fix wins. On equal times the strict > keeps the fix from the earlier
                // provider.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // A SecurityException part way through the loop discards any fix already found, so the
            // result is null rather than partial.
            return null;
        }
        return best;
    }

    /**
     * The name from the application info once it has arrived, else the app's label.
     */
    public String getApplicationName() {
        if (applicationInfo != null) {
            return applicationInfo.getName();
        }
        // Falls back to the label from the app's manifest, which is used until the fetch succeeds
        // and after any failed fetch.
        return applicationContext.getApplicationInfo().loadLabel(applicationContext.getPackageManager()).toString();
    }

    /**
     * Null without a beacon client.
     */
    public Set<NotificareBeacon> getEnteredBeacons() {
        return beaconClient != null ? beaconClient.getEnteredBeacons() : null;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public NotificarePassbookManager getPassbookManager() {
        return passbookManager;
    }

    public NotificareApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public String getPushApiBaseUrl() {
        return pushApiBaseUrl;
    }

    public void setPushApiBaseUrl(String pushApiBaseUrl) {
        this.pushApiBaseUrl = pushApiBaseUrl;
    }

    public String getWebPassBaseUrl() {
        return webPassBaseUrl;
    }

    public void setWebPassBaseUrl(String webPassBaseUrl) {
        this.webPassBaseUrl = webPassBaseUrl;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public String getApplicationSecret() {
        return applicationSecret;
    }

    public void setApplicationSecret(String applicationSecret) {
        this.applicationSecret = applicationSecret;
    }

    public boolean getPassbookLegacyMode() {
        return passbookLegacyMode;
    }

    public void setPassbookLegacyMode(boolean passbookLegacyMode) {
        this.passbookLegacyMode = passbookLegacyMode;
    }

    public Class<? extends BroadcastReceiver> getIntentReceiver() {
        return intentReceiver;
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> intentReceiver) {
        this.intentReceiver = intentReceiver;
    }

    public Class<? extends Activity> getPassbookActivity() {
        return passbookActivity;
    }

    public void setPassbookActivity(Class<? extends Activity> passbookActivity) {
        this.passbookActivity = passbookActivity;
    }

    public String getRelevanceText() {
        return relevanceText;
    }

    public void setRelevanceText(String relevanceText) {
        this.relevanceText = relevanceText;
    }

    public int getPassbookRelevanceHours() {
        return passbookRelevanceHours;
    }

    public void setPassbookRelevanceHours(int passbookRelevanceHours) {
        this.passbookRelevanceHours = passbookRelevanceHours;
    }

    public double getPassbookSmallRadius() {
        return passbookSmallRadius;
    }

    public void setPassbookSmallRadius(double passbookSmallRadius) {
        this.passbookSmallRadius = passbookSmallRadius;
    }

    public double getPassbookLargeRadius() {
        return passbookLargeRadius;
    }

    public void setPassbookLargeRadius(double passbookLargeRadius) {
        this.passbookLargeRadius = passbookLargeRadius;
    }

    public String getLocalizedActionLabelPrefix() {
        return localizedActionLabelPrefix;
    }

    public void setLocalizedActionLabelPrefix(String localizedActionLabelPrefix) {
        this.localizedActionLabelPrefix = localizedActionLabelPrefix;
    }

    public NotificareServiceManager getServiceManager() {
        return serviceManager;
    }

    public void setServiceManager(NotificareServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public NotificareBeaconClient getBeaconClient() {
        return beaconClient;
    }

    public void setBeaconClient(NotificareBeaconClient beaconClient) {
        this.beaconClient = beaconClient;
    }
}
