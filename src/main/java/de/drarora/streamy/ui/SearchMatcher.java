/*
 * Builds searchable text for entries, lowercases and strips accents and punctuation from text per
 * locale, and tests whether every whitespace-separated query token occurs in normalized text. It
 * also debounces calls to a screen's render() method through the main-thread handler. The
 * searchable text, normalized text and pending render caches are weak-keyed maps guarded by
 * CACHE_LOCK, so keys can be released when no longer referenced elsewhere. Cache lookups and
 * stores happen in separate locked blocks, with the work done between them. Two threads may
 * therefore compute the same value, and the later store wins.
 */
package de.drarora.streamy.ui;

import android.os.Handler;
import android.os.Looper;

import de.drarora.streamy.model.MediaEntry;

import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Caches searchable and normalized text and debounces repeated renders.
 */
public final class SearchMatcher {
    /**
     * Calls for the same screen within 90 ms of each other collapse into one render, 90 ms after
     * the last call.
     */
    private static final long SEARCH_DEBOUNCE_MS = 90L;

    private static final WeakHashMap<Object, String> SEARCHABLE_CACHE = new WeakHashMap<>();
    /**
     * Outer key is the raw input string, and the inner map holds one normalized result per locale.
     */
    private static final WeakHashMap<String, Map<Locale, String>> NORMALIZED_CACHE = new WeakHashMap<>();
    private static final WeakHashMap<Object, Runnable> PENDING_RENDERS = new WeakHashMap<>();
    private static final Object CACHE_LOCK = new Object();
    /**
     * Created lazily under CACHE_LOCK on the first scheduleRender call.
     */
    private static Handler mainHandler;
    /**
     * A one-entry cache of the last split query, read without locking on the fast path of
     * tokensFor.
     */
    private static volatile String lastTokenQuery = "";
    private static volatile String[] lastTokens = new String[0];

    private SearchMatcher() {
    }

    public static String searchableText(Object entry) {
        if (entry == null) {
            return "";
        }
        // Entries other than series return only the name, uncached. Series get name, category,
        // description, genre, release date and rating joined by single spaces, and the result is
        // cached.
        if (entry instanceof MediaEntry && ((MediaEntry) entry).getKind() != MediaEntry.Kind.SERIES) {
            return safe(((MediaEntry) entry).getName());
        }
        synchronized (CACHE_LOCK) {
            String cached = SEARCHABLE_CACHE.get(entry);
            if (cached != null) {
                return cached;
            }
        }
        StringBuilder builder = new StringBuilder();
        if (entry instanceof MediaEntry) {
            MediaEntry media = (MediaEntry) entry;
            append(builder, media.getName());
            append(builder, media.getCategoryName());
            append(builder, media.getDescription());
            append(builder, media.getGenre());
            append(builder, media.getReleaseDate());
            append(builder, media.getRating());
        } else {
            // Other objects are read through public getters by reflection. Missing or failing
            // getters are skipped.
            appendReflectively(builder, entry, "getName");
            appendReflectively(builder, entry, "getCategoryName");
            appendReflectively(builder, entry, "getDescription");
            appendReflectively(builder, entry, "getGenre");
            appendReflectively(builder, entry, "getReleaseDate");
            appendReflectively(builder, entry, "getRating");
        }
        String value = builder.toString();
        synchronized (CACHE_LOCK) {
            SEARCHABLE_CACHE.put(entry, value);
        }
        return value;
    }

    public static String normalize(String value, Locale locale) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // A null locale is treated as Locale.ROOT, both for lowercasing and as the cache key.
        Locale safeLocale = locale == null ? Locale.ROOT : locale;
        synchronized (CACHE_LOCK) {
            Map<Locale, String> byLocale = NORMALIZED_CACHE.get(value);
            if (byLocale != null) {
                String cached = byLocale.get(safeLocale);
                if (cached != null) {
                    return cached;
                }
            }
        }
        String normalized = normalizeUncached(value, safeLocale);
        // The cached value is a distinct String object from its weak key, so the value never keeps
        // that key reachable.
        String stable = new String(normalized);
        synchronized (CACHE_LOCK) {
            Map<Locale, String> byLocale = NORMALIZED_CACHE.get(value);
            if (byLocale == null) {
                byLocale = new HashMap<>(1);
                NORMALIZED_CACHE.put(value, byLocale);
            }
            byLocale.put(safeLocale, stable);
        }
        return stable;
    }

    private static String normalizeUncached(String value, Locale locale) {
        // For example, "Straße" becomes "strasse" before decomposition.
        String lower = value.toLowerCase(locale).replace("ß", "ss");
        // Decompose only when the string contains non-ASCII characters.
        for (int index = 0; index < lower.length(); index++) {
            if (lower.charAt(index) > 127) {
                // NFD splits an accented letter into its base letter plus a combining mark. For
                // example, "é" becomes "e" followed by U+0301, and the loop below drops the mark.
                lower = Normalizer.normalize(lower, Normalizer.Form.NFD);
                break;
            }
        }
        StringBuilder builder = new StringBuilder(lower.length());
        boolean pendingSpace = false;
        // Letters and digits are kept, marks are dropped without breaking the word, and any run of
        // other characters becomes one space between kept characters. For example, "  Tom & Jérry!
        // " becomes "tom jerry", with no leading or trailing space.
        for (int index = 0; index < lower.length();) {
            int codePoint = lower.codePointAt(index);
            index += Character.charCount(codePoint);
            int type = Character.getType(codePoint);
            boolean mark = type == Character.NON_SPACING_MARK
                    || type == Character.COMBINING_SPACING_MARK
                    || type == Character.ENCLOSING_MARK;
            if (!mark && Character.isLetterOrDigit(codePoint)) {
                if (pendingSpace && builder.length() > 0) {
                    builder.append(' ');
                }
                builder.appendCodePoint(codePoint);
                pendingSpace = false;
            } else if (!mark && builder.length() > 0) {
                pendingSpace = true;
            }
        }
        return builder.toString();
    }

    public static boolean containsAll(String haystackNormalized, CharSequence queryRaw) {
        String query = queryRaw == null ? "" : queryRaw.toString().trim();
        // An empty or blank query matches every haystack.
        if (query.isEmpty()) {
            return true;
        }
        String haystack = haystackNormalized == null ? "" : haystackNormalized;
        // The trimmed query is split on whitespace as given, with no normalization here. Each
        // token must appear as a substring, so "dark kni" matches "the dark knight".
        for (String token : tokensFor(query)) {
            if (!token.isEmpty() && !haystack.contains(token)) {
                return false;
            }
        }
        return true;
    }

    private static String[] tokensFor(String normalizedQuery) {
        // The fast path reads the volatile fields without locking. A different query is split
        // under the class lock and then replaces the cached pair.
        String cachedQuery = lastTokenQuery;
        String[] cachedTokens = lastTokens;
        if (normalizedQuery.equals(cachedQuery)) {
            return cachedTokens;
        }
        synchronized (SearchMatcher.class) {
            if (!normalizedQuery.equals(lastTokenQuery)) {
                lastTokenQuery = normalizedQuery;
                lastTokens = normalizedQuery.split("\\s+");
            }
            return lastTokens;
        }
    }

    public static void scheduleRender(final Object screen) {
        if (screen == null) {
            return;
        }
        // If the handler cannot be created, the exception is caught and the render runs
        // synchronously instead.
        Handler handler;
        try {
            synchronized (CACHE_LOCK) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                handler = mainHandler;
            }
        } catch (Throwable fallback) {
            // Without a main looper handler, render immediately.
            renderNow(screen);
            return;
        }
        final Runnable renderTask = new Runnable() {
            @Override
            public void run() {
                // The task removes its own entry before rendering, so a call made during the
                // render schedules a new one.
                synchronized (CACHE_LOCK) {
                    PENDING_RENDERS.remove(screen);
                }
                renderNow(screen);
            }
        };
        Runnable previous;
        synchronized (CACHE_LOCK) {
            previous = PENDING_RENDERS.put(screen, renderTask);
        }
        // Removing the earlier callback ensures that only the newest task for a screen stays
        // posted.
        if (previous != null) {
            handler.removeCallbacks(previous);
        }
        // postDelayed returns false when the message could not be queued. The entry is then
        // removed only if it is still this task, so a newer task is never dropped, and the render
        // runs at once.
        if (!handler.postDelayed(renderTask, SEARCH_DEBOUNCE_MS)) {
            synchronized (CACHE_LOCK) {
                if (PENDING_RENDERS.get(screen) == renderTask) {
                    PENDING_RENDERS.remove(screen);
                }
            }
            renderNow(screen);
        }
    }

    private static void renderNow(Object screen) {
        // Calls the screen's private render() method reflectively.
        try {
            // getDeclaredMethod finds only a no-argument render declared on the screen's own
            // class, not an inherited one, and setAccessible allows it to be private. Any
            // exception, including one thrown by render itself, is swallowed.
            Method render = screen.getClass().getDeclaredMethod("render");
            render.setAccessible(true);
            render.invoke(screen);
        } catch (Throwable ignored) {
            // Screens without a render method are skipped.
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static void append(StringBuilder builder, String value) {
        // Null or blank values are skipped, so the text never holds doubled separators.
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(' ');
        }
        builder.append(value);
    }

    private static void appendReflectively(StringBuilder builder, Object target, String method) {
        try {
            Object value = target.getClass().getMethod(method).invoke(target);
            // Non-String results such as a numeric rating are added through toString.
            append(builder, value == null ? null : value.toString());
        } catch (Throwable ignored) {
            // Missing optional getters are skipped.
        }
    }
}
