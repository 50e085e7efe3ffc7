/*
 * One timeout check of a playlist refresh. It is posted with a delay and calls
 * watchPlaylistRefresh with the generation and elapsed-realtime deadline it was created with.
 */
package de.drarora.streamy.ui;

import androidx.annotation.NonNull;

final class PlaylistRefreshWatchdog implements Runnable {
    private final SettingsActivity activity;
    private final int generation;
    private final long deadlineMillis;

    PlaylistRefreshWatchdog(@NonNull SettingsActivity activity, int generation, long deadlineMillis) {
        this.activity = activity;
        this.generation = generation;
        this.deadlineMillis = deadlineMillis;
    }

    @Override
    public void run() {
        activity.watchPlaylistRefresh(generation, deadlineMillis);
    }
}
