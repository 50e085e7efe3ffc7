/*
 * Caches one source's catalogue as JSON and its downloaded XMLTV guide as a raw file plus a small
 * JSON metadata file. Each cache directory is named from a digest of the source id joined to a
 * fingerprint of every setting that shapes the catalogue, so a changed configuration reads as a
 * miss instead of returning stale data. A writer takes a number from beginWriteGeneration and
 * passes it to writeCatalog or commitEpg. claimGeneration keeps the newest number per directory
 * and skips a write carrying a smaller one. The read methods readCatalog, getEpgSavedAt and
 * applyEpg catch every Throwable and report a miss. Every file is written through AtomicFile, so a
 * failed write leaves the earlier copy in place.
 */
package de.drarora.streamy.data;

import android.content.Context;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import de.drarora.streamy.model.Catalog;
import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.SourceConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Disk cache of the catalogue and the downloaded XMLTV guide. Files live under
 * "catalog-cache-v1" in the app files directory, in a directory for each source and
 * configuration fingerprint: catalog.json, guide.xml and guide.json (address and time).
 */
public final class CatalogDiskCache {
    /** Snapshots written in an older format ask the repository for a fresh download. */
    private static final int FORMAT = 1;
    /**
     * One shared lock object, handed out by processIoLock; no method in this class synchronizes on
     * it.
     */
    private static final Object PROCESS_IO_LOCK = new Object();
    /**
     * Process-wide counter guarded by the class monitor through the synchronized
     * beginWriteGeneration; it starts at 0, so the first generation handed out is 1.
     */
    private static int writeGeneration;
    /** The newest generation that wrote, per source directory. */
    private static final Map<String, Integer> writtenGenerations = new HashMap<>();

    /**
     * Holds the application context, so a cache created from an activity does not keep that
     * activity alive.
     */
    private final Context context;

    public CatalogDiskCache(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Lock order: this lock, then a repository, then EpgBulkPreloader.class. */
    public static Object processIoLock() {
        return PROCESS_IO_LOCK;
    }

    /**
     * Each call returns the next number, such as 1, then 2. A download that began earlier holds a
     * smaller number, and claimGeneration rejects it once a later one has written to the same
     * directory.
     */
    public static synchronized int beginWriteGeneration() {
        return ++writeGeneration;
    }

    /**
     * Everything that decides the catalogue and its guide, trimmed as the setters trim, as a
     * digest. The name and the expiry are left out, so a rename keeps the caches.
     */
    public static String configurationFingerprint(SourceConfig source) {
        // Fields are joined with newlines and digested. The password is used as it is, while the
        // username, playlist location and guide address are trimmed. Changing the guide address
        // from one value to another yields another fingerprint, and so another directory.
        return digest(source.getType() + "\n" + source.normalizedServer() + "\n"
                + source.getUsername().trim() + "\n" + source.getPassword() + "\n"
                + source.getM3uLocation().trim() + "\n" + source.getEpgUrl().trim());
    }

    public static boolean isSameConfiguration(SourceConfig first, SourceConfig second) {
        // Both sources must be non-null, have the same id text and produce the same fingerprint.
        // Two sources that differ only in name or expiry therefore count as the same
        // configuration.
        return first != null && second != null && String.valueOf(first.getId()).equals(second.getId())
                && configurationFingerprint(first).equals(configurationFingerprint(second));
    }

    /** Returns null on a miss, another fingerprint or a damaged file, and never throws. */
    public Snapshot readCatalog(SourceConfig source) {
        // sourceDirectory also creates the directory, so even a read that misses leaves an empty
        // directory behind.
        File file = new File(sourceDirectory(source), "catalog.json");
        if (!file.isFile()) return null;
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                new AtomicFile(file).openRead(), StandardCharsets.UTF_8))) {
            Catalog catalog = new Catalog();
            // These defaults stand when a key is absent. A file with no "format" key reads as
            // format 0, which is below FORMAT and so flags the snapshot for an upgrade.
            String fingerprint = "";
            String sourceId = "";
            String epgAddress = "";
            long savedAt = 0L;
            int format = 0;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Unknown keys are skipped, so a file with extra fields still reads.
                switch (name) {
                    case "format": format = reader.nextInt(); break;
                    case "source": sourceId = reader.nextString(); break;
                    case "fingerprint": fingerprint = reader.nextString(); break;
                    case "epgAddress": epgAddress = reader.nextString(); break;
                    case "savedAt": savedAt = reader.nextLong(); break;
                    case "accountExpiry": catalog.setAccountExpiryMillis(reader.nextLong()); break;
                    case "accountStatus": catalog.setAccountStatus(reader.nextString()); break;
                    case "entries":
                        reader.beginArray();
                        while (reader.hasNext()) catalog.add(readEntry(reader));
                        reader.endArray();
                        break;
                    default: reader.skipValue();
                }
            }
            reader.endObject();
            // The id and fingerprint stored inside the file must match the requested source as
            // well as the directory name; any mismatch is treated as a miss.
            if (!String.valueOf(source.getId()).equals(sourceId)
                    || !configurationFingerprint(source).equals(fingerprint)) {
                return null;
            }
            // The upgrade flag is format < FORMAT. A file saved with format 0 still returns its
            // catalogue, but with requiresCatalogUpgrade true.
            return new Snapshot(catalog, epgAddress, savedAt, format < FORMAT);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Stores live, movies and series in order; a write of an older generation is skipped. */
    public void writeCatalog(SourceConfig source, Catalog catalog, String epgAddress, long savedAt,
                             int generation) throws Exception {
        File directory = sourceDirectory(source);
        // A write from an older generation returns without touching the disk and without an error.
        if (!claimGeneration(directory, generation)) return;
        // Live, movie and series entries go into a single "entries" array in that order, and
        // readCatalog hands them back one by one to Catalog.add.
        writeJson(new File(directory, "catalog.json"), writer -> {
            writer.name("format").value(FORMAT);
            writer.name("source").value(String.valueOf(source.getId()));
            writer.name("fingerprint").value(configurationFingerprint(source));
            // A null guide address is stored as "", so readCatalog always finds a string there.
            writer.name("epgAddress").value(epgAddress == null ? "" : epgAddress);
            writer.name("savedAt").value(savedAt);
            writer.name("accountExpiry").value(catalog.getAccountExpiryMillis());
            writer.name("accountStatus").value(catalog.getAccountStatus());
            writer.name("entries").beginArray();
            writeEntries(writer, catalog.getLive());
            writeEntries(writer, catalog.getMovies());
            writeEntries(writer, catalog.getSeries());
            writer.endArray();
        });
    }

    /** Keeps a copy of the downloaded XMLTV; the caller still parses and deletes temp. */
    public void commitEpg(SourceConfig source, String epgAddress, File temp, long savedAt,
                          int generation) throws Exception {
        File directory = sourceDirectory(source);
        // The generation check runs before guide.xml is touched, so an outdated download leaves
        // both guide files unchanged.
        if (!claimGeneration(directory, generation)) return;
        AtomicFile guide = new AtomicFile(new File(directory, "guide.xml"));
        FileOutputStream output = guide.startWrite();
        try (InputStream input = new FileInputStream(temp)) {
            // The download is copied in 64 KiB chunks into the AtomicFile's new file, which
            // replaces guide.xml only when finishWrite runs.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            guide.finishWrite(output);
        } catch (Exception e) {
            // failWrite discards the partial copy and keeps the previous guide.xml, and the
            // exception is then thrown on to the caller.
            guide.failWrite(output);
            throw e;
        }
        // The metadata is written only after the guide copy has finished without error.
        writeJson(new File(directory, "guide.json"), writer -> {
            writer.name("address").value(epgAddress == null ? "" : epgAddress);
            writer.name("savedAt").value(savedAt);
        });
    }

    /** The stored guide's time for this fingerprint and address, else 0; never throws. */
    public long getEpgSavedAt(SourceConfig source, String epgAddress) {
        try {
            File directory = sourceDirectory(source);
            File meta = new File(directory, "guide.json");
            // Both the metadata and the guide file must exist; if either is missing, the result is
            // 0.
            if (!meta.isFile() || !new File(directory, "guide.xml").isFile()) return 0L;
            String address = "";
            long savedAt = 0L;
            try (JsonReader reader = new JsonReader(new InputStreamReader(
                    new AtomicFile(meta).openRead(), StandardCharsets.UTF_8))) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("address".equals(name)) address = reader.nextString();
                    else if ("savedAt".equals(name)) savedAt = reader.nextLong();
                    else reader.skipValue();
                }
                reader.endObject();
            }
            // The stored address must equal the requested one exactly, and a negative time is
            // clamped to 0. A guide saved for another address therefore reads as 0, which callers
            // treat as having no guide.
            return address.equals(epgAddress) ? Math.max(0L, savedAt) : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /** Parses the stored XMLTV into target; true when channels got programmes. Never throws. */
    public boolean applyEpg(SourceConfig source, String epgAddress, Catalog target) {
        try {
            // The getEpgSavedAt check means a missing guide, or one saved for another address,
            // returns false without parsing anything.
            if (getEpgSavedAt(source, epgAddress) <= 0L) return false;
            try (InputStream input = new AtomicFile(new File(sourceDirectory(source), "guide.xml")).openRead()) {
                new XmlTvParser().parse(input, target.getLive(), target);
            }
            // When no channel ended up with programmes, the catalogue's guide-loaded flag and
            // message are left as they were.
            if (EpgBulkPreloader.countAvailable(target) <= 0) return false;
            target.setEpgLoaded(true);
            target.setEpgMessage("");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only the guide and its metadata are removed; catalog.json in the same directory stays.
     * AtomicFile.delete also removes the file's backup.
     */
    public void discardEpgForSource(SourceConfig source) {
        File directory = sourceDirectory(source);
        new AtomicFile(new File(directory, "guide.xml")).delete();
        new AtomicFile(new File(directory, "guide.json")).delete();
    }

    /** Removes every fingerprint of the source and its per-channel guides. */
    public void deleteForSource(String sourceId) {
        // Directory names are this digest, a "-", then the fingerprint. Matching the prefix
        // therefore finds every configuration that has been cached for this source id.
        String prefix = digest(String.valueOf(sourceId));
        File[] directories = new File(context.getFilesDir(), "catalog-cache-v1").listFiles();
        if (directories != null) {
            for (File directory : directories) {
                String name = directory.getName();
                if (!name.equals(prefix) && !name.startsWith(prefix + "-")) continue;
                File[] files = directory.listFiles();
                if (files != null) {
                    // Only plain files one level deep are deleted; File.delete on the directory
                    // succeeds only once it is empty.
                    for (File file : files) file.delete();
                }
                directory.delete();
            }
        }
        // Per-channel guides live in a separate cache, which is cleared here as well.
        EpgGuideDiskCache.deleteForSource(context, sourceId);
    }

    /** Writes one JSON object atomically; a failed write leaves the previous file. */
    private static void writeJson(File target, JsonContent content) throws Exception {
        // startWrite opens a new file beside the target; the target is replaced only when
        // finishWrite runs.
        AtomicFile file = new AtomicFile(target);
        FileOutputStream output = file.startWrite();
        try {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
            writer.beginObject();
            content.write(writer);
            writer.endObject();
            // The flush pushes the writer's buffered characters into the stream before finishWrite
            // closes it and renames the file; without it, the saved JSON could be cut short.
            writer.flush();
            file.finishWrite(output);
        } catch (Exception e) {
            file.failWrite(output);
            throw e;
        }
    }

    /**
     * Lets the write lambdas throw checked exceptions from JsonWriter, which a standard functional
     * interface would not allow.
     */
    private interface JsonContent {
        void write(JsonWriter writer) throws Exception;
    }

    /**
     * Keyed by directory name, so each fingerprint tracks its own newest generation. An equal
     * generation is accepted, so one generation can write both the catalogue and the guide. With a
     * stored newest of 5, a call with 4 returns false, a call with 5 returns true, and a call with
     * 6 stores 6.
     */
    private static boolean claimGeneration(File directory, int generation) {
        synchronized (writtenGenerations) {
            Integer newest = writtenGenerations.get(directory.getName());
            if (newest != null && generation < newest) return false;
            writtenGenerations.put(directory.getName(), generation);
            return true;
        }
    }

    private File sourceDirectory(SourceConfig source) {
        // The name is the digest of the id, a "-", and the configuration fingerprint;
        // deleteForSource depends on this shape.
        File directory = new File(new File(context.getFilesDir(), "catalog-cache-v1"),
                digest(String.valueOf(source.getId())) + "-" + configurationFingerprint(source));
        // The result of mkdirs is ignored; if the directory cannot be created, the later file
        // operations fail instead.
        directory.mkdirs();
        return directory;
    }

    private static String digest(String value) {
        // A name-based UUID of the UTF-8 bytes, so the same input always gives the same
        // 36-character string.
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static void writeEntries(JsonWriter writer, List<MediaEntry> entries) throws Exception {
        for (MediaEntry entry : entries) {
            writer.beginObject();
            writer.name("sourceId").value(entry.getSourceId());
            writer.name("id").value(entry.getId());
            // A null kind is written as "", which readEntry turns back into null.
            writer.name("kind").value(entry.getKind() == null ? "" : entry.getKind().name());
            writer.name("name").value(entry.getName());
            writer.name("categoryId").value(entry.getCategoryId());
            writer.name("categoryName").value(entry.getCategoryName());
            writer.name("artworkUrl").value(entry.getArtworkUrl());
            writer.name("tvgId").value(entry.getTvgId());
            writer.name("providerOrder").value(entry.getProviderOrder());
            writer.name("streamId").value(entry.getStreamId());
            writer.name("extension").value(entry.getExtension());
            writer.name("directUrl").value(entry.getDirectUrl());
            // Request headers are written as a nested object and read back into a LinkedHashMap,
            // which keeps their order.
            writer.name("requestHeaders").beginObject();
            for (Map.Entry<String, String> header : entry.getRequestHeaders().entrySet()) {
                writer.name(header.getKey()).value(header.getValue());
            }
            writer.endObject();
            writer.name("description").value(entry.getDescription());
            writer.name("backdropUrl").value(entry.getBackdropUrl());
            writer.name("genre").value(entry.getGenre());
            writer.name("rating").value(entry.getRating());
            writer.name("releaseDate").value(entry.getReleaseDate());
            writer.name("duration").value(entry.getDuration());
            writer.name("seasonNumber").value(entry.getSeasonNumber());
            writer.name("episodeNumber").value(entry.getEpisodeNumber());
            writer.name("catchupAvailable").value(entry.isCatchupAvailable());
            writer.name("catchupDays").value(entry.getCatchupDays());
            writer.name("catchupSource").value(entry.getCatchupSource());
            writer.endObject();
        }
    }

    /**
     * String and number values are collected as text, using nextString, which JsonReader also
     * allows for numbers. A JSON null, written when a getter returned null, is skipped, so the
     * field comes back as null.
     */
    private static MediaEntry readEntry(JsonReader reader) throws Exception {
        Map<String, String> text = new HashMap<>();
        Map<String, String> headers = new LinkedHashMap<>();
        boolean catchupAvailable = false;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("requestHeaders".equals(name)) {
                reader.beginObject();
                while (reader.hasNext()) headers.put(reader.nextName(), reader.nextString());
                reader.endObject();
            } else if ("catchupAvailable".equals(name)) {
                catchupAvailable = reader.nextBoolean();
            } else if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                text.put(name, reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // An empty or missing kind gives null. A name that Kind does not define throws from
        // valueOf, and readCatalog turns that into a miss.
        String kind = text.get("kind");
        return new MediaEntry(text.get("sourceId"), text.get("id"),
                kind == null || kind.isEmpty() ? null : MediaEntry.Kind.valueOf(kind),
                text.get("name"), text.get("categoryId"), text.get("categoryName"),
                text.get("artworkUrl"), text.get("tvgId"), number(text, "providerOrder"),
                text.get("streamId"), text.get("extension"), text.get("directUrl"), headers,
                text.get("description"), text.get("backdropUrl"), text.get("genre"),
                text.get("rating"), text.get("releaseDate"), text.get("duration"),
                number(text, "seasonNumber"), number(text, "episodeNumber"), catchupAvailable,
                number(text, "catchupDays"), text.get("catchupSource"));
    }

    private static int number(Map<String, String> text, String name) {
        String value = text.get(name);
        // A missing key gives 0, and "3" gives 3. Text that is not an integer throws
        // NumberFormatException, which readCatalog turns into a miss.
        return value == null ? 0 : Integer.parseInt(value);
    }

    /** A catalogue read back from disk, without a guide. */
    public static final class Snapshot {
        private final Catalog catalog;
        private final String epgAddress;
        private final long savedAtMillis;
        /**
         * True when the file was written in an older format; the catalogue it holds is still
         * returned.
         */
        private final boolean requiresCatalogUpgrade;

        Snapshot(Catalog catalog, String epgAddress, long savedAtMillis, boolean requiresCatalogUpgrade) {
            this.catalog = catalog;
            this.epgAddress = epgAddress;
            this.savedAtMillis = savedAtMillis;
            this.requiresCatalogUpgrade = requiresCatalogUpgrade;
        }

        public Catalog getCatalog() { return catalog; }
        public String getEpgAddress() { return epgAddress; }
        public long getSavedAtMillis() { return savedAtMillis; }
        public boolean requiresCatalogUpgrade() { return requiresCatalogUpgrade; }
    }
}
