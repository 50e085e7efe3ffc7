/*
 * Builds playable addresses for entries of a source: resolve prefers the entry's direct URL and
 * otherwise forms an Xtream server/route/user/password/stream.extension path,
 * resolveLiveWithExtension forces an extension for Xtream live channels, and resolveCatchup builds
 * a time-shift address for a programme that has started. When the source doesn't own the entry or
 * no address can be formed, the methods return an empty value. For non-Xtream sources catch-up
 * first expands the entry's template against the live URL, then tries to derive a timeshift path
 * from the live URL itself.
 */
package de.drarora.streamy.data;

import android.net.Uri;

import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.MediaEntry.Kind;
import de.drarora.streamy.model.Programme;
import de.drarora.streamy.model.SourceConfig;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class PlaybackResolver {
    private PlaybackResolver() {}

    /**
     * entry is read even when source is set, so it must not be null; a direct URL wins even for
     * Xtream sources, and a non-Xtream source without one gives an empty value.
     */
    public static String resolve(SourceConfig source, MediaEntry entry) {
        if (source == null || !source.getId().equals(entry.getSourceId())) {
            return "";
        }
        if (!entry.getDirectUrl().isEmpty()) {
            return entry.getDirectUrl();
        }
        if (source.getType() != SourceConfig.Type.XTREAM) {
            return "";
        }
        // Episodes use the series route; other kinds such as SERIES get no route and an empty
        // result.
        String route = entry.getKind() == Kind.LIVE ? "live" : entry.getKind() == Kind.MOVIE ? "movie" : entry.getKind() == Kind.EPISODE ? "series" : "";
        if (route.isEmpty()) {
            return "";
        }
        String extension = entry.getExtension().isEmpty() ? entry.getKind() == Kind.LIVE ? "ts" : "mp4" : entry.getExtension();
        return resolveXtream(source, entry, route, extension);
    }

    /**
     * Unlike resolve, this ignores the direct URL and stored extension and accepts null for either
     * argument.
     */
    public static String resolveLiveWithExtension(SourceConfig source, MediaEntry entry, String extension) {
        if (source == null || entry == null || source.getType() != SourceConfig.Type.XTREAM
                || entry.getKind() != Kind.LIVE || !source.getId().equals(entry.getSourceId())) {
            return "";
        }
        return resolveXtream(source, entry, "live", extension);
    }

    /** Erstellt einen Catch-up-Link für vergangene Sendungen. */
    public static String resolveCatchup(SourceConfig source, MediaEntry entry, Programme programme) {
        // A programme needs a positive start, an end after the start and a start before now, so
        // one that is still running qualifies.
        if (source == null || entry == null || programme == null || entry.getKind() != Kind.LIVE
                || !source.getId().equals(entry.getSourceId()) || programme.getStartMillis() <= 0L
                || programme.getEndMillis() <= programme.getStartMillis() || programme.getStartMillis() >= System.currentTimeMillis()) {
            return "";
        }
        // Both durations round up and have a floor: 90 min 30 s is 5,430,000 ms, giving 5430 s and
        // (5,430,000 + 59,999) / 60,000 = 91 min, while a 20 s programme gives 60 s and 1 min.
        long durationSeconds = Math.max(60L, (programme.getEndMillis() - programme.getStartMillis() + 999L) / 1_000L);
        long durationMinutes = Math.max(1L, (programme.getEndMillis() - programme.getStartMillis() + 59_999L) / 60_000L);
        String archiveStart = programme.getArchiveStart();
        // A stored archive start is used only in the yyyy-MM-dd:HH-mm shape; otherwise it is
        // formatted from the start in the device's default time zone, unlike the UTC values of the
        // template.
        if (!archiveStart.matches("\\d{4}-\\d{2}-\\d{2}:\\d{2}-\\d{2}")) {
            archiveStart = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
                    .format(new Date(programme.getStartMillis()));
        }
        if (source.getType() == SourceConfig.Type.XTREAM) {
            return source.normalizedServer() + "/timeshift/" + Uri.encode(source.getUsername()) + "/"
                    + Uri.encode(source.getPassword()) + "/" + durationMinutes + "/" + archiveStart
                    + "/" + Uri.encode(entry.getStreamId()) + ".ts";
        }
        String live = entry.getDirectUrl();
        if (live.isEmpty()) {
            return "";
        }
        String template = entry.getCatchupSource();
        // An expanded template wins; if it can't become an http or https address, derivation from
        // the live URL is tried next.
        if (!template.isEmpty()) {
            String resolved = resolveTemplateAddress(live,
                    expandCatchupTemplate(template, programme, durationSeconds, durationMinutes));
            if (!resolved.isEmpty()) {
                return resolved;
            }
        }
        return deriveXtreamCatchupFromLiveUrl(live, archiveStart, durationMinutes);
    }

    private static String resolveXtream(SourceConfig source, MediaEntry entry, String route, String extension) {
        return source.normalizedServer() + "/" + route + "/" + Uri.encode(source.getUsername()) + "/"
                + Uri.encode(source.getPassword()) + "/" + Uri.encode(entry.getStreamId()) + "." + Uri.encode(extension);
    }

    /**
     * "&amp;" is decoded before placeholders are replaced. Offset is the seconds since programme
     * start, never negative.
     */
    private static String expandCatchupTemplate(String template, Programme programme, long durationSeconds, long durationMinutes) {
        // The ${...} forms are replaced before the {...} forms, since '${start}' contains
        // '{start}' and would keep a stray '$'; {utc} and {lutc} give Unix seconds, so a start of
        // 1,700,000,000,000 ms gives 1700000000.
        long startSeconds = programme.getStartMillis() / 1_000L;
        long endSeconds = programme.getEndMillis() / 1_000L;
        long offsetSeconds = Math.max(0L, (System.currentTimeMillis() - programme.getStartMillis()) / 1_000L);
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String startUtc = utcFormat.format(new Date(programme.getStartMillis()));
        return template.replace("&amp;", "&")
                .replace("${start}", String.valueOf(startSeconds))
                .replace("${timestamp}", String.valueOf(startSeconds))
                .replace("${duration}", String.valueOf(durationSeconds))
                .replace("{utc:YmdHMS}", startUtc)
                .replace("{utc:YYYYMMDDhhmmss}", startUtc)
                .replace("{utc}", String.valueOf(startSeconds))
                .replace("{lutc}", String.valueOf(startSeconds))
                .replace("{timestamp}", String.valueOf(startSeconds))
                .replace("{start}", String.valueOf(startSeconds))
                .replace("{end}", String.valueOf(endSeconds))
                .replace("{duration}", String.valueOf(durationSeconds))
                .replace("{duration_minutes}", String.valueOf(durationMinutes))
                .replace("{offset}", String.valueOf(offsetSeconds));
    }

    /**
     * An absolute template is kept; '?…' replaces the live query, so 'a.m3u8?t=1' plus '?utc=5'
     * gives 'a.m3u8?utc=5'; '&…' joins the live query or starts one; anything else resolves
     * relative to the live URL.
     */
    private static String resolveTemplateAddress(String liveUrl, String template) {
        try {
            String value = template;
            if (!value.startsWith("http://") && !value.startsWith("https://")) {
                if (value.startsWith("?")) {
                    int query = liveUrl.indexOf('?');
                    value = (query >= 0 ? liveUrl.substring(0, query) : liveUrl) + value;
                } else if (value.startsWith("&")) {
                    value = liveUrl + (liveUrl.contains("?") ? value : "?" + value.substring(1));
                } else {
                    value = new URL(new URL(liveUrl), value).toString();
                }
            }
            // Only http and https results pass, compared case-insensitively; a malformed base or
            // another scheme yields an empty value.
            String normalized = value.toLowerCase(Locale.ROOT);
            return normalized.startsWith("https://") || normalized.startsWith("http://") ? value : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Expects 'live' followed by user, password and file, as in '/live/u/p/123.ts', and returns
     * '/timeshift/u/p/<minutes>/<start>/123.ts' on the same scheme and authority; the first 'live'
     * segment counts and the query is dropped.
     */
    private static String deriveXtreamCatchupFromLiveUrl(String liveUrl, String archiveStart, long durationMinutes) {
        try {
            Uri uri = Uri.parse(liveUrl);
            List<String> segments = uri.getPathSegments();
            int live = segments.indexOf("live");
            if (live < 0 || live + 3 >= segments.size()) {
                return "";
            }
            String fileName = segments.get(live + 3);
            int dot = fileName.lastIndexOf('.');
            String streamId = dot > 0 ? fileName.substring(0, dot) : fileName;
            if (streamId.isEmpty()) {
                return "";
            }
            return uri.getScheme() + "://" + uri.getEncodedAuthority()
                    + "/timeshift/" + Uri.encode(segments.get(live + 1))
                    + "/" + Uri.encode(segments.get(live + 2))
                    + "/" + durationMinutes + "/" + archiveStart
                    + "/" + Uri.encode(streamId) + ".ts";
        } catch (Exception ignored) {
            return "";
        }
    }
}
