/*
 * Sets the activity theme that matches the accent color stored in StreamyPreferences, and returns
 * that accent. A caller can later pass the accent to hasChanged to learn whether the preference
 * has moved on. setTheme only affects views inflated afterwards, so apply must run before the
 * activity builds its layout.
 */
package de.drarora.streamy.ui;

import android.app.Activity;
import android.content.Context;

import de.drarora.streamy.R;
import de.drarora.streamy.settings.StreamyPreferences;

final class StreamyTheme {
    private StreamyTheme() {
    }

    static String apply(Activity activity) {
        String accent = currentAccent(activity);
        activity.setTheme(themeFor(accent));
        return accent;
    }

    static boolean hasChanged(Context context, String appliedAccent) {
        // A null applied accent gives false. Applied "blue" against a stored "pink" gives true.
        return appliedAccent != null && !appliedAccent.equals(currentAccent(context));
    }

    private static String currentAccent(Context context) {
        return new StreamyPreferences(context).getAccentColor();
    }

    private static int themeFor(String accent) {
        switch (accent) {
            case "blue":
                return R.style.Theme_Streamy_Blue;
            case "green":
                return R.style.Theme_Streamy_Green;
            case "orange":
                return R.style.Theme_Streamy_Orange;
            case "turquoise":
                return R.style.Theme_Streamy_Turquoise;
            case "pink":
                return R.style.Theme_Streamy_Pink;
            // Any unlisted accent, including "purple", gets the base Theme_Streamy style.
            default:
                return R.style.Theme_Streamy;
        }
    }
}
