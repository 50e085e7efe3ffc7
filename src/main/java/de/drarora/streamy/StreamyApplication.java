/*
 * Holds process-wide state for the active source: the current catalog, a details cache capped at
 * 48 entries, and a live playback queue kept as entry ids that are resolved against the current
 * catalog. onCreate resets a leftover EPG loading state, creates the secure store and starts
 * device sync. State-changing methods are synchronized on the application instance. catalog and
 * activeSource are volatile, so getCatalog, getActiveSource and resolveEntry read them without
 * locking. Switching catalog or source, or invalidating the active source, clears the cache and
 * the queue.
 */
package de.drarora.streamy;

import android.app.Application;

import de.drarora.streamy.data.EpgBulkPreloader;
import de.drarora.streamy.data.EpgLoadStatus;
import de.drarora.streamy.data.RefreshSessionState;
import de.drarora.streamy.model.Catalog;
import de.drarora.streamy.model.MediaDetails;
import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.SourceConfig;
import de.drarora.streamy.security.SecureStore;
import de.drarora.streamy.sync.DeviceSyncScheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StreamyApplication extends Application {
    private final RefreshSessionState refreshSessionState = new RefreshSessionState();
    private SecureStore secureStore;
    private volatile SourceConfig activeSource;
    private volatile Catalog catalog;
    /**
     * Keyed by "sourceId|entryId"; insertion order lets cacheDetails evict the oldest key first.
     */
    private final Map<String, MediaDetails> detailsCache = new LinkedHashMap<>();
    /**
     * Only ids of live entries are stored, so the queue is looked up again in whichever catalog is
     * current when it is read.
     */
    private final List<String> livePlaybackQueueIds = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // A loading state left over from a previous process is reported as
        // interrupted and then reset to idle.
        if (EpgLoadStatus.isLoading(this)) {
            EpgLoadStatus.update(this, 0,
                    "EPG-Laden wurde unterbrochen und wird automatisch fortgesetzt.");
        }
        EpgLoadStatus.markIdle(this);
        // secureStore stays null until here, which is why setActiveCatalog checks it for null.
        secureStore = new SecureStore(this);
        DeviceSyncScheduler.start(this);
    }

    public SecureStore getSecureStore() {
        return secureStore;
    }

    public RefreshSessionState getRefreshSessionState() {
        return refreshSessionState;
    }

    /**
     * Reached only through invalidateSourceState, so the EpgBulkPreloader class lock is taken
     * before this instance lock. Session state and EPG load status are cleared for any source id,
     * but the catalog is cleared only when that id is the active source.
     */
    private synchronized void invalidateSourceStateLocked(String sourceId, boolean clearAllData) {
        refreshSessionState.invalidate(sourceId, clearAllData);
        EpgLoadStatus.clear(this);
        SourceConfig source = activeSource;
        if (source != null && source.getId().equals(sourceId)) {
            clearActiveCatalog();
        }
    }

    public synchronized void activateSourceState(String sourceId) {
        refreshSessionState.activate(sourceId);
    }

    public synchronized void clearActiveCatalog() {
        activeSource = null;
        catalog = null;
        detailsCache.clear();
        livePlaybackQueueIds.clear();
    }

    /**
     * Example: replacing catalog A with B clears the cache and queue, while setting the same
     * catalog object again keeps them. When no catalog was set yet, catalogChanged is false and
     * nothing is cleared.
     */
    public synchronized void setActiveCatalog(SourceConfig source, Catalog value) {
        if (source != null && secureStore != null) {
            String activeSourceId = secureStore.getActiveSourceId();
            if (activeSourceId != null && !activeSourceId.isEmpty()
                    && !activeSourceId.equals(source.getId())) {
                // A catalog for a source that is no longer the active one must
                // not replace the current catalog.
                return;
            }
        }
        // Compared by reference, so a new Catalog object for the same source still counts as a
        // change.
        boolean catalogChanged = catalog != null && catalog != value;
        boolean sourceChanged = activeSource != null && source != null
                && !activeSource.getId().equals(source.getId());
        if (catalogChanged || sourceChanged) {
            detailsCache.clear();
            // The queue refers to entries of the previous catalog.
            livePlaybackQueueIds.clear();
        }
        activeSource = source;
        catalog = value;
    }


    /**
     * Replaces the whole queue; a null list leaves it empty, and null or non-live entries are
     * skipped.
     */
    public synchronized void setLivePlaybackQueue(List<MediaEntry> entries) {
        livePlaybackQueueIds.clear();
        if (entries == null) {
            return;
        }
        for (MediaEntry entry : entries) {
            if (entry != null && entry.getKind() == MediaEntry.Kind.LIVE) {
                livePlaybackQueueIds.add(entry.getId());
            }
        }
    }

    /**
     * Ids whose entry is missing from the current catalog or is no longer live are dropped without
     * notice. The result is a new list, empty when no catalog is set.
     */
    public synchronized List<MediaEntry> getLivePlaybackQueue() {
        List<MediaEntry> result = new ArrayList<>();
        if (catalog == null) {
            return result;
        }
        for (String id : livePlaybackQueueIds) {
            MediaEntry entry = catalog.find(id);
            if (entry != null && entry.getKind() == MediaEntry.Kind.LIVE) {
                result.add(entry);
            }
        }
        return result;
    }

    public synchronized void registerRuntimeEntries(List<MediaEntry> entries) {
        // With no catalog loaded, the given entries are not kept anywhere.
        if (catalog == null) return;
        for (MediaEntry entry : entries) catalog.addRuntime(entry);
    }

    public MediaEntry resolveEntry(String id) {
        // Reads the volatile field once so a concurrent clearActiveCatalog cannot null it between
        // the check and the lookup.
        Catalog current = catalog;
        return current == null ? null : current.find(id);
    }

    public synchronized void cacheDetails(MediaDetails details) {
        if (details == null) {
            return;
        }
        MediaEntry entry = details.getEntry();
        // Example: entry "42" from source "s1" is stored under "s1|42". details.getEntry() must
        // not be null here.
        detailsCache.put(entry.getSourceId() + "|" + entry.getId(), details);
        // The 49th distinct key evicts the oldest one. Putting an existing key again does not move
        // it in insertion order, so eviction goes by first insertion.
        if (detailsCache.size() > 48) {
            Iterator<String> iterator = detailsCache.keySet().iterator();
            if (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    public synchronized MediaDetails getCachedDetails(MediaEntry entry) {
        return entry == null ? null : detailsCache.get(entry.getSourceId() + "|" + entry.getId());
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public SourceConfig getActiveSource() {
        return activeSource;
    }

    /**
     * Only the details cache is dropped; the catalog and the live queue stay.
     */
    private synchronized void clearTransientMemoryCache() {
        detailsCache.clear();
    }

    /**
     * Invalidates the source/session-bound state for the given source.
     */
    public void invalidateSourceState(String sourceId, boolean clearAllData) {
        // The lock order is EpgBulkPreloader.class first, then this instance, and the preload is
        // cancelled before the state is invalidated.
        synchronized (EpgBulkPreloader.class) {
            // Stop a running bulk preload before the source state is dropped.
            EpgBulkPreloader.cancel();
            invalidateSourceStateLocked(sourceId, clearAllData);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        clearTransientMemoryCache();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_RUNNING_LOW and every higher level clear the cache; lower levels keep it.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            clearTransientMemoryCache();
        }
    }
}
