/*
 * Handles WorkManager jobs for the library. doWork reads the task name from the input data and,
 * for the passbook relevance update, hands the work to the passbook manager on the main thread;
 * any other or missing name ends the job as a success with no effect.
 */
package re.notifica.worker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import re.notifica.Notificare;

/**
 * Runs the library's scheduled tasks. The input "type" names the task.
 */
public class TaskWorker extends Worker {
    /**
     * Key in the work's input Data that holds the task name.
     */
    public static final String KEY_TYPE = "type";
    public static final String TASK_PASSBOOK_RELEVANCE_UPDATE = "re.notifica.task.passbook.RelevanceUpdate";

    public TaskWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * The passbook manager is only used on the main thread, so the relevance update is posted
     * there and the work counts as done once posted. Unknown types do nothing.
     */
    @NonNull
    @Override
    public Result doWork() {
        String type = getInputData().getString(KEY_TYPE);

        // Comparing from the constant's side means a missing key, where getString returns null,
        // can't throw.
        if (TASK_PASSBOOK_RELEVANCE_UPDATE.equals(type)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Notificare.shared().getPassbookManager().handleScheduledRelevanceUpdate();
                }
            });
        }

        // Success is returned before the posted update has run, so a failure inside the update
        // never makes WorkManager retry.
        return Result.success();
    }
}
