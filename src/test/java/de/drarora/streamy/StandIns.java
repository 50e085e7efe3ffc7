package de.drarora.streamy;

import de.drarora.streamy.model.SourceConfig;
import de.drarora.streamy.stubs.AndroidKeyStoreStandIn;
import de.drarora.streamy.stubs.AudioDecoderStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the stand-ins of stubs/ once per JVM (the provider on a free port, the HTTPS hosts on
 * 127.0.0.1:443) and installs the keystore and audio decoder stand-ins. State lives in system
 * properties and files under target/stubs, so every Robolectric sandbox sees the same servers.
 */
public final class StandIns {
    public static final File DIR = new File("target/stubs");
    public static final File PROVIDER_LOG = new File(DIR, "provider.log");
    public static final File OFFER = new File(DIR, "update-offer.json");

    private StandIns() {
    }

    public static synchronized void start() {
        AndroidKeyStoreStandIn.install();
        AudioDecoderStandIn.install();
        if (System.getProperty("streamy.provider") != null) return;
        try {
            launch();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void launch() throws Exception {
        DIR.mkdirs();
        Files.copy(new File("stubs/update-offer.json").toPath(), OFFER.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        File hostsLog = new File(DIR, "hosts.log");
        Process hosts = new ProcessBuilder("python3", "stubs/hosts.py", DIR.getPath(), OFFER.getPath())
                .redirectErrorStream(true).redirectOutput(hostsLog).start();
        Process provider = new ProcessBuilder("python3", "stubs/provider.py", "0")
                .redirectErrorStream(true).redirectOutput(PROVIDER_LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            hosts.destroy();
            provider.destroy();
        }));
        String port = firstLine(PROVIDER_LOG, "port ", provider).substring(5).trim();
        firstLine(hostsLog, "ready", hosts);
        System.setProperty("streamy.provider", "http://127.0.0.1:" + port);
    }

    /** The provider's Xtream playlist. */
    public static SourceConfig xtream() {
        SourceConfig source = new SourceConfig();
        source.setName("Anbieter");
        source.setType(SourceConfig.Type.XTREAM);
        source.setServer(provider());
        source.setUsername("demo");
        source.setPassword("secret");
        source.setCleartextAccepted(true);
        return source;
    }

    /** The provider's M3U playlist, with the guide its header names. */
    public static SourceConfig m3u() {
        SourceConfig source = new SourceConfig();
        source.setName("Liste");
        source.setType(SourceConfig.Type.M3U_URL);
        source.setM3uLocation(provider() + "/playlist.m3u");
        source.setCleartextAccepted(true);
        return source;
    }

    /** The provider's base address, such as http://127.0.0.1:40123. */
    public static String provider() {
        start();
        return System.getProperty("streamy.provider");
    }

    /** The request lines the provider has logged so far. */
    public static List<String> providerRequests() throws IOException {
        return Files.readAllLines(PROVIDER_LOG.toPath(), StandardCharsets.UTF_8);
    }

    /** Whether the provider was asked for an address containing the text. */
    public static boolean providerRequested(String text) {
        try {
            return providerRequests().stream().anyMatch(line -> line.contains(text));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Sets what updates.example offers from now on. */
    public static void offerUpdate(String json) throws IOException {
        Files.write(OFFER.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    private static String firstLine(File log, String prefix, Process process) throws Exception {
        for (int attempt = 0; attempt < 300; attempt++) {
            if (log.isFile()) {
                for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                    if (line.startsWith(prefix)) return line;
                }
            }
            if (!process.isAlive()) break;
            Thread.sleep(50);
        }
        throw new IllegalStateException("Stand-in did not start: "
                + (log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : ""));
    }
}
