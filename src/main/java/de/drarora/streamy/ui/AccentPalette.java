/*
 * Reads the accent name saved in the app's private settings and maps it to three fixed opaque
 * colors: main, light and dark. It then mixes main or dark into fixed dark base colors to give a
 * focus fill, a four-stop background gradient and a resting border. Any failure reading settings,
 * or an unknown or null name, yields the purple default. The static helpers convert colors to CSS
 * hex or replace their alpha.
 */
package de.drarora.streamy.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Colors derived from the accent selected in the settings.
 */
final class AccentPalette {
    private static final String SETTINGS_FILE = "streamy_settings_v1";
    private static final String ACCENT_KEY = "accent_color";

    final int main;
    final int light;
    final int dark;

    private AccentPalette(int main, int light, int dark) {
        this.main = main;
        this.light = light;
        this.dark = dark;
    }

    /**
     * Any Throwable while reading settings leaves name as "purple", so a palette is always
     * returned.
     */
    static AccentPalette from(Context context) {
        String name = "purple";
        try {
            SharedPreferences prefs = context
                    .getApplicationContext()
                    .getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
            name = prefs.getString(ACCENT_KEY, "purple");
        } catch (Throwable ignored) {
            // Fall back to the default accent.
        }
        return forName(name);
    }

    static AccentPalette forName(String name) {
        if ("blue".equals(name)) return new AccentPalette(0xFF3F8CFF, 0xFF91C2FF, 0xFF18335C);
        if ("green".equals(name)) return new AccentPalette(0xFF35C879, 0xFF85E4AF, 0xFF163E2A);
        if ("orange".equals(name)) return new AccentPalette(0xFFFF654E, 0xFFFFA89B, 0xFF52251E);
        if ("turquoise".equals(name)) return new AccentPalette(0xFF21BFB7, 0xFF79E2DD, 0xFF16413F);
        if ("pink".equals(name)) return new AccentPalette(0xFFE95BA7, 0xFFF5A4CE, 0xFF4B2038);
        // Reached for any other name, including null, since each equals call is made on a literal.
        return new AccentPalette(0xFF9B5CFF, 0xFFC9AEFF, 0xFF2A2148);
    }

    int focusFill(int base) { return blend(base, main, 0.30f); }

    int[] backgroundGradient() {
        return new int[]{
                blend(0xFF080A12, dark, 0.40f),
                blend(0xFF0D1018, main, 0.085f),
                blend(0xFF0A0C14, dark, 0.27f),
                blend(0xFF070910, main, 0.045f)
        };
    }

    int restingBorder() { return blend(0xFF30323B, main, 0.16f); }

    /**
     * Amount is clamped to 0..1 and input alpha is ignored, so the result is always opaque; e.g.
     * blend(0xFF000000, 0xFFFFFFFF, 0.5f) rounds each channel 127.5 to 128, giving 0xFF808080.
     */
    static int blend(int from, int to, float amount) {
        final float t = Math.max(0f, Math.min(1f, amount));
        final int r = Math.round(channel(from, 16) * (1 - t) + channel(to, 16) * t);
        final int g = Math.round(channel(from, 8) * (1 - t) + channel(to, 8) * t);
        final int b = Math.round(channel(from, 0) * (1 - t) + channel(to, 0) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    static String css(int color) {
        // Alpha is masked off, so 0xFF3F8CFF becomes "#3F8CFF"; Locale.ROOT keeps the hex digits
        // independent of the device locale.
        return String.format(Locale.ROOT, "#%06X", color & 0x00FFFFFF);
    }

    private static int channel(int color, int shift) {
        return (color >>> shift) & 0xFF;
    }

    static int withAlpha(int rgb, int alpha) {
        // Only the low 8 bits of alpha are kept, so withAlpha(0xFF3F8CFF, 0x80) gives 0x803F8CFF.
        return (rgb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
