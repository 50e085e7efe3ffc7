/*
 * Keeps an immutable detail view of one media entry. The constructor turns every text field into a
 * trimmed string that is never null and freezes a private copy of the episode list. fromEntry
 * builds such a view only from data the entry already carries, leaving cast, director and episodes
 * empty.
 */
package de.drarora.streamy.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaDetails {

    private final MediaEntry entry;
    private final String description;
    private final String posterUrl;
    private final String backdropUrl;
    private final String genre;
    private final String rating;
    private final String releaseDate;
    private final String duration;
    private final String cast;
    private final String director;
    private final List<MediaEntry> episodes;

    public MediaDetails(MediaEntry entry, String description, String posterUrl, String backdropUrl, String genre,
                        String rating, String releaseDate, String duration, String cast, String director,
                        List<MediaEntry> episodes) {
        // Only the entry is required; every other argument may be null and becomes an empty string
        // or an empty list.
        if (entry == null) throw new IllegalArgumentException("MediaEntry darf nicht null sein.");
        this.entry = entry;
        this.description = safe(description);
        this.posterUrl = safe(posterUrl);
        this.backdropUrl = safe(backdropUrl);
        this.genre = safe(genre);
        this.rating = safe(rating);
        this.releaseDate = safe(releaseDate);
        this.duration = safe(duration);
        this.cast = safe(cast);
        this.director = safe(director);
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // show through, and add or set on the returned list throws UnsupportedOperationException.
        this.episodes = Collections.unmodifiableList(new ArrayList<>(episodes == null ? Collections.<MediaEntry>emptyList() : episodes));
    }

    public static MediaDetails fromEntry(MediaEntry entry) {
        if (entry == null) throw new IllegalArgumentException("MediaEntry darf nicht null sein.");
        return new MediaDetails(entry, entry.getDescription(), entry.getArtworkUrl(), entry.getBackdropUrl(),
                firstNonEmpty(entry.getGenre(), entry.getCategoryName()), entry.getRating(), entry.getReleaseDate(),
                entry.getDuration(), "", "", Collections.<MediaEntry>emptyList());
    }

    /**
     * Unlike the helper in MediaEntry this one trims, so " 7.5 " is stored as "7.5".
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }
    /**
     * Returns second as it is, even if it is null or blank as well; the constructor's safe then
     * turns a null into "".
     */
    private static String firstNonEmpty(String first, String second) { return first == null || first.trim().isEmpty() ? second : first; }
    public MediaEntry getEntry() { return entry; }
    public String getDescription() { return description; }
    public String getPosterUrl() { return posterUrl; }
    public String getBackdropUrl() { return backdropUrl; }
    public String getGenre() { return genre; }
    public String getRating() { return rating; }
    public String getReleaseDate() { return releaseDate; }
    public String getDuration() { return duration; }
    public String getCast() { return cast; }
    public String getDirector() { return director; }
    public List<MediaEntry> getEpisodes() { return episodes; }
}
