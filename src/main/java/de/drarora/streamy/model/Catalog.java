/*
 * Holds media entries by kind and by id, along with account details and EPG data. Schedules live
 * in one map in which a single list is shared under several keys: the exact, lowercase and
 * normalized forms of provider ids, tvg ids and names. Lookups, aliasing and replacement all work
 * on that key space. An entry's schedule is found through its tvg id and then its name, each
 * exact, lowercased and normalized. If no schedule yields a programme, the separate now/next map
 * is consulted.
 */
package de.drarora.streamy.model;

import de.drarora.streamy.data.EpgChannelKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Catalog {
    private final List<MediaEntry> live = new ArrayList<>();
    private final List<MediaEntry> movies = new ArrayList<>();
    private final List<MediaEntry> series = new ArrayList<>();
    private final Map<String, MediaEntry> byId = new HashMap<>();
    /**
     * Now/next pairs keyed by tvg id or name, as given or lowercased; epgForAt uses them only when
     * no schedule yields a programme.
     */
    private final Map<String, EpgPair> epgByChannel = new HashMap<>();
    /**
     * Many keys can map to the same list, so a change made through one key is seen through all of
     * them. No blank key is ever stored here.
     */
    private final Map<String, List<Programme>> epgScheduleByChannel = new HashMap<>();
    private long accountExpiryMillis;
    private String accountStatus = "";
    private boolean epgLoaded;
    private String epgMessage = "";

    /**
     * Entries of any other kind are reachable only through find. A repeated id replaces the
     * earlier entry in the index but not in the kind lists.
     */
    public void add(MediaEntry entry) {
        byId.put(entry.getId(), entry);
        if (entry.getKind() == MediaEntry.Kind.LIVE) live.add(entry);
        else if (entry.getKind() == MediaEntry.Kind.MOVIE) movies.add(entry);
        else if (entry.getKind() == MediaEntry.Kind.SERIES) series.add(entry);
    }

    /** Registriert einen Eintrag nur für die Suche per ID, ohne ihn einer Liste hinzuzufügen. */
    public void addRuntime(MediaEntry entry) {
        byId.put(entry.getId(), entry);
    }

    public MediaEntry find(String id) { return byId.get(id); }
    public List<MediaEntry> getLive() { return Collections.unmodifiableList(live); }
    public List<MediaEntry> getMovies() { return Collections.unmodifiableList(movies); }
    public List<MediaEntry> getSeries() { return Collections.unmodifiableList(series); }

    /**
     * Returns distinct non-empty category names in first-seen order; for categories A, B, A the
     * result is [A, B].
     */
    public List<String> categoriesFor(List<MediaEntry> entries) {
        Map<String, String> names = new LinkedHashMap<>();
        for (MediaEntry entry : entries) {
            if (!entry.getCategoryName().isEmpty()) {
                names.put(entry.getCategoryName(), entry.getCategoryName());
            }
        }
        return new ArrayList<>(names.values());
    }

    /**
     * Returns the live map, not a copy, so callers fill it directly.
     */
    public Map<String, EpgPair> getEpgByChannel() { return epgByChannel; }

    /** Speichert eine Sendung unter dem Kanalschlüssel und seiner Kleinschreibung. */
    public void addProgramme(String channelKey, Programme programme) {
        if (channelKey == null || channelKey.trim().isEmpty() || programme == null) return;
        String clean = channelKey.trim();
        List<Programme> schedule = epgScheduleByChannel.get(clean);
        // An existing list is found by the exact trimmed key, then by its lowercase key. A new
        // list is also registered under the lowercase key.
        if (schedule == null) schedule = epgScheduleByChannel.get(clean.toLowerCase(Locale.ROOT));
        if (schedule == null) {
            schedule = new ArrayList<>();
            epgScheduleByChannel.put(clean, schedule);
            epgScheduleByChannel.put(clean.toLowerCase(Locale.ROOT), schedule);
        }
        // Sorting on every insert keeps the list ordered by start time, which the stale count
        // below relies on.
        schedule.add(programme);
        Collections.sort(schedule,
                (left, right) -> Long.compare(left.getStartMillis(), right.getStartMillis()));
        // Über 96 Einträgen fällt bei mehr als 48 abgelaufenen Sendungen die älteste weg,
        // sonst die späteste.
        if (schedule.size() > 96) {
            long now = System.currentTimeMillis();
            int stale = 0;
            while (stale < schedule.size() && schedule.get(stale).getEndMillis() <= now) stale++;
            if (stale > 48) schedule.remove(0);
            else schedule.remove(schedule.size() - 1);
        }
    }

    /** Verknüpft weitere Provider-Schlüssel mit einem bereits gelesenen Sendeplan. */
    public void addProgrammeAlias(String originalKey, String alias) {
        if (originalKey == null || alias == null || alias.trim().isEmpty()) return;
        // The original key is tried as given and then lowercased. If it holds no schedule yet,
        // nothing is linked, so aliases must follow the addProgramme calls. An alias key already
        // in use is repointed to this schedule.
        List<Programme> schedule = epgScheduleByChannel.get(originalKey);
        if (schedule == null) schedule = epgScheduleByChannel.get(originalKey.toLowerCase(Locale.ROOT));
        if (schedule == null) return;
        String clean = alias.trim();
        epgScheduleByChannel.put(clean, schedule);
        epgScheduleByChannel.put(clean.toLowerCase(Locale.ROOT), schedule);
        String normalized = EpgChannelKey.normalize(clean.toLowerCase(Locale.ROOT));
        if (!normalized.isEmpty()) epgScheduleByChannel.put(normalized, schedule);
    }

    /** Sortiert jede gemeinsam genutzte Liste einmal nach Startzeit. */
    public void sortProgrammeSchedules() {
        // Identity semantics make each shared list count once, however many keys point to it,
        // without hashing list contents.
        Set<List<Programme>> sorted = Collections.newSetFromMap(new IdentityHashMap<>());
        for (List<Programme> schedule : epgScheduleByChannel.values()) {
            if (sorted.add(schedule)) {
                Collections.sort(schedule,
                        (left, right) -> Long.compare(left.getStartMillis(), right.getStartMillis()));
            }
        }
    }

    /**
     * Media lists and account data are left untouched.
     */
    public void clearEpg() {
        epgByChannel.clear();
        epgScheduleByChannel.clear();
        epgLoaded = false;
        epgMessage = "";
    }

    public EpgPair epgFor(MediaEntry entry) {
        return epgForAt(entry, System.currentTimeMillis());
    }

    /**
     * Liefert aktuelle und folgende Sendung relativ zu einem festen Vergleichszeitpunkt.
     */
    public EpgPair epgForAt(MediaEntry entry, long referenceMillis) {
        // With reference 10:00 and a schedule of 9:00–10:30, 9:30–11:00 and 11:00–12:00, the first
        // two are running. The later-started 9:30 show becomes current and the 11:00 show becomes
        // next.
        List<Programme> schedule = resolveSchedule(entry);
        if (schedule != null) {
            EpgPair pair = new EpgPair();
            for (Programme programme : schedule) {
                if (programme.getEndMillis() <= referenceMillis) continue;
                if (programme.getStartMillis() <= referenceMillis) {
                    // Bei überlappenden Sendungen gilt die zuletzt begonnene als aktuell.
                    if (pair.getCurrent() == null
                            || programme.getStartMillis() > pair.getCurrent().getStartMillis()) {
                        pair.setCurrent(programme);
                    }
                    continue;
                }
                if (pair.getNext() == null) {
                    pair.setNext(programme);
                    break; // sortierte Liste – weitere Programme sind irrelevant.
                }
            }
            // A schedule whose programmes have all ended yields an empty pair, so the fallback map
            // is tried.
            if (pair.getCurrent() != null || pair.getNext() != null) return pair;
        }
        // The result is null when no pair is stored under any of the four keys.
        EpgPair fallback = epgByChannel.get(entry.getTvgId());
        if (fallback == null) fallback = epgByChannel.get(entry.getName());
        if (fallback == null) fallback = epgByChannel.get(entry.getTvgId().toLowerCase(Locale.ROOT));
        if (fallback == null) fallback = epgByChannel.get(entry.getName().toLowerCase(Locale.ROOT));
        return fallback;
    }

    /** Gibt eine unveränderliche Kopie des Sendeplans eines Kanals zurück. */
    public List<Programme> scheduleFor(MediaEntry entry) {
        // The copy is a snapshot, so later additions to the shared list do not show up in it.
        List<Programme> schedule = resolveSchedule(entry);
        if (schedule == null) return Collections.emptyList();
        return Collections.unmodifiableList(new ArrayList<>(schedule));
    }

    /** Ersetzt den Sendeplan eines Kanals durch eine sortierte Kopie; leere Listen werden ignoriert. */
    public void replaceSchedule(MediaEntry entry, List<Programme> replacement) {
        if (entry == null) return;
        List<Programme> clean = new ArrayList<>();
        if (replacement != null) clean.addAll(replacement);
        if (clean.isEmpty()) return;
        Collections.sort(clean, (left, right) ->
                Long.compare(left.getStartMillis(), right.getStartMillis()));
        // Only the tvg id and name keys get the new list. Other keys that pointed to the old list,
        // such as provider aliases, keep it.
        putScheduleAlias(entry.getTvgId(), clean);
        putScheduleAlias(entry.getName(), clean);
    }

    private void putScheduleAlias(String key, List<Programme> schedule) {
        // Blank keys are skipped, which keeps empty keys out of the map.
        if (key == null || key.trim().isEmpty()) return;
        String clean = key.trim();
        epgScheduleByChannel.put(clean, schedule);
        epgScheduleByChannel.put(clean.toLowerCase(Locale.ROOT), schedule);
        String normalized = EpgChannelKey.normalize(clean.toLowerCase(Locale.ROOT));
        if (!normalized.isEmpty()) epgScheduleByChannel.put(normalized, schedule);
    }

    /**
     * Returns the first hit among six keys in a fixed order. Since no empty key is stored, an
     * empty tvg id falls through to the name forms. Both the tvg id and the name must be non-null.
     */
    private List<Programme> resolveSchedule(MediaEntry entry) {
        if (entry == null) return null;
        List<Programme> schedule = epgScheduleByChannel.get(entry.getTvgId());
        if (schedule == null) schedule = epgScheduleByChannel.get(entry.getName());
        if (schedule == null) schedule = epgScheduleByChannel.get(entry.getTvgId().toLowerCase(Locale.ROOT));
        if (schedule == null) schedule = epgScheduleByChannel.get(entry.getName().toLowerCase(Locale.ROOT));
        if (schedule == null) schedule = epgScheduleByChannel.get(EpgChannelKey.normalize(entry.getTvgId()));
        if (schedule == null) schedule = epgScheduleByChannel.get(EpgChannelKey.normalize(entry.getName()));
        return schedule;
    }

    /** Übernimmt den Sendeplan nur, wenn für den Kanal noch keiner vorliegt. */
    public boolean replaceScheduleIfEmpty(MediaEntry entry, List<Programme> replacement) {
        if (entry == null) return false;
        List<Programme> existing = resolveSchedule(entry);
        // Returns true whenever no non-empty schedule was found, including when replaceSchedule
        // stores nothing because the replacement is null or empty.
        if (existing != null && !existing.isEmpty()) {
            return false;
        }
        replaceSchedule(entry, replacement);
        return true;
    }

    public long getAccountExpiryMillis() { return accountExpiryMillis; }
    public void setAccountExpiryMillis(long value) { accountExpiryMillis = value; }
    public String getAccountStatus() { return accountStatus; }
    /**
     * Null is stored as empty text, so the getter never returns null.
     */
    public void setAccountStatus(String value) { accountStatus = value == null ? "" : value; }
    public boolean isEpgLoaded() { return epgLoaded; }
    public void setEpgLoaded(boolean value) { epgLoaded = value; }
    public String getEpgMessage() { return epgMessage; }
    public void setEpgMessage(String value) { epgMessage = value == null ? "" : value; }

    /**
     * Mutable holder for the current and next programme; either may be null.
     */
    public static final class EpgPair {
        private Programme current;
        private Programme next;
        public Programme getCurrent() { return current; }
        public Programme getNext() { return next; }
        public void setCurrent(Programme value) { current = value; }
        public void setNext(Programme value) { next = value; }
    }
}
