/*
 * Drives the settings screen and the playlist form under Robolectric, starting from a fresh app
 * where the main screen finds no playlist and forwards to settings. Playlists are added, edited or
 * deleted by clicking a settings button, following the started intent into a SourceActivity,
 * filling its fields and saving. The main looper is then idled and the form's result code goes
 * back through Screens.back, so settings resumes with it. Results are read from the status text,
 * the secure store, the catalog and the disk cache. The last test sets each preference and reopens
 * the main and player screens to see them applied.
 */
package de.drarora.streamy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.drarora.streamy.R;
import de.drarora.streamy.StandIns;
import de.drarora.streamy.model.SourceConfig;
import de.drarora.streamy.security.SecureStore;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @After
    public void closeScreens() {
        // Clearing the application locales is needed because one test switches the language, which
        // would otherwise change the German texts that other tests compare.
        Screens.closeAll();
        androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(
                androidx.core.os.LocaleListCompat.getEmptyLocaleList());
    }

    /** A fresh start: the main screen finds no playlist and opens settings. */
    static SettingsActivity settings() throws Exception {
        // Nothing is stored before the main screen opens, so it has no playlist and starts
        // SettingsActivity, which follow opens and checks by class.
        StandIns.start();
        Screens.open(Robolectric.buildActivity(MainActivity.class));
        return Screens.follow(SettingsActivity.class);
    }

    static String status(SettingsActivity settings) {
        // Most assertions read this one status line, which reports activation, loading counts and
        // the empty state.
        return ((TextView) settings.findViewById(R.id.playlistStatusText)).getText().toString();
    }

    static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Opens the playlist form with a button, fills it, saves it and hands the result back. */
    static void savePlaylist(SettingsActivity settings, int button, Consumer<SourceActivity> fill) throws Exception {
        settings.findViewById(button).performClick();
        // The form opens over settings, so settings is paused and stopped while the form is
        // filled.
        SourceActivity form = Screens.follow(SourceActivity.class);
        fill.accept(form);
        form.findViewById(R.id.saveButton).performClick();
        returnResult(settings, form);
    }

    static void returnResult(SettingsActivity settings, SourceActivity form) {
        // Idling lets the work posted by the save click finish, so the form has set its result and
        // called finish before either is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(form.isFinishing());
        // Screens.back stops the form and restarts settings, delivering the result only if
        // settings started the form for a result.
        Screens.back(shadowOf(form).getResultCode(), null);
    }

    static void xtreamForm(SourceActivity form) {
        // Fills every field an Xtream login needs, both check boxes included; the M3U variant
        // below first switches the type spinner to position 1.
        type(form, R.id.nameInput, "Anbieter");
        type(form, R.id.serverInput, StandIns.provider());
        type(form, R.id.usernameInput, "demo");
        type(form, R.id.passwordInput, "secret");
        ((CheckBox) form.findViewById(R.id.httpCheck)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.legalCheck)).setChecked(true);
    }

    static void m3uForm(SourceActivity form) {
        ((Spinner) form.findViewById(R.id.sourceTypeSpinner)).setSelection(1);
        type(form, R.id.nameInput, "Liste");
        type(form, R.id.m3uInput, StandIns.provider() + "/playlist.m3u");
        ((CheckBox) form.findViewById(R.id.httpCheck)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.legalCheck)).setChecked(true);
    }

    static void awaitStatus(SettingsActivity settings, String text) throws Exception {
        StandIns.idleUntil(() -> status(settings).contains(text));
    }

    @Test
    public void addingAnXtreamPlaylistTestsItActivatesItAndLoadsIt() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.addPlaylistButton).performClick();
        SourceActivity form = Screens.follow(SourceActivity.class);
        xtreamForm(form);
        // Clearing the password first checks that the test button reports missing fields with this
        // message.
        type(form, R.id.passwordInput, "");
        form.findViewById(R.id.testButton).performClick();
        TextView message = form.findViewById(R.id.formError);
        assertEquals("Bitte gib Server, Benutzername und Passwort ein.", message.getText().toString());

        type(form, R.id.passwordInput, "secret");
        form.findViewById(R.id.testButton).performClick();
        // The connection test finishes in the background, so the success text is awaited.
        StandIns.idleUntil(() -> message.getText().toString().equals("Verbindung erfolgreich."));
        form.findViewById(R.id.saveButton).performClick();
        returnResult(settings, form);

        // Once the result is back, settings activates the new playlist and loads it; the status
        // gives its counts, 12 live, 2 movies and 1 series for the Xtream source.
        awaitStatus(settings, "Anbieter aktualisiert: 12 Live · 2 Filme · 1 Serien");
        SecureStore store = Screens.app().getSecureStore();
        // The only stored source must also be the active one.
        assertEquals(store.loadSources().get(0).getId(), store.getActiveSourceId());
        assertEquals(12, Screens.app().getCatalog().getLive().size());
    }

    @Test
    public void editingAPlaylistKeepsItAndReloadsIt() throws Exception {
        SettingsActivity settings = settings();
        savePlaylist(settings, R.id.addPlaylistButton, SettingsActivityTest::xtreamForm);
        awaitStatus(settings, "Anbieter aktualisiert");

        // The edit form opens filled from the stored source, as the username shows, and changing
        // only the name must update that entry instead of adding a second.
        savePlaylist(settings, R.id.editPlaylistButton, form -> {
            assertEquals("demo", ((EditText) form.findViewById(R.id.usernameInput)).getText().toString());
            type(form, R.id.nameInput, "Mein Anbieter");
        });

        awaitStatus(settings, "Mein Anbieter aktualisiert: 12 Live");
        assertEquals(1, Screens.app().getSecureStore().loadSources().size());
        assertEquals("Mein Anbieter", Screens.app().getSecureStore().loadSources().get(0).getName());
    }

    @Test
    public void anM3uPlaylistIsAddedAndTheActivePlaylistSwitches() throws Exception {
        SettingsActivity settings = settings();
        savePlaylist(settings, R.id.addPlaylistButton, SettingsActivityTest::xtreamForm);
        awaitStatus(settings, "Anbieter aktualisiert");
        savePlaylist(settings, R.id.addPlaylistButton, SettingsActivityTest::m3uForm);
        // Adding a second playlist makes it active, and the M3U source reports 5 series where the
        // Xtream one had 1.
        awaitStatus(settings, "Liste aktualisiert: 12 Live · 2 Filme · 5 Serien");
        SecureStore store = Screens.app().getSecureStore();
        assertEquals(store.loadSources().get(1).getId(), store.getActiveSourceId());
        // An expiry typed for the list is removed again by clearing its field.
        savePlaylist(settings, R.id.editPlaylistButton, form -> type(form, R.id.expiryInput, "2030-01-31"));
        // A typed expiry is stored as positive milliseconds, and an emptied field stores 0.
        assertTrue(store.loadSources().get(1).getExpiryMillis() > 0);
        savePlaylist(settings, R.id.editPlaylistButton, form -> type(form, R.id.expiryInput, ""));
        assertEquals(0, store.loadSources().get(1).getExpiryMillis());
        awaitStatus(settings, "Liste aktualisiert");

        ((Spinner) settings.findViewById(R.id.playlistSourceSpinner)).setSelection(0);
        // Choosing position 0 of the playlist spinner switches activation back to the first
        // source, which is awaited before the status is compared.
        StandIns.idleUntil(() -> store.getActiveSourceId().equals(store.loadSources().get(0).getId()));
        assertEquals("Anbieter ist aktiv", status(settings));
    }

    @Test
    public void refreshShowsTheCountsAndThePanelTheGuideLoad() throws Exception {
        // The playlist is stored before settings opens directly, skipping the main screen, so the
        // load starts with the refresh click.
        Screens.app().getSecureStore().upsert(StandIns.m3u());
        SettingsActivity settings = Screens.open(Robolectric.buildActivity(SettingsActivity.class));

        settings.findViewById(R.id.refreshPlaylistButton).performClick();

        awaitStatus(settings, "Liste aktualisiert: 12 Live · 2 Filme · 5 Serien");
        String loaded = "EPG vollständig geladen und gespeichert.";
        // The guide load is followed through EpgLoadStatus until it has stopped and its message
        // begins with the completion text.
        StandIns.idleUntil(() -> !de.drarora.streamy.data.EpgLoadStatus.isLoading(settings)
                && de.drarora.streamy.data.EpgLoadStatus.message(settings).startsWith(loaded));
        // Moving the looper clock 61 s forward lets delayed updates posted by the panel run before
        // its text is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        // The panel is found among the children of the section holding the EPG interval spinner;
        // its child at index 2 is taken as the message line.
        View panel = settings.findViewById(R.id.epgRefreshIntervalSpinner);
        android.view.ViewGroup section = (android.view.ViewGroup) panel.getParent();
        EpgStatusPanel status = null;
        // If several panels matched, the last one would be used.
        for (int index = 0; index < section.getChildCount(); index++) {
            if (section.getChildAt(index) instanceof EpgStatusPanel) status = (EpgStatusPanel) section.getChildAt(index);
        }
        TextView message = (TextView) status.getChildAt(2);
        assertTrue(message.getText().toString().startsWith(loaded));
    }

    @Test
    public void theFormsResultReachesASettingsScreenRecreatedWhileTheFormWasOpen() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.addPlaylistButton).performClick();
        SourceActivity form = Screens.follow(SourceActivity.class);
        // Recreating settings while the form is open gives a new settings instance; the result is
        // handed to it directly with the editor's request code, and its status must still show the
        // loaded playlist.
        SettingsActivity recreated = Screens.recreate(settings);
        xtreamForm(form);
        form.findViewById(R.id.saveButton).performClick();

        shadowOf(recreated).callOnActivityResult(EmbeddedSourceEditor.REQUEST_CODE, Activity.RESULT_OK, null);

        awaitStatus(recreated, "Anbieter aktualisiert: 12 Live");
    }

    @Test
    public void deletingAPlaylistRemovesIt() throws Exception {
        SettingsActivity settings = settings();
        savePlaylist(settings, R.id.addPlaylistButton, SettingsActivityTest::xtreamForm);
        awaitStatus(settings, "Anbieter aktualisiert");
        SourceConfig stored = Screens.app().getSecureStore().loadSources().get(0);

        settings.findViewById(R.id.editPlaylistButton).performClick();
        SourceActivity form = Screens.follow(SourceActivity.class);
        // The positive button of the confirmation dialog is clicked before the result goes back to
        // settings.
        form.findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(settings, form);

        // With the sole playlist gone, the status shows the empty state, the cached catalog of the
        // old source can no longer be read and editing is disabled.
        awaitStatus(settings, "Keine Wiedergabelisten eingerichtet");
        assertTrue(Screens.app().getSecureStore().loadSources().isEmpty());
        assertNull(new de.drarora.streamy.data.CatalogDiskCache(settings).readCatalog(stored));
        assertFalse(settings.findViewById(R.id.editPlaylistButton).isEnabled());
    }

    private static Spinner spinner(Activity activity, String description) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Spinners without ids are found by content description, and the first match is taken, so
        // each description must be unique on the screen.
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (Spinner) found.get(0);
    }

    private static void choose(Spinner spinner, int position) {
        // Idling after setSelection lets the selection callback the spinner posts run before
        // anything is read back.
        spinner.setSelection(position);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachSettingIsStoredAndReadBackByItsScreen() throws Exception {
        Screens.app().getSecureStore().upsert(StandIns.xtream());
        SettingsActivity settings = Screens.open(Robolectric.buildActivity(SettingsActivity.class));
        de.drarora.streamy.settings.StreamyPreferences preferences = new de.drarora.streamy.settings.StreamyPreferences(settings);
        // Switch values are read first, because toggle inverts whatever is stored; the asserts
        // compare against their negation.
        boolean clock = preferences.isPlayerClockEnabled();
        boolean channelTitle = preferences.isPlayerChannelTitleEnabled();
        boolean playerEpg = preferences.isPlayerEpgEnabled();

        // Each position maps to a stored value: accent 1 is blue, header mode 1 always_visible,
        // catalog interval 1 one hour, EPG interval 1 fifteen minutes, player 1 compatibility,
        // buffer 2 large, transparency 2 seventy percent, and movie and series columns 2 and 3.
        choose(settings.findViewById(R.id.accentColorSpinner), 1);
        choose(settings.findViewById(R.id.listHeaderModeSpinner), 1);
        choose(settings.findViewById(R.id.catalogRefreshIntervalSpinner), 1);
        choose(settings.findViewById(R.id.epgRefreshIntervalSpinner), 1);
        choose(settings.findViewById(R.id.controllerTimeoutSpinner), 2);
        choose(spinner(settings, "Player auswählen"), 1);
        choose(spinner(settings, "Puffergröße für Live-TV auswählen"), 2);
        choose(spinner(settings, "Transparenz auswählen"), 2);
        choose(spinner(settings, "Darstellung der Filme"), 2);
        choose(spinner(settings, "Darstellung der Serien"), 3);
        ((CompoundButton) settings.findViewById(R.id.playerClockSwitch)).toggle();
        ((CompoundButton) settings.findViewById(R.id.channelTitleSwitch)).toggle();
        ((CompoundButton) settings.findViewById(R.id.playerEpgSwitch)).toggle();
        // Language position 2 gives English; the @After method resets the app locales afterwards.
        choose(settings.findViewById(R.id.languageSpinner), 2);

        assertEquals("blue", preferences.getAccentColor());
        assertEquals("always_visible", preferences.getListHeaderMode());
        assertEquals(de.drarora.streamy.settings.StreamyPreferences.HOUR_1, preferences.getCatalogRefreshIntervalMillis());
        assertEquals(de.drarora.streamy.settings.StreamyPreferences.MINUTES_15, preferences.getEpgRefreshIntervalMillis());
        assertEquals("compatibility", preferences.getPlayerMode());
        assertEquals("large", preferences.getLiveBufferProfile());
        assertEquals(70, preferences.getPlayerOverlayOpacityPercent());
        assertEquals(2, preferences.getMovieGridColumns());
        assertEquals(3, preferences.getSeriesGridColumns());
        assertEquals(!clock, preferences.isPlayerClockEnabled());
        assertEquals(!channelTitle, preferences.isPlayerChannelTitleEnabled());
        assertEquals(!playerEpg, preferences.isPlayerEpgEnabled());
        assertEquals("en", de.drarora.streamy.settings.StreamyLocale.currentLanguageTag());
        // Closing every screen and opening the main screen again checks that the stored values are
        // applied on a new start, not only kept in preferences.
        Screens.closeAll();

        MainActivity main = Screens.main(StandIns.xtream());
        android.util.TypedValue primary = new android.util.TypedValue();
        // The accent must reach the theme's colorPrimary, compared as a resolved colour int.
        main.getTheme().resolveAttribute(com.google.android.material.R.attr.colorPrimary, primary, true);
        assertEquals(main.getColor(R.color.accent_blue), primary.data);
        Screens.tab(main, R.id.moviesButton);
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.mediaList);
        assertEquals(2, ((androidx.recyclerview.widget.GridLayoutManager) list.getLayoutManager()).getSpanCount());
        Screens.tab(main, R.id.liveButton);
        Screens.row(main, R.id.mediaList, 0).performClick();
        PlayerActivity player = Screens.follow(PlayerActivity.class);
        androidx.media3.ui.PlayerView view = player.findViewById(R.id.playerView);
        // Controller timeout position 2 gives 8000 ms on the player view, and the clock is hidden
        // or shown opposite to its original setting.
        assertEquals(8000, view.getControllerShowTimeoutMs());
        assertEquals(clock ? View.GONE : View.VISIBLE, player.findViewById(R.id.playerClock).getVisibility());
    }
}
