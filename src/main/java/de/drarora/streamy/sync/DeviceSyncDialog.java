/*
 * Builds the pairing and sync dialog for the settings screen and drives it from one instance's
 * state. install adds an entry button next to the refresh button; each click creates a fresh
 * dialog whose texts and buttons depend on whether the device is paired and whether it is a TV.
 * Button presses and polls go through runTask, which starts a DeviceSyncTask with this instance as
 * listener, and onDeviceSyncFinished updates the status text and decides what runs next. While a
 * TV waits for the phone, a poll every 3 s runs the "status" operation, and a confirmed pairing
 * chains straight into a "sync".
 */
package de.drarora.streamy.sync;

import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.drarora.streamy.R;
import de.drarora.streamy.settings.StreamyPreferences;
import de.drarora.streamy.ui.SettingsActivity;

import org.json.JSONObject;

/**
 * status, primary and secondary are created in open and used by every later callback, so open must
 * run before any action or poll; busy keeps two tasks from overlapping.
 */
public final class DeviceSyncDialog implements DeviceSyncTask.Listener {
    private final SettingsActivity activity;
    /**
     * Bound to the main looper so polls run on the UI thread and may touch the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private TextView status;
    private EditText codeInput;
    private MaterialButton primary;
    private MaterialButton secondary;
    private boolean busy;

    private DeviceSyncDialog(SettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns without change when the refresh button is absent or not inside a ViewGroup; the tag
     * lookup makes repeated calls add only one button.
     */
    public static void install(SettingsActivity activity) {
        View refresh = activity.findViewById(R.id.refreshPlaylistButton);
        if (refresh == null || !(refresh.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) refresh.getParent();
        if (parent.findViewWithTag("streamy_device_sync_button") != null) {
            return;
        }

        MaterialButton button = new MaterialButton(activity);
        button.setTag("streamy_device_sync_button");
        button.setText("Handy & Fernseher verbinden");
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setFocusable(true);
        // Text colors and background tint are copied from the refresh button so both buttons look
        // alike.
        button.setTextColor(((MaterialButton) refresh).getTextColors());
        button.setBackgroundTintList(((MaterialButton) refresh).getBackgroundTintList());
        button.setOnClickListener(new OpenClick(activity));

        ViewGroup.LayoutParams refreshParams = refresh.getLayoutParams();
        if (refreshParams != null) {
            // Copies the refresh button's layout params and inserts the new button directly after
            // it.
            button.setLayoutParams(new ViewGroup.LayoutParams(refreshParams));
        }
        parent.addView(button, parent.indexOfChild(refresh) + 1);
    }

    public static final class OpenClick implements View.OnClickListener {
        private final SettingsActivity activity;

        public OpenClick(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            DeviceSyncDialog.show(activity);
        }
    }

    /**
     * Each call builds a new instance, so nothing carries over between openings.
     */
    public static void show(SettingsActivity activity) {
        new DeviceSyncDialog(activity).open();
    }

    private void open() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        root.setPadding(pad, dp(12), pad, pad);

        TextView intro = new TextView(activity);
        intro.setTextSize(16);
        intro.setTextColor(0xFFB8B4C2);
        // This one check decides the intro text, the status branch, whether the code field exists
        // and the primary label.
        boolean tv = DeviceSyncClient.isTelevision(activity);
        intro.setText(tv
                ? "Erzeuge auf diesem Fernseher einen einmaligen Code. Gib ihn anschließend in Streamy auf deinem Handy ein."
                : "Gib den sechsstelligen Code deines Fernsehers ein. Danach werden deine Wiedergabelisten sicher mit diesem Fernseher synchronisiert.");
        root.addView(intro);

        status = new TextView(activity);
        status.setTextSize(17);
        int accent = new StreamyPreferences(activity).getAccentColorLightArgb();
        status.setTextColor(accent);
        status.setPadding(0, dp(16), 0, dp(16));
        // Priority: paired, then a TV with an unexpired code (shown and polled), then a linked TV
        // without a code, which still polls because the server may already report it paired, then
        // unlinked.
        boolean paired = DeviceSyncClient.isPaired(activity);
        if (paired) {
            status.setText("Dieses Gerät ist verbunden.");
        } else if (tv) {
            String code = DeviceSyncClient.getPairCode(activity);
            if (!code.isEmpty()) {
                status.setText("Kopplungscode:  " + code + "\n\nStreamy wartet auf dein Handy.");
                schedulePoll();
            } else if (DeviceSyncClient.isLinked(activity)) {
                status.setText("Kopplungsbestätigung wird geprüft …");
                schedulePoll();
            } else {
                status.setText("Noch nicht verbunden.");
            }
        } else {
            status.setText("Noch nicht verbunden.");
        }
        root.addView(status);

        // Only an unpaired phone gets the code field, with a numeric keyboard.
        if (!paired && !tv) {
            codeInput = new EditText(activity);
            codeInput.setHint("Kopplungscode");
            codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            codeInput.setSingleLine(true);
            codeInput.setTextSize(20);
            codeInput.setGravity(Gravity.CENTER);
            root.addView(codeInput);
        }

        primary = new MaterialButton(activity);
        primary.setAllCaps(false);
        primary.setTextSize(16);
        secondary = new MaterialButton(activity);
        secondary.setAllCaps(false);
        secondary.setTextSize(16);
        // Mode 0 is the primary action and mode 1 the secondary one; handleAction branches on this
        // number.
        primary.setOnClickListener(new ActionClick(this, 0));
        secondary.setOnClickListener(new ActionClick(this, 1));
        updateButtons(paired, tv);
        root.addView(primary);
        root.addView(secondary);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("Handy & Fernseher verbinden");
        builder.setView(root);
        // Closing needs no listener: once the dialog is no longer showing, pollPairing stops
        // starting tasks.
        builder.setNegativeButton("Schließen", null);
        dialog = builder.create();
        dialog.show();
    }

    public static final class ActionClick implements View.OnClickListener {
        private final DeviceSyncDialog dialog;
        private final int mode;

        public ActionClick(DeviceSyncDialog dialog, int mode) {
            this.dialog = dialog;
            this.mode = mode;
        }

        @Override
        public void onClick(View view) {
            dialog.handleAction(mode);
        }
    }

    /**
     * The disconnect button is shown only when paired; otherwise the primary label depends on the
     * role.
     */
    private void updateButtons(boolean paired, boolean tv) {
        if (paired) {
            primary.setText("Jetzt synchronisieren");
            secondary.setText("Verbindung trennen");
            secondary.setVisibility(View.VISIBLE);
        } else {
            primary.setText(tv ? "Kopplungscode erzeugen" : "Fernseher verbinden");
            secondary.setVisibility(View.GONE);
        }
    }

    /**
     * The secondary button always revokes. The primary syncs when paired, makes a new code on a
     * TV, or claims on a phone when the trimmed input has exactly six characters. Example: "
     * 123456 " claims "123456"; "12345" only shows the hint.
     */
    public void handleAction(int mode) {
        if (mode == 1) {
            runTask("revoke", null);
            return;
        }
        if (DeviceSyncClient.isPaired(activity)) {
            runTask("sync", null);
        } else if (DeviceSyncClient.isTelevision(activity)) {
            runTask("start", null);
        } else if (codeInput != null && codeInput.getText().toString().trim().length() == 6) {
            runTask("claim", codeInput.getText().toString().trim());
        } else {
            status.setText("Bitte gib den sechsstelligen Code vom Fernseher ein.");
        }
    }

    /**
     * Disables both buttons until onDeviceSyncFinished enables them again; a call while busy is
     * dropped.
     */
    private void runTask(String operation, String code) {
        if (busy) {
            return;
        }
        busy = true;
        primary.setEnabled(false);
        secondary.setEnabled(false);
        status.setText("Bitte warten …");
        new DeviceSyncTask(activity, operation, code, this).execute();
    }

    @Override
    public void onDeviceSyncFinished(String operation, JSONObject result, Throwable error) {
        busy = false;
        primary.setEnabled(true);
        secondary.setEnabled(true);
        if (error != null) {
            String message = error.getMessage();
            status.setText(message == null || message.isEmpty()
                    ? "Die Synchronisierung ist momentan nicht erreichbar."
                    : message);
            // A failed poll schedules the next one, so the TV keeps waiting for the phone.
            if ("status".equals(operation)) schedulePoll();
            return;
        }

        // After a new code, the next result comes from the status poll.
        if ("start".equals(operation)) {
            String code = result.optString("code");
            status.setText("Kopplungscode:  " + code + "\n\nDer Code ist zehn Minuten gültig. Streamy wartet auf dein Handy.");
            schedulePoll();
        } else if ("claim".equals(operation)) {
            status.setText("Fernseher verbunden. Deine Wiedergabelisten wurden übertragen.");
            updateButtons(true, DeviceSyncClient.isTelevision(activity));
        } else if ("status".equals(operation)) {
            // A confirmed pairing runs sync right away, which pulls on a TV. Otherwise the code is
            // re-read, since getPairCode drops an expired one, and polling continues either way.
            if (result.optBoolean("paired", false)) {
                runTask("sync", null);
            } else {
                String code = DeviceSyncClient.getPairCode(activity);
                if (!code.isEmpty()) {
                    status.setText("Kopplungscode:  " + code + "\n\nDer Code ist zehn Minuten gültig. Streamy wartet auf dein Handy.");
                } else {
                    status.setText("Der Kopplungscode ist abgelaufen. Erzeuge einen neuen Code.");
                }
                schedulePoll();
            }
        } else if ("sync".equals(operation)) {
            // "paired" defaults to true here, so only an explicit false from pull keeps the TV
            // waiting.
            if (DeviceSyncClient.ROLE_TV.equals(DeviceSyncClient.getRole(activity))) {
                if (!result.optBoolean("paired", true)) {
                    status.setText("Warte noch auf die Bestätigung am Handy …");
                    schedulePoll();
                    return;
                }
                boolean changed = result.optBoolean("changed", false);
                status.setText(changed ? "Wiedergabelisten vom Handy übernommen." : "Wiedergabelisten sind bereits aktuell.");
                if (changed) {
                    // The settings screen is told to refresh only when pull applied a payload.
                    activity.onEmbeddedPlaylistChanged();
                }
            } else {
                status.setText("Wiedergabelisten an den Fernseher gesendet.");
            }
            updateButtons(true, DeviceSyncClient.isTelevision(activity));
        } else if ("revoke".equals(operation)) {
            // Reopen the dialog so it shows the unlinked state.
            dialog.dismiss();
            // After revoke cleared local state, the fresh dialog is built in the unlinked state.
            show(activity);
        }
    }

    /**
     * Each poll is a single 3 s delay. Polling continues only because each result, or a failed
     * poll, schedules the next one.
     */
    private void schedulePoll() {
        handler.postDelayed(new Poll(this), 3000);
    }

    public static final class Poll implements Runnable {
        private final DeviceSyncDialog owner;

        public Poll(DeviceSyncDialog owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.pollPairing();
        }
    }

    /**
     * A poll that finds the dialog closed or a task running schedules no next poll, so the chain
     * ends there.
     */
    public void pollPairing() {
        if (dialog != null && dialog.isShowing() && !busy) {
            runTask("status", null);
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest. Example: 24 at density 1.33 gives 31.92 + 0.5,
     * truncated to 32.
     */
    private int dp(int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }
}
