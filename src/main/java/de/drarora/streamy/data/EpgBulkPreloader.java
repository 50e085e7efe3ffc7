/*
 * Runs one background pass per provider and live-channel set that fetches schedule data for every
 * live channel, writes each result to the per-channel disk cache at once and folds it into a
 * private working copy and into whichever open catalog is currently attached. A global generation
 * counter guards all shared state: start and cancel increment it, and nearly every step checks
 * isCurrentGeneration so work from a superseded run stops changing anything. start spawns a
 * Starter thread that calls preload, which either takes a short path or installs a State, hands
 * one Task per channel to at most two workers and waits on a latch that each task counts down
 * once. Reopened pages can attach a new target or listener mid-run, and progress snapshots reach
 * listeners through a main-looper Handler.
 */
package de.drarora.streamy.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import de.drarora.streamy.model.Catalog;
import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.Programme;
import de.drarora.streamy.model.SourceConfig;
import de.drarora.streamy.settings.StreamyPreferences;
import de.drarora.streamy.sync.DeviceSyncClient;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lädt die Programminfos aller Live-Sender im Hintergrund nach und persistiert jedes Ergebnis sofort.
 */
public final class EpgBulkPreloader {

    /** Lademetadaten eines Hintergrundlaufs für genau einen Provider und Kanalbestand. */
    static final class State {
        Context context;
        XtreamClient client;
        SourceConfig source;
        Catalog catalog;
        /**
         * Copied from intervalDue in preload; completeIfCurrent stores a new timestamp only if
         * this or allowMissing is set.
         */
        boolean refreshAll;
        /**
         * Copied from fullSync in preload and used alongside refreshAll when deciding whether to
         * store the timestamp.
         */
        boolean allowMissing;
        /**
         * Counts tasks reported by report, which increments it only while the generation is
         * current.
         */
        AtomicInteger done;
        /**
         * Seeded with countAvailable of the working copy, then raised for each newly persisted
         * schedule with a programme ending after now.
         */
        AtomicInteger available;
        int total;
        /**
         * Hash of the live list, written to preferences on completion so the next preload can
         * detect a changed channel set.
         */
        int signature;
        /**
         * Starts at total and is counted down exactly once per Task in finishTask, so preload's
         * await returns after every channel.
         */
        CountDownLatch latch;
        int generation;
        /**
         * Volatile because attach can swap the target from another thread while workers read it.
         */
        volatile Catalog target;
        volatile Listener listener;
        Handler handler;
        /**
         * Publish interval in finished channels: total / 100 clamped to 25..100, so 800 channels
         * give 25 and 5000 give 50.
         */
        int publishStep;
        /**
         * Start time in milliseconds, used by report to extrapolate the remaining time.
         */
        long startedAt;
    }

    /** Notified when newly available schedule data can be synchronized to visible UI models. */
    public interface Listener {
        /**
         * Receives the working catalog of the run on the main looper, either every publishStep
         * channels or on the short path.
         */
        void onEpgPreloadProgress(Catalog updatedLiveCatalog);
    }

    /**
     * Each start and cancel increments this; a run counts as current only while its own number
     * equals it.
     */
    private static final AtomicInteger runGeneration = new AtomicInteger();
    private static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Null between start and installStateIfCurrent; during that window attach writes the pending
     * fields instead.
     */
    private static volatile State activeState;
    private static volatile String activeSourceId;
    private static volatile int activeCatalogSignature;
    /**
     * Target and listener handed over before a State exists; installStateIfCurrent moves them into
     * the State and clears them.
     */
    private static Catalog pendingTarget;
    private static Listener pendingListener;

    private EpgBulkPreloader() {
    }

    /** Schreibt genau dann, wenn der Hintergrund-Generationszeiger noch diesem Auftrag gehört. */
    static boolean persistAndAcceptIfCurrent(State state, MediaEntry entry,
                                             List<Programme> schedule, boolean foregroundCurrent) {
        // The class monitor is the same one the synchronized static methods use, so a write cannot
        // interleave with attach, detach or installStateIfCurrent.
        synchronized (CatalogDiskCache.processIoLock()) {
            synchronized (EpgBulkPreloader.class) {
                // A superseded run or a failed disk write returns false; Task turns false into an
                // IOException only while still current.
                if (!isCurrentGeneration(state.generation)
                        || !EpgGuideDiskCache.write(state.context, state.source, entry, schedule)) {
                    return false;
                }
                // An empty schedule is still written to disk but is neither applied to any catalog
                // nor counted.
                if (!schedule.isEmpty()) {
                    // When the channel already had a current schedule before this attempt, the
                    // working copy holds it and it was counted in the seed value, so it is neither
                    // reapplied nor counted again.
                    if (!foregroundCurrent) {
                        applySchedule(state.catalog, entry, schedule);
                    }
                    EpgDiagnostics.mapped(schedule);
                    // Read once into a local because attach can replace the volatile field between
                    // the null check and the use.
                    Catalog target = state.target;
                    if (target != null) {
                        applyIfCurrent(state.generation, target, entry, schedule);
                    }
                    // Only a schedule with at least one programme ending after now raises the
                    // available count.
                    if (!foregroundCurrent && hasUsableSchedule(schedule)) {
                        state.available.incrementAndGet();
                    }
                }
                return true;
            }
        }
    }

    /**
     * Meldet den Fortschritt und zählt den Task danach immer ab, auch wenn die Meldung fehlschlägt.
     * Damit verhindert kein Worker eine offene Vollständigkeitsmessung.
     */
    static void finishTask(State state) {
        try {
            // report may throw, for example from posting; the count-down in finally still runs, so
            // preload's latch.await never waits on a failed report.
            report(state);
        } catch (Throwable e) {
            // Fehler der Fortschrittsmeldung werden bewusst ignoriert.
        } finally {
            state.latch.countDown();
        }
    }

    static void report(State state) {
        // A stale run neither counts nor reports; the latch is still counted down by finishTask.
        if (!isCurrentGeneration(state.generation)) return;
        int done = state.done.incrementAndGet();
        int total = state.total;
        int available = state.available.get();
        // Rounded percentage clamped to 1..99: 1 of 3 gives (100 + 1) / 3 = 33, 3 of 3 gives 100
        // and is cut to 99, 1 of 1000 gives 0 and is raised to 1; 100 is written only by
        // completeIfCurrent. total is never zero here because preload returns early on empty
        // lists.
        int percent = Math.min(99, Math.max(1, (done * 100 + total / 2) / total));
        StringBuilder message = new StringBuilder()
                .append("EPG wird geladen: ")
                .append(done)
                .append(" von ")
                .append(total)
                .append(" Sendern geprüft (")
                .append(percent)
                .append(" % geprüft). EPG verfügbar für ")
                .append(available)
                .append(" Sendern.");
        if (done < total) {
            long elapsed = System.currentTimeMillis() - state.startedAt;
            // Linear extrapolation from the average time per channel: 120000 ms elapsed after 40
            // of 200 gives 120000 * 160 / 40 = 480000 ms; done is at least 1 after the increment
            // above.
            long remainingMs = (elapsed * (total - done)) / done;
            // Rounds up to whole minutes with a floor of one: 480000 ms gives 539999 / 60000 = 8.
            long remainingMinutes = Math.max(1L, (remainingMs + 59_999L) / 60_000L);
            message.append(" Restzeit ca. ").append(remainingMinutes).append(" Min.");
        }
        String text = message.toString();
        recordProgress(state.context, percent, text);
        // Publishes on every publishStep-th channel and on the last one, e.g. with publishStep 25
        // at 25, 50, … and at total.
        if (state.listener != null && (done % state.publishStep == 0 || done == total)) {
            // The working catalog is passed by reference, so the listener sees it as it stands
            // when the task runs on the main looper.
            Catalog snapshot = state.catalog;
            Listener listener = state.listener;
            Catalog target = state.target;
            int generation = state.generation;
            PublishTask publishTask = new PublishTask(listener, target, snapshot,
                    generation);
            state.handler.post(publishTask);
        }
    }

    /** Startet für das angegebene geöffnete Zielkatalog-Objekt einmalig den EPG-Hintergrundlauf. */
    public static void start(Context context, HttpClient http, SourceConfig source,
                             Catalog target, Listener listener) {
        // Uses the same hash of the live list that preload stores, so a matching signature means
        // the same channel set.
        int signature = target.getLive().hashCode();
        // An already running pass for the same source and channel set is reused when attach
        // accepts the new target; otherwise a fresh run replaces it.
        if (running.get() && activeSourceId != null && activeSourceId.equals(source.getId())
                && activeCatalogSignature == signature
                && attach(source, target, listener)) {
            return;
        }
        EpgDiagnostics.reset();
        activeSourceId = source.getId();
        activeCatalogSignature = signature;
        // Incrementing here makes every task, publish and completion of a previous run stale.
        int startedGeneration = runGeneration.incrementAndGet();
        // The new run has no State until installStateIfCurrent, so attach in the meantime fills
        // the pending fields set on the next lines.
        activeState = null;
        pendingTarget = target;
        pendingListener = listener;
        running.set(true);
        Starter starter = new Starter(context, http,
                source, target, listener, startedGeneration);
        Thread worker = new Thread(starter,
                "Streamy-EPG-Hintergrund");
        // Daemon thread, so it does not keep the process alive on its own.
        worker.setDaemon(true);
        worker.start();
    }

    /** Startet einen neuen Lauf nur dann, wenn diese Generation derzeit die aktive ist. */
    public static int startIfGeneration(int generation, Context context, HttpClient http,
                                        SourceConfig source, Catalog target, Listener listener) {
        // Returns -1 when the caller's generation was already superseded; otherwise the generation
        // after start, which is unchanged if start attached to the running pass.
        if (!isCurrentGeneration(generation)) return -1;
        start(context, http, source, target, listener);
        return runGeneration.get();
    }

    /** Hängt eine erneut geöffnete Seite an einen laufenden Auftrag desselben Kanalbestands an. */
    public static synchronized boolean attach(SourceConfig source, Catalog target, Listener listener) {
        State state = activeState;
        if (state == null) {
            // Before the State exists, the source id and channel-set hash must match the run being
            // started; the target is replaced, the listener only when non-null.
            if (!running.get() || target == null || activeSourceId == null
                    || !activeSourceId.equals(source.getId())
                    || target.getLive().hashCode() != activeCatalogSignature) return false;
            pendingTarget = target;
            if (listener != null) pendingListener = listener;
            return true;
        }
        // After installation only the source id is compared against the running State.
        if (!isCurrentGeneration(state.generation) || state.source == null
                || !state.source.getId().equals(source.getId())) return false;
        if (target != null && target != state.target) {
            state.target = target;
            // The new target receives the channels it lacks from the working copy on a separate
            // thread, followed by a publish of that copy.
            if (state.catalog != null && target != state.catalog) {
                Catalog snapshot = state.catalog;
                int generation = state.generation;
                ApplyTask applyTask = new ApplyTask(target, snapshot,
                        generation, listener);
                Thread thread = new Thread(applyTask, "Streamy-EPG-Übergabe");
                thread.setDaemon(true);
                thread.start();
            }
        }
        if (listener != null) state.listener = listener;
        return true;
    }

    /** Hängt nur UI-Rückmeldung an einen bereits laufenden Provider-Auftrag an. */
    public static synchronized boolean attachListener(SourceConfig source, Listener listener) {
        // Needs both arguments; unlike attach it changes only the listener, never the target.
        if (source == null || listener == null) return false;
        State state = activeState;
        if (state == null) {
            if (!running.get() || activeSourceId == null
                    || !activeSourceId.equals(source.getId())) return false;
            pendingListener = listener;
            return true;
        }
        if (!isCurrentGeneration(state.generation) || state.source == null
                || !state.source.getId().equals(source.getId())) return false;
        state.listener = listener;
        return true;
    }

    public static synchronized void detach(Listener listener) {
        State state = activeState;
        // Only the matching listener is removed, so a page that was already replaced cannot detach
        // its successor.
        if (state != null && state.listener == listener) state.listener = null;
        if (pendingListener == listener) {
            // Clearing the pending listener also drops the pending target, so
            // installStateIfCurrent would install null for both.
            pendingListener = null;
            pendingTarget = null;
        }
    }

    public static void cancel() {
        // Threads are not stopped: running tasks see a stale generation and skip their writes, and
        // queued tasks only count down the latch.
        runGeneration.incrementAndGet();
        activeState = null;
        pendingTarget = null;
        pendingListener = null;
        activeSourceId = null;
        activeCatalogSignature = 0;
        running.set(false);
    }

    /** Bricht sofort ab und liefert den exakt zu diesem Abbruch gehörenden Generationswert. */
    public static int cancelAndGetGeneration() {
        // The returned value is the generation right after cancel, suitable as the argument to
        // startIfGeneration.
        cancel();
        return runGeneration.get();
    }

    public static boolean isRunning() {
        return running.get();
    }

    public static void forceRefresh(Context context, SourceConfig source) {
        if (context == null || source == null) return;
        // Removing both keys makes the next preload see no timestamp, so neverLoaded is true and a
        // full pass runs.
        context.getSharedPreferences("streamy_epg_bulk_v18", Context.MODE_PRIVATE)
                .edit()
                .remove(key("last_", source))
                .remove(key("signature_", source))
                .apply();
    }

    /** Lädt die Programminfos aller Live-Sender mit bis zu zwei Workern und persistiert sie sofort. */
    public static Catalog preload(Context context, HttpClient http, SourceConfig source,
                                  Catalog target, Listener listener, int generation) {
        try {
            // Non-Xtream sources and missing arguments return the target untouched.
            if (!isCurrentGeneration(generation) || context == null || http == null
                    || source == null || target == null
                    || source.getType() != SourceConfig.Type.XTREAM) return target;
            List<MediaEntry> live = target.getLive();
            int total = live.size();
            // No channels means no latch and no tasks; the early return also keeps report from
            // dividing by zero.
            if (total == 0) {
                updateStatusIfCurrent(generation, context, 100, "Keine Live-Sender für EPG vorhanden.");
                return target;
            }
            SharedPreferences prefs = context.getSharedPreferences(
                    "streamy_epg_bulk_v18", Context.MODE_PRIVATE);
            String lastKey = key("last_", source);
            String signatureKey = key("signature_", source);
            long lastUpdate = prefs.getLong(lastKey, 0L);
            long refreshIntervalMs = new StreamyPreferences(context).getEpgRefreshIntervalMillis();
            long now = System.currentTimeMillis();
            int signature = live.hashCode();
            boolean signatureChanged = prefs.getInt(signatureKey, 0) != signature;
            // A missing timestamp or a changed channel-set hash both count as never loaded.
            boolean neverLoaded = lastUpdate <= 0L || signatureChanged;
            // -1 bedeutet: keine automatische Aktualisierung.
            boolean intervalDue = refreshIntervalMs != -1L && lastUpdate > 0L
                    && (now - lastUpdate) >= refreshIntervalMs;
            // Workers write into this private copy, so the caller's catalog changes only through
            // the explicit apply and merge steps.
            Catalog merged = copy(target);
            int available = countAvailable(merged);
            // A pass also runs when nothing is due but the catalog is not flagged as loaded and
            // the disk cache lacks full coverage.
            boolean fullSync = neverLoaded
                    || (!intervalDue && !merged.isEpgLoaded()
                    && !EpgGuideDiskCache.hasCompleteCoverage(context, source, merged));
            // Short path: nothing to load, so the status reports what is already stored and the
            // copy is offered to the listener.
            if (!fullSync && !intervalDue) {
                if (updateStatusIfCurrent(generation, context, 100,
                        "EPG gespeichert für " + available + " von " + total
                                + " Sendern – nächste Aktualisierung gemäß Einstellung.")) {
                    markIdleIfCurrent(generation, context);
                }
                if (listener != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Only channels still empty in the target are filled, before the snapshot is
                    // posted.
                    mergeMissingIfCurrent(generation, target, merged);
                    handler.post(new PublishTask(listener, target, merged,
                            generation));
                }
                return merged;
            }
            // If the run was superseded before the first status write, no State is installed.
            if (!updateStatusIfCurrent(generation, context, 1,
                    "EPG-Hintergrundladen gestartet – Sender werden nacheinander geprüft …")) return merged;

            State state = new State();
            XtreamClient client = new XtreamClient(http, context.getCacheDir());
            state.target = target;
            state.listener = listener;
            state.handler = new Handler(Looper.getMainLooper());
            state.publishStep = Math.min(100, Math.max(25, total / 100));
            AtomicInteger done = new AtomicInteger();
            AtomicInteger availableCount = new AtomicInteger(available);
            CountDownLatch latch = new CountDownLatch(total);
            state.context = context;
            state.client = client;
            state.source = source;
            state.catalog = merged;
            state.refreshAll = intervalDue;
            state.allowMissing = fullSync;
            state.done = done;
            state.available = availableCount;
            state.total = total;
            state.signature = signature;
            state.latch = latch;
            state.generation = generation;
            state.startedAt = System.currentTimeMillis();
            // Installation replaces target and listener with the pending ones, which start set to
            // the same objects but attach or detach may have changed meanwhile.
            if (!installStateIfCurrent(generation, state)) {
                return merged;
            }

            if (DeviceSyncClient.isTelevision(state.context)) {
            }
            // At most two workers; total is at least 1 here, so the pool never has zero threads.
            int workers = Math.min(2, total);
            ExecutorService pool = Executors.newFixedThreadPool(workers);
            // One Task per channel, matching the latch count of total.
            for (MediaEntry entry : merged.getLive()) {
                pool.execute(new Task(state, entry));
            }
            try {
                // On interruption the pool is stopped, the interrupt flag restored and a paused
                // status recorded, without writing the completion keys.
                latch.await();
            } catch (InterruptedException e) {
                pool.shutdownNow();
                Thread.currentThread().interrupt();
                pauseIfCurrent(state);
                return merged;
            }
            pool.shutdown();
            // attach may have swapped the target during the pass; every non-empty schedule of the
            // working copy is merged into the current one.
            Catalog liveTarget = state.target;
            if (liveTarget != null && liveTarget != merged) {
                mergeIfCurrent(generation, liveTarget, merged);
            }
            completeIfCurrent(state, merged);
            return merged;
        } catch (Exception e) {
            EpgDiagnostics.taskFailure(e);
            markIdleIfCurrent(generation, context);
            return target;
        }
    }

    static boolean isCurrentGeneration(int generation) {
        return generation == runGeneration.get();
    }

    /** Übernimmt wartendes Ziel und Listener in den Zustand, sofern die Generation noch aktuell ist. */
    static synchronized boolean installStateIfCurrent(int generation, State state) {
        // Synchronized with attach and detach, so a target or listener handed over just before
        // installation is not lost.
        if (!isCurrentGeneration(generation)) return false;
        state.target = pendingTarget;
        state.listener = pendingListener;
        pendingTarget = null;
        pendingListener = null;
        activeState = state;
        return true;
    }

    static boolean updateStatusIfCurrent(int generation, Context context, int percent,
                                         String message) {
        if (!isCurrentGeneration(generation)) return false;
        recordProgress(context, percent, message);
        return true;
    }

    static void markIdleIfCurrent(int generation, Context context) {
        if (isCurrentGeneration(generation)) EpgLoadStatus.markIdle(context);
    }

    static void pauseIfCurrent(State state) {
        if (!isCurrentGeneration(state.generation)) return;
        Context context = state.context;
        recordProgress(context, 0, "EPG-Laden pausiert – wird beim nächsten Start fortgesetzt.");
        EpgLoadStatus.markIdle(context);
    }

    /** Speichert Zeitpunkt und Signatur des Laufs und meldet das Ergebnis. */
    static boolean completeIfCurrent(State state, Catalog merged) {
        if (!isCurrentGeneration(state.generation)) return false;
        Context context = state.context;
        SharedPreferences prefs = context.getSharedPreferences(
                "streamy_epg_bulk_v18", Context.MODE_PRIVATE);
        String lastKey = key("last_", state.source);
        String signatureKey = key("signature_", state.source);
        SharedPreferences.Editor editor = prefs.edit();
        // The timestamp advances only after a due refresh or full pass, while the signature is
        // always stored.
        if (state.refreshAll || state.allowMissing) {
            editor.putLong(lastKey, System.currentTimeMillis());
        }
        int availableCount = state.available.get();
        editor.putInt(signatureKey, state.signature).apply();
        String message;
        // The copy is flagged loaded only when at least one channel has a usable schedule.
        if (availableCount > 0) {
            merged.setEpgLoaded(true);
            int totalCount = state.total;
            message = availableCount < totalCount
                    ? "EPG verfügbar für " + availableCount + " von " + totalCount
                    + " Sendern. Alle Sender wurden geprüft. Fehlende Daten werden bei der nächsten EPG-Aktualisierung erneut angefragt; bereits gespeicherte Daten bleiben erhalten."
                    : "EPG ist für alle Live-Sender vollständig geladen und dauerhaft gespeichert.";
        } else {
            message = "Der Anbieter hat aktuell keine EPG-Daten geliefert. Bei der nächsten geplanten EPG-Aktualisierung wird die Prüfung erneut versucht.";
        }
        recordProgress(context, 100, message);
        EpgLoadStatus.markIdle(context);
        return true;
    }

    static void publishIfCurrent(int generation, Listener listener,
                                 Catalog target, Catalog progressSnapshot) {
        // Delivers the snapshot only while the run is current and a listener exists.
        if (isCurrentGeneration(generation) && listener != null) {
            listener.onEpgPreloadProgress(progressSnapshot);
        }
    }

    static void mergeIfCurrent(int generation, Catalog liveTarget, Catalog mergedSnapshot) {
        if (isCurrentGeneration(generation)) mergeInto(liveTarget, mergedSnapshot);
    }

    /** Übernimmt alle nicht leeren Sendepläne aus source in target. */
    public static void mergeInto(Catalog target, Catalog source) {
        if (target == null || source == null) return;
        boolean changed = false;
        // Iterates the target's channels and overwrites each with any non-empty schedule from
        // source; the flag is set only if something changed.
        for (MediaEntry entry : target.getLive()) {
            List<Programme> schedule = source.scheduleFor(entry);
            if (!schedule.isEmpty()) {
                target.replaceSchedule(entry, schedule);
                changed = true;
            }
        }
        if (changed) target.setEpgLoaded(true);
    }

    static void mergeMissingIfCurrent(int generation, Catalog liveTarget, Catalog source) {
        if (isCurrentGeneration(generation)) mergeMissingInto(liveTarget, source);
    }

    /** Ergänzt nur bisher leere Zielsender. */
    private static void mergeMissingInto(Catalog target, Catalog source) {
        if (target == null || source == null) return;
        boolean changed = false;
        for (MediaEntry entry : target.getLive()) {
            List<Programme> schedule = source.scheduleFor(entry);
            // replaceScheduleIfEmpty reports whether it wrote, so channels that already had data
            // keep it.
            if (!schedule.isEmpty() && target.replaceScheduleIfEmpty(entry, schedule)) changed = true;
        }
        if (changed) target.setEpgLoaded(true);
    }

    static boolean hasUsableSchedule(List<Programme> schedule) {
        if (schedule == null || schedule.isEmpty()) return false;
        long nowMs = System.currentTimeMillis();
        for (Programme programme : schedule) {
            // Usable means at least one programme ends after now; a list whose programmes have all
            // ended counts as unusable.
            if (programme.getEndMillis() > nowMs) return true;
        }
        return false;
    }

    private static final class Starter implements Runnable {
        private final Context context;
        private final HttpClient http;
        private final SourceConfig source;
        private final Catalog catalog;
        private final Listener listener;
        private final int generation;

        Starter(Context context, HttpClient http, SourceConfig source, Catalog catalog, Listener listener, int generation) {
            this.context = context;
            this.http = http;
            this.source = source;
            this.catalog = catalog;
            this.listener = listener;
            this.generation = generation;
        }

        @Override
        public void run() {
            try {
                // preload catches its own exceptions; this catch covers errors it lets through,
                // and finally always releases the run's global state if still current.
                preload(context, http, source, catalog, listener, generation);
            } catch (Throwable e) {
                EpgDiagnostics.taskFailure(e);
            } finally {
                markIdleIfCurrent(generation, context);
                finishGeneration(generation);
            }
        }
    }

    private static final class PublishTask implements Runnable {
        private final Listener listener;
        private final Catalog target;
        private final Catalog snapshot;
        private final int generation;

        PublishTask(Listener listener, Catalog target, Catalog snapshot, int generation) {
            this.listener = listener;
            this.target = target;
            this.snapshot = snapshot;
            this.generation = generation;
        }

        @Override
        public void run() {
            try {
                // Runs on the main looper; listener errors are swallowed there.
                publishIfCurrent(generation, listener, target, snapshot);
            } catch (Throwable e) {
                // Fehler des Listeners dürfen den Main-Thread nicht beenden.
            }
        }
    }

    private static final class ApplyTask implements Runnable {
        private final Catalog target;
        private final Catalog snapshot;
        private final int generation;
        private final Listener listener;

        ApplyTask(Catalog target, Catalog snapshot, int generation, Listener listener) {
            this.target = target;
            this.snapshot = snapshot;
            this.generation = generation;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                // Fills only missing channels of the new target, then publishes the working copy.
                mergeMissingIfCurrent(generation, target, snapshot);
                publishIfCurrent(generation, listener, target, snapshot);
            } catch (Throwable e) {
                // Die Übergabe ist optional; Fehler werden ignoriert.
            }
        }
    }

    private static final class Task implements Runnable {
        private final State state;
        private final MediaEntry entry;

        Task(State state, MediaEntry entry) {
            this.state = state;
            this.entry = entry;
        }

        @Override
        public void run() {
            State state = this.state;
            // A stale task skips all work but still counts down the latch.
            if (!isCurrentGeneration(state.generation)) {
                finishTask(state);
                return;
            }
            try {
                Context context = state.context;
                SourceConfig source = state.source;
                MediaEntry entry = this.entry;
                List<Programme> cached = EpgGuideDiskCache.read(context, source, entry);
                EpgDiagnostics.cache(cached);
                Catalog catalog = state.catalog;
                List<Programme> existing = catalog.scheduleFor(entry);
                // Decides against the working copy, so a channel that already has a current
                // schedule triggers no download.
                boolean hadUsableBeforeAttempt = XtreamEpgLoader.hasCurrentSchedule(existing);
                List<Programme> merged;
                if (hadUsableBeforeAttempt) {
                    merged = existing;
                } else {
                    // Otherwise disk cache and working copy are merged first, and the provider is
                    // queried only if that is still not current.
                    merged = mergeSchedule(catalog, entry, cached);
                    if (!XtreamEpgLoader.hasCurrentSchedule(merged)) {
                        merged = EpgGuideDiskCache.merge(merged, XtreamEpgLoader.loadForPreload(state.client, source, entry));
                    }
                }
                // Superseded after a possibly slow download: nothing is written, finally still
                // counts down.
                if (!isCurrentGeneration(state.generation)) {
                    return;
                }
                // A merged schedule without any future programme is persisted as an empty list,
                // which is written to disk but not applied.
                if (!persistAndAcceptIfCurrent(state, entry,
                        EpgGuideDiskCache.compactForCatalog(hasUsableSchedule(merged)
                                ? merged : Collections.<Programme>emptyList()),
                        hadUsableBeforeAttempt)) {
                    // A failed write while current becomes an exception so EpgDiagnostics records
                    // it; a stale run returns quietly.
                    if (isCurrentGeneration(state.generation)) {
                        throw new IOException("EPG-Sendercache konnte nicht gespeichert werden.");
                    }
                    return;
                }
            } catch (Throwable e) {
                EpgDiagnostics.taskFailure(e);
            } finally {
                finishTask(this.state);
            }
        }
    }

    static void finishGeneration(int generation) {
        // Clears shared state only for the current run, so a late-finishing older Starter cannot
        // reset a newer run.
        if (!isCurrentGeneration(generation)) return;
        activeState = null;
        activeSourceId = null;
        pendingTarget = null;
        pendingListener = null;
        activeCatalogSignature = 0;
        running.set(false);
    }

    static void applySchedule(Catalog catalog, MediaEntry entry, List<Programme> schedule) {
        catalog.replaceSchedule(entry, schedule);
    }

    /**
     * Besides replacing the schedule, flags the catalog as loaded so the UI treats it as having
     * guide data.
     */
    static void applyIfCurrent(int generation, Catalog catalog, MediaEntry entry, List<Programme> schedule) {
        if (!isCurrentGeneration(generation)) return;
        applySchedule(catalog, entry, schedule);
        catalog.setEpgLoaded(true);
    }

    static List<Programme> mergeSchedule(Catalog catalog, MediaEntry entry, List<Programme> cached) {
        // Combines the disk-cache list with the working copy's current schedule for this channel
        // via the disk-cache merge.
        return EpgGuideDiskCache.merge(cached, catalog.scheduleFor(entry));
    }

    static int countAvailable(Catalog catalog) {
        int count = 0;
        for (MediaEntry entry : catalog.getLive()) {
            if (hasUsableSchedule(catalog.scheduleFor(entry))) count++;
        }
        return count;
    }

    /**
     * Entries first, then account and guide metadata, then only the non-empty schedules.
     */
    private static Catalog copy(Catalog source) {
        Catalog copy = new Catalog();
        copyEntries(copy, source.getLive());
        copy.setAccountExpiryMillis(source.getAccountExpiryMillis());
        copy.setAccountStatus(source.getAccountStatus());
        copy.setEpgLoaded(source.isEpgLoaded());
        copy.setEpgMessage(source.getEpgMessage());
        for (MediaEntry entry : source.getLive()) {
            List<Programme> schedule = source.scheduleFor(entry);
            if (!schedule.isEmpty()) copy.replaceSchedule(entry, schedule);
        }
        return copy;
    }

    private static void copyEntries(Catalog target, List<MediaEntry> entries) {
        for (MediaEntry entry : entries) target.add(entry);
    }

    private static void recordProgress(Context context, int percent, String message) {
        EpgLoadStatus.update(context, percent, message);
    }

    private static String key(String prefix, SourceConfig source) {
        // Keys are per source, so each provider keeps its own timestamp and signature.
        return prefix + source.getId();
    }
}
