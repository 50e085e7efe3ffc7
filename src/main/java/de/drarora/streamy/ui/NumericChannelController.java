/*
 * Adds numeric channel entry and key-driven seeking to the player and main activities by sitting
 * in their key handling. A static weak map holds one controller per activity; events arrive
 * through interceptAndGetKeyCode or handleForActivity, and handle() decides whether a key adds to
 * the typed number, seeks playback, closes the number or is swallowed while a number is pending.
 * Typed digits collect in a buffer shown in a TextView overlay added to the activity's content
 * frame, and commit() runs on Enter or after a delay posted to the main-thread handler. Activity
 * state, the player and the open-channel methods are mostly reached by reflection, and a failed
 * lookup falls back to null, false, an empty list or an error toast.
 */
package de.drarora.streamy.ui;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.drarora.streamy.model.MediaEntry;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

final class NumericChannelController {
    /**
     * Display time of the "not present" message in commit before it fades out.
     */
    private static final long COMMIT_DELAY_MS = 1350L;
    /**
     * Interval at which the ticker re-applies the seek controls' visibility in the player
     * activity.
     */
    private static final long SEEK_UI_REFRESH_MS = 1500L;
    /**
     * Weak keys let finished activities be collected, and weak values mean a controller stays
     * alive only while the activity keeps it through keepNumericChannelController.
     */
    private static final WeakHashMap<Activity, WeakReference<NumericChannelController>> INSTALLED =
            new WeakHashMap<>();

    private final Activity activity;
    private final boolean playerActivity;
    private final boolean mainActivity;
    private final boolean television;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Typed channel number, at most five characters because appendDigit resets it before a sixth
     * digit.
     */
    private final StringBuilder digits = new StringBuilder();
    private TextView overlay;
    /**
     * Posted runnables are kept so that they can be removed from the handler before they run.
     */
    private Runnable pendingCommit;
    private Runnable seekUiTicker;
    private Runnable pendingOverlayHide;
    /**
     * Identity of the last consumed event, so an event that reaches handle again is reported as
     * consumed without acting twice.
     */
    private long lastHandledDownTime = Long.MIN_VALUE;
    private long lastHandledEventTime = Long.MIN_VALUE;
    private int lastHandledAction = Integer.MIN_VALUE;
    private int lastHandledKeyCode = KeyEvent.KEYCODE_UNKNOWN;

    /**
     * The class names are compared exactly, so a subclass of either activity counts as neither.
     */
    private NumericChannelController(Activity activity) {
        this.activity = activity;
        this.television = isTelevision(activity);
        String className = activity.getClass().getName();
        this.playerActivity = "de.drarora.streamy.ui.PlayerActivity".equals(className);
        this.mainActivity = "de.drarora.streamy.ui.MainActivity".equals(className);
    }

    /**
     * Does nothing for null, for any other activity class, or when a live controller is already
     * registered. The activity receives the controller before it is registered and the overlay is
     * built.
     */
    static void installIfSupported(Activity activity) {
        if (activity == null) {
            return;
        }
        String className = activity.getClass().getName();
        if (!("de.drarora.streamy.ui.PlayerActivity".equals(className)) &&
                !("de.drarora.streamy.ui.MainActivity".equals(className))) {
            return;
        }
        WeakReference<NumericChannelController> existing = INSTALLED.get(activity);
        if (existing != null && existing.get() != null) {
            return;
        }
        NumericChannelController controller = new NumericChannelController(activity);
        if (activity instanceof PlayerActivity) {
            ((PlayerActivity) activity).keepNumericChannelController(controller);
        } else if (activity instanceof MainActivity) {
            ((MainActivity) activity).keepNumericChannelController(controller);
        }
        INSTALLED.put(activity, new WeakReference<>(controller));
        controller.install();
    }

    /**
     * Always returns the event's own key code and discards handle's result, so the caller cannot
     * tell whether the event was consumed.
     */
    public static int interceptAndGetKeyCode(KeyEvent event) {
        if (event == null) {
            return KeyEvent.KEYCODE_UNKNOWN;
        }
        NumericChannelController controller = activeController();
        if (controller != null) {
            controller.handle(event);
        }
        return event.getKeyCode();
    }

    /**
     * A destroyed or finishing activity, or one whose controller was collected, is skipped.
     * Without a focused window, a player controller wins over a main one, and among several of one
     * kind the result depends on the map's iteration order.
     */
    private static NumericChannelController activeController() {
        // Vorrang hat das fokussierte Fenster, danach eine PlayerActivity, sonst der erste übrige Controller.
        NumericChannelController background = null;
        for (Map.Entry<Activity, WeakReference<NumericChannelController>> entry : INSTALLED.entrySet()) {
            Activity currentActivity = entry.getKey();
            WeakReference<NumericChannelController> reference = entry.getValue();
            NumericChannelController controller = reference == null ? null : reference.get();
            if (currentActivity == null || controller == null ||
                    currentActivity.isFinishing() || currentActivity.isDestroyed()) {
                continue;
            }
            if (currentActivity.hasWindowFocus()) {
                return controller;
            }
            if (controller.playerActivity) {
                background = controller;
            } else if (background == null) {
                background = controller;
            }
        }
        return background;
    }

    /**
     * Returns true only when catchupPlayback is false, activeEntry is set and its getKind value
     * prints as "LIVE". A missing field or method gives false, and getDeclaredField looks only at
     * the runtime class itself.
     */
    static boolean isNormalLivePlayback(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            Field catchup = activity.getClass().getDeclaredField("catchupPlayback");
            catchup.setAccessible(true);
            if (catchup.getBoolean(activity)) {
                return false;
            }
            Field activeEntry = activity.getClass().getDeclaredField("activeEntry");
            activeEntry.setAccessible(true);
            Object entry = activeEntry.get(activity);
            if (entry == null) {
                return false;
            }
            Object kind = entry.getClass().getMethod("getKind").invoke(entry);
            return kind != null && "LIVE".equals(kind.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void install() {
        // The overlay must exist before any show method runs; without it those methods simply
        // return.
        createOverlay();
        if (playerActivity) {
            startSeekUiTicker();
        }
    }

    /**
     * Returns true when the event is consumed. The order matters: text fields first, then
     * duplicates, digits, seek keys, and finally the keys that act on a pending number.
     */
    private boolean handle(KeyEvent event) {
        if (event == null) {
            return false;
        }
        View focus = activity.getCurrentFocus();
        // While a text field has focus, any pending number is dropped so typed digits reach the
        // field.
        if (focus != null && focus.onCheckIsTextEditor()) {
            if (digits.length() > 0) {
                clear();
            }
            return false;
        }
        if (lastHandledDownTime == event.getDownTime()
                && lastHandledEventTime == event.getEventTime()
                && lastHandledAction == event.getAction()
                && lastHandledKeyCode == event.getKeyCode()) {
            // Dasselbe Event wurde bereits verarbeitet.
            return true;
        }

        int digit = digitFor(event);
        // Only the first key-down of a digit adds it; key-up and repeats are consumed too, so the
        // activity never sees half of the key.
        if (digit >= 0) {
            // Without live channels, digits pass through to the activity unchanged.
            if (!hasLiveChannels()) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                appendDigit(digit);
            }
            rememberHandled(event);
            return true;
        }

        // Seeking works only while no number is pending. Every key-down, repeats included, seeks,
        // so holding the key speeds up as seek() increases the step.
        if (digits.length() == 0 && isSeekKey(event.getKeyCode()) && isSeekableContent()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                seek(event);
            }
            rememberHandled(event);
            return true;
        }

        // Without a pending number, any remaining key belongs to the activity.
        if (digits.length() == 0) {
            return false;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    commit();
                }
                rememberHandled(event);
                return true;
            case KeyEvent.KEYCODE_DEL:
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    removeDigit();
                }
                rememberHandled(event);
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                // Back and Escape drop the number on key-down, and the matching key-up is consumed
                // as well, so the activity does not navigate back.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    clear();
                }
                rememberHandled(event);
                return true;
            default:
                // Solange Ziffern eingegeben werden, werden alle übrigen Tasten verschluckt.
                rememberHandled(event);
                return true;
        }
    }

    private void rememberHandled(KeyEvent event) {
        lastHandledDownTime = event.getDownTime();
        lastHandledEventTime = event.getEventTime();
        lastHandledAction = event.getAction();
        lastHandledKeyCode = event.getKeyCode();
    }

    private void appendDigit(int digit) {
        // A sixth digit starts a new number: "12345" followed by 6 becomes "6".
        if (digits.length() >= 5) {
            digits.setLength(0);
        }
        digits.append((char) ('0' + digit));
        showNumber();
        scheduleCommit();
    }

    private void removeDigit() {
        // When the last digit is removed, clear() also cancels the commit timer and hides the
        // overlay.
        if (digits.length() > 0) {
            digits.deleteCharAt(digits.length() - 1);
        }
        if (digits.length() == 0) {
            clear();
            return;
        }
        showNumber();
        scheduleCommit();
    }

    private void showNumber() {
        if (overlay == null) {
            return;
        }
        // A delayed hide left from a "not present" message or a seek would otherwise fade the
        // number away.
        cancelOverlayHide();
        overlay.setText("Sender " + digits);
        overlay.setTextColor(0xFFFFFFFF);
        overlay.setVisibility(View.VISIBLE);
        overlay.setAlpha(0f);
        overlay.setScaleX(0.94f);
        overlay.setScaleY(0.94f);
        overlay.animate().cancel();
        overlay.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(110L).start();
    }

    /**
     * Each digit restarts the 2.5 s timer, so the number is committed 2.5 s after the last key
     * unless Enter comes first.
     */
    private void scheduleCommit() {
        cancelPending();
        pendingCommit = new Runnable() {
            @Override
            public void run() {
                commit();
            }
        };
        handler.postDelayed(pendingCommit, 2500L);
    }

    /**
     * The number is a 1-based position in numberedChannels(): "07" parses to 7 and opens element
     * 6. With three channels, "12" shows the "not present" message and the buffer is emptied.
     */
    private void commit() {
        cancelPending();
        if (digits.length() == 0) {
            return;
        }
        int target;
        try {
            String value = digits.toString();
            target = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            clear();
            return;
        }

        List<?> channels = numberedChannels();
        if (target < 1 || target > channels.size()) {
            if (overlay != null) {
                overlay.setText("Sender " + target + " nicht vorhanden");
                overlay.setTextColor(0xFFFFB8B8);
                overlay.setVisibility(View.VISIBLE);
            }
            digits.setLength(0);
            hideOverlayAfter(COMMIT_DELAY_MS);
            return;
        }

        Object entry = channels.get(target - 1);
        try {
            // The player activity is called directly; otherwise the first declared method with the
            // matching name and a single parameter is invoked, which is onOpen in the main
            // activity.
            if (playerActivity && activity instanceof PlayerActivity
                    && entry instanceof MediaEntry) {
                PlayerActivity player = (PlayerActivity) activity;
                player.playLiveEntry((MediaEntry) entry);
                Toast.makeText(player, "Sender " + target, Toast.LENGTH_SHORT).show();
            } else {
                String methodName = playerActivity ? "playLiveEntry" : "onOpen";
                Method match = null;
                for (Method candidate : activity.getClass().getDeclaredMethods()) {
                    if (methodName.equals(candidate.getName())
                            && candidate.getParameterTypes().length == 1) {
                        match = candidate;
                        break;
                    }
                }
                if (match == null) {
                    throw new NoSuchMethodException(methodName);
                }
                match.setAccessible(true);
                match.invoke(activity, entry);
                Toast.makeText(activity, "Sender " + target, Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable ignored) {
            Toast.makeText(activity, "Sender konnte nicht geöffnet werden", Toast.LENGTH_SHORT).show();
        }
        digits.setLength(0);
        hideOverlay();
    }

    /**
     * In the player the active entry must be live, in the main activity the LIVE tab must be
     * shown, and the channel list must not be empty in either case.
     */
    private boolean hasLiveChannels() {
        if (playerActivity) {
            return isActiveLive() && !numberedChannels().isEmpty();
        }
        return mainActivity && isMainLiveTab() && !numberedChannels().isEmpty();
    }

    private boolean isMainLiveTab() {
        // The tab field is compared by its string form, so any type whose toString gives "LIVE"
        // matches.
        Object tab = fieldValue("tab");
        return tab != null && "LIVE".equals(tab.toString());
    }

    private boolean isActiveLive() {
        if (playerActivity && activity instanceof PlayerActivity) {
            return ((PlayerActivity) activity).isNumericLiveActive();
        }
        Object entry = fieldValue("activeEntry");
        if (entry == null) {
            return false;
        }
        // Any other entry type or kind counts as not live.
        return entry instanceof MediaEntry && ((MediaEntry) entry).getKind() == MediaEntry.Kind.LIVE;
    }

    /**
     * The order of this list defines the channel numbers. A missing field or a value that is not a
     * List yields an empty list, so every number is then out of range.
     */
    private List<?> numberedChannels() {
        if (playerActivity && activity instanceof PlayerActivity) {
            return ((PlayerActivity) activity).numericLiveEntries();
        }
        String fieldName = playerActivity ? "liveEntries" : "visibleEntries";
        try {
            Field field = activity.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(activity);
            if (value instanceof List<?>) {
                return (List<?>) value;
            }
        } catch (Throwable ignored) {
        }
        return Collections.emptyList();
    }

    /**
     * Cancels the pending commit before emptying the buffer, so a timer cannot fire on a number
     * that was already dropped.
     */
    private void clear() {
        cancelPending();
        digits.setLength(0);
        hideOverlay();
    }

    private void cancelPending() {
        if (pendingCommit != null) {
            handler.removeCallbacks(pendingCommit);
            pendingCommit = null;
        }
    }

    /**
     * Animates only a visible overlay; the end action sets it to GONE once the fade has finished.
     */
    private void hideOverlay() {
        cancelOverlayHide();
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
            overlay.animate().cancel();
            overlay.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f)
                    .setDuration(120L).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            overlay.setVisibility(View.GONE);
                        }
                    }).start();
        }
    }

    /**
     * Only one delayed hide is pending at a time; a new one replaces the earlier one.
     */
    private void hideOverlayAfter(long delayMs) {
        cancelOverlayHide();
        pendingOverlayHide = new Runnable() {
            @Override
            public void run() {
                // The field is cleared first, so the hideOverlay call below does not try to remove
                // this runnable.
                pendingOverlayHide = null;
                hideOverlay();
            }
        };
        handler.postDelayed(pendingOverlayHide, delayMs);
    }

    private void cancelOverlayHide() {
        if (pendingOverlayHide != null) {
            handler.removeCallbacks(pendingOverlayHide);
            pendingOverlayHide = null;
        }
    }

    /**
     * Step by repeat count: 0–3 gives 10 s, 4–9 gives 30 s, 10 and more give 60 s. Backward from
     * 5000 ms clamps to 0; forward from 595000 ms with a 600000 ms duration stops at 599750 ms.
     */
    private void seek(KeyEvent event) {
        // Der Player der Activity wird per Reflection angesteuert.
        Object player = fieldValue("player");
        if (player == null) {
            return;
        }
        long current = invokeLong(player, "getCurrentPosition", 0L);
        long duration = invokeLong(player, "getDuration", -1L);
        int repeat = event.getRepeatCount();
        long step = repeat < 4 ? 10_000L : repeat < 10 ? 30_000L : 60_000L;
        boolean backward = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND;
        long target = Math.max(0L, backward ? current - step : current + step);
        // Non-positive or very large durations are treated as unknown, and then no upper clamp is
        // applied.
        if (duration > 0 && duration < Long.MAX_VALUE / 2) {
            target = Math.min(target, Math.max(0L, duration - 250L));
        }
        try {
            Method seekTo = player.getClass().getMethod("seekTo", long.class);
            seekTo.invoke(player, target);
            showSeekOverlay(backward ? -step : step, target, duration);
        } catch (Throwable ignored) {
            // Falls ein Player das Seek verweigert, bleibt die Wiedergabe unverändert.
        }
    }

    /**
     * For a +10 s step at 65000 ms with a duration of 3723000 ms the text reads "+10 s   01:05 /
     * 1:02:03".
     */
    private void showSeekOverlay(long delta, long position, long duration) {
        if (overlay == null) {
            return;
        }
        cancelOverlayHide();
        String sign = delta < 0 ? "−" : "+";
        String positionText = formatTime(position);
        if (duration > 0 && duration < Long.MAX_VALUE / 2) {
            positionText += " / " + formatTime(duration);
        }
        overlay.setText(sign + Math.abs(delta) / 1000L + " s   " + positionText);
        overlay.setTextColor(0xFFFFFFFF);
        // A hide still fading out would override the alpha and hide this overlay at its end.
        overlay.animate().cancel();
        overlay.setVisibility(View.VISIBLE);
        overlay.setAlpha(1f);
        overlay.setScaleX(1f);
        overlay.setScaleY(1f);
        // The seek text disappears 820 ms after the last seek, and every further seek restarts
        // that delay.
        hideOverlayAfter(820L);
    }

    /**
     * Catch-up playback is always seekable; otherwise any active entry whose kind is not LIVE is.
     * When the fields are missing, as in the main activity, the result is false and seek keys pass
     * through.
     */
    private boolean isSeekableContent() {
        Object catchup = fieldValue("catchupPlayback");
        if (Boolean.TRUE.equals(catchup)) {
            return true;
        }
        Object entry = fieldValue("activeEntry");
        if (entry == null) {
            return false;
        }
        try {
            Object kind = entry.getClass().getMethod("getKind").invoke(entry);
            return kind != null && !"LIVE".equals(kind.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads a private field of the runtime class only; inherited fields and any failure give null.
     */
    private Object fieldValue(String fieldName) {
        try {
            Field field = activity.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(activity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses getMethod, so public inherited methods are found; a failure or a result that is not a
     * Number returns the fallback.
     */
    private long invokeLong(Object target, String methodName, long fallback) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object result = method.invoke(target);
            if (result instanceof Number) {
                return ((Number) result).longValue();
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /**
     * The first run is posted at once and then repeats every 1.5 s until the activity is
     * destroyed; controls are refreshed only while the window has focus.
     */
    private void startSeekUiTicker() {
        seekUiTicker = new Runnable() {
            @Override
            public void run() {
                if (activity.isDestroyed()) {
                    return;
                }
                if (!activity.isFinishing() && activity.hasWindowFocus()) {
                    refreshSeekControls();
                }
                handler.postDelayed(this, SEEK_UI_REFRESH_MS);
            }
        };
        handler.post(seekUiTicker);
    }

    /**
     * Views are resolved by resource name at run time, first in the app package and then in the
     * media3 UI package, and are shown only for seekable content.
     */
    private void refreshSeekControls() {
        boolean seekable = isSeekableContent();
        int playerId = activity.getResources().getIdentifier("playerView", "id",
                activity.getPackageName());
        View playerView = playerId == 0 ? null : activity.findViewById(playerId);
        if (playerView != null) {
            try {
                Method rewind = playerView.getClass().getMethod("setShowRewindButton", boolean.class);
                rewind.invoke(playerView, seekable);
                Method forward = playerView.getClass().getMethod("setShowFastForwardButton", boolean.class);
                forward.invoke(playerView, seekable);
            } catch (Throwable ignored) {
            }
            String[] ids = new String[] {"exo_time", "exo_progress", "exo_progress_placeholder",
                    "exo_rew", "exo_ffwd"};
            for (String name : ids) {
                int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                if (id == 0) {
                    id = activity.getResources().getIdentifier(name, "id", "androidx.media3.ui");
                }
                View child = id == 0 ? null : playerView.findViewById(id);
                if (child != null) {
                    child.setVisibility(seekable ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Negative values clamp to zero; 65000 ms gives "01:05" and 3723000 ms gives "1:02:03".
     */
    private static String formatTime(long millis) {
        long safe = Math.max(0L, millis);
        long seconds = safe / 1000L;
        long h = seconds / 3600L;
        long m = (seconds / 60L) % 60L;
        long s = seconds % 60L;
        if (h > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.ROOT, "%02d:%02d", m, s);
    }

    private static boolean isSeekKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
    }

    /**
     * The overlay is added only when the content view is a FrameLayout, centred at the top 72 dp
     * below the edge and hidden until it is first used.
     */
    private void createOverlay() {
        View contentView = activity.findViewById(android.R.id.content);
        if (!(contentView instanceof FrameLayout)) {
            return;
        }
        overlay = new TextView(activity);
        overlay.setGravity(Gravity.CENTER);
        overlay.setTextSize(30f);
        overlay.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        overlay.setTextColor(0xFFFFFFFF);
        overlay.setPadding(dp(24), dp(14), dp(24), dp(14));
        GradientDrawable background = new GradientDrawable();
        AccentPalette palette = AccentPalette.from(activity);
        background.setColor(AccentPalette.blend(Color.rgb(24, 20, 38), palette.dark, 0.42f));
        background.setCornerRadius(dp(14));
        background.setStroke(dp(2), palette.light);
        overlay.setBackground(background);
        overlay.setElevation(dp(18));
        overlay.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = dp(72);
        ((FrameLayout) contentView).addView(overlay, params);
    }

    /**
     * Rounds dp to pixels with the display density, so at density 2.0 dp(14) is 28 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * True when the UI mode is television or the device reports the leanback feature.
     */
    private static boolean isTelevision(Activity activity) {
        UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Maps a KeyEvent to a digit. Besides the key code, the number, unicode character,
     * display label, characters and scan code are used as additional sources.
     */
    static int digitFor(KeyEvent event) {
        if (event == null) {
            return -1;
        }
        // The sources are tried in order and the first digit found wins, so the key code takes
        // precedence over characters and the scan code.
        int byKeyCode = digitFor(event.getKeyCode());
        if (byKeyCode >= 0) {
            return byKeyCode;
        }
        char numberChar = event.getNumber();
        if (numberChar >= '0' && numberChar <= '9') {
            return numberChar - '0';
        }
        int unicodeChar = event.getUnicodeChar();
        if (unicodeChar >= '0' && unicodeChar <= '9') {
            return unicodeChar - '0';
        }
        char label = event.getDisplayLabel();
        if (label >= '0' && label <= '9') {
            return label - '0';
        }
        String characters = event.getCharacters();
        if (characters != null && characters.length() > 0) {
            char first = characters.charAt(0);
            if (first >= '0' && first <= '9') {
                return first - '0';
            }
        }
        // Linux scan codes 2..10 are the keys 1..9, 11 is the key 0.
        int scanCode = event.getScanCode();
        if (scanCode >= 2 && scanCode <= 11) {
            return scanCode == 11 ? 0 : scanCode - 1;
        }
        return -1;
    }

    /**
     * KEYCODE_0..9 and NUMPAD_0..9 are each contiguous ranges, so subtracting the range start
     * gives the digit.
     */
    static int digitFor(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return keyCode - KeyEvent.KEYCODE_0;
        }
        // NUMPAD digit keys are accepted as well.
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            return keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        }
        return -1;
    }

    /**
     * Passes the event to the numeric channel input of the activity. Returns true if it was consumed.
     */
    public static boolean handleForActivity(Activity activity, KeyEvent event) {
        // Installs the controller lazily, so the first key event may create it and its overlay;
        // the return value is handle's result.
        if (activity == null || event == null) {
            return false;
        }
        installIfSupported(activity);
        WeakReference<NumericChannelController> reference = INSTALLED.get(activity);
        NumericChannelController controller = reference == null ? null : reference.get();
        return controller != null && controller.handle(event);
    }
}
