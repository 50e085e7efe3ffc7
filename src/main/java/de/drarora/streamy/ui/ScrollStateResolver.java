/*
 * Picks the list position to restore. It uses the index of the first entry whose ID equals
 * selectedId, and otherwise the fallback clamped into the list. A null or empty list gives 0.
 */
package de.drarora.streamy.ui;

import de.drarora.streamy.model.MediaEntry;

import java.util.List;

final class ScrollStateResolver {
    private ScrollStateResolver() {
    }

    static int resolvePosition(List<MediaEntry> entries, String selectedId, int fallbackPosition) {
        if (entries == null || entries.isEmpty()) {
            return 0;
        }
        if (selectedId != null && !selectedId.isEmpty()) {
            for (int position = 0; position < entries.size(); position++) {
                if (selectedId.equals(entries.get(position).getId())) {
                    return position;
                }
            }
        }
        // With 5 entries, a fallback of 9 becomes 4 and a fallback of -2 becomes 0.
        return Math.max(0, Math.min(fallbackPosition, entries.size() - 1));
    }
}
