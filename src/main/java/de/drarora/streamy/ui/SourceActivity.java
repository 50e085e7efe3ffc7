/*
 * Screen for creating or editing a streaming source: an Xtream login, an M3U address, or a picked
 * M3U document. onCreate binds the views and fills the form when the intent names a stored source,
 * then wires the file, test, save and delete buttons. Test and save both go through readForm,
 * which validates the input and returns a SourceConfig, or null after showing an inline message.
 * Save and delete also keep the application's per-source state and the disk catalog cache in step
 * with the secure store. The repository created in onCreate is closed in onDestroy.
 */
package de.drarora.streamy.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import de.drarora.streamy.R;
import de.drarora.streamy.StreamyApplication;
import de.drarora.streamy.data.CatalogDiskCache;
import de.drarora.streamy.data.CatalogRepository;
import de.drarora.streamy.model.SourceConfig;
import de.drarora.streamy.security.SecureStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class SourceActivity extends AppCompatActivity {
    /**
     * Intent extra key. A non-empty id that the secure store resolves switches the screen into
     * edit mode; otherwise it creates a new source.
     */
    public static final String EXTRA_SOURCE_ID = "source_id";
    /**
     * Request code that onActivityResult matches to recognise the document picker's reply.
     */
    private static final int PICK_M3U = 801;

    private CatalogRepository repository;
    private SecureStore secureStore;
    private StreamyApplication app;
    /**
     * Stored config loaded at start, null when creating. readForm copies its id so saving
     * overwrites the same entry, and save compares against it to decide whether cached data is
     * stale.
     */
    @Nullable private SourceConfig editing;
    private Spinner typeSpinner;
    private EditText nameInput;
    private EditText serverInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText m3uInput;
    private EditText epgInput;
    private EditText expiryInput;
    private CheckBox httpCheck;
    private CheckBox legalCheck;
    private LinearLayout xtreamFields;
    private LinearLayout m3uFields;
    private MaterialButton fileButton;
    private MaterialButton deleteButton;
    private TextView formError;
    private ProgressBar testProgress;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        BrowserTabInstaller.applyThemeAndInstallLater(this);
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window, which shows credentials, out of screenshots and non-secure
        // displays.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_source);
        repository = new CatalogRepository(this);
        app = (StreamyApplication) getApplication();
        secureStore = app.getSecureStore();
        bindViews();
        setupTypeSpinner();
        String id = getIntent().getStringExtra(EXTRA_SOURCE_ID);
        // When the lookup yields null, editing stays null and the screen behaves as if creating a
        // new source.
        if (id != null && !id.isEmpty()) { editing = secureStore.find(id); if (editing != null) populate(editing); }
        fileButton.setOnClickListener(view -> selectFile());
        findViewById(R.id.testButton).setOnClickListener(view -> testConnection());
        findViewById(R.id.saveButton).setOnClickListener(view -> save());
        deleteButton.setOnClickListener(view -> confirmDelete());
    }

    private void bindViews() {
        typeSpinner = findViewById(R.id.sourceTypeSpinner);
        nameInput = findViewById(R.id.nameInput);
        serverInput = findViewById(R.id.serverInput);
        usernameInput = findViewById(R.id.usernameInput);
        passwordInput = findViewById(R.id.passwordInput);
        m3uInput = findViewById(R.id.m3uInput);
        epgInput = findViewById(R.id.epgInput);
        expiryInput = findViewById(R.id.expiryInput);
        httpCheck = findViewById(R.id.httpCheck);
        legalCheck = findViewById(R.id.legalCheck);
        xtreamFields = findViewById(R.id.xtreamFields);
        m3uFields = findViewById(R.id.m3uFields);
        fileButton = findViewById(R.id.fileButton);
        deleteButton = findViewById(R.id.deleteButton);
        formError = findViewById(R.id.formError);
        testProgress = findViewById(R.id.testProgress);
    }

    private void setupTypeSpinner() {
        // The positions here, 0 Xtream, 1 M3U address, 2 M3U file, are hard-coded in
        // updateVisibleFields, populate and readForm, so reordering must change all four places.
        List<String> values = Arrays.asList(getString(R.string.source_type_xtream), getString(R.string.source_type_m3u_url), getString(R.string.source_type_m3u_file));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(this::updateVisibleFields));
    }

    /**
     * Position 0 shows only the Xtream fields. Position 1 shows an editable M3U field. Position 2
     * disables that field and shows the file button, because the location must come from the
     * picker.
     */
    private void updateVisibleFields(int position) {
        boolean xtream = position == 0;
        boolean file = position == 2;
        xtreamFields.setVisibility(xtream ? View.VISIBLE : View.GONE);
        m3uFields.setVisibility(xtream ? View.GONE : View.VISIBLE);
        fileButton.setVisibility(file ? View.VISIBLE : View.GONE);
        m3uInput.setEnabled(!file);
        m3uInput.setHint(file ? R.string.selected_m3u_file_hint : R.string.m3u_address_hint);
    }

    private void populate(SourceConfig config) {
        // Any type other than XTREAM or M3U_URL falls through to index 2, the file entry.
        int index = config.getType() == SourceConfig.Type.XTREAM ? 0 : config.getType() == SourceConfig.Type.M3U_URL ? 1 : 2;
        typeSpinner.setSelection(index); nameInput.setText(config.getName()); serverInput.setText(config.getServer()); usernameInput.setText(config.getUsername()); passwordInput.setText(config.getPassword()); m3uInput.setText(config.getM3uLocation()); epgInput.setText(config.getEpgUrl());
        // An expiry of zero or less means none and leaves the field empty. The pattern matches the
        // parser in readForm, so an unchanged field survives a round trip.
        if (config.getExpiryMillis() > 0) expiryInput.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(config.getExpiryMillis())));
        // The legal box is pre-ticked for a stored source, so re-saving does not require
        // confirming again.
        httpCheck.setChecked(config.isCleartextAccepted()); legalCheck.setChecked(true); deleteButton.setVisibility(View.VISIBLE);
    }

    private void selectFile() {
        // The wildcard type combined with EXTRA_MIME_TYPES lets the picker offer playlist and
        // plain-text documents.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*"); intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/x-mpegURL", "audio/x-mpegurl", "text/plain"});
        // Devices without a document picker get an inline message instead of a crash.
        try { startActivityForResult(intent, PICK_M3U); } catch (ActivityNotFoundException ignored) { showMessage(getString(R.string.no_file_manager), false); }
    }

    /**
     * Cancelled or empty results leave the field unchanged. The persistable read grant keeps the
     * content URI usable after restarts. If the grant throws, the URI is still stored.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) { super.onActivityResult(requestCode, resultCode, data); if (requestCode == PICK_M3U && resultCode == RESULT_OK && data != null && data.getData() != null) { Uri uri = data.getData(); try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {} m3uInput.setText(uri.toString()); } }

    /**
     * setBusy disables test and save while the check runs. The callback re-enables them and shows
     * the message in the success or danger colour.
     */
    private void testConnection() { SourceConfig config = readForm(); if (config == null) return; setBusy(true); repository.test(config, (success, message) -> { setBusy(false); showMessage(message, success); }); }

    /**
     * A new source gets its state activated. An edited source whose configuration differs has its
     * old state invalidated and its cached catalog deleted, while an unchanged edit keeps the
     * cache. Any exception keeps the activity open with an error message.
     */
    private void save() { SourceConfig config = readForm(); if (config == null) return; try { secureStore.upsert(config); if (editing == null) app.activateSourceState(config.getId()); else if (!CatalogDiskCache.isSameConfiguration(editing, config)) { app.invalidateSourceState(editing.getId(), false); new CatalogDiskCache(this).deleteForSource(editing.getId()); } setResult(RESULT_OK); finish(); } catch (Exception ignored) { showMessage(getString(R.string.source_save_failed), false); } }

    @Nullable private SourceConfig readForm() {
        // The checks run in order, and the first failure shows its message and returns null, so
        // only one error is visible at a time.
        hideMessage(); if (!legalCheck.isChecked()) { showMessage(getString(R.string.confirm_legal_use), false); return null; }
        SourceConfig config = new SourceConfig(); if (editing != null) config.setId(editing.getId()); config.setName(text(nameInput));
        int selected = typeSpinner.getSelectedItemPosition(); config.setType(selected == 0 ? SourceConfig.Type.XTREAM : selected == 1 ? SourceConfig.Type.M3U_URL : SourceConfig.Type.M3U_FILE);
        // Unlike the other fields, the password is not trimmed, so leading and trailing spaces are
        // kept.
        config.setServer(text(serverInput)); config.setUsername(text(usernameInput)); config.setPassword(passwordInput.getText() == null ? "" : passwordInput.getText().toString()); config.setM3uLocation(text(m3uInput)); config.setEpgUrl(text(epgInput)); config.setCleartextAccepted(httpCheck.isChecked());
        if (config.getName().isEmpty()) { showMessage(getString(R.string.source_name_required), false); return null; }
        if (config.getType() == SourceConfig.Type.XTREAM) { if (!isWebAddress(config.getServer()) || config.getUsername().isEmpty() || config.getPassword().isEmpty()) { showMessage(getString(R.string.xtream_fields_required), false); return null; } }
        else if (config.getType() == SourceConfig.Type.M3U_URL && !isWebAddress(config.getM3uLocation())) { showMessage(getString(R.string.m3u_url_required), false); return null; }
        else if (config.getType() == SourceConfig.Type.M3U_FILE && !config.getM3uLocation().startsWith("content://")) { showMessage(getString(R.string.m3u_file_required), false); return null; }
        // The EPG address is optional, but when present it must also be http(s).
        if (!config.getEpgUrl().isEmpty() && !isWebAddress(config.getEpgUrl())) { showMessage(getString(R.string.epg_url_invalid), false); return null; }
        // An http reference is refused until the user ticks the cleartext box. Both a dialog and
        // the inline message explain why.
        if (config.referencesHttp() && !config.isCleartextAccepted()) { new AlertDialog.Builder(this).setTitle(R.string.http_title).setMessage(R.string.http_explanation).setPositiveButton(R.string.understood, null).show(); showMessage(getString(R.string.enable_http_for_source), false); return null; }
        // Non-lenient parsing rejects out-of-range days or months instead of rolling them over. A
        // valid entry is stored as midnight of that day in the device time zone.
        String expiryText = text(expiryInput); if (!expiryText.isEmpty()) { SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US); format.setLenient(false); try { Date parsed = format.parse(expiryText); config.setExpiryMillis(parsed == null ? 0L : parsed.getTime()); } catch (ParseException invalid) { showMessage(getString(R.string.expiry_date_invalid), false); return null; } }
        // A cleared field removes the expiry.
        else config.setExpiryMillis(0L); return config;
    }

    /**
     * State is invalidated before the cache and the store entry are removed. If either removal
     * throws, the state is re-activated and the screen stays open with an error.
     */
    private void confirmDelete() { if (editing == null) return; new AlertDialog.Builder(this).setTitle(R.string.delete_source_title).setMessage(R.string.delete_source_message).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete, (dialog, which) -> { app.invalidateSourceState(editing.getId(), true); try { new CatalogDiskCache(this).deleteForSource(editing.getId()); secureStore.delete(editing.getId()); setResult(RESULT_OK); finish(); } catch (Exception failure) { app.activateSourceState(editing.getId()); showMessage(getString(R.string.source_delete_failed), false); } }).show(); }
    /**
     * Both buttons are looked up each time because they are not kept in fields.
     */
    private void setBusy(boolean busy) { testProgress.setVisibility(busy ? View.VISIBLE : View.GONE); findViewById(R.id.testButton).setEnabled(!busy); findViewById(R.id.saveButton).setEnabled(!busy); }
    private void showMessage(String message, boolean success) { formError.setText(message); formError.setTextColor(getColor(success ? R.color.success : R.color.danger)); formError.setVisibility(View.VISIBLE); }
    private void hideMessage() { formError.setVisibility(View.GONE); }
    /**
     * Returns trimmed text, or an empty string when the field's content is null.
     */
    private static String text(EditText input) { return input.getText() == null ? "" : input.getText().toString().trim(); }
    private static boolean isWebAddress(String value) { String normalized = value.toLowerCase(Locale.ROOT); return normalized.startsWith("http://") || normalized.startsWith("https://"); }
    /**
     * Releases the repository created in onCreate.
     */
    @Override protected void onDestroy() { repository.close(); super.onDestroy(); }
}
