/*
 * Fetches a channel's guide from an XtreamClient with two strategies that try the full and short
 * guide calls in opposite order, reporting each attempt and failure to EpgDiagnostics. Neither
 * method throws for a client failure, and both return an empty list instead of null.
 */
package de.drarora.streamy.data;

import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.Programme;
import de.drarora.streamy.model.SourceConfig;

import java.util.Collections;
import java.util.List;

public final class XtreamEpgLoader {
    private XtreamEpgLoader() {}

    /**
     * True when at least one programme spans now, with the start inclusive and the end exclusive;
     * null or empty input gives false.
     */
    public static boolean hasCurrentSchedule(List<Programme> programmes) {
        if (programmes == null) return false;
        long now = System.currentTimeMillis();
        for (Programme programme : programmes) {
            if (programme.getStartMillis() <= now && programme.getEndMillis() > now) return true;
        }
        return false;
    }

    /**
     * The full guide is tried first and kept if usable. Otherwise the short guide is returned as
     * it is, even when it is not usable.
     */
    public static List<Programme> load(XtreamClient client, SourceConfig config, MediaEntry channel) {
        List<Programme> result = Collections.emptyList();
        EpgDiagnostics.beginFull(channel);
        try { result = client.loadEpgGuide(config, channel); } catch (Exception error) { EpgDiagnostics.fullFailure(error); }
        if (EpgBulkPreloader.hasUsableSchedule(result)) {
            return result;
        }
        EpgDiagnostics.beginShort(channel);
        try { result = client.loadEpgGuideShort(config, channel); } catch (Exception error) { EpgDiagnostics.shortFailure(error); result = Collections.emptyList(); }
        return result == null ? Collections.emptyList() : result;
    }

    /**
     * The short guide is kept only if it is usable and covers now. Otherwise the full guide
     * replaces it, whatever it holds.
     */
    public static List<Programme> loadForPreload(
            XtreamClient client, SourceConfig config, MediaEntry channel) {
        List<Programme> result = Collections.emptyList();
        EpgDiagnostics.beginShort(channel);
        try { result = client.loadEpgGuideShort(config, channel); }
        catch (Exception error) { EpgDiagnostics.shortFailure(error); }
        if (EpgBulkPreloader.hasUsableSchedule(result) && hasCurrentSchedule(result)) return result;
        EpgDiagnostics.beginFull(channel);
        try { result = client.loadEpgGuide(config, channel); }
        catch (Exception error) { EpgDiagnostics.fullFailure(error); result = Collections.emptyList(); }
        return result == null ? Collections.emptyList() : result;
    }
}
