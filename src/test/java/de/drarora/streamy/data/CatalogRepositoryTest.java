package de.drarora.streamy.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.drarora.streamy.StandIns;
import de.drarora.streamy.StreamyApplication;
import de.drarora.streamy.model.Catalog;
import de.drarora.streamy.model.SourceConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogRepositoryTest {
    private final List<CatalogRepository> repositories = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        for (CatalogRepository repository : repositories) repository.close();
    }

    /**
     * Tests obtain repositories only through this method, so tearDown closes every one of them.
     */
    private CatalogRepository repository() {
        CatalogRepository repository = new CatalogRepository(context);
        repositories.add(repository);
        return repository;
    }

    /** Loads until the guide is merged (the second onSuccess). */
    private Catalog load(SourceConfig source) throws Exception {
        List<Catalog> results = new ArrayList<>();
        String[] error = new String[1];
        repository().load(source, false, new CatalogRepository.CatalogCallback() {
            @Override public void onSuccess(Catalog catalog) { results.add(catalog); }
            @Override public void onError(String message) { error[0] = message; }
        });
        // Stops on two successes or on any error; assertNull then fails with the error message
        // instead of an index error from get(1).
        StandIns.idleUntil(() -> results.size() == 2 || error[0] != null);
        assertNull(error[0]);
        return results.get(1);
    }

    /** "miss", or the restored catalogue with its guide once restoring completes. */
    private Object restore(SourceConfig source) throws Exception {
        // One-element arrays give the anonymous callback slots it can write to, since captured
        // locals must be effectively final.
        Object[] result = new Object[1];
        boolean[] done = new boolean[1];
        repository().restoreCached(source, new CatalogRepository.CacheCallback() {
            @Override public void onCatalog(Catalog catalog) { result[0] = catalog; }
            // Overwrites the catalogue from onCatalog, so a complete restore returns the version
            // that carries the guide.
            @Override public void onEpgRestored(Catalog catalog) { result[0] = catalog; }
            @Override public void onComplete() { done[0] = true; }
            @Override public void onMiss() { result[0] = "miss"; done[0] = true; }
            @Override public void onError(String message) { result[0] = message; done[0] = true; }
        });
        // Only onComplete, onMiss and onError end the wait; onCatalog alone does not.
        StandIns.idleUntil(() -> done[0]);
        return result[0];
    }

    @Test
    public void xtreamAndM3uPlaylistsLoadWithTheirGuide() throws Exception {
        Catalog xtream = load(StandIns.xtream());
        assertEquals(12, xtream.getLive().size());
        assertEquals(2, xtream.getMovies().size());
        assertEquals(1, xtream.getSeries().size());
        assertEquals(Arrays.asList("Nachrichten", "Sport"), xtream.categoriesFor(xtream.getLive()));
        assertNotNull(xtream.epgFor(xtream.getLive().get(0)).getCurrent());
        assertNotNull(xtream.epgFor(xtream.getLive().get(0)).getNext());

        Catalog m3u = load(StandIns.m3u());
        assertEquals(12, m3u.getLive().size());
        assertEquals(2, m3u.getMovies().size());
        // The same provider's M3U list yields 5 series where Xtream gave 1, so each source type is
        // checked against its own result.
        assertEquals(5, m3u.getSeries().size());
        assertTrue(m3u.isEpgLoaded());
        assertEquals("Info Eins", m3u.getLive().get(0).getName());
        assertNotNull(m3u.epgFor(m3u.getLive().get(0)).getCurrent());
    }

    @Test
    public void nextStartRestoresCatalogueAndGuideBeforeAnyDownload() throws Exception {
        SourceConfig source = StandIns.m3u();
        load(source);
        // Provider request count after the download; the restore below must not add to it.
        int requests = StandIns.providerRequests().size();

        Object restored = restore(source);

        Catalog catalog = (Catalog) restored;
        assertEquals(12, catalog.getLive().size());
        assertEquals(5, catalog.getSeries().size());
        assertTrue(catalog.isEpgLoaded());
        assertNotNull(catalog.epgFor(catalog.getLive().get(0)).getCurrent());
        assertEquals(requests, StandIns.providerRequests().size());
    }

    @Test
    public void changedConfigurationIsNotRestoredButARenameIsAndDeleteRemovesAll() throws Exception {
        SourceConfig xtream = StandIns.xtream();
        load(xtream);
        SourceConfig m3u = StandIns.m3u();
        // An explicit guide address, so that switching to another EPG URL later is a real change
        // for this source.
        m3u.setEpgUrl(StandIns.provider() + "/xmltv.php");
        load(m3u);

        List<Consumer<SourceConfig>> xtreamChanges = Arrays.asList(
                s -> s.setServer("http://localhost:1"),
                s -> s.setUsername("other"),
                s -> s.setPassword("other"));
        // Each change is applied to a fresh copy of the loaded source; a different server,
        // username or password alone must each make the cache miss.
        for (Consumer<SourceConfig> change : xtreamChanges) {
            SourceConfig changed = copy(xtream);
            change.accept(changed);
            assertEquals("miss", restore(changed));
        }
        List<Consumer<SourceConfig>> m3uChanges = Arrays.asList(
                s -> s.setM3uLocation(StandIns.provider() + "/other.m3u"),
                s -> s.setEpgUrl(StandIns.provider() + "/other.xml"));
        for (Consumer<SourceConfig> change : m3uChanges) {
            SourceConfig changed = copy(m3u);
            change.accept(changed);
            assertEquals("miss", restore(changed));
        }
        SourceConfig renamed = copy(xtream);
        renamed.setName("Neuer Name");
        // Only the name differs and the cache still matches, so the name is not part of what
        // identifies the cache.
        assertTrue(restore(renamed) instanceof Catalog);

        // As SourceActivity deletes: the running guide preload stops first.
        ((StreamyApplication) context).invalidateSourceState(xtream.getId(), true);
        // Removes the cached catalogue; the lines after it also check the guide cache folder.
        new CatalogDiskCache(context).deleteForSource(xtream.getId());
        assertEquals("miss", restore(xtream));
        File guides = new File(context.getFilesDir(), "epg-guide-cache-v3");
        // A source's guide cache files start with the name-based UUID of its id bytes; none of
        // them may remain after the delete.
        String[] left = guides.list((dir, name) -> name.startsWith(
                java.util.UUID.nameUUIDFromBytes(xtream.getId().getBytes()).toString()));
        assertFalse(left != null && left.length > 0);
        assertTrue(restore(m3u) instanceof Catalog);
    }

    /** Both callbacks of a load, recording what reaches them. */
    private static class Recorder implements CatalogRepository.CatalogCallback, CatalogRepository.LiveReadyCallback {
        final List<Catalog> live = new ArrayList<>();
        int successes;
        @Override public void onLiveReady(Catalog catalog) { live.add(catalog); }
        @Override public void onSuccess(Catalog catalog) { successes++; }
        @Override public void onError(String message) { }
    }

    @Test
    public void anOlderDownloadStillRunningReportsNoChannelsToANewerLoad() throws Exception {
        // The Xtream source goes through a gate that sends the series list but holds its end
        // until a newer load has started; then it asks for the movies.
        CountDownLatch seriesSent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch moviesAsked = new CountDownLatch(1);
        // Port 0 picks a free port; the cached thread pool lets the held series exchange block
        // without stalling the other requests.
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.createContext("/", exchange -> {
            String address = exchange.getRequestURI().toString();
            if (address.contains("get_vod")) moviesAsked.countDown();
            byte[] body = new URL(StandIns.provider() + address).openStream().readAllBytes();
            boolean series = address.endsWith("action=get_series");
            // Length 0 selects chunked encoding, so the series body can be written and flushed
            // while the response stays open until release.
            exchange.sendResponseHeaders(200, series ? 0 : body.length);
            exchange.getResponseBody().write(body);
            exchange.getResponseBody().flush();
            if (series) {
                seriesSent.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        gate.start();
        SourceConfig xtream = StandIns.xtream();
        xtream.setServer("http://127.0.0.1:" + gate.getAddress().getPort());
        CatalogRepository repository = repository();
        repository.load(xtream, false, new Recorder());
        StandIns.idleUntil(() -> seriesSent.getCount() == 0);
        // Gives the older load time to go on reading the held series response before the newer
        // load starts.
        Thread.sleep(300);

        Recorder newer = new Recorder();
        // Same repository, different source: the newer load starts while the older download still
        // waits on the gate.
        repository.load(StandIns.m3u(), false, newer);
        release.countDown();
        // Waits for both successes of the newer load and for the older one to ask for movies,
        // which shows it kept running after release.
        StandIns.idleUntil(() -> newer.successes == 2 && moviesAsked.getCount() == 0);
        Thread.sleep(300);
        // An always-true condition only runs one more looper pass, flushing anything posted late.
        StandIns.idleUntil(() -> true);
        gate.stop(0);
        // The newer load's recorder must not have received a single live-ready callback.
        assertEquals(Collections.emptyList(), newer.live);
    }

    /**
     * Round-trips through JSON to get a separate object with the same settings, so changes to the
     * copy leave the original untouched.
     */
    private static SourceConfig copy(SourceConfig source) throws Exception {
        return SourceConfig.fromJson(source.toJson());
    }
}
