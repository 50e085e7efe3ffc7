/*
 * Runs one DeviceSyncClient operation, chosen by name, off the main thread and reports to an
 * optional listener on the main thread. doInBackground maps "start", "claim", "status", "sync" and
 * "revoke" to the client calls and turns any failure into a stored error with a null result. When
 * a failure message reports the link as invalid, local sync state is cleared before the listener
 * hears of it.
 */
package de.drarora.streamy.sync;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

public final class DeviceSyncTask extends AsyncTask<Void, Void, JSONObject> {
    public interface Listener {
        void onDeviceSyncFinished(String operation, JSONObject result, Throwable error);
    }

    private final Context context;
    private final String operation;
    private final String code;
    private final Listener listener;
    private Throwable error;

    public DeviceSyncTask(Context context, String operation, String code, Listener listener) {
        // The application context is kept so a task outliving its Activity holds no reference to
        // it.
        this.context = context.getApplicationContext();
        this.operation = operation;
        this.code = code;
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Void... arguments) {
        try {
            if ("start".equals(operation)) {
                return DeviceSyncClient.startPairing(context);
            }
            if ("claim".equals(operation)) {
                return DeviceSyncClient.claimPairing(context, code);
            }
            if ("status".equals(operation)) {
                return DeviceSyncClient.pairingStatus(context);
            }
            if ("sync".equals(operation)) {
                return DeviceSyncClient.syncNow(context);
            }
            if ("revoke".equals(operation)) {
                return DeviceSyncClient.revoke(context);
            }
            // An unknown operation name reaches the listener as an ordinary error.
            throw new IllegalArgumentException("Unbekannte Synchronisierungsaktion.");
        } catch (Throwable caught) {
            String message = caught.getMessage();
            // Drop the local link when the server reports it as no longer valid.
            if (message != null
                    && ("Dieses Gerät ist nicht mehr verbunden.".equals(message)
                    || "Geräte-Anmeldung ist ungültig.".equals(message))) {
                DeviceSyncClient.clear(context);
            }
            // Kept for onPostExecute; on failure the result passed on is null.
            error = caught;
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Without a listener the outcome is dropped; any link clearing has already happened in the
        // background.
        if (listener != null) {
            listener.onDeviceSyncFinished(operation, result, error);
        }
    }
}
