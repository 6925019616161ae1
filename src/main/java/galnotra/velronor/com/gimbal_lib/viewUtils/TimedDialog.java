/*
 * Shows an AlertDialog and dismisses it after a delay, using a single-thread scheduled executor.
 */
package galnotra.velronor.com.gimbal_lib.viewUtils;

import android.app.AlertDialog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimedDialog {

    private AlertDialog dialog;

    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public TimedDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void showFor(long milliSeconds) {
        // Each call shuts the executor down, so a later call needs a fresh one.
        if (scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };

        scheduler.schedule(runnable, milliSeconds, TimeUnit.MILLISECONDS);
        // Shutdown stops new tasks, but the default policy still runs the dismiss already
        // scheduled, and that dismiss runs on the executor thread.
        scheduler.shutdown();
        if (null != dialog) {
            dialog.show();
        }
    }
}
