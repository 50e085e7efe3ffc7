/*
 * Plays one catalog entry full screen with Media3 and, for live entries, adds channel switching by
 * remote keys, on-screen buttons, swipes and a channel list, plus an EPG guide from which finished
 * programmes can be replayed. onStart builds the ExoPlayer through initializePlayer. Channel
 * changes, the container fallback and catch-up then reuse that player by swapping its media item.
 * onStop releases the player unless picture-in-picture is active. activeEntry, activeSource and
 * catchupPlayback form the shared state that key handling, overlays, the EPG ticker and the stall
 * watchdog all read. Two generation counters let callbacks from a replaced stream or an abandoned
 * guide request see that they are stale and return without acting.
 */
package de.drarora.streamy.ui;

import android.app.ActivityManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.ConfigurationCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.drarora.streamy.R;
import de.drarora.streamy.StreamyApplication;
import de.drarora.streamy.data.CatalogRepository;
import de.drarora.streamy.data.PlaybackResolver;
import de.drarora.streamy.model.Catalog;
import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.Programme;
import de.drarora.streamy.model.SourceConfig;
import de.drarora.streamy.settings.LiveBufferPolicy;
import de.drarora.streamy.settings.StreamyPreferences;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Media3 player with live channel navigation, EPG guide and catch-up playback.
 *
 * During live playback, the user can trigger either:
 *   - UP/DOWN  → quick channel switching
 *   - LIST     → full channel list overlay
 *   - GUIDE    → EPG guide overlay
 *
 * The guide fetches programme data from the source and can replay
 * a finished programme via catchup URL.
 */
public final class PlayerActivity extends AppCompatActivity {
    // Intent extra containing the live entry id to start playback for.
    public static final String EXTRA_ENTRY_ID = "entry_id";
    private static final int LONG_DPAD_UP_REPEAT_COUNT = 3;
    /**
     * Swipe thresholds in density-independent pixels. configureDeviceNavigation multiplies both by
     * the display density before handing them to ChannelSwipeResolver, so at density 2.0 the
     * distance threshold becomes 128 px and the velocity threshold 240.
     */
    private static final float MIN_CHANNEL_SWIPE_DISTANCE_DP = 64.0F;
    private static final float MIN_CHANNEL_SWIPE_VELOCITY_DP = 120.0F;
    /**
     * Bundle key under which onSaveInstanceState stores entryId. onCreate prefers it over the
     * intent extra, so a recreated activity resumes the channel last switched to rather than the
     * one it was launched with.
     */
    private static final String STATE_ENTRY_ID = "active_entry_id";
    // Preference snapshot and hardware-specific players created for this activity instance.
    private StreamyPreferences preferences;
    /**
     * The one ExoPlayer reused for every channel switch, container fallback and catch-up. It is
     * null before onStart and after releasePlayer, and hasPlaybackEngine tests exactly that.
     */
    private ExoPlayer player;
    /**
     * Kept after the player is built so playLiveEntry and playCatchup can replace the default
     * request headers on the factory the media source factory already uses, before the next media
     * item starts loading.
     */
    private DefaultHttpDataSource.Factory httpDataSourceFactory;
    // Controller chrome: video surface, EPG overlay, channel-list overlay and bottom action bar.
    private PlayerView playerView;
    private TextView playerTitle;
    private TextView playerClock;
    private DateFormat playerClockFormat;
    private View liveEpgPanel;
    private TextView liveEpgTitle;
    private TextView liveEpgTime;
    private ProgressBar liveEpgProgress;
    /**
     * Created around the player in initializeStreamyPlayer and released together with it in
     * releasePlayer.
     */
    private MediaSession mediaSession;
    /**
     * Id of the entry to play. It comes from the intent or from saved state, and playLiveEntry
     * overwrites it on every switch, so both a recreated activity and a player rebuilt in onStart
     * resolve the channel currently shown.
     */
    private String entryId;

    // Set of live channels visible in the controller UI for quick switching and list rendering.
    private final List<MediaEntry> liveEntries = new ArrayList<>();
    /**
     * Maps each entry id to its position in liveEntries, so activeLiveIndex is a lookup instead of
     * a scan. prepareLiveEntries rebuilds it together with the list; if an id appears twice, its
     * last position wins.
     */
    private final Map<String, Integer> liveEntryIndexes = new HashMap<>();
    // Repeat protection so continuous DPAD button presses do not skip through dozens of channels.
    private int consumedLiveDpadKey = KeyEvent.KEYCODE_UNKNOWN;
    private final Handler epgHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the live EPG panel once per second while shouldRunEpgTicker holds. Once it stops
     * holding, the runnable simply does not repost, and scheduleEpgTicker is what starts it again.
     */
    private final Runnable epgTicker = new Runnable() {
        @Override
        public void run() {
            updateLiveEpg();
            if (shouldRunEpgTicker()) {
                epgHandler.postDelayed(this, 1_000);
            }
        }
    };

    /**
     * Source and entry currently loaded. During catch-up activeEntry remains the live channel, and
     * catchupProgramme names the show being replayed.
     */
    private SourceConfig activeSource;
    private MediaEntry activeEntry;
    /**
     * Set once tryLiveFallback has switched containers for the current stream, so each stream gets
     * at most one fallback. playLiveEntry and playCatchup clear it.
     */
    private boolean fallbackAttempted;
    /**
     * Position captured by releasePlayer. When onStart rebuilds the player, a non-live entry
     * resumes from it. It is zeroed on every channel or catch-up change.
     */
    private long savedPosition;
    // Watchdog for frozen live sessions. Values are the millis after which a stream is treated as stuck.
    private static final long PLAYBACK_PROGRESS_STALL_MS = 6_000L;
    private static final long PLAYBACK_PROGRESS_LONG_STALL_MS = 60_000L;
    /**
     * Number of quick restarts made at the 6 s limit before runPlaybackWatchdog moves to the 60 s
     * limit.
     */
    private static final int MAX_PLAYBACK_RECOVERY_ATTEMPTS = 3;

    /**
     * Loads the full EPG for XTREAM sources. It is created in initializeCatchupGuide and closed
     * and nulled in onDestroy; openEpgGuide skips the remote load while it is null.
     */
    private CatalogRepository guideRepository;

    private ChannelListAdapter channelListAdapter;
    private ListView channelList;
    /**
     * Main-thread handler shared by the clock ticker and the playback watchdog. For that reason
     * onStop and releasePlayer remove the watchdog from this handler.
     */
    private final Handler clockHandler = new Handler(Looper.getMainLooper());

    /**
     * Redraws the clock, then reposts itself for the next whole minute. For example, 45,000 ms
     * past a minute gives a delay of 60,000 − 45,000 = 15,000 ms, so the display changes right as
     * the minute turns. The ticker stops reposting when the clock is disabled or the activity is
     * in picture-in-picture.
     */
    private final Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            updatePlayerClock();
            if (!showPlayerClock || inPictureInPicture) {
                return;
            }
            long now = System.currentTimeMillis();
            clockHandler.postDelayed(this, 60_000 - (now % 60_000));
        }
    };
    /**
     * Calls runPlaybackWatchdog. schedulePlaybackWatchdog posts it every 2 s, and only while a
     * plain live stream is loaded.
     */
    private final Runnable playbackWatchdog = new PlaybackWatchdog(this);
    private TextView previousChannelButton;
    private TextView channelListButton;
    private TextView nextChannelButton;
    private TextView channelListCurrent;
    private TextView channelListHint;
    private TextView videoResizeButton;
    private View liveNavigationBar;
    private View channelListScrim;
    private View channelListPanel;

    private TextView epgGuideButton;
    private View epgGuideScrim;
    private View epgGuidePanel;
    private TextView epgGuideTitle;
    private TextView epgGuideStatus;
    private ListView epgGuideList;
    private EpgGuideAdapter epgGuideAdapter;
    private final List<Programme> epgGuideProgrammes = new ArrayList<>();
    private DateFormat epgGuideDayFormat;
    private DateFormat epgTimeFormat;
    /**
     * True while the guide overlay is shown. dispatchKeyEvent then leaves every key to default
     * handling so the guide list receives them.
     */
    private boolean epgGuideOpen;
    /**
     * True while a finished programme is replayed. It keeps the seek controls visible, keeps the
     * watchdog from being scheduled and blocks tryLiveFallback.
     */
    private boolean catchupPlayback;
    private Programme catchupProgramme;
    /**
     * Incremented for each remote guide load and on every close of the guide. A load result whose
     * captured number no longer matches is dropped.
     */
    private int epgGuideGeneration;
    /**
     * Incremented by each attachPlaybackListener and by releasePlayer. Every listener captures the
     * value it was created with and ignores events once the two differ, so errors from a replaced
     * stream cannot trigger a fallback or a toast.
     */
    private int playbackGeneration;
    private Player.Listener playbackListener;
    // Controller-driven visibility/PiP flags used to decide which overlays should be visible.
    private boolean controllerVisible;
    private boolean channelListOpen;
    private OnBackPressedCallback channelListBackCallback;
    private OnBackPressedCallback epgGuideBackCallback;
    private boolean inPictureInPicture;
    /**
     * Set by updateLiveEpg only when it has a programme (or the catch-up programme) to show. The
     * EPG panel is visible only while this is true.
     */
    private boolean liveEpgAvailable;
    // Decoder recovery state reset for each live channel change.
    private boolean audioTrackRecoveryAttempted;
    /**
     * Limits the unsupported-audio toast to one per stream. It is reset whenever a new stream
     * starts.
     */
    private boolean unsupportedAudioNoticeShown;
    private boolean showPlayerClock;
    private boolean showChannelTitle;
    private boolean showPlayerEpg;
    /**
     * Restarts made since playback last advanced. Only the attempts below
     * MAX_PLAYBACK_RECOVERY_ATTEMPTS are counted, so it never goes above that value.
     */
    private int stallRecoveryAttempts;

    /**
     * −1 means no position has been recorded yet, so the first check that finds the player playing
     * counts as progress.
     */
    private long lastPlaybackPosition = -1L;

    /**
     * elapsedRealtime of the last observed progress. A monotonic clock is used so that changes to
     * the wall clock cannot make the stream look stalled.
     */
    private long lastPlaybackProgressRealtime;
    // Non-TV touch devices switch live channels by swiping in the player.
    private GestureDetector channelSwipeDetector;
    private boolean touchChannelNavigationEnabled;
    /**
     * Set through keepNumericChannelController.
     */
    private NumericChannelController numericChannelController;

    /**
     * Inflates the layout, looks up the views, restores entryId, then wires overlays and
     * preferences. The player itself is not built here but in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BrowserTabInstaller.applyThemeAndInstallLater(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        playerView = findViewById(R.id.playerView);
        // Auto-show is off. showPlaybackController shows the controller explicitly after each
        // start, channel switch and catch-up.
        playerView.setControllerAutoShow(false);
        playerView.setControllerAnimationEnabled(false);
        playerTitle = findViewById(R.id.playerTitle);
        playerClock = findViewById(R.id.playerClock);
        liveEpgPanel = findViewById(R.id.liveEpgPanel);
        liveEpgTitle = findViewById(R.id.liveEpgTitle);
        liveEpgTime = findViewById(R.id.liveEpgTime);
        liveEpgProgress = findViewById(R.id.liveEpgProgress);
        liveNavigationBar = findViewById(R.id.liveNavigationBar);

        previousChannelButton = findViewById(R.id.previousChannelButton);

        channelListButton = findViewById(R.id.channelListButton);

        nextChannelButton = findViewById(R.id.nextChannelButton);

        channelListScrim = findViewById(R.id.channelListScrim);

        channelListPanel = findViewById(R.id.channelListPanel);

        channelListCurrent = findViewById(R.id.channelListCurrent);

        channelListHint = findViewById(R.id.channelListHint);

        channelList = findViewById(R.id.channelList);

        // On a fresh launch the intent extra names the entry. After recreation the saved id wins,
        // with the intent extra as the default when nothing was saved.
        if (savedInstanceState == null) {
            entryId = getIntent().getStringExtra(EXTRA_ENTRY_ID);
        } else {
            entryId = savedInstanceState.getString(STATE_ENTRY_ID, getIntent().getStringExtra(EXTRA_ENTRY_ID));
        }
        preferences = new StreamyPreferences(this);
        playerClockFormat = android.text.format.DateFormat.getTimeFormat(this);
        epgTimeFormat = android.text.format.DateFormat.getTimeFormat(this);
        channelListAdapter = new ChannelListAdapter();
        channelList.setAdapter(channelListAdapter);
        // Order matters here. initializeCatchupGuide finds the guide views that
        // fitChannelPanelToScreen resizes. configureDeviceNavigation sets
        // touchChannelNavigationEnabled, which that method branches on. installVideoResizeButton
        // creates the button that readPlayerSettings labels and tints.
        initializeCatchupGuide();
        configureDeviceNavigation();
        configureChannelNavigationActions();
        fitChannelPanelToScreen();
        installVideoResizeButton();
        readPlayerSettings();
        // Keeps controllerVisible and the overlays in step with the real controller. When the
        // controller hides and no list is open, focus returns to the PlayerView so remote keys
        // have a focused target.
        playerView.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) visibility -> {
                    controllerVisible = visibility == View.VISIBLE;
                    updatePlayerChromeVisibility();
                    scheduleEpgTicker();
                    if (!controllerVisible && !channelListOpen) {
                        playerView.requestFocus();
                    }
                });
        immersive();
    }

    //here we enable and install the touch-swipe for channel switching.
    private void configureDeviceNavigation() {
        // Swipe navigation applies only to devices that are not televisions and report a
        // touchscreen. Everything else relies on keys and buttons.
        touchChannelNavigationEnabled =
                !isTelevisionDevice() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        channelListHint.setText(touchChannelNavigationEnabled
                ? touchChannelNavigationHint() : getString(R.string.channel_navigation_hint));
        if (!touchChannelNavigationEnabled) {
            return;
        }
        // Thresholds are converted from dp to pixels once here and captured by the listener below.
        float density = getResources().getDisplayMetrics().density;
        float distance = MIN_CHANNEL_SWIPE_DISTANCE_DP * density;
        float velocity = MIN_CHANNEL_SWIPE_VELOCITY_DP * density;
        channelSwipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // Swipes are ignored while the channel list covers the player or the activity is
                // in picture-in-picture. A null start event yields no switch.
                if (start == null || end == null || channelListOpen || inPictureInPicture) {
                    return false;
                }
                // ChannelSwipeResolver turns the gesture into an offset. 0 means the gesture did
                // not qualify; otherwise the offset's sign picks the direction that
                // switchLiveChannel applies.
                int offset = ChannelSwipeResolver.resolve(
                        end.getX() - start.getX(), end.getY() - start.getY(), velocityX, distance, velocity);
                if (offset == 0) {
                    return false;
                }
                switchLiveChannel(offset);
                return true;
            }
        });
        attachTouchNavigation(playerView);
    }

    /**
     * Feeds every touch event to the swipe detector but returns false, so the PlayerView's own
     * touch handling, such as toggling the controller on a tap, still runs.
     */
    private void attachTouchNavigation(View target) {
        if (target != null && channelSwipeDetector != null) {
            target.setOnTouchListener((view, event) -> {
                channelSwipeDetector.onTouchEvent(event);
                return false;
            });
        }
    }

    /**
     * Chooses the hint by the language code of the first configured locale, or the default locale
     * when none is set. Languages without their own case get the same text as the "de" case.
     */
    private String touchChannelNavigationHint() {
        Locale locale = ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0);
        String language = locale == null ? Locale.getDefault().getLanguage() : locale.getLanguage();

        switch (language) {
            case "de":
                return "Touch: Im Player nach links oder rechts wischen. Die Schaltfläche darunter öffnet die Senderliste.";
            case "en":
                return "Touch: Swipe left or right in the player. The button below opens the channel list.";
            case "es":
                return "Táctil: desliza el reproductor a izquierda o derecha. El botón inferior abre la lista de canales.";
            case "fr":
                return "Tactile : balayez le lecteur vers la gauche ou la droite. Le bouton ci-dessous ouvre la liste des chaînes.";
            case "it":
                return "Touch: scorri a sinistra o a destra nel player. Il pulsante sotto apre l’elenco dei canali.";
            case "pl":
                return "Dotyk: przesuń w lewo lub w prawo w odtwarzaczu. Przycisk poniżej otwiera listę kanałów.";
            case "tr":
                return "Dokunmatik: oynatıcıda sola veya sağa kaydırın. Aşağıdaki düğme kanal listesini açar.";
            default:
                return "Touch: Im Player nach links oder rechts wischen. Die Schaltfläche darunter öffnet die Senderliste.";
        }
    }

    /**
     * The back callback starts disabled and openChannelList enables it, so back only closes the
     * list while the list is open and otherwise behaves normally.
     */
    private void configureChannelNavigationActions() {
        channelListBackCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                closeChannelList(true);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, channelListBackCallback);
        previousChannelButton.setOnClickListener(view -> switchLiveChannel(-1));
        nextChannelButton.setOnClickListener(view -> switchLiveChannel(1));
        channelListButton.setOnClickListener(view -> openChannelList());
        channelListScrim.setOnClickListener(view -> closeChannelList(true));
        findViewById(R.id.channelListClose).setOnClickListener(view -> closeChannelList(true));
        findViewById(R.id.channelListTop).setOnClickListener(view -> scrollChannelListToBeginning());
        // Positions outside liveEntries are ignored. A valid tap plays that channel and then
        // closes the list with the controls left visible.
        channelList.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < liveEntries.size()) {
                playLiveEntry(liveEntries.get(position));
                closeChannelList(true);
            }
        });
    }

    /**
     * Sizes the channel panel and lays out the bottom bar and EPG panel for touch or remote use.
     * The panel width is the smaller of the screen width and 420 dp; for example, at density 2.0
     * on a 720 px wide screen, min(720, 840) gives 720 px.
     */
    private void fitChannelPanelToScreen() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float density = getResources().getDisplayMetrics().density;
        int preferredWidth = Math.round(420 * density);
        ViewGroup.LayoutParams panelParams = channelListPanel.getLayoutParams();
        panelParams.width = Math.min(screenWidth, preferredWidth);
        channelListPanel.setLayoutParams(panelParams);

        ViewGroup.MarginLayoutParams navigationParams =
                (ViewGroup.MarginLayoutParams) liveNavigationBar.getLayoutParams();
        LinearLayout.LayoutParams previousParams =
                (LinearLayout.LayoutParams) previousChannelButton.getLayoutParams();
        LinearLayout.LayoutParams centerParams =
                (LinearLayout.LayoutParams) channelListButton.getLayoutParams();
        LinearLayout.LayoutParams nextParams =
                (LinearLayout.LayoutParams) nextChannelButton.getLayoutParams();
        ViewGroup.MarginLayoutParams epgParams =
                (ViewGroup.MarginLayoutParams) liveEpgPanel.getLayoutParams();
        channelListButton.setSingleLine(true);
        // On touch devices swipes replace the previous and next buttons, so only a compact list
        // button is kept, anchored to the bottom start corner with smaller text and padding.
        if (touchChannelNavigationEnabled) {
            previousChannelButton.setVisibility(View.GONE);
            nextChannelButton.setVisibility(View.GONE);
            liveNavigationBar.setBackground(null);
            liveNavigationBar.setPadding(0, 0, 0, 0);

            int horizontalMargin = Math.round(8 * density);
            navigationParams.setMarginStart(horizontalMargin);
            navigationParams.setMarginEnd(horizontalMargin);
            navigationParams.bottomMargin = horizontalMargin;
            navigationParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            ((FrameLayout.LayoutParams) navigationParams).gravity = Gravity.BOTTOM | Gravity.START;

            centerParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            centerParams.height = Math.round(40 * density);
            centerParams.weight = 0;
            centerParams.setMarginStart(0);
            centerParams.setMarginEnd(0);
            channelListButton.setMinWidth(Math.round(112 * density));
            channelListButton.setPadding(
                    Math.round(10 * density), 0, Math.round(10 * density), 0);
            channelListButton.setTextSize(13);
            channelListButton.setIncludeFontPadding(false);

            playerTitle.setTextSize(13);
            playerTitle.setSingleLine(true);
            playerTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            playerTitle.setIncludeFontPadding(false);
            // Leaves 96 dp of the screen width for the clock. On a 1080 px screen at density 3 the
            // title may be at most 1080 − 288 = 792 px wide.
            playerTitle.setMaxWidth(screenWidth - Math.round(96 * density));
            ViewGroup.MarginLayoutParams titleParams =
                    (ViewGroup.MarginLayoutParams) playerTitle.getLayoutParams();
            titleParams.height = Math.round(36 * density);
            titleParams.topMargin = Math.round(28 * density);
            playerTitle.setLayoutParams(titleParams);
            int titleHorizontalPadding = Math.round(10 * density);
            playerTitle.setPadding(titleHorizontalPadding, 0, titleHorizontalPadding, 0);
            playerClock.setTextSize(13);
            playerClock.setGravity(Gravity.CENTER);
            playerClock.setIncludeFontPadding(false);
            ViewGroup.MarginLayoutParams clockParams =
                    (ViewGroup.MarginLayoutParams) playerClock.getLayoutParams();
            clockParams.height = Math.round(36 * density);
            clockParams.topMargin = titleParams.topMargin;
            playerClock.setLayoutParams(clockParams);
            int clockHorizontalPadding = Math.round(10 * density);
            playerClock.setPadding(clockHorizontalPadding, 0, clockHorizontalPadding, 0);

            int epgPadding = Math.round(10 * density);
            liveEpgPanel.setPadding(epgPadding, epgPadding, epgPadding, epgPadding);
            liveEpgTitle.setTextSize(14);
            liveEpgTime.setTextSize(12);
            epgGuideButton.setTextSize(13);
            ViewGroup.LayoutParams epgButtonParams = epgGuideButton.getLayoutParams();
            epgButtonParams.width = Math.round(72 * density);
            epgButtonParams.height = Math.round(40 * density);
            epgGuideButton.setLayoutParams(epgButtonParams);
            epgGuideButton.setMinWidth(0);
            epgGuideButton.setPadding(epgPadding, 0, epgPadding, 0);

            epgGuideTitle.setTextSize(16);
            epgGuideTitle.setSingleLine(true);
            epgGuideTitle.setIncludeFontPadding(false);
            epgGuideTitle.setMaxWidth(screenWidth - Math.round(80 * density));

            epgGuideStatus.setTextSize(13);
            epgGuideStatus.setIncludeFontPadding(false);

            View epgCloseButton = findViewById(R.id.epgGuideClose);
            ViewGroup.LayoutParams epgCloseParams = epgCloseButton.getLayoutParams();
            epgCloseParams.width = epgCloseParams.height = Math.round(40 * density);
            epgCloseButton.setLayoutParams(epgCloseParams);
            int closePadding = Math.round(6 * density);
            epgCloseButton.setPadding(closePadding, closePadding, closePadding, closePadding);
            if (epgCloseButton instanceof TextView) {
                ((TextView) epgCloseButton).setTextSize(18);
            }
            // Lifts the EPG panel 64 dp so it sits above the compact navigation bar.
            epgParams.bottomMargin = Math.round(64 * density);
        } else {
            previousChannelButton.setVisibility(View.VISIBLE);
            nextChannelButton.setVisibility(View.VISIBLE);
            liveNavigationBar.setBackground(null);
            liveNavigationBar.setPadding(0, 0, 0, 0);

            int tvMargin = Math.round(14 * density);
            navigationParams.setMarginStart(tvMargin);
            navigationParams.setMarginEnd(tvMargin);
            navigationParams.bottomMargin = tvMargin;
            navigationParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            previousParams.width = Math.round(150 * density);
            previousParams.height = Math.round(48 * density);
            previousParams.weight = 0;

            centerParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            centerParams.height = Math.round(48 * density);
            centerParams.weight = 0;
            int tvChannelMargin = Math.round(5 * density);
            centerParams.setMarginStart(tvChannelMargin);
            centerParams.setMarginEnd(tvChannelMargin);

            nextParams.width = Math.round(150 * density);
            nextParams.height = Math.round(48 * density);
            nextParams.weight = 0;
            channelListButton.setMinWidth(Math.round(144 * density));
            channelListButton.setIncludeFontPadding(true);
            previousChannelButton.setTextSize(14);
            nextChannelButton.setTextSize(14);
            int navigationButtonPadding = Math.round(12 * density);
            previousChannelButton.setPadding(navigationButtonPadding, 0, navigationButtonPadding, 0);
            nextChannelButton.setPadding(navigationButtonPadding, 0, navigationButtonPadding, 0);
            int centerPadding = Math.round(15 * density);
            channelListButton.setPadding(centerPadding, 0, centerPadding, 0);
            epgParams.bottomMargin = Math.round(72 * density);
        }
        // Both branches edit the same parameter objects, so they are applied once at the end,
        // which makes each view request a new layout.
        liveNavigationBar.setLayoutParams(navigationParams);
        previousChannelButton.setLayoutParams(previousParams);
        channelListButton.setLayoutParams(centerParams);
        nextChannelButton.setLayoutParams(nextParams);
        liveEpgPanel.setLayoutParams(epgParams);
        // Labels depend on the touch flag, which differs between the branches above.
        updateLiveNavigationLabels();
    }

    /**
     * Deferred through the view's message queue so it runs after the change has been dispatched.
     * It then recomputes the panel width and the resize mode, since "auto" depends on orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        playerView.post(() -> {
            fitChannelPanelToScreen();
            applyVideoResizeMode(preferences.getPlayerResizeMode());
        });
    }

    /**
     * Key routing in order: the numeric channel controller, then the open guide, then the key-up
     * of a consumed channel key, then the open channel list, then live channel keys. Anything left
     * goes to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Number entry gets the first chance at every key, so digit handling works whichever
        // overlay is open.
        if (NumericChannelController.handleForActivity(this, event)) {
            return true;
        }
        // While the guide is open no channel shortcuts apply; the guide list and its buttons
        // receive the keys unchanged.
        if (epgGuideOpen) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        // Swallows the key-up that belongs to a channel key already acted on and re-arms that key
        // for its next press.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == consumedLiveDpadKey) {
            consumedLiveDpadKey = KeyEvent.KEYCODE_UNKNOWN;
            return true;
        }
        // With the list open, HOME jumps to the first row. UP on the first row and DOWN on the
        // last row are consumed (both down and up events), so focus cannot leave the list at its
        // ends.
        if (channelListOpen) {
            if (keyCode == KeyEvent.KEYCODE_MOVE_HOME) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    scrollChannelListToBeginning();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && channelList.getSelectedItemPosition() == 0) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    && channelList.getSelectedItemPosition() >= liveEntries.size() - 1) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Channel shortcuts apply only to live playback. Keys during VOD playback reach the
        // controller normally.
        if (activeEntry == null || activeEntry.getKind() != MediaEntry.Kind.LIVE) {
            return super.dispatchKeyEvent(event);
        }

        // live tv channel switching using remote devices; left/right only while the controller is hidden
        boolean nextChannel = keyCode == KeyEvent.KEYCODE_CHANNEL_UP
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !controllerVisible);
        boolean previousChannel = keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || keyCode == KeyEvent.KEYCODE_PAGE_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !controllerVisible);
        // Down and up events of a channel key are both consumed. Only the first ACTION_DOWN
        // switches; auto-repeats carry the same key code and are skipped until release.
        if (nextChannel) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode != consumedLiveDpadKey) {
                consumedLiveDpadKey = keyCode;
                switchLiveChannel(1);
            }
            return true;
        }
        if (previousChannel) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode != consumedLiveDpadKey) {
                consumedLiveDpadKey = keyCode;
                switchLiveChannel(-1);
            }
            return true;
        }
        // GUIDE opens the EPG overlay on key down and consumes the key up as well.
        if (keyCode == KeyEvent.KEYCODE_GUIDE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                openEpgGuide();
            }
            return true;
        }
        // MENU opens the channel list in the same way.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                openChannelList();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Copies the overlay preferences into fields and applies the controller timeout, resize mode
     * and overlay opacity. onCreate calls it, and so does every onResume.
     */
    private void readPlayerSettings() {
        showPlayerClock = preferences.isPlayerClockEnabled();
        showChannelTitle = preferences.isPlayerChannelTitleEnabled();
        showPlayerEpg = preferences.isPlayerEpgEnabled();
        playerView.setControllerShowTimeoutMs(preferences.getPlayerControllerTimeoutMs());
        applyVideoResizeMode(preferences.getPlayerResizeMode());
        applyPlayerOverlayOpacity();
    }

    /**
     * Settings are read again on every resume, so preference changes made while the activity was
     * not in front take effect. The tickers and the watchdog are restarted because onStop removed
     * them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        readPlayerSettings();
        updatePlayerChromeVisibility();
        scheduleEpgTicker();
        scheduleClockTicker();
        schedulePlaybackWatchdog();
    }

    /**
     * The player is built only when none exists. After a stop in picture-in-picture it is still
     * alive, while after a normal stop releasePlayer has nulled it and a new one is created for
     * the same entryId.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!hasPlaybackEngine()) {
            initializePlayer();
        }
        scheduleClockTicker();
        schedulePlaybackWatchdog();
    }

    /**
     * Resolves the entry and the active source through the application, checks the resolved URL,
     * then sets up the live list and controls before building the player. Each failure shows a
     * toast and finishes the activity.
     */
    private void initializePlayer() {
        StreamyApplication application = (StreamyApplication) getApplication();
        MediaEntry entry = application.resolveEntry(entryId);
        SourceConfig source = application.getActiveSource();
        if (entry == null || source == null) {
            Toast.makeText(this, R.string.open_content_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // PlaybackResolver returns an empty string when no URL can be built for this source and
        // entry, which is treated as unplayable.
        String uri = PlaybackResolver.resolve(source, entry);
        if (uri.isEmpty()) {
            Toast.makeText(this, R.string.player_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (uri.toLowerCase(Locale.ROOT).startsWith("http://") && !source.isCleartextAccepted()) {
            Toast.makeText(this, R.string.http_must_be_enabled, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        playerTitle.setText(entry.getName());
        activeEntry = entry;
        activeSource = source;
        // The new player plays the entry itself, so a catch-up left behind ends here.
        catchupPlayback = false;
        catchupProgramme = null;
        ResumeGate.rememberLiveEntry(this, entry);
        // prepareLiveEntries must come first, because configureLiveControls calls
        // updateLiveNavigationLabels, which reads liveEntries.
        prepareLiveEntries(application.getCatalog());
        configureLiveControls(application.getCatalog(), entry);
        // The "compatibility" player mode turns off the FFmpeg extension and keeps the default
        // audio output options.
        boolean compatibility = "compatibility".equals(preferences.getPlayerMode());
        initializeStreamyPlayer(entry, source, uri, compatibility);
    }

    /**
     * Builds the ExoPlayer with headers, renderers, track preferences and, for live streams, a
     * buffer policy. It then attaches the listener and media session, loads the item and starts
     * playback with the controller shown.
     */
    private void initializeStreamyPlayer(MediaEntry entry, SourceConfig source, String uri, boolean compatibility) {

        playerView.setVisibility(View.VISIBLE);
        AudioAttributes audioAttributes =
                new AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .setUsage(C.USAGE_MEDIA)
                        .build();
        // Redirects from https to http are followed only when the source accepts cleartext,
        // matching the http check done before playback.
        httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Streamy/1.6.4 Android")
                .setAllowCrossProtocolRedirects(source.isCleartextAccepted())
                //sets headers from the entry
                .setDefaultRequestProperties(entry.getRequestHeaders());
        boolean ffmpegAvailable = !compatibility && FfmpegLibrary.isAvailable();
        // Prefer the FFmpeg extension renderers when available; compatibility mode keeps the platform decoders.
        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(this)
                        .setExtensionRendererMode(
                                ffmpegAvailable
                                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
                        .setEnableDecoderFallback(true);
        // Outside compatibility mode, float audio output and audio playback-parameter processing
        // are both disabled on the renderers.
        if (!compatibility) {
            renderersFactory.setEnableAudioFloatOutput(false)
                    .setEnableAudioOutputPlaybackParameters(false);
        }
        // Audio language preference follows the listed order. Channel count is limited to what the
        // device supports, but a track outside audio constraints may still be chosen when nothing
        // fits; tracks beyond renderer capabilities are never chosen.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(
                trackSelector
                        .buildUponParameters()
                        .setPreferredAudioLanguages("deu", "ger", "de", "und", "eng")
                        .setConstrainAudioChannelCountToDeviceCapabilities(true)
                        .setExceedAudioConstraintsIfNecessary(true)
                        .setExceedRendererCapabilitiesIfNecessary(false)
        );

        DefaultMediaSourceFactory mediaSourceFactory =
                new DefaultMediaSourceFactory(this)
                        .setDataSourceFactory(httpDataSourceFactory);
        // Surface detach and player release get 500 ms on television devices and 2 s elsewhere
        // before the player gives up waiting.
        long detachTimeoutMillis = isTelevisionDevice() ? 500 : 2_000;
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(trackSelector)
                .setDetachSurfaceTimeoutMs(detachTimeoutMillis)
                .setReleaseTimeoutMs(detachTimeoutMillis);
        // Only live streams get a custom load control, with durations and optional byte target
        // from LiveBufferPolicy. VOD keeps the default buffering.
        if (entry.getKind() == MediaEntry.Kind.LIVE) {
            LiveBufferPolicy bufferPolicy = liveBufferPolicy();
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder()
                    .setBufferDurationsMsForStreaming(
                            bufferPolicy.getMinBufferMs(),
                            bufferPolicy.getMaxBufferMs(),
                            bufferPolicy.getBufferForPlaybackMs(),
                            bufferPolicy.getBufferForPlaybackAfterRebufferMs())
                    .setPrioritizeTimeOverSizeThresholdsForStreaming(
                            bufferPolicy.shouldPrioritizeTimeOverSizeThresholds());
            // C.LENGTH_UNSET from the policy means no byte target is set and the load control's
            // default applies.
            if (bufferPolicy.getTargetBufferBytes() != C.LENGTH_UNSET) {
                loadControlBuilder.setTargetBufferBytes(bufferPolicy.getTargetBufferBytes());
            }
            playerBuilder.setLoadControl(loadControlBuilder.build());
        }
        player = playerBuilder.build();
        // Passing true lets the player request and manage audio focus itself.
        player.setAudioAttributes(audioAttributes, true);
        // Attached before prepare, so errors from the very first load already reach the fallback
        // logic.
        attachPlaybackListener();
        mediaSession = new MediaSession.Builder(this, player).build();
        playerView.setPlayer(player);
        requestPlaybackFocus();
        MediaItem mediaItem = mediaItem(entry, uri);
        // Live items start at the stream's default position. Other entries resume at
        // savedPosition, which is 0 on a first start and the last position after a rebuild.
        if (entry.getKind() == MediaEntry.Kind.LIVE) {
            player.setMediaItem(mediaItem);
        } else {
            player.setMediaItem(mediaItem, savedPosition);
        }
        // Prepare the stream and automatically start playback.
        player.prepare();
        player.play();
        resetPlaybackWatchdog();
        showPlaybackController();
    }

    /**
     * Gathers device facts for LiveBufferPolicy. Without an ActivityManager, memory is estimated
     * from the VM heap limit in whole megabytes, with at least 1; for example, a 268,435,456-byte
     * limit gives 256.
     */
    private LiveBufferPolicy liveBufferPolicy() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        boolean lowRamDevice = activityManager != null && activityManager.isLowRamDevice();
        int memoryClassMegabytes = activityManager == null
                ? (int) Math.max(1L, Runtime.getRuntime().maxMemory() / (1024L * 1024L))
                : activityManager.getMemoryClass();

        return LiveBufferPolicy.create(
                preferences.getLiveBufferProfile(),
                isTelevisionDevice(),
                lowRamDevice,
                memoryClassMegabytes
        );
    }

    /**
     * A device counts as a television when the UI mode type says so or when it reports the
     * leanback feature.
     */
    private boolean isTelevisionDevice() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    // Checks whether the ExoPlayer has been created.

    private boolean hasPlaybackEngine() {
        return player != null;
    }

    /**
     * False whenever no player exists, so callers such as onUserLeaveHint need no null check.
     */
    private boolean isPlaybackPlaying() {
        return player != null && player.isPlaying();
    }

    private void requestPlaybackFocus() {

        playerView.requestFocus();
    }

    /**
     * Sets the flag before showing the controller so updatePlayerChromeVisibility and the EPG
     * ticker act on the new state at once, without waiting for the visibility listener.
     */
    private void showPlaybackController() {
        // PlaybackController helper: show the playerview controls
        controllerVisible = true;
        playerView.showController();
        updatePlayerChromeVisibility();
        scheduleEpgTicker();
    }

    /**
     * Mirror of showPlaybackController. openChannelList uses it so the controller does not sit on
     * top of the list.
     */
    private void hidePlaybackController() {
        playerView.hideController();
        controllerVisible = false;
        updatePlayerChromeVisibility();
        scheduleEpgTicker();
    }

    // Whether the PlayerView controller is fully shown.
    private boolean isPlaybackControllerVisible() {
        return playerView.isControllerFullyVisible();
    }

    /**
     * Replaces the previous listener with a new one tied to a new generation. Every new stream
     * therefore gets a fresh listener, and late events from the old stream are ignored.
     */
    private void attachPlaybackListener() {
        if (player == null) {
            return;
        }
        if (playbackListener != null) {
            player.removeListener(playbackListener);
        }

        int generation = ++playbackGeneration;
        playbackListener =
                new Player.Listener() {
                    @Override
                    public void onTracksChanged(Tracks tracks) {
                        // Returns early for a stale generation, a released player, or a track set
                        // without audio (for example while tracks are still unknown).
                        if (player == null || generation != playbackGeneration
                                || !tracks.containsType(C.TRACK_TYPE_AUDIO)) {
                            return;
                        }

                        // When audio exists but no track can be decoded, the user is told once per
                        // stream and no selection is attempted.
                        if (!tracks.isTypeSupported(C.TRACK_TYPE_AUDIO)) {
                            if (!unsupportedAudioNoticeShown) {
                                unsupportedAudioNoticeShown = true;
                                Toast.makeText(
                                        PlayerActivity.this,
                                        R.string.audio_unsupported_hint,
                                        Toast.LENGTH_LONG).show();
                            }
                            return;
                        }

                        // Audio is present and supported but nothing was selected. A single
                        // attempt per stream picks the first decodable track.
                        if (!tracks.isTypeSelected(C.TRACK_TYPE_AUDIO)
                                && !audioTrackRecoveryAttempted) {
                            selectFirstSupportedAudio(tracks);
                        }
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        // A current-generation error first tries the one-time container fallback.
                        // The toast appears only when the fallback does not apply or cannot build
                        // a URL.
                        if (generation != playbackGeneration || tryLiveFallback()) {
                            return;
                        }
                        Toast.makeText(PlayerActivity.this, R.string.player_error, Toast.LENGTH_LONG).show();
                    }
                };
        player.addListener(playbackListener);
    }

    /**
     * Sets the attempt flag before searching, so a failed search is not retried on the next track
     * change. Groups are scanned in order and the first supported track becomes an override for
     * the audio type; for example, with groups [unsupported AC-3, supported AAC] the AAC track is
     * chosen.
     */
    private void selectFirstSupportedAudio(Tracks tracks) {
        audioTrackRecoveryAttempted = true;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) {
                continue;
            }
            for (int track = 0; track < group.length; track++) {
                if (group.isTrackSupported(track)) {
                    player.setTrackSelectionParameters(
                            player.getTrackSelectionParameters()
                                    .buildUpon()
                                    .setOverrideForType(
                                            new TrackSelectionOverride(
                                                    group.getMediaTrackGroup(), track))
                                    .build());
                    return;
                }
            }
        }
    }

    /**
     * Uses the entry's own extension to pick the MIME type.
     */
    private MediaItem mediaItem(MediaEntry entry, String uri) {
        return mediaItem(entry, uri, entry.getExtension());
    }

    /** The extension names the container that uri plays. */
    private MediaItem mediaItem(MediaEntry entry, String uri, String extension) {
        MediaItem.Builder item =
                new MediaItem.Builder()
                        .setUri(Uri.parse(uri))
                        .setMediaId(entry.getId())
                        .setMediaMetadata(
                                new MediaMetadata.Builder().setTitle(entry.getName()).build());
        // The extension is appended after a space so both the URL and the extension are
        // matched. For example, a URL ending "/live/42" with extension "mpd" gives a string ending
        // in " mpd", which is DASH. "m3u8" anywhere selects HLS. Without a match no MIME type is
        // set, and Media3 infers it from the URI.
        String lower = (uri + " " + extension).toLowerCase(Locale.ROOT);
        // Set the mime type from the uri or the extension.
        if (lower.contains("m3u8")) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (lower.contains(".mpd") || lower.endsWith(" mpd")) {
            item.setMimeType(MimeTypes.APPLICATION_MPD);
        }
        return item.build();
    }

    /**
     * Retries a failing live stream once with the other container. This applies only to plain live
     * playback from an XTREAM source with no direct URL, and not during catch-up.
     */
    private boolean tryLiveFallback() {
        boolean canFallback = !catchupPlayback
                && !fallbackAttempted
                && player != null
                && activeEntry != null
                && activeSource != null
                && activeEntry.getKind() == MediaEntry.Kind.LIVE
                && activeSource.getType() == SourceConfig.Type.XTREAM
                && activeEntry.getDirectUrl().isEmpty();
        if (!canFallback) {
            return false;
        }
        // The retry is a new stream, so the audio recovery and notice flags start over for it.
        fallbackAttempted = true;
        audioTrackRecoveryAttempted = false;
        unsupportedAudioNoticeShown = false;
        String currentExtension = activeEntry.getExtension().toLowerCase(Locale.ROOT);
        // An "m3u8" entry falls back to "ts"; any other extension, "ts" included, falls back to
        // "m3u8". The comparison ignores case.
        String fallbackExtension = currentExtension.equals("m3u8") ? "ts" : "m3u8";
        String fallbackUri =
                PlaybackResolver.resolveLiveWithExtension(activeSource, activeEntry, fallbackExtension);
        // Returning false here lets onPlayerError show its toast, while fallbackAttempted stays
        // set so no second try follows.
        if (fallbackUri.isEmpty()) {
            return false;
        }
        // Retry once with the opposite live container. The entry's extension names the failed
        // container, so the type comes from the fallback's.
        player.setMediaItem(mediaItem(activeEntry, fallbackUri, fallbackExtension));
        player.prepare();
        player.play();
        resetPlaybackWatchdog();
        return true;
    }

    /**
     * Decides which seek controls show. VOD keeps rewind, fast-forward and the time bar; plain
     * live hides them; catch-up of a live channel shows them again. For live entries it also
     * refreshes labels and the EPG panel; otherwise both overlays are closed and the live chrome
     * hidden.
     */
    private void configureLiveControls(Catalog catalog, MediaEntry entry) {
        boolean live = entry.getKind() == MediaEntry.Kind.LIVE;
        // Keep catch-up seekable; plain live playback hides the seek controls.
        boolean seekableCatchup = live && catchupPlayback;
        boolean hideDvrSeekControls = live && !seekableCatchup;
        playerView.setShowRewindButton(!hideDvrSeekControls);
        playerView.setShowFastForwardButton(!hideDvrSeekControls);
        setNativeTimeControlsVisible(!hideDvrSeekControls);
        // Reset before updateLiveEpg runs, so a panel left over from the previous stream never
        // stays visible when no programme is found now.
        liveEpgAvailable = false;
        if (live && catalog != null) {
            updateLiveNavigationLabels();
            updateLiveEpg();
        } else {
            closeChannelList(false);
            closeEpgGuide(false);
            liveEpgPanel.setVisibility(View.GONE);
            liveNavigationBar.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds liveEntries and the id index, then tells the channel list to redraw.
     */
    private void prepareLiveEntries(Catalog catalog) {
        liveEntries.clear();
        liveEntryIndexes.clear();
        List<MediaEntry> handoff =
                ((StreamyApplication) getApplication()).getLivePlaybackQueue();
        // The application's playback queue is used only when it has at least two entries and
        // contains the active entry, for example a filtered list the user started from. Otherwise
        // all live entries of the catalog are used, or none when the catalog is null.
        boolean useHandoff =
                activeEntry != null
                        && handoff.size() >= 2
                        && handoff.stream()
                        .anyMatch(entry -> entry.getId().equals(activeEntry.getId()));
        if (useHandoff) {
            liveEntries.addAll(handoff);
        } else if (catalog != null) {
            liveEntries.addAll(catalog.getLive());
        }
        for (int index = 0; index < liveEntries.size(); index++) {
            liveEntryIndexes.put(liveEntries.get(index).getId(), index);
        }
        channelListAdapter.notifyDataSetChanged();
    }

    /**
     * Returns −1 when nothing is active or the active id is not in liveEntries. Callers treat that
     * as "cannot switch".
     */
    private int activeLiveIndex() {
        if (activeEntry == null) {
            return -1;
        }
        Integer index = liveEntryIndexes.get(activeEntry.getId());
        return index == null ? -1 : index;
    }

    /**
     * Refreshes the previous, list and next labels and the list header from the active position.
     * Neighbours wrap around, and accessibility descriptions always carry the full names.
     */
    private void updateLiveNavigationLabels() {
        int index = activeLiveIndex();
        // Switching needs a known position and at least one other channel. The list button only
        // needs a non-empty list.
        boolean canSwitch = index >= 0 && liveEntries.size() > 1;
        previousChannelButton.setEnabled(canSwitch);
        nextChannelButton.setEnabled(canSwitch);
        channelListButton.setEnabled(!liveEntries.isEmpty());
        if (index >= 0 && !liveEntries.isEmpty()) {
            // floorMod keeps neighbours in range. With index 0 of 5, previous is 4 and next is 1.
            int previous = Math.floorMod(index - 1, liveEntries.size());
            int next = Math.floorMod(index + 1, liveEntries.size());
            String previousName = liveEntries.get(previous).getName();
            String nextName = liveEntries.get(next).getName();
            previousChannelButton.setText(touchChannelNavigationEnabled
                    ? getString(R.string.previous_channel_touch)
                    : getString(R.string.previous_channel_with_name, previousName));
            previousChannelButton.setContentDescription(
                    getString(R.string.previous_channel) + ": " + previousName);
            nextChannelButton.setText(touchChannelNavigationEnabled
                    ? getString(R.string.next_channel_touch)
                    : getString(R.string.next_channel_with_name, nextName));
            nextChannelButton.setContentDescription(
                    getString(R.string.next_channel) + ": " + nextName);
            String listLabel = getString(
                    R.string.channel_list_with_position, index + 1, liveEntries.size());
            // Touch layouts show a compact position such as "3 / 10" behind a menu symbol instead
            // of the full label.
            channelListButton.setText(touchChannelNavigationEnabled
                    ? "☰  " + (index + 1) + " / " + liveEntries.size() : listLabel);
            channelListButton.setContentDescription(listLabel);
            channelListCurrent.setText(getString(
                    R.string.current_channel, index + 1, liveEntries.size(), activeEntry.getName()));
            // Checks the active row so the list highlights it. Rows are redrawn only while the
            // list is open.
            channelList.setItemChecked(index, true);
            if (channelListOpen) {
                channelListAdapter.notifyDataSetChanged();
            }
            return;
        }
        // Without a known position the buttons show generic labels, and the header shows just the
        // entry name, or nothing when no entry is active.
        previousChannelButton.setText(touchChannelNavigationEnabled
                ? getString(R.string.previous_channel_touch)
                : getString(R.string.previous_channel));
        nextChannelButton.setText(touchChannelNavigationEnabled
                ? getString(R.string.next_channel_touch)
                : getString(R.string.next_channel));
        previousChannelButton.setContentDescription(getString(R.string.previous_channel));
        nextChannelButton.setContentDescription(getString(R.string.next_channel));
        channelListButton.setText(touchChannelNavigationEnabled
                ? getString(R.string.channel_list_touch) : getString(R.string.channel_list));
        channelListButton.setContentDescription(getString(R.string.channel_list));
        channelListCurrent.setText(activeEntry == null ? "" : activeEntry.getName());
    }

    // Switches to the live channel at the given offset, wrapping around the list.
    private void switchLiveChannel(int offset) {
        // Moves through liveEntries by offset, wrapping at both ends. For example, index 4 of 5
        // with offset 1 gives floorMod(5, 5) = 0.
        if (activeEntry == null || activeEntry.getKind() != MediaEntry.Kind.LIVE) {
            return;
        }
        int index = activeLiveIndex();
        // When the active channel is not in the list, the list is rebuilt once before giving up.
        if (index < 0) {
            prepareLiveEntries(((StreamyApplication) getApplication()).getCatalog());
            index = activeLiveIndex();
            if (index < 0) {
                return;
            }
        }
        // A single-channel list has nowhere to go.
        if (liveEntries.size() < 2) {
            return;
        }
        int next = Math.floorMod(index + offset, liveEntries.size());
        playLiveEntry(liveEntries.get(next));
    }

    /**
     * Switches the existing Media3 player to the selected live entry and resets the per-stream
     * recovery state.
     */
    void playLiveEntry(MediaEntry entry) {
        // Requires a built player, a source and a live entry. The URL checks mirror
        // initializePlayer but only show a toast, keeping the current stream on failure.
        if (!hasPlaybackEngine() || activeSource == null || entry == null
                || entry.getKind() != MediaEntry.Kind.LIVE) {
            return;
        }
        String uri = PlaybackResolver.resolve(activeSource, entry);
        if (uri.isEmpty()) {
            Toast.makeText(this, R.string.player_error, Toast.LENGTH_LONG).show();
            return;
        }
        if (uri.toLowerCase(Locale.ROOT).startsWith("http://")
                && !activeSource.isCleartextAccepted()) {
            Toast.makeText(this, R.string.http_must_be_enabled, Toast.LENGTH_LONG).show();
            return;
        }
        // Any open guide closes and catch-up ends, because this always returns to live playback.
        closeEpgGuide(false);
        catchupPlayback = false;
        catchupProgramme = null;
        entryId = entry.getId();
        activeEntry = entry;
        ResumeGate.rememberLiveEntry(this, entry);
        // Per-stream recovery state starts over, so the new channel gets its own fallback and
        // audio attempt.
        savedPosition = 0;
        fallbackAttempted = false;
        audioTrackRecoveryAttempted = false;
        unsupportedAudioNoticeShown = false;
        playerTitle.setText(entry.getName());
        // Headers are swapped on the shared factory before setMediaItem, so the new stream's
        // requests carry this entry's headers.
        if (httpDataSourceFactory != null) {
            httpDataSourceFactory.setDefaultRequestProperties(entry.getRequestHeaders());
        }
        // A fresh listener generation makes errors still arriving from the previous channel
        // harmless.
        attachPlaybackListener();
        // Drops any audio override made by selectFirstSupportedAudio, because its track group
        // belongs to the previous stream.
        player.setTrackSelectionParameters(
                player.getTrackSelectionParameters()
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                        .build());
        player.setMediaItem(mediaItem(entry, uri));
        player.prepare();
        player.play();
        resetPlaybackWatchdog();
        // Called after catchupPlayback is cleared, so the seek controls are hidden again for live.
        configureLiveControls(((StreamyApplication) getApplication()).getCatalog(), entry);
        showPlaybackController();
    }

    // Opens the channel list overlay
    private void openChannelList() {
        // Opens only for live playback with a non-empty list. It hides the controller and enables
        // the back callback.
        if (activeEntry == null
                || activeEntry.getKind() != MediaEntry.Kind.LIVE
                || liveEntries.isEmpty()) {
            return;
        }
        channelListOpen = true;
        channelListBackCallback.setEnabled(true);
        hidePlaybackController();
        channelListScrim.setVisibility(View.VISIBLE);
        channelListPanel.setVisibility(View.VISIBLE);
        updateLiveNavigationLabels();
        // Selection is set now and again after a post, because the list may not have laid out its
        // rows yet. Without an active position the list starts at row 0.
        int selected = Math.max(0, activeLiveIndex());
        channelList.setSelection(selected);
        channelList.post(() -> {
            channelList.setSelection(selected);
            channelList.requestFocus();
        });
        updatePlayerChromeVisibility();
    }

    /**
     * When the list is already closed, it only makes sure the back callback is off. With
     * keepControlsVisible the controller comes back for live entries.
     */
    private void closeChannelList(boolean keepControlsVisible) {
        if (!channelListOpen && channelListPanel.getVisibility() != View.VISIBLE) {
            if (channelListBackCallback != null) {
                channelListBackCallback.setEnabled(false);
            }
            return;
        }
        channelListOpen = false;
        if (channelListBackCallback != null) {
            channelListBackCallback.setEnabled(false);
        }
        channelListScrim.setVisibility(View.GONE);
        channelListPanel.setVisibility(View.GONE);
        if (keepControlsVisible && activeEntry != null
                && activeEntry.getKind() == MediaEntry.Kind.LIVE) {
            showPlaybackController();
        }
        updatePlayerChromeVisibility();
        if (keepControlsVisible) {
            // Focus moves after a post so the controller views are laid out. The list button gets
            // focus when shown and focusable, otherwise the player does.
            channelListButton.post(() -> {
                if (channelListButton.isShown() && channelListButton.isFocusable()) {
                    channelListButton.requestFocus();
                } else {
                    requestPlaybackFocus();
                }
            });
        }
    }

    /**
     * Sets the selection at once and also scrolls smoothly, then refocuses the list after layout.
     */
    private void scrollChannelListToBeginning() {
        if (liveEntries.isEmpty()) {
            return;
        }
        channelList.setSelection(0);
        channelList.smoothScrollToPosition(0);
        channelList.post(channelList::requestFocus);
    }

    /**
     * Shows or hides the position text and progress bar. Each id is null-checked because a
     * controller layout may not contain all of them.
     */
    private void setNativeTimeControlsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        for (int id : new int[] {
                androidx.media3.ui.R.id.exo_time,
                androidx.media3.ui.R.id.exo_progress,
                androidx.media3.ui.R.id.exo_progress_placeholder
        }) {
            View timeView = playerView.findViewById(id);
            if (timeView != null) {
                timeView.setVisibility(visibility);
            }
        }
    }

    /**
     * Opens the guide for the active live channel. Cached schedule rows from the catalog show at
     * once, then XTREAM sources load the full guide in the background and replace the rows if the
     * request is still current.
     */
    final void openEpgGuide() {
        if (activeEntry == null
                || activeEntry.getKind() != MediaEntry.Kind.LIVE
                || activeSource == null) {
            return;
        }
        // Only one overlay is open at a time, so the channel list is closed without bringing the
        // controller back.
        closeChannelList(false);
        epgGuideOpen = true;
        epgGuideBackCallback.setEnabled(true);
        playerView.hideController();
        epgGuideScrim.setVisibility(View.VISIBLE);
        epgGuidePanel.setVisibility(View.VISIBLE);
        epgGuideTitle.setText(
                touchChannelNavigationEnabled
                        ? activeEntry.getName()
                        : getString(R.string.epg_guide_for, activeEntry.getName()));
        Catalog catalog = ((StreamyApplication) getApplication()).getCatalog();
        List<Programme> cached =
                catalog == null ? Collections.emptyList() : catalog.scheduleFor(activeEntry);
        showGuideProgrammes(
                cached,
                cached.isEmpty() ? R.string.epg_guide_unavailable : R.string.epg_guide_ready);
        updatePlayerChromeVisibility();
        // The status switches to loading while the cached rows stay visible. The generation, entry
        // and source are captured so the result can be matched to this exact request.
        if (activeSource.getType() == SourceConfig.Type.XTREAM && guideRepository != null) {
            epgGuideStatus.setText(R.string.epg_guide_loading);
            int generation = ++epgGuideGeneration;
            String expectedId = activeEntry.getId();
            MediaEntry expectedEntry = activeEntry;
            SourceConfig expectedSource = activeSource;
            // Copied so a later change to the cached list cannot alter what is merged or shown
            // again on error.
            List<Programme> cachedSnapshot = new ArrayList<>(cached);
            /*
             Load the full EPG asynchronously. On success the result is merged with the cached rows
             through EpgGuideResolver.merge(...) and stored back into the loaded catalog; on error the
             cached rows stay visible.
            */
            guideRepository.loadEpgGuide(
                    expectedSource,
                    expectedEntry,
                    new CatalogRepository.EpgGuideCallback() {
                        @Override
                        public void onSuccess(List<Programme> programmes) {
                            // Results arriving after the guide closed, after a newer request, or
                            // after a channel switch are discarded.
                            if (!isCurrentGuideRequest(generation, expectedId)) {
                                return;
                            }
                            List<Programme> merged =
                                    EpgGuideResolver.merge(cachedSnapshot, programmes);
                            Catalog loaded = ((StreamyApplication) getApplication()).getCatalog();
                            // Only a non-empty merge is written back to the catalog, so a failed
                            // or empty load never wipes an existing schedule.
                            if (loaded != null && !merged.isEmpty()) {
                                loaded.replaceSchedule(expectedEntry, merged);
                            }
                            showGuideProgrammes(
                                    merged,
                                    merged.isEmpty()
                                            ? R.string.epg_guide_unavailable
                                            : R.string.epg_guide_ready);
                            // The merged schedule may now cover the current programme, so the live
                            // panel is refreshed too.
                            updateLiveEpg();
                        }

                        @Override
                        public void onError(String message) {
                            if (!isCurrentGuideRequest(generation, expectedId)) {
                                return;
                            }
                            // On error the snapshot is shown again and the loading status is
                            // replaced.
                            showGuideProgrammes(
                                    cachedSnapshot,
                                    cachedSnapshot.isEmpty()
                                            ? R.string.epg_guide_unavailable
                                            : R.string.epg_guide_ready);
                        }
                    });
        }
    }

    // Returns whichever of the current/next programmes is airing at the given time.
    private static Programme activeProgramme(Catalog.EpgPair pair, long now) {
        // Prefers the current programme and falls back to the next one, for when the listed
        // current programme has already ended. Returns null if neither covers now.
        Programme current = pair.getCurrent();
        if (contains(current, now)) {
            return current;
        }
        Programme next = pair.getNext();
        return contains(next, now) ? next : null;
    }

    /**
     * Start is inclusive and end exclusive. A 20:00–21:00 programme contains 20:59:59.999 but not
     * 21:00, so back-to-back programmes never both match.
     */
    private static boolean contains(Programme programme, long now) {
        return programme != null
                && programme.getStartMillis() <= now
                && programme.getEndMillis() > now;
    }

    /**
     * A guide result still applies only if the guide is open, no newer request or close has bumped
     * the generation, the same entry is active, and the activity is not finishing or destroyed.
     */
    private boolean isCurrentGuideRequest(int generation, String entryId) {
        return epgGuideOpen
                && generation == epgGuideGeneration
                && activeEntry != null
                && activeEntry.getId().equals(entryId)
                && !isFinishing()
                && !isDestroyed();
    }

    /**
     * The one-second refresh runs only for live playback with the EPG preference on, the
     * controller visible and outside picture-in-picture, because the panel is shown only in that
     * state.
     */
    private boolean shouldRunEpgTicker() {
        return hasPlaybackEngine()
                && activeEntry != null
                && activeEntry.getKind() == MediaEntry.Kind.LIVE
                && showPlayerEpg
                && controllerVisible
                && !inPictureInPicture;
    }

    /**
     * Replaces the rows and status and moves focus. With no rows, the close button takes focus so
     * remote keys still land inside the guide.
     */
    private void showGuideProgrammes(List<Programme> programmes, int statusRes) {
        epgGuideProgrammes.clear();
        if (programmes != null) {
            epgGuideProgrammes.addAll(programmes);
        }
        epgGuideAdapter.notifyDataSetChanged();
        epgGuideStatus.setText(statusRes);
        if (epgGuideProgrammes.isEmpty()) {
            findViewById(R.id.epgGuideClose).requestFocus();
            return;
        }
        // EpgGuideResolver chooses the row to start on from the current time. That row is checked,
        // selected and focused.
        int selected =
                EpgGuideResolver.preferredPosition(epgGuideProgrammes, System.currentTimeMillis());
        epgGuideList.setItemChecked(selected, true);
        epgGuideList.setSelection(selected);
        epgGuideList.requestFocus();
    }

    /**
     * Removing first guarantees at most one pending ticker however often this is called.
     */
    private void scheduleEpgTicker() {
        epgHandler.removeCallbacks(epgTicker);
        if (shouldRunEpgTicker()) {
            epgHandler.post(epgTicker);
        }
    }

    /**
     * Also recomputes visibility, so the clock hides while an overlay is open even between minute
     * ticks.
     */
    private void updatePlayerClock() {
        if (playerClockFormat == null) {
            return;
        }
        playerClock.setText(playerClockFormat.format(new Date()));
        playerClock.setVisibility(
                showPlayerClock && !inPictureInPicture && !channelListOpen && !epgGuideOpen
                        ? View.VISIBLE
                        : View.GONE);
    }

    /**
     * Restarts the ticker; a posted run draws immediately. When the clock is off or the activity
     * is in picture-in-picture, it is hidden and no ticker runs.
     */
    private void scheduleClockTicker() {
        clockHandler.removeCallbacks(clockTicker);
        if (showPlayerClock && !inPictureInPicture) {
            clockHandler.post(clockTicker);
        } else {
            playerClock.setVisibility(View.GONE);
        }
    }

    // Handles a tap on a guide row:
    // 1. a future programme only shows a hint;
    // 2. a current programme returns to live from catch-up, or just closes the guide;
    // 3. a finished programme starts catch-up when the entry supports it, otherwise shows a hint.
    final void selectGuideProgramme(int position) {
        // Ignores invalid positions and runs when nothing is active. Classification uses the same
        // boundaries as contains; for example, a 20:00–21:00 row tapped at 21:00 counts as
        // finished and goes to the catch-up check.
        if (position < 0 || position >= epgGuideProgrammes.size() || activeEntry == null) {
            return;
        }
        Programme programme = epgGuideProgrammes.get(position);
        long now = System.currentTimeMillis();
        if (programme.getStartMillis() > now) {
            Toast.makeText(this, R.string.epg_programme_not_started, Toast.LENGTH_SHORT).show();
            return;
        }
        if (programme.getEndMillis() > now) {
            if (catchupPlayback) {
                playLiveEntry(activeEntry);
            } else {
                closeEpgGuide(true);
            }
            return;
        }
        if (!EpgGuideResolver.canCatchUp(activeEntry, programme, now)) {
            Toast.makeText(this, R.string.epg_replay_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        playCatchup(programme);
    }

    /**
     * Enters 16:9 picture-in-picture on Android O and later, but only while something is actually
     * playing. An IllegalStateException from the request is swallowed so leaving the app never
     * crashes.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isPlaybackPlaying()) {
            try {
                enterPictureInPictureMode(
                        new PictureInPictureParams.Builder()
                                .setAspectRatio(new Rational(16, 9))
                                .build());
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Entering picture-in-picture closes the channel list. Leaving it takes controllerVisible from
     * the real controller state, because the flag may be stale after the window change. Overlays
     * and tickers are then recomputed.
     */
    @Override
    public void onPictureInPictureModeChanged(
            boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        inPictureInPicture = isInPictureInPictureMode;
        if (isInPictureInPictureMode) {
            closeChannelList(false);
        }
        if (!isInPictureInPictureMode) {
            controllerVisible = isPlaybackControllerVisible();
        }
        updatePlayerChromeVisibility();
        scheduleEpgTicker();
        scheduleClockTicker();
    }

    // Resolves and opens the catch-up stream for a finished programme; the seek controls stay
    // visible while catchupPlayback is set.
    private void playCatchup(Programme programme) {
        // Resolves the catch-up URL for the programme and, after the usual empty and cleartext
        // checks, loads it into the existing player while activeEntry stays the live channel.
        if (player == null || activeEntry == null || activeSource == null) {
            return;
        }

        String uri = PlaybackResolver.resolveCatchup(activeSource, activeEntry, programme);

        if (uri.isEmpty()) {
            Toast.makeText(this, R.string.epg_replay_start_failed, Toast.LENGTH_LONG).show();
            return;
        }
        if (uri.toLowerCase(Locale.ROOT).startsWith("http://")
                && !activeSource.isCleartextAccepted()) {
            Toast.makeText(this, R.string.http_must_be_enabled, Toast.LENGTH_LONG).show();
            return;
        }
        closeEpgGuide(false);
        // catchupPlayback is set before resetPlaybackWatchdog, so its scheduling step finds
        // catch-up active and leaves the stall watchdog off during replay.
        catchupPlayback = true;
        resetPlaybackWatchdog();
        catchupProgramme = programme;
        // Replay always starts at the beginning of the programme, and the recovery flags start
        // over for this stream.
        savedPosition = 0;
        fallbackAttempted = false;
        audioTrackRecoveryAttempted = false;
        unsupportedAudioNoticeShown = false;
        playerTitle.setText(getString(R.string.epg_replay_title, programme.getTitle()));
        if (httpDataSourceFactory != null) {
            httpDataSourceFactory.setDefaultRequestProperties(activeEntry.getRequestHeaders());
        }
        attachPlaybackListener();
        player.setTrackSelectionParameters(
                player.getTrackSelectionParameters()
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                        .build());
        player.setMediaItem(mediaItem(activeEntry, uri));
        player.prepare();
        player.play();
        // With catchupPlayback now true, the seek controls stay visible for the replay.
        configureLiveControls(((StreamyApplication) getApplication()).getCatalog(), activeEntry);
        controllerVisible = true;
        playerView.showController();
        updatePlayerChromeVisibility();
        scheduleEpgTicker();
    }

    /**
     * Closes the guide and bumps the guide generation so a pending load is discarded. With
     * keepControlsVisible the controller returns for live entries and focus goes to the guide
     * button or, failing that, the player.
     */
    final void closeEpgGuide(boolean keepControlsVisible) {
        if (!epgGuideOpen && epgGuidePanel.getVisibility() != View.VISIBLE) {
            if (epgGuideBackCallback != null) {
                epgGuideBackCallback.setEnabled(false);
            }
            return;
        }
        epgGuideOpen = false;
        epgGuideGeneration++;
        if (epgGuideBackCallback != null) {
            epgGuideBackCallback.setEnabled(false);
        }
        epgGuideScrim.setVisibility(View.GONE);
        epgGuidePanel.setVisibility(View.GONE);
        if (keepControlsVisible
                && activeEntry != null
                && activeEntry.getKind() == MediaEntry.Kind.LIVE) {
            controllerVisible = true;
            playerView.showController();
        }
        updatePlayerChromeVisibility();
        if (keepControlsVisible) {
            if (epgGuideButton.isShown() && epgGuideButton.isFocusable()) {
                epgGuideButton.requestFocus();
            } else {
                playerView.requestFocus();
            }
        }
    }

    /**
     * Saves the possibly switched entry id so recreation resumes it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_ENTRY_ID, entryId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops the tickers and watchdog. The player is released unless the activity is in
     * picture-in-picture on Android N or later, so a floating window keeps playing while stopped.
     * Before N it is always released.
     */
    @Override
    protected void onStop() {
        epgHandler.removeCallbacks(epgTicker);
        clockHandler.removeCallbacks(clockTicker);
        clockHandler.removeCallbacks(playbackWatchdog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInPictureInPictureMode()) {
            releasePlayer();
        }
        super.onStop();
    }

    /**
     * Fills the EPG panel from the catch-up programme during replay, or from the catalog's
     * programme covering now during live playback. liveEpgAvailable records whether there was
     * anything to show. Progress is scaled to thousandths.
     */
    private void updateLiveEpg() {
        if (!showPlayerEpg) {
            liveEpgAvailable = false;
            updatePlayerChromeVisibility();
            return;
        }
        if (activeEntry == null || activeEntry.getKind() != MediaEntry.Kind.LIVE) {
            liveEpgAvailable = false;
            updatePlayerChromeVisibility();
            return;
        }
        // During catch-up, progress is the player position inside the programme's length. For a
        // 45-minute programme at position 9 minutes: 540,000 × 1,000 / 2,700,000 = 200. The length
        // is at least 1 ms, so a zero-length programme cannot divide by zero.
        if (catchupPlayback && catchupProgramme != null) {
            liveEpgTitle.setText(
                    getString(R.string.epg_replay_title, catchupProgramme.getTitle()));
            liveEpgTime.setText(
                    getString(
                            R.string.epg_time_range,
                            epgTimeFormat.format(new Date(catchupProgramme.getStartMillis())),
                            epgTimeFormat.format(new Date(catchupProgramme.getEndMillis()))));
            long duration = Math.max(
                    1L,
                    catchupProgramme.getEndMillis() - catchupProgramme.getStartMillis());
            long played = player == null
                    ? 0L
                    : Math.max(0L, Math.min(duration, player.getCurrentPosition()));
            liveEpgProgress.setProgress((int) (played * 1_000L / duration));
            liveEpgAvailable = true;
            updatePlayerChromeVisibility();
            return;
        }
        // During live playback, progress is wall-clock time since the programme started, clamped
        // to the programme's length. At 20:15 in a 20:00–21:00 programme: 900,000 × 1,000 /
        // 3,600,000 = 250.
        Catalog catalog = ((StreamyApplication) getApplication()).getCatalog();
        Catalog.EpgPair pair = catalog == null ? null : catalog.epgFor(activeEntry);
        long now = System.currentTimeMillis();
        Programme current = pair == null ? null : activeProgramme(pair, now);
        if (current == null) {
            liveEpgAvailable = false;
            updatePlayerChromeVisibility();
            return;
        }
        liveEpgTitle.setText(getString(R.string.epg_now, current.getTitle()));
        liveEpgTime.setText(
                getString(
                        R.string.epg_time_range,
                        epgTimeFormat.format(new Date(current.getStartMillis())),
                        epgTimeFormat.format(new Date(current.getEndMillis()))));
        long duration = Math.max(1, current.getEndMillis() - current.getStartMillis());
        long played = Math.max(0, Math.min(duration, now - current.getStartMillis()));
        liveEpgProgress.setProgress((int) (played * 1_000 / duration));
        liveEpgAvailable = true;
        updatePlayerChromeVisibility();
    }

    /**
     * Final cleanup. The player is released even if onStop kept it for picture-in-picture, and the
     * guide repository is closed and nulled.
     */
    @Override
    protected void onDestroy() {
        epgHandler.removeCallbacks(epgTicker);
        clockHandler.removeCallbacks(clockTicker);
        releasePlayer();
        if (guideRepository != null) {
            guideRepository.close();
            guideRepository = null;
        }
        super.onDestroy();
    }

    /**
     * Saves the position, then tears down listener, media, view binding, player and media session.
     * Each step has its own catch, so one exception does not skip the rest. Bumping the generation
     * first makes any late listener callback return without acting.
     */
    private void releasePlayer() {
        clockHandler.removeCallbacks(playbackWatchdog);
        playbackGeneration++;
        if (player != null) {
            try {
                savedPosition = player.getCurrentPosition();
            } catch (RuntimeException ignored) {
            }
            if (playbackListener != null) {
                try {
                    player.removeListener(playbackListener);
                } catch (RuntimeException ignored) {
                }
            }
            try {
                player.stop();
                player.clearMediaItems();
            } catch (RuntimeException ignored) {
            }
            if (playerView != null) {
                try {
                    playerView.setPlayer(null);
                } catch (RuntimeException ignored) {
                }
            }
            try {
                player.release();
            } catch (RuntimeException ignored) {
            }
            // Nulling the player is what lets onStart build a new one and makes later guards treat
            // playback as absent.
            player = null;
            httpDataSourceFactory = null;
        }
        controllerVisible = false;
        playbackListener = null;
        if (mediaSession != null) {
            try {
                mediaSession.release();
            } catch (RuntimeException ignored) {
            }
            mediaSession = null;
        }
    }

    /**
     * Hides status and navigation bars. The sticky immersive flag lets a swipe reveal them only
     * briefly.
     */
    private void immersive() {
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * The title, EPG panel and navigation bar need the controller visible, no overlay open and no
     * picture-in-picture; live entries additionally get the bar. The clock ignores the controller
     * and is hidden only by its preference, picture-in-picture or an open overlay.
     */
    private void updatePlayerChromeVisibility() {
        boolean overlaysVisible =
                controllerVisible && !inPictureInPicture && !channelListOpen && !epgGuideOpen;
        boolean liveVisible =
                activeEntry != null && activeEntry.getKind() == MediaEntry.Kind.LIVE;
        playerTitle.setVisibility(overlaysVisible && showChannelTitle ? View.VISIBLE : View.GONE);
        liveEpgPanel.setVisibility(
                overlaysVisible && showPlayerEpg && liveEpgAvailable ? View.VISIBLE : View.GONE);
        liveNavigationBar.setVisibility(
                overlaysVisible && liveVisible ? View.VISIBLE : View.GONE);
        playerClock.setVisibility(
                showPlayerClock && !inPictureInPicture && !channelListOpen && !epgGuideOpen
                        ? View.VISIBLE
                        : View.GONE);
    }

    /**
     * Programmes count as the same when start and end match; titles are not compared. Null on
     * either side never matches.
     */
    private static boolean sameProgramme(Programme first, Programme second) {
        return first != null
                && second != null
                && first.getStartMillis() == second.getStartMillis()
                && first.getEndMillis() == second.getEndMillis();
    }

    /**
     * Converts the percentage to a 0–255 alpha, rounded to nearest: 50 % gives (12,750 + 50) / 100
     * = 128, and 100 % gives 255.
     */
    private void applyPlayerOverlayOpacity() {
        int backgroundAlpha = (preferences.getPlayerOverlayOpacityPercent() * 255 + 50) / 100;
        if (playerClock != null) {
            // View alpha is reset to fully opaque so only the background fades and the text stays
            // readable.
            playerClock.setAlpha(1f);
            setOverlayBackgroundOpacity(playerClock, backgroundAlpha);
        }
        if (playerTitle != null) {
            playerTitle.setAlpha(1f);
            setOverlayBackgroundOpacity(playerTitle, backgroundAlpha);
        }
        if (liveEpgPanel != null) {
            liveEpgPanel.setAlpha(1f);
            setOverlayBackgroundOpacity(liveEpgPanel, backgroundAlpha);
        }
        if (liveNavigationBar != null) {
            liveNavigationBar.setAlpha(1f);
            setOverlayBackgroundOpacity(liveNavigationBar, backgroundAlpha);
            setOverlayBackgroundOpacity(previousChannelButton, backgroundAlpha);
            setOverlayBackgroundOpacity(channelListButton, backgroundAlpha);
            setOverlayBackgroundOpacity(nextChannelButton, backgroundAlpha);
            setOverlayBackgroundOpacity(epgGuideButton, backgroundAlpha);
            setOverlayBackgroundOpacity(videoResizeButton, backgroundAlpha);
        }
    }

    private void applyVideoResizeMode(String mode) {
        /*
         converts the stored video-resize preference into an ExoPlayer resize mode, applies it, and updates the visible resize button label/description. Values:
           - "stretch"  -> RESIZE_MODE_FILL
           - "zoom"     -> RESIZE_MODE_ZOOM
           - "auto"     -> RESIZE_MODE_ZOOM only on phone displays in landscape, otherwise RESIZE_MODE_FIT
           - anything else (fallback / "fit") -> RESIZE_MODE_FIT
         */
        @AspectRatioFrameLayout.ResizeMode
        int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
        if ("stretch".equals(mode)) {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
        } else if ("zoom".equals(mode)
                || ("auto".equals(mode) && isPhoneDisplay()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
        }
        playerView.setResizeMode(resizeMode);
        // The resize button is absent when installVideoResizeButton found no settings button.
        // Otherwise its symbol shows the mode in effect.
        if (videoResizeButton != null) {
            videoResizeButton.setText(
                    resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FILL
                            ? "↔"
                            : resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? "⛶" : "▣");
            videoResizeButton.setContentDescription("Bildformat");
        }
    }

    /**
     * The guide's back callback starts disabled; openEpgGuide enables it. The guide button opens
     * the guide, while the scrim and the close button both close it and keep the controls visible.
     */
    private void configureCatchupActions() {
        epgGuideBackCallback = new CatchupBack(this, false);
        getOnBackPressedDispatcher().addCallback(this, epgGuideBackCallback);
        epgGuideButton.setOnClickListener(new CatchupClick(this, 0));
        epgGuideScrim.setOnClickListener(new CatchupClick(this, 1));
        findViewById(R.id.epgGuideClose).setOnClickListener(new CatchupClick(this, 1));
        epgGuideList.setOnItemClickListener(new CatchupItemClick(this));
    }

    /**
     * Looks up the guide views and creates the repository and adapter. Below a smallest width of
     * 600 dp the panel fills the full width.
     */
    private void initializeCatchupGuide() {
        epgGuideButton = findViewById(R.id.epgGuideButton);
        epgGuideScrim = findViewById(R.id.epgGuideScrim);
        epgGuidePanel = findViewById(R.id.epgGuidePanel);
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
            ViewGroup.LayoutParams layoutParams = epgGuidePanel.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                epgGuidePanel.setLayoutParams(layoutParams);
            }
        }
        epgGuideTitle = findViewById(R.id.epgGuideTitle);
        epgGuideStatus = findViewById(R.id.epgGuideStatus);
        epgGuideList = findViewById(R.id.epgGuideList);
        epgGuideDayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        guideRepository = new CatalogRepository(this);
        epgGuideAdapter = new EpgGuideAdapter();
        epgGuideList.setAdapter(epgGuideAdapter);
        configureCatchupActions();
    }

    /**
     * Inserts a text button into the controller bar at the settings button's index, which places
     * it directly before the settings button. If the controller has no settings button or it is
     * not inside a ViewGroup, nothing is added and videoResizeButton stays null.
     */
    private void installVideoResizeButton() {
        View settingsButton = playerView.findViewById(androidx.media3.ui.R.id.exo_settings);
        if (settingsButton == null) {
            return;
        }
        ViewParent parent = settingsButton.getParent();
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup controls = (ViewGroup) parent;
        int index = controls.indexOfChild(settingsButton);
        if (index < 0) {
            return;
        }
        TextView button = new TextView(this);
        videoResizeButton = button;
        button.setText("▣");
        button.setTextColor(Color.WHITE);
        button.setTextSize(22);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setFocusable(true);
        button.setClickable(true);
        button.setContentDescription("Bildformat");
        button.setAlpha(settingsButton.getAlpha());
        Drawable background = settingsButton.getBackground();
        // The settings button's background is copied through its constant state and mutated, so
        // later alpha changes on the copy leave the settings button's own background untouched.
        if (background != null && background.getConstantState() != null) {
            button.setBackground(background.getConstantState().newDrawable().mutate());
        }
        int size = Math.round(44 * getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size);
        button.setOnClickListener(new VideoResizeClick(this));
        controls.addView(button, index, params);
    }

    /**
     * Televisions never count as phones. Otherwise a smallest width under 600 dp means phone, and
     * when the configuration has no width (0 or less) the touch-navigation flag decides.
     */
    private boolean isPhoneDisplay() {
        if (isTelevisionDevice()) {
            return false;
        }
        int smallestWidth =
                getResources().getConfiguration().smallestScreenWidthDp;
        return smallestWidth <= 0 ? touchChannelNavigationEnabled : smallestWidth < 600;
    }

    /**
     * Restarts stall detection from the current moment.
     */
    private void resetPlaybackWatchdog() {
        // Starts a fresh measurement: no position recorded, the clock set to now and the restart
        // count cleared. schedulePlaybackWatchdog decides whether it runs at all.
        lastPlaybackPosition = -1L;
        lastPlaybackProgressRealtime = SystemClock.elapsedRealtime();
        stallRecoveryAttempts = 0;
        schedulePlaybackWatchdog();
    }

    /**
     * The watchdog is first removed, so only one is ever pending. It is reposted 2 s later only
     * for a built player playing plain live, never during catch-up or VOD.
     */
    private void schedulePlaybackWatchdog() {
        clockHandler.removeCallbacks(playbackWatchdog);
        if (player == null || catchupPlayback
                || activeEntry == null || activeEntry.getKind() != MediaEntry.Kind.LIVE) {
            return;
        }
        clockHandler.postDelayed(playbackWatchdog, 2_000);
    }

    /**
     * Mutating first gives the view its own drawable state, so the alpha does not spread to other
     * views sharing the same background resource.
     */
    private static void setOverlayBackgroundOpacity(View view, int alpha) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            background.mutate().setAlpha(alpha);
        }
    }

    boolean isNumericLiveActive() {
        return activeEntry != null && activeEntry.getKind() == MediaEntry.Kind.LIVE;
    }

    void keepNumericChannelController(NumericChannelController numericChannelController) {
        this.numericChannelController = numericChannelController;
    }

    /**
     * Returns the live list itself, not a copy, so callers always see the entries from the latest
     * prepareLiveEntries.
     */
    List<MediaEntry> numericLiveEntries() {
        return liveEntries;
    }

    /**
     * Checks whether live playback still advances and restarts the stream when it has been stuck
     * too long. After repeated attempts the check interval grows.
     */
    public void runPlaybackWatchdog() {
        // The whole check is skipped outside plain live playback. It always ends by rescheduling,
        // which then stops on its own when playback is no longer live.
        if (player != null && !catchupPlayback
                && activeEntry != null && activeEntry.getKind() == MediaEntry.Kind.LIVE) {
            boolean playWhenReady = player.getPlayWhenReady();
            long now = SystemClock.elapsedRealtime();
            // A paused player is not stalled, so the measurement restarts and no restart happens.
            if (!playWhenReady) {
                lastPlaybackPosition = -1L;
                lastPlaybackProgressRealtime = now;
                stallRecoveryAttempts = 0;
            } else {
                long position = player.getCurrentPosition();
                // Progress means the player reports playing and the position moved since the last
                // check. That clears the restart count.
                if (player.isPlaying() && position != lastPlaybackPosition) {
                    lastPlaybackPosition = position;
                    lastPlaybackProgressRealtime = now;
                    stallRecoveryAttempts = 0;
                } else {
                    // Trace of a stream that never recovers, with checks every 2 s: after about 6
                    // s, attempt 0 restarts and the count becomes 1. About 6 s later, attempt 1
                    // tries the container fallback first. Attempt 2 restarts and sets the count to
                    // 3. From then on the limit is 60 s and the count stays at 3.
                    int attempts = stallRecoveryAttempts;
                    long stallLimit = attempts >= MAX_PLAYBACK_RECOVERY_ATTEMPTS
                            ? PLAYBACK_PROGRESS_LONG_STALL_MS
                            : PLAYBACK_PROGRESS_STALL_MS;
                    if (now - lastPlaybackProgressRealtime >= stallLimit) {
                        // The timer restarts at each recovery, so the next limit is measured from
                        // the restart and not from the original stall.
                        lastPlaybackProgressRealtime = SystemClock.elapsedRealtime();
                        if (attempts < MAX_PLAYBACK_RECOVERY_ATTEMPTS) {
                            stallRecoveryAttempts = attempts + 1;
                        }
                        try {
                            // The second stall first tries the alternative live container.
                            if (attempts != 1 || !tryLiveFallback()) {
                                player.stop();
                                player.seekToDefaultPosition();
                                player.prepare();
                                player.play();
                            }
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
            }
        }
        schedulePlaybackWatchdog();
    }

    /**
     * Dialog positions map to stored modes: 1 fit, 2 zoom, 3 stretch, and anything else auto,
     * matching the option order in showVideoResizeDialog. The choice is saved, applied and the
     * controller shown again.
     */
    public void selectVideoResizeMode(int which) {
        String mode;
        switch (which) {
            case 1:
                mode = "fit";
                break;
            case 2:
                mode = "zoom";
                break;
            case 3:
                mode = "stretch";
                break;
            default:
                mode = "auto";
                break;
        }
        preferences.setPlayerResizeMode(mode);
        applyVideoResizeMode(mode);
        playerView.showController();
    }

    /**
     * Pre-checks the row for the stored mode. Any unrecognised stored value checks the first row,
     * "auto".
     */
    public void showVideoResizeDialog() {
        CharSequence[] options = {
                "Automatisch (empfohlen)",
                "Einpassen – ganzes Bild",
                "Bildschirm füllen – ohne Balken",
                "Strecken – kann das Bild verzerren"
        };
        String currentMode = preferences.getPlayerResizeMode();
        int checked = 0;
        if ("fit".equals(currentMode)) {
            checked = 1;
        } else if ("zoom".equals(currentMode)) {
            checked = 2;
        } else if ("stretch".equals(currentMode)) {
            checked = 3;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Bildformat");
        builder.setSingleChoiceItems(options, checked, new VideoResizeClick(this));
        builder.setNegativeButton("Abbrechen", null);
        builder.show();
    }

    /**
     * Rows for liveEntries, each with its 1-based number, name and either the current programme or
     * the category name. The active channel gets a marker before its number and is shown
     * activated.
     */
    private final class ChannelListAdapter extends BaseAdapter {
        private final LayoutInflater inflater = LayoutInflater.from(PlayerActivity.this);
        /**
         * Taken when the adapter is built, which may be before a catalog is loaded.
         * channelEpgLabel fetches it again while it is still null.
         */
        private Catalog catalog =
                ((StreamyApplication) getApplication()).getCatalog();

        @Override
        public int getCount() {
            return liveEntries.size();
        }

        @Override
        public MediaEntry getItem(int position) {
            return liveEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from MediaStableId, so the list can keep its checked row across redraws.
            return MediaStableId.from(liveEntries.get(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChannelRowHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_player_channel, parent, false);
                holder = new ChannelRowHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ChannelRowHolder) convertView.getTag();
            }
            MediaEntry entry = getItem(position);
            boolean active =
                    activeEntry != null && activeEntry.getId().equals(entry.getId());
            holder.number.setText((active ? "▶ " : "") + (position + 1));
            holder.title.setText(entry.getName());
            holder.epg.setText(channelEpgLabel(entry));
            convertView.setActivated(active);
            return convertView;
        }

        /**
         * With a programme airing now, shows its time range and title; otherwise falls back to the
         * entry's category name.
         */
        private String channelEpgLabel(MediaEntry entry) {
            Catalog loaded = catalog == null
                    ? (catalog = ((StreamyApplication) getApplication()).getCatalog())
                    : catalog;
            Catalog.EpgPair pair = loaded == null ? null : loaded.epgFor(entry);
            Programme current = pair == null
                    ? null
                    : activeProgramme(pair, System.currentTimeMillis());
            if (current == null) {
                return entry.getCategoryName();
            }
            DateFormat time = android.text.format.DateFormat.getTimeFormat(PlayerActivity.this);
            return time.format(new Date(current.getStartMillis()))
                    + " – "
                    + time.format(new Date(current.getEndMillis()))
                    + " · "
                    + getString(R.string.channel_now, current.getTitle());
        }
    }

    /**
     * Caches the three row views so recycled rows skip the lookups.
     */
    private static final class ChannelRowHolder {
        final TextView number;
        final TextView title;
        final TextView epg;

        ChannelRowHolder(View row) {
            number = row.findViewById(R.id.channelRowNumber);
            title = row.findViewById(R.id.channelRowTitle);
            epg = row.findViewById(R.id.channelRowEpg);
        }
    }

    /**
     * Rows for epgGuideProgrammes, with time, title, optional description and a status label.
     * Status and appearance are derived from the current time each time a row is drawn.
     */
    private final class EpgGuideAdapter extends BaseAdapter {
        private final LayoutInflater inflater = LayoutInflater.from(PlayerActivity.this);

        @Override
        public int getCount() {
            return epgGuideProgrammes.size();
        }

        @Override
        public Programme getItem(int position) {
            return epgGuideProgrammes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The start time serves as the id, so two programmes starting at the same millisecond
            // share an id.
            return getItem(position).getStartMillis();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EpgRowHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_epg_program, parent, false);
                holder = new EpgRowHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (EpgRowHolder) convertView.getTag();
            }
            Programme programme = getItem(position);
            long now = System.currentTimeMillis();
            boolean current = contains(programme, now);
            boolean finished = programme.getEndMillis() <= now;
            boolean replayAvailable =
                    finished
                            && EpgGuideResolver.canCatchUp(activeEntry, programme, now);
            boolean replaying = catchupPlayback && sameProgramme(catchupProgramme, programme);
            holder.time.setText(
                    epgGuideDayFormat.format(new Date(programme.getStartMillis()))
                            + " · "
                            + epgTimeFormat.format(new Date(programme.getStartMillis()))
                            + " – "
                            + epgTimeFormat.format(new Date(programme.getEndMillis())));
            holder.title.setText(programme.getTitle());
            String description = programme.getDescription();
            holder.description.setText(description);
            holder.description.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);
            // Status precedence: the programme being replayed, then the one airing now, then
            // finished with replay available, then finished, then later.
            if (replaying) {
                holder.status.setText(R.string.epg_status_archive);
            } else if (current) {
                holder.status.setText(R.string.epg_status_now);
            } else if (replayAvailable) {
                holder.status.setText(R.string.epg_status_replay);
            } else if (finished) {
                holder.status.setText(R.string.epg_status_finished);
            } else {
                holder.status.setText(R.string.epg_status_later);
            }
            convertView.setActivated(current || replaying);
            // Finished programmes that cannot be replayed and are not being replayed are drawn
            // faded, at 58 % opacity.
            convertView.setAlpha(finished && !replayAvailable && !replaying ? 0.58f : 1f);
            EpgNowStyler.apply(PlayerActivity.this, convertView, holder, programme, current);
            convertView.setContentDescription(
                    holder.time.getText() + ", " + programme.getTitle() + ", " + holder.status.getText());
            return convertView;
        }
    }

    /**
     * Besides the row views, keeps the original row and status backgrounds, handed with the holder
     * to EpgNowStyler.apply.
     */
    static final class EpgRowHolder {
        final TextView time;
        final TextView title;
        final TextView description;
        final TextView status;
        final Drawable rowBackground;
        final Drawable statusBackground;

        EpgRowHolder(View row) {
            rowBackground = row.getBackground();
            time = row.findViewById(R.id.epgProgramTime);
            status = row.findViewById(R.id.epgProgramStatus);
            statusBackground = status.getBackground();
            title = row.findViewById(R.id.epgProgramTitle);
            description = row.findViewById(R.id.epgProgramDescription);
        }
    }

    /**
     * Static runnable holding the activity; it only forwards to runPlaybackWatchdog.
     */
    private static final class PlaybackWatchdog implements Runnable {
        private final PlayerActivity activity;

        private PlaybackWatchdog(PlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.runPlaybackWatchdog();
        }
    }

    /**
     * Back handling while the guide is open. It closes the guide and restores the controls.
     */
    private static final class CatchupBack extends OnBackPressedCallback {
        final PlayerActivity activity;

        CatchupBack(PlayerActivity activity, boolean enabled) {
            super(enabled);
            this.activity = activity;
        }

        @Override
        public void handleOnBackPressed() {
            activity.closeEpgGuide(true);
        }
    }

    /**
     * Shared click handler. Action 0 opens the guide; any other value closes it with the controls
     * kept visible.
     */
    private static final class CatchupClick implements View.OnClickListener {
        final PlayerActivity activity;
        private final int action;

        CatchupClick(PlayerActivity activity, int action) {
            this.activity = activity;
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            if (action == 0) {
                activity.openEpgGuide();
            } else {
                activity.closeEpgGuide(true);
            }
        }
    }

    /**
     * Passes the tapped row position to selectGuideProgramme.
     */
    private static final class CatchupItemClick implements AdapterView.OnItemClickListener {
        final PlayerActivity activity;

        CatchupItemClick(PlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            activity.selectGuideProgramme(position);
        }
    }

    /**
     * Serves two roles: a click on the resize button opens the dialog, and a choice in that dialog
     * applies the mode and dismisses it.
     */
    private static final class VideoResizeClick implements View.OnClickListener, DialogInterface.OnClickListener {
        private final PlayerActivity activity;

        VideoResizeClick(PlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.showVideoResizeDialog();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.selectVideoResizeMode(which);
            dialog.dismiss();
        }
    }
}
