/*
 * Talks to a JSON-over-HTTPS pairing and sync service and keeps this device's link state in one
 * private SharedPreferences file. A TV calls startPairing to get a code and its own token, then
 * polls pairingStatus until the server reports it paired. A phone calls claimPairing with that
 * code, which stores the phone token and pushes its sources at once. After pairing, syncNow
 * chooses by stored role: the phone pushes the playlist sources from SecureStore, and the TV pulls
 * them and applies them only when the server reports a change. Every server call goes through
 * post, and each authenticated one takes deviceId and token from requestBase, which fails while
 * the device is unlinked.
 */
package de.drarora.streamy.sync;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import de.drarora.streamy.StreamyApplication;
import de.drarora.streamy.data.CatalogDiskCache;
import de.drarora.streamy.data.HttpClient;
import de.drarora.streamy.model.SourceConfig;
import de.drarora.streamy.security.SecureStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class DeviceSyncClient {
    /**
     * The role constants are stored under KEY_ROLE by saveLink and compared by syncNow and
     * DeviceSyncDialog.
     */
    public static final String ROLE_PHONE = "phone";
    public static final String ROLE_TV = "tv";

    private static final String BASE_URL = "https://sync-service.example";
    /**
     * Every key below lives in this one preferences file, so clear wipes role, link, revision,
     * paired flag and pairing code together.
     */
    private static final String PREFS = "streamy_device_sync_v1";
    private static final String KEY_ROLE = "role";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_REVISION = "revision";
    private static final String KEY_PAIRED = "paired";
    private static final String KEY_PAIR_CODE = "pair_code";
    private static final String KEY_PAIR_EXPIRES = "pair_expires";

    private DeviceSyncClient() {
    }

    /**
     * Needs no credentials. The link is saved before the code is read from the response, so a
     * response without "code" or "expiresAt" throws only after role, device id and token are
     * already stored. The expiry is later compared with System.currentTimeMillis in getPairCode.
     */
    public static JSONObject startPairing(Context context) throws IOException, JSONException {
        JSONObject response = post("/api/pair/start", new JSONObject());
        saveLink(context, ROLE_TV, response.getString("deviceId"), response.getString("tvToken"));
        prefs(context).edit()
                .putString(KEY_PAIR_CODE, response.getString("code"))
                .putLong(KEY_PAIR_EXPIRES, response.getLong("expiresAt"))
                .apply();
        return response;
    }

    /**
     * Only an explicit true "paired" changes local state; false or absent leaves the code in place
     * for the next poll.
     */
    public static JSONObject pairingStatus(Context context) throws IOException, JSONException {
        JSONObject response = post("/api/pair/status", requestBase(context));
        if (response.optBoolean("paired", false)) {
            markPaired(context);
        }
        return response;
    }

    /**
     * The order matters: push reads the new token through requestBase, so the link must be saved
     * first. If push throws, the link and paired flag stay stored, and a later syncNow can retry
     * the push.
     */
    public static JSONObject claimPairing(Context context, String code) throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("code", code);
        JSONObject response = post("/api/pair/claim", request);
        saveLink(context, ROLE_PHONE, response.getString("deviceId"), response.getString("phoneToken"));
        markPaired(context);
        push(context);
        return response;
    }

    /**
     * Sends the complete source list and active id each time; the stored revision becomes the
     * server's value, or 0 when the response has none.
     */
    public static JSONObject push(Context context) throws IOException, JSONException {
        JSONObject request = requestBase(context);
        request.put("payload", buildPayload(context));
        JSONObject response = post("/api/sync/push", request);
        long revision = response.optLong("revision", 0);
        prefs(context).edit().putLong(KEY_REVISION, revision).apply();
        return response;
    }

    /**
     * Sends the last stored revision so the server can report whether anything changed. The new
     * revision is stored only after applyPayload returns, so a payload that fails to apply keeps
     * the old revision and is requested again. Example: stored 4, response changed true with
     * revision 5, payload applied, then 5 stored.
     */
    public static JSONObject pull(Context context) throws IOException, JSONException {
        JSONObject request = requestBase(context);
        SharedPreferences prefs = prefs(context);
        request.put("revision", prefs.getLong(KEY_REVISION, 0));
        JSONObject response = post("/api/sync/pull", request);
        if (response.optBoolean("paired", false)) {
            markPaired(context);
        }
        if (response.optBoolean("changed", false)) {
            applyPayload(context, response.getJSONObject("payload"));
        }
        long revision = response.optLong("revision", 0);
        prefs.edit().putLong(KEY_REVISION, revision).apply();
        return response;
    }

    /**
     * A device with no stored role fails with the same message requestBase uses for an unlinked
     * device.
     */
    public static JSONObject syncNow(Context context) throws IOException, JSONException {
        String role = getRole(context);
        if (ROLE_PHONE.equals(role)) {
            return push(context);
        }
        if (ROLE_TV.equals(role)) {
            return pull(context);
        }
        throw new IOException("Dieses Gerät ist noch nicht verbunden.");
    }

    /**
     * Local state is cleared only after the server accepts the revoke; if post throws, the link
     * stays stored.
     */
    public static JSONObject revoke(Context context) throws IOException, JSONException {
        JSONObject response = post("/api/pair/revoke", requestBase(context));
        clear(context);
        return response;
    }

    /**
     * A device counts as a TV either by its current UI mode or by having the leanback feature, so
     * a TV in another UI mode still qualifies.
     */
    public static boolean isTelevision(Context context) {
        Object service = context.getSystemService(Context.UI_MODE_SERVICE);
        if (service instanceof UiModeManager && ((UiModeManager) service).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature("android.software.leanback");
    }

    /**
     * Linked only means id and token are stored; the separate paired flag is set only once the
     * server confirms pairing.
     */
    public static boolean isLinked(Context context) {
        SharedPreferences prefs = prefs(context);
        return !prefs.getString(KEY_DEVICE_ID, "").isEmpty() && !prefs.getString(KEY_TOKEN, "").isEmpty();
    }

    public static boolean isPaired(Context context) {
        return prefs(context).getBoolean(KEY_PAIRED, false);
    }

    public static String getRole(Context context) {
        return prefs(context).getString(KEY_ROLE, "");
    }

    /**
     * A missing expiry reads as 0 and so counts as expired. Reading an expired code also removes
     * it, so this getter can write to preferences.
     */
    public static String getPairCode(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getLong(KEY_PAIR_EXPIRES, 0) > System.currentTimeMillis()) {
            return prefs.getString(KEY_PAIR_CODE, "");
        }
        prefs.edit().remove(KEY_PAIR_CODE).remove(KEY_PAIR_EXPIRES).apply();
        return "";
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    /**
     * Each new link resets revision to 0 and paired to false, so the first pull never sends a
     * revision left from an earlier link.
     */
    private static void saveLink(Context context, String role, String deviceId, String token) {
        prefs(context).edit()
                .putString(KEY_ROLE, role)
                .putString(KEY_DEVICE_ID, deviceId)
                .putString(KEY_TOKEN, token)
                .putLong(KEY_REVISION, 0)
                .putBoolean(KEY_PAIRED, false)
                .apply();
    }

    /**
     * The pairing code is dropped once paired, so getPairCode returns "" afterwards.
     */
    private static void markPaired(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_PAIRED, true)
                .remove(KEY_PAIR_CODE)
                .remove(KEY_PAIR_EXPIRES)
                .apply();
    }

    private static JSONObject requestBase(Context context) throws IOException, JSONException {
        SharedPreferences prefs = prefs(context);
        String deviceId = prefs.getString(KEY_DEVICE_ID, "");
        String token = prefs.getString(KEY_TOKEN, "");
        if (deviceId.isEmpty() || token.isEmpty()) {
            throw new IOException("Dieses Gerät ist noch nicht verbunden.");
        }
        JSONObject request = new JSONObject();
        request.put("deviceId", deviceId);
        request.put("token", token);
        return request;
    }

    /**
     * The payload is rebuilt from SecureStore on every push; updatedAt is the send time in
     * milliseconds.
     */
    private static JSONObject buildPayload(Context context) throws IOException, JSONException {
        SecureStore store = new SecureStore(context);
        List<SourceConfig> sources = store.loadSources();
        JSONArray values = new JSONArray();
        for (SourceConfig source : sources) {
            values.put(source.toJson());
        }
        JSONObject payload = new JSONObject();
        payload.put("schema", 1);
        payload.put("sources", values);
        payload.put("activeSourceId", store.getActiveSourceId());
        payload.put("updatedAt", System.currentTimeMillis());
        return payload;
    }

    /**
     * The whole list is validated and parsed before the store is touched, so a missing list, more
     * than 100 entries or an entry SourceConfig.fromJson rejects leaves the saved sources
     * unchanged.
     */
    private static void applyPayload(Context context, JSONObject payload) throws IOException, JSONException {
        JSONArray values = payload.optJSONArray("sources");
        if (values == null) {
            throw new IOException("Die synchronisierten Wiedergabelisten sind ungültig.");
        }
        if (values.length() > 100) {
            throw new IOException("Es wurden mehr als 100 Wiedergabelisten übertragen.");
        }

        List<SourceConfig> sources = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            sources.add(SourceConfig.fromJson(values.getJSONObject(index)));
        }

        SecureStore store = new SecureStore(context);
        // The previous active source is looked up before saveSources replaces the list, so its old
        // configuration can be compared afterwards.
        String previousId = store.getActiveSourceId();
        SourceConfig previous = store.find(previousId);
        // Any save failure is rewrapped as IOException so callers handle a single exception type.
        try { store.saveSources(sources); } catch (Exception e) { throw new IOException(e.getMessage(), e); }

        // The sent active id is used only if it exists in the new list, else the first source,
        // else none. Example: sent "b" with sources [a, c] selects a.
        String activeId = payload.optString("activeSourceId", "");
        if (!activeId.isEmpty() && store.find(activeId) != null) {
            store.setActiveSourceId(activeId);
        } else if (!sources.isEmpty()) {
            activeId = sources.get(0).getId();
            store.setActiveSourceId(activeId);
        } else {
            activeId = "";
            store.setActiveSourceId(activeId);
        }

        // Reset the loaded catalog only when the active source or its configuration changed.
        boolean same = activeId.equals(previousId)
                && (activeId.isEmpty() || CatalogDiskCache.isSameConfiguration(previous, store.find(activeId)));
        // Example: previous "a", new "a" with an unchanged configuration leaves the catalog
        // loaded; previous "a", new "c" clears it and activates c. With both empty, no
        // configuration is compared.
        if (!same) {
            Context applicationContext = context.getApplicationContext();
            // The in-memory catalog is reset only when the application object is a
            // StreamyApplication; otherwise just the store changes.
            if (applicationContext instanceof StreamyApplication) {
                StreamyApplication application = (StreamyApplication) applicationContext;
                application.clearActiveCatalog();
                if (!activeId.isEmpty()) {
                    application.activateSourceState(activeId);
                }
            }
        }
    }

    /**
     * Blocking request: 15 s to connect, 20 s to read, and a fixed-length body so it is sent
     * without chunking.
     */
    private static JSONObject post(String path, JSONObject request) throws IOException, JSONException {
        URL url = new URL(BASE_URL + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        byte[] body = request.toString().getBytes("UTF-8");
        connection.setFixedLengthStreamingMode(body.length);

        OutputStream output = connection.getOutputStream();
        output.write(body);
        output.flush();
        output.close();

        int status = connection.getResponseCode();
        // Non-2xx statuses are read from the error stream so the server's JSON error can be
        // parsed; when there is none, the normal stream is tried instead.
        InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        if (input == null) {
            input = connection.getInputStream();
        }
        // The response body is read through HttpClient.readLimited with a limit of 131072 bytes.
        byte[] data = HttpClient.readLimited(input, 131_072);
        input.close();
        connection.disconnect();

        // The body must be a JSON object even on errors, or a JSONException is thrown. A call
        // succeeds only with a 2xx status and "ok" true; the server's "error" text becomes the
        // exception message, which DeviceSyncTask compares to decide whether to drop the link.
        JSONObject response = new JSONObject(new String(data, "UTF-8"));
        if (!response.optBoolean("ok", false) || status < 200 || status >= 300) {
            throw new IOException(response.optString("error", "Die Geräte-Synchronisierung ist momentan nicht erreichbar."));
        }
        return response;
    }

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
