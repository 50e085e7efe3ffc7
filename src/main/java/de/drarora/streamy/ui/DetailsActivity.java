/*
 * Shows one movie or series in a single list: a header row, then a season-selector row when the
 * entry has episodes, then the episodes of the selected season. onCreate finds the entry from the
 * intent extra through the application. It shows cached details or loads them through the
 * repository, and falls back to the entry's own fields when loading fails. show groups the
 * episodes into seasons and resets the selection, and the adapter derives every row from details,
 * seasons and selectedSeason. play refuses plain-http links on sources that don't accept them, and
 * registers the episodes with the application before opening the player.
 */
package de.drarora.streamy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

import de.drarora.streamy.R;
import de.drarora.streamy.StreamyApplication;
import de.drarora.streamy.data.CatalogRepository;
import de.drarora.streamy.data.PlaybackResolver;
import de.drarora.streamy.model.EpisodeOrganizer;
import de.drarora.streamy.model.MediaDetails;
import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.SourceConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Details of a movie or series: artwork, metadata, and for a series its seasons and episodes. */
public final class DetailsActivity extends AppCompatActivity {
    /**
     * The intent extra holding the id of the entry to show.
     */
    public static final String EXTRA_ENTRY_ID = "entry_id";
    /**
     * Row types: position 0 is the header, position 1 the season selector, and later rows are
     * episodes, offset by 2.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SEASONS = 1;
    private static final int TYPE_EPISODE = 2;

    private final DetailsAdapter adapter = new DetailsAdapter();
    private StreamyApplication app;
    private CatalogRepository repository;
    private SourceConfig source;
    private MediaEntry entry;
    private MediaDetails details;
    /**
     * Starts empty, so visibleEpisodes and the item count work before any details arrive.
     */
    private List<EpisodeOrganizer.Season> seasons = Collections.emptyList();
    /**
     * An index into seasons; show resets it to 0 and selectSeason sets it from a button's
     * position.
     */
    private int selectedSeason;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is created with it.
        StreamyTheme.apply(this);
        super.onCreate(savedInstanceState);
        // The window draws behind the system bars; applySystemBarInsets adds their size back as
        // padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_details);
        applySystemBarInsets();
        app = (StreamyApplication) getApplication();
        entry = app.resolveEntry(getIntent().getStringExtra(EXTRA_ENTRY_ID));
        source = app.getActiveSource();
        // With no entry or no active source there is nothing to show, so the screen finishes; the
        // return stops the rest of onCreate from running.
        if (entry == null || source == null) {
            Toast.makeText(this, R.string.open_content_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Created only after the early exit, so when onCreate finishes early, the repository is
        // still null in onDestroy.
        repository = new CatalogRepository(this);
        MaterialButton backButton = findViewById(R.id.detailsBackButton);
        HeaderIconStyler.applyBack(backButton);
        backButton.setOnClickListener(view -> finish());
        ((TextView) findViewById(R.id.detailsScreenTitle)).setText(
                entry.getKind() == MediaEntry.Kind.SERIES ? R.string.series_details : R.string.movie_details);
        progress = findViewById(R.id.detailsProgress);
        RecyclerView list = findViewById(R.id.detailsList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        MediaDetails cached = app.getCachedDetails(entry);
        // Cached details are shown at once, with no load and no progress spinner.
        if (cached != null) {
            show(cached);
            return;
        }
        progress.setVisibility(View.VISIBLE);
        repository.loadDetails(source, entry, new CatalogRepository.DetailsCallback() {
            @Override public void onSuccess(MediaDetails loaded) {
                progress.setVisibility(View.GONE);
                // Loaded details are cached so that a later visit to the same entry skips the
                // load.
                app.cacheDetails(loaded);
                show(loaded);
            }

            @Override public void onError(String message) {
                progress.setVisibility(View.GONE);
                Toast.makeText(DetailsActivity.this,
                        getString(R.string.details_load_failed) + "\n" + message, Toast.LENGTH_LONG).show();
                // The entry's own fields keep the screen usable.
                show(MediaDetails.fromEntry(entry));
            }
        });
    }

    private void applySystemBarInsets() {
        View root = findViewById(R.id.detailsRoot);
        // The layout's own padding is captured once, so each dispatch of insets adds to that base
        // instead of piling up on the padding it set before.
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            return windowInsets;
        });
        // Asks for an insets pass so the listener also runs on the first layout.
        ViewCompat.requestApplyInsets(root);
    }

    private void show(MediaDetails value) {
        details = value;
        // Each call regroups the episodes. The reset to 0 keeps an index left over from earlier
        // details from going past the new season list.
        seasons = EpisodeOrganizer.organize(value.getEpisodes());
        selectedSeason = 0;
        // A full refresh, because the number of rows changes with the details and the season.
        adapter.notifyDataSetChanged();
    }

    private void selectSeason(int index) {
        selectedSeason = index;
        adapter.notifyDataSetChanged();
    }

    private List<MediaEntry> visibleEpisodes() {
        // visibleEpisodes is empty when there are no seasons; otherwise selectedSeason must lie
        // below seasons.size(), which show and the season buttons ensure.
        return seasons.isEmpty() ? Collections.<MediaEntry>emptyList() : seasons.get(selectedSeason).getEpisodes();
    }

    private String seasonLabel(EpisodeOrganizer.Season season) {
        return season.hasNumber() ? getString(R.string.season_number, season.getNumber())
                : getString(R.string.episodes_without_season);
    }

    /** Plain http needs a source that accepts it, as on the main screen. */
    private void play(MediaEntry playable) {
        if (playable.getDirectUrl().toLowerCase(Locale.ROOT).startsWith("http://") && !source.isCleartextAccepted()) {
            new AlertDialog.Builder(this).setTitle(R.string.http_title).setMessage(R.string.http_entry_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.edit_source, (dialog, which) -> startActivity(
                            new Intent(this, SourceActivity.class).putExtra(SourceActivity.EXTRA_SOURCE_ID, source.getId())))
                    .show();
            return;
        }
        // Episodes are not in the catalogue; the player finds entries only through it.
        app.registerRuntimeEntries(details.getEpisodes());
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_ENTRY_ID, playable.getId());
        // Only the id travels in the intent; the player resolves it again through the application.
        startActivity(intent);
    }

    private void loadArtwork(ImageView view, String url, String title) {
        view.setContentDescription(getString(R.string.image_for, title));
        // safeArtwork decides whether the URL may be loaded for this source; otherwise the app
        // icon is shown, and the app icon also serves as placeholder and error image.
        Glide.with(view)
                .load(MediaAdapter.safeArtwork(url, source.isCleartextAccepted())
                        ? url : R.drawable.ic_app)
                .placeholder(R.drawable.ic_app)
                .error(R.drawable.ic_app)
                .into(view);
    }

    private final class DetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override public int getItemCount() {
            if (details == null) return 0;
            // With two seasons and eight episodes in the selected one, the count is 1 + 1 + 8 =
            // 10. Details without episodes give a count of 1, the header alone.
            return 1 + (seasons.isEmpty() ? 0 : 1) + visibleEpisodes().size();
        }

        @Override public int getItemViewType(int position) {
            if (position == 0) return TYPE_HEADER;
            // Position 1 exists only when there are seasons, because without them the count is 1,
            // so this never labels an episode as the selector.
            return position == 1 ? TYPE_SEASONS : TYPE_EPISODE;
        }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = viewType == TYPE_HEADER ? R.layout.item_detail_header
                    : viewType == TYPE_SEASONS ? R.layout.item_season_selector : R.layout.item_episode;
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; binding
            // looks views up by id each time.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false)) { };
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            int type = getItemViewType(position);
            if (type == TYPE_HEADER) bindHeader(view);
            else if (type == TYPE_SEASONS) bindSeasons(view);
            else bindEpisode(view, visibleEpisodes().get(position - 2));
        }

        private void bindHeader(View view) {
            MediaEntry shown = details.getEntry();
            // Uses the entry's artwork when the details have no poster.
            String poster = details.getPosterUrl().isEmpty() ? shown.getArtworkUrl() : details.getPosterUrl();
            loadArtwork(view.findViewById(R.id.detailHero), poster, shown.getName());
            ((TextView) view.findViewById(R.id.detailTitle)).setText(shown.getName());
            List<String> metadata = new ArrayList<>();
            // Empty values are skipped and the rest joined with " · ", so a genre of "Drama" and a
            // duration of "95 min" give "Drama · 95 min".
            for (String value : new String[] {details.getGenre(), details.getReleaseDate(),
                    details.getDuration(), details.getRating()}) {
                if (!value.isEmpty()) metadata.add(value);
            }
            ((TextView) view.findViewById(R.id.detailMetadata)).setText(String.join(" · ", metadata));
            ((TextView) view.findViewById(R.id.detailDescription)).setText(details.getDescription().isEmpty()
                    ? getString(R.string.no_provider_description) : details.getDescription());
            setLine(view.findViewById(R.id.detailCast), details.getCast(), R.string.cast);
            setLine(view.findViewById(R.id.detailDirector), details.getDirector(), R.string.director);
            MaterialButton play = view.findViewById(R.id.detailPlayButton);
            // The play button is hidden when PlaybackResolver finds no way to play this entry on
            // this source.
            boolean playable = !PlaybackResolver.resolve(source, shown).isEmpty();
            play.setVisibility(playable ? View.VISIBLE : View.GONE);
            play.setContentDescription(getString(R.string.play_item_description, shown.getName()));
            play.setOnClickListener(v -> play(shown));
        }

        private void setLine(TextView view, String value, int format) {
            // An empty value hides its line; otherwise the value is put into the label's format
            // string.
            view.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
            view.setText(value.isEmpty() ? "" : getString(format, value));
        }

        private void bindSeasons(View view) {
            ViewGroup buttons = view.findViewById(R.id.seasonButtons);
            // The selector row is rebound on each refresh, so the old buttons are removed before
            // the new ones are added.
            buttons.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(view.getContext());
            for (int index = 0; index < seasons.size(); index++) {
                TextView button = (TextView) inflater.inflate(R.layout.item_season_button, buttons, false);
                String label = seasonLabel(seasons.get(index));
                boolean selected = index == selectedSeason;
                button.setText(label);
                button.setSelected(selected);
                button.setContentDescription(getString(selected ? R.string.season_selected_description
                        : R.string.season_select_description, label));
                // A copy of the loop index, because the click lambda can only capture an
                // effectively final variable.
                int chosen = index;
                button.setOnClickListener(v -> selectSeason(chosen));
                buttons.addView(button);
            }
        }

        private void bindEpisode(View view, MediaEntry episode) {
            loadArtwork(view.findViewById(R.id.episodeArtwork), episode.getArtworkUrl(), episode.getName());
            ((TextView) view.findViewById(R.id.episodeTitle)).setText(episode.getName());
            ((TextView) view.findViewById(R.id.episodeSubtitle)).setText(episode.getDescription());
            View root = view.findViewById(R.id.episodeRoot);
            root.setContentDescription(getString(R.string.play_item_description, episode.getName()));
            // Tapping an episode row goes through play, so episodes face the same http check as
            // the header button.
            root.setOnClickListener(v -> play(episode));
        }
    }

    /** Releases the repository this screen created in onCreate. */
    @Override
    protected void onDestroy() {
        // The repository is null when onCreate finished early, so it is closed only if it was
        // created.
        if (repository != null) repository.close();
        super.onDestroy();
    }
}
