/*
 * Robolectric tests for the main screen: the empty state, catalogue loading and tabs, search,
 * filtering and sorting with a custom order, scroll restore, playback, digit entry and background
 * refresh. restart imitates a new process by closing screens and clearing the application's
 * catalogue while the disk cache stays. Provider request counts from StandIns tell downloads apart
 * from disk reads. titles scrolls to each row before reading it, because only rows on screen have
 * views.
 */
package de.drarora.streamy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.drarora.streamy.R;
import de.drarora.streamy.StandIns;
import de.drarora.streamy.data.CatalogDiskCache;
import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.SourceConfig;
import de.drarora.streamy.settings.StreamyPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.mediaList);
    }

    /** The titles of the rows the list shows, in order. */
    private static List<String> titles(MainActivity main) throws Exception {
        // Pending main-looper work runs first so that list updates from a filter or sort change
        // are applied before titles are read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        List<String> titles = new ArrayList<>();
        for (int position = 0; position < list(main).getAdapter().getItemCount(); position++) {
            // Screens.row needs a bound view, so each position is scrolled into view first; the
            // list is scrolled back to the top afterwards.
            list(main).scrollToPosition(position);
            titles.add(((TextView) Screens.row(main, R.id.mediaList, position).findViewById(R.id.titleText)).getText().toString());
        }
        list(main).scrollToPosition(0);
        return titles;
    }

    private static long requests(String text) throws Exception {
        // Counts the logged provider requests that contain the text; comparing counts around a
        // step shows whether it downloaded anything.
        return StandIns.providerRequests().stream().filter(line -> line.contains(text)).count();
    }

    /** A new process: the application forgets the catalogue, the disk keeps it. */
    private static MainActivity restart(Intent intent) throws Exception {
        Screens.closeAll();
        Screens.app().clearActiveCatalog();
        MainActivity main = Screens.open(Robolectric.buildActivity(MainActivity.class, intent));
        // The restart counts as done once the list shows at least one row.
        StandIns.idleUntil(() -> list(main).getChildCount() > 0);
        return main;
    }

    private static void awaitFirstVisible(MainActivity main, int position) throws Exception {
        StandIns.idleUntil(() -> ((LinearLayoutManager) list(main).getLayoutManager()).findFirstVisibleItemPosition() == position);
    }

    @Test
    public void withoutAPlaylistTheScreenSaysSoAndOpensSettingsOnce() throws Exception {
        StandIns.start();
        MainActivity main = Screens.open(Robolectric.buildActivity(MainActivity.class));

        assertEquals("Noch keine Wiedergabeliste eingerichtet. Füge in den Einstellungen eine hinzu.",
                ((TextView) main.findViewById(R.id.emptyText)).getText().toString());
        Screens.follow(SettingsActivity.class);
        // After returning from settings with result 0 and no data, no further activity may start,
        // so settings is opened only once.
        Screens.back(0, null);
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
    }

    @Test
    public void theCatalogueComesFromDiskFirstAndTheTabsListEntriesWithArtworkAndGuide() throws Exception {
        MainActivity main = Screens.main(StandIns.xtream());
        long downloads = requests("get_live_streams");
        main = restart(null);
        // Equal counts show the restart read the live catalogue from disk without downloading it
        // again.
        assertEquals(downloads, requests("get_live_streams"));

        assertEquals(12, list(main).getAdapter().getItemCount());
        View first = Screens.row(main, R.id.mediaList, 0);
        String subtitle = ((TextView) first.findViewById(R.id.subtitleText)).getText().toString();
        // The subtitle holds the category and the current programme, with the next programme's
        // start on a new line.
        assertTrue(subtitle, subtitle.startsWith("Nachrichten · Jetzt: ") && subtitle.contains("\nab "));
        // Artwork loads later, so the test waits until the provider has served the image and the
        // ImageView has a drawable.
        StandIns.idleUntil(() -> StandIns.providerRequested("/art/101.png")
                && ((ImageView) first.findViewById(R.id.artwork)).getDrawable() != null);
        Screens.tab(main, R.id.moviesButton);
        assertEquals(List.of("Der lange Weg", "Alles halb so wild"), titles(main));
        Screens.tab(main, R.id.seriesButton);
        assertEquals(List.of("Hafenwache"), titles(main));
    }

    @Test
    public void searchCategoryFilterSortOrdersAndCustomOrder() throws Exception {
        MainActivity main = Screens.main(StandIns.xtream());
        EditText search = main.findViewById(R.id.searchInput);
        search.setText("info");
        assertEquals(List.of("Info Eins", "Info Zwei"), titles(main));
        search.setText("");
        assertEquals(12, titles(main).size());

        Spinner category = main.findViewById(R.id.categorySpinner);
        // Category position 2 is Sport here; sort 1 orders by name, which puts the Regional
        // entries before Sport Live, and sort 2 starts in catalogue order.
        category.setSelection(2);
        assertEquals("Sport", category.getSelectedItem().toString());
        assertEquals(List.of("Sport Live", "Regional 2", "Regional 4", "Regional 6", "Regional 8"), titles(main));
        Spinner sort = main.findViewById(R.id.sortSpinner);
        sort.setSelection(1);
        assertEquals(List.of("Regional 2", "Regional 4", "Regional 6", "Regional 8", "Sport Live"), titles(main));
        sort.setSelection(2);
        assertEquals(List.of("Sport Live", "Regional 2", "Regional 4", "Regional 6", "Regional 8"), titles(main));
        View row = Screens.row(main, R.id.mediaList, 0);
        // The reorder buttons are visible in sort 2; moving row 0 down swaps Sport Live and
        // Regional 2 in that order only, so sort 0 still starts with Sport Live.
        assertEquals(View.VISIBLE, row.findViewById(R.id.reorderButtons).getVisibility());
        row.findViewById(R.id.moveDown).performClick();
        assertEquals(List.of("Regional 2", "Sport Live", "Regional 4", "Regional 6", "Regional 8"), titles(main));
        sort.setSelection(0);
        assertEquals("Sport Live", titles(main).get(0));

        // After a restart, sort 2 still shows the moved order, so the custom order is stored.
        main = restart(null);
        ((Spinner) main.findViewById(R.id.categorySpinner)).setSelection(2);
        ((Spinner) main.findViewById(R.id.sortSpinner)).setSelection(2);
        assertEquals(List.of("Regional 2", "Sport Live", "Regional 4", "Regional 6", "Regional 8"), titles(main));
    }

    @Test
    public void tabAndScrollAreKeptAndTheScrollToTopButtonAndHeaderWork() throws Exception {
        MainActivity main = Screens.main(StandIns.xtream());
        RecyclerView list = list(main);
        // Scrolling 4000 pixels moves at least six rows down, collapses the header and shows the
        // scroll-to-top button.
        list.scrollBy(0, 4000);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int scrolled = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        assertTrue(scrolled >= 6);
        View header = main.findViewById(R.id.listHeaderContainer);
        assertTrue(header.getHeight() == 0 || header.getVisibility() != View.VISIBLE);
        View toTop = main.findViewById(R.id.scrollToTopButton);
        assertEquals(View.VISIBLE, toTop.getVisibility());
        // Leaving the live tab and coming back must keep its position, which the restart then
        // checks.
        Screens.tab(main, R.id.moviesButton);
        Screens.tab(main, R.id.liveButton);

        main = restart(null);
        awaitFirstVisible(main, scrolled);
        Screens.tab(main, R.id.moviesButton);
        // A restart reopens the last tab: Movies, with two entries, while the live tab still
        // returns to its saved row.
        main = restart(null);
        assertEquals(2, list(main).getAdapter().getItemCount());
        Screens.tab(main, R.id.liveButton);
        awaitFirstVisible(main, scrolled);

        main.findViewById(R.id.scrollToTopButton).performClick();
        // Two seconds of idling lets the scroll to the top finish; the header then has height
        // again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, ((LinearLayoutManager) list(main).getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(main.findViewById(R.id.listHeaderContainer).getHeight() > 0);
    }

    @Test
    public void aLiveChannelPlaysWithTheVisibleListAsItsQueueAndPlainHttpIsWarned() throws Exception {
        MainActivity main = Screens.main(StandIns.m3u());
        ((Spinner) main.findViewById(R.id.categorySpinner)).setSelection(2);
        // titles binds the rows of the Sport category so row 1 can be clicked.
        titles(main);
        Screens.row(main, R.id.mediaList, 1).performClick();
        Intent player = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Regional 2", Screens.app().resolveEntry(player.getStringExtra("entry_id")).getName());
        List<String> queue = new ArrayList<>();
        for (MediaEntry entry : Screens.app().getLivePlaybackQueue()) queue.add(entry.getName());
        // The queue is the filtered list in its shown order, not the whole catalogue.
        assertEquals(List.of("Sport Live", "Regional 2", "Regional 4", "Regional 6", "Regional 8"), queue);

        // With cleartext no longer accepted, tapping a plain-http channel shows a warning, and its
        // positive button opens SourceActivity for the active source.
        Screens.app().getActiveSource().setCleartextAccepted(false);
        Screens.row(main, R.id.mediaList, 0).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unverschlüsselte Verbindung", ((TextView) warning.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent form = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(SourceActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(Screens.app().getActiveSource().getId(), form.getStringExtra(SourceActivity.EXTRA_SOURCE_ID));
    }

    @Test
    public void startedFromTheLauncherTheAppResumesTheLastLiveChannel() throws Exception {
        MainActivity main = Screens.main(StandIns.xtream());
        Screens.row(main, R.id.mediaList, 1).performClick();
        PlayerActivity player = Screens.follow(PlayerActivity.class);
        // Row 1 is the live channel whose stream path ends in 102.ts, which becomes the last
        // played channel.
        StandIns.idleUntil(() -> StandIns.providerRequested("/live/demo/secret/102.ts"));

        // A launcher intent (ACTION_MAIN with CATEGORY_LAUNCHER) makes the main screen start the
        // player again with that channel.
        restart(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        Intent resumed = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals("Info Zwei", Screens.app().resolveEntry(resumed.getStringExtra("entry_id")).getName());
    }

    @Test
    public void digitKeysChooseAChannelByNumber() throws Exception {
        MainActivity main = Screens.main(StandIns.xtream());

        // Two presses of 1 enter channel number 11; idling three seconds commits it without a
        // confirm key, and the eleventh of the twelve entries, Regional 8, plays.
        for (int code : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1}) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Intent player = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals("Regional 8", Screens.app().resolveEntry(player.getStringExtra("entry_id")).getName());
    }

    @Test
    public void aDueRefreshReloadsThePlaylistInTheBackground() throws Exception {
        SourceConfig source = StandIns.m3u();
        MainActivity main = Screens.main(source);
        // With a one-hour interval and a stored catalogue two hours old, a refresh is due at the
        // next start.
        new StreamyPreferences(main).setCatalogRefreshIntervalMillis(StreamyPreferences.HOUR_1);
        // The stored catalogue is two hours old.
        new CatalogDiskCache(main).writeCatalog(source, Screens.app().getCatalog(), StandIns.provider() + "/xmltv.php",
                System.currentTimeMillis() - 2 * StreamyPreferences.HOUR_1, CatalogDiskCache.beginWriteGeneration());
        // Playlist downloads are counted before the restart.
        long downloads = requests("/playlist.m3u");

        restart(null);

        // Exactly one more playlist download is expected after the restart.
        StandIns.idleUntil(() -> requestsUnchecked("/playlist.m3u") == downloads + 1);
    }

    /**
     * Rethrows the checked exception of requests as IllegalStateException so it can be called
     * inside the idleUntil lambda.
     */
    private static long requestsUnchecked(String text) {
        try {
            return requests(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
