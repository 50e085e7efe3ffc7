/*
 * Settings screen that manages the stored playlists and the app's appearance, refresh, playback
 * and update preferences. onCreate runs each setup stage in its own try block. A failing stage is
 * recorded through StreamyDiagnostics, and a failing binding stage turns the playlist status line
 * into a safe-mode notice while the rest of the screen stays usable. The spinner listener,
 * refreshPlaylists, refreshSelectedPlaylist, PlaylistRefreshCallback and PlaylistRefreshWatchdog
 * share playlist state through playlistRefreshGeneration and playlistRefreshInFlight, and
 * incrementing the generation makes every pending callback and watchdog do nothing. Several
 * playback and layout controls are built in code and inserted next to views taken from the layout.
 */
package de.drarora.streamy.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.os.ConfigurationCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import de.drarora.streamy.R;
import de.drarora.streamy.StreamyApplication;
import de.drarora.streamy.data.CatalogLoadDiagnostics;
import de.drarora.streamy.data.CatalogRepository;
import de.drarora.streamy.data.EpgLoadStatus;
import de.drarora.streamy.diagnostics.StreamyDiagnostics;
import de.drarora.streamy.model.Catalog;
import de.drarora.streamy.model.SourceConfig;
import de.drarora.streamy.security.SecureStore;
import de.drarora.streamy.settings.StreamyLocale;
import de.drarora.streamy.settings.StreamyPreferences;
import de.drarora.streamy.sync.DeviceSyncDialog;
import de.drarora.streamy.sync.DeviceSyncScheduler;
import de.drarora.streamy.update.ReleaseNotes;
import de.drarora.streamy.update.UpdateChecker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class SettingsActivity extends AppCompatActivity {

    /**
     * Stored preference values, looked up by spinner position. Their order must stay aligned with
     * the labels fed to the matching spinner, and a stored value not found here selects position 0
     * through valuePosition.
     */
    private static final String[] ACCENT_VALUES = {
            "purple", "blue", "green", "orange", "turquoise", "pink"
    };
    private static final String[] LIST_HEADER_VALUES = {
            "auto_collapse",
            "always_visible"
    };
    private static final String[] PLAYER_MODE_VALUES = {
            "streamy",
            "compatibility"
    };
    private static final String[] LIVE_BUFFER_VALUES = {
            "small",
            "standard",
            "large",
            "very_large"
    };

    /**
     * Package-visible so PlaylistRefreshCallback can reach the application and the store. Both
     * stay null if the init stage of onCreate fails.
     */
    StreamyApplication app;
    SecureStore secureStore;
    private CatalogRepository repository;
    private StreamyPreferences preferences;
    /**
     * True while refreshPlaylists swaps the spinner adapter and sets its position, so selection
     * events caused by that rebinding are not taken as user choices.
     */
    private boolean bindingPlaylistSpinner;
    /**
     * Becomes true only after the playlist views and listeners are bound. onResume skips all
     * playlist work while it is false.
     */
    private boolean playlistBindingsReady;
    /**
     * Backing list of the spinner adapter. The positions the spinner reports index into it, so it
     * must be replaced together with the adapter.
     */
    private List<SourceConfig> playlistSources = new ArrayList<>();
    private SourceConfig selectedPlaylist;
    /**
     * Incremented when a refresh starts, when openPlaylist abandons one and in onDestroy.
     * Callbacks and watchdogs that carry an older value return without acting.
     */
    int playlistRefreshGeneration;
    /**
     * True from the start of a refresh until its callback, openPlaylist or the watchdog's
     * early-stop check ends it. While it is true, refreshSelectedPlaylist refuses to start another
     * load and onResume does not rebuild the list.
     */
    boolean playlistRefreshInFlight;
    /**
     * Id of the playlist control that had focus when the controls became busy. It is handed back
     * when they are released and reset to NO_ID after use.
     */
    private int playlistFocusBeforeRefreshId = View.NO_ID;

    private TextView playlistStatusText;
    private ProgressBar playlistRefreshProgress;
    private Spinner playlistSourceSpinner;
    private MaterialButton editPlaylistButton;
    private MaterialButton refreshPlaylistButton;
    private MaterialButton addPlaylistButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The theme is applied before super.onCreate, so it is in place before the window and
            // any views are created.
            StreamyTheme.apply(this);
        } catch (Throwable error) {
            recordSettingsError("theme", error);
        }
        super.onCreate(savedInstanceState);
        try {
            // On TV the decor keeps fitting the system windows. Elsewhere the content is laid out
            // edge to edge and applySystemBarInsets adds the padding instead.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), isTelevisionDevice());
        } catch (Throwable error) {
            recordSettingsError("window", error);
        }
        try {
            // Without the layout none of the later findViewById calls can succeed, so setup stops
            // here.
            setContentView(R.layout.activity_settings);
        } catch (Throwable error) {
            recordSettingsError("content", error);
            return;
        }

        try {
            configureTelevisionSettingsViewport();
        } catch (Throwable error) {
            recordSettingsError("tv-viewport", error);
        }

        try {
            if (!isTelevisionDevice()) {
                applySystemBarInsets();
            }
        } catch (Throwable error) {
            recordSettingsError("insets", error);
        }

        try {
            // If this stage fails, preferences stays null and bindSettings is skipped below.
            // secureStore and repository may also be missing.
            app = (StreamyApplication) getApplication();
            secureStore = app.getSecureStore();
            repository = new CatalogRepository(this);
            preferences = new StreamyPreferences(this);
        } catch (Throwable error) {
            recordSettingsError("init", error);
        }

        try {
            // playlistBindingsReady is set last, so it is true only when both the binding and the
            // sync dialog install succeeded.
            bindPlaylistSettings();
            DeviceSyncDialog.install(this);
            playlistBindingsReady = true;
        } catch (Throwable error) {
            playlistBindingsReady = false;
            recordSettingsError("bindPlaylistSettings", error);
            showSettingsSafeMode("bindPlaylistSettings");
        }
        // bindSettings reads and writes preferences everywhere, so it runs only when init created
        // them.
        if (preferences != null) {
            try {
                bindSettings();
            } catch (Throwable error) {
                recordSettingsError("bindSettings", error);
                showSettingsSafeMode("bindSettings");
            }
        }
        try {
            // Each listener swallows its throwables, so a failing action cannot crash the screen.
            MaterialButton backButton = findViewById(R.id.settingsBackButton);
            HeaderIconStyler.applyBack(backButton);
            backButton.setOnClickListener(view -> {
                try {
                    finish();
                } catch (Throwable ignored) {
                }
            });
            findViewById(R.id.whatsNewButton).setOnClickListener(view -> {
                try {
                    ReleaseNotes.showCurrent(this);
                } catch (Throwable ignored) {
                }
            });
            findViewById(R.id.checkUpdatesButton).setOnClickListener(view -> {
                try {
                    UpdateChecker.checkNow(this, view);
                } catch (Throwable ignored) {
                }
            });
            ((TextView) findViewById(R.id.installedVersionText)).setText(
                    getString(R.string.installed_version, ReleaseNotes.installedVersionName(this)));
        } catch (Throwable error) {
            recordSettingsError("navigation", error);
            showSettingsSafeMode("navigation");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All playlist work below needs the views that were bound in onCreate.
        if (!playlistBindingsReady) {
            return;
        }
        EmbeddedSourceEditor.restoreFor(this);
        // While a refresh runs, the list is not rebuilt, because refreshPlaylists would reset
        // selectedPlaylist and the spinner. Only the busy state of the controls is applied again.
        if (playlistRefreshInFlight) {
            setPlaylistControlsBusy(true);
            return;
        }
        try {
            refreshPlaylists();
        } catch (Throwable error) {
            // A failure turns playlist handling off until the activity is created again and clears
            // the selection, so no listener acts on stale data.
            bindingPlaylistSpinner = false;
            playlistBindingsReady = false;
            selectedPlaylist = null;
            recordSettingsError("refreshPlaylists", error);
            showSettingsSafeMode("refreshPlaylists");
        }
    }

    private void bindPlaylistSettings() {
        playlistSourceSpinner = findViewById(R.id.playlistSourceSpinner);
        playlistStatusText = findViewById(R.id.playlistStatusText);
        playlistRefreshProgress = findViewById(R.id.playlistRefreshProgress);
        editPlaylistButton = findViewById(R.id.editPlaylistButton);
        refreshPlaylistButton = findViewById(R.id.refreshPlaylistButton);
        addPlaylistButton = findViewById(R.id.addPlaylistButton);

        // The range check guards against positions left over from an older adapter after
        // playlistSources was replaced. The spinner reports a new adapter's selection after
        // binding has ended; the playlist already selected is not activated again, since that
        // would start a new session and drop its running load.
        playlistSourceSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            try {
                if (bindingPlaylistSpinner || position < 0 || position >= playlistSources.size()
                        || playlistSources.get(position) == selectedPlaylist) {
                    return;
                }
                selectedPlaylist = playlistSources.get(position);
                activatePlaylist(selectedPlaylist);
                showSelectedPlaylistStatus();
            } catch (Throwable error) {
                playlistBindingsReady = false;
                bindingPlaylistSpinner = false;
                selectedPlaylist = null;
                recordSettingsError("playlistSelection", error);
                showSettingsSafeMode("playlistSelection");
            }
        }));
        // A null id opens the editor for a new playlist.
        addPlaylistButton.setOnClickListener(view -> {
            try {
                openPlaylist(null);
            } catch (Throwable ignored) {
            }
        });
        editPlaylistButton.setOnClickListener(view -> {
            try {
                // Edit does nothing when no playlist is selected.
                if (selectedPlaylist != null) {
                    openPlaylist(selectedPlaylist.getId());
                }
            } catch (Throwable ignored) {
            }
        });
        refreshPlaylistButton.setOnClickListener(view -> {
            try {
                refreshSelectedPlaylist();
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Reloads the sources from the secure store, rebinds the spinner and chooses the selection. It
     * picks the entry whose id equals the stored active id, or else the first entry. Example: with
     * sources A, B and C and active id "B", position 1 is chosen. With active id "X", position 0
     * is chosen and A's id is written as the active id.
     */
    private void refreshPlaylists() {
        final List<SourceConfig> sources = secureStore.loadSources();
        playlistSources = sources;
        // Set before setAdapter, so selection events from the new adapter are ignored until
        // binding ends.
        bindingPlaylistSpinner = true;

        final ArrayAdapter<SourceConfig> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, sources);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        playlistSourceSpinner.setAdapter(adapter);

        // With an empty list, unreadable stored data is shown as an error in the danger colour and
        // a plain empty store as a muted hint. Only Add stays enabled.
        if (sources.isEmpty()) {
            final boolean unreadable = secureStore.hasUnreadableData();
            selectedPlaylist = null;
            bindingPlaylistSpinner = false;
            playlistSourceSpinner.setEnabled(false);
            editPlaylistButton.setEnabled(false);
            refreshPlaylistButton.setEnabled(false);
            addPlaylistButton.setEnabled(true);
            if (isTelevisionDevice()) {
                // Posted so the focus request runs after the current layout pass, which puts a TV
                // remote on the only usable button.
                addPlaylistButton.post(() -> {
                    try {
                        addPlaylistButton.requestFocus();
                    } catch (Throwable ignored) {
                    }
                });
            }
            showPlaylistMessage(getString(unreadable
                    ? R.string.stored_sources_unreadable_detail
                    : R.string.no_playlists_configured), unreadable ? R.color.danger : R.color.muted);
            return;
        }

        final String activeSourceId = secureStore.getActiveSourceId();
        int selectedPosition = 0;
        // Linear search by id. A null active id matches nothing, so position 0 is kept.
        for (int index = 0; index < sources.size(); index++) {
            if (sources.get(index).getId().equals(activeSourceId)) {
                selectedPosition = index;
                break;
            }
        }
        selectedPlaylist = sources.get(selectedPosition);
        // Writes the chosen id back when the stored active id matched no source.
        if (!selectedPlaylist.getId().equals(activeSourceId)) {
            secureStore.setActiveSourceId(selectedPlaylist.getId());
        }
        // Invalidates the app's state for a different source that was active before, without
        // activating the selected one.
        cancelPreviousPlaylistWork(selectedPlaylist);
        // animate=false. bindingPlaylistSpinner is still true, so the listener ignores the event
        // this may cause.
        playlistSourceSpinner.setSelection(selectedPosition, false);
        bindingPlaylistSpinner = false;
        playlistSourceSpinner.setEnabled(true);
        editPlaylistButton.setEnabled(true);
        refreshPlaylistButton.setEnabled(true);
        showSelectedPlaylistStatus();
    }

    /**
     * The detailed line appears only when the selected playlist is the app's active source and a
     * catalog is loaded. Otherwise it shows an is-active line with the name, or nothing when there
     * is no selection.
     */
    private void showSelectedPlaylistStatus() {
        final SourceConfig source = selectedPlaylist;
        final SourceConfig active = app.getActiveSource();
        final Catalog catalog = app.getCatalog();
        if (source == null || active == null || catalog == null || !source.getId().equals(active.getId())) {
            if (source != null) {
                showPlaylistMessage(getString(R.string.playlist_is_active, source.getName()), R.color.muted);
            }
            return;
        }

        final StringBuilder message = new StringBuilder(source.getName());
        // Uses the catalog's expiry when it is positive and the stored one otherwise. If both are
        // zero or less, the expiry is shown as unknown.
        final long expiry = catalog.getAccountExpiryMillis() > 0
                ? catalog.getAccountExpiryMillis() : source.getExpiryMillis();
        if (expiry > 0) {
            // MEDIUM date style in the first locale of the resource configuration.
            final DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale());
            message.append(" · ").append(getString(R.string.valid_until, formatter.format(new Date(expiry))));
        } else {
            message.append(" · ").append(getString(R.string.unknown_expiry));
        }
        message.append(" · ").append(getString(R.string.catalog_counts,
                catalog.getLive().size(), catalog.getMovies().size(), catalog.getSeries().size()));
        // A non-empty EPG message from the catalog is shown only as an EPG-unavailable note, not
        // as its own text.
        if (!catalog.getEpgMessage().isEmpty()) {
            message.append(" · ").append(getString(R.string.epg_unavailable));
        }
        showPlaylistMessage(message.toString(), R.color.muted);
    }

    /**
     * Starts a reload of the selected playlist. The in-flight flag and busy controls are set
     * before the load, so a second tap returns at the guard above. The generation is incremented
     * before the callback is built, so the callback carries the new value.
     */
    private void refreshSelectedPlaylist() {
        final SourceConfig source = selectedPlaylist;
        if (source == null || playlistRefreshInFlight) {
            return;
        }
        // Clears the EPG load status and starts a new diagnostics session before this load begins.
        EpgLoadStatus.clear(this);
        CatalogLoadDiagnostics.begin();
        playlistRefreshInFlight = true;
        setPlaylistControlsBusy(true);
        showPlaylistMessage(getString(R.string.playlist_refreshing, source.getName()), R.color.muted);
        final int generation = ++playlistRefreshGeneration;
        try {
            // A missing or closed repository, for example one closed in onDestroy, is replaced
            // before use.
            if (repository == null || repository.isClosed()) {
                repository = new CatalogRepository(this);
            }
            repository.load(source, true, new PlaylistRefreshCallback(this, generation, source));
        } catch (Throwable error) {
            // One retry with a new repository that reads selectedPlaylist again. If that also
            // fails, the refresh ends here and the error's class name and message are shown, with
            // no watchdog started.
            recordSettingsError("playlistRefreshStart", error);
            try {
                repository = new CatalogRepository(this);
                final SourceConfig retrySource = selectedPlaylist;
                repository.load(retrySource, true, new PlaylistRefreshCallback(this, generation, retrySource));
            } catch (Throwable retryError) {
                recordSettingsError("playlistRefreshRetry", retryError);
                playlistRefreshInFlight = false;
                setPlaylistControlsBusy(false);
                StringBuilder message = new StringBuilder("Interner Startfehler: ")
                        .append(retryError.getClass().getSimpleName());
                String detail = retryError.getMessage();
                if (detail != null) {
                    message.append(" – ").append(detail);
                }
                showPlaylistMessage(message.toString(), R.color.danger);
                return;
            }
        }
        // Runs the first watchdog check at once. The deadline is 90 s from now on TV and 180 s
        // elsewhere, measured on the elapsed-realtime clock, which ignores wall-clock changes.
        watchPlaylistRefresh(generation, SystemClock.elapsedRealtime() + (isTelevisionDevice()
                ? 90_000L : 180_000L));
    }

    /**
     * Switches the active source. It invalidates the previously stored source when that is a
     * different non-empty id, stores and activates the new id, invalidates the app's active source
     * if that still differs, and then requests a single device sync.
     */
    private void activatePlaylist(@NonNull SourceConfig source) {
        final String previousSourceId = secureStore.getActiveSourceId();
        if (previousSourceId != null && !previousSourceId.isEmpty() && !previousSourceId.equals(source.getId())) {
            app.invalidateSourceState(previousSourceId, false);
        }
        secureStore.setActiveSourceId(source.getId());
        app.activateSourceState(source.getId());
        cancelPreviousPlaylistWork(source);
        DeviceSyncScheduler.syncOnce(this);
    }

    private void cancelPreviousPlaylistWork(@NonNull SourceConfig activeSource) {
        final SourceConfig previous = app.getActiveSource();
        // Only a different id is invalidated. Choosing the source that is already active keeps its
        // state.
        if (previous != null && !previous.getId().equals(activeSource.getId())) {
            app.invalidateSourceState(previous.getId(), false);
        }
    }

    /**
     * When busy, the spinner and the refresh button are disabled and the progress bar is shown.
     * Edit depends only on whether a playlist is selected, and Add always stays enabled, so the
     * editor can be opened during a refresh, which openPlaylist then abandons.
     */
    void setPlaylistControlsBusy(boolean busy) {
        if (busy) {
            // Focus is remembered only when it is on one of the four playlist controls. Otherwise
            // the earlier value is kept.
            final View focused = getCurrentFocus();
            if ((focused == playlistSourceSpinner || focused == editPlaylistButton
                    || focused == refreshPlaylistButton || focused == addPlaylistButton)
                    && focused != null) {
                playlistFocusBeforeRefreshId = focused.getId();
            }
        }
        playlistRefreshProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        // The spinner also stays disabled when the list is empty.
        playlistSourceSpinner.setEnabled(!busy && !playlistSources.isEmpty());
        editPlaylistButton.setEnabled(selectedPlaylist != null);
        refreshPlaylistButton.setEnabled(!busy && selectedPlaylist != null);
        addPlaylistButton.setEnabled(true);
        if (!busy && playlistFocusBeforeRefreshId != View.NO_ID) {
            // The view is looked up again by id and gets focus back only if it is still enabled.
            // The id is cleared first, so focus is restored at most once.
            final View restoredFocus = findViewById(playlistFocusBeforeRefreshId);
            playlistFocusBeforeRefreshId = View.NO_ID;
            if (restoredFocus != null && restoredFocus.isEnabled()) {
                // Give focus back to the playlist control that held it before the refresh.
                restoredFocus.post(() -> {
                    try {
                        restoredFocus.requestFocus();
                    } catch (Throwable ignored) {
                    }
                });
            }
        }
    }

    /**
     * All playlist messages go to this one status line. colorRes is a colour resource id that is
     * resolved here.
     */
    void showPlaylistMessage(@NonNull String message, int colorRes) {
        playlistStatusText.setText(message);
        playlistStatusText.setTextColor(getColor(colorRes));
    }

    /**
     * First locale of the current resource configuration, or the JVM default when none is
     * returned.
     */
    private Locale currentLocale() {
        final Locale locale = ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0);
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Treated as TV when the UI mode type is television or the device declares the leanback
     * feature. Either one is enough.
     */
    private boolean isTelevisionDevice() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Binds the preference controls defined in the layout. Each spinner gets its labels, a
     * starting position derived from the stored value with animate=false, and then a listener that
     * checks the position's range before it stores the mapped value. Any throwable inside a
     * listener is swallowed, so one broken preference cannot close the screen.
     */
    private void bindSettings() {
        final SwitchCompat playerClockSwitch = findViewById(R.id.playerClockSwitch);
        final SwitchCompat channelTitleSwitch = findViewById(R.id.channelTitleSwitch);
        final SwitchCompat playerEpgSwitch = findViewById(R.id.playerEpgSwitch);
        final SwitchCompat releaseNotesSwitch = findViewById(R.id.releaseNotesSwitch);
        final SwitchCompat autoUpdateSwitch = findViewById(R.id.automaticUpdateChecksSwitch);
        final Spinner languageSpinner = findViewById(R.id.languageSpinner);
        final String[] languageLabels = getResources().getStringArray(R.array.language_labels);
        final ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, languageLabels);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);
        // Maps the current language tag to its index in SUPPORTED_LANGUAGE_TAGS, or to 0 if the
        // tag is absent.
        languageSpinner.setSelection(valuePosition(
                StreamyLocale.SUPPORTED_LANGUAGE_TAGS, StreamyLocale.currentLanguageTag()), false);
        languageSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            try {
                if (position >= 0 && position < StreamyLocale.SUPPORTED_LANGUAGE_TAGS.length) {
                    final String tag = StreamyLocale.SUPPORTED_LANGUAGE_TAGS[position];
                    // Only a changed tag is applied, so a selection event for the current language
                    // changes nothing.
                    if (!tag.equals(StreamyLocale.currentLanguageTag())) {
                        StreamyLocale.setLanguageTag(tag);
                    }
                }
            } catch (Throwable ignored) {
            }
        }));

        final Spinner accentSpinner = findViewById(R.id.accentColorSpinner);
        final String[] accentLabels = getResources().getStringArray(R.array.accent_color_labels);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, accentLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accentSpinner.setAdapter(adapter);
        accentSpinner.setSelection(valuePosition(ACCENT_VALUES, preferences.getAccentColor()), false);
        accentSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            try {
                if (position < 0 || position >= ACCENT_VALUES.length) {
                    return;
                }
                final String selected = ACCENT_VALUES[position];
                // A new accent is stored and the activity is recreated to rebuild its views with
                // it. Selecting the current accent again only recolours the existing views.
                if (!selected.equals(preferences.getAccentColor())) {
                    preferences.setAccentColor(selected);
                    recreate();
                } else {
                    applyAccentColor();
                }
            } catch (Throwable ignored) {
            }
        }));

        final Spinner listHeaderSpinner = findViewById(R.id.listHeaderModeSpinner);
        final String[] listHeaderLabels = getResources().getStringArray(R.array.list_header_labels);
        final ArrayAdapter<String> listHeaderAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, listHeaderLabels);
        listHeaderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listHeaderSpinner.setAdapter(listHeaderAdapter);
        listHeaderSpinner.setSelection(valuePosition(LIST_HEADER_VALUES,
                preferences.getListHeaderMode()), false);
        listHeaderSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            try {
                if (position >= 0 && position < LIST_HEADER_VALUES.length) {
                    preferences.setListHeaderMode(LIST_HEADER_VALUES[position]);
                }
            } catch (Throwable ignored) {
            }
        }));

        final Spinner refreshIntervalSpinner = findViewById(R.id.catalogRefreshIntervalSpinner);
        final String[] refreshIntervalLabels = getResources().getStringArray(
                R.array.catalog_refresh_interval_labels);
        final ArrayAdapter<String> refreshIntervalAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, refreshIntervalLabels);
        refreshIntervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        refreshIntervalSpinner.setAdapter(refreshIntervalAdapter);
        // Intervals are matched as exact millisecond values. A stored interval missing from the
        // options array shows the first option.
        refreshIntervalSpinner.setSelection(longValuePosition(
                StreamyPreferences.CATALOG_REFRESH_INTERVAL_OPTIONS_MILLIS,
                preferences.getCatalogRefreshIntervalMillis()), false);
        refreshIntervalSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            try {
                if (position >= 0 && position < StreamyPreferences
                        .CATALOG_REFRESH_INTERVAL_OPTIONS_MILLIS.length) {
                    preferences.setCatalogRefreshIntervalMillis(
                            StreamyPreferences.CATALOG_REFRESH_INTERVAL_OPTIONS_MILLIS[position]);
                }
            } catch (Throwable ignored) {
            }
        }));

        final Spinner epgRefreshIntervalSpinner = findViewById(R.id.epgRefreshIntervalSpinner);
        final String[] epgRefreshIntervalLabels = getResources().getStringArray(
                R.array.epg_refresh_interval_labels);
        final ArrayAdapter<String> epgRefreshIntervalAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, epgRefreshIntervalLabels);
        epgRefreshIntervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        epgRefreshIntervalSpinner.setAdapter(epgRefreshIntervalAdapter);
        epgRefreshIntervalSpinner.setSelection(longValuePosition(
                StreamyPreferences.EPG_REFRESH_INTERVAL_OPTIONS_MILLIS,
                preferences.getEpgRefreshIntervalMillis()), false);
        epgRefreshIntervalSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            try {
                if (position >= 0 && position < StreamyPreferences
                        .EPG_REFRESH_INTERVAL_OPTIONS_MILLIS.length) {
                    preferences.setEpgRefreshIntervalMillis(
                            StreamyPreferences.EPG_REFRESH_INTERVAL_OPTIONS_MILLIS[position]);
                }
            } catch (Throwable ignored) {
            }
        }));
        // Switch states are set before their listeners are attached, so this initial setChecked
        // does not write the preferences back.
        playerClockSwitch.setChecked(preferences.isPlayerClockEnabled());
        channelTitleSwitch.setChecked(preferences.isPlayerChannelTitleEnabled());
        playerEpgSwitch.setChecked(preferences.isPlayerEpgEnabled());
        releaseNotesSwitch.setChecked(preferences.isReleaseNotesAfterUpdateEnabled());
        autoUpdateSwitch.setChecked(preferences.isAutomaticUpdateChecksEnabled());
        playerClockSwitch.setOnCheckedChangeListener((button, checked) -> {
            try {
                preferences.setPlayerClockEnabled(checked);
            } catch (Throwable ignored) {
            }
        });
        channelTitleSwitch.setOnCheckedChangeListener((button, checked) -> {
            try {
                preferences.setPlayerChannelTitleEnabled(checked);
            } catch (Throwable ignored) {
            }
        });
        playerEpgSwitch.setOnCheckedChangeListener((button, checked) -> {
            try {
                preferences.setPlayerEpgEnabled(checked);
            } catch (Throwable ignored) {
            }
        });
        releaseNotesSwitch.setOnCheckedChangeListener((button, checked) -> {
            try {
                preferences.setReleaseNotesAfterUpdateEnabled(checked);
            } catch (Throwable ignored) {
            }
        });
        autoUpdateSwitch.setOnCheckedChangeListener((button, checked) -> {
            try {
                preferences.setAutomaticUpdateChecksEnabled(checked);
            } catch (Throwable ignored) {
            }
        });

        // Both helpers add views to the parent of the clock switch. The player and buffer block
        // goes directly above the switch, and the opacity block goes at the end of that panel.
        addPlayerAndBufferSettings(playerClockSwitch);
        addPlayerOverlayOpacitySetting(playerClockSwitch);

        // Runs after the switches are bound, so their tints follow the stored accent.
        applyAccentColor();

        final Spinner timeoutSpinner = findViewById(R.id.controllerTimeoutSpinner);
        final String[] timeoutLabels = getResources().getStringArray(R.array.controller_timeout_labels);
        final ArrayAdapter<String> timeoutAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, timeoutLabels);
        timeoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeoutSpinner.setAdapter(timeoutAdapter);
        // A stored timeout that is not among the options maps to the first position.
        timeoutSpinner.setSelection(timeoutPosition(preferences.getPlayerControllerTimeoutMs()), false);
        timeoutSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            try {
                if (position < 0 || position >= StreamyPreferences.CONTROLLER_TIMEOUT_OPTIONS_MS.length) {
                    return;
                }
                preferences.setPlayerControllerTimeoutMs(
                        StreamyPreferences.CONTROLLER_TIMEOUT_OPTIONS_MS[position]);
            } catch (Throwable ignored) {
            }
        }));
        // The grid section is added before the EPG status panel, so it appears above the panel in
        // the shared layout.
        installMediaGridColumnsSettings();
        installEpgStatusPanel();
    }

    /**
     * Inserts the player label, spinner and hint, then the buffer label, spinner and hint,
     * starting at the anchor's position, which pushes the anchor below them. Nothing is added when
     * the anchor's parent is not a LinearLayout.
     */
    private void addPlayerAndBufferSettings(@NonNull View anchor) {
        final ViewParentHolder parent = playbackPanel(anchor);
        if (parent == null) {
            return;
        }
        // index is incremented after each addView, so every new view lands right after the one
        // before it and still ahead of the anchor.
        int index = parent.panel.indexOfChild(anchor);

        final TextView playerTitle = playbackLabel("Player");
        parent.panel.addView(playerTitle, index++);

        final Spinner playerSpinner = playbackSpinner("Player auswählen");
        playerSpinner.setAdapter(spinnerAdapter(new String[]{
                "Streamy Player (empfohlen)",
                "Kompatibilitätsplayer (integriert)"
        }));
        // A stored player mode that is not in PLAYER_MODE_VALUES selects the first player.
        playerSpinner.setSelection(valuePosition(PLAYER_MODE_VALUES, preferences.getPlayerMode()), false);
        playerSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            try {
                if (position >= 0 && position < PLAYER_MODE_VALUES.length) {
                    preferences.setPlayerMode(PLAYER_MODE_VALUES[position]);
                }
            } catch (Throwable ignored) {
            }
        }));
        parent.panel.addView(playerSpinner, index++);

        final TextView playerHint = playbackHint("Beide Player sind vollständig eingebaut. Der Kompatibilitätsplayer nutzt den Android-Systemdecoder; der Live-TV-Puffer gilt für beide Player.");
        parent.panel.addView(playerHint, index++);

        final TextView bufferTitle = playbackLabel("Live-TV-Puffer");
        // Top padding separates the buffer block from the player hint.
        bufferTitle.setPadding(0, dp(14), 0, 0);
        parent.panel.addView(bufferTitle, index++);

        final Spinner bufferSpinner = playbackSpinner("Puffergröße für Live-TV auswählen");
        bufferSpinner.setAdapter(spinnerAdapter(new String[]{
                "Klein – schneller Senderwechsel",
                "Standard",
                "Groß – stabiler bei kurzen Aussetzern",
                "Sehr groß – stabiler bei schwankender Verbindung"
        }));
        bufferSpinner.setSelection(valuePosition(LIVE_BUFFER_VALUES,
                preferences.getLiveBufferProfile()), false);
        bufferSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            try {
                if (position >= 0 && position < LIVE_BUFFER_VALUES.length) {
                    preferences.setLiveBufferProfile(LIVE_BUFFER_VALUES[position]);
                }
            } catch (Throwable ignored) {
            }
        }));
        parent.panel.addView(bufferSpinner, index++);

        // The hint text depends on whether the device is a TV.
        final TextView bufferHint = playbackHint(isTelevisionDevice()
                ? "Auf Fernsehern passt Streamy Zeitreserve und Speicherverbrauch automatisch an den verfügbaren Gerätespeicher an. Ein größerer Puffer startet etwas langsamer, fängt WLAN-Aussetzer aber besser ab."
                : "Ein größerer Puffer hilft bei stockenden Sendern, braucht beim Start aber etwas länger.");
        bufferHint.setPadding(0, 0, 0, dp(10));
        // The last insert needs no increment.
        parent.panel.addView(bufferHint, index);
    }

    /**
     * Returns null when the anchor's parent is not a LinearLayout, and callers take that as a
     * reason to skip the section.
     */
    private ViewParentHolder playbackPanel(@NonNull View anchor) {
        if (!(anchor.getParent() instanceof LinearLayout)) {
            return null;
        }
        return new ViewParentHolder((LinearLayout) anchor.getParent());
    }

    private TextView playbackLabel(@NonNull String text) {
        final TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(getResources().getColor(R.color.white, getTheme()));
        label.setTextSize(16);
        label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return label;
    }

    private TextView playbackHint(@NonNull String text) {
        final TextView hint = new TextView(this);
        hint.setText(text);
        hint.setTextColor(getResources().getColor(R.color.muted, getTheme()));
        hint.setTextSize(13);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(6);
        hint.setLayoutParams(params);
        return hint;
    }

    /**
     * Builds a focusable, full-width spinner 52 dp tall with an id generated to be unique in the
     * hierarchy, so code-built spinners do not share an id.
     */
    private Spinner playbackSpinner(@NonNull String description) {
        final Spinner spinner = new Spinner(this);
        spinner.setId(View.generateViewId());
        spinner.setFocusable(true);
        spinner.setContentDescription(description);
        spinner.setBackgroundResource(R.drawable.bg_focusable);
        spinner.setPopupBackgroundDrawable(new ColorDrawable(0xFF171323));
        spinner.setPadding(dp(14), 0, dp(14), 0);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        params.topMargin = dp(6);
        spinner.setLayoutParams(params);
        return spinner;
    }

    private ArrayAdapter<String> spinnerAdapter(@NonNull String[] labels) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Converts density-independent pixels to pixels, rounded. For example, 14 dp at density 2.0
     * gives 28 px, and at density 1.5 it gives 21 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the position of the exact timeout in CONTROLLER_TIMEOUT_OPTIONS_MS, or 0 when it is
     * absent.
     */
    private static int timeoutPosition(int timeoutMs) {
        for (int index = 0; index < StreamyPreferences.CONTROLLER_TIMEOUT_OPTIONS_MS.length; index++) {
            if (StreamyPreferences.CONTROLLER_TIMEOUT_OPTIONS_MS[index] == timeoutMs) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Linear search. A null or unknown value returns 0, so the spinner falls back to its first
     * entry.
     */
    private static int valuePosition(@NonNull String[] values, @Nullable String selected) {
        for (int index = 0; index < values.length; index++) {
            if (values[index].equals(selected)) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Same lookup for long values, used for the refresh intervals in milliseconds.
     */
    private static int longValuePosition(@NonNull long[] values, long selected) {
        for (int index = 0; index < values.length; index++) {
            if (values[index] == selected) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Holds the LinearLayout that the code-built playback views are added to.
     */
    private static final class ViewParentHolder {
        final LinearLayout panel;

        ViewParentHolder(@NonNull LinearLayout panel) {
            this.panel = panel;
        }
    }

    /**
     * Gives the section titles the light accent and tints the five switches. The checked state
     * uses the accent, with the track at alpha 0x88, and every other state uses fixed colours.
     */
    private void applyAccentColor() {
        final int accentColor = preferences.getAccentColorArgb();
        final int lightAccent = preferences.getAccentColorLightArgb();

        ((TextView) findViewById(R.id.playlistsSectionTitle)).setTextColor(lightAccent);
        ((TextView) findViewById(R.id.appearanceSectionTitle)).setTextColor(lightAccent);
        ((TextView) findViewById(R.id.contentRefreshSectionTitle)).setTextColor(lightAccent);
        ((TextView) findViewById(R.id.playbackSectionTitle)).setTextColor(lightAccent);
        ((TextView) findViewById(R.id.updatesSectionTitle)).setTextColor(lightAccent);

        // State lists are matched in order, so the checked entry must come before the empty set,
        // which matches any state.
        final int[][] states = {
                new int[]{android.R.attr.state_checked},
                new int[0]
        };
        final ColorStateList thumbTint = new ColorStateList(states, new int[]{
                accentColor,
                0xFFAAA8B8
        });
        final ColorStateList trackTint = new ColorStateList(states, new int[]{
                withAlpha(accentColor, 0x88),
                0x553F3D4D
        });

        final int[] switchIds = {
                R.id.playerClockSwitch,
                R.id.channelTitleSwitch,
                R.id.playerEpgSwitch,
                R.id.automaticUpdateChecksSwitch,
                R.id.releaseNotesSwitch
        };
        for (int switchId : switchIds) {
            final SwitchCompat sw = findViewById(switchId);
            sw.setThumbTintList(thumbTint);
            sw.setTrackTintList(trackTint);
        }
    }

    /**
     * Replaces the alpha byte and keeps the RGB bits. For example, colour 0xFF6A4CFF with alpha
     * 0x88 gives 0x886A4CFF.
     */
    private static int withAlpha(int color, int alpha) {
        return ((alpha & 0xFF) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Captures the layout's padding once. Each insets pass then sets the padding to that base plus
     * the system-bar and cutout insets, so repeated passes do not add up.
     */
    private void applySystemBarInsets() {
        final View root = findViewById(R.id.settingsRoot);
        final int startPadding = root.getPaddingLeft();
        final int topPadding = root.getPaddingTop();
        final int endPadding = root.getPaddingRight();
        final int bottomPadding = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            try {
                final Insets insets = windowInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout());
                view.setPadding(
                        startPadding + insets.left,
                        topPadding + insets.top,
                        endPadding + insets.right,
                        bottomPadding + insets.bottom);
                // The insets are returned unconsumed, so child views still receive them.
                return windowInsets;
            } catch (Throwable error) {
                return windowInsets;
            }
        });
        // Requests a pass now, so the padding is applied without waiting for the next insets
        // change.
        ViewCompat.requestApplyInsets(root);
    }

    @Override
    protected void onDestroy() {
        // When the activity is finishing, the embedded editor is dismissed. Any other destroy only
        // detaches it from this instance.
        if (isFinishing()) {
            EmbeddedSourceEditor.dismissFor(this);
        } else {
            EmbeddedSourceEditor.detachFor(this);
        }
        // Incremented before the repository is closed, so every pending callback and watchdog of
        // this instance returns early.
        playlistRefreshGeneration++;
        if (repository != null) {
            try {
                repository.close();
            } catch (Throwable error) {
                recordSettingsError("destroy", error);
            }
        }
        super.onDestroy();
    }

    /**
     * Adds the opacity label, spinner and hint at the end of the clock switch's panel. The stored
     * percent is mapped to a position by playerOverlayOpacityPosition.
     */
    private void addPlayerOverlayOpacitySetting(@NonNull View anchor) {
        final ViewParentHolder parent = playbackPanel(anchor);
        if (parent == null) {
            return;
        }
        final LinearLayout panel = parent.panel;

        final TextView title = playbackLabel("Transparenz der Player-Einblendungen");
        // Top padding separates this block from the views above it.
        title.setPadding(0, dp(14), 0, 0);
        panel.addView(title);

        final Spinner spinner = playbackSpinner("Transparenz auswählen");
        spinner.setAdapter(spinnerAdapter(new String[]{
                "Keine Transparenz – 100 % sichtbar",
                "Leicht transparent – 85 % sichtbar",
                "Mittel transparent – 70 % sichtbar",
                "Stark transparent – 55 % sichtbar",
                "Sehr stark transparent – 40 % sichtbar"
        }));
        spinner.setSelection(playerOverlayOpacityPosition(
                preferences.getPlayerOverlayOpacityPercent()), false);
        // Selections go through OverlayOpacityCallback to savePlayerOverlayOpacitySelection.
        spinner.setOnItemSelectedListener(new SimpleItemSelectedListener(
                new OverlayOpacityCallback(this)));
        panel.addView(spinner);

        final TextView hint = playbackHint(
                "Gilt gemeinsam für Uhr, Sendername, EPG-Fläche und die unteren Player-Schaltflächen.");
        hint.setPadding(0, 0, 0, dp(10));
        panel.addView(hint);
    }

    private void configureTelevisionSettingsViewport() {
        if (isTelevisionDevice()) {
            disableFocusClipping(findViewById(R.id.settingsRoot));
        }
    }

    /**
     * Turns off child and padding clipping in every ViewGroup below the given view, so children
     * may draw outside their bounds and padding. ScrollViews also fill their viewport and lose the
     * vertical fading edge.
     */
    private static void disableFocusClipping(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        final ViewGroup group = (ViewGroup) view;
        group.setClipChildren(false);
        group.setClipToPadding(false);
        if (group instanceof ScrollView) {
            final ScrollView scrollView = (ScrollView) group;
            scrollView.setFillViewport(true);
            scrollView.setVerticalFadingEdgeEnabled(false);
        }
        final int childCount = group.getChildCount();
        for (int index = 0; index < childCount; index++) {
            disableFocusClipping(group.getChildAt(index));
        }
    }

    private void installEpgStatusPanel() {
        try {
            final View epgSpinner = findViewById(R.id.epgRefreshIntervalSpinner);
            // The panel is found through the EPG interval spinner's parent. The step is skipped
            // when that spinner is missing or its parent is not a LinearLayout.
            if (epgSpinner == null || !(epgSpinner.getParent() instanceof LinearLayout)) {
                return;
            }
            final LinearLayout panel = (LinearLayout) epgSpinner.getParent();
            final EpgStatusPanel status = new EpgStatusPanel(this);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The panel is appended with a 12 dp top margin after the grid section, which
            // bindSettings adds first.
            params.topMargin = dp(12);
            panel.addView(status, params);
        } catch (Throwable ignored) {
            // EPG diagnostics must never prevent settings from opening.
        }
    }

    /**
     * Adds a vertical section to the EPG spinner's panel. One four-entry adapter is shared by the
     * movie and series spinners, and the stored column value is used directly as the spinner
     * position.
     */
    private void installMediaGridColumnsSettings() {
        try {
            final View epgSpinner = findViewById(R.id.epgRefreshIntervalSpinner);
            if (epgSpinner == null || !(epgSpinner.getParent() instanceof LinearLayout)) {
                return;
            }
            final LinearLayout panel = (LinearLayout) epgSpinner.getParent();
            final LinearLayout section = new LinearLayout(this);
            section.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sectionParams.topMargin = dp(20);
            panel.addView(section, sectionParams);

            section.addView(playbackLabel("Darstellung von Filmen und Serien"));
            section.addView(playbackHint(
                    "Lege für beide Bereiche getrennt fest, wie viele Einträge pro Reihe angezeigt werden."));
            // Position 0 means automatic and positions 1 to 3 give that many columns per row.
            // saveMediaGridColumnsSelection depends on this order.
            final ArrayAdapter<String> adapter = spinnerAdapter(new String[]{
                    "Automatisch", "Untereinander (1 pro Reihe)", "2 nebeneinander", "3 nebeneinander"});

            final TextView movieTitle = playbackLabel("Filme");
            movieTitle.setPadding(0, dp(14), 0, 0);
            section.addView(movieTitle);
            final Spinner movieSpinner = playbackSpinner("Darstellung der Filme");
            movieSpinner.setAdapter(adapter);
            // The stored value is the position itself. The save path stores only values from 0 to
            // 3.
            movieSpinner.setSelection(preferences.getMovieGridColumns(), false);
            movieSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(
                    new MediaGridColumnsCallback(this, true)));
            section.addView(movieSpinner);

            final TextView seriesTitle = playbackLabel("Serien");
            seriesTitle.setPadding(0, dp(14), 0, 0);
            section.addView(seriesTitle);
            final Spinner seriesSpinner = playbackSpinner("Darstellung der Serien");
            seriesSpinner.setAdapter(adapter);
            seriesSpinner.setSelection(preferences.getSeriesGridColumns(), false);
            seriesSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(
                    new MediaGridColumnsCallback(this, false)));
            section.addView(seriesSpinner);
        } catch (Throwable ignored) {
            // Optional panel; the remaining settings stay usable without it.
        }
    }

    /**
     * Opening the editor abandons a running refresh. The generation increment makes its callback
     * and watchdog ignore results, and the controls are released. A null id opens an empty editor,
     * and an id that is no longer in the store is reported in the status line.
     */
    private void openPlaylist(String sourceId) {
        if (playlistRefreshInFlight) {
            playlistRefreshGeneration++;
            playlistRefreshInFlight = false;
            setPlaylistControlsBusy(false);
        }
        SourceConfig source = null;
        try {
            if (sourceId != null) {
                source = secureStore.find(sourceId);
                if (source == null) {
                    throw new IllegalStateException("Die ausgewählte Wiedergabeliste ist nicht mehr im sicheren Speicher vorhanden.");
                }
            }
            EmbeddedSourceEditor.show(this, source);
        } catch (Throwable error) {
            recordSettingsError("playlistEditorOpen", error);
            StringBuilder message = new StringBuilder("Wiedergabelisten-Editor konnte nicht geöffnet werden: ")
                    .append(error.getClass().getSimpleName());
            String detail = error.getMessage();
            if (detail != null) {
                message.append(" – ").append(detail);
            }
            showPlaylistMessage(message.toString(), R.color.danger);
        }
    }

    /**
     * Maps a stored percent to the closest option, using the midpoints between 100, 85, 70, 55 and
     * 40. For example, 80 gives position 1 (85 %), 62 gives position 3 (55 %), and anything below
     * 48 gives position 4.
     */
    private static int playerOverlayOpacityPosition(int percent) {
        if (percent >= 93) {
            return 0;
        }
        if (percent >= 78) {
            return 1;
        }
        if (percent >= 63) {
            return 2;
        }
        if (percent >= 48) {
            return 3;
        }
        return 4;
    }

    private void recordSettingsError(@NonNull String phase, @NonNull Throwable error) {
        StreamyDiagnostics.record(this, phase, error);
    }

    /**
     * Values outside 0 to 3 are stored as 0 (automatic). Position 2 stores 2 and position -1
     * stores 0.
     */
    static void saveMediaGridColumnsSelection(@NonNull SettingsActivity activity,
                                              int selected, boolean movies) {
        final int safeValue = selected >= 0 && selected <= 3 ? selected : 0;
        if (movies) {
            activity.preferences.setMovieGridColumns(safeValue);
        } else {
            activity.preferences.setSeriesGridColumns(safeValue);
        }
    }

    /**
     * Positions 0 to 3 map to 100, 85, 70 and 55 percent. Any other position, including a negative
     * one, stores 40.
     */
    static void savePlayerOverlayOpacitySelection(@NonNull SettingsActivity activity,
                                                  int position) {
        final int percent;
        switch (position) {
            case 0:
                percent = 100;
                break;
            case 1:
                percent = 85;
                break;
            case 2:
                percent = 70;
                break;
            case 3:
                percent = 55;
                break;
            default:
                percent = 40;
                break;
        }
        activity.preferences.setPlayerOverlayOpacityPercent(percent);
    }

    /**
     * Only rewrites the status text, and controls already bound stay as they are. The null check
     * covers failures that happen before the status view is bound.
     */
    private void showSettingsSafeMode(@Nullable String phase) {
        try {
            if (playlistStatusText != null) {
                playlistStatusText.setText("Sicherer Modus aktiv (" + phase
                        + "). Die übrigen Einstellungen bleiben verfügbar.");
            }
        } catch (Throwable ignored) {
            // Display fallback must never escalate a settings error.
        }
    }

    /**
     * Checks a running refresh once per second. It returns if the generation changed or the
     * refresh has already ended. Before the deadline, a repository with no running load ends the
     * refresh with a notice. After the deadline the controls are released but the in-flight flag
     * stays set, so no second refresh can start and the late callback can still finish this one.
     */
    final void watchPlaylistRefresh(int generation, long deadlineMillis) {
        if (generation != playlistRefreshGeneration || !playlistRefreshInFlight) {
            return;
        }
        if (SystemClock.elapsedRealtime() < deadlineMillis) {
            if (!repository.isLoadRunning()) {
                playlistRefreshInFlight = false;
                setPlaylistControlsBusy(false);
                showPlaylistMessage(CatalogLoadDiagnostics.decorate(
                        "Streamy 1.6.97 – Aktualisierung wurde beendet. Die Wiedergabelisten-Verwaltung ist wieder verfügbar."),
                        R.color.danger);
                return;
            }
            // Poll again in one second while the load is still running.
            refreshPlaylistButton.postDelayed(
                    new PlaylistRefreshWatchdog(this, generation, deadlineMillis), 1000L);
        } else {
            // Deadline reached: release the controls, the load itself keeps running.
            setPlaylistControlsBusy(false);
            // The refresh button stays disabled after the release, because the load is still
            // running.
            refreshPlaylistButton.setEnabled(false);
            showPlaylistMessage(CatalogLoadDiagnostics.decorate(
                    "Die Aktualisierung dauert auf diesem Fernseher länger. Sie läuft im Hintergrund weiter; die Sender werden geöffnet, sobald der Live-Teil fertig ist."),
                    R.color.muted);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        try {
            final Configuration configuration = base.getResources().getConfiguration();
            final boolean television =
                    (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
            final int smallestWidth = configuration.smallestScreenWidthDp;
            // On small non-TV screens, render with a slightly reduced density.
            if (!television && smallestWidth > 0 && smallestWidth < 600) {
                final Configuration adjusted = new Configuration(configuration);
                if (adjusted.densityDpi > 0) {
                    final int scaledDensity = Math.round(adjusted.densityDpi * 0.88F);
                    if (scaledDensity > 0) {
                        adjusted.densityDpi = scaledDensity;
                        base = base.createConfigurationContext(adjusted);
                    }
                }
            }
        } catch (Throwable ignored) {
            // Fall back to the unscaled context.
        }
        super.attachBaseContext(base);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The embedded editor receives the result after the default handling.
        super.onActivityResult(requestCode, resultCode, data);
        EmbeddedSourceEditor.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the embedded editor has changed the stored playlists. It reloads the spinner and
     * requests one device sync.
     */
    public void onEmbeddedPlaylistChanged() {
        try {
            refreshPlaylists();
            DeviceSyncScheduler.syncOnce(this);
        } catch (Throwable error) {
            recordSettingsError("embeddedPlaylistRefresh", error);
            showSettingsSafeMode("embeddedPlaylistRefresh");
        }
    }

    public void onEmbeddedPlaylistSaved() {
        // The list is reloaded first, so selectedPlaylist matches the store before a refresh of it
        // starts. The refresh is skipped if one is already in flight.
        onEmbeddedPlaylistChanged();
        refreshSelectedPlaylist();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The editor's open marker is written before the framework saves the rest of the state.
        EmbeddedSourceEditor.saveOpenMarkerFor(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The editor is restored from the marker after the framework has restored the views.
        EmbeddedSourceEditor.restoreFromInstanceState(this, savedInstanceState);
    }

}
