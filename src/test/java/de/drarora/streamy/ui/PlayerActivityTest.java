/*
 * Exercises the player screen under Robolectric by reaching it as a user does. Screens opens the
 * main screen for an Xtream or M3U source from StandIns, a list row is clicked and the recorded
 * start intent is followed into a PlayerActivity. Helpers read the title view, send key pairs and
 * three-event swipes, fetch the Player behind the PlayerView, and step the main looper while real
 * time passes so playback can progress. Checks go through visible views and through the request
 * paths StandIns reports as fetched. Each test leaves its screens and the default time zone to the
 * @After method.
 */
package de.drarora.streamy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import de.drarora.streamy.R;
import de.drarora.streamy.StandIns;
import de.drarora.streamy.model.Programme;
import de.drarora.streamy.model.SourceConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Captured when the test instance is built, so the Berlin zone that one test sets can be put
     * back afterwards and does not reach later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void closeScreens() {
        // Runs after every test, a failing one too, so no screen it opened stays open into the
        // next test.
        Screens.closeAll();
        TimeZone.setDefault(zone);
    }

    /** Opens the first live channel from the main screen, as a user does. */
    private static PlayerActivity live(SourceConfig source) throws Exception {
        MainActivity main = Screens.main(source);
        // Row 0 of the main list is the first live channel; the click only records a start intent,
        // which follow then opens as a new screen.
        Screens.row(main, R.id.mediaList, 0).performClick();
        PlayerActivity player = Screens.follow(PlayerActivity.class);
        // The title is set after the screen opens, so the helper waits until the first channel's
        // name shows before returning the screen.
        StandIns.idleUntil(() -> title(player).equals("Info Eins"));
        return player;
    }

    private static String title(PlayerActivity player) {
        return ((TextView) player.findViewById(R.id.playerTitle)).getText().toString();
    }

    private static void key(PlayerActivity player, int code) {
        // Both edges are sent so the screen sees a complete press, as a remote would deliver it.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void swipe(View view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        // The three events share one down time and sit 40 ms apart at a fixed height of 300, with
        // the move halfway between; for 900 to 100 the x values are 900, 500 and 100, a leftward
        // swipe of 800 pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 80, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    private static Player engine(PlayerActivity player) {
        // Reads the engine from the view on each call, so a player the activity has rebuilt is
        // picked up.
        return ((PlayerView) player.findViewById(R.id.playerView)).getPlayer();
    }

    /** Lets playback time pass with the main looper's clock until the condition holds. */
    private static void playUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs at most 300 rounds, each advancing the looper clock 50 ms and sleeping 50 ms of
        // real time so background loading threads can progress; that gives about 15 s of each
        // before giving up.
        for (int step = 0; step < 300 && !condition.getAsBoolean(); step++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Asserting after the loop turns a timeout into a test failure instead of a silent return.
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the live channel in the given row of the main screen and plays it past 1.5 s with audio. */
    private static void playsAudioFromRow(SourceConfig source, int row, String name) throws Exception {
        MainActivity main = Screens.main(source);
        ((RecyclerView) main.findViewById(R.id.mediaList)).scrollToPosition(row);
        Screens.row(main, R.id.mediaList, row).performClick();
        PlayerActivity player = Screens.follow(PlayerActivity.class);
        // Unlike live(), nothing is awaited here: the title must be set as soon as the screen
        // opens.
        assertEquals(name, title(player));

        // A READY state with the position at 1500 ms or more shows media was actually played, not
        // just prepared; the audio check below shows the stream that played carries audio.
        playUntil(() -> engine(player).getPlaybackState() == Player.STATE_READY && engine(player).getCurrentPosition() >= 1500);
        assertTrue(engine(player).getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO));
    }

    @Test
    public void liveChannelPlays() throws Exception {
        PlayerActivity player = live(StandIns.xtream());

        playUntil(() -> engine(player).isPlaying());
        // Playing the first channel must have fetched its .ts path.
        assertTrue(StandIns.providerRequested("/live/demo/secret/101.ts"));
    }

    @Test
    public void channelsMoveByButtonKeyAndSwipeThroughTheLiveQueue() throws Exception {
        // The swipe steps need the touchscreen feature reported, so it is set before the player
        // screen opens.
        shadowOf(Screens.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        PlayerActivity player = live(StandIns.xtream());

        // The live queue starts Info Eins, Info Zwei, Sport Live and ends with Regional 9; next
        // and channel up step forward, previous and channel down step back.
        player.findViewById(R.id.nextChannelButton).performClick();
        assertEquals("Info Zwei", title(player));
        key(player, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Sport Live", title(player));
        key(player, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("Info Zwei", title(player));
        player.findViewById(R.id.previousChannelButton).performClick();
        assertEquals("Info Eins", title(player));
        // Going back from the first channel wraps to the last one, Regional 9.
        player.findViewById(R.id.previousChannelButton).performClick();
        assertEquals("Regional 9", title(player));
        // A right-to-left swipe steps forward and left-to-right steps back, so three forward
        // swipes from Regional 9 pass Info Eins and Info Zwei and reach Sport Live.
        swipe(player.findViewById(R.id.playerView), 900, 100);
        assertEquals("Info Eins", title(player));
        swipe(player.findViewById(R.id.playerView), 100, 900);
        assertEquals("Regional 9", title(player));
        swipe(player.findViewById(R.id.playerView), 900, 100);
        swipe(player.findViewById(R.id.playerView), 900, 100);
        swipe(player.findViewById(R.id.playerView), 900, 100);
        assertEquals("Sport Live", title(player));
        // The title changes at once, but the request for Sport Live's stream is awaited because
        // loading happens in the background.
        StandIns.idleUntil(() -> StandIns.providerRequested("/live/demo/secret/201.ts"));
    }

    @Test
    public void channelListPlaysTheChosenChannel() throws Exception {
        PlayerActivity player = live(StandIns.xtream());

        // The panel lists all 12 live channels; clicking position 2 must play Sport Live, the
        // third in the queue, and hide the panel again.
        player.findViewById(R.id.channelListButton).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.channelListPanel).getVisibility());
        ListView list = player.findViewById(R.id.channelList);
        assertEquals(12, list.getAdapter().getCount());
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));

        assertEquals("Sport Live", title(player));
        assertEquals(View.GONE, player.findViewById(R.id.channelListPanel).getVisibility());
    }

    @Test
    public void liveBannerShowsTheAiringProgramme() throws Exception {
        PlayerActivity player = live(StandIns.xtream());
        // The expected programme comes from the catalog's guide for the first live entry, the
        // channel now playing.
        Programme now = Screens.app().getCatalog().epgFor(Screens.app().getCatalog().getLive().get(0)).getCurrent();

        TextView banner = player.findViewById(R.id.liveEpgTitle);
        StandIns.idleUntil(() -> banner.getText().length() > 0);
        assertEquals("Jetzt: " + now.getTitle(), banner.getText().toString());
        // Only the separator between start and end is checked, since the exact times depend on the
        // clock.
        assertTrue(((TextView) player.findViewById(R.id.liveEpgTime)).getText().toString().contains(" – "));
    }

    /** Opens the guide, checks it starts on the airing row and plays the programme before it. */
    private static Programme replayPreviousProgramme(PlayerActivity player) throws Exception {
        player.findViewById(R.id.epgGuideButton).performClick();
        ListView guide = player.findViewById(R.id.epgGuideList);
        // Waits for rows and for the status to stop showing its loading text before the checked
        // position is read.
        StandIns.idleUntil(() -> guide.getAdapter().getCount() > 0
                && !((TextView) player.findViewById(R.id.epgGuideStatus)).getText().toString().contains("geladen …"));
        // The checked row must be the one airing now: its start is at or before the current time
        // and its end is after it.
        int airing = guide.getCheckedItemPosition();
        Programme current = (Programme) guide.getAdapter().getItem(airing);
        long now = System.currentTimeMillis();
        assertTrue(current.getStartMillis() <= now && now < current.getEndMillis());
        // airing - 1 is the programme that ended just before; this needs the airing row not to be
        // the first.
        Programme previous = (Programme) guide.getAdapter().getItem(airing - 1);
        guide.performItemClick(null, airing - 1, 0);
        // The chosen programme's name ends the title, so the screen shows it is replaying that
        // programme.
        assertTrue(title(player).endsWith(previous.getTitle()));
        return previous;
    }

    @Test
    public void guideReplaysAFinishedProgrammeFromTheXtreamArchive() throws Exception {
        PlayerActivity player = live(StandIns.xtream());

        Programme previous = replayPreviousProgramme(player);

        // The Xtream archive path carries the start in the default time zone as yyyy-MM-dd:HH-mm,
        // followed by the stream file.
        String start = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(new Date(previous.getStartMillis()));
        StandIns.idleUntil(() -> StandIns.providerRequested("/timeshift/demo/secret/30/" + start + "/101.ts"));

        // Back from outside the app without picture-in-picture, the rebuilt player is plain live.
        Screens.leaveAndReturn(player);
        // Waiting for the Jetzt prefix checks that the banner is back in live mode after leaving
        // and returning.
        StandIns.idleUntil(() -> ((TextView) player.findViewById(R.id.liveEpgTitle)).getText().toString().startsWith("Jetzt: "));
    }

    @Test
    public void guideReplaysAFinishedProgrammeThroughTheM3uTemplate() throws Exception {
        // A zone away from UTC makes a local-time rendering of the start differ from the UTC stamp
        // the query requires.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        PlayerActivity player = live(StandIns.m3u());

        Programme previous = replayPreviousProgramme(player);

        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The query carries the start twice, as epoch seconds and as a UTC yyyyMMddHHmmss stamp,
        // plus duration=1800; a start of 0 ms, for example, gives utc=0 and start=19700101000000.
        String query = "/live/demo/secret/101.ts?utc=" + previous.getStartMillis() / 1000
                + "&start=" + utc.format(new Date(previous.getStartMillis())) + "&duration=1800";
        StandIns.idleUntil(() -> StandIns.providerRequested(query));
    }

    @Test
    public void videoSizeDialogChangesTheMode() throws Exception {
        PlayerActivity player = live(StandIns.xtream());
        // The resize control is found without an id of its own, as the sibling just before the
        // settings button in the controls row.
        View settings = player.findViewById(R.id.playerView).findViewById(androidx.media3.ui.R.id.exo_settings);
        android.view.ViewGroup controls = (android.view.ViewGroup) settings.getParent();
        View resize = controls.getChildAt(controls.indexOfChild(settings) - 1);

        resize.performClick();
        androidx.appcompat.app.AlertDialog shown = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the dialog is the zoom mode; the choice must both apply to the view and be
        // saved as zoom.
        shown.getListView().performItemClick(null, 2, 2);

        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, ((PlayerView) player.findViewById(R.id.playerView)).getResizeMode());
        assertEquals("zoom", new de.drarora.streamy.settings.StreamyPreferences(player).getPlayerResizeMode());
    }

    @Test
    public void moviePlaysAndKeepsItsPositionAcrossStopAndStart() throws Exception {
        MainActivity main = Screens.main(StandIns.xtream());
        DetailsActivity details = Screens.details(main, R.id.moviesButton, 0);
        Screens.row(details, R.id.detailsList, 0).findViewById(R.id.detailPlayButton).performClick();
        // Built directly from the recorded intent instead of through Screens.follow, so the
        // controller stays at hand for the stop and start below.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(Screens.app()).getNextStartedActivity());
        PlayerActivity player = Screens.open(controller);
        playUntil(() -> engine(player).getCurrentPosition() >= 1500);

        // Stopping and starting the same instance checks that the position reached before, at
        // least 1500 ms, survives the stop.
        controller.pause().stop();
        controller.start().resume();
        // The new player starts where the stopped one was.
        assertTrue(engine(player).getCurrentPosition() >= 1500);
    }

    @Test
    public void liveChannelWhoseTsIsRefusedFallsBackToHls() throws Exception {
        // Row 3 is Regional 1: its .ts request is refused, so the player must move on to the HLS
        // playlist and its first segment and still play audio.
        playsAudioFromRow(StandIns.xtream(), 3, "Regional 1");
        assertTrue(StandIns.providerRequested("/live/demo/secret/301.ts"));
        assertTrue(StandIns.providerRequested("/live/demo/secret/301.m3u8"));
        assertTrue(StandIns.providerRequested("/live/demo/secret/301-0.m4s"));
    }

    @Test
    public void liveChannelWhoseHlsIsRefusedFallsBackToTs() throws Exception {
        // Row 5 is Regional 3, the reverse case: HLS is tried and refused, then the .ts path is
        // fetched.
        playsAudioFromRow(StandIns.xtream(), 5, "Regional 3");
        assertTrue(StandIns.providerRequested("/live/demo/secret/303.m3u8"));
        assertTrue(StandIns.providerRequested("/live/demo/secret/303.ts"));
    }

    @Test
    public void dashEntryOfTheM3uPlays() throws Exception {
        // In the M3U source, row 4 is Regional 2, whose entry is a DASH manifest; its first
        // segment must be fetched as well.
        playsAudioFromRow(StandIns.m3u(), 4, "Regional 2");
        assertTrue(StandIns.providerRequested("/live/demo/secret/302.mpd"));
        assertTrue(StandIns.providerRequested("/live/demo/secret/302-0.m4s"));
    }
}
