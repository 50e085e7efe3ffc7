/*
 * Passes a movie or series grid spinner position to SettingsActivity. The activity keeps it only
 * if it is 0 to 3 and stores it for movies or series, as set in the constructor.
 */
package de.drarora.streamy.ui;

import androidx.annotation.NonNull;

final class MediaGridColumnsCallback implements SimpleItemSelectedListener.Callback {
    private final SettingsActivity activity;
    private final boolean movies;

    MediaGridColumnsCallback(@NonNull SettingsActivity activity, boolean movies) {
        this.activity = activity;
        this.movies = movies;
    }

    @Override
    public void onSelected(int selected) {
        SettingsActivity.saveMediaGridColumnsSelection(activity, selected, movies);
    }
}
