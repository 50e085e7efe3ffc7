/*
 * Keeps the catalog import stage and the last import error in static fields so decorate can append
 * them to a user-facing message. begin resets both fields, stage advances the stage, and failure
 * records where and why the import stopped. The fields are static and unsynchronized, so all
 * callers share them.
 */
package de.drarora.streamy.data;

/** Records the current catalog import stage and last error for display. */
public final class CatalogLoadDiagnostics {
    private static String stage = "Noch nicht gestartet";
    private static String error = "";

    private CatalogLoadDiagnostics() {
    }

    public static void begin() {
        stage = "Anmeldung wird geprüft";
        error = "";
    }

    public static void stage(String value) {
        if (value != null) {
            stage = value;
        }
    }

    /**
     * Prefers the trimmed exception message; a null or blank message falls back to the exception's
     * simple class name.
     */
    public static void failure(String stepName, Throwable importError) {
        stage = stepName;
        if (importError == null) {
            error = "Unbekannter Fehler";
            return;
        }
        String detail = importError.getMessage();
        error = detail == null || detail.trim().isEmpty()
                ? importError.getClass().getSimpleName()
                : detail.trim();
    }

    /**
     * A null message yields only the diagnosis block, and the error line appears only after
     * failure has set a non-empty error.
     */
    public static String decorate(String message) {
        String base = message == null ? "" : message;
        StringBuilder value = new StringBuilder(base);
        value.append("\n\nKatalog-Diagnose\nStand: ").append(stage);
        if (error != null && !error.isEmpty()) {
            value.append("\nLetzter Importfehler: ").append(error);
        }
        return value.toString();
    }
}
