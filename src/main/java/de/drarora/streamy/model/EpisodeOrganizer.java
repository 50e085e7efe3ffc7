/*
 * Turns a flat list of episodes into seasons. Each episode's season and episode numbers come from
 * its provider fields when non-negative, and otherwise from patterns in its title. Episodes are
 * grouped by season, and seasons are sorted ascending with the unknown season last. Within each
 * season, episodes are sorted by episode number, then provider order, name and id. Results are
 * unmodifiable and built from new lists, so the caller's list stays unchanged.
 */
package de.drarora.streamy.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Groups series episodes into seasons and orders them. */
public final class EpisodeOrganizer {
    /** Unknown season/episode values remain usable but sort after known numbers. */
    public static final int UNKNOWN_NUMBER = -1;

    /**
     * Matches forms such as S01E02 or s1 - e2 in any case. Leading zeros are absorbed and at most
     * nine digits are captured, which always fits in an int.
     */
    private static final Pattern SEASON_EPISODE_PREFIX =
            Pattern.compile("(?i)\\bS\\s*0*(\\d{1,9})\\s*[-_. ]*E\\s*0*(\\d{1,9})\\b");
    /**
     * Matches forms such as 1x05 or 2×3; it is consulted only when the S/E form is absent.
     */
    private static final Pattern CROSS_PREFIX =
            Pattern.compile("(?i)\\b0*(\\d{1,9})\\s*[x×]\\s*0*(\\d{1,9})\\b");
    /**
     * German and English season words. They are searched only when neither combined form matches,
     * and independently of the episode word.
     */
    private static final Pattern SEASON_WORD =
            Pattern.compile("(?i)\\b(?:Staffel|Season)\\s*0*(\\d{1,9})\\b");
    private static final Pattern EPISODE_WORD =
            Pattern.compile("(?i)\\b(?:Folge|Episode)\\s*0*(\\d{1,9})\\b");

    private EpisodeOrganizer() {}

    /** Immutable season view returned by {@link #organize(List)}. */
    public static final class Season {
        private final int number;
        private final List<MediaEntry> episodes;

        /**
         * The episode list is copied, so later changes to the passed list do not reach the season.
         */
        private Season(int number, List<MediaEntry> episodes) {
            this.number = number;
            this.episodes = Collections.unmodifiableList(
                    new ArrayList<MediaEntry>(episodes));
        }

        public boolean hasNumber() { return number >= 0; }
        public int getNumber() { return number; }
        public List<MediaEntry> getEpisodes() { return episodes; }
    }

    /**
     * Organizes flat provider results into seasons and sorted episodes.
     *
     * <p>The input collection is never mutated. Explicit provider metadata always wins;
     * title parsing is only a bounded fallback. Items without any resolvable season are
     * placed in {@link Season#hasNumber() an unnumbered season} after numbered seasons.</p>
     */
    public static List<Season> organize(List<MediaEntry> episodes) {
        if (episodes == null || episodes.isEmpty()) return Collections.emptyList();

        Map<Integer, List<MediaEntry>> bySeason = new LinkedHashMap<Integer, List<MediaEntry>>();
        for (MediaEntry episode : episodes) {
            if (episode == null) continue;
            // Episodes without a resolvable season share the key UNKNOWN_NUMBER and so form one
            // unnumbered group.
            int seasonNumber = effectiveSeasonNumber(episode);
            List<MediaEntry> group = bySeason.get(seasonNumber);
            if (group == null) {
                group = new ArrayList<MediaEntry>();
                bySeason.put(seasonNumber, group);
            }
            group.add(episode);
        }

        List<Integer> seasonNumbers = new ArrayList<Integer>(bySeason.keySet());
        // Unknown seasons sort after all numbered ones; keys 3, -1, 1 come out as 1, 3, -1.
        Collections.sort(seasonNumbers, new Comparator<Integer>() {
            @Override public int compare(Integer left, Integer right) {
                return compareKnownNumbers(left, right);
            }
        });

        List<Season> result = new ArrayList<Season>(seasonNumbers.size());
        for (Integer seasonNumber : seasonNumbers) {
            List<MediaEntry> seasonEpisodes = bySeason.get(seasonNumber);
            // Sorting in place is fine here because the group list was built by this call.
            Collections.sort(seasonEpisodes, EPISODE_COMPARATOR);
            result.add(new Season(seasonNumber, seasonEpisodes));
        }
        return Collections.unmodifiableList(result);
    }

    static int effectiveSeasonNumber(MediaEntry episode) {
        // Provider metadata wins when non-negative, and the title fills only the missing field, so
        // a provider season can pair with a title-derived episode.
        if (episode.getSeasonNumber() >= 0) return episode.getSeasonNumber();
        return numbersFromTitle(episode.getName())[0];
    }

    static int effectiveEpisodeNumber(MediaEntry episode) {
        if (episode.getEpisodeNumber() >= 0) return episode.getEpisodeNumber();
        return numbersFromTitle(episode.getName())[1];
    }

    /**
     * Patterns are tried in order, and the first match of the first matching pattern is used; a
     * title containing S02E05 gives {2, 5}.
     */
    private static int[] numbersFromTitle(String title) {
        String value = title == null ? "" : title;
        Matcher seasonEpisode = SEASON_EPISODE_PREFIX.matcher(value);
        if (seasonEpisode.find()) {
            return new int[]{parseNumber(seasonEpisode.group(1)),
                    parseNumber(seasonEpisode.group(2))};
        }

        Matcher cross = CROSS_PREFIX.matcher(value);
        if (cross.find()) {
            return new int[]{parseNumber(cross.group(1)), parseNumber(cross.group(2))};
        }

        int season = UNKNOWN_NUMBER;
        Matcher seasonWord = SEASON_WORD.matcher(value);
        if (seasonWord.find()) season = parseNumber(seasonWord.group(1));

        // A title with only Folge 7 gives season UNKNOWN_NUMBER and episode 7.
        int episode = UNKNOWN_NUMBER;
        Matcher episodeWord = EPISODE_WORD.matcher(value);
        if (episodeWord.find()) episode = parseNumber(episodeWord.group(1));
        return new int[]{season, episode};
    }

    /**
     * Returns UNKNOWN_NUMBER for negative or unparseable text, so callers only see values of -1 or
     * more.
     */
    private static int parseNumber(String value) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= 0 ? parsed : UNKNOWN_NUMBER;
        } catch (NumberFormatException ignored) {
            return UNKNOWN_NUMBER;
        }
    }

    /**
     * Orders known numbers ascending and ahead of any negative number. Two unknowns compare equal,
     * which leaves the tie to the caller.
     */
    private static int compareKnownNumbers(int left, int right) {
        if (left >= 0 && right >= 0) return Integer.compare(left, right);
        if (left >= 0) return -1;
        if (right >= 0) return 1;
        return 0;
    }

    /**
     * Ties in episode number fall to provider order, then to the case-insensitive name, then to
     * the id. Names and ids must be non-null. Each comparison may rerun the title patterns for
     * entries lacking provider numbers.
     */
    private static final Comparator<MediaEntry> EPISODE_COMPARATOR =
            new Comparator<MediaEntry>() {
                @Override public int compare(MediaEntry left, MediaEntry right) {
                    int result = compareKnownNumbers(effectiveEpisodeNumber(left),
                            effectiveEpisodeNumber(right));
                    if (result != 0) return result;
                    result = Integer.compare(left.getProviderOrder(), right.getProviderOrder());
                    if (result != 0) return result;
                    result = String.CASE_INSENSITIVE_ORDER.compare(left.getName(), right.getName());
                    if (result != 0) return result;
                    return left.getId().compareTo(right.getId());
                }
            };
}
