/*
 * Turns a stored live-buffer profile name and device flags into one immutable set of player buffer
 * settings: four durations in milliseconds, a byte target and a flag saying whether time limits
 * win over size limits. Only create builds instances. Without tvMode it takes a row from the phone
 * table, sets no byte target and favours time. With tvMode it cleans up the memory budget, picks a
 * normal or tight row from the television table and sets a byte target from the same budget. A
 * null or unknown profile behaves like the standard profile.
 */
package de.drarora.streamy.settings;

import androidx.annotation.Nullable;

/** Derives live player buffering from the selected profile, the device class and a memory budget. */
public final class LiveBufferPolicy {
    /**
     * Marker for "no byte limit"; phone policies carry it, while television policies always carry
     * a positive byte count.
     */
    public static final int NO_TARGET_BUFFER_BYTES = -1;

    /**
     * Turns the MiB result of targetBufferMebibytes into bytes; the largest case, 48 MiB, is
     * 50331648, well inside int range.
     */
    private static final int MEBIBYTE = 1024 * 1024;

    /**
     * Each duration array fills these four fields by index: 0 minimum, 1 maximum, 2 buffer before
     * first playback, 3 buffer before playback after a rebuffer.
     */
    private final int minBufferMs;
    private final int maxBufferMs;
    private final int bufferForPlaybackMs;
    private final int bufferForPlaybackAfterRebufferMs;
    private final int targetBufferBytes;
    private final boolean prioritizeTimeOverSizeThresholds;

    private LiveBufferPolicy(int minBufferMs,
                             int maxBufferMs,
                             int bufferForPlaybackMs,
                             int bufferForPlaybackAfterRebufferMs,
                             int targetBufferBytes,
                             boolean prioritizeTimeOverSizeThresholds) {
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
        this.targetBufferBytes = targetBufferBytes;
        this.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
    }

    /**
     * Creates the live-stream buffer policy.
     *
     * @param profile stored live-buffer profile
     * @param tvMode whether television sizing with a byte target applies
     * @param classHeap whether the tighter television budget is forced
     * @param panelBudgetMiB memory budget in MiB; non-positive values fall back to 256
     */
    public static LiveBufferPolicy create(@Nullable String profile,
                                          boolean tvMode,
                                          boolean classHeap,
                                          int panelBudgetMiB) {
        // On the phone path the budget and classHeap are never read, so any panelBudgetMiB value
        // gives the same result.
        if (!tvMode) {
            int[] durations = phoneDurations(profile);
            return new LiveBufferPolicy(durations[0], durations[1], durations[2], durations[3],
                    NO_TARGET_BUFFER_BYTES, true);
        }

        int safePanelBudgetMiB = panelBudgetMiB > 0 ? panelBudgetMiB : 256;
        // The tight row is chosen at 192 MiB or below, but the byte target uses its own limits.
        // For example, a budget of 200 gives the normal television durations and still a 24 MiB
        // target.
        boolean tightTelevision = classHeap || safePanelBudgetMiB <= 192;
        int[] durations = televisionDurations(profile, tightTelevision);
        // Example: create(null, true, false, 0) uses a budget of 256, not tight, so standard
        // durations {8000, 24000, 1500, 4000} and a 24 MiB target of 25165824 bytes.
        int targetMiB = targetBufferMebibytes(safePanelBudgetMiB, classHeap);
        return new LiveBufferPolicy(durations[0], durations[1], durations[2], durations[3],
                targetMiB * MEBIBYTE, false);
    }

    /**
     * Rows grow from small to very large. In every row the minimum is below the maximum, and the
     * playback-start value is below the after-rebuffer value.
     */
    private static int[] phoneDurations(@Nullable String profile) {
        switch (normalizedProfile(profile)) {
            case StreamyPreferences.LIVE_BUFFER_SMALL:
                return new int[] {1500, 6000, 350, 700};
            case StreamyPreferences.LIVE_BUFFER_LARGE:
                return new int[] {8000, 30000, 1200, 4000};
            case StreamyPreferences.LIVE_BUFFER_VERY_LARGE:
                return new int[] {15000, 60000, 2000, 6000};
            case StreamyPreferences.LIVE_BUFFER_STANDARD:
            default:
                return new int[] {2500, 10000, 500, 1000};
        }
    }

    /**
     * Each profile has two rows. For the small, large and very large profiles, each value in the
     * tight row is no larger than the matching value in the normal row, and some are smaller.
     */
    private static int[] televisionDurations(@Nullable String profile, boolean tightTelevision) {
        switch (normalizedProfile(profile)) {
            case StreamyPreferences.LIVE_BUFFER_SMALL:
                return tightTelevision
                        ? new int[] {3000, 10000, 750, 1500}
                        : new int[] {4000, 12000, 800, 2000};
            case StreamyPreferences.LIVE_BUFFER_LARGE:
                return tightTelevision
                        ? new int[] {10000, 28000, 2000, 4000}
                        : new int[] {15000, 40000, 2500, 6000};
            case StreamyPreferences.LIVE_BUFFER_VERY_LARGE:
                return tightTelevision
                        ? new int[] {15000, 40000, 2500, 5000}
                        : new int[] {24000, 60000, 3500, 8000};
            case StreamyPreferences.LIVE_BUFFER_STANDARD:
            default:
                return tightTelevision
                        ? new int[] {6000, 18000, 1250, 3000}
                        : new int[] {8000, 24000, 1500, 4000};
        }
    }

    /**
     * The equals calls run on the constants, so null is handled. It maps to standard, like any
     * unknown name, so the switch statements never get a null string, which would throw
     * NullPointerException.
     */
    private static String normalizedProfile(@Nullable String selectedProfile) {
        return StreamyPreferences.LIVE_BUFFER_STANDARD.equals(selectedProfile)
                || StreamyPreferences.LIVE_BUFFER_SMALL.equals(selectedProfile)
                || StreamyPreferences.LIVE_BUFFER_LARGE.equals(selectedProfile)
                || StreamyPreferences.LIVE_BUFFER_VERY_LARGE.equals(selectedProfile)
                ? selectedProfile
                : StreamyPreferences.LIVE_BUFFER_STANDARD;
    }

    public int getMinBufferMs() {
        return minBufferMs;
    }

    public int getMaxBufferMs() {
        return maxBufferMs;
    }

    public int getBufferForPlaybackMs() {
        return bufferForPlaybackMs;
    }

    public int getBufferForPlaybackAfterRebufferMs() {
        return bufferForPlaybackAfterRebufferMs;
    }

    public int getTargetBufferBytes() {
        return targetBufferBytes;
    }

    public boolean shouldPrioritizeTimeOverSizeThresholds() {
        return prioritizeTimeOverSizeThresholds;
    }

    /**
     * The checks run top to bottom, so order matters. Examples: 100 gives 16. 300 with classHeap
     * gives 24, and without it 32. 500 gives 48. A budget of 128 or less gives 16 even when
     * classHeap is set.
     */
    private static int targetBufferMebibytes(int panelBudgetMiB, boolean classHeap) {
        if (panelBudgetMiB <= 128) {
            return 16;
        }
        if (classHeap || panelBudgetMiB <= 256) {
            return 24;
        }
        if (panelBudgetMiB <= 384) {
            return 32;
        }
        return 48;
    }

}
