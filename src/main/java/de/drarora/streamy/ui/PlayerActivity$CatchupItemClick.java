package de.drarora.streamy.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards the clicked adapter position as the programme index to select.
 */
final class PlayerActivity$CatchupItemClick implements AdapterView.OnItemClickListener {
    final PlayerActivity activity;

    PlayerActivity$CatchupItemClick(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.selectGuideProgramme(position);
    }
}
