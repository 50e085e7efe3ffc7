/*
 * Passes an overlay-opacity spinner position to SettingsActivity. Positions 0 to 3 become 100, 85,
 * 70 or 55 percent, and any other position becomes 40.
 */
package de.drarora.streamy.ui;

import androidx.annotation.NonNull;

final class OverlayOpacityCallback implements SimpleItemSelectedListener.Callback {
    private final SettingsActivity activity;

    OverlayOpacityCallback(@NonNull SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelected(int position) {
        SettingsActivity.savePlayerOverlayOpacitySelection(activity, position);
    }
}
