/*
 * Exercises AudioCacheService with its helper IntentServices run by pump(), which takes each
 * started service request off the Robolectric queue and hands it to one controller per class. It
 * also idles the main looper between rounds. A local broadcast receiver records the AudioCache and
 * FileDownloader broadcasts, and the assertions read statuses, progress, errors, deletions, loads
 * and saves from that record. Started services outside the helper list are collected in others for
 * the autoplay test. The tests cover downloads, cancel, errors, delete, saving and reloading the
 * cache index, and merging the older per-screen cache file.
 */
package com.ralsator.souratalkahfnasseralqatami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

//*****************************************************************************
//
// The download cache through AudioCacheService as the screens use it, with
// its helper services run as Android runs them, against the stand-in host.
//
//*****************************************************************************

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * Package prefix shared by service class names, broadcast actions and extra keys.
     */
    private static final String P = "com.ralsator.souratalkahfnasseralqatami.";
    private static final String HOST = "http://localhost:8765/";
    private static final String EP1 = HOST + "episode1.ogg";
    private static final String EP2 = HOST + "episode2.ogg";
    private static final String EP3 = HOST + "episode3.ogg";
    /**
     * Simple class names of the services that pump runs; any other started service is set aside in
     * others.
     */
    private static final List<String> HELPERS =
            List.of("FileDownloader", "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater");

    private Application app;
    private AudioCacheService service;
    // What the screens' receivers get: AudioCache and FileDownloader broadcasts.
    private final List<Intent> broadcasts = new ArrayList<>();
    // Started services that are not the cache's own (the autoplay intent's AudioService).
    private final List<Intent> others = new ArrayList<>();
    /**
     * One controller per class name, so later requests reach the same instance as they would on a
     * device.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.startHost();
        app = TestSupport.app();
        // Drains queued start requests so that none from earlier work reach this test's pump.
        while (shadowOf(app).getNextStartedService() != null) {
            // requests left by the last test's services
        }
        // A filter matches only intents whose every category it lists, so the default category is
        // added for broadcasts that carry it.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        for (String action : new String[]{"PROGRESS", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are recorded in arrival order, which statuses() relies on.
                broadcasts.add(intent);
            }
        }, filter);
    }

    // As Podcast27421 and its episode screen do once the service is bound.
    private AudioCacheService start() throws Exception {
        AudioCacheService started = TestSupport.bind(AudioCacheService.class);
        // The cache file name used by the screens.
        started.openCache("audio_cache.dat");
        started.mergeAndDeleteFile("Podcast27421_cache.dat");
        // One round handles the load and merge requests these two calls started.
        pump(() -> true);
        return started;
    }

    // Runs the started services as Android does (one instance per class, IntentService
    // requests on its own thread) and the main looper, until done holds.
    private void pump(BooleanSupplier done) throws Exception {
        // Up to 500 rounds with a 20 ms sleep each, about 10 s at least, before the test fails.
        for (int i = 0; i < 500; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                // Strips the package prefix so the class name can be compared with HELPERS.
                if (!HELPERS.contains(name.substring(P.length()))) {
                    others.add(intent);
                    continue;
                }
                ServiceController<?> controller = running.get(name);
                if (controller == null) {
                    // Created on first use only; a second request for the same class reuses it.
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class)).create();
                    running.put(name, controller);
                }
                // Each request gets a start id of round + 1, so ids grow across rounds.
                controller.withIntent(intent).startCommand(0, i + 1);
            }
            // Runs main-looper work such as broadcast delivery before the condition is checked.
            TestSupport.idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Gives worker threads and HTTP transfers time to run between rounds.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met");
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> statuses(String uri) {
        List<String> found = new ArrayList<>();
        for (Intent intent : received("AudioCache.broadcast.STATUS_CHANGE")) {
            // Only status changes for this uri are kept, so other downloads in the same test do
            // not interleave.
            if (uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                found.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return found;
    }

    private void download(String uri) throws Exception {
        assertTrue(service.downloadItem(uri, false));
        // Returns once the item reports DOWNLOADED; pump fails the test if that does not happen in
        // time.
        pump(() -> service.getItemStatus(uri) == CacheItem.CacheState.DOWNLOADED);
    }

    // Lets the clock move on, so a later change counts as newer than the last save.
    private static void tick() throws InterruptedException {
        // The 5 ms sleep moves the wall clock; the 1 s idle moves the looper's clock.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void downloadsAnEpisodeIntoTheCacheFolder() throws Exception {
        service = start();
        download(EP1);

        // The full status sequence for one download, in order, with nothing in between.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(EP1));
        Intent progress = received("FileDownloader.broadcast.PROGRESS").get(0);
        assertEquals(EP1, progress.getStringExtra(P + "extra.FROM_URI"));
        // TOTAL_BYTES must equal this fixed size for the file the host serves.
        assertEquals(3909L, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        Intent downloaded = received("AudioCache.broadcast.DOWNLOADED").get(0);
        String path = service.getItemPath(EP1);
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The file lands directly inside the cache directory.
        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        // Compared with the file the local host serves, so the whole body was written.
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/episode1.ogg").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(EP1));

        // Asked again, the file is in the cache: no download, and the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(service.downloadItem(EP1, false));
        TestSupport.idle();
        // A second request for a cached file yields exactly one ALREADY_IN_CACHE and no new
        // download.
        assertEquals(1, received("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentWhenTheFileIsThere() throws Exception {
        service = start();
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.enqueueDownload(EP2, false, true, autoplay));
        // Pumps until the PendingIntent's AudioService start shows up among the non-helper
        // requests.
        pump(() -> !others.isEmpty());

        assertEquals(P + "audio.action.PLAY", others.get(0).getAction());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItemStatus(EP2));
        assertTrue(new File(service.getItemPath(EP2)).exists());
    }

    @Test
    public void cancelDropsTheRunningDownloadWithItsPartialFileAndAQueuedOne() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        List<String> accepts = new ArrayList<>();
        // Port 0 lets the system pick a free port for the slow host.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", exchange -> {
            // Records the Accept header of each request this host receives; only the slow uri is
            // fetched here.
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Declares 8192 bytes but sends 4096, then waits on the latch for up to 10 s, holding
            // the download partway through the file.
            exchange.sendResponseHeaders(200, 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[4096]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        slow.start();
        try {
            String slowUri = "http://localhost:" + slow.getAddress().getPort() + "/slow.ogg";
            // The query string makes a uri distinct from EP3 while the host still serves it.
            String queued = EP3 + "?queued";
            service = start();
            service.downloadItem(slowUri, false);
            service.downloadItem(queued, false);
            File partial = new File(service.getItemPath(slowUri));
            // Waits until the download is running and some bytes are on disk, so the cancel hits a
            // partial file.
            pump(() -> service.getItemStatus(slowUri) == CacheItem.CacheState.DOWNLOADING && partial.length() > 0);
            // The second item waits as QUEUED while the first is downloading.
            assertEquals(CacheItem.CacheState.QUEUED, service.getItemStatus(queued));

            service.cancelDownload(slowUri);
            service.cancelDownload(queued);
            pump(() -> true);
            // Releases the server, so the blocked transfer can end and the downloader can act on
            // the cancel.
            release.countDown();
            pump(() -> service.getItemStatus(slowUri) == CacheItem.CacheState.CANCELLED
                    && service.getItemStatus(queued) == CacheItem.CacheState.CANCELLED);

            assertFalse(partial.exists());
            assertFalse(new File(service.getItemPath(queued)).exists());
            assertEquals(List.of("audio/*"), accepts);
            // One CANCELLED broadcast for each of the two downloads.
            assertEquals(2, received("FileDownloader.broadcast.CANCELLED").size());
            assertTrue(received("AudioCache.broadcast.DOWNLOADED").isEmpty());
        } finally {
            // Released again here so that a failed assertion cannot leave the server thread
            // waiting.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void hostErrorsAndRefusedTypesEndInError() throws Exception {
        service = start();
        String missing = HOST + "missing.ogg";
        // The host answers this path with a text/html body, which the download must refuse by
        // type.
        String page = HOST + "stream/7.html";
        service.downloadItem(missing, false);
        service.downloadItem(page, false);
        pump(() -> service.getItemStatus(missing) == CacheItem.CacheState.ERROR
                && service.getItemStatus(page) == CacheItem.CacheState.ERROR);

        List<String> messages = new ArrayList<>();
        for (Intent error : received("AudioCache.broadcast.ERROR")) {
            messages.add(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        }
        // The joined messages also serve as the failure text, so a mismatch shows what was
        // received.
        assertTrue(messages.toString(), messages.toString().contains("404"));
        assertTrue(messages.toString(), messages.toString().contains("text/html"));
        assertFalse(new File(service.getItemPath(missing)).exists());
        assertFalse(new File(service.getItemPath(page)).exists());
        assertFalse(service.isItemCached(missing) || service.isItemCached(page));
    }

    @Test
    public void deleteRemovesTheFileAndTheItemIsNoLongerCached() throws Exception {
        service = start();
        download(EP1);
        File file = new File(service.getItemPath(EP1));

        assertTrue(service.deleteItem(EP1));
        pump(() -> !received("AudioCache.broadcast.DELETED").isEmpty());

        assertEquals(EP1, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(EP1));
        // After deletion the item is back to READY, not ERROR or DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getItemStatus(EP1));
    }

    @Test
    public void theIndexAndResumePositionsSurviveARestart() throws Exception {
        service = start();
        download(EP1);
        // Lets the index changes below count as newer than the save that followed the download.
        tick();
        // As the episode screen: paused at a position, another one rewound to 0.
        service.setCacheIndexStatus(EP2, 61000, CacheItem.CacheState.PAUSED);
        service.setCacheIndexStatus(EP3, 5000, CacheItem.CacheState.STOPPED);
        // The rewind to 0 comes after the STOPPED status, and the 0 is what must survive.
        service.setCacheIndex(EP3, 0);
        // Writes the index to audio_cache.dat through the helper services; the SAVED broadcast
        // marks completion.
        AudioCacheService.saveCache(app, service);
        pump(() -> !received("AudioCache.broadcast.SAVED").isEmpty());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // The process ends; the next one loads the file when a screen opens the cache.
        String path = service.getItemPath(EP1);
        // Destroying the service ends the old process state; the drain below drops its pending
        // requests.
        service.onDestroy();
        while (shadowOf(app).getNextStartedService() != null) {
            // requests of the ended process are lost
        }
        // Clearing the registered map makes the new instance load from the file instead of reusing
        // the map in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Created without binding, as a fresh process would create it.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // Set before the file is opened: kept through the open and the load.
        restarted.setCacheIndex(HOST + "track.ogg", 42);
        restarted.openCache("audio_cache.dat");
        assertEquals(42, restarted.getCacheIndex(HOST + "track.ogg"));
        pump(() -> !received("AudioCache.broadcast.LOADED").isEmpty());

        assertTrue(restarted.isItemCached(EP1));
        assertEquals(path, restarted.getItemPath(EP1));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItemStatus(EP1));
        assertEquals(61000, restarted.getCacheIndex(EP2));
        assertEquals(CacheItem.CacheState.PAUSED, restarted.getItemStatus(EP2));
        // The EP3 rewind is kept as 0 across the save and load.
        assertEquals(0, restarted.getCacheIndex(EP3));
        assertEquals(42, restarted.getCacheIndex(HOST + "track.ogg"));
    }

    @Test
    public void theOldScreenFileIsMergedInAndDeleted() throws Exception {
        // An old-format map written to the per-screen file, to be merged into the shared cache.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        old.setItemPath(EP3, "/old/episode3.ogg");
        old.setItemFlag(EP3, true);
        old.setCacheIndexStatus(EP3, 777, CacheItem.CacheState.DOWNLOADED);
        old.setCacheIndex(EP1, 5);
        // Written as a private app file, which is where mergeAndDeleteFile looks for it.
        try (OutputStream out = app.openFileOutput("Podcast27421_cache.dat", Context.MODE_PRIVATE)) {
            old.writeTo(out);
        }
        service = TestSupport.bind(AudioCacheService.class);
        service.openCache("audio_cache.dat");
        // Set before the merge: the current index wins over the old file's.
        service.setCacheIndex(EP1, 9);
        service.mergeAndDeleteFile("Podcast27421_cache.dat");
        File oldFile = app.getFileStreamPath("Podcast27421_cache.dat");
        // Both the LOADED broadcast and the file's removal are required, so the merge is done
        // before the checks run.
        pump(() -> !received("AudioCache.broadcast.LOADED").isEmpty() && !oldFile.exists());

        assertTrue(service.isItemCached(EP3));
        assertEquals("/old/episode3.ogg", service.getItemPath(EP3));
        assertEquals(777, service.getCacheIndex(EP3));
        // EP1 keeps 9, set before the merge, rather than the old file's 5.
        assertEquals(9, service.getCacheIndex(EP1));
        // The LOADED broadcast names the merged file, not the shared cache file.
        assertEquals("Podcast27421_cache.dat", received("AudioCache.broadcast.LOADED").get(0)
                .getStringExtra(P + "extra.FILENAME"));
    }
}
