/*
 * Stores typed app settings in one private SharedPreferences file: player overlay options, player
 * and resize modes, the live-buffer profile, accent colours, list headers, grid columns, update
 * tracking and refresh intervals. Each setter normalizes its input before writing, and most
 * getters normalize again after reading, so a stored value outside the allowed set reads as its
 * default. Reads go through the safe* helpers, which delete a value stored with the wrong type and
 * return the fallback. Writes use apply, so the in-memory value changes at once and the disk write
 * follows later. The live-buffer profile is passed to LiveBufferPolicy to get phone durations.
 */
package de.drarora.streamy.settings;

import android.content.Context;
import android.content.SharedPreferences;

/** Local app settings backed by SharedPreferences. */
public final class StreamyPreferences {
    /**
     * Renaming this file makes every setting start over at its default, because reads would hit a
     * new, empty file.
     */
    private static final String FILE_NAME = "streamy_settings_v1";

    /**
     * These strings are the names saved on disk; renaming one leaves its old value unread and the
     * setting reads as its default.
     */
    private static final String KEY_PLAYER_CLOCK_ENABLED = "player_clock_enabled";
    private static final String KEY_PLAYER_CHANNEL_TITLE_ENABLED = "player_channel_title_enabled";
    private static final String KEY_PLAYER_EPG_ENABLED = "player_epg_enabled";
    private static final String KEY_PLAYER_CONTROLLER_TIMEOUT_MS = "player_controller_timeout_ms";
    private static final String KEY_PLAYER_MODE = "player_mode";
    private static final String KEY_LIVE_BUFFER_PROFILE = "live_buffer_profile";
    private static final String KEY_RELEASE_NOTES_AFTER_UPDATE = "release_notes_after_update";
    private static final String KEY_AUTOMATIC_UPDATE_CHECKS = "automatic_update_checks";
    private static final String KEY_LAST_UPDATE_CHECK_MILLIS = "last_update_check_millis";
    private static final String KEY_LAST_SEEN_VERSION_CODE = "last_seen_version_code";
    private static final String KEY_ACCENT_COLOR = "accent_color";
    private static final String KEY_LIST_HEADER_MODE = "list_header_mode";
    private static final String KEY_CATALOG_REFRESH_INTERVAL_MILLIS = "catalog_refresh_interval_millis";
    private static final String KEY_EPG_REFRESH_INTERVAL_MILLIS = "epg_refresh_interval_millis";
    private static final String KEY_MOVIE_GRID_COLUMNS = "movie_grid_columns";
    private static final String KEY_SERIES_GRID_COLUMNS = "series_grid_columns";
    private static final String KEY_PLAYER_OVERLAY_OPACITY_PERCENT = "player_overlay_opacity_percent";
    private static final String KEY_PLAYER_RESIZE_MODE = "player_resize_mode";

    public static final String PLAYER_RESIZE_AUTO = "auto";
    public static final String PLAYER_RESIZE_FIT = "fit";
    public static final String PLAYER_RESIZE_ZOOM = "zoom";
    public static final String PLAYER_RESIZE_STRETCH = "stretch";

    public static final String ACCENT_PURPLE = "purple";
    public static final String ACCENT_BLUE = "blue";
    public static final String ACCENT_GREEN = "green";
    public static final String ACCENT_ORANGE = "orange";
    public static final String ACCENT_TURQUOISE = "turquoise";
    public static final String ACCENT_PINK = "pink";
    public static final String LIST_HEADER_MODE_AUTO_COLLAPSE = "auto_collapse";
    public static final String LIST_HEADER_MODE_ALWAYS_VISIBLE = "always_visible";

    /**
     * All intervals are in milliseconds; for example, MINUTES_15 is 900000 and HOURS_24 is
     * 86400000.
     */
    public static final long MINUTES_15 = 15L * 60L * 1000L;
    public static final long MINUTES_30 = 30L * 60L * 1000L;
    public static final long HOUR_1 = 60L * 60L * 1000L;
    public static final long HOURS_3 = 3L * HOUR_1;
    public static final long HOURS_6 = 6L * HOUR_1;
    public static final long HOURS_12 = 12L * HOUR_1;
    public static final long HOURS_24 = 24L * HOUR_1;

    /**
     * These two are markers, not lengths of time. A value keeps its meaning only if it appears in
     * the option array used. The catalog list contains both, but the EPG list does not contain
     * REFRESH_EVERY_APP_START, so an EPG value of 0 normalizes to HOUR_1.
     */
    public static final long REFRESH_MANUAL_ONLY = -1L;
    public static final long REFRESH_EVERY_APP_START = 0L;
    public static final long DEFAULT_CATALOG_REFRESH_INTERVAL_MILLIS = HOURS_24;
    public static final long DEFAULT_EPG_REFRESH_INTERVAL_MILLIS = HOUR_1;
    public static final int DEFAULT_PLAYER_OVERLAY_OPACITY_PERCENT = 100;
    public static final int DEFAULT_CONTROLLER_TIMEOUT_MS = 3500;

    /**
     * Only these exact values are accepted; normalizedTimeout turns any other value into the
     * default.
     */
    public static final int[] CONTROLLER_TIMEOUT_OPTIONS_MS = {3500, 5000, 8000, 15000};
    public static final long[] CATALOG_REFRESH_INTERVAL_OPTIONS_MILLIS = {
            REFRESH_MANUAL_ONLY,
            HOUR_1,
            HOURS_6,
            HOURS_12,
            HOURS_24,
            REFRESH_EVERY_APP_START
    };
    public static final long[] EPG_REFRESH_INTERVAL_OPTIONS_MILLIS = {
            REFRESH_MANUAL_ONLY,
            MINUTES_15,
            MINUTES_30,
            HOUR_1,
            HOURS_3,
            HOURS_6,
            HOURS_12,
            HOURS_24
    };

    public static final String PLAYER_MODE_STREAMY = "streamy";
    public static final String PLAYER_MODE_COMPATIBILITY = "compatibility";
    /**
     * An older stored value that getPlayerMode and setPlayerMode both turn into
     * PLAYER_MODE_COMPATIBILITY.
     */
    private static final String LEGACY_PLAYER_MODE_EXTERNAL = "external";

    public static final String LIVE_BUFFER_STANDARD = "standard";
    public static final String LIVE_BUFFER_SMALL = "small";
    public static final String LIVE_BUFFER_LARGE = "large";
    public static final String LIVE_BUFFER_VERY_LARGE = "very_large";

    private final SharedPreferences preferences;

    public StreamyPreferences(Context context) {
        // Uses the application context, so an instance does not keep a reference to the Activity
        // or other context passed in.
        preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean isPlayerClockEnabled() {
        return safeBoolean(KEY_PLAYER_CLOCK_ENABLED, true);
    }

    public void setPlayerClockEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_PLAYER_CLOCK_ENABLED, enabled).apply();
    }

    public boolean isPlayerChannelTitleEnabled() {
        return safeBoolean(KEY_PLAYER_CHANNEL_TITLE_ENABLED, true);
    }

    public void setPlayerChannelTitleEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_PLAYER_CHANNEL_TITLE_ENABLED, enabled).apply();
    }

    public boolean isPlayerEpgEnabled() {
        return safeBoolean(KEY_PLAYER_EPG_ENABLED, true);
    }

    public void setPlayerEpgEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_PLAYER_EPG_ENABLED, enabled).apply();
    }

    public int getPlayerControllerTimeoutMs() {
        // normalizedTimeout falls back to the default, so 4000 reads and stores as 3500.
        return normalizedTimeout(safeInt(KEY_PLAYER_CONTROLLER_TIMEOUT_MS, DEFAULT_CONTROLLER_TIMEOUT_MS));
    }

    public void setPlayerControllerTimeoutMs(int timeoutMs) {
        // The normalized value is what gets stored, so a value not in the list is saved as 3500.
        preferences.edit().putInt(KEY_PLAYER_CONTROLLER_TIMEOUT_MS, normalizedTimeout(timeoutMs)).apply();
    }

    public String getPlayerMode() {
        return normalizedPlayerMode(safeString(KEY_PLAYER_MODE, PLAYER_MODE_STREAMY));
    }

    public void setPlayerMode(String mode) {
        preferences.edit().putString(KEY_PLAYER_MODE, normalizedPlayerMode(mode)).apply();
    }

    public String getLiveBufferProfile() {
        // A missing, null or unknown stored profile reads as LIVE_BUFFER_STANDARD.
        return normalizedLiveBufferProfile(safeString(KEY_LIVE_BUFFER_PROFILE, LIVE_BUFFER_STANDARD));
    }

    public void setLiveBufferProfile(String profile) {
        preferences.edit().putString(KEY_LIVE_BUFFER_PROFILE, normalizedLiveBufferProfile(profile)).apply();
    }

    public int[] getLiveBufferDurationsMs() {
        // Always takes the phone path (tvMode false), where the budget of 256 is not used.
        // Example: the "large" profile returns {8000, 30000, 1200, 4000}, in the order minimum,
        // maximum, playback start, after rebuffer.
        LiveBufferPolicy policy = LiveBufferPolicy.create(getLiveBufferProfile(), false, false, 256);
        return new int[] {
                policy.getMinBufferMs(),
                policy.getMaxBufferMs(),
                policy.getBufferForPlaybackMs(),
                policy.getBufferForPlaybackAfterRebufferMs()
        };
    }

    public boolean isReleaseNotesAfterUpdateEnabled() {
        return safeBoolean(KEY_RELEASE_NOTES_AFTER_UPDATE, true);
    }

    public void setReleaseNotesAfterUpdateEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_RELEASE_NOTES_AFTER_UPDATE, enabled).apply();
    }

    public boolean isAutomaticUpdateChecksEnabled() {
        return safeBoolean(KEY_AUTOMATIC_UPDATE_CHECKS, true);
    }

    public void setAutomaticUpdateChecksEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_AUTOMATIC_UPDATE_CHECKS, enabled).apply();
    }

    /** Returns the persisted time of the latest update check, never negative. */
    public long getLastUpdateCheckMillis() {
        // Clamping on read as well as on write also fixes a negative value that was already
        // stored.
        return Math.max(0L, safeLong(KEY_LAST_UPDATE_CHECK_MILLIS, 0L));
    }

    /** Stores the time of the latest update check; negative values are clamped to zero. */
    public void setLastUpdateCheckMillis(long millis) {
        preferences.edit().putLong(KEY_LAST_UPDATE_CHECK_MILLIS, Math.max(0L, millis)).apply();
    }

    /** Defaults to zero when no version code has been stored yet. */
    public int getLastSeenVersionCode() {
        return safeInt(KEY_LAST_SEEN_VERSION_CODE, 0);
    }

    public void setLastSeenVersionCode(int versionCode) {
        // Negative version codes are saved as 0, which matches the default for a missing value.
        preferences.edit().putInt(KEY_LAST_SEEN_VERSION_CODE, Math.max(0, versionCode)).apply();
    }

    public String getAccentColor() {
        return normalizedAccentColor(safeString(KEY_ACCENT_COLOR, ACCENT_PURPLE));
    }

    public void setAccentColor(String color) {
        preferences.edit().putString(KEY_ACCENT_COLOR, normalizedAccentColor(color)).apply();
    }

    public int getAccentColorArgb() {
        // Returns packed ARGB with full alpha. getAccentColor has already turned unknown names
        // into purple, so the default branch is purple.
        switch (getAccentColor()) {
            case ACCENT_BLUE:
                return 0xFF3F8CFF;
            case ACCENT_GREEN:
                return 0xFF35C879;
            case ACCENT_ORANGE:
                return 0xFFFF654E;
            case ACCENT_TURQUOISE:
                return 0xFF21BFB7;
            case ACCENT_PINK:
                return 0xFFE95BA7;
            case ACCENT_PURPLE:
            default:
                return 0xFF9B5CFF;
        }
    }

    public int getAccentColorLightArgb() {
        // The lighter partner of getAccentColorArgb, matched to the same accent name; unknown
        // names also end up as purple here.
        switch (getAccentColor()) {
            case ACCENT_BLUE:
                return 0xFF91C2FF;
            case ACCENT_GREEN:
                return 0xFF85E4AF;
            case ACCENT_ORANGE:
                return 0xFFFFA89B;
            case ACCENT_TURQUOISE:
                return 0xFF79E2DD;
            case ACCENT_PINK:
                return 0xFFF5A4CE;
            case ACCENT_PURPLE:
            default:
                return 0xFFC9AEFF;
        }
    }

    public boolean isListHeaderAutoCollapseEnabled() {
        // True for any stored value except "always_visible", because normalizedListHeaderMode
        // turns everything else into auto-collapse.
        return LIST_HEADER_MODE_AUTO_COLLAPSE.equals(getListHeaderMode());
    }

    public String getListHeaderMode() {
        return normalizedListHeaderMode(safeString(KEY_LIST_HEADER_MODE, LIST_HEADER_MODE_AUTO_COLLAPSE));
    }

    public void setListHeaderMode(String mode) {
        preferences.edit().putString(KEY_LIST_HEADER_MODE, normalizedListHeaderMode(mode)).apply();
    }

    public long getCatalogRefreshIntervalMillis() {
        // A stored value is checked against the catalog options, so an interval that is no longer
        // offered reads as the 24-hour default.
        return normalizedRefreshInterval(
                safeLong(KEY_CATALOG_REFRESH_INTERVAL_MILLIS, DEFAULT_CATALOG_REFRESH_INTERVAL_MILLIS),
                CATALOG_REFRESH_INTERVAL_OPTIONS_MILLIS,
                DEFAULT_CATALOG_REFRESH_INTERVAL_MILLIS);
    }

    public void setCatalogRefreshIntervalMillis(long millis) {
        // The normalized value is what gets stored. Example: 7200000 (two hours) is not an option
        // and is stored as HOURS_24.
        preferences.edit().putLong(
                KEY_CATALOG_REFRESH_INTERVAL_MILLIS,
                normalizedRefreshInterval(millis, CATALOG_REFRESH_INTERVAL_OPTIONS_MILLIS, DEFAULT_CATALOG_REFRESH_INTERVAL_MILLIS)
        ).apply();
    }

    public long getEpgRefreshIntervalMillis() {
        return normalizedRefreshInterval(
                safeLong(KEY_EPG_REFRESH_INTERVAL_MILLIS, DEFAULT_EPG_REFRESH_INTERVAL_MILLIS),
                EPG_REFRESH_INTERVAL_OPTIONS_MILLIS,
                DEFAULT_EPG_REFRESH_INTERVAL_MILLIS);
    }

    public void setEpgRefreshIntervalMillis(long millis) {
        // Same rule against the EPG list; for example, 0 is not an EPG option and is stored as
        // HOUR_1.
        preferences.edit().putLong(
                KEY_EPG_REFRESH_INTERVAL_MILLIS,
                normalizedRefreshInterval(millis, EPG_REFRESH_INTERVAL_OPTIONS_MILLIS, DEFAULT_EPG_REFRESH_INTERVAL_MILLIS)
        ).apply();
    }

    /**
     * Uses exact matching only; 5000 is kept, while 4999 or 6000 becomes 3500.
     */
    private static int normalizedTimeout(int timeoutMs) {
        for (int option : CONTROLLER_TIMEOUT_OPTIONS_MS) {
            if (option == timeoutMs) return option;
        }
        return DEFAULT_CONTROLLER_TIMEOUT_MS;
    }

    private static String normalizedAccentColor(String color) {
        // Null and unknown names fall through to purple; equals is called on the constants, so
        // null is handled.
        return ACCENT_BLUE.equals(color)
                || ACCENT_GREEN.equals(color)
                || ACCENT_ORANGE.equals(color)
                || ACCENT_TURQUOISE.equals(color)
                || ACCENT_PINK.equals(color)
                || ACCENT_PURPLE.equals(color)
                ? color
                : ACCENT_PURPLE;
    }

    private static String normalizedListHeaderMode(String mode) {
        // Any value other than "always_visible", including null, becomes auto-collapse.
        return LIST_HEADER_MODE_ALWAYS_VISIBLE.equals(mode)
                ? LIST_HEADER_MODE_ALWAYS_VISIBLE
                : LIST_HEADER_MODE_AUTO_COLLAPSE;
    }

    private static String normalizedPlayerMode(String mode) {
        // Both the current compatibility value and the old "external" value map to compatibility;
        // everything else, including null, maps to streamy.
        return PLAYER_MODE_COMPATIBILITY.equals(mode) || LEGACY_PLAYER_MODE_EXTERNAL.equals(mode)
                ? PLAYER_MODE_COMPATIBILITY
                : PLAYER_MODE_STREAMY;
    }

    private static String normalizedLiveBufferProfile(String profile) {
        // Standard is not checked here because it is also the fallback, so null and unknown names
        // give the same result.
        if (LIVE_BUFFER_SMALL.equals(profile)
                || LIVE_BUFFER_LARGE.equals(profile)
                || LIVE_BUFFER_VERY_LARGE.equals(profile)) {
            return profile;
        }
        return LIVE_BUFFER_STANDARD;
    }

    /**
     * A linear search for an exact match; the marker values -1 and 0 survive only if they are in
     * the array passed in.
     */
    private static long normalizedRefreshInterval(long millis, long[] options, long fallbackMillis) {
        for (long option : options) {
            if (option == millis) return option;
        }
        return fallbackMillis;
    }

    /**
     * getBoolean throws ClassCastException when the key holds another type. Removing the key means
     * later reads return the fallback directly. Example: the string "true" is removed and the
     * method returns the fallback.
     */
    private boolean safeBoolean(String key, boolean fallback) {
        try {
            return preferences.getBoolean(key, fallback);
        } catch (ClassCastException ignored) {
            preferences.edit().remove(key).apply();
            return fallback;
        }
    }

    private int safeInt(String key, int fallback) {
        try {
            return preferences.getInt(key, fallback);
        } catch (ClassCastException ignored) {
            // The same repair as in safeBoolean: a value of the wrong type is deleted and the
            // fallback is returned.
            preferences.edit().remove(key).apply();
            return fallback;
        }
    }

    private long safeLong(String key, long fallback) {
        try {
            return preferences.getLong(key, fallback);
        } catch (ClassCastException ignored) {
            // The same repair for long values, used by the update-time and refresh-interval
            // getters.
            preferences.edit().remove(key).apply();
            return fallback;
        }
    }

    private String safeString(String key, String fallback) {
        String value;
        try {
            value = preferences.getString(key, fallback);
        } catch (ClassCastException ignored) {
            preferences.edit().remove(key).apply();
            return fallback;
        }
        // Makes sure callers never get null, so the normalizers always receive either the stored
        // string or the fallback.
        return value == null ? fallback : value;
    }

    public int getMovieGridColumns() {
        // The default is 0, and 0 is also what any out-of-range stored value reads as.
        return normalizedMediaGridColumns(
                safeInt(KEY_MOVIE_GRID_COLUMNS, 0));
    }

    public void setMovieGridColumns(int columns) {
        preferences.edit()
                .putInt(KEY_MOVIE_GRID_COLUMNS, normalizedMediaGridColumns(columns))
                .apply();
    }

    public int getSeriesGridColumns() {
        return normalizedMediaGridColumns(
                safeInt(KEY_SERIES_GRID_COLUMNS, 0));
    }

    public void setSeriesGridColumns(int columns) {
        preferences.edit()
                .putInt(KEY_SERIES_GRID_COLUMNS, normalizedMediaGridColumns(columns))
                .apply();
    }

    private static int normalizedMediaGridColumns(int columns) {
        // Only 0 to 3 are kept; for example, 4 and -1 both become 0, while 2 stays 2.
        return columns < 0 || columns > 3 ? 0 : columns;
    }

    public int getPlayerOverlayOpacityPercent() {
        return normalizedPlayerOverlayOpacityPercent(
                safeInt(KEY_PLAYER_OVERLAY_OPACITY_PERCENT, DEFAULT_PLAYER_OVERLAY_OPACITY_PERCENT));
    }

    public void setPlayerOverlayOpacityPercent(int percent) {
        preferences.edit()
                .putInt(KEY_PLAYER_OVERLAY_OPACITY_PERCENT,
                        normalizedPlayerOverlayOpacityPercent(percent))
                .apply();
    }

    private static int normalizedPlayerOverlayOpacityPercent(int percent) {
        // Clamps to the range 40 to 100; for example, 20 becomes 40, 150 becomes 100 and 75 stays
        // 75.
        return Math.min(Math.max(percent, 40), 100);
    }

    public String getPlayerResizeMode() {
        return normalizedPlayerResizeMode(
                safeString(KEY_PLAYER_RESIZE_MODE, PLAYER_RESIZE_AUTO));
    }

    public void setPlayerResizeMode(String mode) {
        preferences.edit()
                .putString(KEY_PLAYER_RESIZE_MODE,
                        normalizedPlayerResizeMode(mode))
                .apply();
    }

    private static String normalizedPlayerResizeMode(String mode) {
        // Fit, zoom and stretch are kept; null, unknown names and "auto" itself all give
        // PLAYER_RESIZE_AUTO.
        if (PLAYER_RESIZE_FIT.equals(mode)
                || PLAYER_RESIZE_ZOOM.equals(mode)
                || PLAYER_RESIZE_STRETCH.equals(mode)) {
            return mode;
        }
        return PLAYER_RESIZE_AUTO;
    }
}
