package de.drarora.streamy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.drarora.streamy.StreamyApplication;
import de.drarora.streamy.model.SourceConfig;

import java.lang.ref.WeakReference;

/**
 * The settings screen's way to add and edit a playlist: it opens the playlist form
 * (SourceActivity) for a result and hands the outcome back to whichever settings screen is
 * attached, across recreation and process death.
 */
final class EmbeddedSourceEditor {
    static final int REQUEST_CODE = 7301;
    private static final String KEY_OPEN = "embedded_source_editor_open";
    private static final String KEY_SOURCE_ID = "embedded_source_editor_source_id";

    private static WeakReference<SettingsActivity> attached = new WeakReference<>(null);
    private static boolean open;
    /** The edited playlist's id, or null for a new one. */
    private static String editingId;
    private static boolean resultPending;

    private EmbeddedSourceEditor() {
    }

    /** A null source opens the form for a new playlist. */
    static void show(SettingsActivity host, SourceConfig source) {
        Intent intent = new Intent(host, SourceActivity.class);
        if (source != null) intent.putExtra(SourceActivity.EXTRA_SOURCE_ID, source.getId());
        attached = new WeakReference<>(host);
        open = true;
        editingId = source == null ? null : source.getId();
        resultPending = false;
        host.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Acts on its own request code only; a saved or deleted playlist reaches the settings screen. */
    static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return;
        open = false;
        resultPending = resultCode == Activity.RESULT_OK;
        deliver();
    }

    static void restoreFor(SettingsActivity host) {
        attached = new WeakReference<>(host);
        deliver();
    }

    static void detachFor(SettingsActivity host) {
        if (attached.get() == host) attached = new WeakReference<>(null);
    }

    /** Settings is finishing: everything is forgotten. */
    static void dismissFor(SettingsActivity host) {
        detachFor(host);
        open = false;
        editingId = null;
        resultPending = false;
    }

    static void saveOpenMarkerFor(SettingsActivity host, Bundle outState) {
        if (!open) return;
        outState.putBoolean(KEY_OPEN, true);
        outState.putString(KEY_SOURCE_ID, editingId);
    }

    /** After process death the marker brings back which playlist the open form edits. */
    static void restoreFromInstanceState(SettingsActivity host, Bundle savedInstanceState) {
        if (open || savedInstanceState == null || !savedInstanceState.getBoolean(KEY_OPEN, false)) return;
        open = true;
        editingId = savedInstanceState.getString(KEY_SOURCE_ID);
    }

    /** Saved or deleted is told apart by whether the edited playlist is still stored. */
    private static void deliver() {
        SettingsActivity host = attached.get();
        if (!resultPending || host == null || host.isFinishing() || host.isDestroyed()) return;
        resultPending = false;
        String id = editingId;
        editingId = null;
        boolean deleted = id != null
                && ((StreamyApplication) host.getApplication()).getSecureStore().find(id) == null;
        if (deleted) host.onEmbeddedPlaylistChanged();
        else host.onEmbeddedPlaylistSaved();
    }
}
