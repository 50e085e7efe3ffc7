package de.drarora.streamy.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import de.drarora.streamy.model.Programme;

/** Marks the airing row of the player's guide with the accent colour. */
final class EpgNowStyler {
    private EpgNowStyler() {
    }

    /** Rows are recycled, so a row that is not current gets its own backgrounds back. */
    static void apply(PlayerActivity activity, View row, PlayerActivity.EpgRowHolder holder,
                      Programme programme, boolean current) {
        if (!current) {
            row.setBackground(holder.rowBackground);
            holder.status.setBackground(holder.statusBackground);
            return;
        }
        AccentPalette palette = AccentPalette.from(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(palette.focusFill(palette.dark));
        background.setStroke(Math.round(2 * density), palette.main);
        background.setCornerRadius(12 * density);
        row.setBackground(background);
        GradientDrawable status = new GradientDrawable();
        status.setColor(palette.main);
        status.setCornerRadius(999 * density);
        holder.status.setBackground(status);
    }
}
