/*
 * Keeps a one-shot "resume live TV" flag in one private preferences file, and the last live source
 * and entry IDs plus the accent color in another. rememberLiveEntry records a live entry and
 * raises the flag. shouldAutoResume reads the flag and then lowers it, but only for a launcher
 * start. hasThemeChangedAndClear also lowers the flag and compares accents. Entries and the active
 * source are reached through reflection on getKind, getActiveSource and getId, so any failure
 * there only skips the write. releaseNotes picks a localized bullet text by language code, and any
 * unlisted language gets the German text.
 */
package de.drarora.streamy.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;

/**
 * Small preference-backed gate for live resume and theme change handling.
 */
public final class ResumeGate {
    private static final String SETTINGS_FILE = "streamy_settings_v1";
    private static final String RESUME_FILE = "streamy_resume_v1";
    private static final String KEY_ACCENT_COLOR = "accent_color";
    private static final String KEY_RESUME_LAST_LIVE = "resume_last_live";
    private static final String KEY_LAST_LIVE_SOURCE_ID = "last_live_source_id";
    private static final String KEY_LAST_LIVE_ENTRY_ID = "last_live_entry_id";

    private ResumeGate() { }

    /** Starts directly into Live TV only when this process was opened from the launcher. */
    public static boolean shouldAutoResume(Activity activity) {
        // A null activity, or an activity without an intent, ends up here as a null intent and so
        // returns false.
        Intent intent = activity == null ? null : activity.getIntent();
        // Only an ACTION_MAIN intent with the launcher category passes. Any other start returns
        // false and leaves the stored flag untouched, so it is still pending for the next launcher
        // start.
        if (intent == null
                || !Intent.ACTION_MAIN.equals(intent.getAction())
                || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            return false;
        }
        SharedPreferences resume = resumePreferences(activity);
        // A missing key, or a key stored with a non-boolean type, reads as false.
        boolean enabled = safeBoolean(resume, KEY_RESUME_LAST_LIVE, false);
        // One valid exit cannot silently resume future launches.
        resume.edit().putBoolean(KEY_RESUME_LAST_LIVE, false).apply();
        // Returns the value read before clearing. The first launcher start after rememberLiveEntry
        // gives true, and every later one gives false until another live entry is remembered.
        return enabled;
    }

    /**
     * Clears the pending resume and returns true if the stored accent differs from the applied one.
     */
    public static boolean hasThemeChangedAndClear(Context context, String appliedAccent) {
        // The flag is cleared before the null check, so it is lowered even when no accent was
        // applied.
        resumePreferences(context).edit().putBoolean(KEY_RESUME_LAST_LIVE, false).apply();
        if (appliedAccent == null) return false;
        // A missing key reads as "purple", and any unrecognized stored value is also compared as
        // "purple".
        String current = normalizedAccent(safeString(settingsPreferences(context), KEY_ACCENT_COLOR, "purple"));
        // For example, applied "blue" and stored "green" gives true, and applied "purple" with a
        // stored unknown value gives false.
        return !appliedAccent.equals(current);
    }

    /** Stores only live TV entries. Other kinds are ignored. */
    public static void rememberLiveEntry(Context context, Object entry) {
        if (context == null || entry == null) return;
        try {
            // The entry passes only if getKind returns something whose toString is exactly "LIVE",
            // such as an enum constant of that name.
            Object kind = entry.getClass().getMethod("getKind").invoke(entry);
            if (!(kind != null && "LIVE".equals(kind.toString()))) return;
            Context app = context.getApplicationContext();
            // If the application class has no public getActiveSource method, the exception is
            // caught below and nothing is stored.
            Object source = app.getClass().getMethod("getActiveSource").invoke(app);
            if (source == null) return;
            String sourceId = stringResult(source, "getId");
            String entryId = stringResult(entry, "getId");
            // stringResult turns non-String results into "", so a blank ID or a non-String ID
            // aborts the save without touching the flag.
            if (sourceId.isEmpty() || entryId.isEmpty()) return;
            // The IDs go to the settings file and the flag to the resume file in two separate
            // asynchronous apply calls, with the IDs written first.
            settingsPreferences(context).edit()
                    .putString(KEY_LAST_LIVE_SOURCE_ID, sourceId)
                    .putString(KEY_LAST_LIVE_ENTRY_ID, entryId)
                    .apply();
            resumePreferences(context).edit().putBoolean(KEY_RESUME_LAST_LIVE, true).apply();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Reflection failures leave the resume state unchanged.
        }
    }

    /**
     * On API 24 and later the first locale of the configuration's locale list is used, and older
     * versions read the single locale field. Matching uses only the language part, so "en-GB"
     * selects the "en" text.
     */
    public static String releaseNotes(Activity activity) {
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? activity.getResources().getConfiguration().getLocales().get(0)
                : activity.getResources().getConfiguration().locale;
        String language = locale == null ? Locale.getDefault().getLanguage() : locale.getLanguage();
        switch (language) {
            case "en": return "• The last channel resumes only when Streamy was left during live playback\n• Leaving from the catalogue, films, series or settings no longer starts a channel\n• The last channel remains saved for list position and returning from the player";
            case "tr": return "• Son kanal yalnızca canlı yayın sırasında Streamy’den çıkıldıysa devam eder\n• Liste, film, dizi veya ayarlardan çıkınca artık kanal başlamaz\n• Son kanal liste konumu ve oynatıcıdan dönüş için kayıtlı kalır";
            case "fr": return "• La dernière chaîne reprend seulement si Streamy a été quitté pendant le direct\n• Quitter depuis la liste, les films, les séries ou les réglages ne lance plus de chaîne\n• La dernière chaîne reste mémorisée pour la position de la liste et le retour du lecteur";
            case "es": return "• El último canal solo continúa si se salió de Streamy durante la reproducción en directo\n• Salir desde la lista, películas, series o ajustes ya no inicia ningún canal\n• El último canal sigue guardado para la posición de la lista y volver del reproductor";
            case "it": return "• L’ultimo canale riparte solo se Streamy è stato lasciato durante la diretta\n• Uscire da elenco, film, serie o impostazioni non avvia più alcun canale\n• L’ultimo canale resta salvato per la posizione nell’elenco e il ritorno dal player";
            case "pl": return "• Ostatni kanał wznawia się tylko po wyjściu ze Streamy podczas transmisji\n• Wyjście z listy, filmów, seriali lub ustawień nie uruchamia już kanału\n• Ostatni kanał pozostaje zapisany dla pozycji listy i powrotu z odtwarzacza";
            default: return "• Der letzte Sender startet nur noch, wenn Streamy während der Wiedergabe verlassen wurde\n• Beim Verlassen aus Senderliste, Filmen, Serien oder Einstellungen startet kein Sender\n• Der letzte Sender bleibt für Listenposition und Rückkehr aus dem Player gespeichert";
        }
    }

    /**
     * The getter must be public and take no arguments. A String result is returned trimmed, and
     * any other result, including null, becomes "".
     */
    private static String stringResult(Object target, String method) throws ReflectiveOperationException {
        Object value = target.getClass().getMethod(method).invoke(target);
        return value instanceof String ? ((String) value).trim() : "";
    }

    /**
     * Both preference files are opened from the application context in private mode, so activity
     * and application callers share the same storage.
     */
    private static SharedPreferences resumePreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(RESUME_FILE, Context.MODE_PRIVATE);
    }

    private static SharedPreferences settingsPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * A ClassCastException means the key holds another type. Removing it means later reads return
     * the fallback without throwing.
     */
    private static boolean safeBoolean(SharedPreferences preferences, String key, boolean fallback) {
        try { return preferences.getBoolean(key, fallback); } catch (ClassCastException ignored) {
            preferences.edit().remove(key).apply();
            return fallback;
        }
    }

    private static String safeString(SharedPreferences preferences, String key, String fallback) {
        try {
            String value = preferences.getString(key, fallback);
            // The null check only matters when the fallback itself is null, because a missing key
            // already yields the fallback.
            return value == null ? fallback : value;
        } catch (ClassCastException ignored) {
            preferences.edit().remove(key).apply();
            return fallback;
        }
    }

    /**
     * Six accents are recognized. Anything else, including null, maps to "purple".
     */
    private static String normalizedAccent(String accent) {
        return "blue".equals(accent) || "green".equals(accent) || "orange".equals(accent)
                || "turquoise".equals(accent) || "pink".equals(accent) ? accent : "purple";
    }
}
