/*
 * Holds one immutable item from a provider source: a live channel, movie, series or episode. Four
 * shorter constructors chain into the full one and fill the trailing fields with empty strings, an
 * empty header map, -1 season and episode numbers, and catch-up switched off. The full constructor
 * turns null strings into "" without trimming, copies the header map, and clears catch-up data for
 * anything that is not LIVE. Equality and hashing use only sourceId and id, so two entries with
 * the same pair are equal even when their other fields differ.
 */
package de.drarora.streamy.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class MediaEntry {

    public enum Kind { LIVE, MOVIE, SERIES, EPISODE }

    private final String sourceId;
    private final String id;
    private final Kind kind;
    private final String name;
    private final String categoryId;
    private final String categoryName;
    private final String artworkUrl;
    private final String tvgId;
    /**
     * Stored exactly as passed, with no range check.
     */
    private final int providerOrder;
    private final String streamId;
    private final String extension;
    private final String directUrl;
    /**
     * Read-only; it keeps the caller's insertion order and is an empty map when no headers were
     * given.
     */
    private final Map<String, String> requestHeaders;
    private final String description;
    private final String backdropUrl;
    private final String genre;
    private final String rating;
    private final String releaseDate;
    private final String duration;
    /**
     * -1 means unknown; any negative input is normalized to -1, while 0 is kept.
     */
    private final int seasonNumber;
    private final int episodeNumber;
    /**
     * Can only be true for LIVE entries; the matching days and source fields are 0 and "" whenever
     * this is false.
     */
    private final boolean catchupAvailable;
    private final int catchupDays;
    private final String catchupSource;

    public MediaEntry(
            String sourceId,
            String id,
            Kind kind,
            String name,
            String categoryId,
            String categoryName,
            String artworkUrl,
            String tvgId,
            int providerOrder,
            String streamId,
            String extension,
            String directUrl) {
        // Supplies an empty header map and six empty detail strings; the next constructor in the
        // chain adds the unknown season and episode.
        this(sourceId, id, kind, name, categoryId, categoryName, artworkUrl, tvgId, providerOrder,
                streamId, extension, directUrl, Collections.<String, String>emptyMap(), "", "", "", "", "", "");
    }

    public MediaEntry(
            String sourceId,
            String id,
            Kind kind,
            String name,
            String categoryId,
            String categoryName,
            String artworkUrl,
            String tvgId,
            int providerOrder,
            String streamId,
            String extension,
            String directUrl,
            Map<String, String> requestHeaders) {
        // Keeps the caller's headers and leaves all detail strings empty.
        this(sourceId, id, kind, name, categoryId, categoryName, artworkUrl, tvgId, providerOrder,
                streamId, extension, directUrl, requestHeaders, "", "", "", "", "", "");
    }

    public MediaEntry(
            String sourceId,
            String id,
            Kind kind,
            String name,
            String categoryId,
            String categoryName,
            String artworkUrl,
            String tvgId,
            int providerOrder,
            String streamId,
            String extension,
            String directUrl,
            Map<String, String> requestHeaders,
            String description,
            String backdropUrl,
            String genre,
            String rating,
            String releaseDate,
            String duration) {
        // Passes -1 so that season and episode both read as unknown.
        this(sourceId, id, kind, name, categoryId, categoryName, artworkUrl, tvgId, providerOrder,
                streamId, extension, directUrl, requestHeaders, description, backdropUrl, genre,
                rating, releaseDate, duration, -1, -1);
    }

    public MediaEntry(
            String sourceId,
            String id,
            Kind kind,
            String name,
            String categoryId,
            String categoryName,
            String artworkUrl,
            String tvgId,
            int providerOrder,
            String streamId,
            String extension,
            String directUrl,
            Map<String, String> requestHeaders,
            String description,
            String backdropUrl,
            String genre,
            String rating,
            String releaseDate,
            String duration,
            int seasonNumber,
            int episodeNumber) {
        // Catch-up is passed as off, with zero days and an empty source.
        this(sourceId, id, kind, name, categoryId, categoryName, artworkUrl, tvgId, providerOrder,
                streamId, extension, directUrl, requestHeaders, description, backdropUrl, genre,
                rating, releaseDate, duration, seasonNumber, episodeNumber, false, 0, "");
    }

    public MediaEntry(
            String sourceId,
            String id,
            Kind kind,
            String name,
            String categoryId,
            String categoryName,
            String artworkUrl,
            String tvgId,
            int providerOrder,
            String streamId,
            String extension,
            String directUrl,
            Map<String, String> requestHeaders,
            String description,
            String backdropUrl,
            String genre,
            String rating,
            String releaseDate,
            String duration,
            int seasonNumber,
            int episodeNumber,
            boolean catchupAvailable,
            int catchupDays,
            String catchupSource) {
        this.sourceId = safe(sourceId);
        this.id = safe(id);
        // kind is the only reference stored unchecked, so it can be null; a null kind also
        // disables catch-up because it is not LIVE.
        this.kind = kind;
        this.name = safe(name);
        this.categoryId = safe(categoryId);
        this.categoryName = safe(categoryName);
        this.artworkUrl = safe(artworkUrl);
        this.tvgId = safe(tvgId);
        this.providerOrder = providerOrder;
        this.streamId = safe(streamId);
        this.extension = safe(extension);
        this.directUrl = safe(directUrl);
        // Null and empty maps both share the empty singleton; otherwise a LinkedHashMap copy keeps
        // the order and isolates the entry from later changes to the caller's map.
        this.requestHeaders = requestHeaders == null || requestHeaders.isEmpty()
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(requestHeaders));
        this.description = safe(description);
        this.backdropUrl = safe(backdropUrl);
        this.genre = safe(genre);
        this.rating = safe(rating);
        this.releaseDate = safe(releaseDate);
        this.duration = safe(duration);
        // Example: a season of -3 is stored as -1, and 0 stays 0.
        this.seasonNumber = seasonNumber >= 0 ? seasonNumber : -1;
        this.episodeNumber = episodeNumber >= 0 ? episodeNumber : -1;
        // Example: a MOVIE created with catchupAvailable true stores false.
        this.catchupAvailable = kind == Kind.LIVE && catchupAvailable;
        // When catch-up is on, negative days are clamped, e.g. -2 becomes 0; when it is off, days
        // are always 0.
        this.catchupDays = this.catchupAvailable ? Math.max(0, catchupDays) : 0;
        // This is the only string the constructor trims; it is "" when catch-up is off.
        this.catchupSource = this.catchupAvailable ? safe(catchupSource).trim() : "";
    }

    /**
     * Does not trim, so leading and trailing whitespace in names, ids and URLs is kept.
     */
    private static String safe(String value) { return value == null ? "" : value; }
    public String getSourceId() { return sourceId; }
    public String getId() { return id; }
    public Kind getKind() { return kind; }
    public String getName() { return name; }
    public String getCategoryId() { return categoryId; }
    public String getCategoryName() { return categoryName; }
    public String getArtworkUrl() { return artworkUrl; }
    public String getTvgId() { return tvgId; }
    public int getProviderOrder() { return providerOrder; }
    public String getStreamId() { return streamId; }
    public String getExtension() { return extension; }
    public String getDirectUrl() { return directUrl; }
    public Map<String, String> getRequestHeaders() { return requestHeaders; }
    public String getDescription() { return description; }
    public String getBackdropUrl() { return backdropUrl; }
    public String getGenre() { return genre; }
    public String getRating() { return rating; }
    public String getReleaseDate() { return releaseDate; }
    public String getDuration() { return duration; }
    public int getSeasonNumber() { return seasonNumber; }
    public int getEpisodeNumber() { return episodeNumber; }
    public boolean isCatchupAvailable() { return catchupAvailable; }
    public int getCatchupDays() { return catchupDays; }
    public String getCatchupSource() { return catchupSource; }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MediaEntry)) return false;
        MediaEntry that = (MediaEntry) other;
        // The constructor replaces null with "", so id and sourceId are never null here and this
        // call cannot throw; kind, name and all other fields are ignored.
        return id.equals(that.id) && sourceId.equals(that.sourceId);
    }

    /**
     * Hashes the same two fields that equals compares, so hash-based sets and maps stay consistent
     * with equality.
     */
    @Override public int hashCode() { return Objects.hash(sourceId, id); }
}
