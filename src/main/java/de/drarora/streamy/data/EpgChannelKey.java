/*
 * Turns a channel name into a compact lowercase key of letters and digits, with country prefixes,
 * quality tags and accents removed, so that differently labelled names for the same channel
 * compare equal.
 */
package de.drarora.streamy.data;

import java.text.Normalizer;
import java.util.Locale;

/** Small, deterministic key for name-based channel matches. */
public final class EpgChannelKey {
    private EpgChannelKey() {
    }

    /**
     * Example: "[DE] Das Erste HD" becomes "[de] das erste hd", the leading "[de] " tag is
     * stripped, "hd" is removed as a whole word, and the remaining spaces go, giving "daserste". A
     * null value gives "".
     */
    public static String normalize(String value) {
        if (value == null) return "";
        String normalized = Normalizer.normalize(value.toLowerCase(Locale.ROOT).trim(), Normalizer.Form.NFD);
        normalized = normalized.replaceAll("\\p{M}+", "");
        normalized = normalized.replaceAll("^(?:\\[[^\\]]+\\]|[a-z]{2,4}\\s*[:|\\-])+\\s*", "");
        normalized = normalized.replaceAll("\\b(?:full\\s*(?:hd|high\\s*definition)|ultra\\s*(?:hd|high\\s*definition)|high\\s*definition|(?:720|1080|2160)[pi]|(?:50|60)\\s*fps)\\b", "");
        normalized = normalized.replaceAll("\\b(?:hd|fhd|uhd|sd|4k|hevc|h264|h265|backup|vip|de|deu|ger|germany|at|aut|ch|che)\\b", "");
        normalized = normalized.replaceAll("[^\\p{L}\\p{N}]+", "");
        return normalized.trim();
    }
}
