package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushapi.PushApiStub;
import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.NotificarePassbookManager;
import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.ui.PassbookActivity;
import re.notifica.ui.PassbookViewerFragment;

/**
 * The example of README: does a host app's part under Robolectric and no more. It starts the push
 * API stand-in on stubs/data, gives the settings, launches the library, opens the boarding pass in
 * PassbookActivity and prints what the screen shows, then adds the pass to the wallet and prints
 * the wallet. Run with: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static final String SERIAL = "50115f64-4df6-4c00-802e-6d66b0f6c1c0";

    /** The app's receiver of the library's intents; this example needs none of them. */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        PushApiStub stub = new PushApiStub(new File("stubs/data"), "key", "secret");
        try {
            WorkManager.initialize(app, new Configuration.Builder().build());
            Notificare notificare = Notificare.shared();
            notificare.setPushApiBaseUrl(stub.getBaseUrl());
            notificare.setApplicationKey("key");
            notificare.setApplicationSecret("secret");
            notificare.setPassbookLegacyMode(true);
            notificare.setIntentReceiver(Receiver.class);
            notificare.launch(app);
            await("application info", () -> notificare.getApplicationInfo() != null);
            NotificarePassbookManager manager = notificare.getPassbookManager();

            manager.open(SERIAL);
            Intent[] started = new Intent[1];
            await("viewer started", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            PassbookActivity activity = Robolectric.buildActivity(PassbookActivity.class, started[0]).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            PassbookViewerFragment viewer = (PassbookViewerFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            Fragment front = viewer.getChildFragmentManager().findFragmentById(R.id.frame_container);
            check("pass shown", !viewer.errorThrown && front != null && front.getView() != null);
            System.out.println("Title: " + activity.getTitle());
            System.out.println("Front of the pass:");
            List<String> texts = new ArrayList<>();
            collectTexts(front.getView(), texts);
            for (String text : texts) {
                System.out.println("  " + text);
            }

            Passbook pass = viewer.pass;
            boolean[] added = new boolean[1];
            manager.addPass(pass, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    added[0] = true;
                }

                @Override
                public void onError(NotificareError error) {
                    throw new AssertionError("addPass failed: " + error.getMessage());
                }
            });
            await("pass added", () -> added[0]);
            System.out.println("Wallet:");
            for (Passbook p : manager.getPasses()) {
                System.out.println("  " + p.getSerialNumber() + " " + NotificarePassbookManager.toPassbookTypeString(p));
            }
        } finally {
            stub.stop();
        }
    }

    /** The texts of the visible, non-empty TextViews under view, in layout order. */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    private static void await(String step, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            check(step, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void check(String step, boolean ok) {
        if (!ok) {
            throw new AssertionError("step did not complete: " + step);
        }
    }
}
