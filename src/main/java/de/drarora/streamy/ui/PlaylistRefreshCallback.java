/*
 * Receives the results of one catalog load started from the settings screen and shows them in the
 * playlist status line. Each instance holds the generation number that was current when its load
 * began. Every handler compares it with the activity's playlistRefreshGeneration and ignores the
 * result when they differ, so a newer refresh, an opened editor or a destroyed activity silences
 * older loads. The success and error handlers are wrapped, so a throwable is recorded and the busy
 * state is released instead of leaving the controls locked.
 */
package de.drarora.streamy.ui;

import androidx.annotation.NonNull;

import de.drarora.streamy.R;
import de.drarora.streamy.data.CatalogDiskCache;
import de.drarora.streamy.data.CatalogLoadDiagnostics;
import de.drarora.streamy.data.CatalogRepository;
import de.drarora.streamy.diagnostics.StreamyDiagnostics;
import de.drarora.streamy.model.Catalog;
import de.drarora.streamy.model.SourceConfig;

class PlaylistRefreshCallback implements CatalogRepository.CatalogCallback,
        CatalogRepository.LiveReadyCallback {
    /**
     * Package-visible and fixed at construction. source is the configuration the load was started
     * with, and it is compared later with the stored copy.
     */
    final SettingsActivity settingsActivity;
    final int generation;
    final SourceConfig source;
    PlaylistRefreshCallback(SettingsActivity settingsActivity, int generation, SourceConfig source) {
        this.settingsActivity = settingsActivity;
        this.generation = generation;
        this.source = source;
    }

    @Override
    public void onError(String message) {
        try {
            onErrorImpl(message);
        } catch (Throwable callbackError) {
            // A failure inside the handler still clears the in-flight flag and re-enables the
            // controls, so the user can start another refresh.
            StreamyDiagnostics.record(settingsActivity, "playlistRefreshErrorCallback",
                    callbackError);
            settingsActivity.playlistRefreshInFlight = false;
            settingsActivity.setPlaylistControlsBusy(false);
        }
    }

    @Override
    public void onLiveReady(Catalog catalog) {
        if (generation != settingsActivity.playlistRefreshGeneration) {
            return;
        }
        final int liveCount = catalog.getLive().size();
        final int seriesCount = catalog.getSeries().size();
        // A nonzero series count means the series part has already arrived and only movies remain.
        // Otherwise only live channels are in so far.
        final String status = seriesCount > 0
                ? "Serien geladen (" + seriesCount + ") · Filme werden weitergeladen …"
                : "Live-TV geladen (" + liveCount + ") · EPG und Serien werden geladen …";
        settingsActivity.showPlaylistMessage(status, R.color.success);
    }

    @Override
    public void onSuccess(Catalog catalog) {
        try {
            onSuccessImpl(catalog);
        } catch (Throwable callbackError) {
            StreamyDiagnostics.record(settingsActivity, "playlistRefreshSuccessCallback",
                    callbackError);
            settingsActivity.playlistRefreshInFlight = false;
            settingsActivity.setPlaylistControlsBusy(false);
            settingsActivity.showPlaylistMessage(callbackError.toString(), R.color.danger);
        }
    }
    private void onSuccessImpl(@NonNull Catalog catalog) {
        if (generation != settingsActivity.playlistRefreshGeneration) {
            return;
        }
        // The result is applied only while the source still exists and is configured as it was
        // when the load started. An edit made during the load makes the result stale.
        final SourceConfig stored = settingsActivity.secureStore.find(source.getId());
        if (stored == null
                || !CatalogDiskCache.isSameConfiguration(source, stored)) {
            return;
        }
        // A positive expiry reported by the catalog that differs from the stored one is written
        // back. A failed write is ignored, because the catalog can still be used.
        if (catalog.getAccountExpiryMillis() > 0
                && catalog.getAccountExpiryMillis() != stored.getExpiryMillis()) {
            stored.setExpiryMillis(catalog.getAccountExpiryMillis());
            try {
                settingsActivity.secureStore.upsert(stored);
            } catch (Exception ignored) {
            }
        }
        // The app's active catalog is set before the summary is shown, so later status views read
        // the new data.
        settingsActivity.app.setActiveCatalog(stored, catalog);
        settingsActivity.showPlaylistMessage(settingsActivity.getString(R.string.
                playlist_refresh_complete, stored.getName(), catalog.getLive().size(),
                catalog.getMovies().size(), catalog.getSeries().size()) +
                " · EPG wird – falls vorhanden – im Hintergrund weitergeladen.", R.color.success);
        settingsActivity.playlistRefreshInFlight = false;
        settingsActivity.setPlaylistControlsBusy(false);
    }
    private void onErrorImpl(String message) {
        if (generation != settingsActivity.playlistRefreshGeneration) {
            return;
        }
        settingsActivity.playlistRefreshInFlight = false;
        settingsActivity.setPlaylistControlsBusy(false);
        settingsActivity.showPlaylistMessage(CatalogLoadDiagnostics.decorate(
                        settingsActivity.getString(R.string.playlist_refresh_failed, message)),
                R.color.danger);
    }

}
