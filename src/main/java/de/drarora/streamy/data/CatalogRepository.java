/*
 * Runs catalogue loads, cache restores, XMLTV guide downloads, single-entry guide lookups and
 * connection tests on a two-thread worker pool, and posts every result to the main looper. Work
 * belongs to one source at a time: each restore or load takes a new load generation and a work
 * session from the shared refresh session state. Worker steps and posted callbacks compare their
 * captured generation and session with the current ones, so superseded work stops or stays silent.
 * A load reads or downloads the directory, stores it under the process-wide disk lock, records its
 * timing, and reports the catalogue once before and once after the XMLTV step. It also starts the
 * shared bulk guide preload.
 */
package de.drarora.streamy.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import de.drarora.streamy.R;
import de.drarora.streamy.StreamyApplication;
import de.drarora.streamy.model.Catalog;
import de.drarora.streamy.model.MediaDetails;
import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.Programme;
import de.drarora.streamy.model.SourceConfig;
import de.drarora.streamy.security.SecureStore;
import de.drarora.streamy.settings.StreamyLocale;
import de.drarora.streamy.settings.StreamyPreferences;
import de.drarora.streamy.sync.DeviceSyncClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Loads catalogues and guide data off the UI thread. */
public final class CatalogRepository {
    /**
     * Byte cap passed to downloadToFile for a downloaded M3U playlist: 45 × 1024 × 1024 =
     * 47,185,920 bytes.
     */
    private static final int PLAYLIST_LIMIT = 45 * 1024 * 1024;
    /**
     * Byte cap for the XMLTV download in loadEpg: 192 × 1024 × 1024 = 201,326,592 bytes.
     */
    private static final int EPG_LIMIT = 192 * 1024 * 1024;
    private final Context context;
    /**
     * At most two tasks run at once, so a long load on one thread leaves the other for due checks,
     * guide lookups, tests and the early preload task; further tasks queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * close and cancelActiveLoad remove every pending post from this handler, which drops results
     * not yet delivered to the screen.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HttpClient http = new HttpClient();
    private final CatalogDiskCache diskCache;
    private final StreamyPreferences preferences;
    private final RefreshSessionState refreshSessionState;
    /**
     * Future of the latest restore or load; a new one cancels it with interruption, and
     * isLoadRunning and continueEpgMode read its done state.
     */
    private Future<?> activeCatalogLoad;
    /**
     * Source and session set by beginWorkSession and cleared by cancelActiveLoad; a session of 0
     * means no work session is owned.
     */
    private String activeWorkSourceId;
    private long activeWorkSession;
    /**
     * Raised by every restore, load and cancelActiveLoad; tasks compare the value they captured
     * with it to learn whether a newer request replaced them.
     */
    private int activeLoadGeneration;
    /**
     * Write generation taken from CatalogDiskCache when a session begins and handed to every
     * catalogue and EPG write of that session.
     */
    private int activeWriteGeneration;
    /**
     * Generation of the bulk preload this repository last cancelled or started; startEpgIfCurrent
     * and cancelOwnedWorkSession compare against it.
     */
    private int activeBulkGeneration;
    /**
     * Raised by each due check, restore, load, cancel and close, so a due result computed before
     * any of these is not delivered.
     */
    private int activeDueCheckGeneration;
    /**
     * Set once by close; guarded by this object's lock in the synchronized methods.
     */
    private boolean closed;

    /** Describes whether the visible catalogue and its last available EPG are due for refresh. */
    public static final class DueState {
        /**
         * Both flags are computed once in checkRefreshDue and cannot change afterwards.
         */
        private final boolean catalogDue;
        private final boolean epgDue;

        /**
         * Package-private, so only this package creates due states.
         */
        DueState(boolean catalogDue, boolean epgDue) {
            this.catalogDue = catalogDue;
            this.epgDue = epgDue;
        }

        public boolean isCatalogDue() { return catalogDue; }
        public boolean isEpgDue() { return epgDue; }
        /**
         * True when either part needs a refresh, for example catalogue fresh but EPG due.
         */
        public boolean isAnyDue() { return catalogDue || epgDue; }
    }

    /** Receives the refresh due state. */
    public interface DueCallback { void onResult(DueState state); }

    /** Delivers catalogue data to the foreground screen. */
    public interface CatalogCallback {
        /**
         * A load calls this up to twice with the same catalogue object: once when the directory is
         * ready and again after the XMLTV step, which may have merged guide data into it.
         */
        void onSuccess(Catalog catalog);
        /**
         * Receives the text produced by readable, which prefers a localized message.
         */
        void onError(String message);
    }

    /** Receives data restored from the persisted cache. */
    public interface CacheCallback {
        /**
         * Called first by restoreCached, as soon as the stored snapshot is read and before any
         * guide is applied.
         */
        void onCatalog(Catalog catalog);
        /**
         * Receives either a copy carrying the stored XMLTV guide or the catalogue already passed
         * to onCatalog; it is posted together with onComplete.
         */
        void onEpgRestored(Catalog catalog);
        void onComplete();
        /**
         * Called when the disk cache has no snapshot for the source; no other method of this
         * callback follows.
         */
        void onMiss();
        void onError(String message);
    }

    /**
     * Carries a string resource id; readable finds it anywhere in a cause chain and returns the
     * localized text instead of the exception text.
     */
    private static final class LocalizedFailure extends IllegalArgumentException {
        final int messageResource;

        LocalizedFailure(int messageResource) {
            this.messageResource = messageResource;
        }
    }

    /**
     * Results of loadEpisodes, posted on the main thread; errors arrive as readable text.
     */
    public interface EpisodesCallback {
        void onSuccess(List<MediaEntry> entries);
        void onError(String message);
    }

    /**
     * Results of loadDetails; M3U sources get details built from the entry itself.
     */
    public interface DetailsCallback {
        void onSuccess(MediaDetails details);
        void onError(String message);
    }

    /**
     * Result of test; success carries the localized success text, failure the readable error.
     */
    public interface TestCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Result of loadEpgGuide; an empty list is a success when the provider delivered nothing.
     */
    public interface EpgGuideCallback {
        void onSuccess(List<Programme> programmes);
        void onError(String message);
    }

    /** Receives the live channels as soon as they are available during a load. */
    public interface LiveReadyCallback {
        /**
         * The catalogue passed here is a copy without guide state made in onLiveReady, not the
         * directory still being built.
         */
        void onLiveReady(Catalog catalog);
    }

    /**
     * The application context is kept so the repository does not hold a screen; the cast requires
     * the application object to be a StreamyApplication.
     */
    public CatalogRepository(Context context) {
        this.context = context.getApplicationContext();
        this.diskCache = new CatalogDiskCache(this.context);
        this.preferences = new StreamyPreferences(this.context);
        this.refreshSessionState = ((StreamyApplication) this.context).getRefreshSessionState();
    }

    /** Checks catalogue and EPG independently against their configured refresh intervals. */
    public synchronized void checkRefreshDue(SourceConfig source, DueCallback callback) {
        // After close no check is scheduled and the callback is not called.
        if (closed) return;
        // Any later due check, load, restore, cancel or close raises the counter, so this result
        // is then discarded.
        final int dueCheckGeneration = ++activeDueCheckGeneration;
        // The session is captured now; isDueCheckCurrent drops the result once the refresh session
        // state no longer treats it as current.
        final long workSession = refreshSessionState.generation(source.getId());
        executor.execute(() -> {
            long now = System.currentTimeMillis();
            RefreshSessionState.Timing timing = refreshSessionState.timing(source.getId());
            // With no timing recorded for the source yet, the catalogue counts as due without
            // asking RefreshPolicy.
            boolean catalogDue = timing == null
                    || RefreshPolicy.isDue(timing.getCatalogSavedAtMillis(), now,
                    preferences.getCatalogRefreshIntervalMillis(),
                    refreshSessionState.wasCatalogLoaded(source.getId()));
            // Only the persisted EPG address is checked.
            boolean epgDue = false;
            if (timing != null) {
                String epgAddress = timing.getEpgAddress();
                if (!epgAddress.isEmpty() && (!isHttp(epgAddress) || source.isCleartextAccepted())) {
                    epgDue = RefreshPolicy.isDue(timing.getEpgSavedAtMillis(), now,
                            preferences.getEpgRefreshIntervalMillis(),
                            refreshSessionState.wasEpgLoaded(source.getId()));
                }
            }
            final DueState state = new DueState(catalogDue, epgDue);
            // Currency is checked on the main thread at delivery time, so a check replaced while
            // the worker ran stays silent.
            main.post(() -> {
                if (isDueCheckCurrent(dueCheckGeneration, source.getId(), workSession)) {
                    callback.onResult(state);
                }
            });
        });
    }

    /**
     * Same as a load without a forced refresh, so a fresh cached catalogue is reused.
     */
    public synchronized void load(SourceConfig source, CatalogCallback callback) {
        load(source, false, callback);
    }

    /** Restores the persisted catalogue; a pending load is replaced. */
    public synchronized void restoreCached(SourceConfig source, CacheCallback callback) {
        if (closed) return;
        // cancel(true) interrupts the running task; isCurrent and isWorkCurrent also fail on an
        // interrupted thread, so it stops at its next check.
        if (activeCatalogLoad != null) activeCatalogLoad.cancel(true);
        // Restoring a catalogue makes any pending due check obsolete.
        activeDueCheckGeneration++;
        final int generation = ++activeLoadGeneration;
        // Starts a new write generation, cancels the bulk preload and activates a session for this
        // source, all while this object's lock is held.
        final long workSession = beginWorkSession(source);
        activeCatalogLoad = executor.submit(() -> {
            try {
                // The task may start late; if a newer request came first it does nothing.
                if (!isCurrent(generation, source.getId(), workSession)) return;
                // Throws LocalizedFailure for a disallowed http source, which the catch below
                // reports through onError.
                ensureAllowed(source);
                CatalogDiskCache.Snapshot cached = diskCache.readCatalog(source);
                // No snapshot: only onMiss is posted and nothing else runs.
                if (cached == null) {
                    main.post(() -> {
                        if (isCurrent(generation, source.getId(), workSession))
                            callback.onMiss();
                    });
                    return;
                }
                // The stored address is resolved again, so an Xtream source without its own EPG
                // address gets the provider default and a relative one becomes absolute.
                String epgUrl = resolveEpgAddress(source, cached.getEpgAddress());
                // A snapshot that needs an upgrade is primed with 0 instead of its save time,
                // together with the resolved EPG address.
                refreshSessionState.primeCatalogTimingIfCurrent(source.getId(), workSession,
                        cached.requiresCatalogUpgrade() ? 0L : cached.getSavedAtMillis(), epgUrl);
                if (!isCurrent(generation, source.getId(), workSession)) return;
                Catalog catalog = cached.getCatalog();
                // The directory is shown before any guide work, so the screen does not wait for
                // guide files.
                main.post(() -> {
                    if (isCurrent(generation, source.getId(), workSession))
                        callback.onCatalog(catalog);
                });
                // Stored per-entry guide files are applied first, then the preload starts with
                // this catalogue; a listener is passed only when the callback also implements
                // EpgBulkPreloader.Listener.
                EpgGuideDiskCache.restore(context, source, catalog);
                startEpgIfCurrent(generation, source, catalog,
                        callback instanceof EpgBulkPreloader.Listener
                                ? (EpgBulkPreloader.Listener) callback : null);
                Catalog epgCopy = null;
                if (!epgUrl.isEmpty() && (!isHttp(epgUrl) || source.isCleartextAccepted())
                        && isCurrent(generation, source.getId(), workSession)) {
                    // A save time of 0 is treated below as no stored guide.
                    long epgSavedAt = diskCache.getEpgSavedAt(source, epgUrl);
                    long primedEpgSavedAt = 0L;
                    // A catalogue that already has its guide keeps it and only primes the stored
                    // save time.
                    if (catalog.isEpgLoaded()) {
                        primedEpgSavedAt = epgSavedAt;
                    } else {
                        // A previously stored guide is applied to a copy of the directory only.
                        epgCopy = copyWithoutEpg(catalog);
                        // Needs both a positive save time and a successful apply; the guide
                        // catalogue is then persisted and its save time primed.
                        if (epgSavedAt > 0L && diskCache.applyEpg(source, epgUrl, epgCopy)) {
                            writeGuideCatalogIfCurrent(generation, source, epgCopy);
                            primedEpgSavedAt = epgSavedAt;
                        } else {
                            // Dropping the copy makes restoredCatalog fall back to the plain
                            // catalogue.
                            epgCopy = null;
                        }
                    }
                    // Primed with 0 when no stored guide could be applied, with the resolved
                    // address either way.
                    refreshSessionState.primeEpgTimingIfCurrent(source.getId(), workSession,
                            primedEpgSavedAt, epgUrl);
                }
                // restoredCatalog differs from catalog only when the stored XMLTV guide was
                // applied to the copy.
                Catalog restoredCatalog = epgCopy != null ? epgCopy : catalog;
                // Only in that case is the status set to complete and idle, and the guide files
                // applied to the copy as well.
                if (restoredCatalog != catalog) {
                    EpgLoadStatus.update(context, 100, "Gespeicherte EPG vollst\u00e4ndig geladen.");
                    EpgLoadStatus.markIdle(context);
                    EpgGuideDiskCache.restore(context, source, restoredCatalog);
                }
                if (!isCurrent(generation, source.getId(), workSession)) return;
                // onEpgRestored and onComplete share one post and one currency check, so the
                // screen gets both or neither.
                main.post(() -> {
                    if (!isCurrent(generation, source.getId(), workSession)) return;
                    if (restoredCatalog != null) callback.onEpgRestored(restoredCatalog);
                    callback.onComplete();
                });
                // The preload is asked again with the catalogue that may now carry the stored
                // guide; startIfGeneration receives the generation recorded by the first start.
                startEpgIfCurrent(generation, source, restoredCatalog,
                        callback instanceof EpgBulkPreloader.Listener
                                ? (EpgBulkPreloader.Listener) callback : null);
            } catch (Exception e) {
                // Any failure in the restore, including the http check, becomes onError, and only
                // while the restore is still current.
                main.post(() -> {
                    if (isCurrent(generation, source.getId(), workSession))
                        callback.onError(readable(e));
                });
            }
        });
    }

    /**
     * Full load; forceRefresh skips the disk snapshot, bypasses the catalogue and EPG intervals
     * and tells the bulk preloader to refresh.
     */
    public synchronized void load(SourceConfig source, boolean forceRefresh,
                                  CatalogCallback callback) {
        if (closed) return;
        if (activeCatalogLoad != null) activeCatalogLoad.cancel(true);
        activeDueCheckGeneration++;
        final int generation = ++activeLoadGeneration;
        // The preloader learns of the forced refresh before beginWorkSession cancels it and opens
        // the new session.
        if (forceRefresh) EpgBulkPreloader.forceRefresh(context, source);
        final long workSession = beginWorkSession(source);
        activeCatalogLoad = executor.submit(() -> {
            try {
                // The inner catch turns exceptions into onError; the outer one catches other
                // throwables, such as errors, and hands them to reportFatalLoad.
                try {
                    // isWorkCurrent also asks the refresh session state, so a session invalidated
                    // elsewhere stops the load.
                    if (!isWorkCurrent(generation, source.getId(), workSession)) return;
                    ensureAllowed(source);
                    long now = System.currentTimeMillis();
                    // The session key is the source id, so loaded flags are tracked per source.
                    String sessionKey = sourceSessionKey(source);
                    // Forced refreshes and television devices skip the snapshot; cached stays
                    // null, so a failed download is then rethrown.
                    CatalogDiskCache.Snapshot cached = forceRefresh || DeviceSyncClient.isTelevision(context)
                            ? null : diskCache.readCatalog(source);
                    Catalog catalog;
                    String epgUrl;
                    long catalogSavedAt;
                    // The snapshot is used only if present, not needing an upgrade and not due
                    // under the catalogue interval; otherwise the directory is downloaded.
                    if (!forceRefresh && cached != null && !cached.requiresCatalogUpgrade()
                            && !RefreshPolicy.isDue(cached.getSavedAtMillis(), now,
                            preferences.getCatalogRefreshIntervalMillis(),
                            refreshSessionState.wasCatalogLoaded(sessionKey))) {
                        catalog = cached.getCatalog();
                        epgUrl = cached.getEpgAddress();
                        catalogSavedAt = cached.getSavedAtMillis();
                    } else {
                        CatalogLoad loaded = null;
                        Exception refreshFailure = null;
                        try {
                            if (!isWorkCurrent(generation, source.getId(), workSession)) return;
                            // The listener runs on this worker thread while XtreamClient is still
                            // loading and carries this load's generation, session and callback.
                            loaded = downloadCatalog(source, live -> onLiveReady(
                                    generation, source, workSession, callback, live));
                            // Do not publish a catalogue that has been replaced by a newer request.
                            if (!isWorkCurrent(generation, source.getId(), workSession)) return;
                        } catch (Exception e) {
                            // The failure is kept so the code below can fall back to the snapshot
                            // instead of failing outright.
                            refreshFailure = e;
                            CatalogLoadDiagnostics.failure("Katalogimport fehlgeschlagen", e);
                        }
                        if (refreshFailure == null) {
                            // Persist the directory before its first display callback.
                            CatalogLoadDiagnostics.stage("Katalog wird dauerhaft gespeichert");
                            try {
                                // Throws InterruptedException when a newer request took over; the
                                // load then ends silently instead of reporting an error.
                                commitCatalogIfCurrent(generation, workSession, source, loaded.catalog,
                                        loaded.epgAddress, now);
                                CatalogLoadDiagnostics.stage("Katalog gespeichert – EPG läuft");
                            } catch (InterruptedException e) {
                                return;
                            } catch (Exception e) {
                                refreshFailure = e;
                                CatalogLoadDiagnostics.failure("Katalog konnte nicht gespeichert werden", e);
                            }
                        }
                        if (refreshFailure == null) {
                            catalog = loaded.catalog;
                            epgUrl = loaded.epgAddress;
                            catalogSavedAt = now;
                        } else {
                            // With a forced refresh or no snapshot there is nothing to fall back
                            // to, so the failure goes to onError.
                            if (forceRefresh || cached == null) throw refreshFailure;
                            // Without a forced refresh, the cached catalogue stays in use when refreshing fails.
                            catalog = cached.getCatalog();
                            epgUrl = cached.getEpgAddress();
                            catalogSavedAt = cached.getSavedAtMillis();
                        }
                    }
                    // Record the catalogue timing before the EPG work starts.
                    refreshSessionState.recordCatalogIfCurrent(source.getId(), workSession,
                            catalogSavedAt, epgUrl);
                    // The timing above is recorded first; only then is the superseded check
                    // repeated before anything is posted.
                    if (!isWorkCurrent(generation, source.getId(), workSession)) return;
                    // The address is resolved again here because the snapshot branch uses the
                    // stored value unchanged.
                    epgUrl = resolveEpgAddress(source, epgUrl);
                    // The 5 % status is shown only when there is an EPG address to load.
                    if (!epgUrl.isEmpty()) {
                        EpgLoadStatus.update(context, 5,
                                "Wiedergabeliste geladen \u2013 EPG wird vorbereitet \u2026");
                    }
                    // Effectively final alias so the posted lambdas can use the catalogue.
                    Catalog loadedCatalog = catalog;
                    // First delivery: the directory is shown before the potentially long XMLTV
                    // download.
                    main.post(() -> {
                        if (isCurrent(generation, source.getId(), workSession)) callback.onSuccess(loadedCatalog);
                    });
                    // Phones restore guide files and start the bulk preload right away; television
                    // devices go straight to XMLTV.
                    if (!DeviceSyncClient.isTelevision(context)) {
                        EpgGuideDiskCache.restore(context, source, catalog);
                        startEpgIfCurrent(generation, source, catalog,
                                callback instanceof EpgBulkPreloader.Listener
                                        ? (EpgBulkPreloader.Listener) callback : null);
                    } else {
                        CatalogLoadDiagnostics.stage("TV-EPG startet direkt mit XMLTV");
                    }
                    // On success loadEpg merges the parsed guide into this same catalogue object;
                    // its failures are handled inside and do not reach onError.
                    loadEpg(source, catalog, epgUrl, forceRefresh, generation, workSession,
                            sessionKey, now);
                    if (!isWorkCurrent(generation, source.getId(), workSession)) return;
                    // Second delivery of the same object, now carrying whatever guide loadEpg
                    // merged.
                    main.post(() -> {
                        if (isCurrent(generation, source.getId(), workSession)) {
                            callback.onSuccess(loadedCatalog);
                        }
                    });
                    // The preload is asked again after the XMLTV step with the catalogue that may
                    // now hold guide data.
                    startEpgIfCurrent(generation, source, loadedCatalog,
                            callback instanceof EpgBulkPreloader.Listener
                                    ? (EpgBulkPreloader.Listener) callback : null);
                } catch (Exception e) {
                    // Reported only while the load is current, so a replaced load stays silent.
                    main.post(() -> {
                        if (isCurrent(generation, source.getId(), workSession)) {
                            callback.onError(readable(e));
                        }
                    });
                }
            } catch (Throwable fatal) {
                // A throwable that is not an Exception, for example an error, is still reported as
                // onError.
                reportFatalLoad(generation, source, workSession, forceRefresh, callback, fatal);
            }
        });
    }

    /**
     * Builds the directory from the source type and returns it with the resolved EPG address; any
     * exception goes to the caller.
     */
    private CatalogLoad downloadCatalog(SourceConfig source, XtreamClient.ProgressListener listener)
            throws Exception {
        final Catalog catalog;
        String epgUrl;
        // Xtream sources are loaded by XtreamClient with the cache directory and the television
        // flag.
        if (source.getType() == SourceConfig.Type.XTREAM) {
            XtreamClient client = new XtreamClient(http, context.getCacheDir(),
                    DeviceSyncClient.isTelevision(context));
            // The load's listener reaches onLiveReady while the catalogue is still loading.
            catalog = client.load(source, listener);
            // Xtream uses only the source's own EPG address; when empty, resolveEpgAddress below
            // supplies the provider default.
            epgUrl = source.getEpgUrl().isEmpty() ? "" : source.getEpgUrl();
        } else {
            // Other sources are parsed as M3U; a configured EPG address overrides the one embedded
            // in the playlist.
            M3uParser.Result result = parsePlaylist(source);
            catalog = new Catalog();
            for (MediaEntry entry : result.getEntries()) catalog.add(entry);
            catalog.setAccountExpiryMillis(source.getExpiryMillis());
            epgUrl = source.getEpgUrl().isEmpty() ? result.getEmbeddedEpgUrl() : source.getEpgUrl();
        }
        // CatalogLoad turns a null address into an empty string.
        return new CatalogLoad(catalog, resolveEpgAddress(source, epgUrl));
    }

    /**
     * Stores the downloaded directory, or on television only checks currency; a superseded load
     * gets InterruptedException, which load treats as a silent end.
     */
    private void commitCatalogIfCurrent(int generation, long workSession, SourceConfig source,
                                        Catalog catalog, String epgUrl, long catalogSavedAt)
            throws Exception {
        if (DeviceSyncClient.isTelevision(context)) {
            if (!isWorkCurrent(generation, source.getId(), workSession)) {
                throw new InterruptedException("Ladevorgang wurde ersetzt.");
            }
            CatalogLoadDiagnostics.stage("TV-Katalog ist bereit – großer Speicher-Cache wird übersprungen");
            return;
        }
        // The currency check sits inside the process-wide disk lock, so a replaced load cannot
        // write after a newer session has begun.
        synchronized (CatalogDiskCache.processIoLock()) {
            if (!isWorkCurrent(generation, source.getId(), workSession)) {
                throw new InterruptedException("Ladevorgang wurde ersetzt.");
            }
            // The session's write generation goes with the write; it was set by beginWorkSession
            // of the current session.
            diskCache.writeCatalog(source, catalog, epgUrl, catalogSavedAt, activeWriteGeneration);
        }
    }

    /**
     * Brings guide data into the catalogue: first from the stored XMLTV file on phones, then by
     * download when due or when nothing usable is stored.
     */
    private void loadEpg(SourceConfig source, Catalog catalog, String epgUrl, boolean forceRefresh,
                         int generation, long workSession, String sessionKey, long now)
            throws Exception {
        if (epgUrl.isEmpty() || (isHttp(epgUrl) && !source.isCleartextAccepted())) {
            EpgLoadStatus.markIdle(context);
            return;
        }
        // storedEpgSavedAt stays 0 on television, where downloadDue stays true, so television
        // devices download the guide on every load.
        long storedEpgSavedAt = 0L;
        boolean downloadDue = true;
        if (!DeviceSyncClient.isTelevision(context)) {
            storedEpgSavedAt = diskCache.getEpgSavedAt(source, epgUrl);
            // Due when forced or when the stored save time is older than the EPG interval, as
            // RefreshPolicy decides.
            downloadDue = forceRefresh || RefreshPolicy.isDue(storedEpgSavedAt, now,
                    preferences.getEpgRefreshIntervalMillis(),
                    refreshSessionState.wasEpgLoaded(sessionKey));
            boolean restored = true;
            // The stored guide is applied to a copy first and merged into the visible catalogue
            // only if applying succeeded.
            if (!catalog.isEpgLoaded()) {
                Catalog guideCopy = copyWithoutEpg(catalog);
                if (diskCache.applyEpg(source, epgUrl, guideCopy)) {
                    writeGuideCatalogIfCurrent(generation, source, guideCopy);
                    EpgBulkPreloader.mergeInto(catalog, guideCopy);
                } else {
                    // Without a usable stored guide the file is downloaded regardless of the interval.
                    restored = false;
                    downloadDue = true;
                }
            }
            if (restored) {
                refreshSessionState.recordEpgIfCurrent(source.getId(), workSession,
                        storedEpgSavedAt, epgUrl);
                EpgLoadStatus.update(context, 100, "Gespeicherte EPG vollst\u00e4ndig geladen.");
                EpgLoadStatus.markIdle(context);
            }
        }
        // Not due, or superseded: stop with the status idle and the stored guide, if any, in
        // place.
        if (!downloadDue || !isWorkCurrent(generation, source.getId(), workSession)) {
            EpgLoadStatus.markIdle(context);
            return;
        }
        EpgLoadStatus.update(context, 10, "EPG-Datei wird heruntergeladen \u2026");
        EpgDiagnostics.xmltvStarted();
        // storedEpgStage 0 means nothing downloaded, 1 downloaded but not stored, 2 stored in the
        // disk cache; the catch blocks pick their message by it.
        File temp = null;
        int storedEpgStage = 0;
        try {
            // The guide is downloaded into a private temporary file instead of memory.
            temp = File.createTempFile("streamy-epg-", ".xml", context.getCacheDir());
            // The download is cut off at EPG_LIMIT bytes.
            http.downloadToFile(epgUrl, temp, EPG_LIMIT);
            EpgDiagnostics.xmltvLoaded(temp.length());
            storedEpgStage = 1;
            // Without a guide the raw file is stored before parsing, so it is kept even if parsing
            // fails; with a guide storing waits until parsing succeeded.
            if (!catalog.isEpgLoaded()) {
                EpgLoadStatus.update(context, 45, "EPG-Datei geladen \u2013 wird dauerhaft gespeichert \u2026");
                commitEpgIfCurrent(generation, workSession, source, epgUrl, temp, now);
                storedEpgStage = 2;
            }
            // Parse into a copy so a mismatched guide leaves the visible catalogue untouched.
            Catalog parsed = copyWithoutEpg(catalog);
            EpgLoadStatus.update(context, 55, "EPG-Datei geladen \u2013 Programme werden verarbeitet \u2026");
            try (InputStream input = new FileInputStream(temp)) {
                // Only the copy's live entries are matched against the XMLTV channels.
                new XmlTvParser().parse(input, parsed.getLive(), parsed);
                EpgLoadStatus.update(context, 85, "EPG gepr\u00fcft \u2013 wird dauerhaft gespeichert \u2026");
            }
            // A guide that matches no channel counts as a failure and goes to the catch below.
            if (EpgBulkPreloader.countAvailable(parsed) <= 0) {
                throw new IOException("Keine passenden EPG-Daten gefunden.");
            }
            parsed.setEpgLoaded(true);
            parsed.setEpgMessage("");
            // Reached with stage 1 only when the catalogue already had a guide, since the file was
            // then not stored before parsing.
            if (storedEpgStage != 2) {
                commitEpgIfCurrent(generation, workSession, source, epgUrl, temp, now);
                storedEpgStage = 2;
            }
            writeGuideCatalogIfCurrent(generation, source, parsed);
            // Persist first, then expose the successful state to the visible catalogue.
            if (!isWorkCurrent(generation, source.getId(), workSession)) {
                // A superseded load keeps the stored file but leaves the visible catalogue as it
                // was, marked as paused.
                EpgLoadStatus.update(context, 0,
                        "EPG-Laden pausiert \u2013 wird beim n\u00e4chsten Start fortgesetzt.");
                EpgLoadStatus.markIdle(context);
                return;
            }
            // Only now is the parsed guide merged into the visible catalogue, after it has been
            // persisted.
            EpgBulkPreloader.mergeInto(catalog, parsed);
            catalog.setEpgLoaded(true);
            catalog.setEpgMessage("");
            // The status is set only when the session state accepted the new EPG time, that is
            // while the session is current.
            if (refreshSessionState.recordEpgIfCurrent(source.getId(), workSession, now, epgUrl)) {
                EpgLoadStatus.update(context,
                        catalog.isEpgLoaded() ? 100 : 0,
                        catalog.isEpgLoaded() ? "EPG vollst\u00e4ndig geladen und gespeichert."
                                : "Keine passenden EPG-Daten gefunden.");
            }
        } catch (OutOfMemoryError e) {
            // The status and message are set in their own try so a second failure here cannot
            // escape; the temp file is deleted here and set to null for finally.
            try {
                EpgDiagnostics.xmltvFailure(e);
                System.gc();
                catalog.setEpgMessage("EPG-Datei ist f\u00fcr dieses Ger\u00e4t zu gro\u00df. Sender-EPG wird speicherschonend geladen.");
                EpgLoadStatus.update(context, 0,
                        "EPG-Datei ist f\u00fcr dieses Ger\u00e4t zu gro\u00df. Sender-EPG wird speicherschonend geladen.");
                EpgLoadStatus.markIdle(context);
            } catch (Throwable ignored) {
            }
            if (temp != null) temp.delete();
            temp = null;
        } catch (Exception e) {
            // The branch chosen depends on whether the visible catalogue already has a guide and
            // how far storing got.
            EpgDiagnostics.xmltvFailure(e);
            // Downloading or storing a partially read guide must not erase previously valid data.
            if (catalog.isEpgLoaded()) {
                EpgLoadStatus.update(context, 100,
                        storedEpgStage == 0 ? "EPG-Download fehlgeschlagen \u2013 bisherige EPG wird verwendet."
                                : storedEpgStage == 1
                                ? "Neue EPG konnte nicht \u00fcbernommen werden \u2013 bisherige EPG wird verwendet."
                                : "EPG-Datei ist gespeichert \u2013 bisherige Anzeige bleibt bis zum n\u00e4chsten Start.");
                EpgLoadStatus.markIdle(context);
            } else if (storedEpgStage == 2) {
                // The stored XMLTV matched no channel; it is discarded so the Xtream guide can be loaded.
                diskCache.discardEpgForSource(source);
                catalog.setEpgMessage("XMLTV konnte keinem Sender zugeordnet werden. Vollst\u00e4ndige Xtream-EPG wird jetzt geladen.");
                EpgLoadStatus.update(context, 1,
                        "XMLTV konnte keinem Sender zugeordnet werden. Vollst\u00e4ndige Xtream-EPG wird jetzt geladen.");
            } else {
                // No guide yet and nothing newly stored: the catalogue is cleared and the stored
                // guide tried; on success its saved time is recorded.
                catalog.clearEpg();
                if (diskCache.applyEpg(source, epgUrl, catalog)) {
                    refreshSessionState.recordEpgIfCurrent(source.getId(), workSession,
                            storedEpgSavedAt, epgUrl);
                    EpgLoadStatus.update(context, 100,
                            storedEpgStage == 0 ? "EPG-Download fehlgeschlagen \u2013 gespeicherte EPG wird verwendet."
                                    : storedEpgStage == 1
                                    ? "Neue EPG konnte nicht \u00fcbernommen werden \u2013 gespeicherte EPG wird verwendet."
                                    : "Dauerhaft gespeicherte EPG wurde geladen.");
                    EpgLoadStatus.markIdle(context);
                } else {
                    // Neither a new nor a stored guide: the readable error becomes the catalogue's
                    // EPG message and the status.
                    String message = readable(e);
                    catalog.setEpgMessage(message);
                    EpgLoadStatus.update(context, 0, message);
                    EpgLoadStatus.markIdle(context);
                }
            }
        } finally {
            // Runs on every path; if deleting fails the file is scheduled for deletion at process
            // exit.
            if (temp != null && !temp.delete()) temp.deleteOnExit();
        }
    }

    /**
     * Same pattern as commitCatalogIfCurrent: television only checks currency, phones store the
     * temp file under the disk lock with the session's write generation.
     */
    private void commitEpgIfCurrent(int generation, long workSession, SourceConfig source,
                                    String epgUrl, File temp, long timestamp) throws Exception {
        if (DeviceSyncClient.isTelevision(context)) {
            if (!isWorkCurrent(generation, source.getId(), workSession)) {
                throw new InterruptedException("Ladevorgang wurde ersetzt.");
            }
            return;
        }
        synchronized (CatalogDiskCache.processIoLock()) {
            if (!isWorkCurrent(generation, source.getId(), workSession)) {
                throw new InterruptedException("Ladevorgang wurde ersetzt.");
            }
            diskCache.commitEpg(source, epgUrl, temp, timestamp, activeWriteGeneration);
        }
    }

    /**
     * Used for posts delivered on the main thread: checks closed, load generation, source and
     * session, but not the refresh session state.
     */
    private synchronized boolean isCurrent(int generation, String sourceId,
                                           long workSession) {
        return !closed && generation == activeLoadGeneration && activeWorkSourceId != null
                && activeWorkSourceId.equals(sourceId) && activeWorkSession == workSession
                && !Thread.currentThread().isInterrupted();
    }

    /**
     * A due result counts only while the repository is open, no newer due check was counted and
     * the session is still current in the refresh session state.
     */
    private synchronized boolean isDueCheckCurrent(int generation, String sourceId,
                                                   long workSession) {
        return !closed && generation == activeDueCheckGeneration
                && refreshSessionState.isCurrent(sourceId, workSession);
    }

    /**
     * The key used for loaded flags is the source id as it stands.
     */
    private static String sourceSessionKey(SourceConfig source) {
        return source.getId();
    }

    /**
     * Entries are added in the order live, movies, series; account expiry and status are carried
     * over, guide state is not.
     */
    private static Catalog copyWithoutEpg(Catalog source) {
        Catalog copy = new Catalog();
        // Builds a new catalogue with the same entries and account data but without guide state.
        for (MediaEntry entry : source.getLive()) copy.add(entry);
        for (MediaEntry entry : source.getMovies()) copy.add(entry);
        for (MediaEntry entry : source.getSeries()) copy.add(entry);
        copy.setAccountExpiryMillis(source.getAccountExpiryMillis());
        copy.setAccountStatus(source.getAccountStatus());
        return copy;
    }

    /**
     * Not tied to a load generation, so the reply is posted whether or not a catalogue load has
     * replaced the work.
     */
    public void loadEpisodes(SourceConfig source, MediaEntry series, EpisodesCallback callback) {
        executor.execute(() -> {
            try {
                ensureAllowed(source);
                List<MediaEntry> episodes = new XtreamClient(http, context.getCacheDir())
                        .loadEpisodes(source, series);
                main.post(() -> callback.onSuccess(episodes));
            } catch (Exception e) {
                main.post(() -> callback.onError(readable(e)));
            }
        });
    }

    /**
     * Only Xtream sources ask the provider; M3U details come from the entry alone.
     */
    public void loadDetails(SourceConfig source, MediaEntry entry, DetailsCallback callback) {
        executor.execute(() -> {
            try {
                ensureAllowed(source);
                MediaDetails details = source.getType() == SourceConfig.Type.XTREAM
                        ? new XtreamClient(http, context.getCacheDir())
                        .loadDetails(source, entry)
                        : MediaDetails.fromEntry(entry);
                main.post(() -> callback.onSuccess(details));
            } catch (Exception e) {
                main.post(() -> callback.onError(readable(e)));
            }
        });
    }

    /** Loads the guide for one entry, reusing cached guide data where possible. */
    public void loadEpgGuide(SourceConfig source, MediaEntry entry, EpgGuideCallback callback) {
        // The whole task is wrapped so that no throwable leaves the worker thread; the callback is
        // not called if one occurs outside the inner catch.
        executor.execute(() -> {
            try {
                List<Programme> list = Collections.emptyList();
                boolean downloadedFresh = false;
                try {
                    ensureAllowed(source);
                    updateGuideStatus(context, 10, "EPG wird vorbereitet \u2026");
                    list = EpgGuideDiskCache.read(context, source, entry);
                    updateGuideStatus(context, 25, "Gespeicherte EPG wird gepr\u00fcft \u2026");
                    boolean wantsFreshGuide = true;
                    // Trace: a usable cached schedule is refetched only when it lacks history;
                    // without a usable schedule both remaining branches end with wantsFreshGuide
                    // true, so the provider is asked.
                    if (EpgBulkPreloader.hasUsableSchedule(list)) {
                        wantsFreshGuide = !EpgGuideDiskCache.hasHistory(list);
                    } else if (!shouldRefreshEpgGuide(source, entry)) {
                        wantsFreshGuide = !EpgBulkPreloader.hasUsableSchedule(list);
                    }
                    if (wantsFreshGuide) {
                        updateGuideStatus(context, 45, "EPG wird vom Anbieter geladen \u2026");
                        List<Programme> loaded = Collections.emptyList();
                        // Only Xtream sources fetch per-entry guides; for other sources loaded
                        // stays empty.
                        if (source.getType() == SourceConfig.Type.XTREAM) {
                            XtreamClient client = new XtreamClient(http, context.getCacheDir());
                            loaded = XtreamEpgLoader.load(client, source, entry);
                            // downloadedFresh records whether the provider itself returned a
                            // usable schedule.
                            downloadedFresh = EpgBulkPreloader.hasUsableSchedule(loaded);
                        }
                        list = EpgGuideDiskCache.merge(list, loaded);
                        if (EpgBulkPreloader.hasUsableSchedule(list)) {
                            // The merged list is compacted and written; a failed write throws, and
                            // the catch reports it as stored-but-unsaved when fresh data was
                            // downloaded.
                            list = EpgGuideDiskCache.compactForCatalog(list);
                            if (!EpgGuideDiskCache.write(context, source, entry, list)) {
                                throw new IOException("EPG konnte nicht dauerhaft gespeichert werden.");
                            }
                            // The per-entry refresh time is set only after fresh provider data was
                            // stored.
                            if (downloadedFresh) markEpgGuideRefreshed(source, entry);
                        }
                    }
                } catch (Exception e) {
                    // Fresh data that could not be stored is reported as an error, not delivered.
                    if (downloadedFresh) {
                        updateGuideStatus(context, 0,
                                "EPG geladen, konnte aber nicht dauerhaft gespeichert werden.");
                    } else if (EpgBulkPreloader.hasUsableSchedule(list)) {
                        // The cached guide is still delivered when the provider fails.
                        updateGuideStatus(context, 100,
                                "Anbieter nicht erreichbar \u2013 gespeicherte EPG wird verwendet.");
                        final List<Programme> cachedList = list;
                        main.post(() -> {
                            try {
                                callback.onSuccess(cachedList);
                            } catch (Throwable ignored) {
                            }
                        });
                        return;
                    } else {
                        updateGuideStatus(context, 0, "EPG konnte nicht geladen werden.");
                    }
                    main.post(() -> {
                        try {
                            callback.onError(readable(e));
                        } catch (Throwable ignored) {
                        }
                    });
                    return;
                }
                // Success: the status reflects whether the final list holds a usable schedule; the
                // list is delivered either way.
                if (EpgBulkPreloader.hasUsableSchedule(list)) {
                    updateGuideStatus(context, 100, "EPG vollst\u00e4ndig geladen und gespeichert.");
                } else {
                    updateGuideStatus(context, 0, "Der Anbieter hat keine EPG-Daten geliefert.");
                }
                final List<Programme> result = list;
                main.post(() -> {
                    try {
                        callback.onSuccess(result);
                    } catch (Throwable ignored) {
                    }
                });
            } catch (Throwable ignored) {
            }
        });
    }


    /**
     * Xtream sources are checked by authenticating; M3U sources by parsing and requiring at least
     * one entry.
     */
    public void test(SourceConfig source, TestCallback callback) {
        executor.execute(() -> {
            try {
                ensureAllowed(source);
                if (source.getType() == SourceConfig.Type.XTREAM) {
                    new XtreamClient(http).authenticate(source);
                } else {
                    M3uParser.Result result = parsePlaylist(source);
                    if (result.getEntries().isEmpty()) {
                        throw new LocalizedFailure(R.string.no_valid_m3u_entries);
                    }
                }
                main.post(() -> {
                    // Results are dropped once the repository is closed.
                    if (!closed) {
                        callback.onResult(true, localizedString(R.string.connection_successful));
                    }
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (!closed) callback.onResult(false, readable(e));
                });
            }
        });
    }

    /**
     * URL playlists are downloaded to a temp file capped at PLAYLIST_LIMIT and parsed from it;
     * other locations are opened through the content resolver.
     */
    private M3uParser.Result parsePlaylist(SourceConfig source) throws Exception {
        if (source.getType() == SourceConfig.Type.M3U_URL) {
            File temp = File.createTempFile("streamy-list-", ".m3u", context.getCacheDir());
            try {
                http.downloadToFile(source.getM3uLocation(), temp, PLAYLIST_LIMIT);
                try (InputStream input = new FileInputStream(temp)) {
                    return new M3uParser().parse(source.getId(), input);
                }
            } finally {
                // The temp file is removed whether parsing succeeds or fails.
                if (!temp.delete()) temp.deleteOnExit();
            }
        }
        Uri file = Uri.parse(source.getM3uLocation());
        try (InputStream input = context.getContentResolver().openInputStream(file)) {
            // A null stream from the resolver becomes a localized failure instead of a null
            // pointer.
            if (input == null) {
                throw new LocalizedFailure(R.string.m3u_file_unavailable);
            }
            return new M3uParser().parse(source.getId(), input);
        }
    }

    /**
     * Example: for a playlist at /lists/tv.m3u on some host, the relative address guide.xml
     * resolves to /lists/guide.xml on that host.
     */
    private static String resolveEpgAddress(SourceConfig source, String advertisedEpg) {
        // Xtream sources without an explicit EPG address use the provider's default XMLTV address;
        // relative addresses are resolved against the playlist URL.
        if (source.getType() == SourceConfig.Type.XTREAM
                && (source.getEpgUrl() == null || source.getEpgUrl().trim().isEmpty())) {
            return new XtreamClient(new HttpClient()).defaultEpgUrl(source);
        }
        // Null or blank advertised addresses give an empty string, which callers treat as no EPG.
        if (advertisedEpg == null || advertisedEpg.trim().isEmpty()) return "";
        String address = advertisedEpg.trim();
        if (address.startsWith("http://") || address.startsWith("https://")) return address;
        // A relative address can only be resolved against a URL playlist; for other sources it is
        // dropped.
        if (source.getType() != SourceConfig.Type.M3U_URL) return "";
        try {
            return new URL(new URL(source.getM3uLocation()), address).toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void ensureAllowed(SourceConfig source) {
        // Checked before any network or file access by every public operation.
        if (source.referencesHttp() && !source.isCleartextAccepted()) {
            throw new LocalizedFailure(R.string.http_source_not_allowed);
        }
    }

    private static boolean isHttp(String address) {
        return address.trim().toLowerCase(Locale.ROOT).startsWith("http://");
    }

    /**
     * Walks the cause chain and returns the first known kind: localized failure, timeout, or
     * unreachable host; otherwise the text of the innermost throwable.
     */
    private String readable(Exception e) {
        Throwable t = e;
        while (t != null) {
            if (t instanceof LocalizedFailure) {
                return localizedString(((LocalizedFailure) t).messageResource);
            }
            if (t instanceof SocketTimeoutException) {
                return localizedString(R.string.connection_timeout);
            }
            if (t instanceof UnknownHostException || t instanceof ConnectException
                    || t instanceof NoRouteToHostException) {
                return localizedString(R.string.server_unreachable);
            }
            Throwable next = t.getCause();
            // Example: an IOException whose only cause is an IllegalStateException returns the
            // IllegalStateException's text.
            if (next == null) return t.toString();
            t = next;
        }
        // Reached only when e itself is null.
        return localizedString(R.string.connection_failed_generic);
    }

    private String localizedString(int resourceId) {
        return StreamyLocale.localizedContext(context).getString(resourceId);
    }

    /**
     * Running tasks are not interrupted by shutdown, but their posts are checked against closed
     * and queued posts are removed.
     */
    public synchronized void close() {
        closed = true;
        main.removeCallbacksAndMessages(null);
        activeDueCheckGeneration++;
        executor.shutdown();
    }

    /**
     * Callers hold this object's lock; the preload lock is taken as well so cancelling the preload
     * and activating the session happen together.
     */
    private long beginWorkSession(SourceConfig source) {
        activeWriteGeneration = CatalogDiskCache.beginWriteGeneration();
        synchronized (EpgBulkPreloader.class) {
            activeBulkGeneration = EpgBulkPreloader.cancelAndGetGeneration();
            activeWorkSourceId = source.getId();
            return activeWorkSession = refreshSessionState.activate(activeWorkSourceId);
        }
    }

    /**
     * Ends this repository's session only if the refresh session state still treats it as current,
     * and stops the preload only if its generation is ours.
     */
    private void cancelOwnedWorkSession() {
        final String sourceId = activeWorkSourceId;
        if (sourceId == null) return;
        synchronized (EpgBulkPreloader.class) {
            boolean stoppedPreload = false;
            // Lock order is preloader class, then refresh session state.
            synchronized (refreshSessionState) {
                if (refreshSessionState.isCurrent(sourceId, activeWorkSession)) {
                    if (EpgBulkPreloader.isCurrentGeneration(activeBulkGeneration)) {
                        EpgBulkPreloader.cancel();
                        stoppedPreload = true;
                    }
                    // The replaced session is invalidated so its stale work cannot continue.
                    refreshSessionState.invalidate(sourceId, false);
                }
            }
            // The idle status is set only when a preload was actually stopped.
            if (stoppedPreload) EpgLoadStatus.markIdle(context);
        }
    }

    /** Returns -2 while a load is running or after close, -1 without a work session, else the generation. */
    private synchronized int continueEpgMode() {
        // Example: after a finished load of generation 7 with an owned session this returns 7;
        // after cancelActiveLoad the session is 0, so it returns -1.
        if (!closed && (activeCatalogLoad == null || activeCatalogLoad.isDone())) {
            return activeWorkSession == 0L ? -1 : activeLoadGeneration;
        }
        return -2;
    }

    private String epgGuideRefreshKey(SourceConfig source, MediaEntry entry) {
        // Example: source a and entry 7 give the key a, newline, 7.
        return source.getId() + '\n' + entry.getId();
    }

    /**
     * Unlike isCurrent this ignores closed but also requires the refresh session state to treat
     * the session as current.
     */
    private synchronized boolean isWorkCurrent(int generation, String sourceId, long workSession) {
        return activeWorkSourceId != null && activeWorkSourceId.equals(sourceId)
                && activeWorkSession == workSession && generation == activeLoadGeneration
                && refreshSessionState.isCurrent(sourceId, workSession)
                && !Thread.currentThread().isInterrupted();
    }

    private void markEpgGuideRefreshed(SourceConfig source, MediaEntry entry) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(
                    "streamy_epg_guide_refresh_v1", Context.MODE_PRIVATE);
            String key = epgGuideRefreshKey(source, entry);
            // apply writes asynchronously; a failure only loses the timestamp.
            preferences.edit().putLong(key, System.currentTimeMillis()).apply();
        } catch (Throwable ignored) {
            // Only the refresh timestamp is lost.
        }
    }

    private boolean shouldRefreshEpgGuide(SourceConfig source, MediaEntry entry) {
        long intervalMillis = preferences.getEpgRefreshIntervalMillis();
        // An interval of -1 means per-entry guides are not refreshed on time alone.
        if (intervalMillis == -1L) return false;
        SharedPreferences preferences = context.getSharedPreferences(
                "streamy_epg_guide_refresh_v1", Context.MODE_PRIVATE);
        final long storedSpecificTime = preferences.getLong(epgGuideRefreshKey(source, entry), 0L);
        // The newer of the per-entry refresh and the source-wide EPG timestamp counts.
        RefreshSessionState.Timing timing = refreshSessionState.timing(source.getId());
        long lastTime = storedSpecificTime;
        if (timing != null && timing.getEpgSavedAtMillis() > lastTime) {
            lastTime = timing.getEpgSavedAtMillis();
        }
        // The loaded flag is passed as false, so only the timestamp and interval decide.
        return RefreshPolicy.isDue(lastTime, System.currentTimeMillis(), intervalMillis, false);
    }

    /** Starts the shared EPG preload for a directory whose live channels are already available. */
    public void startEarlyEpg(int generation, SourceConfig source, Catalog catalog,
                              EpgBulkPreloader.Listener listener) {
        // Public so EarlyEpgTask can call it from the worker pool.
        startEpgIfCurrent(generation, source, catalog, listener);
    }

    private void startEpgIfCurrent(int generation, SourceConfig source, Catalog catalog,
                                   EpgBulkPreloader.Listener listener) {
        // Lock order is the process-wide disk lock, then this object, so the start cannot
        // interleave with a guarded disk write.
        synchronized (CatalogDiskCache.processIoLock()) {
            synchronized (this) {
                // A closed repository still starts the preload but no longer reports to its listener.
                if (closed) listener = null;
                // The current session is passed, so this check depends on the generation and on
                // the session still being current.
                if (isWorkCurrent(generation, source.getId(), activeWorkSession)) {
                    int startedGeneration = EpgBulkPreloader.startIfGeneration(activeBulkGeneration,
                            context, http, source, catalog, listener);
                    // A result of -1 leaves the recorded bulk generation unchanged.
                    if (startedGeneration != -1) {
                        activeBulkGeneration = startedGeneration;
                    }
                }
            }
        }
    }

    /**
     * Status updates from single-entry guide lookups are skipped while a bulk preload is running.
     */
    private static void updateGuideStatus(Context context, int progress, String message) {
        // Guide requests must not overwrite the status of a running bulk preload.
        if (!EpgBulkPreloader.isRunning()) {
            EpgLoadStatus.update(context, progress, message);
        }
    }

    private boolean writeGuideCatalogIfCurrent(int generation, SourceConfig source, Catalog catalog) {
        // Nothing is written on television; the result only tells whether the work is still
        // current.
        if (DeviceSyncClient.isTelevision(context)) {
            // Television devices do not persist the guide catalogue.
            return isWorkCurrent(generation, source.getId(), activeWorkSession);
        }
        synchronized (CatalogDiskCache.processIoLock()) {
            // Returns false when superseded, otherwise whether the write succeeded.
            if (!isWorkCurrent(generation, source.getId(), activeWorkSession)) return false;
            return EpgGuideDiskCache.writeCatalog(context, source, catalog);
        }
    }

    /**
     * Order matters: cancelOwnedWorkSession reads the source and session, so they are cleared only
     * after it ran, and queued posts are dropped last.
     */
    public synchronized void cancelActiveLoad() {
        if (activeCatalogLoad != null) activeCatalogLoad.cancel(true);
        activeCatalogLoad = null;
        activeLoadGeneration++;
        activeDueCheckGeneration++;
        cancelOwnedWorkSession();
        activeWorkSourceId = null;
        activeWorkSession = 0L;
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Resumes guide loading for a catalogue the screen already shows.
     */
    public void continueEpg(SourceConfig source, Catalog catalog, EpgBulkPreloader.Listener listener) {
        int mode = continueEpgMode();
        // -2: a load is still running or the repository is closed, so nothing is done.
        if (mode == -2) return;
        if (mode == -1) {
            // Without an own work session, attach to a running preload or start one for the active source.
            if (!EpgBulkPreloader.attach(source, catalog, listener) && !EpgLoadStatus.isLoading(context)) {
                StreamyApplication application = (StreamyApplication) context;
                // A new preload starts only for the application's own catalogue object and the
                // active source, and only when no preload accepted the listener and no EPG load is
                // running.
                if (application.getCatalog() == catalog) {
                    SecureStore secureStore = application.getSecureStore();
                    if (secureStore != null) {
                        String activeSourceId = secureStore.getActiveSourceId();
                        if (activeSourceId != null && activeSourceId.equals(source.getId())) {
                            EpgBulkPreloader.start(context, http, source, catalog, listener);
                        }
                    }
                }
            }
            return;
        }
        // Otherwise mode is the current load generation, checked again by startEpgIfCurrent.
        startEpgIfCurrent(mode, source, catalog, listener);
    }

    public void dispatchLiveReady(int generation, SourceConfig source, long workSession,
                                  LiveReadyCallback callback, Catalog catalog) {
        // Runs on the main thread through LiveReadyPost, so the live channels are dropped once a
        // newer load began.
        if (isCurrent(generation, source.getId(), workSession)) {
            callback.onLiveReady(catalog);
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * True while the latest restore or load task has not finished.
     */
    public synchronized boolean isLoadRunning() {
        return activeCatalogLoad != null && !activeCatalogLoad.isDone();
    }

    /**
     * XtreamClient calls this during downloadCatalog on the worker thread, through the listener
     * that load passes with its own generation, session, source and callback. The UI and the early
     * preload receive a copy without guide state, not the catalogue still being built.
     */
    private void onLiveReady(int generation, SourceConfig source, long workSession,
                             CatalogCallback callback, Catalog catalog) {
        // Nothing happens until the partial directory has at least one live channel.
        if (catalog == null || catalog.getLive().size() <= 0) return;
        try {
            catalog = copyWithoutEpg(catalog);
            // dispatchLiveReady and the early preload drop the load's values once a newer load
            // has started.
            if (source == null || callback == null
                    || !(callback instanceof LiveReadyCallback)) {
                return;
            }
            LiveReadyCallback visible = (LiveReadyCallback) callback;
            // The screen gets the copy through LiveReadyPost; on phones the early preload is
            // queued on the worker pool with the same copy.
            main.post(new LiveReadyPost(this, generation, source, workSession, visible, catalog));
            if (!DeviceSyncClient.isTelevision(context)) {
                EpgBulkPreloader.Listener listener = visible instanceof EpgBulkPreloader.Listener
                        ? (EpgBulkPreloader.Listener) visible : null;
                executor.execute(new EarlyEpgTask(this, generation, source, catalog, listener));
            }
        } catch (Exception ignored) {
            // Early live startup is opportunistic; the complete directory follows.
        }
    }

    /**
     * The throwable is wrapped in an Exception so readable can walk its cause chain; the error is
     * posted only while the load is current.
     */
    public void reportFatalLoad(int generation, SourceConfig source, long workSession,
                                boolean forceRefresh, CatalogCallback callback, Throwable fatal) {
        CatalogLoadDiagnostics.failure("Schwerer Katalogabbruch", fatal);
        final Exception error = new Exception(fatal);
        main.post(() -> {
            if (isCurrent(generation, source.getId(), workSession)) {
                callback.onError(readable(error));
            }
        });
    }

    /**
     * Result of downloadCatalog: the directory and its resolved EPG address, never null.
     */
    private static final class CatalogLoad {
        final Catalog catalog;
        final String epgAddress;

        CatalogLoad(Catalog catalog, String epgAddress) {
            this.catalog = catalog;
            this.epgAddress = epgAddress == null ? "" : epgAddress;
        }
    }

    /**
     * Carries one load's values to the main thread so dispatchLiveReady can check them when it
     * runs.
     */
    public static final class LiveReadyPost implements Runnable {
        private final CatalogRepository repository;
        private final int generation;
        private final SourceConfig source;
        private final long session;
        private final LiveReadyCallback callback;
        private final Catalog catalog;

        public LiveReadyPost(CatalogRepository repository, int generation, SourceConfig source, long session,
                             LiveReadyCallback callback, Catalog catalog) {
            this.repository = repository;
            this.generation = generation;
            this.source = source;
            this.session = session;
            this.callback = callback;
            this.catalog = catalog;
        }

        @Override
        public void run() {
            repository.dispatchLiveReady(generation, source, session, callback, catalog);
        }
    }

    /**
     * Runs on the worker pool and starts the early preload through startEarlyEpg, which rechecks
     * the load generation.
     */
    public static final class EarlyEpgTask implements Runnable {
        private final CatalogRepository repository;
        private final int generation;
        private final SourceConfig source;
        private final Catalog catalog;
        private final EpgBulkPreloader.Listener listener;

        public EarlyEpgTask(CatalogRepository repository, int generation, SourceConfig source,
                            Catalog catalog, EpgBulkPreloader.Listener listener) {
            this.repository = repository;
            this.generation = generation;
            this.source = source;
            this.catalog = catalog;
            this.listener = listener;
        }

        @Override
        public void run() {
            repository.startEarlyEpg(generation, source, catalog, listener);
        }
    }
}
