/*
 * Robolectric tests for device sync between a TV and a phone: pairing by code, later scheduled
 * syncs, and unlinking. switchTo first drains queued sync work, then trades the device preference
 * files with those kept in otherDevice. It also clears the application's catalogue and sets the UI
 * mode. pair drives both sync dialogs to a linked state that the three tests build on. Dialog
 * controls are reached by child index, so their order in the dialog matters.
 */
package de.drarora.streamy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.drarora.streamy.R;
import de.drarora.streamy.StandIns;
import de.drarora.streamy.model.SourceConfig;
import de.drarora.streamy.sync.DeviceSyncClient;
import de.drarora.streamy.sync.DeviceSyncScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A TV and a phone against one sync stand-in. Both run in this process: switching device swaps
 * the stored link and playlists and the UI mode, so each side sees only its own data.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest {
    /**
     * Only these two preference files are swapped per device; all other app state stays shared
     * between the two sides.
     */
    private static final String[] DEVICE_FILES = {"streamy_device_sync_v1", "streamy_secure_v1"};
    /**
     * Starts empty, so the first device switched to begins with empty files.
     */
    private Map<String, Map<String, ?>> otherDevice = new HashMap<>();

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    /** Switches device once the sync work already queued has run. */
    private void switchTo(boolean television) throws Exception {
        // A no-op queued on the serial executor runs only after every task queued there before it,
        // so once the latch opens, pending sync work has finished on the current device's data.
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        StandIns.idleUntil(() -> queued.getCount() == 0);
        Context app = Screens.app();
        Map<String, Map<String, ?>> current = new HashMap<>();
        for (String file : DEVICE_FILES) {
            SharedPreferences preferences = app.getSharedPreferences(file, Context.MODE_PRIVATE);
            // The current values are copied out before write clears the file, and they become the
            // other device's saved state.
            current.put(file, new HashMap<>(preferences.getAll()));
            write(preferences, otherDevice.getOrDefault(file, new HashMap<>()));
        }
        otherDevice = current;
        // Clearing the catalogue makes the next screen load from the swapped data instead of what
        // the application still holds.
        Screens.app().clearActiveCatalog();
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(
                television ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
    }

    /**
     * Replaces the file's contents with the map: String, Long and Boolean keep their type, and any
     * other value is written as an Integer.
     */
    private static void write(SharedPreferences preferences, Map<String, ?> values) {
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) editor.putString(entry.getKey(), (String) value);
            else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
            else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            else editor.putInt(entry.getKey(), (Integer) value);
        }
        // commit writes synchronously, so the swapped values are in place before the next step
        // reads them.
        editor.commit();
    }

    /** Opens settings and its sync dialog; returns the dialog's content. */
    private static ViewGroup syncDialog() {
        SettingsActivity settings = Screens.open(Robolectric.buildActivity(SettingsActivity.class));
        ViewGroup buttons = (ViewGroup) settings.findViewById(R.id.refreshPlaylistButton).getParent();
        // The sync button has no id and is found by tag among the buttons that share a parent with
        // refreshPlaylistButton.
        buttons.findViewWithTag("streamy_device_sync_button").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom area holds one container; child 1 is the status text, and children 2
        // and 3 are the controls the tests click or type into.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    private static TextView status(ViewGroup dialog) {
        return (TextView) dialog.getChildAt(1);
    }

    private static void awaitStatus(ViewGroup dialog, String text) throws Exception {
        StandIns.idleUntil(() -> status(dialog).getText().toString().contains(text));
    }

    /** Pairs through both dialogs; the TV's dialog stays open on the last screen. */
    private SettingsActivity pair(SourceConfig phonePlaylist) throws Exception {
        StandIns.start();
        switchTo(true);
        ViewGroup tv = syncDialog();
        tv.getChildAt(2).performClick();
        awaitStatus(tv, "Kopplungscode:");
        // (?s) lets .* cross line breaks, so a status like "...Kopplungscode: 123456\n..." becomes
        // just "123456".
        String code = status(tv).getText().toString().replaceAll("(?s).*Kopplungscode:\\s+(\\d{6}).*", "$1");
        // One status poll fails (the link is unreadable for a moment); the TV keeps polling.
        SharedPreferences link = Screens.app().getSharedPreferences(DEVICE_FILES[0], Context.MODE_PRIVATE);
        // The token is saved so it can be put back once the failed poll has been reported.
        String token = link.getString("token", "");
        link.edit().remove("token").commit();
        // Idling three seconds lets the TV's next poll run while the token is missing.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        awaitStatus(tv, "noch nicht verbunden");
        link.edit().putString("token", token).commit();

        switchTo(false);
        // The phone's playlist is stored before its dialog opens, so it is what the phone sends
        // when it claims the code.
        Screens.app().getSecureStore().upsert(phonePlaylist);
        ViewGroup phone = syncDialog();
        ((EditText) phone.getChildAt(2)).setText(code);
        phone.getChildAt(3).performClick();
        awaitStatus(phone, "Fernseher verbunden. Deine Wiedergabelisten wurden übertragen.");

        switchTo(true);
        // Back on the TV, idling lets its poll pick up the playlists the phone sent.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        awaitStatus(tv, "Wiedergabelisten vom Handy übernommen.");
        // The dialog's context is the SettingsActivity it was opened from, which the caller uses
        // to check the spinner.
        return (SettingsActivity) tv.getContext();
    }

    @Test
    public void tvShowsACodeThePhoneClaimsItAndTheTvTakesItsPlaylists() throws Exception {
        SettingsActivity tv = pair(StandIns.xtream());

        assertEquals("Anbieter", Screens.app().getSecureStore().loadSources().get(0).getName());
        Spinner playlists = tv.findViewById(R.id.playlistSourceSpinner);
        assertEquals(1, playlists.getAdapter().getCount());
        assertEquals("Anbieter", playlists.getAdapter().getItem(0).toString());
    }

    @Test
    public void aLaterChangeOnThePhoneReachesTheTvByTheScheduledSync() throws Exception {
        pair(StandIns.xtream());
        switchTo(false);
        Screens.app().getSecureStore().upsert(StandIns.m3u());
        SharedPreferences link = Screens.app().getSharedPreferences("streamy_device_sync_v1", Context.MODE_PRIVATE);
        // The stored revision grows when the phone uploads, so waiting for it to exceed the old
        // value shows syncOnce has finished.
        long revision = link.getLong("revision", 0);
        DeviceSyncScheduler.syncOnce(Screens.app());
        StandIns.idleUntil(() -> link.getLong("revision", 0) > revision);

        switchTo(true);
        // One Tick is run by hand on the TV instead of waiting for the schedule; the phone's
        // second playlist then appears at index 1.
        new DeviceSyncScheduler.Tick(Screens.app(), new Handler(Looper.getMainLooper())).run();
        StandIns.idleUntil(() -> Screens.app().getSecureStore().loadSources().size() == 2);
        assertEquals("Liste", Screens.app().getSecureStore().loadSources().get(1).getName());
    }

    @Test
    public void revokingUnlinksAndTheOtherDeviceUnlinksItselfWhenRefused() throws Exception {
        pair(StandIns.xtream());
        Screens.closeAll();
        SharedPreferences link = Screens.app().getSharedPreferences(DEVICE_FILES[0], Context.MODE_PRIVATE);
        Map<String, ?> tvLink = new HashMap<>(link.getAll());
        // An unknown token gets the TV refused, and one Tick makes it unlink itself; the saved
        // link is then written back so the revoke button can be tested from a linked state.
        link.edit().putString("token", "unbekannt").commit();
        new DeviceSyncScheduler.Tick(Screens.app(), new Handler(Looper.getMainLooper())).run();
        StandIns.idleUntil(() -> !DeviceSyncClient.isLinked(Screens.app()));
        write(link, tvLink);

        ViewGroup tv = syncDialog();
        // Child 3 of the linked TV's dialog revokes the link.
        tv.getChildAt(3).performClick();
        StandIns.idleUntil(() -> !DeviceSyncClient.isLinked(Screens.app()));

        switchTo(false);
        assertTrue(DeviceSyncClient.isLinked(Screens.app()));
        // The phone still counts as linked until its own sync is refused, after which it is
        // neither linked nor paired.
        DeviceSyncScheduler.syncOnce(Screens.app());
        StandIns.idleUntil(() -> !DeviceSyncClient.isLinked(Screens.app()));
        assertFalse(DeviceSyncClient.isPaired(Screens.app()));
    }
}
