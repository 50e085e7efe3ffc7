/*
 * Decides at activity start whether to show the what's-new dialog. It compares the installed
 * package's version code with the last one stored in StreamyPreferences. The dialog's title
 * carries the installed version name, and its note text is picked by the language of the first
 * configured locale. Package metadata is read fresh through PackageManager in each helper. Every
 * path that meets a changed version code writes it back before any dialog opens, so this check
 * shows the notes at most once per upgrade step.
 */
package de.drarora.streamy.update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.drarora.streamy.R;
import de.drarora.streamy.settings.StreamyPreferences;

import java.util.Locale;

/** Shows the release notes once after the app has been updated. */
public final class ReleaseNotes {
    /**
     * Fallback for the dialog title, used only when the package manager yields no non-empty
     * version name.
     */
    private static final String RELEASE_NAME = "1.6.52";

    private ReleaseNotes() {}

    /**
     * A stored value of 0 means no version has been recorded yet, and it is handled apart from a
     * normal upgrade. Example: stored 150 and installed 152 stores 152 and shows the notes if the
     * user setting allows. Stored 152 and installed 152 changes nothing.
     */
    public static void showAfterUpgradeIfNeeded(Activity activity) {
        StreamyPreferences preferences = new StreamyPreferences(activity);
        int installedVersion = installedVersionCode(activity);
        // A missing package entry or a zero code yields 0 here. Returning early keeps 0 from being
        // written as the last-seen value, where it would look like a first run again.
        if (installedVersion <= 0) return;
        int lastSeen = preferences.getLastSeenVersionCode();
        // With nothing stored, a fresh install and an upgrade from a build that never recorded the
        // code look alike, so install timestamps decide whether notes are due.
        if (lastSeen == 0) {
            preferences.setLastSeenVersionCode(installedVersion);
            if (isUpdatedInstallation(activity) && preferences.isReleaseNotesAfterUpdateEnabled()) {
                showCurrent(activity);
            }
            return;
        }
        if (installedVersion > lastSeen) {
            preferences.setLastSeenVersionCode(installedVersion);
            if (preferences.isReleaseNotesAfterUpdateEnabled()) showCurrent(activity);
            return;
        }
        if (installedVersion != lastSeen) {
            // Downgrades should not replay release notes; remember the installed build instead.
            preferences.setLastSeenVersionCode(installedVersion);
        }
    }

    public static void showCurrent(Activity activity) {
        // Showing a dialog on a finishing or destroyed activity can fail with a bad window token,
        // so the call is dropped instead.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.whats_new_title,
                        installedVersionName(activity)))
                .setMessage(currentNotes(activity))
                .setPositiveButton(R.string.understood, null)
                .show();
    }

    private static String currentNotes(Activity activity) {
        LocaleListCompat locales = ConfigurationCompat.getLocales(
                activity.getResources().getConfiguration());
        Locale first = locales.get(0);
        // Only the language part of the first locale is used, so regional variants such as en-GB
        // fall into the en case. An empty locale list falls back to the JVM default locale.
        String language = first == null ? Locale.getDefault().getLanguage() : first.getLanguage();
        switch (language) {
            case "en":
                return "• Restored the last startup-safe catalog and EPG loading path after the "
                        + "splash-screen termination\n"
                        + "• Playlists and credentials are retained while the 1.6.50 catalog cache "
                        + "remains bypassed";
            case "it":
                return "• I canali live e l'EPG partono subito; film e serie continuano in background\n"
                        + "• L'aggiornamento manuale ignora la vecchia cache EPG e interroga di nuovo il provider";
            case "fr":
                return "• Les chaînes en direct et l'EPG démarrent immédiatement; films et séries continuent en arrière-plan\n"
                        + "• L'actualisation manuelle ignore l'ancien cache EPG et interroge de nouveau le fournisseur";
            case "es":
                return "• Los canales en directo y la EPG empiezan de inmediato; películas y series siguen en segundo plano\n"
                        + "• La actualización manual omite la caché EPG anterior y consulta de nuevo al proveedor";
            case "pl":
                return "• Kanały na żywo i EPG uruchamiają się od razu; filmy i seriale wczytują się w tle\n"
                        + "• Ręczne odświeżanie pomija stary bufor EPG i ponownie odpytuje dostawcę";
            case "tr":
                return "• Canlı kanallar ve EPG hemen başlar; film ve diziler arka planda yüklenir\n"
                        + "• Manuel yenileme eski EPG önbelleğini atlar ve sağlayıcıyı yeniden sorgular";
            // The German text also serves any language that has no case of its own.
            case "de":
            default:
                return "• Nach dem Beenden im Splashscreen ist der zuletzt startfähige Katalog- und "
                        + "EPG-Ladeweg wiederhergestellt\n"
                        + "• Wiedergabelisten und Zugangsdaten bleiben erhalten; der 1.6.50-Katalogcache bleibt umgangen";
        }
    }

    public static String installedVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        if (info != null && info.versionName != null && !info.versionName.isEmpty()) {
            return info.versionName;
        }
        return RELEASE_NAME;
    }

    private static int installedVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null) return 0;
        // getLongVersionCode exists only from API 28 (P). Older releases expose the int field
        // instead.
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
        // Clamped to 0..Integer.MAX_VALUE because the preference stores an int. Any long code
        // above 2,147,483,647 becomes Integer.MAX_VALUE, and a negative one becomes 0.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, code));
    }

    private static boolean isUpdatedInstallation(Context context) {
        PackageInfo info = packageInfo(context);
        // Both timestamps are equal on a first install and differ once the package has been
        // replaced, which separates an update from a fresh install.
        return info != null && info.lastUpdateTime > info.firstInstallTime;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // Flags 0 asks only for the basic fields. A missing package gives null, which the
            // callers turn into 0, false or RELEASE_NAME.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }
}
