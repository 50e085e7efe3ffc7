/*
 * Robolectric tests for the details screen opened from the Movies and Series tabs. Screens.details
 * opens the entry at a tab position, and Screens.row reads rows of the detailsList RecyclerView.
 * Playback is confirmed by following to PlayerActivity and waiting until the provider has received
 * the stream path. One test makes the details request fail and checks that the screen still shows
 * the entry and can be closed.
 */
package de.drarora.streamy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.drarora.streamy.R;
import de.drarora.streamy.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if no view
     * has that id below root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void movieOpensItsDetailsAndPlays() throws Exception {
        MainActivity main = Screens.main(StandIns.xtream());
        DetailsActivity details = Screens.details(main, R.id.moviesButton, 0);

        // Row 0 of detailsList is the header with title, metadata, director and the play button.
        View header = Screens.row(details, R.id.detailsList, 0);
        assertEquals("Filmdetails", text(details.getWindow().getDecorView(), R.id.detailsScreenTitle));
        assertEquals("Der lange Weg", text(header, R.id.detailTitle));
        // The metadata joins genre, year, duration and rating with " · ".
        assertEquals("Drama · 2021 · 01:52:00 · 7.4", text(header, R.id.detailMetadata));
        assertEquals("Regie: Lea Stein", text(header, R.id.detailDirector));
        header.findViewById(R.id.detailPlayButton).performClick();

        PlayerActivity player = Screens.follow(PlayerActivity.class);
        // Success is judged by the provider seeing the movie's stream path, since the player
        // screen alone says nothing about the request.
        StandIns.idleUntil(() -> StandIns.providerRequested("/movie/demo/secret/501.wav"));
        assertTrue(!player.isFinishing());
    }

    @Test
    public void seriesShowsSeasonsSwitchesEpisodesAndPlaysOne() throws Exception {
        MainActivity main = Screens.main(StandIns.xtream());
        DetailsActivity details = Screens.details(main, R.id.seriesButton, 0);

        // Row 1 holds one button per season, and the first season starts selected.
        ViewGroup seasons = Screens.row(details, R.id.detailsList, 1).findViewById(R.id.seasonButtons);
        assertEquals(2, seasons.getChildCount());
        assertEquals("Staffel 1", ((TextView) seasons.getChildAt(0)).getText().toString());
        assertTrue(seasons.getChildAt(0).isSelected());
        RecyclerView list = details.findViewById(R.id.detailsList);
        // The count is two fixed rows (header and seasons) plus one per episode: three for season
        // 1, then 2 + 2 after switching, which the wait below polls for because the switch
        // completes later.
        assertEquals(2 + 3, list.getAdapter().getItemCount());

        seasons.getChildAt(1).performClick();
        StandIns.idleUntil(() -> list.getAdapter().getItemCount() == 2 + 2);
        // Row 2 is the first episode of the selected season.
        View episode = Screens.row(details, R.id.detailsList, 2);
        assertTrue(text(episode, R.id.episodeTitle).endsWith("Rückkehr"));
        episode.performClick();

        Screens.follow(PlayerActivity.class);
        StandIns.idleUntil(() -> StandIns.providerRequested("/series/demo/secret/80121.wav"));
    }

    @Test
    public void failedLoadShowsTheErrorAndTheScreenStaysUsable() throws Exception {
        MainActivity main = Screens.main(StandIns.xtream());
        // The provider refuses the account from now on, so the details request fails.
        Screens.app().getActiveSource().setPassword("revoked");
        DetailsActivity details = Screens.details(main, R.id.moviesButton, 0);

        View header = Screens.row(details, R.id.detailsList, 0);
        // Only the toast's first sentence is fixed. The header still shows the title known from
        // the list, so the screen stays filled although the request failed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Details konnten nicht geladen werden."));
        assertEquals("Der lange Weg", text(header, R.id.detailTitle));
        details.findViewById(R.id.detailsBackButton).performClick();
        assertTrue(details.isFinishing());
    }
}
