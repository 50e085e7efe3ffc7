package de.drarora.streamy.data;

/** Zentrale, dependenzfreie Fälligkeitslogik für automatische Synchronisierungen. */
public final class RefreshPolicy {
    /** Aktualisierung bei jedem App-Start. */
    public static final long EVERY_APP_START = 0L;
    /** Automatische Abfragen deaktiviert. */
    public static final long MANUAL_ONLY = -1L;

    private RefreshPolicy() {
        // Statische Hilfslogik ohne Zustand.
    }

    /**
     * Order matters: a source never refreshed is due even when manual-only. With interval 0 it is
     * due only outside the startup sync. Other negative intervals mean never due, and equal
     * timestamps are never due.
     */
    public static boolean isDue(long lastRefreshMillis, long nowMillis, long intervalMillis, boolean startupSync) {
        if (lastRefreshMillis <= 0L) {
            return true;
        }
        if (intervalMillis == MANUAL_ONLY) {
            return false;
        }
        if (intervalMillis == EVERY_APP_START) {
            return !startupSync;
        }
        if (intervalMillis < 0L) {
            return false;
        }
        if (nowMillis < lastRefreshMillis) {
            // Zurückgestellte Systemzeit: sofort fällig.
            return true;
        }
        if (nowMillis == lastRefreshMillis) {
            return false;
        }
        return nowMillis - lastRefreshMillis >= intervalMillis;
    }
}
