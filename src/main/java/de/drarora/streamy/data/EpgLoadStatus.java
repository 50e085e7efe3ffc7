/*
 * Keeps EPG loading progress (percent, message, a loading flag and a last-update time) in one
 * private SharedPreferences file, so any code with a Context can report or read it. update derives
 * the loading flag from the percent and markIdle clears it. The getters remove a key holding the
 * wrong type and fall back to defaults.
 */
package de.drarora.streamy.data;

import android.content.Context;
import android.content.SharedPreferences;

public final class EpgLoadStatus {
    private EpgLoadStatus() {
    }

    public static void clear(Context context) {
        if (context != null) {
            context.getSharedPreferences("streamy_epg_load_status_v7", Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    /**
     * A stored true counts only if updated_at is set and at most 600000 ms (10 minutes) old, so a
     * load that never called markIdle stops reporting after that.
     */
    public static boolean isLoading(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("streamy_epg_load_status_v7", Context.MODE_PRIVATE);
        try {
            boolean loading = preferences.getBoolean("loading", false);
            if (!loading) {
                return loading;
            }
            long lastUpdate = preferences.getLong("updated_at", 0L);
            return lastUpdate > 0 && System.currentTimeMillis() - lastUpdate <= 600000;
        } catch (ClassCastException ignored) {
            // Removes both keys so later calls read the defaults instead of failing on the wrong
            // type again.
            preferences.edit().remove("loading").remove("updated_at").apply();
            return false;
        }
    }

    public static void markIdle(Context context) {
        if (context != null) {
            context.getSharedPreferences("streamy_epg_load_status_v7", Context.MODE_PRIVATE).edit().putBoolean("loading", false).putLong("updated_at", System.currentTimeMillis()).apply();
        }
    }

    public static String message(Context context) {
        String message;
        SharedPreferences preferences = context.getSharedPreferences("streamy_epg_load_status_v7", Context.MODE_PRIVATE);
        try {
            message = preferences.getString("message", "Noch keine EPG geladen.");
        } catch (ClassCastException ignored) {
            preferences.edit().remove("message").apply();
            message = "Noch keine EPG geladen.";
        }
        return message == null ? "Noch keine EPG geladen." : message;
    }

    public static int percent(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("streamy_epg_load_status_v7", Context.MODE_PRIVATE);
        int percent;
        try {
            percent = preferences.getInt("percent", 0);
        } catch (ClassCastException ignored) {
            preferences.edit().remove("percent").apply();
            percent = 0;
        }
        return Math.min(100, Math.max(0, percent));
    }

    public static void update(Context context, int percent, String message) {
        if (context != null) {
            int bounded = Math.min(100, Math.max(0, percent));
            String text = message == null ? "" : message;
            // loading is true only strictly between 0 and 100: update(0, ...) and update(100, ...)
            // both mark it idle, and update(150, ...) stores 100.
            context.getSharedPreferences("streamy_epg_load_status_v7", Context.MODE_PRIVATE).edit().putInt("percent", bounded).putString("message", text).putBoolean("loading", bounded > 0 && bounded < 100).putLong("updated_at", System.currentTimeMillis()).apply();
        }
    }
}
