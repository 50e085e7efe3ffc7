/*
 * Fetches HTTP or HTTPS resources with fixed timeouts, a byte cap and manual redirect handling,
 * either into memory (get, getText) or straight to a file (downloadToFile). Both paths follow at
 * most three redirects, staying on the same host and port except for one allowed step from http on
 * port 80 to https on 443. Both unpack gzip when Content-Encoding says so or the body starts with
 * the gzip magic bytes. readLimited and copyLimited enforce the size cap, a wall-clock limit and
 * thread interruption while streaming.
 */
package de.drarora.streamy.data;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public final class HttpClient {
    /**
     * These timeouts apply to each connection, so every redirect hop gets its own 30 seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    /**
     * maxBytes bounds the raw body and, separately, the decompressed output, so a small gzip body
     * that expands past the cap also fails.
     */
    public byte[] get(String rawUrl, int maxBytes) throws IOException {
        URL current = new URL(rawUrl);
        if (!"http".equals(current.getProtocol().toLowerCase(Locale.ROOT)) && !"https".equals(current.getProtocol().toLowerCase(Locale.ROOT))) {
            throw new IOException("Nur HTTP- und HTTPS-Adressen sind erlaubt.");
        }
        // Runs four iterations: three redirects can be followed, and a redirect on the fourth
        // response ends the loop with an exception.
        for (int redirects = 0; redirects <= 3; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are followed by this loop instead of automatically, so each hop's target
            // can be checked with sameOrigin first.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json, application/xml, text/xml, audio/x-mpegurl, */*");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "Streamy/1.6.97 Android");
            connection.setRequestProperty("Connection", "close");
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.isEmpty()) {
                    throw new IOException("Ungültige Weiterleitung.");
                }
                // Resolves relative Location values against the current URL, so "/next" stays on
                // the same server.
                URL next = new URL(current, location);
                if (!sameOrigin(current, next)) {
                    throw new IOException("Weiterleitung zu einem anderen Server wurde blockiert.");
                }
                current = next;
                continue;
            }
            if (status < 200 || status >= 300) {
                connection.disconnect();
                throw new IOException("Server antwortet mit HTTP " + status + ".");
            }
            try (InputStream rawInput = connection.getInputStream()) {
                byte[] body = readLimited(rawInput, maxBytes);
                String encoding = connection.getContentEncoding();
                // The magic-byte check also decompresses gzip bodies that arrive without a gzip
                // Content-Encoding header.
                if ((encoding != null && encoding.toLowerCase(Locale.ROOT).contains("gzip")) || isGzip(body)) {
                    return readLimited(new GZIPInputStream(new ByteArrayInputStream(body)), maxBytes);
                }
                return body;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Zu viele Weiterleitungen.");
    }

    /**
     * Always decodes as UTF-8, whatever charset the response declares.
     */
    public String getText(String rawUrl, int maxBytes) throws IOException {
        return new String(get(rawUrl, maxBytes), StandardCharsets.UTF_8);
    }

    /**
     * Downloads the response directly to a file instead of buffering it in memory.
     */
    public void downloadToFile(String rawUrl, File destination, int maxBytes) throws IOException {
        // Applies the same scheme check and redirect rules as get, but streams the body to the
        // destination without buffering it in memory.
        URL current = new URL(rawUrl);
        if (!"http".equals(current.getProtocol().toLowerCase(Locale.ROOT)) && !"https".equals(current.getProtocol().toLowerCase(Locale.ROOT))) {
            throw new IOException("Nur HTTP- und HTTPS-Adressen sind erlaubt.");
        }
        for (int redirects = 0; redirects <= 3; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json, application/xml, text/xml, audio/x-mpegurl, */*");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "Streamy/1.6.97 Android");
            connection.setRequestProperty("Connection", "close");
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.isEmpty()) {
                    throw new IOException("Ungültige Weiterleitung.");
                }
                URL next = new URL(current, location);
                if (!sameOrigin(current, next)) {
                    throw new IOException("Weiterleitung zu einem anderen Server wurde blockiert.");
                }
                current = next;
                continue;
            }
            if (status < 200 || status >= 300) {
                connection.disconnect();
                throw new IOException("Server antwortet mit HTTP " + status + ".");
            }
            try (InputStream rawInput = connection.getInputStream();
                 BufferedInputStream buffered = new BufferedInputStream(rawInput);
                 OutputStream output = new FileOutputStream(destination, false)) {
                // mark and reset let the first two bytes be inspected and pushed back, so the gzip
                // check removes nothing from the stream that is copied.
                buffered.mark(4);
                int first = buffered.read();
                int second = buffered.read();
                buffered.reset();
                String encoding = connection.getContentEncoding();
                boolean compressed = (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("gzip")) || (first == 0x1f && second == 0x8b);
                InputStream source = compressed ? new GZIPInputStream(buffered) : buffered;
                // Here maxBytes counts the bytes written to the file, which are the decompressed
                // bytes when the body is gzip.
                copyLimited(source, output, maxBytes);
                return;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Zu viele Weiterleitungen.");
    }

    /**
     * Fails once the total passes maxBytes, once three minutes have elapsed (checked before each
     * read), or when the thread is interrupted. The initial buffer is capped at 64 KiB so a large
     * maxBytes does not preallocate memory.
     */
    public static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream(Math.min(maxBytes, 64 * 1024));
        long startedAt = SystemClock.elapsedRealtime();
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        while (!Thread.currentThread().isInterrupted()) {
            if (SystemClock.elapsedRealtime() - startedAt > 3L * 60L * 1000L) {
                throw new IOException("Antwort dauerte länger als drei Minuten.");
            }
            int read = input.read(buffer);
            if (read == -1) {
                return result.toByteArray();
            }
            total += read;
            if (total > maxBytes) {
                throw new IOException("Antwort ist größer als das Sicherheitslimit.");
            }
            result.write(buffer, 0, read);
        }
        throw new IOException("Download wurde abgebrochen.");
    }

    /**
     * Uses the same limits as readLimited but allows five minutes. The clock is checked after each
     * read, so the chunk that crosses the time limit is never written.
     */
    private static void copyLimited(InputStream input, OutputStream output, int maxBytes) throws IOException {
        long startedAt = SystemClock.elapsedRealtime();
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        while (!Thread.currentThread().isInterrupted()) {
            int read = input.read(buffer);
            if (read == -1) {
                return;
            }
            if (SystemClock.elapsedRealtime() - startedAt > 5L * 60L * 1000L) {
                throw new IOException("EPG-Gesamtdownload dauerte länger als fünf Minuten. Sender-EPG wird stattdessen geladen.");
            }
            total += read;
            if (total > maxBytes) {
                throw new IOException("Antwort ist größer als das Sicherheitslimit.");
            }
            output.write(buffer, 0, read);
        }
        throw new IOException("Download wurde abgebrochen.");
    }

    private static boolean isGzip(byte[] value) {
        // The 0xff mask turns Java's signed bytes into 0 to 255 before they are compared with 0x1f
        // and 0x8b.
        return value.length > 2 && (value[0] & 0xff) == 0x1f && (value[1] & 0xff) == 0x8b;
    }

    private static boolean sameOrigin(URL first, URL second) {
        int firstPort = first.getPort() == -1 ? first.getDefaultPort() : first.getPort();
        int secondPort = second.getPort() == -1 ? second.getDefaultPort() : second.getPort();
        if (!first.getHost().equalsIgnoreCase(second.getHost())) {
            return false;
        }
        if (first.getProtocol().equalsIgnoreCase(second.getProtocol())) {
            return firstPort == secondPort;
        }
        return first.getProtocol().equalsIgnoreCase("http") && second.getProtocol().equalsIgnoreCase("https")
                && firstPort == 80 && secondPort == 443;
    }
}
