/*
 * Talks to an Xtream-style player API over HTTP and turns its JSON answers into Catalog,
 * MediaDetails and Programme objects. Every request URL is built by endpoint with the URL-encoded
 * username and password. load runs a fixed sequence: authenticate, then live, series and movie
 * import, calling the ProgressListener as parts become ready. The three catalog arrays are
 * downloaded to a temporary file and streamed through JsonReader. Categories, details and guides
 * are read as text into org.json objects. The static helpers at the end let fields arrive as
 * numbers, strings, null or arrays.
 */
package de.drarora.streamy.data;

import android.net.Uri;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import de.drarora.streamy.model.Catalog;
import de.drarora.streamy.model.MediaDetails;
import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.Programme;
import de.drarora.streamy.model.SourceConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its only state is the three final fields set by the constructors; each public call builds its
 * own URLs, parsers and result lists.
 */
public final class XtreamClient {
    /**
     * Byte limit for the three catalog downloads. It is also the heap threshold: the two-argument
     * constructor turns compact catalog memory on when Runtime.maxMemory() is at most 256 MiB.
     */
    private static final int JSON_LIMIT = 256 * 1024 * 1024;
    /**
     * Used for category lists and the preload guide; the short guide uses a tenth of it, 524,288
     * bytes.
     */
    private static final int SMALL_JSON_LIMIT = 5 * 1024 * 1024;
    /**
     * Response limit for get_series_info and get_vod_info in loadDetails.
     */
    private static final int EPISODE_JSON_LIMIT = 24 * 1024 * 1024;
    /**
     * Matches a whole value such as "Season 02", "S3", "e 07", "007" or "12.0" and captures the
     * digits without leading zeros. For example, "Staffel 05" yields group "5" and "000" yields
     * "0". Values with extra words, such as "Season 1 Part", do not match.
     */
    private static final Pattern EPISODE_NUMBER_VALUE = Pattern.compile(
            "(?i)^(?:season|staffel|episode|folge|s|e)?\\s*0*(\\d{1,9})(?:\\.0+)?$");

    private final HttpClient http;
    /**
     * addStreams throws when this is null, so catalog imports need one of the constructors that
     * pass a directory; temporary JSON files are created here.
     */
    private final File cacheDirectory;
    /**
     * When true, plot/description and backdrop_path of movies and series are skipped during
     * import, and loadDetails fills them in later per title.
     */
    private final boolean compactCatalogMemory;

    public XtreamClient(HttpClient http) {
        this(http, null, false);
    }

    public XtreamClient(HttpClient http, File cacheDirectory) {
        // For example, a heap limit of 192 MiB gives true and 512 MiB gives false.
        this(http, cacheDirectory, Runtime.getRuntime().maxMemory() <= JSON_LIMIT);
    }

    public XtreamClient(HttpClient http, File cacheDirectory, boolean compactCatalogMemory) {
        this.http = http;
        this.cacheDirectory = cacheDirectory;
        this.compactCatalogMemory = compactCatalogMemory;
    }

    private boolean useCompactCatalogMemory() {
        return compactCatalogMemory;
    }

    /**
     * Calls the endpoint without an action under a 2 MiB limit. The account counts as accepted
     * only when user_info is present and isAuthenticated agrees; otherwise an IOException with a
     * user-facing German message is thrown. A body that is not a JSON object fails in the
     * JSONObject constructor instead.
     */
    public JSONObject authenticate(SourceConfig source) throws Exception {
        String body = http.getText(endpoint(source, ""), 2 * 1024 * 1024);
        JSONObject root = new JSONObject(body);
        JSONObject user = root.optJSONObject("user_info");
        if (user == null || !isAuthenticated(user)) {
            throw new IOException("Anmeldung abgelehnt. Bitte Zugangsdaten prüfen.");
        }
        return user;
    }

    public Catalog load(SourceConfig source) throws Exception {
        return load(source, null);
    }

    /**
     * Authentication and live import are not wrapped, so a failure there aborts the whole load. A
     * category request that fails falls back to an empty map, so its entries get "Ohne Kategorie".
     * Series and movie failures are logged and the load continues. onLiveReady may be called up to
     * four times with the same, growing Catalog instance.
     */
    public Catalog load(SourceConfig source, ProgressListener listener) throws Exception {
        CatalogLoadDiagnostics.begin();
        CatalogLoadDiagnostics.stage("Anmeldung beim Anbieter wird geprüft");
        JSONObject user = authenticate(source);
        Catalog catalog = new Catalog();
        catalog.setAccountStatus(user.optString("status", ""));
        // exp_date is taken as seconds since the epoch: 1700000000 becomes 1700000000000 ms. Zero,
        // missing or non-integer values leave the expiry unset.
        long expiry = parseLong(user.opt("exp_date"));
        if (expiry > 0L) catalog.setAccountExpiryMillis(expiry * 1000L);
        // Chosen once from the account's allowed formats and used as the default extension for
        // every live entry that has no container_extension.
        String liveExtension = preferredLiveExtension(user.opt("allowed_output_formats"));

        CatalogLoadDiagnostics.stage("Live-Kategorien werden geladen");
        Map<String, String> liveCategories;
        try { liveCategories = categories(source, "get_live_categories"); }
        catch (Exception ignored) { liveCategories = new HashMap<>(); }
        CatalogLoadDiagnostics.stage("Live-Sender werden geladen");
        // Live TV is imported and reported to the listener before the larger
        // series and movie responses are downloaded.
        addStreams(catalog, source, "get_live_streams", MediaEntry.Kind.LIVE, liveCategories, liveExtension);
        if (listener != null) listener.onLiveReady(catalog);
        CatalogLoadDiagnostics.stage("Live-TV fertig – Serien werden geladen");

        Map<String, String> seriesCategories;
        try { seriesCategories = categories(source, "get_series_categories"); }
        catch (Exception ignored) { seriesCategories = new HashMap<>(); }
        // Series get an empty default extension; episodes get theirs later in appendEpisodes.
        try { addStreams(catalog, source, "get_series", MediaEntry.Kind.SERIES, seriesCategories, ""); }
        catch (Exception exception) {
            CatalogLoadDiagnostics.failure("Serienimport fehlgeschlagen – Filme folgen", exception);
            Log.e("StreamyCatalog", "Serienimport fehlgeschlagen", exception);
        } catch (OutOfMemoryError exception) {
            CatalogLoadDiagnostics.failure("Serienspeicher freigegeben – Filme folgen", exception);
            Log.e("StreamyCatalog", "Serienimport: Arbeitsspeicher reicht nicht", exception);
            catalog.getSeries().clear();
            System.gc();
        }
        // The listener is told again only when the series phase actually added entries.
        if (listener != null && catalog.getSeries().size() > 0) listener.onLiveReady(catalog);
        CatalogLoadDiagnostics.stage("Serien fertig – Filme werden geladen");

        Map<String, String> vodCategories;
        try { vodCategories = categories(source, "get_vod_categories"); }
        catch (Exception ignored) { vodCategories = new HashMap<>(); }
        try {
            // Movies without container_extension fall back to "mp4".
            addStreams(catalog, source, "get_vod_streams", MediaEntry.Kind.MOVIE, vodCategories, "mp4");
            CatalogLoadDiagnostics.stage("Filme fertig – Serien werden geladen");
        } catch (Exception exception) {
            CatalogLoadDiagnostics.failure("Filmimport fehlgeschlagen – Serien folgen", exception);
            Log.e("StreamyCatalog", "Filmimport fehlgeschlagen", exception);
        } catch (OutOfMemoryError exception) {
            CatalogLoadDiagnostics.failure("Filmspeicher freigegeben – Serien folgen", exception);
            Log.e("StreamyCatalog", "Filmimport: Arbeitsspeicher reicht nicht", exception);
            // Same recovery as for series: the partial movie list is discarded so the catalog
            // still returns with live and series entries.
            catalog.getMovies().clear();
            System.gc();
        }
        if (listener != null && catalog.getMovies().size() > 0) listener.onLiveReady(catalog);
        if (listener != null && catalog.getSeries().size() > 0) listener.onLiveReady(catalog);
        CatalogLoadDiagnostics.stage("Katalog vollständig – EPG läuft");
        return catalog;
    }

    /**
     * For a movie the episode list is empty. For other non-series kinds, the list comes from
     * MediaDetails.fromEntry.
     */
    public List<MediaEntry> loadEpisodes(SourceConfig source, MediaEntry series) throws Exception {
        return loadDetails(source, series).getEpisodes();
    }

    /**
     * Only series and movies cause a request; other kinds are wrapped from the catalog entry as
     * they are. Each field takes the first non-empty value from the detail info keys, then from
     * the entry. This restores plot and backdrop that a compact import skipped. The backdrop falls
     * back through the entry's backdrop, the detail cover keys and finally the entry artwork.
     */
    public MediaDetails loadDetails(SourceConfig source, MediaEntry entry) throws Exception {
        boolean series = entry.getKind() == MediaEntry.Kind.SERIES;
        if (!series && entry.getKind() != MediaEntry.Kind.MOVIE) {
            return MediaDetails.fromEntry(entry);
        }
        String action = series ? "get_series_info" : "get_vod_info";
        String parameter = series ? "series_id" : "vod_id";
        // The stream id is URL-encoded and appended with series_id or vod_id depending on the
        // kind.
        String body = http.getText(endpoint(source, action) + "&" + parameter + "=" + Uri.encode(entry.getStreamId()),
                EPISODE_JSON_LIMIT);
        JSONObject root = new JSONObject(body);
        JSONObject info = root.optJSONObject("info");
        // A missing info object becomes empty, so every objectText call returns "" and the entry's
        // own values win.
        if (info == null) info = new JSONObject();
        List<MediaEntry> episodes = series
                ? parseEpisodes(root.opt("episodes"), source, entry)
                : Collections.emptyList();
        return new MediaDetails(
                entry,
                firstNonEmpty(objectText(info, "plot", "description", "overview", "storyline"), entry.getDescription()),
                firstNonEmpty(objectText(info, "cover_big", "movie_image", "cover"), entry.getArtworkUrl()),
                firstNonEmpty(backdropValue(info.opt("backdrop_path")), entry.getBackdropUrl(),
                        objectText(info, "cover_big", "movie_image", "cover"), entry.getArtworkUrl()),
                firstNonEmpty(objectText(info, "genre"), entry.getGenre(), entry.getCategoryName()),
                firstNonEmpty(objectText(info, "rating", "rating_5based"), entry.getRating()),
                firstNonEmpty(objectText(info, "releasedate", "releaseDate", "release_date", "air_date"), entry.getReleaseDate()),
                firstNonEmpty(durationValue(info), entry.getDuration()),
                objectText(info, "cast", "actors"),
                objectText(info, "director"),
                episodes);
    }

    /**
     * Accepts either an object mapping season names to episode arrays or a plain episode array;
     * any other value gives an empty list. fallbackOrder carries across seasons, so episodes are
     * numbered 1..n in the sorted season order.
     */
    private List<MediaEntry> parseEpisodes(Object value, SourceConfig source, MediaEntry series) {
        List<MediaEntry> episodes = new ArrayList<>();
        int fallbackOrder = 0;
        if (value instanceof JSONObject) {
            JSONObject seasons = (JSONObject) value;
            List<String> seasonNames = new ArrayList<>();
            Iterator<String> iterator = seasons.keys();
            while (iterator.hasNext()) seasonNames.add(iterator.next());
            // Numeric season names come first in ascending order, then the rest
            // case-insensitively. For example, keys "10", "2", "Specials" sort as "2", "10",
            // "Specials"; plain string sorting would put "10" before "2".
            Collections.sort(seasonNames, (first, second) -> {
                int firstNumber = firstNonNegativeInt(first);
                int secondNumber = firstNonNegativeInt(second);
                if (firstNumber >= 0 && secondNumber >= 0) return Integer.compare(firstNumber, secondNumber);
                if (firstNumber >= 0) return -1;
                if (secondNumber >= 0) return 1;
                return first.compareToIgnoreCase(second);
            });
            for (String seasonName : seasonNames) {
                JSONArray array = seasons.optJSONArray(seasonName);
                // Keys whose value is not an array are skipped without consuming an order number.
                if (array == null) continue;
                fallbackOrder = appendEpisodes(episodes, source, series, array, seasonName, fallbackOrder);
            }
        } else if (value instanceof JSONArray) {
            // The array form has no season name, so the season number must come from the episode
            // fields.
            appendEpisodes(episodes, source, series, (JSONArray) value, "", 0);
        }
        return episodes;
    }

    /**
     * XMLTV guide URL on the same server with the same encoded credentials as endpoint, but
     * without player_api.php.
     */
    public String defaultEpgUrl(SourceConfig source) {
        return source.normalizedServer() + "/xmltv.php?username=" + Uri.encode(source.getUsername())
                + "&password=" + Uri.encode(source.getPassword());
    }

    /**
     * Returns an empty list unless the source is Xtream, the entry is a live channel and both
     * belong to the same source id. Fetches the full data table under a 16 MiB limit.
     */
    public List<Programme> loadEpgGuide(SourceConfig source, MediaEntry channel) throws Exception {
        if (source == null || channel == null || source.getType() != SourceConfig.Type.XTREAM
                || channel.getKind() != MediaEntry.Kind.LIVE
                || !source.getId().equals(channel.getSourceId())) {
            return Collections.emptyList();
        }
        String url = endpoint(source, "get_simple_data_table") + "&stream_id=" + Uri.encode(channel.getStreamId());
        String body = http.getText(url, 16 * 1024 * 1024);
        EpgDiagnostics.fullHttpSuccess();
        String trimmed = body.trim();
        JSONArray listings;
        // The table may arrive as a bare array or as an object holding epg_listings or listings; a
        // missing array gives an empty result.
        if (trimmed.startsWith("[")) {
            listings = new JSONArray(trimmed);
        } else {
            JSONObject root = new JSONObject(trimmed);
            listings = root.optJSONArray("epg_listings");
            if (listings == null) listings = root.optJSONArray("listings");
        }
        if (listings == null) return Collections.emptyList();
        List<Programme> result = new ArrayList<>();
        EpgDiagnostics.fullJsonRows(listings.length());
        long now = System.currentTimeMillis();
        // 14 days is 1,209,600,000 ms; the window is centred on the current time.
        long oldestUseful = now - (14L * 24L * 60L * 60L * 1000L);
        long newestUseful = now + (14L * 24L * 60L * 60L * 1000L);
        for (int index = 0; index < listings.length(); index++) {
            JSONObject item = listings.optJSONObject(index);
            if (item == null) continue;
            String startText = objectText(item, "start", "start_time");
            long start = guideTime(item.opt("start_timestamp"), startText);
            long end = guideTime(item.opt("stop_timestamp"), objectText(item, "end", "stop", "end_time"));
            // A row is dropped if its start is unknown, its end is not after its start, or it lies
            // wholly outside the window. A show that began 20 days ago but ends 13 days ago
            // overlaps the window and is kept.
            if (start <= 0L || end <= start || end < oldestUseful || start > newestUseful) continue;
            // Titles and descriptions may be base64 text; decodedText decodes them only when the
            // result is readable.
            String title = decodedText(objectText(item, "title", "name"));
            if (title.isEmpty()) title = "Ohne Titel";
            String description = decodedText(objectText(item, "description", "desc"));
            boolean hasArchive = booleanValue(item.opt("has_archive")) || booleanValue(item.opt("archive"));
            // The archive start comes from the text start time, not from start_timestamp, so rows
            // with only a timestamp get an empty archive start.
            result.add(new Programme(title, description, start, end, hasArchive, normalizedArchiveStart(startText)));
        }
        EpgDiagnostics.fullParsed(result);
        // Results are sorted by start time, so callers do not depend on the provider's row order.
        Collections.sort(result, (first, second) ->
                Long.compare(first.getStartMillis(), second.getStartMillis()));
        return result;
    }

    /**
     * Guide for about 14 days back and 14 days ahead, read with a smaller
     * response limit and at most 2500 rows taken from the start and the end.
     */
    public List<Programme> loadEpgGuideForPreload(SourceConfig source, MediaEntry channel) throws Exception {
        // Same guard, URL and body handling as loadEpgGuide, but with the 5 MiB limit and without
        // EpgDiagnostics calls.
        if (source == null || channel == null || source.getType() != SourceConfig.Type.XTREAM
                || channel.getKind() != MediaEntry.Kind.LIVE
                || !source.getId().equals(channel.getSourceId())) {
            return Collections.emptyList();
        }
        String url = endpoint(source, "get_simple_data_table") + "&stream_id=" + Uri.encode(channel.getStreamId());
        String body = http.getText(url, SMALL_JSON_LIMIT);
        String trimmed = body.trim();
        JSONArray listings;
        if (trimmed.startsWith("[")) {
            listings = new JSONArray(trimmed);
        } else {
            JSONObject root = new JSONObject(trimmed);
            listings = root.optJSONArray("epg_listings");
            if (listings == null) listings = root.optJSONArray("listings");
        }
        if (listings == null) return Collections.emptyList();
        List<Programme> result = new ArrayList<>();
        int available = listings.length();
        // Caps the work at 2500 rows however long the table is.
        int parseLimit = Math.min(available, 2500);
        long now = System.currentTimeMillis();
        long oldestUseful = now - (14L * 24L * 60L * 60L * 1000L);
        long newestUseful = now + (14L * 24L * 60L * 60L * 1000L);
        for (int logical = 0; logical < parseLimit; logical++) {
            int index = logical;
            // With more rows than the cap, the first half of the cap reads from the front and the
            // second half from the back. For example, 6000 rows give logical 0..1249 as indexes
            // 0..1249, and logical 1250..2499 as indexes 4750..5999. With 2500 rows or fewer,
            // every row is read in order.
            if (available != parseLimit && logical >= parseLimit / 2) {
                index = available - parseLimit + logical;
            }
            JSONObject item = listings.optJSONObject(index);
            if (item == null) continue;
            String startText = objectText(item, "start", "start_time");
            long start = guideTime(item.opt("start_timestamp"), startText);
            long end = guideTime(item.opt("stop_timestamp"), objectText(item, "end", "stop", "end_time"));
            if (start <= 0L || end <= start || end < oldestUseful || start > newestUseful) continue;
            String title = decodedText(objectText(item, "title", "name"));
            if (title.isEmpty()) title = "Ohne Titel";
            String description = decodedText(objectText(item, "description", "desc"));
            boolean hasArchive = booleanValue(item.opt("has_archive")) || booleanValue(item.opt("archive"));
            result.add(new Programme(title, description, start, end, hasArchive, normalizedArchiveStart(startText)));
        }
        Collections.sort(result, (first, second) ->
                Long.compare(first.getStartMillis(), second.getStartMillis()));
        return result;
    }

    /**
     * Loads the short guide via get_short_epg and parses at most 12 entries.
     */
    public List<Programme> loadEpgGuideShort(SourceConfig source, MediaEntry channel) throws Exception {
        // Same guard as the other guide loaders.
        if (source == null || channel == null || source.getType() != SourceConfig.Type.XTREAM
                || channel.getKind() != MediaEntry.Kind.LIVE
                || !source.getId().equals(channel.getSourceId())) {
            return Collections.emptyList();
        }
        // Asks the server for 12 entries, and parseLimit below also caps parsing at 12 if it sends
        // more.
        String url = endpoint(source, "get_short_epg") + "&stream_id=" + Uri.encode(channel.getStreamId())
                + "&limit=12";
        // Limit is SMALL_JSON_LIMIT / 10, 524,288 bytes.
        String body = http.getText(url, SMALL_JSON_LIMIT / 10);
        EpgDiagnostics.shortHttpSuccess();
        String trimmed = body.trim();
        JSONArray listings;
        if (trimmed.startsWith("[")) {
            listings = new JSONArray(trimmed);
        } else {
            JSONObject root = new JSONObject(trimmed);
            listings = root.optJSONArray("epg_listings");
            if (listings == null) listings = root.optJSONArray("listings");
        }
        if (listings == null) return Collections.emptyList();
        List<Programme> result = new ArrayList<>();
        EpgDiagnostics.shortJsonRows(listings.length());
        int available = listings.length();
        int parseLimit = Math.min(available, 12);
        long now = System.currentTimeMillis();
        long oldestUseful = now - (14L * 24L * 60L * 60L * 1000L);
        long newestUseful = now + (14L * 24L * 60L * 60L * 1000L);
        for (int index = 0; index < parseLimit; index++) {
            JSONObject item = listings.optJSONObject(index);
            if (item == null) continue;
            String startText = objectText(item, "start", "start_time");
            long start = guideTime(item.opt("start_timestamp"), startText);
            long end = guideTime(item.opt("stop_timestamp"), objectText(item, "end", "stop", "end_time"));
            if (start <= 0L || end <= start || end < oldestUseful || start > newestUseful) continue;
            String title = decodedText(objectText(item, "title", "name"));
            if (title.isEmpty()) title = "Ohne Titel";
            String description = decodedText(objectText(item, "description", "desc"));
            boolean hasArchive = booleanValue(item.opt("has_archive")) || booleanValue(item.opt("archive"));
            result.add(new Programme(title, description, start, end, hasArchive, normalizedArchiveStart(startText)));
        }
        EpgDiagnostics.shortParsed(result);
        Collections.sort(result, (first, second) ->
                Long.compare(first.getStartMillis(), second.getStartMillis()));
        return result;
    }

    /**
     * Appends one EPISODE entry per object item and returns the updated counter, so parseEpisodes
     * can continue numbering in the next season.
     */
    private int appendEpisodes(List<MediaEntry> destination, SourceConfig source, MediaEntry series,
                               JSONArray episodes, String seasonName, int fallbackOrder) {
        for (int index = 0; index < episodes.length(); index++) {
            JSONObject item = episodes.optJSONObject(index);
            if (item == null) continue;
            // The counter moves before the id check, so an item without id still uses up a
            // position, and later episodes keep their place numbers.
            fallbackOrder++;
            // The episode id is the first non-empty of id, episode_id and stream_id; items without
            // one are skipped.
            String episodeId = firstNonEmpty(stringValue(item.opt("id")),
                    stringValue(item.opt("episode_id")), stringValue(item.opt("stream_id")));
            if (episodeId.isEmpty()) continue;
            JSONObject info = item.optJSONObject("info");
            if (info == null) info = new JSONObject();
            // Item fields are checked before the nested info fields; -1 means no number was found.
            int episodeNumber = firstNonNegativeInt(item.opt("episode_num"), item.opt("episode_number"),
                    item.opt("episode"), info.opt("episode_num"), info.opt("episode_number"), info.opt("episode"));
            // The season key comes first, so under the key "Season 2" every episode gets season 2,
            // whatever its own fields say.
            int seasonNumber = firstNonNegativeInt(seasonName, item.opt("season"), item.opt("season_num"),
                    item.opt("season_number"), info.opt("season"), info.opt("season_num"),
                    info.opt("season_number"));
            // Without title or name, the title is "Folge" plus the episode number, or the running
            // position when no number exists.
            String title = firstNonEmpty(stringValue(item.opt("title")), stringValue(item.opt("name")),
                    "Folge " + (episodeNumber >= 0 ? episodeNumber : fallbackOrder));
            String artwork = firstNonEmpty(objectText(info, "movie_image", "cover_big", "cover"), series.getArtworkUrl());
            String extension = firstNonEmpty(stringValue(item.opt("container_extension")), "mp4");
            // For example, season 1, episode 5 and title "Pilot" give "S01 E05 · Pilot".
            String displayTitle = episodePrefix(seasonNumber, episodeNumber) + title;
            // The id has the form sourceId|episode|episodeId. Category id and name come from the
            // series. The sort order is the running position. EPG id and direct source are empty.
            destination.add(new MediaEntry(
                    source.getId(),
                    source.getId() + "|episode|" + episodeId,
                    MediaEntry.Kind.EPISODE,
                    displayTitle,
                    series.getCategoryId(),
                    series.getName(),
                    artwork,
                    "",
                    fallbackOrder,
                    episodeId,
                    extension,
                    "",
                    Collections.emptyMap(),
                    objectText(info, "plot", "description", "overview"),
                    backdropValue(info.opt("backdrop_path")),
                    series.getGenre(),
                    objectText(info, "rating", "rating_5based"),
                    objectText(info, "releasedate", "releaseDate", "release_date", "air_date"),
                    durationValue(info),
                    seasonNumber,
                    episodeNumber));
        }
        return fallbackOrder;
    }

    /**
     * Builds the display prefix for the numbers that are known; -1 marks a missing number, and
     * with both missing the prefix is empty.
     */
    private static String episodePrefix(int season, int episode) {
        if (season >= 0 && episode >= 0) {
            return "S" + twoDigits(season) + " E" + twoDigits(episode) + " · ";
        }
        if (season >= 0) return "Staffel " + season + " · ";
        if (episode >= 0) return "Folge " + episode + " · ";
        return "";
    }

    /**
     * Pads to at least two digits; larger values keep all digits, so 123 gives "123".
     */
    private static String twoDigits(int value) {
        return String.format(Locale.ROOT, "%02d", value);
    }

    /**
     * Maps category_id text to category_name. A missing id becomes the key "". A later duplicate
     * id overwrites the earlier name. A missing name becomes "Ohne Kategorie".
     */
    private Map<String, String> categories(SourceConfig source, String action) throws Exception {
        JSONArray array = new JSONArray(http.getText(endpoint(source, action), SMALL_JSON_LIMIT));
        Map<String, String> result = new HashMap<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null) continue;
            result.put(stringValue(item.opt("category_id")), item.optString("category_name", "Ohne Kategorie"));
        }
        return result;
    }

    private void addStreams(Catalog catalog, SourceConfig source, String action,
                            MediaEntry.Kind kind, Map<String, String> categories,
                            String defaultExtension) throws Exception {
        // Catalog arrays are downloaded to a temporary file, then parsed
        // directly with JsonReader instead of being held as one string.
        if (cacheDirectory == null) {
            throw new IOException("Temporärer Speicher ist nicht verfügbar.");
        }
        // The prefix carries the kind, such as "streamy-live-", inside cacheDirectory.
        File temporary = File.createTempFile("streamy-" + kind.name().toLowerCase(Locale.ROOT) + "-",
                ".json", cacheDirectory);
        try {
            // The response is written to disk under the 256 MiB limit instead of being held in
            // memory as one string.
            http.downloadToFile(endpoint(source, action), temporary, JSON_LIMIT);
            try (JsonReader reader = new JsonReader(new InputStreamReader(
                    new FileInputStream(temporary), StandardCharsets.UTF_8))) {
                // The top level must be an array; anything else makes beginArray throw and aborts
                // this kind's import.
                reader.beginArray();
                // index counts every array element, skipped ones included, and becomes the entry's
                // sort order, so the server's ordering is kept.
                int index = 0;
                while (reader.hasNext()) {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue();
                        index++;
                        continue;
                    }
                    // Defaults are reset for each object so no value leaks from the previous
                    // entry.
                    String streamId = "";
                    String seriesId = "";
                    String categoryId = "";
                    String name = "Unbenannter Eintrag";
                    String streamIcon = "";
                    String cover = "";
                    String epgChannelId = "";
                    String extension = defaultExtension;
                    String plot = "";
                    String backdrop = "";
                    String genre = "";
                    String rating = "";
                    String releaseDate = "";
                    String duration = "";
                    String directSource = "";
                    boolean hasArchive = false;
                    int archiveDays = 0;

                    reader.beginObject();
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "stream_id": streamId = nextScalar(reader); break;
                            case "series_id": seriesId = nextScalar(reader); break;
                            case "category_id": categoryId = nextScalar(reader); break;
                            case "name": name = nextScalar(reader); break;
                            case "stream_icon": streamIcon = nextScalar(reader); break;
                            case "cover": cover = nextScalar(reader); break;
                            // A non-empty epg_channel_id always replaces tvg_id, and tvg_id only
                            // fills an empty value, so field order in the object does not matter.
                            case "epg_channel_id": {
                                String parsed = nextScalar(reader);
                                if (!parsed.isEmpty()) epgChannelId = parsed;
                                break;
                            }
                            case "tvg_id": {
                                String parsed = nextScalar(reader);
                                if (epgChannelId.isEmpty()) epgChannelId = parsed;
                                break;
                            }
                            // An empty value here is replaced by defaultExtension when the entry
                            // is built.
                            case "container_extension": extension = nextScalar(reader); break;
                            case "plot":
                            case "description":
                                // With compact catalog memory, movie and series
                                // descriptions are skipped; loadDetails fetches
                                // them per title.
                                if (useCompactCatalogMemory() && kind != MediaEntry.Kind.LIVE) {
                                    reader.skipValue();
                                } else {
                                    String parsed = nextScalar(reader);
                                    // When both plot and description are present, the first
                                    // non-empty one in the object wins.
                                    if (plot.isEmpty()) plot = parsed;
                                }
                                break;
                            case "backdrop_path":
                                // Skipped for movies and series with compact
                                // catalog memory; the detail endpoint supplies it.
                                if (useCompactCatalogMemory() && kind != MediaEntry.Kind.LIVE) {
                                    reader.skipValue();
                                } else {
                                    // backdrop_path may be a string or an array; only its first
                                    // non-empty value is kept.
                                    backdrop = nextFirstScalar(reader);
                                }
                                break;
                            case "genre": genre = nextScalar(reader); break;
                            case "rating":
                                // A regular rating replaces a rating_5based value read earlier in
                                // the same object.
                                rating = nextScalar(reader);
                                break;
                            case "rating_5based":
                                // Only used when no regular rating was given.
                                {
                                    String parsed = nextScalar(reader);
                                    if (rating.isEmpty()) rating = parsed;
                                }
                                break;
                            case "release_date":
                            case "releaseDate":
                                // If both keys are present, the one that comes later in the object
                                // wins.
                                releaseDate = nextScalar(reader);
                                break;
                            case "duration":
                                duration = nextScalar(reader);
                                break;
                            case "direct_source": directSource = nextScalar(reader); break;
                            case "tv_archive":
                                // Number 0 and text "0" must both remain false.
                                hasArchive = booleanValue(nextScalar(reader));
                                break;
                            case "tv_archive_duration":
                                // Delivered as a JSON number or as a string;
                                // 0 does not count as an archive.
                                archiveDays = Math.max(0, firstNonNegativeInt(nextScalar(reader)));
                                break;
                            default: reader.skipValue(); break;
                        }
                    }
                    reader.endObject();
                    // Series are identified by series_id; their stream_id is ignored.
                    if (kind == MediaEntry.Kind.SERIES) streamId = seriesId;
                    // Objects without an id are dropped, but index still moves forward below.
                    if (!streamId.isEmpty()) {
                        String category = categories.getOrDefault(categoryId, "Ohne Kategorie");
                        // Series prefer cover and fall back to stream_icon; other kinds always use
                        // stream_icon.
                        String artwork = kind == MediaEntry.Kind.SERIES && !cover.isEmpty()
                                ? cover : streamIcon;
                        String safeExtension = extension.isEmpty() ? defaultExtension : extension;
                        String safeDirectSource = directSource.trim();
                        if (!isWebAddress(safeDirectSource) || kind == MediaEntry.Kind.SERIES) {
                            safeDirectSource = "";
                        }
                        // The id has the form sourceId|kind|streamId, for example A|movie|42.
                        // Season and episode are -1. The archive flag is set only for live
                        // channels with tv_archive set or a positive archive duration.
                        catalog.add(new MediaEntry(
                                source.getId(), source.getId() + "|" + kind.name().toLowerCase(Locale.ROOT)
                                + "|" + streamId, kind,
                                name.isEmpty() ? "Unbenannter Eintrag" : name,
                                categoryId, category, artwork, epgChannelId, index, streamId,
                                safeExtension, safeDirectSource, Collections.emptyMap(), plot, backdrop,
                                genre, rating, releaseDate, duration,
                                -1, -1, kind == MediaEntry.Kind.LIVE && (hasArchive || archiveDays > 0),
                                archiveDays, ""));
                    }
                    index++;
                }
                reader.endArray();
            }
        } finally {
            // The file is removed whether parsing worked or threw; if delete fails, deletion is
            // deferred to JVM exit.
            if (!temporary.delete()) temporary.deleteOnExit();
        }
    }

    /**
     * Reads a string, number or boolean as text; null and other values
     * become an empty string.
     */
    private static String nextScalar(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }
        if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
            return reader.nextString();
        }
        if (token == JsonToken.BOOLEAN) {
            return String.valueOf(reader.nextBoolean());
        }
        reader.skipValue();
        return "";
    }

    /**
     * Reads only the first non-empty value from scalar arrays such as
     * backdrop_path and skips the rest.
     */
    private static String nextFirstScalar(JsonReader reader) throws IOException {
        // A non-array value is read as a single scalar. An array is consumed entirely, so the
        // reader stays positioned on the next field name.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) return nextScalar(reader);
        String result = "";
        reader.beginArray();
        while (reader.hasNext()) {
            if (result.isEmpty()) {
                result = nextScalar(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endArray();
        return result;
    }


    /**
     * Reads allowed_output_formats given as a JSON array or as text. It keeps only lowercase
     * letter-and-digit tokens, then prefers "ts", then "m3u8", then the first token left; with no
     * usable token it returns "ts". For example, ["rtmp","m3u8"] gives "m3u8".
     */
    private static String preferredLiveExtension(Object formats) {
        List<String> values = new ArrayList<>();
        if (formats instanceof JSONArray) {
            JSONArray array = (JSONArray) formats;
            for (int index = 0; index < array.length(); index++) {
                String value = array.optString(index, "").toLowerCase(Locale.ROOT);
                if (value.matches("[a-z0-9]+")) values.add(value);
            }
        } else if (formats != null && formats != JSONObject.NULL) {
            // The text form, such as ["m3u8","ts"] received as a string, loses its brackets and
            // quotes and is split on commas.
            String text = String.valueOf(formats).replace("[", "").replace("]", "").replace("\"", "");
            for (String value : text.split(",")) {
                String cleaned = value.trim().toLowerCase(Locale.ROOT);
                if (cleaned.matches("[a-z0-9]+")) values.add(cleaned);
            }
        }
        if (values.contains("ts")) return "ts";
        if (values.contains("m3u8")) return "m3u8";
        return values.isEmpty() ? "ts" : values.get(0);
    }

    private static boolean isWebAddress(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.startsWith("https://") || lower.startsWith("http://");
    }

    private String endpoint(SourceConfig source, String action) {
        String endpoint = source.normalizedServer() + "/player_api.php?username="
                + Uri.encode(source.getUsername()) + "&password=" + Uri.encode(source.getPassword());
        // authenticate passes "" to get the bare account endpoint without an action parameter.
        return action.isEmpty() ? endpoint : endpoint + "&action=" + Uri.encode(action);
    }

    private static boolean isAuthenticated(JSONObject user) {
        Object value = user.opt("auth");
        if (value instanceof Number) return ((Number) value).intValue() == 1;
        if (value instanceof Boolean) return (Boolean) value;
        // A missing auth becomes the text "null" here and so counts as not authenticated.
        return "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    private static long parseLong(Object value) {
        if (value == null || value == JSONObject.NULL) return 0L;
        // Only plain integer text parses: "12.5" or " 5" give 0, the same as missing.
        try { return Long.parseLong(String.valueOf(value)); } catch (NumberFormatException exception) { return 0L; }
    }

    private static boolean booleanValue(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        // intValue truncates, so 0.5 counts as false.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String text = stringValue(value).trim();
        // Strings accept "1", "true" and "yes" ignoring case; anything else, "0" included, is
        // false.
        return "1".equals(text) || "true".equalsIgnoreCase(text)
                || "yes".equalsIgnoreCase(text);
    }

    /**
     * A positive epoch value above 10,000,000,000 is taken as milliseconds already; smaller values
     * are seconds, so 1700000000 becomes 1700000000000. Without an epoch, the text is parsed
     * strictly with seconds first, then minutes only. The default time zone is used, and the whole
     * string must be consumed; failure gives 0.
     */
    private static long guideTime(Object epoch, String text) {
        long seconds = parseLong(epoch);
        if (seconds > 0L) return seconds > 10_000_000_000L ? seconds : seconds * 1000L;
        if (text == null || text.trim().isEmpty()) return 0L;
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
        String clean = text.trim();
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(clean, position);
            if (parsed != null && position.getIndex() == clean.length()) return parsed.getTime();
        }
        return 0L;
    }

    /**
     * Turns "YYYY-MM-DD HH:MM" with optional ":SS" into "YYYY-MM-DD:HH-MM". The first 16
     * characters are kept, the space becomes ':', and the last ':MM' becomes '-MM'. Any other
     * shape gives "".
     */
    private static String normalizedArchiveStart(String value) {
        if (value == null) return "";
        String text = value.trim();
        if (!text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}(?::\\d{2})?")) return "";
        return text.substring(0, 16).replace(' ', ':')
                .replaceAll(":(\\d{2})$", "-$1");
    }

    /**
     * Only text shaped like base64 is decoded: at least 4 characters, length a multiple of 4,
     * base64 alphabet. The decoded text is used only if it is non-empty, has no U+FFFD replacement
     * character and no control characters other than whitespace. Otherwise the trimmed original is
     * returned.
     */
    private static String decodedText(String value) {
        if (value == null) return "";
        String text = value.trim();
        if (text.length() < 4 || text.length() % 4 != 0
                || !text.matches("[A-Za-z0-9+/]+={0,2}")) return text;
        try {
            String decoded = new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8).trim();
            if (decoded.isEmpty() || decoded.indexOf('\uFFFD') >= 0) return text;
            for (int index = 0; index < decoded.length(); index++) {
                char character = decoded.charAt(index);
                if (Character.isISOControl(character) && !Character.isWhitespace(character)) {
                    return text;
                }
            }
            return decoded;
        } catch (IllegalArgumentException ignored) {
            return text;
        }
    }

    /**
     * Returns the first argument that parses to an integer of 0 or more, trying plain parsing
     * before the decorated pattern, or -1 if none does. For example, ("-3", "Season 2") skips
     * "-3", which fails both checks, and returns 2.
     */
    private static int firstNonNegativeInt(Object... values) {
        for (Object value : values) {
            if (value == null || value == JSONObject.NULL) continue;
            try {
                int number = Integer.parseInt(String.valueOf(value).trim());
                if (number >= 0) return number;
            } catch (NumberFormatException ignored) {
                // Fall back to the decorated-number pattern below.
            }
            Matcher matcher = EPISODE_NUMBER_VALUE.matcher(String.valueOf(value).trim());
            if (matcher.matches()) {
                try {
                    int number = Integer.parseInt(matcher.group(1));
                    if (number >= 0) return number;
                } catch (NumberFormatException ignored) {
                    // Continue with the remaining provider fields.
                }
            }
        }
        return -1;
    }

    /**
     * Returns the trimmed value of the first key that is present, non-empty and not the text
     * "null"; a null object gives "".
     */
    private static String objectText(JSONObject object, String... names) {
        if (object == null) return "";
        for (String name : names) {
            String value = stringValue(object.opt(name)).trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    /**
     * Same rule as objectText but over plain strings; the result is trimmed.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Accepts a JSON array, text that holds a JSON array, or plain text. For example,
     * "[\"a.jpg\",\"b.jpg\"]" gives "a.jpg". Text that only looks like an array but does not parse
     * is returned as it is.
     */
    private static String backdropValue(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                String candidate = stringValue(array.opt(index)).trim();
                if (!candidate.isEmpty()) return candidate;
            }
            return "";
        }
        String text = String.valueOf(value).trim();
        if (text.startsWith("[") && text.endsWith("]")) {
            try { return backdropValue(new JSONArray(text)); }
            catch (JSONException ignored) { /* Plain string values remain possible. */ }
        }
        return "null".equalsIgnoreCase(text) ? "" : text;
    }

    /**
     * Direct duration text wins. Otherwise duration_secs is converted: 5400 gives "1 Std. 30
     * Min.", 3600 gives "1 Std." and 59 gives "1 Min." because of the Math.max. Zero or unparsable
     * seconds return the raw text, possibly "".
     */
    private static String durationValue(JSONObject info) {
        String direct = objectText(info, "duration", "episode_run_time");
        if (!direct.isEmpty()) return direct;
        String secondsText = objectText(info, "duration_secs");
        long seconds = parseLong(secondsText);
        if (seconds <= 0L) return secondsText;
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        if (hours > 0L && minutes > 0L) return hours + " Std. " + minutes + " Min.";
        if (hours > 0L) return hours + " Std.";
        return Math.max(1L, minutes) + " Min.";
    }

    private static String stringValue(Object value) {
        // JSONObject.NULL is checked separately because String.valueOf would turn it into the text
        // "null".
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /**
     * Receives the same Catalog instance that load keeps filling, on the thread that runs load.
     */
    public interface ProgressListener {
        void onLiveReady(Catalog catalog);
    }
}
