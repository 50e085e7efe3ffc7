/*
 * Links the app-wide locale kept by AppCompatDelegate with a fixed set of language tags, where the
 * empty SYSTEM tag means following the device language. Reading and writing both run tags through
 * normalizeLanguageTag, which keeps only a supported lowercase language code, so regional tags
 * lose their region. localizedContext uses the current tag to build a context with that locale.
 */
package de.drarora.streamy.settings;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

public final class StreamyLocale {
    public static final String SYSTEM = "";
    public static final String GERMAN = "de";
    public static final String ENGLISH = "en";
    public static final String FRENCH = "fr";
    public static final String SPANISH = "es";
    public static final String ITALIAN = "it";
    public static final String POLISH = "pl";
    public static final String TURKISH = "tr";

    /**
     * Includes SYSTEM, but normalizeLanguageTag skips it when matching, so only the real language
     * codes can be returned from a match.
     */
    public static final String[] SUPPORTED_LANGUAGE_TAGS = {
            SYSTEM,
            GERMAN,
            ENGLISH,
            FRENCH,
            SPANISH,
            ITALIAN,
            POLISH,
            TURKISH
    };

    private StreamyLocale() {
    }

    public static String currentLanguageTag() {
        LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
        // With no per-app locale set the list is empty, so the app follows the system language.
        if (locales.isEmpty() || locales.get(0) == null) {
            return SYSTEM;
        }
        return normalizeLanguageTag(locales.get(0).toLanguageTag());
    }

    public static void setLanguageTag(@Nullable String languageTag) {
        String normalized = normalizeLanguageTag(languageTag);
        LocaleListCompat locales = normalized.isEmpty()
                ? LocaleListCompat.getEmptyLocaleList()
                : LocaleListCompat.forLanguageTags(normalized);
        // Skips the call when the wanted list already matches the current one, so setting the same
        // language again does nothing.
        if (!locales.equals(AppCompatDelegate.getApplicationLocales())) {
            AppCompatDelegate.setApplicationLocales(locales);
        }
    }

    public static Context localizedContext(Context context) {
        Context appContext = context.getApplicationContext();
        String languageTag = currentLanguageTag();
        // When following the system, it returns the plain application context, which already uses
        // the device configuration.
        if (languageTag.isEmpty()) {
            return appContext;
        }
        // Works on a copy so the application's own Configuration object is not changed.
        Configuration configuration = new Configuration(appContext.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(languageTag));
        return appContext.createConfigurationContext(configuration);
    }

    static String normalizeLanguageTag(@Nullable String languageTag) {
        if (languageTag == null || languageTag.trim().isEmpty()) {
            return SYSTEM;
        }
        // Example: " DE-at " is trimmed, parsed, and gives language "de", so it returns GERMAN.
        // "pt-BR" gives "pt", which matches nothing and falls back to SYSTEM.
        String languageCode = Locale.forLanguageTag(languageTag.trim())
                .getLanguage()
                .toLowerCase(Locale.ROOT);
        for (String supported : SUPPORTED_LANGUAGE_TAGS) {
            if (!supported.isEmpty() && supported.equals(languageCode)) {
                return supported;
            }
        }
        return SYSTEM;
    }
}
