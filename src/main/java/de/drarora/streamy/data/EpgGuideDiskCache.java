/*
 * Stores each live entry's programme guide as one small JSON document per entry in the app's files
 * directory. Documents are grouped into a folder per source, named from a UUID digest of the
 * source id plus the source's configuration fingerprint. write and read serialise schedules under
 * short keys and also store the source and entry ids, which reads check before using a file.
 * restore walks a source's folder to refill a Catalog, and writeCatalog saves every usable live
 * schedule and reads it back to confirm it. merge and compactForCatalog bound schedule size, and
 * deleteForSource removes every folder belonging to one source id.
 */
package de.drarora.streamy.data;

import android.content.Context;
import android.util.AtomicFile;

import androidx.core.util.AtomicFileKt;

import de.drarora.streamy.model.Catalog;
import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.Programme;
import de.drarora.streamy.model.SourceConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EpgGuideDiskCache {
    private EpgGuideDiskCache() {
    }

    /**
     * Returns new Programme copies for a window of at most 96 entries around now, so the result
     * never shares instances with the input; a null schedule yields an empty list. The scan relies
     * on the schedule being ordered by time.
     */
    public static List<Programme> compactForCatalog(List<Programme> schedule) {
        List<Programme> compacted = new ArrayList<>();
        if (schedule == null) {
            return compacted;
        }
        long now = System.currentTimeMillis();
        int current = 0;
        int size = schedule.size();
        // Moves current to the first programme that has not ended yet; if every programme has
        // ended, current ends up equal to size.
        while (current < size) {
            Programme programme = schedule.get(current);
            if (programme.getEndMillis() > now) {
                break;
            }
            current++;
        }
        // Keep a window of 96 programmes starting up to 48 entries before the current one.
        int start = Math.max(0, Math.min(current - 48, size - 96));
        // Example: size 300 and current 200 give start min(152, 204) = 152 and end 248. Size 300
        // and current 290 give start 204 and end 300, so the window slides back to keep 96
        // entries. Size 60 and current 10 give start 0 and end 60, so short schedules are kept
        // whole.
        int end = Math.min(start + 96, size);
        for (int index = start; index < end; index++) {
            Programme programme = schedule.get(index);
            compacted.add(new Programme(programme.getTitle(), programme.getDescription(), programme.getStartMillis(), programme.getEndMillis(), programme.isArchiveAvailable(), programme.getArchiveStart()));
        }
        return compacted;
    }

    /**
     * Names the file by the digest of the entry id, so the id's own characters never reach the
     * file system; resolving the source folder also creates it.
     */
    private static File cacheFile(Context context, SourceConfig source, MediaEntry entry) {
        return new File(sourceDirectory(context, source), digest(String.valueOf(entry.getId())) + ".json");
    }

    /**
     * Returns null for a missing, oversized, unreadable or unparsable file, and any Throwable is
     * swallowed, so callers only need a null check.
     */
    private static JSONObject document(File file) {
        try {
            if (!file.isFile()) {
                return null;
            }
            // Oversized cache files are discarded.
            if (file.length() > 2097152L) {
                // The limit is 2097152 bytes (2 MiB); AtomicFile.delete also removes any backup
                // copy, so the oversized data cannot come back on a later read.
                new AtomicFile(file).delete();
                return null;
            }
            return new JSONObject(AtomicFileKt.readText(new AtomicFile(file), StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Later lists win: a programme with the same key replaces the earlier one's value, while
     * LinkedHashMap keeps the first insertion position.
     */
    private static void addAll(Map<String, Programme> target, List<Programme> programmes) {
        if (programmes == null) {
            return;
        }
        for (Programme programme : programmes) {
            long now = System.currentTimeMillis();
            // Keeps only non-null programmes with positive length that ended no more than
            // 604800000 ms (7 days) ago and start no more than 172800000 ms (2 days) ahead.
            if (programme != null && programme.getEndMillis() > programme.getStartMillis() && programme.getEndMillis() >= now - 604800000 && programme.getStartMillis() <= now + 172800000) {
                // The key is start time plus trimmed title, so the same show at the same start
                // from both sources collapses to one entry.
                target.put(programme.getStartMillis() + "|" + programme.getTitle().trim(), programme);
            }
        }
    }

    /**
     * Removes only the directory's direct entries, each through AtomicFile, and then the directory
     * itself.
     */
    private static void deleteDirectory(File directory) {
        if (directory == null) {
            return;
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                new AtomicFile(file).delete();
            }
        }
        directory.delete();
    }

    /**
     * Matches folder names by the source digest rather than by the exact name sourceDirectory
     * builds, so folders for any configuration fingerprint of that source are removed.
     */
    public static void deleteForSource(Context context, String sourceId) {
        if (context == null || sourceId == null) {
            return;
        }
        File guideCache = new File(context.getFilesDir(), "epg-guide-cache-v3");
        String sourcePrefix = digest(String.valueOf(sourceId));
        File[] directories = guideCache.listFiles();
        if (directories != null) {
            for (File directory : directories) {
                String name = directory.getName();
                // The "-" separator stops a name that merely begins with the same characters from
                // matching; the bare digest name is accepted too.
                if (name.equals(sourcePrefix) || name.startsWith(sourcePrefix + "-")) {
                    deleteDirectory(directory);
                }
            }
        }
    }

    /**
     * Produces a name-based (MD5, version 3) UUID of the UTF-8 bytes. It is deterministic, so the
     * same id always maps to the same 36-character name.
     */
    private static String digest(String value) {
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * True only when every live entry has a cache file with matching source and entry ids and a
     * usable schedule. An empty live list returns false, and the first failing entry ends the
     * check.
     */
    public static boolean hasCompleteCoverage(Context context, SourceConfig source, Catalog catalog) {
        if (context == null || source == null || catalog == null) {
            return false;
        }
        List<MediaEntry> live = catalog.getLive();
        if (live.isEmpty()) {
            return false;
        }
        for (MediaEntry entry : live) {
            JSONObject document = document(cacheFile(context, source, entry));
            if (document == null) {
                return false;
            }
            JSONArray programmes = document.optJSONArray("p");
            if (programmes == null) {
                return false;
            }
            int count = programmes.length();
            if (!String.valueOf(source.getId()).equals(document.optString("source")) || !String.valueOf(entry.getId()).equals(document.optString("entry"))) {
                return false;
            }
            List<Programme> schedule = programmes(document);
            // A stored "p" array that is empty counts as a valid empty guide. If the array had
            // items but none parsed into valid programmes, the entry counts as uncovered.
            boolean usable = schedule.isEmpty() ? count == 0 : EpgBulkPreloader.hasUsableSchedule(schedule);
            if (!usable) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if any non-null programme ended at or before now.
     */
    public static boolean hasHistory(List<Programme> programmes) {
        long now = System.currentTimeMillis();
        if (programmes != null && !programmes.isEmpty()) {
            for (Programme programme : programmes) {
                if (programme != null) {
                    if (programme.getEndMillis() <= now) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Example: 600 valid unique programmes from both lists are sorted and reduced to the 512 with
     * the latest starts, indices 88 to 599.
     */
    public static List<Programme> merge(List<Programme> first, List<Programme> second) {
        Map<String, Programme> merged = new LinkedHashMap<>();
        addAll(merged, first);
        addAll(merged, second);
        List<Programme> result = new ArrayList<>(merged.values());
        // Collections.sort is stable, so programmes with equal start times keep their map
        // insertion order.
        Collections.sort(result, (left, right) -> Long.compare(left.getStartMillis(), right.getStartMillis()));
        int size = result.size();
        if (size > 512) {
            result = new ArrayList<>(result.subList(size - 512, size));
        }
        return result;
    }

    /**
     * Parses at most the first 512 items and skips non-objects. A missing s or e defaults to 0, so
     * items whose end is not after start are dropped; missing t and d become empty strings.
     */
    private static List<Programme> programmes(JSONObject document) {
        List<Programme> list = new ArrayList<>();
        try {
            JSONArray array = document.optJSONArray("p");
            if (array == null) {
                return list;
            }
            for (int index = 0; index < Math.min(array.length(), 512); index++) {
                JSONObject value = array.optJSONObject(index);
                if (value != null) {
                    long start = value.optLong("s", 0L);
                    long end = value.optLong("e", 0L);
                    if (end > start) {
                        list.add(new Programme(value.optString("t", ""), value.optString("d", ""), start, end, value.optBoolean("a", false), value.optString("r")));
                    }
                }
            }
            return list;
        } catch (Throwable ignored) {
            return list;
        }
    }

    /**
     * Returns an empty list for a missing or bad file, for any exception, or when the stored
     * source or entry id differs from the requested one.
     */
    public static List<Programme> read(Context context, SourceConfig source, MediaEntry entry) {
        List<Programme> list = new ArrayList<>();
        try {
            JSONObject document = document(cacheFile(context, source, entry));
            if (document != null && String.valueOf(source.getId()).equals(document.optString("source")) && String.valueOf(entry.getId()).equals(document.optString("entry"))) {
                return programmes(document);
            }
            return list;
        } catch (Throwable ignored) {
            return list;
        }
    }

    /**
     * Refills only entries the catalog can find whose current schedule is not already usable; an
     * existing usable schedule is never overwritten.
     */
    public static void restore(Context context, SourceConfig source, Catalog catalog) {
        int foundProgrammes = 0;
        boolean restoredUsableSchedule = false;
        try {
            File directory = sourceDirectory(context, source);
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.isFile() || !file.getName().endsWith(".json")) {
                        continue;
                    }
                    JSONObject json = document(file);
                    if (json == null) {
                        continue;
                    }
                    if (!String.valueOf(source.getId()).equals(json.optString("source"))) {
                        continue;
                    }
                    MediaEntry matchingLiveEntry = catalog.find(json.optString("entry"));
                    if (matchingLiveEntry == null) {
                        continue;
                    }
                    List<Programme> schedule = programmes(json);
                    if (schedule.isEmpty()) {
                        // A file with no parseable programmes still counts as found, but it leaves
                        // the catalog unchanged.
                        foundProgrammes++;
                        continue;
                    }
                    if (!EpgBulkPreloader.hasUsableSchedule(schedule)) {
                        continue;
                    }
                    // Counted even when the catalog already holds a usable schedule, so such
                    // entries still count toward the completeness check below.
                    foundProgrammes++;
                    List<Programme> existingProgrammes = catalog.scheduleFor(matchingLiveEntry);
                    if (EpgBulkPreloader.hasUsableSchedule(existingProgrammes)) {
                        continue;
                    }
                    // merge drops stale entries and caps the list at 512, then compactForCatalog
                    // narrows it to the 96-programme window around now.
                    List<Programme> mergedProgrammes = merge(existingProgrammes, schedule);
                    catalog.replaceSchedule(matchingLiveEntry, compactForCatalog(mergedProgrammes));
                    restoredUsableSchedule = true;
                }
            }
        } catch (Throwable ignored) {
        }
        // Exceptions in the loop are swallowed, so partial restores still reach this check.
        // Example: 40 live entries with 39 counted files leave the loaded flag untouched.
        if (restoredUsableSchedule && foundProgrammes == catalog.getLive().size()) {
            catalog.setEpgLoaded(true);
        }
    }

    /**
     * Folders are keyed by source digest and configuration fingerprint, so source settings with
     * different fingerprints use separate folders. mkdirs runs on every call, so reads create the
     * folders as well.
     */
    private static File sourceDirectory(Context context, SourceConfig source) {
        File root = new File(context.getFilesDir(), "epg-guide-cache-v3");
        root.mkdirs();
        File directory = new File(root, digest(String.valueOf(source.getId())) + "-" + CatalogDiskCache.configurationFingerprint(source));
        directory.mkdirs();
        return directory;
    }

    /**
     * Returns false for a null list or on any failure. AtomicFile writes the whole document or
     * nothing, so a failed write leaves the previous file in place.
     */
    public static boolean write(Context context, SourceConfig source, MediaEntry entry, List<Programme> programmes) {
        if (programmes == null) {
            return false;
        }
        try {
            JSONObject document = new JSONObject();
            document.put("source", String.valueOf(source.getId()));
            document.put("entry", String.valueOf(entry.getId()));
            document.put("savedAt", System.currentTimeMillis());
            JSONArray programmeArray = new JSONArray();
            for (Programme programme : programmes) {
                JSONObject value = new JSONObject();
                value.put("t", programme.getTitle());
                String description = programme.getDescription();
                // Null descriptions become empty and long ones are cut to 1000 characters, which
                // keeps documents well under the 2 MiB read limit.
                value.put("d", description == null ? "" : description.length() > 1000 ? description.substring(0, 1000) : description);
                value.put("s", programme.getStartMillis());
                value.put("e", programme.getEndMillis());
                value.put("a", programme.isArchiveAvailable());
                value.put("r", programme.getArchiveStart());
                programmeArray.put(value);
            }
            document.put("p", programmeArray);
            AtomicFileKt.writeText(new AtomicFile(cacheFile(context, source, entry)), document.toString(), StandardCharsets.UTF_8);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True only if at least one schedule was written and every written one reads back as usable.
     * The first write or verification failure returns false, and files written before it stay on
     * disk.
     */
    public static boolean writeCatalog(Context context, SourceConfig source, Catalog catalog) {
        if (context == null || source == null || catalog == null) {
            return false;
        }
        boolean written = false;
        for (MediaEntry liveEntry : catalog.getLive()) {
            List<Programme> programmes = catalog.scheduleFor(liveEntry);
            if (!EpgBulkPreloader.hasUsableSchedule(programmes)) {
                continue;
            }
            if (!write(context, source, liveEntry, compactForCatalog(programmes))) {
                return false;
            }
            // Reading the file back confirms that it parses and passes the id check, not merely
            // that writeText returned.
            List<Programme> persistedProgrammes = read(context, source, liveEntry);
            if (!EpgBulkPreloader.hasUsableSchedule(persistedProgrammes)) {
                return false;
            }
            written = true;
        }
        return written;
    }
}
