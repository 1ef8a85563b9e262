/*
 * Keeps the device's wallet of passes in memory and in the local database, and decides when each
 * pass is relevant to the user. Construction starts an asynchronous load of stored passes, and
 * some of them may need their template fetched from the API first; once every load counter reaches
 * zero, onReady drops expired passes, evaluates relevance and asks the server which serials
 * changed since the stored timestamp. Add, update and remove each write the database first, then
 * register or unregister with the server, and only then change the shared sets and post the passes
 * set to observers. Relevance is judged from the relevant-date window, entered beacons and the
 * last known location, is reported through start and end broadcasts, and the next check is
 * scheduled as one unique WorkManager job.
 */
package re.notifica;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.api.Callback;
import re.notifica.api.Request;
import re.notifica.api.Response;
import re.notifica.database.NotificareDatabase;
import re.notifica.database.dao.PassDao;
import re.notifica.database.entity.PassEntity;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareContent;
import re.notifica.model.NotificareNotification;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookBeacon;
import re.notifica.passbook.PassbookField;
import re.notifica.passbook.PassbookLocation;
import re.notifica.passbook.PassbookUtils;
import re.notifica.util.Log;
import re.notifica.worker.TaskWorker;

public class NotificarePassbookManager {
    public static final String TAG = "NotificarePassManager";
    public static final long TASK_EXECUTION_WINDOW_LENGTH = 60;
    /**
     * Database singleton; its passDao backs every background task in this class.
     */
    public NotificareDatabase notificareDb;
    /**
     * Every pass in the wallet, expired ones included; addPass and refreshPass use contains on
     * this set to choose between insert and update.
     */
    public Set<Passbook> passes;
    /**
     * Each postValue hands over the passes set itself, not a copy, so observers hold the same live
     * set this class keeps changing.
     */
    public MutableLiveData<Set<Passbook>> observablePasses;
    /**
     * Subset of passes that were not expired when last checked; the relevance loops look only at
     * these, and a pass found expired there is removed.
     */
    public Set<Passbook> activePasses;
    /**
     * Lookup by serial number, used by getPass, isInWallet and open, and by updatePass to find the
     * previous version of a pass.
     */
    public Map<String, Passbook> passesBySerial;
    /**
     * Passes for which a relevance-started broadcast was sent and not yet ended.
     */
    public Set<Passbook> relevantPasses;
    /**
     * Text sent with the last started broadcast for each relevant pass; startPassRelevance
     * compares against it to avoid sending the same start twice.
     */
    public Map<Passbook, String> relevantTexts;
    /**
     * Server timestamp from the last serials response, kept across launches through the shared
     * instance; it is left out of the query while null.
     */
    public String passesLastUpdated;
    /**
     * Earliest date a relevance job is pending for; null means a new date is always enqueued.
     */
    public Date scheduledRelevanceDate;
    /**
     * Stored entities not yet fully processed by load; onReady waits for zero.
     */
    public int loadingPasses = 0;
    /**
     * Template requests still running during load; onReady also waits for this to reach zero.
     */
    public int loadingPassbooks = 0;
    public WorkManager workManager;
    /**
     * Set once by onReady so its start-up work runs at most once.
     */
    public Boolean ready = false;

    /**
     * The sets are empty when the constructor returns; they fill in as load completes in the
     * background, and onReady runs after that.
     */
    public NotificarePassbookManager(Context context) {
        notificareDb = NotificareDatabase.getInstance(context);
        passes = new HashSet<>();
        observablePasses = new MutableLiveData<>();
        activePasses = new HashSet<>();
        passesBySerial = new HashMap<>();
        relevantPasses = new HashSet<>();
        relevantTexts = new HashMap<>();
        passesLastUpdated = Notificare.shared().loadPassesLastUpdated();
        workManager = WorkManager.getInstance(context);

        // Load must come last, since its callbacks write into the collections created above.
        load();
    }

    /**
     * Only passes already in the wallet are updated, because refreshPass ignores a fetched pass
     * that the passes set does not contain.
     */
    public void refresh() {
        Log.i(TAG, "refreshing passes");
        fetchUpdatedSerials(new NotificareCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> serials) {
                // Each serial gets its own fetch and update; the order in which they finish is not
                // fixed.
                for (String serial : serials) {
                    refreshPass(serial);
                }
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "error refreshing passes: " + error.getMessage());
            }
        });
    }

    /**
     * Only local state is cleared; no server unregistration is made here.
     */
    public void clearPassesLocal() {
        // Relevance is ended while the set still holds the passes, so an ended broadcast goes out
        // for each one and the relevance maps are emptied.
        for (Passbook pass : passes) {
            endPassRelevance(pass);
        }
        passes.clear();
        // Observers receive the now empty set.
        observablePasses.postValue(passes);
        activePasses.clear();
        passesBySerial.clear();
        // Rows are deleted in the background with no callback.
        deleteAll();
    }

    /**
     * Load callbacks may call this several times once their counter reaches zero or less, so the
     * ready flag lets only the first complete call do the work.
     */
    public void onReady() {
        if (!ready && loadingPasses == 0 && loadingPassbooks == 0) {
            ready = true;
            observablePasses.postValue(passes);

            // Expired passes leave activePasses first, so the relevance pass that follows skips
            // them.
            clearExpiredPasses();
            updateRelevantPasses();
            // The server sync starts only after local relevance has been worked out from stored
            // data.
            refresh();
        }
    }

    /**
     * Entry point for the scheduled relevance task.
     */
    public void handleScheduledRelevanceUpdate() {
        // Clearing the pending date first lets the following evaluation enqueue any later
        // boundary; otherwise the earlier-than check in scheduleRelevanceUpdate would block it.
        scheduledRelevanceDate = null;
        updateRelevantPasses();
    }

    /**
     * Entities read in the background are handled in onPostExecute on the main thread. Entities
     * with a stored type go straight into memory, while untyped ones wait for their template from
     * the API and are then saved with the type.
     */
    private void load() {
        new LoadAsyncTask(notificareDb.passDao()) {
            @Override
            public void onPostExecute(List<PassEntity> result) {
                if (result != null) {
                    // Each entity decrements this counter exactly once: at once for a typed entity
                    // or an unreadable one, or in the template callback for an untyped entity.
                    // An empty result is ready at once; a null result never reaches onReady.
                    loadingPasses = result.size();
                    if (loadingPasses == 0) {
                        onReady();
                    }
                    for (PassEntity passEntity : result) {
                        // Conversion can yield null; such an entity is only counted down and
                        // leaves no trace in memory.
                        final Passbook pass = passEntity.toPassbook();
                        if (pass != null) {
                            if (passEntity.getType() != null && !passEntity.getType().isEmpty()) {
                                // The stored type string is applied as is.
                                pass.setPassbookType(passEntity.getType());

                                Log.v(TAG, String.format("Loaded pass from DB with serial number %s and last updated %s", pass.getSerialNumber(), pass.getLastUpdated()));

                                passes.add(pass);
                                // Expiry is judged at load time; a pass can still expire later and
                                // is then dropped by clearExpiredPasses or the relevance checks.
                                if (!PassbookUtils.isExpiredPass(pass)) {
                                    activePasses.add(pass);
                                }
                                passesBySerial.put(pass.getSerialNumber(), pass);
                                loadingPasses--;
                                if (loadingPasses <= 0) {
                                    onReady();
                                }
                            } else {
                                // Counted before the request starts, so onReady cannot slip
                                // through while a template is still on its way.
                                loadingPassbooks++;

                                Log.v(TAG, String.format("Pass %s has no pass type. Loading from API.", pass.getSerialNumber()));

                                fetchPassbookTemplate(pass.getPassbook(), new NotificareCallback<JSONObject>() {
                                    @Override
                                    public void onSuccess(JSONObject templateJSON) {
                                        try {
                                            // The template response must hold a passbook object
                                            // with a passStyle string, or a JSONException ends up
                                            // in the catch block.
                                            String passStyle = templateJSON.getJSONObject("passbook").getString("passStyle");
                                            // Here the style string goes to setPassbookType as it
                                            // is, while fetchPassbook converts it with
                                            // toPassbookType first.
                                            pass.setPassbookType(passStyle);
                                            // Saving the type means the next load takes the typed
                                            // path and makes no request.
                                            update(pass);

                                            Log.v(TAG, String.format("Loaded pass from DB with serial number %s", pass.getSerialNumber()));

                                            passes.add(pass);
                                            if (!PassbookUtils.isExpiredPass(pass)) {
                                                activePasses.add(pass);
                                            }
                                            passesBySerial.put(pass.getSerialNumber(), pass);
                                        } catch (JSONException e) {
                                            Log.e(TAG, "JSON parse error", e);
                                        } finally {
                                            // The finally block lowers both counters once, whether
                                            // parsing worked or not, so start-up still reaches
                                            // onReady.
                                            loadingPassbooks--;
                                            loadingPasses--;
                                            if (loadingPasses <= 0) {
                                                onReady();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(NotificareError error) {
                                        Log.e(TAG, "Error fetching pass template", error);

                                        // A failed request is counted down the same way; the pass
                                        // is simply missing from memory until the next load.
                                        loadingPassbooks--;
                                        loadingPasses--;
                                        if (loadingPasses <= 0) {
                                            onReady();
                                        }
                                    }
                                });
                            }
                        } else {
                            loadingPasses--;
                            if (loadingPasses <= 0) {
                                onReady();
                            }
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Membership is checked by serial number, not by set equality; a null pass gives false.
     */
    public boolean isInWallet(Passbook book) {
        return (book != null && getPass(book.getSerialNumber()) != null);
    }

    /**
     * A pass the set already contains is passed to updatePass. A new one is inserted, then
     * registered with the server, and memory and observers change only after both succeed. Every
     * failure reaches the callback as the same generic error, and the underlying error is dropped.
     */
    public void addPass(final Passbook pass, final NotificareCallback<Boolean> callback) {
        if (passes.contains(pass)) {
            updatePass(pass, callback);
        } else {
            Log.d(TAG, "adding new passbook " + pass.getSerialNumber());
            insert(pass, new NotificareCallback<Long>() {

                @Override
                public void onSuccess(Long passId) {
                    // The DAO's -1 result is treated as a failed insert.
                    if (passId != -1) {
                        registerPassbook(pass, new NotificareCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean registered) {
                                passes.add(pass);

                                observablePasses.postValue(passes);

                                passesBySerial.put(pass.getSerialNumber(), pass);
                                // An expired pass is still stored and listed, but it is never
                                // tracked for relevance.
                                if (!PassbookUtils.isExpiredPass(pass)) {
                                    activePasses.add(pass);
                                    // Relevance is worked out at once, which may broadcast and
                                    // schedule the next check.
                                    updateRelevantPass(pass);
                                }

                                callback.onSuccess(true);
                            }

                            @Override
                            public void onError(NotificareError error) {
                                callback.onError(new NotificareError("Error saving passbook."));
                            }
                        });
                    } else {
                        callback.onError(new NotificareError("Error saving passbook."));
                    }
                }

                @Override
                public void onError(NotificareError error) {
                    callback.onError(new NotificareError("Error saving passbook."));
                }
            });
        }
    }

    /**
     * The stored copy is replaced only when the incoming pass's date is strictly later. For
     * example, a stored date of 10:00 against an incoming 10:00 changes nothing, yet the callback
     * still gets true.
     */
    private void updatePass(final Passbook pass, final NotificareCallback<Boolean> callback) {
        // addPass checks the same condition before calling here, so the two methods cannot call
        // each other back and forth.
        if (!passes.contains(pass)) {
            addPass(pass, callback);
        } else {
            // The previous version is taken from the serial map so that field changes can be
            // compared after the update.
            final Passbook currentPass = getPass(pass.getSerialNumber());
            if (currentPass.getDate().before(pass.getDate())) {
                Log.d(TAG, "updating passbook " + pass.getSerialNumber());

                // The local time is stamped before the row is written, so the stored row carries
                // it.
                pass.setLastUpdated(new Date());
                update(pass, new NotificareCallback<Integer>() {

                    @Override
                    public void onSuccess(Integer result) {
                        // Zero updated rows counts as a failure, and the server is not contacted.
                        if (result != 0) {
                            registerPassbook(pass, new NotificareCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean registered) {
                                    // Removing first is needed because adding an element equal to
                                    // one already in a HashSet keeps the old instance.
                                    passes.remove(pass);
                                    passes.add(pass);

                                    observablePasses.postValue(passes);

                                    // The pass comes back into the active set only if it is not
                                    // expired, so an update that makes it expire drops it from
                                    // relevance tracking.
                                    activePasses.remove(pass);
                                    passesBySerial.put(pass.getSerialNumber(), pass);
                                    if (!PassbookUtils.isExpiredPass(pass)) {
                                        activePasses.add(pass);
                                        // Update broadcasts compare the old and new versions field
                                        // by field and go out only for passes that have not
                                        // expired.
                                        sendPassUpdateIntents(currentPass, pass);
                                    }
                                    // This also runs for an expired pass, which then gets an ended
                                    // broadcast and leaves the active set.
                                    updateRelevantPass(pass);

                                    callback.onSuccess(true);
                                }

                                @Override
                                public void onError(NotificareError error) {
                                    callback.onError(new NotificareError("Error updating passbook."));
                                }
                            });
                        } else {
                            callback.onError(new NotificareError("Error updating passbook."));
                        }
                    }

                    @Override
                    public void onError(NotificareError error) {
                        callback.onError(error);
                    }
                });
            } else {
                Log.d(TAG, "not updating passbook " + pass.getSerialNumber());
                callback.onSuccess(true);
            }
        }
    }

    /**
     * The row is deleted first, then the server registration; memory and observers change only
     * when both succeed. Zero deleted rows or a failed unregistration reach the callback as a
     * generic error, while a delete error is passed on as it is.
     */
    public void removePass(final Passbook pass, final NotificareCallback<Boolean> callback) {
        Log.d(TAG, "removing passbook " + pass.getSerialNumber());

        delete(pass, new NotificareCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                if(result > 0) {
                    unregisterPassbook(pass, new NotificareCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean unregistered) {
                            passes.remove(pass);

                            observablePasses.postValue(passes);

                            activePasses.remove(pass);
                            passesBySerial.remove(pass.getSerialNumber());

                            // Forgets the relevance state and sends the ended broadcast.
                            endPassRelevance(pass);

                            callback.onSuccess(true);
                        }

                        @Override
                        public void onError(NotificareError error) {
                            callback.onError(new NotificareError("Error removing passbook."));
                        }
                    });
                } else {
                    callback.onError(new NotificareError("Error removing passbook."));
                }
            }

            @Override
            public void onError(NotificareError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * True only for a passbook-type notification whose first content item holds a string matching
     * the pkpass URL pattern. For example, the API base URL followed by /pass/pkpass/ and a UUID
     * in 8-4-4-4-12 hex form matches.
     */
    public static boolean isNotificarePassbook(NotificareNotification notification) {
        if (notification == null)
            return false;

        if (!notification.getType().equals(NotificareNotification.TYPE_PASSBOOK))
            return false;

        if (notification.getContent().size() > 0) {
            NotificareContent content = notification.getContent().get(0);
            if (content == null) {
                Log.w(TAG, "Notification content is null");
                return false;
            }
            // The content data is cast to String; a null value gives false.
            String urlString = (String) content.getData();
            // String.matches needs the whole string to fit the pattern, which the anchors in the
            // pattern repeat.
            return (urlString != null && urlString.matches(getNotificarePassbookUrlRegex()));
        } else {
            Log.w(TAG, "Notification content is empty");
            return false;
        }
    }

    /**
     * The fetched pass updates the wallet only when the set already contains it; the outcome is
     * only logged and not reported to any caller.
     */
    public void refreshPass(final String serial) {
        Log.d(TAG, "refreshing pass " + serial);
        fetchPassbook(serial, new NotificareCallback<Passbook>() {
            @Override
            public void onSuccess(Passbook result) {
                if (passes.contains(result)) {
                    updatePass(result, new NotificareCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            Log.d(TAG, "pass " + serial + " was refreshed");
                        }

                        @Override
                        public void onError(NotificareError error) {
                            Log.d(TAG, "error updating pass " + serial);
                        }
                    });
                }
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "error fetching pass " + serial);
            }
        });
    }

    /**
     * A pass not in the wallet is ignored.
     */
    public void refreshPass(Passbook pass) {
        if (passes.contains(pass)) {
            refreshPass(pass.getSerialNumber());
        }
    }

    /**
     * The live set is returned, not a copy.
     */
    public Set<Passbook> getPasses() {
        return passes;
    }

    public LiveData<Set<Passbook>> getObservablePasses() {
        return observablePasses;
    }

    /**
     * Two requests run in a chain: the pass for the serial, then its template, whose passStyle is
     * mapped to the pass type. The callback gets the pass only after both succeed, and an
     * unrecognised style gives a null type.
     */
    public void fetchPassbook(String serial, final NotificareCallback<Passbook> callback) {
        try {
            // The serial is URL-encoded, so characters such as slashes cannot change the path.
            URL url = new URL(Notificare.shared().getPushApiBaseUrl() + "/pass/forserial/" + URLEncoder.encode(serial, "UTF-8"));
            new Request(url,
                    "GET",
                    true,
                    null,
                    new Callback() {
                        @Override
                        public void onStart() {
                            Log.d(TAG, "Request started: fetchPassbook");
                        }

                        @Override
                        public void onCompleted(Response response) {
                            Log.d(TAG, "Request completed: fetchPassbook: " + String.valueOf(response.getResponseCode()));
                            if (response.getError() != null) {
                                Log.d(TAG, response.getError().getMessage());
                                callback.onError(response.getError());
                            } else {
                                Log.v(TAG, response.getResponseString());
                                try {
                                    JSONObject passbookJSON = new JSONObject(response.getResponseString());
                                    Log.d(TAG, "passbook fetched from API");
                                    // The Passbook is built straight from the response JSON; a
                                    // JSONException here is reported with its message.
                                    final Passbook passbook = new Passbook(passbookJSON);

                                    fetchPassbookTemplate(passbook.getPassbook(), new NotificareCallback<JSONObject>() {
                                        @Override
                                        public void onSuccess(JSONObject templateJSON) {
                                            try {
                                                String passStyle = templateJSON.getJSONObject("passbook").getString("passStyle");
                                                passbook.setPassbookType(toPassbookType(passStyle));

                                                callback.onSuccess(passbook);
                                            } catch (JSONException e) {
                                                callback.onError(new NotificareError("JSON parse error"));
                                            }
                                        }

                                        @Override
                                        public void onError(NotificareError error) {
                                            callback.onError(error);
                                        }
                                    });
                                } catch (JSONException e) {
                                    callback.onError(new NotificareError("JSON parse error: " + e.getMessage()));
                                }
                            }
                        }
                    }).call();
        } catch (MalformedURLException|UnsupportedEncodingException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }

    }

    /**
     * A copy held locally is preferred; otherwise the pass is fetched, and if that fails the
     * viewer is still opened with a null pass extra.
     */
    public void open(final String serial) {
        if (passesBySerial.containsKey(serial)) {
            launchViewer(passesBySerial.get(serial));
        } else {
            fetchPassbook(serial, new NotificareCallback<Passbook>() {
                @Override
                public void onSuccess(Passbook passbook) {
                    launchViewer(passbook);
                }

                @Override
                public void onError(NotificareError error) {
                    Log.e(TAG, "Error opening passbook", error);

                    launchViewer(null);
                }
            });
        }
    }

    public void launchViewer(Passbook passbook) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity.
        Intent intent = new Intent()
                .setAction("re.notifica.intent.action.PassbookOpened")
                .setClass(Notificare.shared().getApplicationContext(), Notificare.shared().getPassbookActivity())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("re.notifica.intent.extra.Passbook", passbook);
        Notificare.shared().getApplicationContext().startActivity(intent);
    }

    /**
     * Returns null for a serial that is not in the wallet.
     */
    public Passbook getPass(String serial) {
        return passesBySerial.get(serial);
    }

    public static String getNotificarePassbookUrlRegex() {
        // Pattern.quote makes the base URL match literally, so its dots and slashes are not read
        // as regex syntax.
        return String.format("^%s/pass/pkpass/[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}$",  Pattern.quote(Notificare.shared().getPushApiBaseUrl()));
    }

    /**
     * A pass that cannot be turned into an entity fails at once without touching the database;
     * otherwise the callback gets the DAO's insert result on the main thread.
     */
    private void insert(Passbook pass, NotificareCallback<Long> callback) {
        final PassEntity passEntity = PassEntity.from(pass);
        if (passEntity != null) {
            new InsertAsyncTask(notificareDb.passDao()) {
                @Override
                public void onPostExecute(Long result) {
                    callback.onSuccess(result);
                }
            }.execute(passEntity);
        } else {
            callback.onError(new NotificareError("error inserting passbook"));
        }
    }

    /**
     * Fire-and-forget write with no result; it does nothing when the pass cannot be turned into an
     * entity.
     */
    private void update(Passbook pass) {
        final PassEntity passEntity = PassEntity.from(pass);
        if (passEntity != null) {
            new UpdateAsyncTask(notificareDb.passDao()).execute(passEntity);
        }
    }

    /**
     * The callback gets the number of rows updated, which updatePass treats as a failure when it
     * is zero.
     */
    private void update(Passbook pass, NotificareCallback<Integer> callback) {
        final PassEntity passEntity = PassEntity.from(pass);
        if (passEntity != null) {
            new UpdateAsyncTask(notificareDb.passDao()) {
                @Override
                public void onPostExecute(Integer result) {
                    callback.onSuccess(result);
                }
            }.execute(passEntity);
        } else {
            callback.onError(new NotificareError("error updating passbook"));
        }
    }

    /**
     * The callback gets the number of rows deleted, which removePass requires to be greater than
     * zero.
     */
    private void delete(Passbook pass, NotificareCallback<Integer> callback) {
        final PassEntity passEntity = PassEntity.from(pass);
        if (passEntity != null) {
            new DeleteAsyncTask(notificareDb.passDao()) {
                @Override
                public void onPostExecute(Integer result) {
                    callback.onSuccess(result);
                }
            }.execute(passEntity);
        } else {
            callback.onError(new NotificareError("error deleting passbook"));
        }
    }

    /**
     * Clears every stored pass in the background without reporting back.
     */
    private void deleteAll() {
        new DeleteAllAsyncTask(notificareDb.passDao()).execute();
    }

    /**
     * Runs the insert off the main thread; only the first argument is used, and callers override
     * onPostExecute to get the result.
     */
    public static class InsertAsyncTask extends AsyncTask<PassEntity, Void, Long> {

        public PassDao mAsyncTaskDao;

        public InsertAsyncTask(PassDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        public Long doInBackground(final PassEntity... params) {
            return mAsyncTaskDao.insert(params[0]);
        }
    }

    /**
     * Runs the update off the main thread and returns the number of rows affected; only the first
     * argument is used.
     */
    public static class UpdateAsyncTask extends AsyncTask<PassEntity, Void, Integer> {

        public PassDao mAsyncTaskDao;

        public UpdateAsyncTask(PassDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        public Integer doInBackground(final PassEntity... params) {
            return mAsyncTaskDao.update(params[0]);
        }
    }

    /**
     * Runs the delete off the main thread and returns the number of rows affected; only the first
     * argument is used.
     */
    public static class DeleteAsyncTask extends AsyncTask<PassEntity, Void, Integer> {

        public PassDao mAsyncTaskDao;

        public DeleteAsyncTask(PassDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        public Integer doInBackground(final PassEntity... params) {
            return mAsyncTaskDao.delete(params[0]);
        }
    }

    /**
     * Runs deleteAll off the main thread; the result is always null.
     */
    public static class DeleteAllAsyncTask extends AsyncTask<Void, Void, Void> {

        public PassDao mAsyncTaskDao;

        public DeleteAllAsyncTask(PassDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        public Void doInBackground(final Void... params) {
            mAsyncTaskDao.deleteAll();
            return null;
        }
    }

    /**
     * Reads every stored pass entity off the main thread for load.
     */
    public static class LoadAsyncTask extends AsyncTask<Void, Void, List<PassEntity>> {

        public PassDao mAsyncTaskDao;

        public LoadAsyncTask(PassDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        public List<PassEntity> doInBackground(final Void... params) {
            return mAsyncTaskDao.getPasses();
        }
    }

    /**
     * POSTs a registration for this device and the pass serial, both URL-encoded, with the push
     * transport in the body, or GCM when there is no service manager.
     */
    private void registerPassbook(final Passbook pass, final NotificareCallback<Boolean> callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("transport", Notificare.shared().getServiceManager() != null ? Notificare.shared().getServiceManager().getTransport() : "GCM");

            URL url = new URL(Notificare.shared().getPushApiBaseUrl() + "/pass/registration/" + URLEncoder.encode(Notificare.shared().getDeviceId(), "UTF-8") + "/forserial/" + URLEncoder.encode(pass.getSerialNumber(), "UTF-8"));
            new Request(url, "POST", true, params, new Callback() {
                @Override
                public void onStart() {
                    Log.d(TAG, "Request started: registerPassbook");
                }

                @Override
                public void onCompleted(Response response) {
                    Log.d(TAG, "Request completed: registerPassbook: " + String.valueOf(response.getResponseCode()));
                    if (response.getError() != null) {
                        Log.d(TAG, response.getError().getMessage());
                        callback.onError(response.getError());
                    } else {
                        Log.v(TAG, response.getResponseString());
                        Log.d(TAG, "registered passbook: " + pass.getSerialNumber());
                        callback.onSuccess(true);
                    }
                }
            }).call();
        } catch (MalformedURLException | UnsupportedEncodingException | JSONException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    /**
     * DELETEs the same device and serial registration path used by registerPassbook.
     */
    private void unregisterPassbook(final Passbook pass, final NotificareCallback<Boolean> callback) {
        try {
            URL url = new URL(Notificare.shared().getPushApiBaseUrl() + "/pass/registration/" + URLEncoder.encode(Notificare.shared().getDeviceId(), "UTF-8") + "/forserial/" + URLEncoder.encode(pass.getSerialNumber(), "UTF-8"));
            new Request(url, "DELETE", true, null, new Callback() {
                @Override
                public void onStart() {
                    Log.d(TAG, "Request started: unregisterPassbook");
                }

                @Override
                public void onCompleted(Response response) {
                    Log.d(TAG, "Request completed: unregisterPassbook: " + String.valueOf(response.getResponseCode()));
                    if (response.getError() != null) {
                        Log.d(TAG, response.getError().getMessage());
                        callback.onError(response.getError());
                    } else {
                        Log.v(TAG, response.getResponseString());
                        Log.d(TAG, "unregistered passbook: " + pass.getSerialNumber());
                        callback.onSuccess(true);
                    }
                }
            }).call();
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    /**
     * Asks the server which serials changed since passesLastUpdated. The device id is added with
     * appendEncodedPath, so it goes into the path as it is, unlike the URLEncoder calls elsewhere.
     * An empty body counts as success with no serials.
     */
    private void fetchUpdatedSerials(final NotificareCallback<List<String>> callback) {
        try {
            Uri.Builder builder = Uri.parse(Notificare.shared().getPushApiBaseUrl()).buildUpon();
            builder.appendPath("pass");
            builder.appendPath("registration");
            builder.appendEncodedPath(Notificare.shared().getDeviceId());
            if (passesLastUpdated != null) {
                builder.appendQueryParameter("passesUpdatedSince", passesLastUpdated);
            }
            URL url = new URL(builder.build().toString());

            new Request(url, "GET", true, null, new Callback() {
                @Override
                public void onStart() {
                    Log.d(TAG, "Request started: fetchUpdatedSerials");
                }

                @Override
                public void onCompleted(Response response) {
                    Log.d(TAG, "Request completed: fetchUpdatedSerials: " + String.valueOf(response.getResponseCode()));
                    if (response.getError() != null) {
                        Log.d(TAG, response.getError().getMessage());
                        callback.onError(response.getError());
                    } else {
                        Log.v(TAG, response.getResponseString());
                        List<String> serials = new ArrayList<>();
                        if (response.getResponseString() != null && !response.getResponseString().isEmpty()) {
                            try {
                                JSONObject responseObject = new JSONObject(response.getResponseString());

                                Log.d(TAG, "updated serials fetched from API");

                                // A missing lastUpdated keeps the previous timestamp; a present
                                // one is saved in memory and storage before the serials are read.
                                String lastUpdated = responseObject.optString("lastUpdated", null);
                                if (lastUpdated != null) {
                                    passesLastUpdated = lastUpdated;
                                    Notificare.shared().storePassesLastUpdated(lastUpdated);
                                }

                                // A missing serialNumbers array gives an empty list, not an error.
                                JSONArray serialsArray = responseObject.optJSONArray("serialNumbers");

                                if (serialsArray != null) {
                                    for (int i = 0; i < serialsArray.length(); i++) {
                                        // A non-string entry throws JSONException and the whole
                                        // call reports a parse error, but the timestamp has
                                        // already been saved by then.
                                        serials.add(serialsArray.getString(i));
                                    }
                                }

                                callback.onSuccess(serials);

                            } catch (JSONException e) {
                                callback.onError(new NotificareError("JSON parse error"));
                            }
                        } else {
                            callback.onSuccess(serials);
                        }
                    }
                }
            }).call();
        } catch (MalformedURLException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }

    }

    /**
     * GETs the template for a passbook id and hands the raw JSON back; callers read
     * passbook.passStyle from it.
     */
    private void fetchPassbookTemplate(String passbook, final NotificareCallback<JSONObject> callback) {
        try {
            URL url = new URL(Notificare.shared().getPushApiBaseUrl() + "/passbook/" + URLEncoder.encode(passbook, "UTF-8"));
            new Request(url,
                    "GET",
                    true,
                    null,
                    new Callback() {
                        @Override
                        public void onStart() {
                            Log.d(TAG, "Request started: fetchPassbookTemplate");
                        }

                        @Override
                        public void onCompleted(Response response) {
                            Log.d(TAG, "Request completed: fetchPassbookTemplate: " + String.valueOf(response.getResponseCode()));
                            if (response.getError() != null) {
                                Log.d(TAG, response.getError().getMessage());
                                callback.onError(response.getError());
                            } else {
                                Log.v(TAG, response.getResponseString());
                                try {
                                    JSONObject responseObject = new JSONObject(response.getResponseString());

                                    Log.d(TAG, "passbook template fetched from API");
                                    callback.onSuccess(responseObject);
                                } catch (JSONException e) {
                                    callback.onError(new NotificareError("JSON parse error"));
                                }
                            }
                        }
                    }).call();
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    /**
     * Full check of every active pass, used at start-up and when the scheduled task runs.
     */
    public void updateRelevantPasses() {
        // Iterate over a copy, expired passes are removed from the active set while updating
        for (final Passbook pass : new ArrayList<>(getActivePasses())) {
            updateRelevantPass(pass);
        }
    }

    /**
     * Checks every active pass against a single beacon; the order is taken from a copy, so passes
     * removed as expired do not disturb the loop.
     */
    public void updateRelevantPasses(NotificareBeacon beacon) {
        for (final Passbook pass : new ArrayList<>(getActivePasses())) {
            updateRelevantPass(pass, beacon);
        }
    }

    /**
     * Checks every active pass against the given location, again looping over a copy of the active
     * set.
     */
    public void updateRelevantPasses(Location location) {
        Log.d(TAG, "updating relevant passes for location");
        for (final Passbook pass : new ArrayList<>(getActivePasses())) {
            updateRelevantPass(pass, location);
        }
    }

    /**
     * Works out the current relevance of one pass in a fixed order: expiry, then the relevant-date
     * window, then entered beacons, then the last known location, then the date alone. It then
     * schedules the next boundary; an expired pass returns before scheduling.
     */
    private void updateRelevantPass(Passbook pass) {
        Log.d(TAG, "updating relevancy for pass " + pass.getSerialNumber());

        if (PassbookUtils.isExpiredPass(pass)) {
            endPassRelevance(pass);
            activePasses.remove(pass);
        } else {
            // Without a relevant date, isRelevantForDate stays true so that beacons and location
            // decide, and isRelevantForDateLimits stays false so the date text is never chosen.
            Boolean isRelevantForDate = true;
            Boolean isRelevantForDateLimits = false;

            if (pass.getRelevantDate() != null && !pass.getRelevantDate().isEmpty()) {
                isRelevantForDateLimits = checkPassRelevance(pass);
                isRelevantForDate = isRelevantForDateLimits;
            }

            if (isRelevantForDate) {
                Boolean isRelevantForBeacon = false;
                PassbookBeacon relevantBeacon = null;

                if (pass.getBeacons() != null && !pass.getBeacons().isEmpty()) {
                    // The first entered beacon that matches one of the pass beacons decides the
                    // text.
                    Set<NotificareBeacon> beacons = Notificare.shared().getEnteredBeacons();
                    if (beacons != null && !beacons.isEmpty()) {
                        for (NotificareBeacon beacon : beacons) {
                            relevantBeacon = findPassRelevanceForBeacon(pass, beacon);
                            if (relevantBeacon != null) {
                                isRelevantForBeacon = true;
                                break;
                            }
                        }
                    }

                    if (isRelevantForBeacon) {
                        Log.d(TAG, "pass " + pass.getSerialNumber() + " is relevant for beacon");

                        startPassRelevance(pass, getBeaconRelevanceText(relevantBeacon));
                    } else if (pass.getLocations() != null && !pass.getLocations().isEmpty() && Notificare.shared().getLastKnownLocation() != null) {
                        PassbookLocation relevantLocation = findPassRelevanceForLocation(pass, Notificare.shared().getLastKnownLocation());
                        if (relevantLocation != null) {
                            Log.d(TAG, "pass " + pass.getSerialNumber() + " is relevant for location");

                            startPassRelevance(pass, getLocationRelevanceText(relevantLocation));
                        } else {
                            Log.d(TAG, "pass " + pass.getSerialNumber() + " is not relevant for date or location");

                            endPassRelevance(pass);
                        }
                    } else {
                        Log.d(TAG, "pass " + pass.getSerialNumber() + " is not relevant for date or location");
                        endPassRelevance(pass);
                    }
                } else {
                    // For a pass without beacons, a location check wins over the date: a pass with
                    // locations that is out of range is ended, even inside its date window.
                    if (pass.getLocations() != null && !pass.getLocations().isEmpty() && Notificare.shared().getLastKnownLocation() != null) {
                        PassbookLocation relevantLocation = findPassRelevanceForLocation(pass, Notificare.shared().getLastKnownLocation());
                        if (relevantLocation != null) {
                            Log.d(TAG, "pass " + pass.getSerialNumber() + " is relevant for location");

                            startPassRelevance(pass, getLocationRelevanceText(relevantLocation));
                        } else {
                            Log.d(TAG, "pass " + pass.getSerialNumber() + " is not relevant for date or location");

                            endPassRelevance(pass);
                        }
                    } else if (isRelevantForDateLimits) {
                        Log.d(TAG, "pass " + pass.getSerialNumber() + " is relevant for date");

                        startPassRelevance(pass, getAbsoluteDateRelevanceText(pass));
                    } else {
                        Log.d(TAG, "pass " + pass.getSerialNumber() + " is not relevant for date or location");

                        endPassRelevance(pass);
                    }
                }
            } else {
                Log.d(TAG, "pass " + pass.getSerialNumber() + " is not relevant for date or location");
                endPassRelevance(pass);
            }

            // Scheduling also runs for ended passes, so the start of a window or expiry later on
            // triggers a new check.
            scheduleRelevanceUpdate(pass);
        }
    }

    /**
     * Starts relevance only when the given beacon matches the pass. On a miss, the pass is ended
     * only if no location matches or, when the pass has no usable location, only if it has no
     * relevant date; in every other case its state is left as it was. No next check is scheduled
     * here.
     */
    private void updateRelevantPass(Passbook pass, NotificareBeacon beacon) {
        if (PassbookUtils.isExpiredPass(pass)) {
            endPassRelevance(pass);
            activePasses.remove(pass);
        } else {
            Boolean isRelevantForDate = true;

            if (pass.getRelevantDate() != null && !pass.getRelevantDate().isEmpty()) {
                isRelevantForDate = checkPassRelevance(pass);
            }

            if (isRelevantForDate) {
                PassbookBeacon relevantBeacon;
                if (pass.getBeacons() != null && !pass.getBeacons().isEmpty()) {
                    relevantBeacon = findPassRelevanceForBeacon(pass, beacon);
                    if (relevantBeacon != null) {
                        Log.d(TAG, "passbook " + pass.getSerialNumber() + " is relevant for this beacon");

                        startPassRelevance(pass, getBeaconRelevanceText(relevantBeacon));
                    } else {
                        if (pass.getLocations() != null && !pass.getLocations().isEmpty() && Notificare.shared().getLastKnownLocation() != null) {
                            // Relevance that the last known location still supports is kept.
                            if (findPassRelevanceForLocation(pass, Notificare.shared().getLastKnownLocation()) == null) {
                                Log.d(TAG, "passbook " + pass.getSerialNumber() + " is not relevant for this beacon");

                                endPassRelevance(pass);
                            }
                        } else if (pass.getRelevantDate() == null || pass.getRelevantDate().isEmpty()) {
                            Log.d(TAG, "passbook " + pass.getSerialNumber() + " is not relevant for this beacon");
                            endPassRelevance(pass);
                        }
                    }
                } else {
                    if (pass.getLocations() != null && !pass.getLocations().isEmpty() && Notificare.shared().getLastKnownLocation() != null) {
                        if (findPassRelevanceForLocation(pass, Notificare.shared().getLastKnownLocation()) == null) {
                            Log.d(TAG, "passbook " + pass.getSerialNumber() + " is not relevant for this beacon");
                            endPassRelevance(pass);
                        }
                    } else if (pass.getRelevantDate() == null || pass.getRelevantDate().isEmpty()) {
                        Log.d(TAG, "passbook " + pass.getSerialNumber() + " is not relevant for this beacon");

                        endPassRelevance(pass);
                    }
                }
            } else {
                Log.d(TAG, "passbook " + pass.getSerialNumber() + " is not relevant at this time");
                endPassRelevance(pass);
            }
        }
    }

    /**
     * The date window is checked first. A location match then starts relevance and returns;
     * otherwise entered beacons can keep the current state. A pass without beacons is ended only
     * when it has no relevant date. No next check is scheduled here.
     */
    private void updateRelevantPass(Passbook pass, Location location) {
        Log.d(TAG, "updating relevancy for pass " + pass.getSerialNumber() + " for location");

        if (PassbookUtils.isExpiredPass(pass)) {
            endPassRelevance(pass);
            activePasses.remove(pass);
        } else {
            // A relevant date outside the window ends the pass, whatever its location.
            if (pass.getRelevantDate() != null && !pass.getRelevantDate().isEmpty() && !checkPassRelevance(pass)) {
                endPassRelevance(pass);
            } else {
                if (pass.getLocations() != null && !pass.getLocations().isEmpty() && location != null) {
                    PassbookLocation relevantLocation = findPassRelevanceForLocation(pass, location);
                    if (relevantLocation != null) {
                        Log.d(TAG, "passbook " + pass.getSerialNumber() + " is relevant for this location");

                        startPassRelevance(pass, getLocationRelevanceText(relevantLocation));
                        // The return skips the beacon check once the location has decided.
                        return;
                    }
                }
                if (pass.getBeacons() != null && !pass.getBeacons().isEmpty()) {
                    Boolean isRelevantForBeacon = false;
                    Set<NotificareBeacon> beacons = Notificare.shared().getEnteredBeacons();
                    if (beacons != null && !beacons.isEmpty()) {
                        for (NotificareBeacon beacon : beacons) {
                            if (findPassRelevanceForBeacon(pass, beacon) != null) {
                                isRelevantForBeacon = true;
                                break;
                            }
                        }
                    }

                    // A beacon match only keeps the current state here; it does not start
                    // relevance or change the text.
                    if (isRelevantForBeacon) {
                        Log.d(TAG, "passbook " + pass.getSerialNumber() + " is not relevant for this location, but still relevant for beacon");
                    } else {
                        Log.d(TAG, "not relevant for beacons, and passbook " + pass.getSerialNumber() + " is not relevant for this location");
                        endPassRelevance(pass);
                    }
                } else if (pass.getRelevantDate() == null || pass.getRelevantDate().isEmpty()) {
                    Log.d(TAG, "no beacons, and passbook " + pass.getSerialNumber() + " is not relevant for this location");
                    endPassRelevance(pass);
                }
            }
        }
    }

    /**
     * Relevant when the relevant date lies strictly between now minus the interval and now plus
     * the interval. For example, with 2 relevance hours doubled to 4 for a pass with locations, a
     * relevant date of 15:00 and a time now of 12:00, the bounds are 08:00 and 16:00, so the pass
     * is relevant. A parse failure gives false.
     */
    private Boolean checkPassRelevance(Passbook pass) {
        Boolean isRelevant = false;
        if (pass.getRelevantDate() != null && !pass.getRelevantDate().isEmpty()) {
            try {
                Date relevantDate = PassbookUtils.parseDate(pass.getRelevantDate());
                Calendar calendar = Calendar.getInstance();
                int interval = Notificare.shared().getPassbookRelevanceHours();

                if ((pass.getLocations() != null && !pass.getLocations().isEmpty()) || (pass.getBeacons() != null && !pass.getBeacons().isEmpty())) {
                    // Passes with beacons or locations get a window twice as wide.
                    interval = interval * 2;
                }

                calendar.add(Calendar.HOUR, -interval);
                if (relevantDate.after(calendar.getTime())) {
                    // Adding twice the interval moves the calendar from now minus the interval to
                    // now plus the interval.
                    calendar.add(Calendar.HOUR, interval * 2);
                    isRelevant = relevantDate.before(calendar.getTime());
                }
            } catch (ParseException e) {
                Log.w(TAG, "could not parse relevant date, assuming pass is not relevant for current date");
            }

        }

        return isRelevant;
    }

    /**
     * Needs a proximity UUID in the app's region config. Each pass beacon is compared with that
     * configured UUID, not with one read from the observed beacon, and a beacon client must exist.
     * A pass beacon with no major matches any beacon; otherwise its major is compared with the
     * observed beacon's major, and its minor too unless the minor is null. The first pass beacon
     * that fits is returned.
     */
    private PassbookBeacon findPassRelevanceForBeacon(Passbook pass, NotificareBeacon beacon) {
        if (Notificare.shared().getApplicationInfo() != null &&
                Notificare.shared().getApplicationInfo().getRegionConfig() != null &&
                Notificare.shared().getApplicationInfo().getRegionConfig().getProximityUUID() != null) {

            if (PassbookUtils.isExpiredPass(pass)) {
                Log.d(TAG, "not checking location relevance for passbook " + pass.getSerialNumber() + " because it has expired");
                return null;
            }
            if (pass.getBeacons() != null && !pass.getBeacons().isEmpty()) {
                for (final PassbookBeacon pb : pass.getBeacons()) {
                    String proximityUUID = Notificare.shared().getApplicationInfo().getRegionConfig().getProximityUUID();
                    Log.d(TAG, "checking relevance of " + pb.getProximityUUID() + "/" + pb.getMajor() + "/" + pb.getMinor() + " for " + proximityUUID + "/" + beacon.getMajor() + "/" + beacon.getMinor());
                    if (pb.getProximityUUID() != null && Notificare.shared().getBeaconClient() != null && pb.getProximityUUID().equals(proximityUUID)) {
                        if (pb.getMajor() == null || (pb.getMajor() == beacon.getMajor() && (pb.getMinor() == null || pb.getMinor() == beacon.getMinor()))) {
                            return pb;
                        }
                    }
                }
            } else {
                Log.d(TAG, "not checking location relevance for passbook " + pass.getSerialNumber() + " because it has no relevance data for beacons");
                return null;
            }
        } else {
            Log.w(TAG, "can not check location relevance for passbook " + pass.getSerialNumber() + " because app has no beacon config");
        }

        return null;
    }

    /**
     * Returns the first pass location within range of the given location, or null. Boarding passes
     * and event tickets use the large radius and others the small one, and a pass maxDistance can
     * only narrow that radius: a small radius of 100 with maxDistance 50 gives 50, while
     * maxDistance 200 keeps 100.
     */
    private PassbookLocation findPassRelevanceForLocation(Passbook pass, Location location) {
        if (PassbookUtils.isExpiredPass(pass)) {
            Log.d(TAG, "not checking location relevance for passbook " + pass.getSerialNumber() + " because it has expired");
            return null;
        }
        if (pass.getLocations() != null && !pass.getLocations().isEmpty()) {
            double distance = ((pass.getPassbookType() == Passbook.PassbookType.BOARDING_PASS || pass.getPassbookType() == Passbook.PassbookType.EVENT_TICKET) ?
                    Notificare.shared().getPassbookLargeRadius() : Notificare.shared().getPassbookSmallRadius());

            if (pass.getMaxDistance() != null && pass.getMaxDistance() < distance) {
                distance = pass.getMaxDistance();
            }
            for (final PassbookLocation pl : pass.getLocations()) {
                // A throwaway Location with an empty provider name, used only to measure distance
                // from its coordinates.
                Location relevantLocation = new Location("");
                relevantLocation.setLatitude(pl.getLatitude());
                relevantLocation.setLongitude(pl.getLongitude());

                // Location.distanceTo returns metres, and a distance equal to the radius still
                // counts as in range.
                if (relevantLocation.distanceTo(location) <= distance) {
                    return pl;
                }
            }
        } else {
            Log.d(TAG, "not checking location relevance for passbook " + pass.getSerialNumber() + " because it has no relevance data for location");
            return null;
        }

        return null;
    }

    /**
     * The ended broadcast is sent every time, even for a pass that was not relevant, so receivers
     * may get repeated end events.
     */
    private void endPassRelevance(Passbook pass) {
        if (relevantPasses.contains(pass)) {
            relevantPasses.remove(pass);
            relevantTexts.remove(pass);
        }

        sendRelevanceEndedIntent(pass);
    }

    /**
     * Broadcasts only on first start or when the text changes, so repeated checks with the same
     * result stay quiet.
     */
    private void startPassRelevance(Passbook pass, String text) {
        if (!relevantPasses.contains(pass) || !text.equals(relevantTexts.get(pass))) {
            relevantPasses.add(pass);
            relevantTexts.put(pass, text);

            sendRelevanceStartedIntent(pass, text);
        }
    }

    /**
     * Removing from activePasses while looping over passes is allowed because they are separate
     * sets.
     */
    private void clearExpiredPasses() {
        for (Passbook pass : passes) {
            if (PassbookUtils.isExpiredPass(pass)) {
                endPassRelevance(pass);
                activePasses.remove(pass);
            }
        }
    }

    /**
     * Requests a check at the next boundary: the start of the window if it is still ahead,
     * otherwise its end if that is ahead, and also the expiry date if that is ahead. For example,
     * with 2 relevance hours and no beacons or locations, a relevant date of 18:00 and now 12:00
     * asks for 16:00, while now 17:00 asks for 20:00. The Date overload keeps only the earliest of
     * these.
     */
    private void scheduleRelevanceUpdate(Passbook pass) {
        Log.d(TAG, "schedule relevance update for pass " + pass.getSerialNumber());

        if (pass == null || PassbookUtils.isExpiredPass(pass)) {
            return;
        }
        if (pass.getRelevantDate() != null && !pass.getRelevantDate().isEmpty()) {
            try {
                Date now = new Date();
                Date relevantDate = null;
                Calendar calendar = Calendar.getInstance();
                int interval = Notificare.shared().getPassbookRelevanceHours();

                // The window is widened here the same way as in checkPassRelevance, so the
                // scheduled boundaries line up with that check.
                if ((pass.getLocations() != null && !pass.getLocations().isEmpty()) || (pass.getBeacons() != null && !pass.getBeacons().isEmpty())) {
                    interval = interval * 2;
                }

                calendar.setTime(PassbookUtils.parseDate(pass.getRelevantDate()));
                calendar.add(Calendar.HOUR, -interval);
                relevantDate = calendar.getTime();
                if (now.before(relevantDate)) {
                    scheduleRelevanceUpdate(relevantDate);
                } else {
                    calendar.add(Calendar.HOUR, interval * 2);
                    relevantDate = calendar.getTime();
                    if (now.before(relevantDate)) {
                        scheduleRelevanceUpdate(relevantDate);
                    }
                }
            } catch (ParseException e) {
                Log.w(TAG, "could not parse relevant date, not scheduling relevance update");
            }
        }
        if (pass.getExpirationDate() != null && !pass.getExpirationDate().isEmpty()) {
            try {
                Date now = new Date();
                Date expiryDate = PassbookUtils.parseDate(pass.getExpirationDate());
                if (now.before(expiryDate)) {
                    scheduleRelevanceUpdate(expiryDate);
                }
            } catch (ParseException e) {
                Log.w(TAG, "could not parse expiration date, not scheduling relevance update");
            }
        }
    }

    /**
     * Keeps one job pending for the earliest date asked for since the last run; REPLACE on the
     * unique work name swaps out any job already queued.
     */
    private void scheduleRelevanceUpdate(Date date) {
        // Only reschedule when the new date comes before the pending one
        if (scheduledRelevanceDate == null || date.before(scheduledRelevanceDate)) {
            scheduledRelevanceDate = date;

            long seconds = 0;

            Date now = new Date();
            // A date in the past is run with no delay.
            if (now.after(date)) {
                seconds = 0;

                Log.d(TAG, "scheduling next relevance update as soon as possible");
            } else {
                // Integer division drops the milliseconds, so 90,500 ms becomes a 90 second delay.
                seconds = (date.getTime() - now.getTime()) / 1000;

                Log.d(TAG, "scheduling next relevance update in " + seconds + " seconds");
            }

            // The job also waits for a network connection, so it can run later than the requested
            // time.
            final Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // The input data carries only the task type string under the key "type".
            final Data inputData = new Data.Builder()
                    .putString("type", "re.notifica.task.passbook.RelevanceUpdate")
                    .build();
            final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TaskWorker.class)
                    .setConstraints(constraints)
                    .setInitialDelay(seconds, TimeUnit.SECONDS)
                    .setInputData(inputData)
                    .build();

            workManager.enqueueUniqueWork("re.notifica.task.passbook.RelevanceUpdate", ExistingWorkPolicy.REPLACE, request);
        }
    }

    /**
     * Returns the live set; the relevance loops copy it before iterating because passes can be
     * removed during the checks.
     */
    private Set<Passbook> getActivePasses() {
        return activePasses;
    }

    private void sendRelevanceStartedIntent(Passbook pass, String text) {
        sendRelevanceIntent(true, pass, text);
    }

    private void sendRelevanceEndedIntent(Passbook pass) {
        sendRelevanceIntent(false, pass, null);
    }

    /**
     * Explicit broadcast to the receiver class set on the shared instance; the text is null for
     * ended events.
     */
    private void sendRelevanceIntent(Boolean isRelevant, Passbook pass, String text) {
        Intent intent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        intent.setAction("re.notifica.intent.action.PassbookRelevance");
        intent.putExtra("re.notifica.intent.extra.Passbook", pass);
        intent.putExtra("re.notifica.intent.extra.PassbookRelevance", isRelevant);
        intent.putExtra("re.notifica.intent.extra.RelevanceText", text);
        Notificare.shared().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * One broadcast carries the updated pass and one change message.
     */
    private void sendPassUpdateIntent(Passbook pass, String updateText) {
        Intent intent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        intent.setAction("re.notifica.intent.action.PassbookUpdate");
        intent.putExtra("re.notifica.intent.extra.Passbook", pass);
        intent.putExtra("re.notifica.intent.extra.UpdateText", updateText);
        Notificare.shared().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Sends one update broadcast per field change message, or none when no message results.
     */
    private void sendPassUpdateIntents(Passbook previousPass, final Passbook pass) {
        final List<String> updateMessages = getUpdateMessages(previousPass, pass);
        for (String message : updateMessages) {
            sendPassUpdateIntent(pass, message);
        }
    }

    /**
     * Formats the relevant date as a short, locale-dependent time inside a string resource; when
     * the date cannot be parsed, an empty string is put in its place.
     */
    private String getAbsoluteDateRelevanceText(Passbook pass) {
        String text = "";
        try {
            Date date = PassbookUtils.parseDate(pass.getRelevantDate());
            text = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        } catch (ParseException ignored) {}

        return Notificare.shared().getApplicationContext().getString(R.string.notificare_passbook_absolute_date_relevance_text, text);
    }

    /**
     * The beacon's own text is used when it is not empty, otherwise the shared default relevance
     * text.
     */
    private String getBeaconRelevanceText(PassbookBeacon beacon) {
        if (beacon.getRelevantText() != null && !beacon.getRelevantText().isEmpty()) {
            return beacon.getRelevantText();
        } else {
            return Notificare.shared().getRelevanceText();
        }
    }

    /**
     * The location's own text is used when it is not empty, otherwise the shared default relevance
     * text.
     */
    private String getLocationRelevanceText(PassbookLocation location) {
        if (location.getRelevantText() != null && !location.getRelevantText().isEmpty()) {
            return location.getRelevantText();
        } else {
            return Notificare.shared().getRelevanceText();
        }
    }

    /**
     * Returns the same resource string whatever pass is given.
     */
    private String getUpdateText(Passbook pass) {
        return Notificare.shared().getApplicationContext().getString(R.string.notificare_passbook_update_text);
    }

    /**
     * Collects the change messages of the fields that differ between the two versions, skipping
     * fields whose message is null.
     */
    private List<String> getUpdateMessages(Passbook previousPass, Passbook pass) {
        List<String> updateMessages = new ArrayList<>();
        List<PassbookField> updatedFields = PassbookUtils.getUpdatedFields(previousPass, pass);
        for (PassbookField field : updatedFields) {
            String message = field.getParsedChangeMessage();
            if (message != null) {
                updateMessages.add(message);
            }
        }

        return updateMessages;
    }

    /**
     * Forgets the relevance state without sending a broadcast, so the next check with the same
     * text starts and broadcasts again.
     */
    public void onNotificationDeleted(Passbook pass) {
        relevantPasses.remove(pass);
        relevantTexts.remove(pass);
    }

    /**
     * Maps the pass type enum to the short type string; a type not listed gives null.
     */
    public static String toPassbookTypeString(Passbook pass) {
        switch (pass.getPassbookType()) {
            case BOARDING_PASS:
                return "boarding";
            case COUPON:
                return "coupon";
            case STORE_CARD:
                return "card";
            case EVENT_TICKET:
                return "ticket";
            case GENERIC:
                return "generic";
        }

        return null;
    }

    /**
     * Turns the short style string into the enum, the reverse of toPassbookTypeString; an unknown
     * string gives null.
     */
    public static Passbook.PassbookType toPassbookType(String type) {
        switch (type) {
            case "boarding":
                return Passbook.PassbookType.BOARDING_PASS;
            case "coupon":
                return Passbook.PassbookType.COUPON;
            case "card":
                return Passbook.PassbookType.STORE_CARD;
            case "ticket":
                return Passbook.PassbookType.EVENT_TICKET;
            case "generic":
                return Passbook.PassbookType.GENERIC;
        }

        return null;
    }
}
