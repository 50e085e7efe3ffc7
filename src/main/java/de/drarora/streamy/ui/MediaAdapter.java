/*
 * Feeds a RecyclerView with MediaEntry rows, using a poster layout for movies and series and a
 * channel layout for every other kind. submit replaces the list together with the catalog and
 * flags and rebinds everything, while updateCatalog swaps only the catalog and rebinds rows in
 * place. Each bind fills the texts, builds a subtitle from the category plus a description or EPG
 * programmes, loads artwork through Glide and routes taps to the Listener. Live subtitles pass
 * through a per-id cache so a row keeps its last EPG text for up to 30 seconds when EPG data goes
 * missing.
 */
package de.drarora.streamy.ui;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.drarora.streamy.R;
import de.drarora.streamy.model.Catalog;
import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.Programme;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.Holder> {
    interface Listener {
        void onOpen(MediaEntry entry);

        /**
         * direction is -1 from the up button and 1 from the down button.
         */
        void onMove(MediaEntry entry, int direction);
    }

    private static final int VIEW_CHANNEL = 0;
    private static final int VIEW_POSTER = 1;
    /**
     * How long, in elapsedRealtime milliseconds, a cached live subtitle may still be shown after
     * its EPG pair becomes empty.
     */
    private static final long EPG_SUBTITLE_GRACE_MS = 30_000L;
    private final List<MediaEntry> entries = new ArrayList<>();
    private final Listener listener;
    private Catalog catalog;
    private boolean reorderMode;
    private boolean allowHttpArtwork;
    /**
     * Both maps are keyed by MediaStableId; an entry leaves them only when a later bind finds it
     * expired.
     */
    private final Map<Long, String> epgSubtitleCache = new HashMap<>();
    private final Map<Long, Long> epgSubtitleTimes = new HashMap<>();

    MediaAdapter(Listener listener) {
        this.listener = listener;
        // Item ids come from MediaStableId, so two entries with the same source id and entry id
        // share one id.
        setHasStableIds(true);
    }

    void submit(List<MediaEntry> mediaEntries, Catalog catalog, boolean reorderMode,
                boolean allowHttpArtwork) {
        this.entries.clear();
        this.entries.addAll(mediaEntries);
        this.catalog = catalog;
        this.reorderMode = reorderMode;
        this.allowHttpArtwork = allowHttpArtwork;
        // Catalog and flags affect every row at once, so the whole list is rebound.
        notifyDataSetChanged();
    }

    @Override public long getItemId(int position) { return MediaStableId.from(entries.get(position)); }

    @Override public int getItemViewType(int position) {
        MediaEntry entry = entries.get(position);
        return entry.getKind() == MediaEntry.Kind.MOVIE || entry.getKind() == MediaEntry.Kind.SERIES
                ? VIEW_POSTER : VIEW_CHANNEL;
    }

    @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_POSTER ? R.layout.item_media_poster : R.layout.item_media;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new Holder(v);
    }

    @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
        MediaEntry entry = entries.get(position);
        // The shown order number is the 1-based adapter position.
        holder.order.setText(String.valueOf(position + 1));
        holder.title.setText(entry.getName());
        Context context = holder.itemView.getContext();
        holder.subtitle.setText(stabilizeLiveSubtitle(entry, subtitle(context, entry)));
        holder.kind.setText(kindLabel(context, entry.getKind()));
        holder.reorder.setVisibility(reorderMode ? View.VISIBLE : View.GONE);
        // The handlers capture the entry bound now, so a recycled holder reports the entry it
        // currently shows.
        holder.root.setOnClickListener(v -> listener.onOpen(entry));
        holder.up.setOnClickListener(v -> listener.onMove(entry, -1));
        holder.down.setOnClickListener(v -> listener.onMove(entry, 1));
        // A URL that safeArtwork rejects is never requested; the app icon is loaded instead.
        Glide.with(holder.artwork)
                .load(safeArtwork(entry.getArtworkUrl(), allowHttpArtwork)
                        ? entry.getArtworkUrl() : R.drawable.ic_app)
                .placeholder(R.drawable.ic_app)
                .error(R.drawable.ic_app)
                .into(holder.artwork);
    }

    private String subtitle(Context context, MediaEntry entry) {
        // An empty category name is replaced by the no_category string.
        String category = entry.getCategoryName().isEmpty()
                ? context.getString(R.string.no_category) : entry.getCategoryName();
        if (entry.getKind() != MediaEntry.Kind.LIVE) {
            String plot = entry.getDescription().trim();
            return plot.isEmpty() ? category : category + "\n" + plot;
        }
        // Without a catalog, as before the first submit, live rows show only the category.
        if (catalog == null) return category;
        Catalog.EpgPair epg = catalog.epgFor(entry);
        if (epg == null || (epg.getCurrent() == null && epg.getNext() == null)) {
            return category + " · " + context.getString(R.string.no_epg_data);
        }
        StringBuilder result = new StringBuilder(category);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        long now = System.currentTimeMillis();
        Programme current = epg.getCurrent();
        Programme next = epg.getNext();
        // active is whichever programme airs now, checking current first. Example: current
        // 20:00–21:00, next 21:00–22:00, now 20:30 gives active=current and upcoming=next, so a
        // now line with both times is followed by a from line for next.
        Programme active = contains(current, now) ? current : contains(next, now) ? next : null;
        // When current and active are both null and next starts later, next also becomes upcoming;
        // it goes on its own line and the fallback branch is skipped.
        Programme upcoming = active == current && startsAfter(next, now) ? next : null;
        if (active != null) {
            result.append(" · ").append(context.getString(R.string.media_now, active.getTitle()))
                    .append(" (").append(timeFormat.format(new Date(active.getStartMillis())))
                    .append(" – ").append(timeFormat.format(new Date(active.getEndMillis()))).append(")");
        }
        if (upcoming != null) {
            result.append("\n").append(context.getString(R.string.media_from,
                    timeFormat.format(new Date(upcoming.getStartMillis())), upcoming.getTitle()));
        } else if (active == null) {
            // Neither programme airs now: show whichever starts later, current first; if both have
            // already started, the row reports no current EPG data.
            Programme fallback = startsAfter(current, now) ? current
                    : startsAfter(next, now) ? next : null;
            if (fallback == null) {
                return category + " · " + context.getString(R.string.no_current_epg_data);
            }
            result.append(" · ").append(context.getString(R.string.media_from,
                    timeFormat.format(new Date(fallback.getStartMillis())), fallback.getTitle()));
        }
        return result.toString();
    }

    private static boolean contains(Programme programme, long now) {
        // Start is inclusive and end exclusive, so at exactly 21:00 a 20:00–21:00 programme no
        // longer counts.
        return programme != null && programme.getStartMillis() <= now
                && programme.getEndMillis() > now;
    }

    private static boolean startsAfter(Programme programme, long now) {
        return programme != null && programme.getStartMillis() > now;
    }

    private static String kindLabel(Context context, MediaEntry.Kind kind) {
        switch (kind) {
            case LIVE: return context.getString(R.string.kind_live);
            case MOVIE: return context.getString(R.string.kind_movie);
            case SERIES: return context.getString(R.string.kind_series);
            case EPISODE: return context.getString(R.string.kind_episode);
            default: return "";
        }
    }

    static boolean safeArtwork(String value, boolean allowHttp) {
        // Rejects null, values over 2048 characters, any scheme but https (http only with
        // allowHttp), and any value containing username= or password=, an @ sign, or a /live/,
        // /movie/ or /series/ segment; the lower-cased copy makes every check case-insensitive.
        if (value == null || value.length() > 2048) return false;
        String lower = value.toLowerCase(Locale.ROOT);
        boolean scheme = lower.startsWith("https://") || (allowHttp && lower.startsWith("http://"));
        return scheme && !lower.contains("username=") && !lower.contains("password=")
                && !lower.contains("@") && !lower.contains("/live/")
                && !lower.contains("/movie/") && !lower.contains("/series/");
    }

    @Override public int getItemCount() { return entries.size(); }

    /**
     * For live rows whose EPG pair has a programme, the fresh text is stored with the current
     * time; when the pair is empty or missing, a cached text within the grace period is returned
     * instead of the no-data text.
     */
    private String stabilizeLiveSubtitle(MediaEntry entry, String freshText) {
        if (entry.getKind() != MediaEntry.Kind.LIVE) return freshText;
        long key = MediaStableId.from(entry);
        Catalog.EpgPair epg = catalog == null ? null : catalog.epgFor(entry);
        if (epg != null && (epg.getCurrent() != null || epg.getNext() != null)) {
            epgSubtitleCache.put(key, freshText);
            epgSubtitleTimes.put(key, SystemClock.elapsedRealtime());
            return freshText;
        }
        String cached = epgSubtitleCache.get(key);
        if (cached != null) {
            Long cachedAt = epgSubtitleTimes.get(key);
            if (cachedAt != null) {
                // Ages outside 0 to 30,000 ms count as expired, and both map entries are then
                // dropped.
                long age = SystemClock.elapsedRealtime() - cachedAt;
                if (age >= 0 && age <= EPG_SUBTITLE_GRACE_MS) return cached;
            }
            epgSubtitleCache.remove(key);
            epgSubtitleTimes.remove(key);
        }
        return freshText;
    }

    /** Swaps in a newer catalog and rebinds all rows so their EPG subtitles refresh. */
    public void updateCatalog(Catalog updatedCatalog) {
        // A null catalog is ignored, so the rows keep their current EPG text.
        if (updatedCatalog == null) return;
        this.catalog = updatedCatalog;
        int count = getItemCount();
        // A range change rebinds every row with the new catalog while ids and positions stay the
        // same.
        if (count > 0) notifyItemRangeChanged(0, count);
    }

    /**
     * One Holder class serves both view types, so both row layouts must provide all these view
     * ids.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final View root;
        final TextView order;
        final ImageView artwork;
        final TextView title;
        final TextView subtitle;
        final TextView kind;
        final LinearLayout reorder;
        final TextView up;
        final TextView down;

        Holder(View view) {
            super(view);
            root = view.findViewById(R.id.itemRoot);
            order = view.findViewById(R.id.orderText);
            artwork = view.findViewById(R.id.artwork);
            title = view.findViewById(R.id.titleText);
            subtitle = view.findViewById(R.id.subtitleText);
            kind = view.findViewById(R.id.kindText);
            reorder = view.findViewById(R.id.reorderButtons);
            up = view.findViewById(R.id.moveUp);
            down = view.findViewById(R.id.moveDown);
        }
    }
}
