/*
 * Reads a playlist line by line and turns each stream address that follows an #EXTINF directive
 * into a MediaEntry, and takes the guide address from the #EXTM3U header. Attributes, #EXTVLCOPT
 * request headers and the title wait in local variables of parse until an address line uses them,
 * so directives must come before their address. Static helpers read quoted attributes, pick
 * metadata, classify the kind and derive the file extension. The character and entry limits abort
 * the parse with an IOException, and Result carries the entries and the guide address.
 */
package de.drarora.streamy.data;

import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.MediaEntry.Kind;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Streaming-Parser für M3U-, M3U8- und M3U-Plus-Dateien. */
public final class M3uParser {
    /**
     * Counts address lines that become entries; the 250,001st such line aborts the whole parse
     * with an IOException, so no partial result comes back.
     */
    private static final int MAX_ENTRIES = 250_000;
    /**
     * 70 × 1024 × 1024 = 73,400,320 characters, counted after UTF-8 decoding and without line
     * terminators, so a file's byte size is not what is compared.
     */
    private static final long MAX_CHARACTERS = 70L * 1024L * 1024L;
    /**
     * Captures key and value of key="value" or key='value' with optional spaces around '='; the
     * value ends at the first quote of either kind, and keys may hold letters, digits, '_' and
     * '-'.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)\\s*=\\s*[\\\"']([^\\\"']*)[\\\"']");

    /**
     * Parses an in-memory playlist through the stream overload, so the limit breaches it reports
     * as IOException reach the caller wrapped in IllegalStateException.
     */
    public Result parse(String sourceId, String text) {
        try {
            return parse(sourceId, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    public Result parse(String sourceId, InputStream input) throws IOException {
        List<MediaEntry> entries = new ArrayList<>();
        String epgUrl = "";
        Map<String, String> pendingAttributes = null;
        Map<String, String> pendingRequestHeaders = null;
        String pendingTitle = "";
        int entryNumber = 0;
        long characters = 0L;
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8), 32 * 1024);

        String line;
        while ((line = reader.readLine()) != null) {
            characters += line.length();
            if (characters > MAX_CHARACTERS) {
                throw new IOException("M3U-Datei ist größer als das Sicherheitslimit.");
            }
            String current = line.trim();
            // trim() only removes characters up to U+0020, so a leading byte order mark survives
            // it; it is stripped here and the rest is trimmed again.
            if (current.startsWith("\ufeff")) {
                current = current.substring(1).trim();
            }
            if (current.isEmpty()) {
                continue;
            }

            // Directive prefixes are compared case-insensitively; a later #EXTM3U line replaces
            // epgUrl, with an empty value if it names none of x-tvg-url, url-tvg or tvg-url,
            // checked in that order.
            if (current.regionMatches(true, 0, "#EXTM3U", 0, 7)) {
                Map<String, String> header = attributes(current);
                epgUrl = firstNonEmpty(header.get("x-tvg-url"), header.get("url-tvg"), header.get("tvg-url"));
            } else if (current.regionMatches(true, 0, "#EXTINF", 0, 7)) {
                pendingAttributes = attributes(current);
                pendingRequestHeaders = new HashMap<>();
                // The title is the text after the last comma, so a comma inside the title cuts it:
                // '#EXTINF:-1,News, Sport' yields 'Sport'; with no comma, tvg-name or a
                // placeholder title is used.
                int comma = current.lastIndexOf(',');
                pendingTitle = comma >= 0 ? current.substring(comma + 1).trim() : valueOr(pendingAttributes, "tvg-name", "Unbenannter Eintrag");
            } else if (current.regionMatches(true, 0, "#EXTVLCOPT:", 0, 11) && pendingAttributes != null) {
                addVlcHeader(pendingRequestHeaders, current.substring(11));
            } else if (!current.startsWith("#") && pendingAttributes != null) {
                entryNumber++;
                if (entryNumber > MAX_ENTRIES) {
                    throw new IOException("M3U-Datei enthält zu viele Einträge.");
                }
                // valueOr keeps an attribute that is present but blank, so group-title="" gives a
                // blank category rather than the fallback.
                String category = valueOr(pendingAttributes, "group-title", "Ohne Kategorie").trim();
                String tvgId = firstNonEmpty(pendingAttributes.get("tvg-id"), pendingAttributes.get("channel-id"));
                String poster = valueOr(pendingAttributes, "tvg-logo", "");
                String synopsis = metadataFirst(pendingAttributes, "description", "plot", "tvg-description");
                String backdrop = metadataFirst(pendingAttributes, "backdrop", "backdrop-path", "fanart");
                String genre = metadataFirst(pendingAttributes, "genre", "group-title");
                String rating = metadataFirst(pendingAttributes, "rating");
                String releaseDate = metadataFirst(pendingAttributes, "release-date", "releasedate", "year");
                String duration = metadataFirst(pendingAttributes, "duration");
                Kind kind = classify(category, current, pendingAttributes.get("type"));
                String catchupType = metadataFirst(pendingAttributes, "catchup", "catchup-type");
                String catchupSource = metadataFirst(pendingAttributes, "catchup-source", "catchup-url", "timeshift-source");
                int catchupDays = firstPositiveInt(pendingAttributes.get("catchup-days"), pendingAttributes.get("tvg-rec"), pendingAttributes.get("timeshift"));
                // Catch-up applies only to LIVE entries: an explicit 'none' switches it off,
                // otherwise any catchup type, source or positive day count switches it on;
                // catchup="none" with catchup-days="7" stays false.
                boolean catchupAvailable = kind == Kind.LIVE && !"none".equalsIgnoreCase(catchupType)
                        && (!catchupType.isEmpty() || !catchupSource.isEmpty() || catchupDays > 0);
                // The id stays stable across imports: a name-based UUID over tvg-id (or the
                // title), address and title, prefixed with the source id; entries sharing all
                // three values get the same id.
                String id = sourceId + "|m3u|" + UUID.nameUUIDFromBytes((firstNonEmpty(tvgId, pendingTitle) + "|" + current + "|" + pendingTitle).getBytes(StandardCharsets.UTF_8));
                entries.add(new MediaEntry(sourceId, id, kind, pendingTitle.isEmpty() ? "Unbenannter Eintrag" : pendingTitle,
                        category, category, poster, tvgId, entryNumber, "",
                        extensionFrom(current, pendingAttributes.get("type")), current,
                        pendingRequestHeaders == null ? Collections.emptyMap() : pendingRequestHeaders,
                        synopsis, backdrop, genre, rating, releaseDate, duration, -1, -1,
                        catchupAvailable, catchupDays, catchupSource));
                pendingAttributes = null;
                pendingRequestHeaders = null;
                pendingTitle = "";
            }
        }
        return new Result(entries, epgUrl);
    }

    /**
     * Scans the whole line, including the title after the comma; keys are lower-cased with
     * Locale.ROOT so lookups use lower-case names, and a repeated key keeps its last value.
     */
    private static Map<String, String> attributes(String line) {
        Map<String, String> result = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line);
        while (matcher.find()) {
            result.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2));
        }
        return result;
    }

    /**
     * Looks for substrings in category, address and type joined by spaces and lower-cased; series
     * words are tested first, so the category 'Serien und Filme' gives SERIES, and anything
     * unmatched is LIVE.
     */
    private static Kind classify(String category, String url, String type) {
        String value = (category + " " + url + " " + (type == null ? "" : type)).toLowerCase(Locale.ROOT);
        if (value.contains("/series/") || value.contains(" serie") || value.contains("serien") || value.contains("type=series")) {
            return Kind.SERIES;
        }
        if (value.contains("/movie/") || value.contains(" movie") || value.contains("film") || value.contains("vod") || value.contains("type=movie")) {
            return Kind.MOVIE;
        }
        return Kind.LIVE;
    }

    /**
     * A type hint naming HLS or DASH wins; otherwise the suffix after the last dot of the address
     * without its query is used, but only if that dot follows the last slash: '/live/1.TS?x=1'
     * gives 'ts', '/live/stream' gives an empty value.
     */
    private static String extensionFrom(String url, String typeHint) {
        if (typeHint != null) {
            String type = typeHint.toLowerCase(Locale.ROOT);
            if (type.contains("hls") || type.contains("m3u8")) {
                return "m3u8";
            }
            if (type.contains("dash") || type.contains("mpd")) {
                return "mpd";
            }
        }
        int query = url.indexOf('?');
        String cleaned = query >= 0 ? url.substring(0, query) : url;
        int dot = cleaned.lastIndexOf('.');
        int slash = cleaned.lastIndexOf('/');
        return dot > slash ? cleaned.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Returns the first value that isn't null or blank, trimmed and cut at its first comma, so
     * 'a.xml, b.xml' yields 'a.xml'.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim().split(",")[0].trim();
            }
        }
        return "";
    }

    /**
     * Unlike metadataFirst, a present but blank value comes back as is; the fallback applies only
     * to a missing key.
     */
    private static String valueOr(Map<String, String> attributes, String key, String fallback) {
        String value = attributes.get(key);
        return value == null ? fallback : value;
    }

    private static String metadataFirst(Map<String, String> attributes, String... keys) {
        for (String key : keys) {
            String value = attributes.get(key);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    private static void addVlcHeader(Map<String, String> headers, String option) {
        if (headers == null) {
            return;
        }
        int separator = option.indexOf('=');
        // separator <= 0 rejects options without '=' or with an empty name; values that are blank
        // or longer than 1,024 characters are dropped.
        if (separator <= 0) {
            return;
        }
        String key = option.substring(0, separator).trim().toLowerCase(Locale.ROOT);
        String value = option.substring(separator + 1).trim();
        if (value.isEmpty() || value.length() > 1_024) {
            return;
        }
        if (key.equals("http-referrer") || key.equals("http-referer")) {
            headers.put("Referer", value);
        } else if (key.equals("http-user-agent")) {
            headers.put("User-Agent", value);
        }
    }

    /**
     * Returns the first value that parses as a number and rounds up above zero: '2.5' gives 3,
     * '0.2' gives 1, while '0' and 'abc' are skipped; the int cast caps huge values at
     * Integer.MAX_VALUE, and no match gives 0.
     */
    private static int firstPositiveInt(String... values) {
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) {
                continue;
            }
            try {
                int parsed = (int) Math.ceil(Double.parseDouble(value.trim()));
                if (parsed > 0) {
                    return parsed;
                }
            } catch (NumberFormatException ignored) {
                // Ungültige Catchup-Angaben führen nicht zum Abbruch des Imports.
            }
        }
        return 0;
    }

    /**
     * Holds the parse output; the entry list is the parser's own ArrayList, stored and returned
     * without a copy, so a caller's changes show through getEntries.
     */
    public static final class Result {
        private final List<MediaEntry> entries;
        private final String embeddedEpgUrl;

        Result(List<MediaEntry> entries, String embeddedEpgUrl) {
            this.entries = entries;
            this.embeddedEpgUrl = embeddedEpgUrl;
        }

        public List<MediaEntry> getEntries() {
            return entries;
        }

        public String getEmbeddedEpgUrl() {
            return embeddedEpgUrl;
        }
    }
}
