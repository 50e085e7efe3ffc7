/*
 * A self-rescheduling status view: attaching to a window runs update once, and each update reads
 * the loading flag, percentage and message from EpgLoadStatus, redraws, then posts itself again on
 * the view's own queue. Detaching cancels the pending post, so the refresh loop runs only while
 * the panel is attached.
 */
package de.drarora.streamy.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.drarora.streamy.R;
import de.drarora.streamy.data.EpgDiagnostics;
import de.drarora.streamy.data.EpgLoadStatus;

/**
 * Shows the guide's load state that EpgLoadStatus records: a title, a progress bar while loading
 * and the message. It updates while attached, every 5 s while loading and every 60 s otherwise.
 */
final class EpgStatusPanel extends LinearLayout {
    private final TextView message;
    private final ProgressBar progress;
    /**
     * One Runnable instance is kept so that removeCallbacks can find and cancel exactly the
     * posting made by update.
     */
    private final Runnable update = this::update;

    EpgStatusPanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText("EPG-Status");
        title.setTextColor(context.getColor(R.color.white));
        title.setTextSize(16);
        addView(title);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        message = new TextView(context);
        message.setTextColor(context.getColor(R.color.muted));
        message.setTextSize(13);
        addView(message);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this removal the posted runnable would keep firing against a detached view.
        removeCallbacks(update);
        super.onDetachedFromWindow();
    }

    private void update() {
        // Clears any run already queued first, so an extra call such as a reattach never leaves
        // two loops posting side by side.
        removeCallbacks(update);
        Context context = getContext();
        boolean loading = EpgLoadStatus.isLoading(context);
        progress.setVisibility(loading ? VISIBLE : GONE);
        progress.setProgress(EpgLoadStatus.percent(context));
        message.setText(EpgDiagnostics.decorate(EpgLoadStatus.message(context)));
        postDelayed(update, loading ? 5_000L : 60_000L);
    }
}
