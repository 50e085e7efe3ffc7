/*
 * Tracks per source id a generation counter, whether catalog and guide were loaded in this
 * session, the last save times with the guide address they belong to, and which sources are
 * deleted. A loader reads generation before starting and passes it to a record or prime method,
 * which writes only if no invalidate or activate happened meanwhile, so stale results are dropped.
 * invalidate and activate raise the generation and clear the flags and timings. The outer class's
 * state-touching methods are synchronized on the instance, and a null id shares the slot of the
 * empty id.
 */
package de.drarora.streamy.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Hält genau einen Sitzungsslot für jede Quelle und verhindert Doppelladungen sowie veraltete asynchrone Ergebnisse. */
public final class RefreshSessionState {
    private final Set<String> catalogLoaded = new HashSet<>();
    private final Set<String> epgLoaded = new HashSet<>();
    private final Set<String> deletedSources = new HashSet<>();
    /**
     * A source absent from this map is at generation 0, the value a loader sees before any
     * invalidate or activate.
     */
    private final Map<String, Long> sourceGenerations = new HashMap<>();
    private final Map<String, Timing> timings = new HashMap<>();

    public synchronized long generation(String sourceId) {
        Long value = sourceGenerations.get(safe(sourceId));
        return value == null ? 0L : value;
    }

    /**
     * A loader that read generation 0 before invalidate raised it to 1 is stale; a deleted source
     * is never current, whatever generation is passed.
     */
    public synchronized boolean isCurrent(String sourceId, long generation) {
        String id = safe(sourceId);
        return !deletedSources.contains(id) && generation(id) == generation;
    }

    /**
     * Unlike recordCatalogIfCurrent, this checks only the deleted mark and not the generation;
     * markEpgLoaded follows the same rule.
     */
    public synchronized void markCatalogLoaded(String sourceId) {
        if (!deletedSources.contains(safe(sourceId))) {
            catalogLoaded.add(safe(sourceId));
        }
    }

    public synchronized void markEpgLoaded(String sourceId) {
        if (!deletedSources.contains(safe(sourceId))) {
            epgLoaded.add(safe(sourceId));
        }
    }

    public synchronized boolean wasCatalogLoaded(String sourceId) {
        return catalogLoaded.contains(safe(sourceId));
    }

    public synchronized boolean wasEpgLoaded(String sourceId) {
        return epgLoaded.contains(safe(sourceId));
    }

    public synchronized Timing timing(String sourceId) {
        return timings.get(safe(sourceId));
    }

    /**
     * The guide save time survives only while the guide address stays the same: address A saved at
     * 5000, then a catalog with address B gives 0, so the guide counts as never saved. Negative
     * times are clamped to 0.
     */
    public synchronized void updateCatalogTiming(String sourceId, long savedAtMillis, String epgAddress) {
        String id = safe(sourceId);
        if (deletedSources.contains(id)) {
            return;
        }
        String address = epgAddress == null ? "" : epgAddress;
        Timing old = timings.get(id);
        long epgSavedAt = old != null && old.epgAddress.equals(address) ? old.epgSavedAtMillis : 0L;
        timings.put(id, new Timing(Math.max(0L, savedAtMillis), epgSavedAt, address));
    }

    /**
     * Keeps the catalog time and replaces both the guide time and the address.
     */
    public synchronized void updateEpgTiming(String sourceId, long savedAtMillis, String epgAddress) {
        String id = safe(sourceId);
        if (deletedSources.contains(id)) {
            return;
        }
        String address = epgAddress == null ? "" : epgAddress;
        Timing old = timings.get(id);
        long catalogSavedAt = old == null ? 0L : old.catalogSavedAtMillis;
        timings.put(id, new Timing(catalogSavedAt, Math.max(0L, savedAtMillis), address));
    }

    /**
     * The check and both writes run under one lock, which the nested calls re-enter because Java
     * monitors are reentrant, so no invalidate can slip in between.
     */
    public synchronized boolean recordCatalogIfCurrent(String sourceId, long generation,
                                                       long savedAtMillis, String epgAddress) {
        if (!isCurrent(sourceId, generation)) {
            return false;
        }
        updateCatalogTiming(sourceId, savedAtMillis, epgAddress);
        markCatalogLoaded(sourceId);
        return true;
    }

    /**
     * Same as recordCatalogIfCurrent but leaves the loaded flag alone; primeEpgTimingIfCurrent
     * does the same for the guide.
     */
    public synchronized boolean primeCatalogTimingIfCurrent(String sourceId, long generation,
                                                            long savedAtMillis, String epgAddress) {
        if (!isCurrent(sourceId, generation)) {
            return false;
        }
        updateCatalogTiming(sourceId, savedAtMillis, epgAddress);
        return true;
    }

    public synchronized boolean recordEpgIfCurrent(String sourceId, long generation,
                                                   long savedAtMillis, String epgAddress) {
        if (!isCurrent(sourceId, generation)) {
            return false;
        }
        updateEpgTiming(sourceId, savedAtMillis, epgAddress);
        markEpgLoaded(sourceId);
        return true;
    }

    public synchronized boolean primeEpgTimingIfCurrent(String sourceId, long generation,
                                                        long savedAtMillis, String epgAddress) {
        if (!isCurrent(sourceId, generation)) {
            return false;
        }
        updateEpgTiming(sourceId, savedAtMillis, epgAddress);
        return true;
    }

    /**
     * Returns the new generation for the next loader; deleted true blocks later marks and timing
     * updates until activate or invalidate with false.
     */
    public synchronized long invalidate(String sourceId, boolean deleted) {
        String id = safe(sourceId);
        long next = generation(id) + 1L;
        sourceGenerations.put(id, next);
        catalogLoaded.remove(id);
        epgLoaded.remove(id);
        timings.remove(id);
        if (deleted) {
            deletedSources.add(id);
        } else {
            deletedSources.remove(id);
        }
        return next;
    }

    /**
     * Has the same effect as invalidate with deleted false.
     */
    public synchronized long activate(String sourceId) {
        String id = safe(sourceId);
        long next = generation(id) + 1L;
        sourceGenerations.put(id, next);
        deletedSources.remove(id);
        catalogLoaded.remove(id);
        epgLoaded.remove(id);
        timings.remove(id);
        return next;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Immutable snapshot that the update methods replace whole; a null address is stored as an
     * empty value.
     */
    public static final class Timing {
        private final long catalogSavedAtMillis;
        private final long epgSavedAtMillis;
        private final String epgAddress;

        Timing(long catalogSavedAtMillis, long epgSavedAtMillis, String epgAddress) {
            this.catalogSavedAtMillis = catalogSavedAtMillis;
            this.epgSavedAtMillis = epgSavedAtMillis;
            this.epgAddress = epgAddress == null ? "" : epgAddress;
        }

        public long getCatalogSavedAtMillis() {
            return catalogSavedAtMillis;
        }

        public long getEpgSavedAtMillis() {
            return epgSavedAtMillis;
        }

        public String getEpgAddress() {
            return epgAddress;
        }
    }
}
