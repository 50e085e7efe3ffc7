/*
 * Logs an error with its stage and writes the stage, error class, message, stack trace and time to
 * a private SharedPreferences file, overwriting the previous record under the same keys.
 */
package de.drarora.streamy.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Persistent record of the last error and the stage it occurred in.
 */
public final class StreamyDiagnostics {
    private StreamyDiagnostics() {}

    public static void record(Context context, String stage, Throwable error) {
        try {
            Log.e("StreamyDiagnostics", stage, error);
            SharedPreferences.Editor editor = context.getSharedPreferences("streamy_settings_diag_v1", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_stage", stage)
                    .putString("error_class", error.getClass().getName());
            String message = error.getMessage();
            // A null message is stored as empty text. commit writes synchronously, so the record
            // is saved before record returns.
            editor.putString("error_message", message == null ? "" : message)
                    .putString("stacktrace", Log.getStackTraceString(error))
                    .putLong("timestamp", System.currentTimeMillis())
                    .commit();
        } catch (Throwable ignored) {
            // Failures while recording are ignored.
        }
    }
}
