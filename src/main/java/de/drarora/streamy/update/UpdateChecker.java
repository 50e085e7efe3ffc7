/*
 * Fetches a JSON update manifest on one background daemon thread and validates it strictly into an
 * immutable UpdateInfo. It then posts the outcome to the main thread, which shows an update
 * dialog, an up-to-date dialog or an error. Automatic checks enter through checkIfDue, which
 * throttles with a timestamp in StreamyPreferences. Manual checks enter through checkNow, which
 * also disables the trigger view until the result arrives. Only weak references to the activity
 * and view cross to the worker, and the UI steps recheck that the activity is still alive.
 */
package de.drarora.streamy.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.drarora.streamy.R;
import de.drarora.streamy.data.HttpClient;
import de.drarora.streamy.settings.StreamyPreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Retrieves and validates the update manifest.
 */
public final class UpdateChecker {
    /**
     * Download links from the manifest must use this same host, as checked in validateDownloadUrl.
     */
    public static final String MANIFEST_URL = "https://updates.example/update.json";
    /**
     * Response cap passed to HttpClient.getText: 128 × 1,024 = 131,072 bytes.
     */
    private static final int MAX_MANIFEST_BYTES = 128 * 1024;
    private static final int MAX_CHANGE_COUNT = 20;
    private static final int MAX_CHANGE_LENGTH = 500;
    /**
     * Twenty entries of up to 500 characters could reach 10,000, so this total is the binding
     * limit when entries are long.
     */
    private static final int MAX_CHANGE_TOTAL_LENGTH = 5_000;
    /**
     * One day: 24 × 60 × 60 × 1,000 = 86,400,000 ms.
     */
    private static final long CHECK_INTERVAL_MILLIS = 24L * 60L * 60L * 1_000L;
    /**
     * One letter or digit followed by up to 63 letters, digits, dots, underscores, plus signs or
     * hyphens, which gives at most 64 characters, matching the length cap in parseManifest.
     */
    private static final Pattern VERSION_NAME_PATTERN =
            Pattern.compile("[0-9A-Za-z][0-9A-Za-z._+\\-]{0,63}");
    private static final Pattern SHA_256_PATTERN = Pattern.compile("[0-9a-fA-F]{64}");
    /**
     * A single thread runs checks one after another, so a check started while another runs waits
     * in the queue. The daemon flag keeps this thread from holding the process open.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Streamy-Update-Check");
                thread.setDaemon(true);
                return thread;
            });
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private UpdateChecker() {}

    /** Checks the manifest only when the user has enabled automatic checks and the interval elapsed. */
    public static void checkIfDue(Activity activity) {
        if (!isUsable(activity)) return;
        StreamyPreferences preferences = new StreamyPreferences(activity);
        if (!preferences.isAutomaticUpdateChecksEnabled()) return;
        long now = System.currentTimeMillis();
        long lastCheck = preferences.getLastUpdateCheckMillis();
        long elapsed = now - lastCheck;
        // A zero timestamp means never checked. A negative elapsed time, from a clock moved
        // backwards, forces a check instead of waiting. Example: a last check 10 h ago gives
        // 36,000,000 < 86,400,000, so this call returns.
        if (lastCheck > 0L && elapsed >= 0L && elapsed < CHECK_INTERVAL_MILLIS) return;
        // Mark the attempt before the asynchronous request so failures do not retry before the
        // interval has elapsed.
        preferences.setLastUpdateCheckMillis(now);
        runCheck(activity, null, false);
    }

    /** Manual check that reports its result to the user. */
    public static void checkNow(Activity activity, View trigger) {
        if (!isUsable(activity)) return;
        // Blocks repeated taps. deliverResult re-enables the view before it checks anything else.
        if (trigger != null) trigger.setEnabled(false);
        // A manual check also restarts the automatic interval.
        new StreamyPreferences(activity).setLastUpdateCheckMillis(System.currentTimeMillis());
        runCheck(activity, trigger, true);
    }

    /**
     * The background task captures only the application context and weak references, so a closed
     * activity can be garbage collected while the request runs.
     */
    private static void runCheck(Activity activity, View trigger, boolean showFeedback) {
        Context applicationContext = activity.getApplicationContext();
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        WeakReference<View> triggerRef = new WeakReference<>(trigger);
        EXECUTOR.execute(() -> {
            UpdateInfo info;
            String error;
            try {
                String response = new HttpClient().getText(MANIFEST_URL, MAX_MANIFEST_BYTES);
                info = parseManifest(response);
                error = null;
            } catch (IOException | JSONException exception) {
                error = friendlyError(applicationContext, exception);
                info = null;
            } catch (RuntimeException exception) {
                error = friendlyError(applicationContext, exception);
                info = null;
            }
            // The installed version is read on the worker, so the main-thread callback only
            // compares values.
            long installedVersion = installedVersionCode(applicationContext);
            String installedVersionName = installedVersionName(applicationContext);
            // Effectively final copies that the posted lambda can capture.
            UpdateInfo resultInfo = info;
            String resultError = error;
            MAIN_HANDLER.post(() -> deliverResult(activityRef, triggerRef, resultInfo, resultError,
                    installedVersion, installedVersionName, showFeedback));
        });
    }

    private static void deliverResult(WeakReference<Activity> activityRef,
            WeakReference<View> triggerRef, UpdateInfo info, String error,
            long installedVersion, String installedVersionName, boolean showFeedback) {
        // Re-enabled before the activity check, so the view recovers even when no dialog is shown.
        View trigger = triggerRef.get();
        if (trigger != null) trigger.setEnabled(true);
        Activity activity = activityRef.get();
        if (!isUsable(activity)) return;
        // Automatic checks (showFeedback false) stay silent on errors and when current. Only an
        // available update is shown in both modes.
        if (error != null) {
            if (showFeedback) showError(activity, error);
            return;
        }
        if (info == null) {
            if (showFeedback) showError(activity, activity.getString(R.string.update_generic_error));
            return;
        }
        // Compares the manifest's int code with the installed long code. Example: manifest 153
        // against installed 152 shows the update, while 152 against 152 falls through to the
        // up-to-date message.
        if (info.versionCode > installedVersion) {
            showAvailableUpdate(activity, info, installedVersionName);
            return;
        }
        if (showFeedback) {
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.update_current_title)
                    .setMessage(activity.getString(R.string.update_current_message,
                            installedVersionName))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private static void showAvailableUpdate(Activity activity, UpdateInfo info,
            String installedVersionName) {
        // Each change gets its own bulleted line, so two entries A and B become a newline, "• A",
        // a newline, "• B", filling the last argument of the message format.
        StringBuilder changes = new StringBuilder();
        for (String change : info.changes) {
            changes.append("\n• ").append(change);
        }
        String message = activity.getString(R.string.update_available_message,
                installedVersionName, info.versionName, changes.toString());
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.update_available_title, info.versionName))
                .setMessage(message)
                .setNegativeButton(R.string.later, null)
                .setPositiveButton(R.string.download,
                        (dialog, which) -> openDownload(activity, info.apkUrl))
                .show();
    }

    private static void openDownload(Activity activity, String apkUrl) {
        if (!isUsable(activity)) return;
        // The URL is the one parseManifest validated and normalized. The browsable category limits
        // handlers to those that accept web links.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // A missing handler or a refused launch is reported with a toast instead of
            // propagating.
            Toast.makeText(activity, R.string.download_app_missing, Toast.LENGTH_LONG).show();
        }
    }

    private static void showError(Activity activity, String message) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.update_check_failed_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Stops at the first problem by throwing IOException with a German message meant for the user,
     * which friendlyError then prefixes. Checks run in order: shape, versionCode, versionName,
     * URLs, changes, sha256.
     */
    static UpdateInfo parseManifest(String response) throws JSONException, IOException {
        if (response == null || response.trim().isEmpty()) {
            throw new IOException("Die Update-Datei ist leer.");
        }
        // nextValue reads exactly one JSON value. nextClean then skips whitespace and must return
        // 0 for end of input, so trailing content such as a second object is rejected.
        JSONTokener tokener = new JSONTokener(response);
        Object value = tokener.nextValue();
        if (!(value instanceof JSONObject)) {
            throw new IOException("Die Update-Datei muss ein JSON-Objekt sein.");
        }
        if (tokener.nextClean() != 0) {
            throw new IOException("Die Update-Datei enthält unerwartete Daten.");
        }
        JSONObject root = (JSONObject) value;
        int versionCode = requiredPositiveInt(root, "versionCode");
        String versionName = requiredString(root, "versionName", 64);
        if (!VERSION_NAME_PATTERN.matcher(versionName).matches()) {
            throw new IOException("versionName enthält ungültige Zeichen.");
        }
        String apkUrl = optionalString(root, "apkUrl", 2_048);
        String downloadUrl = optionalString(root, "downloadUrl", 2_048);
        // Either key may carry the link. apkUrl wins when both are present, and the other one must
        // still pass the host check.
        if (apkUrl == null && downloadUrl == null) {
            throw new IOException("apkUrl fehlt in der Update-Datei.");
        }
        String chosenUrl = apkUrl != null ? apkUrl : downloadUrl;
        String validatedUrl = validateDownloadUrl(chosenUrl);
        if (apkUrl != null && downloadUrl != null) { validateDownloadUrl(downloadUrl); }

        Object changesValue = root.opt("changes");
        if (!(changesValue instanceof JSONArray)) {
            throw new IOException("changes muss eine JSON-Liste sein.");
        }
        JSONArray changesArray = (JSONArray) changesValue;
        // Between 1 and MAX_CHANGE_COUNT entries are required, so an empty list fails.
        if (changesArray.length() < 1 || changesArray.length() > MAX_CHANGE_COUNT) {
            throw new IOException("changes muss 1 bis " + MAX_CHANGE_COUNT + " Einträge enthalten.");
        }
        List<String> changes = new ArrayList<>(changesArray.length());
        int totalLength = 0;
        for (int i = 0; i < changesArray.length(); i++) {
            Object item = changesArray.opt(i);
            if (!(item instanceof String)) throw new IOException("Jede Änderung muss Text sein.");
            String change = ((String) item).trim();
            if (change.isEmpty() || change.length() > MAX_CHANGE_LENGTH
                    || hasControlCharacter(change)) {
                throw new IOException("Eine Änderung ist leer, zu lang oder enthält Steuerzeichen.");
            }
            // Lengths are counted after trimming. Example: eleven entries of 480 characters reach
            // 5,280 on the eleventh and fail, although each alone is allowed.
            totalLength += change.length();
            if (totalLength > MAX_CHANGE_TOTAL_LENGTH) {
                throw new IOException("Die Änderungsliste ist zu lang.");
            }
            changes.add(change);
        }
        // Optional. When present it must be exactly 64 hex digits in either case, and UpdateInfo
        // lowercases it.
        String sha256 = optionalString(root, "sha256", 64);
        if (sha256 != null && !SHA_256_PATTERN.matcher(sha256).matches()) {
            throw new IOException("sha256 muss aus genau 64 Hexadezimalzeichen bestehen.");
        }
        return new UpdateInfo(versionCode, versionName, validatedUrl, sha256, changes);
    }

    /**
     * A number with a fraction arrives as a Double and a quoted number as a String, and both are
     * rejected. A Long above Integer.MAX_VALUE fails the range check rather than being truncated
     * by the cast.
     */
    private static int requiredPositiveInt(JSONObject root, String key) throws IOException {
        Object value = root.opt(key);
        if (!(value instanceof Integer || value instanceof Long)) {
            throw new IOException(key + " muss eine positive Ganzzahl sein.");
        }
        long longValue = ((Number) value).longValue();
        if (longValue < 1L || longValue > Integer.MAX_VALUE) {
            throw new IOException(key + " muss eine positive Ganzzahl sein.");
        }
        return (int) longValue;
    }

    private static String requiredString(JSONObject root, String key, int maxLength)
            throws IOException {
        String value = optionalString(root, key, maxLength);
        if (value == null) throw new IOException(key + " fehlt in der Update-Datei.");
        return value;
    }

    private static String optionalString(JSONObject root, String key, int maxLength)
            throws IOException {
        // An absent key and an explicit JSON null both count as missing. Any other non-string
        // value, such as a number, is an error.
        if (!root.has(key) || root.isNull(key)) return null;
        Object value = root.opt(key);
        if (!(value instanceof String)) throw new IOException(key + " muss Text sein.");
        String text = ((String) value).trim();
        // Checked after trimming, so surrounding whitespace does not count toward maxLength.
        // Control characters include newlines and tabs, so each value must be a single line.
        if (text.isEmpty() || text.length() > maxLength || hasControlCharacter(text)) {
            throw new IOException(key + " ist leer, zu lang oder enthält Steuerzeichen.");
        }
        return text;
    }

    /**
     * Accepts only https on the expected host, with no port or port 443, no user info and no
     * fragment. Example: the same host with port 8443 fails. The returned ASCII form
     * percent-encodes non-ASCII characters before Uri.parse sees it.
     */
    private static String validateDownloadUrl(String value) throws IOException {
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException e) {
            throw new IOException("Die Download-Adresse ist ungültig.", e);
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        int port = uri.getPort();
        if (scheme == null || !"https".equalsIgnoreCase(scheme) || host == null
                || !"updates.example".equalsIgnoreCase(host)
                || (port != -1 && port != 443) || uri.getUserInfo() != null
                || uri.getFragment() != null) {
            throw new IOException(
                    "Die Download-Adresse muss über https://updates.example erreichbar sein.");
        }
        return uri.toASCIIString();
    }

    /**
     * Character.isISOControl covers U+0000–U+001F and U+007F–U+009F.
     */
    private static boolean hasControlCharacter(CharSequence value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Unlike ReleaseNotes, returns the full long code without clamping, matching the long
     * comparison in deliverResult.
     */
    private static long installedVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null) return 0L;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private static String installedVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // A null or blank name is replaced by the localized unknown string for display.
        return info == null || info.versionName == null || info.versionName.trim().isEmpty()
                ? context.getString(R.string.unknown) : info.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Accepts null so it can take the result of a cleared weak reference directly.
     */
    private static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * JSONException is tested before IOException. The prefix depends on the exception class, and
     * the detail comes from its message, falling back to the class name. Example: a JSONException
     * without a message ends in ": JSONException".
     */
    private static String friendlyError(Context context, Exception error) {
        String prefix;
        if (error instanceof JSONException) {
            prefix = "Die Update-Datei auf updates.example ist ungültig";
        } else if (error instanceof IOException) {
            prefix = "Der Update-Server ist nicht erreichbar; prüfe Internetverbindung und Cloudflare-Dateien";
        } else {
            prefix = "Die Update-Prüfung ist fehlgeschlagen";
        }
        String detail = error.getMessage();
        if (detail == null || detail.isEmpty()) detail = error.getClass().getSimpleName();
        return prefix + ": " + detail;
    }

    /** Validated manifest contents. */
    static final class UpdateInfo {
        final int versionCode;
        final String versionName;
        final String apkUrl;
        final String sha256;
        final List<String> changes;

        UpdateInfo(int versionCode, String versionName, String apkUrl, String sha256,
                List<String> changes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            // Lowercased with Locale.ROOT, so the result does not depend on the device language.
            this.sha256 = sha256 == null ? null : sha256.toLowerCase(Locale.ROOT);
            // Copied and wrapped, so later changes to the caller's list do not reach it and
            // readers cannot modify it.
            this.changes = Collections.unmodifiableList(new ArrayList<>(changes));
        }
    }
}
