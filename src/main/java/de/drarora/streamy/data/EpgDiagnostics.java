/*
 * Accumulates static counters and flags for one EPG scan and renders them through decorate as a
 * diagnosis block appended to a message. The counters cover short and full requests, HTTP
 * successes, failures, JSON and parsed rows, and cache and mapping sizes, along with the XMLTV
 * background task state. reset starts a new scan, the xmltv methods track the XMLTV task, and
 * failures pass through safeError, which reduces each error to a short label. All state is static
 * and unsynchronized.
 */
package de.drarora.streamy.data;

import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.Programme;

import java.net.SocketTimeoutException;
import java.util.List;

import org.json.JSONException;

/** Small, non-secret runtime counters for the EPG diagnosis text. */
public final class EpgDiagnostics {
    private static boolean started;
    private static boolean xmltvPending;
    private static boolean xmltvLoaded;
    private static boolean xmltvFailed;
    private static boolean xmltvWasStarted;
    private static long xmltvBytes;
    private static String xmltvError = "";
    private static String lastError = "";
    private static int shortRequests;
    private static int fullRequests;
    private static int httpSuccesses;
    private static int shortFailures;
    private static int fullFailures;
    private static int taskFailures;
    private static int jsonRows;
    private static int parsedRows;
    private static int parsedCurrent;
    private static int cacheChannels;
    private static int cacheRows;
    private static int mappedChannels;
    private static int mappedRows;
    private static int missingStreamIds;

    private EpgDiagnostics() {
    }

    /**
     * When an XMLTV task is pending, one reset clears only the pending flag and keeps its result
     * and the last error; the next reset clears them as well. Example: after xmltvLoaded(1000), a
     * reset still shows "geladen, 1000 Bytes", and a second reset shows "nicht gestartet".
     */
    public static void reset() {
        // The XMLTV state of a pending background task survives one reset.
        boolean keepXmltv = xmltvPending;
        if (xmltvPending) {
            xmltvPending = false;
        } else {
            xmltvLoaded = false;
            xmltvFailed = false;
            xmltvWasStarted = false;
            xmltvBytes = 0L;
            xmltvError = "";
        }
        shortRequests = 0;
        fullRequests = 0;
        httpSuccesses = 0;
        shortFailures = 0;
        fullFailures = 0;
        taskFailures = 0;
        jsonRows = 0;
        parsedRows = 0;
        parsedCurrent = 0;
        cacheChannels = 0;
        cacheRows = 0;
        mappedChannels = 0;
        mappedRows = 0;
        missingStreamIds = 0;
        started = true;
        // A pending XMLTV task keeps the last error.
        if (!keepXmltv) lastError = "";
    }

    public static void xmltvStarted() {
        started = true;
        xmltvPending = true;
        xmltvWasStarted = true;
        xmltvFailed = false;
        xmltvLoaded = false;
        xmltvBytes = 0L;
        xmltvError = "";
        lastError = "";
    }

    /**
     * Sets the pending flag so the loaded size survives the next reset.
     */
    public static void xmltvLoaded(long bytes) {
        started = true;
        xmltvBytes = bytes;
        xmltvPending = true;
        xmltvWasStarted = true;
        xmltvLoaded = true;
        xmltvFailed = false;
    }

    /**
     * Also sets the pending flag, so the failure label and lastError survive the next reset.
     */
    public static void xmltvFailure(Throwable error) {
        started = true;
        xmltvFailed = true;
        xmltvPending = true;
        xmltvWasStarted = true;
        xmltvLoaded = false;
        xmltvError = safeError(error);
        lastError = xmltvError;
    }

    /**
     * Short and full requests each count separately, and both count an entry without a usable
     * stream id.
     */
    public static void beginShort(MediaEntry entry) {
        started = true;
        shortRequests++;
        recordStreamId(entry);
    }

    public static void beginFull(MediaEntry entry) {
        started = true;
        fullRequests++;
        recordStreamId(entry);
    }

    /**
     * Short and full successes share a single counter, as short and full JSON rows share jsonRows.
     */
    public static void shortHttpSuccess() {
        httpSuccesses++;
    }

    public static void fullHttpSuccess() {
        httpSuccesses++;
    }

    public static void shortFailure(Throwable error) {
        shortFailures++;
        lastError = safeError(error);
    }

    public static void fullFailure(Throwable error) {
        fullFailures++;
        lastError = safeError(error);
    }

    public static void taskFailure(Throwable error) {
        taskFailures++;
        lastError = safeError(error);
    }

    public static void shortJsonRows(int rows) {
        jsonRows += rows;
    }

    public static void fullJsonRows(int rows) {
        jsonRows += rows;
    }

    public static void shortParsed(List<?> entries) {
        recordParsed(entries);
    }

    public static void fullParsed(List<?> entries) {
        recordParsed(entries);
    }

    /**
     * Every item adds to parsedRows, but only a Programme with start <= now < end adds to
     * parsedCurrent. Example: a programme running from 10:00 to 11:00 is not current at exactly
     * 11:00.
     */
    private static void recordParsed(List<?> entries) {
        if (entries == null) return;
        parsedRows += entries.size();
        long now = System.currentTimeMillis();
        for (Object item : entries) {
            if (!(item instanceof Programme)) continue;
            Programme entry = (Programme) item;
            if (entry.getStartMillis() <= now && entry.getEndMillis() > now) {
                parsedCurrent++;
            }
        }
    }

    /**
     * Each non-empty list counts as one channel, so this expects one call per channel; an empty
     * list adds no channel.
     */
    public static void cache(List<?> entries) {
        if (entries == null) return;
        cacheRows += entries.size();
        if (!entries.isEmpty()) cacheChannels++;
    }

    public static void mapped(List<?> entries) {
        if (entries == null) return;
        mappedRows += entries.size();
        if (!entries.isEmpty()) mappedChannels++;
    }

    private static void recordStreamId(MediaEntry entry) {
        // A null entry, a null stream id and a blank stream id each count as missing.
        if (entry == null || entry.getStreamId() == null || entry.getStreamId().trim().isEmpty()) {
            missingStreamIds++;
        }
    }

    /**
     * Before any scan has started, only a placeholder line is added. The XMLTV status takes the
     * first match in this order: not started, failed, loaded, started.
     */
    public static String decorate(String base) {
        String safeBase = base == null ? "" : base;
        StringBuilder text = new StringBuilder();
        text.append(safeBase).append("\n\nEPG-Diagnose\n");
        if (!started) {
            text.append("Scanner noch nicht gestartet.");
            return text.toString();
        }
        text.append("XMLTV: ");
        if (!xmltvWasStarted) {
            text.append("nicht gestartet");
        } else if (xmltvFailed) {
            text.append("Fehler");
            if (xmltvError != null && !xmltvError.isEmpty()) {
                text.append(" (").append(xmltvError).append(")");
            }
        } else if (xmltvLoaded) {
            text.append("geladen, ").append(xmltvBytes).append(" Bytes");
        } else {
            text.append("gestartet");
        }
        text.append("\n");
        text.append("Endpoint: ");
        // With only short requests, this line reads "noch kein Abruf -> get_short_epg".
        if (fullRequests > 0) text.append("get_simple_data_table");
        else text.append("noch kein Abruf");
        if (shortRequests > 0) text.append(" -> get_short_epg");
        text.append("\n");
        // The error figure is the sum of short, full and task failures.
        text.append("Abrufe: kurz ").append(shortRequests)
                .append(" / voll ").append(fullRequests)
                .append(" | HTTP OK: ").append(httpSuccesses)
                .append(" | Fehler: ").append(shortFailures + fullFailures + taskFailures).append("\n");
        text.append("JSON-Zeilen: ").append(jsonRows)
                .append(" | geparst: ").append(parsedRows)
                .append(" | aktuell: ").append(parsedCurrent).append("\n");
        text.append("Cache: ").append(cacheChannels).append(" Sender / ")
                .append(cacheRows).append(" Programme\n");
        text.append("Zuordnung: ").append(mappedChannels).append(" Sender / ")
                .append(mappedRows).append(" Programme");
        if (missingStreamIds > 0) text.append("\nStream-ID fehlt bei ").append(missingStreamIds).append(" Abrufen.");
        if (lastError != null && !lastError.isEmpty()) text.append("\nLetzter Fehler: ").append(lastError);
        return text.toString();
    }

    /**
     * Timeouts and JSON errors get fixed labels, and HTTP status messages are kept up to 64
     * characters. Any other error shows only its class name, and a class without a simple name
     * gives "Unbekannter Fehler".
     */
    private static String safeError(Throwable error) {
        if (error == null) return "Unbekannter Fehler";
        if (error instanceof SocketTimeoutException) return "Zeitueberschreitung";
        if (error instanceof JSONException) return "JSON-Antwort ungueltig";
        String message = error.getMessage();
        if (message != null && message.startsWith("Server antwortet mit HTTP ")) {
            return message.substring(0, Math.min(64, message.length()));
        }
        String name = error.getClass().getSimpleName();
        return name == null || name.isEmpty() ? "Unbekannter Fehler" : name;
    }
}
