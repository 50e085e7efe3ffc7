/*
 * Drives the settings and main screens under Robolectric and checks the update dialogs they show,
 * the download intent, the stored preferences and how often the manifest URL appears in hosts.log.
 * Each test starts StandIns, either directly or through settings(), and opens screens through
 * Screens. Results are awaited by polling with awaitDialog or StandIns.idleUntil rather than read
 * straight after a click. restore() runs after every test: it closes all screens and puts back the
 * offer read from stubs/update-offer.json, so a manifest set by offerUpdate does not carry into
 * the next test.
 */
package de.drarora.streamy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.drarora.streamy.R;
import de.drarora.streamy.StandIns;
import de.drarora.streamy.settings.StreamyPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Update check and release notes, against the updates.example stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @After
    public void restore() throws Exception {
        Screens.closeAll();
        StandIns.offerUpdate(new String(Files.readAllBytes(new File("stubs/update-offer.json").toPath()), "UTF-8"));
    }

    /**
     * Polls until the newest dialog is an AlertDialog whose title reads exactly title. An earlier
     * dialog, or one whose title is not yet set, does not count, and the same latest dialog is
     * returned.
     */
    private static AlertDialog awaitDialog(String title) throws Exception {
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && title.equals(text(ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle))));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Object view) {
        // A missing view gives "" instead of a cast or null failure, so awaitDialog simply keeps
        // polling while a dialog's title view is absent.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private static SettingsActivity settings() {
        StandIns.start();
        return Screens.open(Robolectric.buildActivity(SettingsActivity.class));
    }

    /**
     * Counts every logged request for the manifest URL. The log is read from StandIns.DIR, so
     * callers compare against a baseline taken earlier rather than against zero.
     */
    private static long manifestRequests() throws Exception {
        return Files.readAllLines(new File(StandIns.DIR, "hosts.log").toPath()).stream()
                .filter(line -> line.contains("updates.example/update.json")).count();
    }

    @Test
    public void checkNowReportsUpToDateOrOffersTheNewVersionForDownload() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.checkUpdatesButton).performClick();
        AlertDialog current = awaitDialog("Streamy ist aktuell");
        assertEquals("Version 1.6.97 ist aktuell.", text(current.findViewById(android.R.id.message)));
        current.dismiss();

        // The offer carries no apkUrl, yet the test expects a download from updates.example named
        // after versionName, here streamy-1.7.0.apk.
        StandIns.offerUpdate("{\"versionCode\": 10700, \"versionName\": \"1.7.0\", \"changes\": [\"Neue Senderliste\"]}");
        settings.findViewById(R.id.checkUpdatesButton).performClick();
        AlertDialog update = awaitDialog("Version 1.7.0 verfügbar");
        // Expected layout: the installed and new versions, a blank line, then one "• " line per
        // entry in changes.
        assertEquals("Installiert: 1.6.97\nNeu: 1.7.0\n\n• Neue Senderliste",
                text(update.findViewById(android.R.id.message)));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click, so the started intent exists before it is
        // read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        Intent download = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://updates.example/streamy-1.7.0.apk", download.getDataString());
    }

    @Test
    public void aRefusedManifestShowsTheError() throws Exception {
        StandIns.offerUpdate("{\"versionCode\": 10700, \"versionName\": \"1.7.0\", "
                + "\"apkUrl\": \"https://downloads.example/streamy.apk\", \"changes\": [\"Neu\"]}");
        SettingsActivity settings = settings();
        settings.findViewById(R.id.checkUpdatesButton).performClick();

        AlertDialog error = awaitDialog("Suche nach Aktualisierungen fehlgeschlagen");
        assertTrue(text(error.findViewById(android.R.id.message)).contains("https://updates.example"));
    }

    @Test
    public void theMainScreenChecksWhenDueAndNotAgainBefore() throws Exception {
        StandIns.start();
        // Baseline, so that exactly one new request is expected from the first opening of the main
        // screen.
        long before = manifestRequests();
        Screens.open(Robolectric.buildActivity(MainActivity.class));
        StandIns.idleUntil(() -> {
            try {
                // idleUntil's lambda cannot throw checked exceptions, so an IOException from
                // reading the log is rethrown unchecked.
                return manifestRequests() == before + 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(new StreamyPreferences(Screens.app()).getLastUpdateCheckMillis() > 0);
        Screens.closeAll();

        Screens.open(Robolectric.buildActivity(MainActivity.class));
        // Gives a second check, if any were started, time to reach the log. The count must stay at
        // before + 1 because the stored last-check time is recent.
        Thread.sleep(500);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(before + 1, manifestRequests());
    }

    @Test
    public void afterAnUpgradeTheMainScreenShowsTheNotesOnce() throws Exception {
        StandIns.start();
        // A last-seen code of 10600, below the installed 1.6.97, makes the main screen treat this
        // as an upgrade and show the notes.
        new StreamyPreferences(Screens.app()).setLastSeenVersionCode(10600);
        Screens.open(Robolectric.buildActivity(MainActivity.class));
        AlertDialog notes = awaitDialog("Neu in Version 1.6.97");
        notes.dismiss();
        // The dialog count after the first notes. Reopening the main screen must add none, because
        // seeing the notes once updates the last-seen version.
        int shown = ShadowDialog.getShownDialogs().size();
        Screens.closeAll();

        Screens.open(Robolectric.buildActivity(MainActivity.class));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void settingsShowTheNotesOnDemandAndTheInstalledVersion() throws Exception {
        SettingsActivity settings = settings();
        assertEquals("Installierte Version: 1.6.97", text(settings.findViewById(R.id.installedVersionText)));

        settings.findViewById(R.id.whatsNewButton).performClick();

        AlertDialog notes = awaitDialog("Neu in Version 1.6.97");
        assertTrue(text(notes.findViewById(android.R.id.message)).startsWith("• "));
    }
}
