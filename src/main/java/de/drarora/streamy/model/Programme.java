/*
 * Holds one immutable programme entry: title, description, start and end times in milliseconds,
 * and whether an archive copy exists along with its archive start text. Both constructors leave
 * every string field non-null, so the getters never return null.
 */
package de.drarora.streamy.model;

/** A single programme entry with its time range and archive availability. */
public final class Programme {
    private final String title;
    private final String description;
    private final long startMillis;
    private final long endMillis;
    private final boolean archiveAvailable;
    private final String archiveStart;

    /**
     * Shorthand for an entry with an empty description and no archive: the archive flag is false
     * and the archive start is empty.
     */
    public Programme(String title, long startMillis, long endMillis) {
        this(title, "", startMillis, endMillis, false, "");
    }

    public Programme(String title, String description, long startMillis, long endMillis,
                     boolean archiveAvailable, String archiveStart) {
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.archiveAvailable = archiveAvailable;
        // The archive start is trimmed as well as null-checked, so whitespace-only input becomes
        // empty, while title and description keep surrounding spaces.
        this.archiveStart = archiveStart == null ? "" : archiveStart.trim();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public boolean isArchiveAvailable() {
        return archiveAvailable;
    }

    public String getArchiveStart() {
        return archiveStart;
    }
}
