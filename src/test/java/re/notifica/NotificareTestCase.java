/*
 * Base class for the library tests. Before each test it copies the stub data into a temp
 * directory, starts PushApiStub on it, and resets the WorkManager, database and Notificare state
 * so nothing carries over between tests; after each test it stops the stub and closes the database
 * once queued work has finished. The helpers let tests launch the library, edit the stub's
 * answers, run database calls off the main thread, poll the main looper until a condition holds,
 * and read back requests and broadcasts. Result collects what asynchronous library calls return,
 * and await waits for it.
 */
package re.notifica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushapi.PushApiStub;
import re.notifica.database.NotificareDatabase;
import re.notifica.database.entity.PassEntity;
import re.notifica.passbook.Passbook;

/**
 * Starts the push API stand-in on a copy of stubs/data and gives the library the settings an app
 * would, as the app does before launch.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NotificareTestCase {
    /**
     * Serials of the sample passes, each of which names a file under passes in the stub data.
     */
    public static final String BOARDING = "50115f64-4df6-4c00-802e-6d66b0f6c1c0";
    public static final String COUPON = "b54a781b-6fff-4af4-aa44-934d37d04991";
    public static final String TICKET = "058cf3ad-e7d9-40a9-8570-1b2018f45f50";
    public static final String GENERIC = "3a3b147d-b133-4a0b-ad5b-99eaed144238";
    public static final String STORE_CARD = "ca735de6-a32d-4d17-9372-ab1b07c559e3";

    /**
     * Given to the library as its intent receiver. It does nothing; tests read broadcasts from the
     * shadow application instead.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    protected Application app;
    protected File data;
    protected PushApiStub stub;

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh copy for each test, so change and file deletions never touch stubs/data or
        // another test.
        data = Files.createTempDirectory("pushapi").toFile();
        Path source = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk visits a directory before its contents, so each directory is created
            // before any file is copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.toPath().resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The stub gets the same key and secret that Notificare is given below.
        stub = new PushApiStub(data, "key", "secret");

        // Clears the WorkManager left by an earlier test so that initialize can run again in the
        // same process.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        // Makes getInstance open a new database for this test.
        NotificareDatabase.instance = null;

        Notificare notificare = Notificare.shared();
        // Points the library at the stub's local address.
        notificare.setPushApiBaseUrl(stub.getBaseUrl());
        notificare.setWebPassBaseUrl("http://127.0.0.1/web");
        notificare.setApplicationKey("key");
        notificare.setApplicationSecret("secret");
        notificare.setIntentReceiver(Receiver.class);
        notificare.setPassbookLegacyMode(false);
        notificare.setBeaconClient(null);
        // Cleared so that launch waits for application info fetched in this test, not info left
        // over from the last one.
        notificare.applicationInfo = null;
    }

    @After
    public void stopStandIn() throws Exception {
        stub.stop();
        // The manager's database tasks run in order on this executor; close only after them.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        // Blocks until every task queued before it has run.
        drained.get();
        if (NotificareDatabase.instance != null) {
            NotificareDatabase.instance.close();
        }
    }

    /** Launches as the app does and waits for the application info. */
    protected NotificarePassbookManager launch() {
        Notificare.shared().launch(app);
        await(() -> Notificare.shared().getApplicationInfo() != null);
        return Notificare.shared().getPassbookManager();
    }

    /** Runs a database call off the main thread, as Room requires, and returns its result. */
    protected static <T> T inBackground(Callable<T> call) throws Exception {
        // get rethrows a failure as ExecutionException, which reaches the test through throws
        // Exception.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Robolectric runs main-looper posts only when the looper is idled, so callbacks and
            // the update that TaskWorker posts happen here.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets background threads make progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected boolean requested(String prefix) {
        // Matches by prefix, so a path check still passes when a query string follows the path.
        return stub.getRequests().stream().anyMatch(r -> r.startsWith(prefix));
    }

    /** The broadcasts sent with the action, in order. */
    protected List<Intent> broadcasts(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** Fetches a pass through the library, as the viewer and refresh do. */
    protected Passbook fetch(String serial) {
        Result<Passbook> result = new Result<>();
        Notificare.shared().getPassbookManager().fetchPassbook(serial, result);
        // Waits until the callback fires; on error the value is null and the error stays in
        // result.
        return result.await();
    }

    /** Replaces text in a sample pass file, as the push API's next answer. */
    protected void change(String serial, String from, String to) throws Exception {
        Path file = data.toPath().resolve("passes/" + serial + ".json");
        // Replaces every match in the file, not just the first.
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    /** A pass date the given number of hours from now. */
    protected static String inHours(int hours) {
        // The multiplier is a long, so the product can't overflow int; one hour adds 3,600,000 ms.
        // The pattern has minute precision and an offset such as +0200.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US).format(new Date(System.currentTimeMillis() + hours * 3600000L));
    }

    /** The stored row for the serial, or null. */
    protected PassEntity row(String serial) {
        try {
            // Reads all rows and filters them in memory; a serial with no row gives null.
            return inBackground(() -> NotificareDatabase.getInstance(app).passDao().getPasses().stream()
                    .filter(e -> serial.equals(e.getSerialNumber())).findFirst().orElse(null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected Result<Boolean> add(Passbook pass) {
        Result<Boolean> result = new Result<>();
        Notificare.shared().getPassbookManager().addPass(pass, result);
        // Returns the Result itself, so the caller can read the error as well as the value.
        result.await();
        return result;
    }

    /** The relevance flags broadcast for the serial, in order. */
    protected List<Boolean> relevance(String serial) {
        List<Boolean> flags = new ArrayList<>();
        for (Intent intent : broadcasts("re.notifica.intent.action.PassbookRelevance")) {
            // Intents for other serials are skipped, and a missing flag counts as false.
            if (serial.equals(intent.<Passbook>getParcelableExtra("re.notifica.intent.extra.Passbook").getSerialNumber())) {
                flags.add(intent.getBooleanExtra("re.notifica.intent.extra.PassbookRelevance", false));
            }
        }
        return flags;
    }

    /** The texts of the update broadcasts, in order. */
    protected List<String> updates() {
        List<String> texts = new ArrayList<>();
        for (Intent intent : broadcasts("re.notifica.intent.action.PassbookUpdate")) {
            // Adds each intent's update text, which is null where the extra is absent.
            texts.add(intent.getStringExtra("re.notifica.intent.extra.UpdateText"));
        }
        return texts;
    }

    /** A callback that keeps what reached it. */
    public static class Result<T> implements NotificareCallback<T> {
        public T value;
        public NotificareError error;
        /**
         * Set by either callback, so await returns after a success or an error alike.
         */
        public boolean done;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(NotificareError e) {
            error = e;
            done = true;
        }

        public T await() {
            NotificareTestCase.await(() -> done);
            return value;
        }
    }
}
