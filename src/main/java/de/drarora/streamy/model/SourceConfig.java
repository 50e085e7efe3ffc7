/*
 * Holds the mutable settings for one content source: either an Xtream server with username and
 * password, or an M3U playlist location, plus an optional EPG URL. toJson and fromJson use the
 * same keys, and fromJson falls back to defaults for missing keys or an unknown type name. Setters
 * map null to "" and trim most text, while fromJson stores the JSON strings as they are.
 */
package de.drarora.streamy.model;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SourceConfig {
    public enum Type { XTREAM, M3U_URL, M3U_FILE }

    /**
     * Each new instance gets a random UUID; fromJson replaces it with the stored id when the JSON
     * has one.
     */
    private String id = UUID.randomUUID().toString();
    private String name = "Meine Quelle";
    private Type type = Type.XTREAM;
    private String server = "";
    private String username = "";
    private String password = "";
    private String m3uLocation = "";
    private String epgUrl = "";
    /**
     * Defaults to 0 and is stored without any check, both through its setter and through fromJson.
     */
    private long expiryMillis;
    private boolean cleartextAccepted;

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("name", name);
        object.put("type", type.name());
        object.put("server", server);
        object.put("username", username);
        // The password is written into the JSON as plain text; SecureStore encrypts the whole
        // serialized array before storing it.
        object.put("password", password);
        object.put("m3uLocation", m3uLocation);
        object.put("epgUrl", epgUrl);
        object.put("expiryMillis", expiryMillis);
        object.put("cleartextAccepted", cleartextAccepted);
        return object;
    }

    public static SourceConfig fromJson(JSONObject object) {
        SourceConfig source = new SourceConfig();
        source.id = object.optString("id", source.id);
        source.name = object.optString("name", "Meine Quelle");
        // An unknown type name, e.g. "M3U", makes valueOf throw, and the source falls back to
        // XTREAM.
        try { source.type = Type.valueOf(object.optString("type", Type.XTREAM.name())); }
        catch (IllegalArgumentException ignored) { source.type = Type.XTREAM; }
        source.server = object.optString("server", "");
        source.username = object.optString("username", "");
        source.password = object.optString("password", "");
        source.m3uLocation = object.optString("m3uLocation", "");
        source.epgUrl = object.optString("epgUrl", "");
        source.expiryMillis = object.optLong("expiryMillis", 0L);
        source.cleartextAccepted = object.optBoolean("cleartextAccepted", false);
        return source;
    }

    public boolean referencesHttp() {
        String sourceLocation = type == Type.XTREAM ? server : m3uLocation;
        return isHttp(sourceLocation) || isHttp(epgUrl);
    }

    private static boolean isHttp(String value) {
        return value != null && value.trim().toLowerCase(Locale.ROOT).startsWith("http://");
    }

    public String normalizedServer() {
        String value = server == null ? "" : server.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public Type getType() { return type; }
    public String getServer() { return server; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getM3uLocation() { return m3uLocation; }
    public String getEpgUrl() { return epgUrl; }
    public long getExpiryMillis() { return expiryMillis; }
    public boolean isCleartextAccepted() { return cleartextAccepted; }

    /**
     * These three store the value as given, null included; a null type makes toJson fail at
     * type.name(), so callers must pass a non-null type.
     */
    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setType(Type type) { this.type = type; }
    public void setServer(String server) { this.server = server == null ? "" : server.trim(); }
    public void setUsername(String username) { this.username = username == null ? "" : username.trim(); }
    /**
     * The only text setter that does not trim, so spaces at either end of a password are kept.
     */
    public void setPassword(String password) { this.password = password == null ? "" : password; }
    public void setM3uLocation(String m3uLocation) { this.m3uLocation = m3uLocation == null ? "" : m3uLocation.trim(); }
    public void setEpgUrl(String epgUrl) { this.epgUrl = epgUrl == null ? "" : epgUrl.trim(); }
    public void setExpiryMillis(long expiryMillis) { this.expiryMillis = expiryMillis; }
    public void setCleartextAccepted(boolean cleartextAccepted) { this.cleartextAccepted = cleartextAccepted; }

    @Override public String toString() { return name; }
}
