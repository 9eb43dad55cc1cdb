/*
 * Robolectric tests for AudioCacheService against a local HTTP server that serves a full track, an
 * HTML page named like an mp3, and a stream that stalls halfway. Commands reach the service by
 * calling onStartCommand directly. The services it starts in turn are then run by hand from the
 * shadow's started-service queue. Every cache broadcast is collected in arrival order so tests can
 * check which ones were sent. Two latches let the cancel test pause the slow stream mid-transfer
 * and release it later.
 */
package com.mivorio.dev794332.app980324;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for extra keys, command actions and broadcast actions. received strips BROADCAST to
     * leave short names such as DOWNLOADED.
     */
    private static final String EXTRA = "com.mivorio.dev794332.app980324.extra.";
    private static final String ACTION = "com.mivorio.dev794332.app980324.AudioCache.action.";
    private static final String BROADCAST = "com.mivorio.dev794332.app980324.AudioCache.broadcast.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down by the slow handler once its first 50,000 bytes are flushed.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds the slow handler until the test, or stop, lets it send the rest.
     */
    private final CountDownLatch goOn = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; url reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares exactly 100,000 bytes, the file length downloadsATrackIntoTheCache expects.
            exchange.sendResponseHeaders(200, 100_000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100_000]);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Declares 5 bytes and writes only the first 5 of the markup, so the body matches the
            // declared length. The text/html type is what the failure test expects in the error
            // message.
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p>x</p>".getBytes(), 0, 5);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 200,000 bytes but sends 50,000, signals halfSent and waits up to 10 s
            // before sending the other 150,000. Once the download is cancelled and the client
            // closes, the late write fails and is swallowed.
            exchange.sendResponseHeaders(200, 200_000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[50_000]);
                out.flush();
                halfSent.countDown();
                goOn.await(10, TimeUnit.SECONDS);
                out.write(new byte[150_000]);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();

        // Every broadcast with one of these names under the prefix is added to broadcasts.
        LocalBroadcasts.listen(context, broadcasts::add, BROADCAST,
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR");
        // The service is created but never started; each test drives it through command.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void stop() {
        // Releases a slow handler that may still be waiting, so its thread does not sit out the
        // full 10 s after the test.
        goOn.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String extra, String value) {
        // startId is always 1. Idling the main looper afterwards delivers whatever the command
        // posted, including broadcasts.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services that were started, as the system would, and delivers their broadcasts. */
    private void runStartedServices() {
        Intent next;
        while ((next = shadowOf(context).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent i : broadcasts) {
            names.add(i.getAction().substring(BROADCAST.length()));
        }
        return names;
    }

    /**
     * Returns the full URI, because the cache is keyed by it.
     */
    private String download(String path) {
        String uri = url(path);
        command("DOWNLOAD", "FROM_URI", uri);
        runStartedServices();
        return uri;
    }

    @Test
    public void downloadsATrackIntoTheCache() {
        String uri = download("/track.mp3");
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.available);
        assertEquals(100_000, new File(item.fileName).length());
        assertTrue(received().contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        String uri = download("/track.mp3");
        String path = service.getItemPath(uri);
        command("DELETE", "FROM_URI", uri);
        // Waits up to 200 × 10 ms, about 2 s, for DELETED, idling the looper on every round. The
        // loop ends early once the broadcast has arrived.
        for (int i = 0; i < 200 && !received().contains("DELETED"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(received().contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).available);
    }

    @Test
    public void savedCacheMapIsBackInANewServiceInstance() {
        String uri = download("/track.mp3");
        command("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        runStartedServices();
        assertTrue(received().contains("SAVED"));

        // Only then is the old instance destroyed and a new one built. The new one is given the
        // saved file to load through the loader service.
        AudioCacheService.registerCache("audio_cache.dat", null);
        service.onDestroy();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.selectCache("audio_cache.dat");
        runStartedServices();
        assertTrue(received().contains("LOADED"));
        assertEquals("audio_cache.dat", service.getCurrentFilename());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(new File(service.getItemPath(uri)).exists());
    }

    private Intent lastError() {
        // Keeps overwriting, so it returns the last ERROR broadcast, or null if none came.
        Intent error = null;
        for (Intent i : broadcasts) {
            if (i.getAction().equals(BROADCAST + "ERROR")) error = i;
        }
        return error;
    }

    @Test
    public void failedDownloadsAreErrorsWithTheirReason() {
        // The server has no context for this path, so it answers 404, which must appear in the
        // message.
        String missing = download("/missing.mp3");
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        assertTrue(lastError().getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        String page = download("/page.mp3");
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertTrue(lastError().getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // The rejected page must leave no file behind under the item's path.
        assertFalse(new File(service.getItemPath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRefusedDownloadStartsNothing() {
        // commit rather than apply writes the setting before the command reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(CachePolicy.KEY_CACHE_ENABLED, false).commit();
        command("DOWNLOAD", "FROM_URI", url("/track.mp3"));
        // With caching off, no downloader is queued and the service never goes to the foreground.
        assertNull(shadowOf(context).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aCancelStopsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // FileDownloader is run on its own thread because it blocks reading the slow stream.
        Intent request = shadowOf(context).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // After halfSent the download is mid-stream. Idling then delivers what the service posted
        // while it was downloading.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        service.cancelDownload(uri);
        // cancelDownload queues another intent. It is handed to the same running downloader
        // instance with startId 2, so the cancel reaches the transfer in progress.
        downloader.onStartCommand(shadowOf(context).getNextStartedService(), 0, 2);
        // Lets the server finish or fail its writes so the worker can return within the 10 s join.
        goOn.countDown();
        worker.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackAlreadyCachedIsNotDownloadedAgain() {
        String uri = download("/track.mp3");
        // Cleared so the assertion sees only this second request's broadcasts.
        broadcasts.clear();
        command("DOWNLOAD", "FROM_URI", uri);
        assertEquals(List.of("ALREADY_IN_CACHE"), received());
        assertNull(shadowOf(context).getNextStartedService());
    }
}
