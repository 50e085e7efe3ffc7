/*
 * Adapts AdapterView selection events to a one-method callback that receives only the position.
 * Clearing the selection calls nothing.
 */
package de.drarora.streamy.ui;

import android.view.View;
import android.widget.AdapterView;

final class SimpleItemSelectedListener implements AdapterView.OnItemSelectedListener {
    interface Callback {
        void onSelected(int position);
    }

    private final Callback callback;

    SimpleItemSelectedListener(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The callback is not null-checked, so a listener built with null throws on its first
        // selection.
        callback.onSelected(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
