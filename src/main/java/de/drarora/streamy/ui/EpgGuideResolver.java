package de.drarora.streamy.ui;

import de.drarora.streamy.data.EpgGuideDiskCache;
import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.Programme;

import java.util.List;

/** The rules of the player's programme guide. */
final class EpgGuideResolver {
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private EpgGuideResolver() {
    }

    /** Never null, sorted by start; a fresh row wins over a cached one (EpgGuideDiskCache.merge). */
    @SuppressWarnings("unchecked")
    static List<Programme> merge(List<Programme> cached, List<Programme> fresh) {
        return EpgGuideDiskCache.merge(cached, fresh);
    }

    /**
     * The row the guide opens on: the programme airing now (the latest started if they overlap),
     * else the next upcoming, else the last; 0 for an empty list.
     */
    static int preferredPosition(List<Programme> programmes, long now) {
        int airing = -1;
        int upcoming = -1;
        for (int index = 0; index < programmes.size(); index++) {
            Programme programme = programmes.get(index);
            if (programme.getStartMillis() <= now && now < programme.getEndMillis()) {
                if (airing < 0 || programme.getStartMillis() > programmes.get(airing).getStartMillis()) airing = index;
            } else if (programme.getStartMillis() > now
                    && (upcoming < 0 || programme.getStartMillis() < programmes.get(upcoming).getStartMillis())) {
                upcoming = index;
            }
        }
        if (airing >= 0) return airing;
        if (upcoming >= 0) return upcoming;
        return Math.max(0, programmes.size() - 1);
    }

    /**
     * A finished programme of a live entry that offers an archive, within the entry's catch-up
     * days when it names any.
     */
    static boolean canCatchUp(MediaEntry entry, Programme programme, long now) {
        if (entry == null || programme == null || entry.getKind() != MediaEntry.Kind.LIVE) return false;
        if (programme.getStartMillis() <= 0L || programme.getEndMillis() <= programme.getStartMillis()
                || programme.getEndMillis() > now) {
            return false;
        }
        if (!entry.isCatchupAvailable() && !programme.isArchiveAvailable()) return false;
        return entry.getCatchupDays() <= 0
                || programme.getStartMillis() >= now - entry.getCatchupDays() * DAY_MILLIS;
    }
}
