package de.drarora.streamy.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import de.drarora.streamy.R;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Applies the theme before super.onCreate, then, once the content view is set, installs the
 * numeric channel entry and, on the main screen, the browser tab beside the series tab.
 */
final class BrowserTabInstaller {
    private static final Set<Activity> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());

    private BrowserTabInstaller() {
    }

    /** Returns the applied accent; the installation is posted so it runs after setContentView. */
    static String applyThemeAndInstallLater(Activity activity) {
        String accent = StreamyTheme.apply(activity);
        new Handler(Looper.getMainLooper()).post(() -> install(activity));
        return accent;
    }

    private static void install(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed() || !INSTALLED.add(activity)) return;
        NumericChannelController.installIfSupported(activity);
        if (activity instanceof MainActivity) addBrowserTab(activity);
    }

    /** The tab looks like an unselected tab (MainActivity.setSelected) and opens the browser. */
    private static void addBrowserTab(Activity activity) {
        View series = activity.findViewById(R.id.seriesButton);
        if (series == null || !(series.getParent() instanceof ViewGroup)) return;
        ViewGroup tabs = (ViewGroup) series.getParent();
        MaterialButton browser = new MaterialButton(activity);
        browser.setText("Browser");
        browser.setAlpha(.58f);
        browser.setTextColor(Color.WHITE);
        browser.setOnClickListener(view -> BrowserDialog.show(activity));
        ViewGroup.LayoutParams params = series.getLayoutParams();
        tabs.addView(browser, tabs.indexOfChild(series) + 1, params instanceof LinearLayout.LayoutParams
                ? new LinearLayout.LayoutParams((LinearLayout.LayoutParams) params) : new ViewGroup.LayoutParams(params));
    }
}
