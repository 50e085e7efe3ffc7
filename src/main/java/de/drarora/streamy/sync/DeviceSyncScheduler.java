/*
 * Starts background syncing once per process: an immediate sync, and on TVs a repeating tick every
 * 30 s on the main looper. Each sync is a listener-less DeviceSyncTask that runs only when the
 * device is linked.
 */
package de.drarora.streamy.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class DeviceSyncScheduler {
    /**
     * Process-wide flag; later start calls return without doing anything.
     */
    private static boolean started;

    private DeviceSyncScheduler() {
    }

    public static void start(Context context) {
        if (started) {
            return;
        }
        started = true;
        // The application context is kept so the repeating tick holds no Activity.
        Context app = context.getApplicationContext();
        syncOnce(app);
        if (DeviceSyncClient.isTelevision(app)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Tick(app, handler), 30_000);
        }
    }

    public static void syncOnce(Context context) {
        if (DeviceSyncClient.isLinked(context)) {
            // Without a listener the result is dropped, but DeviceSyncTask still clears the link
            // on its invalid-link messages.
            new DeviceSyncTask(context, "sync", null, null).execute();
        }
    }

    public static final class Tick implements Runnable {
        private final Context context;
        private final Handler handler;

        public Tick(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (DeviceSyncClient.isLinked(context)) {
                syncOnce(context);
            }
            // Reposts itself whatever the link state, so a TV paired later starts syncing on a
            // following tick.
            handler.postDelayed(this, 30_000);
        }
    }
}
