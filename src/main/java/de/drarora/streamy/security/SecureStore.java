/*
 * Persists the list of SourceConfig objects and the id of the active source in private
 * SharedPreferences. The list is serialized to a JSON array and encrypted with AES-GCM under a key
 * kept in the Android Keystore. loadSources records whether decryption or parsing failed, and the
 * writing methods refuse to overwrite the blob while that flag is set, until resetUnreadableData
 * backs it up and deletes the stored data and the key. Every public method except find is
 * synchronized on the instance, and upsert and delete reload, change and write back the list
 * together with the active id in one commit.
 */
package de.drarora.streamy.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import de.drarora.streamy.diagnostics.StreamyDiagnostics;
import de.drarora.streamy.model.SourceConfig;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

public final class SecureStore {

    /**
     * Data encrypted earlier can only be read with the key under this alias; if it is missing,
     * getOrCreateKey generates a new key that cannot decrypt the old blob.
     */
    private static final String KEY_ALIAS = "streamy_sources_aes_v1";
    private static final String PREFS = "streamy_secure_v1";
    private static final String SOURCES = "sources";
    private static final String ACTIVE = "active_source";
    private static final int GCM_TAG_BITS = 128;

    private final SharedPreferences preferences;
    private final Context context;
    /**
     * Set by every call to loadSources and cleared by resetUnreadableData; it blocks saveSources,
     * upsert and delete.
     */
    private boolean lastLoadFailed;
    private String lastLoadError;

    public SecureStore(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext == null ? context : applicationContext;
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized List<SourceConfig> loadSources() {
        List<SourceConfig> sources = new ArrayList<>();
        String encrypted = preferences.getString(SOURCES, "");
        // An absent list is not a failure: the method returns an empty list and clears the error
        // state.
        if (encrypted == null || encrypted.isEmpty()) {
            lastLoadFailed = false;
            lastLoadError = null;
            return sources;
        }
        try {
            JSONArray array = new JSONArray(decrypt(encrypted));
            for (int index = 0; index < array.length(); index++) {
                sources.add(SourceConfig.fromJson(array.getJSONObject(index)));
            }
            lastLoadFailed = false;
            lastLoadError = null;
        } catch (Exception rememberedFailure) {
            lastLoadFailed = true;
            lastLoadError = rememberedFailure.toString();
            StreamyDiagnostics.record(context, "secureStoreLoad", rememberedFailure);
        }
        return sources;
    }

    public synchronized void saveSources(List<SourceConfig> sources) throws Exception {
        // Blocks overwriting a stored blob that the last load could not read; if no list was ever
        // stored, saving is still allowed.
        if (lastLoadFailed && preferences.contains(SOURCES)) {
            throw new IllegalStateException("Verschlüsselter Quellenspeicher ist nicht lesbar.");
        }
        JSONArray array = new JSONArray();
        for (SourceConfig source : sources) array.put(source.toJson());
        String encrypted = encrypt(array.toString());
        // commit writes synchronously and returns false on failure; that result becomes an
        // exception so the loss of data is not silent.
        if (!preferences.edit().putString(SOURCES, encrypted).commit()) {
            throw new IllegalStateException("Wiedergabelisten konnten nicht dauerhaft gespeichert werden.");
        }
    }

    public synchronized void upsert(SourceConfig source) throws Exception {
        // This reload refreshes lastLoadFailed, so the check on the next line reflects this very
        // read.
        List<SourceConfig> sources = loadSources();
        if (lastLoadFailed) throw new IllegalStateException("Verschlüsselter Quellenspeicher ist nicht lesbar.");
        String active = getActiveSourceId();
        boolean replaced = false;
        for (int index = 0; index < sources.size(); index++) {
            if (sources.get(index).getId().equals(source.getId())) {
                sources.set(index, source);
                replaced = true;
                break;
            }
        }
        // A newly added source becomes the active one, while replacing a source with an existing
        // id keeps the current active id.
        if (!replaced) {
            sources.add(source);
            active = source.getId();
        }
        saveSourcesAndActive(sources, active);
    }

    public synchronized void delete(String id) throws Exception {
        List<SourceConfig> sources = loadSources();
        if (lastLoadFailed) throw new IllegalStateException("Verschlüsselter Quellenspeicher ist nicht lesbar.");
        // The loop walks backwards so that a removal does not skip the next element, and it
        // removes every entry with this id.
        for (int index = sources.size() - 1; index >= 0; index--) {
            if (sources.get(index).getId().equals(id)) sources.remove(index);
        }
        String active = getActiveSourceId();
        // If the deleted source was active, the first remaining source takes its place, or "" when
        // none remain; id must not be null because id.equals is called here.
        if (id.equals(active)) active = sources.isEmpty() ? "" : sources.get(0).getId();
        saveSourcesAndActive(sources, active);
    }

    /**
     * Not synchronized itself, but it goes through the synchronized loadSources; it returns null
     * when no loaded entry has the id, which includes the case of an unreadable store.
     */
    public SourceConfig find(String id) {
        for (SourceConfig source : loadSources()) {
            if (source.getId().equals(id)) return source;
        }
        return null;
    }

    public synchronized String getActiveSourceId() { return preferences.getString(ACTIVE, ""); }

    public synchronized boolean hasUnreadableData() {
        return lastLoadFailed;
    }

    /** Sichert den unlesbaren Chiffretext, leert den Speicher und löscht den zugehörigen Schlüssel. */
    public synchronized void resetUnreadableData() throws Exception {
        String encrypted = preferences.getString(SOURCES, "");
        SharedPreferences.Editor editor = preferences.edit();
        if (encrypted != null && !encrypted.isEmpty()) {
            // The ciphertext is saved under "sources_unreadable_backup" in the same preferences,
            // and nothing in this class removes it.
            editor.putString(SOURCES + "_unreadable_backup", encrypted);
        }
        if (!editor.remove(SOURCES).remove(ACTIVE).commit()) {
            throw new IllegalStateException("Der unlesbare Quellenspeicher konnte nicht zurückgesetzt werden.");
        }
        // The flags are cleared only after the commit succeeds, so a failed reset keeps blocking
        // writes.
        lastLoadFailed = false;
        lastLoadError = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Without the key, the next encrypt generates a new one, and the backed-up ciphertext
            // can no longer be decrypted. A failure to delete the key is only recorded, and the
            // reset still counts as done.
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
        } catch (Exception e) {
            StreamyDiagnostics.record(context, "secureStoreResetKey", e);
        }
    }

    public synchronized void setActiveSourceId(String id) {
        if (!preferences.edit().putString(ACTIVE, id == null ? "" : id).commit()) {
            throw new IllegalStateException("Aktive Wiedergabeliste konnte nicht dauerhaft gespeichert werden.");
        }
    }

    // Format: IV-Länge (int), IV, Chiffretext – als Base64 ohne Zeilenumbrüche.
    private String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        // The cipher creates the IV itself during init; it is stored with the data because decrypt
        // needs it.
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Layout: a 4-byte big-endian IV length, the IV, then the ciphertext with its tag. For
        // example, a 12-byte IV and 100 bytes of text with a 16-byte tag give 4 + 12 + 116 = 132
        // bytes before Base64.
        ByteBuffer buffer = ByteBuffer.allocate(4 + iv.length + encrypted.length);
        buffer.putInt(iv.length);
        buffer.put(iv);
        buffer.put(encrypted);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    private String decrypt(String payload) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(payload, Base64.NO_WRAP));
        int ivLength = buffer.getInt();
        // Rejects IV lengths outside 12 to 32 and requires at least one byte after the IV, so a
        // corrupt length such as 1000 fails before anything is allocated; fewer than 4 bytes make
        // getInt throw.
        if (ivLength < 12 || ivLength > 32 || buffer.remaining() <= ivLength) {
            throw new IllegalArgumentException("Invalid encrypted payload");
        }
        byte[] iv = new byte[ivLength];
        buffer.get(iv);
        byte[] encrypted = new byte[buffer.remaining()];
        buffer.get(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag length must match the one used when encrypting; a different key or any changed
        // byte makes doFinal throw AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            // Assumes the alias holds a secret key entry, as created below.
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Creates a 256-bit AES key that can only be used for GCM without padding, for both
        // encrypting and decrypting.
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * Uses the same serialization as saveSources but skips the lastLoadFailed check, which upsert
     * and delete make before calling it. Writing the list and the active id in one commit keeps
     * them from diverging.
     */
    private void saveSourcesAndActive(List<SourceConfig> sources, String active) throws Exception {
        JSONArray array = new JSONArray();
        for (SourceConfig source : sources) array.put(source.toJson());
        String encrypted = encrypt(array.toString());
        if (!preferences.edit()
                .putString(SOURCES, encrypted)
                .putString(ACTIVE, active == null ? "" : active)
                .commit()) {
            throw new IllegalStateException("Wiedergabeliste und aktive Auswahl konnten nicht dauerhaft gespeichert werden.");
        }
    }

    /**
     * Returns the toString of the exception from the last failed load, or null after a successful
     * load or a reset.
     */
    public synchronized String getLastLoadError() {
        return lastLoadError;
    }
}
