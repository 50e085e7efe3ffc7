package de.drarora.streamy.ui;

import android.view.View;

/**
 * Action 0 opens the EPG guide. Any other value closes it.
 */
final class PlayerActivity$CatchupClick implements View.OnClickListener {
    final PlayerActivity activity;
    private final int action;

    PlayerActivity$CatchupClick(PlayerActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        if (action == 0) {
            activity.openEpgGuide();
        } else {
            activity.closeEpgGuide(true);
        }
    }
}
