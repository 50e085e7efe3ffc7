package de.drarora.streamy.ui;

import android.content.DialogInterface;
import android.view.View;

/**
 * The button opens the resize dialog. The chosen dialog index is passed as the mode, then the
 * dialog is dismissed.
 */
final class PlayerActivity$VideoResizeClick implements View.OnClickListener, DialogInterface.OnClickListener {
    private final PlayerActivity activity;

    PlayerActivity$VideoResizeClick(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showVideoResizeDialog();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.selectVideoResizeMode(which);
        dialog.dismiss();
    }
}
