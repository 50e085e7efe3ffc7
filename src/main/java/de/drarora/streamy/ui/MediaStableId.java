package de.drarora.streamy.ui;

import de.drarora.streamy.model.MediaEntry;

/**
 * Deterministic stable ID for RecyclerView: 64-bit FNV-1a over the source id and the
 * entry id, separated by a zero byte.
 */
final class MediaStableId {
    private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    private MediaStableId() {
    }

    static long from(MediaEntry entry) {
        long hash = FNV_OFFSET_BASIS;
        // A null entry hashes as two empty strings, so every null entry gets the same id.
        hash = append(hash, entry == null ? "" : entry.getSourceId());
        // Zero separator byte between the two fields.
        hash = appendByte(hash, 0);
        hash = append(hash, entry == null ? "" : entry.getId());
        return hash;
    }

    private static long append(long hash, String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each UTF-16 char is fed as two bytes, low byte first.
            hash = appendByte(hash, c & 0xff);
            hash = appendByte(hash, (c >>> 8) & 0xff);
        }
        return hash;
    }

    private static long appendByte(long hash, int value) {
        // Long multiplication wraps, which gives FNV's arithmetic mod 2^64.
        return (hash ^ (value & 0xffL)) * FNV_PRIME;
    }
}
