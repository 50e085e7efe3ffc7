package de.drarora.streamy.ui;

import androidx.activity.OnBackPressedCallback;

/**
 * Back press closes the EPG guide. The initial enabled state comes from the caller.
 */
final class PlayerActivity$CatchupBack extends OnBackPressedCallback {
    final PlayerActivity activity;

    PlayerActivity$CatchupBack(PlayerActivity activity, boolean enabled) {
        super(enabled);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.closeEpgGuide(true);
    }
}
