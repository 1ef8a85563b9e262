/*
 * Drives the manager's relevance evaluation for wallet passes. Each pass file is edited to a
 * chosen relevant date, then fetched and added, and every evaluation must send exactly one
 * relevance broadcast to Receiver saying whether the pass became relevant and with what text.
 * Relevance comes from a time window around the relevant date, from beacons the beacon client
 * reports as entered, or from the last known or given location within a distance. The manager
 * keeps the next window edge in scheduledRelevanceDate and enqueues unique work that TaskWorker
 * runs to evaluate again. Tests change pass fields in place between evaluations, so each check
 * builds on the state left by the one before.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

import re.notifica.model.NotificareBeacon;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookBeacon;
import re.notifica.passbook.PassbookLocation;
import re.notifica.passbook.PassbookUtils;
import re.notifica.worker.TaskWorker;

public class RelevanceTest extends NotificareTestCase {
    /**
     * Action of the relevance broadcasts; the tests count these intents to tell whether an
     * evaluation sent anything.
     */
    static final String RELEVANCE = "re.notifica.intent.action.PassbookRelevance";
    /**
     * Name of the unique work the manager enqueues to re-evaluate relevance at the next window
     * edge.
     */
    static final String WORK = "re.notifica.task.passbook.RelevanceUpdate";
    /**
     * One hour in milliseconds, used to offset relevant dates.
     */
    static final long HOUR = 3600000;

    NotificarePassbookManager manager;

    @Test
    public void addedPassNearItsDateIsRelevantAndTheWindowEndIsScheduled() throws Exception {
        manager = launch();
        // Removing the locations key gives the narrow window, from two hours before the relevant
        // date to two hours after it. With the date one hour ahead, the pass is relevant as soon
        // as it is added, and the next edge is the window end.
        Passbook coupon = pass(COUPON, inHours(1), "locations");
        add(coupon);
        // last() takes the newest relevance broadcast, the one that adding the pass sent.
        assertRelevance(last(), COUPON, dateText(coupon));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WORK).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // The enqueued work targets the window end, relevant date plus two hours.
        assertEquals(date(coupon, 2), manager.scheduledRelevanceDate);
    }

    @Test
    public void windowIsTwiceAsWideWithLocations() throws Exception {
        manager = launch();
        // Keeping the locations widens the window to four hours on each side, so a date three
        // hours ahead is already relevant and the end edge is four hours after it.
        Passbook coupon = pass(COUPON, inHours(3));
        add(coupon);
        assertRelevance(last(), COUPON, dateText(coupon));
        assertEquals(date(coupon, 4), manager.scheduledRelevanceDate);

        // Without locations the same date falls outside the two-hour window, so relevance ends and
        // the next edge becomes the window start, two hours before the relevant date.
        coupon.locations = null;
        assertRelevance(evaluate(manager::updateRelevantPasses), COUPON, null);
        assertEquals(date(coupon, -2), manager.scheduledRelevanceDate);

        // One hour in the past is still inside the narrow window; three hours in the past is
        // beyond its end.
        coupon.relevantDate = inHours(-1);
        assertRelevance(evaluate(manager::updateRelevantPasses), COUPON, dateText(coupon));
        coupon.relevantDate = inHours(-3);
        assertRelevance(evaluate(manager::updateRelevantPasses), COUPON, null);
    }

    @Test
    public void enteredBeaconMatchingThePassMakesItRelevant() throws Exception {
        manager = launch();
        Set<NotificareBeacon> entered = new HashSet<>();
        // The beacon client returns this set itself, so clearing and refilling it between
        // evaluations changes which beacons the manager sees as entered.
        Notificare.shared().setBeaconClient(() -> entered);
        Passbook boarding = pass(BOARDING, inHours(1));
        add(boarding);
        // a pass with beacons is not relevant by its date alone
        assertRelevance(last(), BOARDING, null);

        // The pass's first beacon is changed in place below, and each evaluation reads its current
        // major and minor.
        PassbookBeacon beacon = boarding.getBeacons().get(0);
        // Entered beacon 1/12 matches the pass beacon and yields its relevance text; 1/13 does not
        // match.
        entered.add(new NotificareBeacon(1, 12));
        assertRelevance(evaluate(manager::updateRelevantPasses), BOARDING, "Gate A12 is near");
        entered.clear();
        entered.add(new NotificareBeacon(1, 13));
        assertRelevance(evaluate(manager::updateRelevantPasses), BOARDING, null);
        // values above 32767 are narrowed on both sides
        beacon.minor = (short) 40000;
        entered.clear();
        // (short) 40000 is 40000 - 65536 = -25536 on the pass side, and the entered 40000 must
        // narrow to the same value for the match.
        entered.add(new NotificareBeacon(1, 40000));
        assertRelevance(evaluate(manager::updateRelevantPasses), BOARDING, "Gate A12 is near");
        entered.clear();
        entered.add(new NotificareBeacon(1, 13));
        assertRelevance(evaluate(manager::updateRelevantPasses), BOARDING, null);
        // A null minor matches any minor, so 1/13 now matches; a different major still fails until
        // the major is null as well.
        beacon.minor = null;
        assertRelevance(evaluate(manager::updateRelevantPasses), BOARDING, "Gate A12 is near");
        entered.clear();
        entered.add(new NotificareBeacon(2, 12));
        assertRelevance(evaluate(manager::updateRelevantPasses), BOARDING, null);
        beacon.major = null;
        assertRelevance(evaluate(manager::updateRelevantPasses), BOARDING, "Gate A12 is near");

        // With nothing entered, relevance ends. A beacon passed straight to updateRelevantPasses
        // makes the pass relevant again, since a beacon with null major and minor matches 5/5.
        entered.clear();
        assertRelevance(evaluate(manager::updateRelevantPasses), BOARDING, null);
        assertRelevance(evaluate(() -> manager.updateRelevantPasses(new NotificareBeacon(5, 5))), BOARDING, "Gate A12 is near");
    }

    @Test
    public void lastKnownLocationWithinTheRadiusOfThePassStyle() throws Exception {
        manager = launch();
        // Without a relevant date this generic pass can only become relevant by location.
        Passbook generic = pass(GENERIC, null);
        PassbookLocation place = generic.getLocations().get(0);
        // 50 m from the pass location is inside the generic style's radius, so adding the pass
        // already makes it relevant.
        lastKnownLocation(near(place, 50));
        add(generic);
        assertRelevance(last(), GENERIC, "Time for a workout");

        // At 500 m the generic pass is out of range, while the boarding-pass style's radius covers
        // that distance. An explicit maxDistance of 300 narrows it again.
        lastKnownLocation(near(place, 500));
        assertRelevance(evaluate(manager::updateRelevantPasses), GENERIC, null);
        generic.setPassbookType(Passbook.PassbookType.BOARDING_PASS);
        assertRelevance(evaluate(manager::updateRelevantPasses), GENERIC, "Time for a workout");
        generic.maxDistance = 300.0;
        assertRelevance(evaluate(manager::updateRelevantPasses), GENERIC, null);

        // A location passed to the call decides instead of the 500 m last known one: 200 m falls
        // inside the 300 m maxDistance and 400 m outside it.
        assertRelevance(evaluate(() -> manager.updateRelevantPasses(near(place, 200))), GENERIC, "Time for a workout");
        assertRelevance(evaluate(() -> manager.updateRelevantPasses(near(place, 400))), GENERIC, null);
    }

    @Test
    public void scheduledWorkReevaluatesUntilThePassExpires() throws Exception {
        manager = launch();
        Passbook coupon = pass(COUPON, inHours(1), "locations");
        add(coupon);

        // the next start edge comes after the pending one, so only a reset lets it be scheduled
        coupon.relevantDate = inHours(10);
        assertRelevance(evaluate(this::runScheduledWork), COUPON, null);
        assertEquals(date(coupon, -2), manager.scheduledRelevanceDate);

        // An expiration earlier than the next start edge is scheduled instead, so the work runs
        // when the pass expires.
        coupon.expirationDate = inHours(1);
        manager.updateRelevantPasses();
        assertEquals(PassbookUtils.parseDate(coupon.expirationDate), manager.scheduledRelevanceDate);

        // Once expired, the work ends relevance and drops the pass from activePasses while the
        // wallet keeps it; later evaluations send nothing for it.
        coupon.expirationDate = inHours(-1);
        assertRelevance(evaluate(this::runScheduledWork), COUPON, null);
        assertFalse(manager.activePasses.contains(coupon));
        assertTrue(manager.getPasses().contains(coupon));
        int sent = broadcasts(RELEVANCE).size();
        manager.updateRelevantPasses();
        assertEquals(sent, broadcasts(RELEVANCE).size());
    }

    @Test
    public void deletedNotificationLetsTheSameRelevanceBroadcastAgain() throws Exception {
        manager = launch();
        Passbook coupon = pass(COUPON, inHours(1), "locations");
        add(coupon);
        // Re-evaluating with relevance unchanged sends no second broadcast.
        int sent = broadcasts(RELEVANCE).size();
        manager.updateRelevantPasses();
        assertEquals(sent, broadcasts(RELEVANCE).size());

        // After onNotificationDeleted, the same relevance is broadcast again on the next
        // evaluation.
        manager.onNotificationDeleted(coupon);
        assertRelevance(evaluate(manager::updateRelevantPasses), COUPON, dateText(coupon));
    }

    @Test
    public void clearPassesLocalEndsRelevanceAndEmptiesTheWallet() throws Exception {
        manager = launch();
        add(pass(COUPON, inHours(1), "locations"));
        add(pass(GENERIC, inHours(-10)));
        int sent = broadcasts(RELEVANCE).size();
        // Clearing sends one ended broadcast per pass, both for the relevant coupon and for the
        // generic pass dated ten hours back, then empties the wallet.
        manager.clearPassesLocal();
        // Exactly the next two broadcasts are taken, and find looks them up by serial, so their
        // order does not matter.
        List<Intent> cleared = broadcasts(RELEVANCE).subList(sent, sent + 2);
        assertRelevance(find(cleared, COUPON), COUPON, null);
        assertRelevance(find(cleared, GENERIC), GENERIC, null);
        assertTrue(manager.getPasses().isEmpty());
        assertEquals(null, manager.getPass(COUPON));
        // Row removal is awaited instead of asserted at once, because it completes later.
        await(() -> row(COUPON) == null && row(GENERIC) == null);
    }

    /** Writes the pass file with the relevant date (null removes it) and without the keys, then fetches it. */
    private Passbook pass(String serial, String relevantDate, String... removed) throws Exception {
        File file = new File(data, "passes/" + serial + ".json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        JSONObject passData = json.getJSONObject("pass").getJSONObject("data").put("relevantDate", relevantDate);
        for (String key : removed) {
            passData.remove(key);
        }
        // The edited JSON is written back before the fetch, so the returned Passbook carries the
        // new date and lacks the removed keys.
        Files.write(file.toPath(), json.toString().getBytes());
        return fetch(serial);
    }

    /** Runs the enqueued relevance work as WorkManager would, with its own input. */
    private void runScheduledWork() {
        try {
            // A single unique work is expected. Its stored input is read from WorkManager's
            // database off the main thread, TaskWorker runs synchronously with Runnable::run as
            // its executor, and draining the main looper delivers any posted broadcasts.
            WorkInfo info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WORK).get().get(0);
            Data input = inBackground(() -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString()).input);
            new TaskWorker(app, new WorkerParameters(info.getId(), input, Collections.emptyList(),
                    new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            // Checked exceptions are wrapped so the method can serve as a Runnable for evaluate.
            throw new RuntimeException(e);
        }
    }

    /** Runs the call and returns the one relevance broadcast it sent. */
    private Intent evaluate(Runnable call) {
        // Counting before and after requires exactly one new broadcast; none or several fails the
        // assertion.
        int sent = broadcasts(RELEVANCE).size();
        call.run();
        List<Intent> intents = broadcasts(RELEVANCE);
        assertEquals(sent + 1, intents.size());
        return intents.get(sent);
    }

    /** A started broadcast with the text, or an ended one when text is null. */
    private static void assertRelevance(Intent intent, String serial, String text) {
        assertEquals(serial, ((Passbook) intent.getParcelableExtra("re.notifica.intent.extra.Passbook")).getSerialNumber());
        // The relevance extra defaults to the opposite of the expected value, so a missing extra
        // fails the check.
        assertEquals(text != null, intent.getBooleanExtra("re.notifica.intent.extra.PassbookRelevance", text == null));
        assertEquals(text, intent.getStringExtra("re.notifica.intent.extra.RelevanceText"));
        // The broadcast must be explicit, addressed to Receiver.
        assertEquals(Receiver.class.getName(), intent.getComponent().getClassName());
    }

    private Intent last() {
        List<Intent> intents = broadcasts(RELEVANCE);
        return intents.get(intents.size() - 1);
    }

    private static Intent find(List<Intent> intents, String serial) {
        // get() throws when no intent carries the serial.
        return intents.stream().filter(i -> ((Passbook) i.getParcelableExtra("re.notifica.intent.extra.Passbook")).getSerialNumber().equals(serial)).findFirst().get();
    }

    private static Date date(Passbook pass, int hours) throws Exception {
        // int hours times long HOUR is computed in long, so large offsets do not overflow.
        return new Date(PassbookUtils.parseDate(pass.getRelevantDate()).getTime() + hours * HOUR);
    }

    private String dateText(Passbook pass) throws Exception {
        // Expected text: the app's relevance string filled with the relevant time in the default
        // short time format.
        return app.getString(R.string.notificare_passbook_absolute_date_relevance_text,
                DateFormat.getTimeInstance(DateFormat.SHORT).format(date(pass, 0)));
    }

    private static Location near(PassbookLocation place, double metres) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is about 111195 m, so this moves the point north by the given
        // metres while keeping its longitude.
        location.setLatitude(place.getLatitude() + metres / 111195);
        location.setLongitude(place.getLongitude());
        // The fix is stamped with the current time, like a fresh reading.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void lastKnownLocation(Location location) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and given the location, so a last-known lookup through
        // LocationManager returns it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }
}
