/*
 * Each test builds a new Device, drives the app with the actions a user would take (drawer,
 * long-press context menu, option menu, taps), and then checks AudioCacheService and AudioService
 * state, the files on disk and the download notification. openPodcast opens the podcast list and
 * waits for its first row. progressNotification reads the notification with id
 * audio_download_notification from Robolectric's shadow, and the tests expect null there once a
 * download has ended. onBroadcast subscribes to local broadcasts under the app's action prefix
 * with CATEGORY_DEFAULT. slowHost serves a download slow enough to be seen in progress or
 * cancelled.
 */
package com.telretra.tigrignaaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.telretra.tigrignaaudiobible.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Downloads (also in the download player mode), the audio cache and its saved state. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * The list shows the newest episode first: row 0 is Episode Three and row 1 is Episode Two.
     */
    private static final String EPISODE1 = Device.HOST + "podcast/episode1.mp3";
    private static final String EPISODE2 = Device.HOST + "podcast/episode2.mp3";
    private static final String EPISODE3 = Device.HOST + "podcast/episode3.mp3";
    /**
     * CACHE_FILE is the same name SetRingtoneService reads; PODCAST_CACHE_FILE is the podcast's
     * own cache file, which gets merged into it.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String PODCAST_CACHE_FILE = "Podcast_1578385080_d66d5105f3_cache.dat";

    @Test
    public void podcastScreenDownloadsPlaysFromCacheAndDeletes() throws IOException {
        Device device = openPodcast(new Device());
        device.act("longrow 0");
        device.act("context Download");
        assertTrue(device.waitForText("row_title: Episode Three\n  row_subtitle: Jan 20, 2020\n  row_status: Downloaded", 10000));
        AudioCacheService cache = device.service(AudioCacheService.class);
        File file = new File(cache.getFilePath(EPISODE3));
        // The cached file keeps the URI's last segment as its name inside the cache directory.
        assertEquals(new File(cache.getCacheDirectory(), "episode3.mp3"), file);
        // The downloaded file must match, byte for byte, the stub the test host serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/podcast/episode3.mp3").toPath()), Files.readAllBytes(file.toPath()));
        // The progress notification must be gone once the download has finished.
        assertNull(progressNotification(device));

        device.act("longrow 0");
        device.act("context Play");
        AudioService audio = device.service(AudioService.class);
        assertTrue(device.waitUntil(audio::isPlaying, 15000));
        // isPlayingFromCache tells playback of the downloaded file apart from streaming the same
        // URI.
        assertTrue(audio.isPlayingFromCache());
        device.act("longrow 0");
        device.act("context Stop");

        device.act("longrow 0");
        device.act("context Delete download");
        assertTrue(device.waitForText("toast: Downloaded file deleted", 5000));
        assertFalse(file.exists());
        assertFalse(cache.hasFile(EPISODE3));
    }

    @Test
    public void podcastScreenDownloadAndPlayPlaysTheDownloadedFile() {
        Device device = openPodcast(new Device());
        device.act("longrow 1");
        // Playback and an existing cached file must both hold after this single action.
        device.act("context Download and play");
        AudioService audio = device.service(AudioService.class);
        assertTrue(device.waitUntil(audio::isPlaying, 15000));
        assertEquals(EPISODE2, audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingFromCache());
        assertTrue(new File(device.service(AudioCacheService.class).getFilePath(EPISODE2)).exists());
    }

    /** A queued download is cancelled from the options menu; a new one shows its progress; Delete removes it. */
    @Test
    public void episodeScreenCancelsShowsProgressAndDeletes() throws IOException {
        HttpServer slow = slowHost();
        try {
            Device device = openPodcast(new Device());
            device.act("row 0");
            AudioCacheService cache = device.service(AudioCacheService.class);
            String slowUri = "http://localhost:" + slow.getAddress().getPort() + "/slow.mp3";
            // The downloader works one file at a time, so the episode waits behind this one.
            cache.downloadFile(slowUri, false);
            // The episode shows Queued, not Downloading, while the slow download holds the worker.
            device.act("option download");
            assertTrue(device.screen(), device.screen().contains("status_text: Queued"));
            assertTrue(device.menuText().contains("- Cancel download"));
            device.act("option cancel_download");
            // Cancelling the slow download as well frees the worker for the second episode
            // download further down.
            cache.cancelDownload(slowUri);
            assertTrue(device.waitForText("status_text: Cancelled", 10000));
            assertFalse(new File(cache.getFilePath(EPISODE3)).exists());

            List<String> progress = new ArrayList<>();
            // At each progress broadcast the listener records the screen's status text and the
            // notification together, so both are taken at the same moment.
            onBroadcast(device, "FileDownloader.broadcast.PROGRESS", intent -> {
                Notification notification = progressNotification(device);
                // The regex keeps only the status_text line of the whole screen dump.
                progress.add(device.screen().replaceAll("(?s).*(status_text: [^\n]*).*", "$1") + " / "
                        + notification.extras.getInt(Notification.EXTRA_PROGRESS) + " of "
                        + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            });
            device.act("option download");
            assertTrue(device.waitForText("status_text: Downloaded", 10000));
            // At some progress broadcast, the text and the notification must both show the full
            // 544 bytes of the stub episode.
            assertTrue(progress.toString(), progress.contains("status_text: Downloading 544 B of 544 B / 544 of 544"));
            assertNull(progressNotification(device));
            assertTrue(device.menuText().contains("- Delete download"));

            device.act("option delete");
            assertTrue(device.waitForText("status_text: Deleted", 5000));
            assertFalse(new File(cache.getFilePath(EPISODE3)).exists());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void episodeScreenInDownloadModeDownloadsBeforePlaying() {
        Device device = new Device();
        // getPlayerMode reads this key back; commit writes it at once, before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("player_mode", "DOWNLOAD").commit();
        openPodcast(device).act("row 1");
        // In download mode the first tap only downloads the episode, and playback starts only on
        // the second tap.
        device.act("tap play");
        assertTrue(device.waitForText("status_text: Downloaded", 10000));
        AudioService audio = device.service(AudioService.class);
        assertFalse(audio.isPlaying());
        assertTrue(new File(device.service(AudioCacheService.class).getFilePath(EPISODE2)).exists());

        device.act("tap play");
        assertTrue(device.waitUntil(audio::isPlaying, 15000));
        assertEquals(EPISODE2, audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingFromCache());
    }

    /** The app is closed (its screens and the cache service destroyed, its memory gone) and opened again. */
    @Test
    public void cacheStateIsSavedAndLoadedAgainAfterARestart() {
        Device device = openPodcast(new Device());
        List<Intent> saved = new ArrayList<>();
        // The SAVED broadcast carries the name of the written cache file as an extra.
        onBroadcast(device, "AudioCache.broadcast.SAVED", saved::add);
        device.act("longrow 0");
        device.act("context Download");
        assertTrue(device.waitForText("row_status: Downloaded", 10000));
        assertTrue(device.waitUntil(() -> !saved.isEmpty(), 15000));
        assertEquals(CACHE_FILE, saved.get(0).getStringExtra("com.telretra.tigrignaaudiobible.extra.FILENAME"));

        // Back is pressed at most five times, stopping as soon as no activity is left.
        for (int i = 0; i < 5 && device.activity() != null; i++) {
            device.act("back");
        }
        assertNull(device.activity());
        // onDestroy is called directly to end the cache service before the second Device starts.
        device.service(AudioCacheService.class).onDestroy();
        device.settle();

        // A new Device starts with no state in memory, so a Downloaded row can only come from the
        // saved cache file.
        Device again = openPodcast(new Device());
        assertTrue(again.waitForText("row_title: Episode Three\n  row_subtitle: Jan 20, 2020\n  row_status: Downloaded", 10000));
        assertTrue(again.service(AudioCacheService.class).hasFile(EPISODE3));
    }

    // ---- rules ----------------------------------------------------------------------------------

    /** Offline, already cached, refused by the host (404) or answered with HTML: no file, no notification left. */
    @Test
    public void downloadsThatCannotStartOrFailLeaveNoFileAndNoNotification() {
        Device device = new Device();
        AudioCacheService cache = device.service(AudioCacheService.class);
        String missing = Device.HOST + "podcast/missing.mp3";
        String page = Device.HOST + "7.html";
        for (String uri : new String[]{missing, page}) {
            // downloadFile returns true for both URIs; the failure only shows later, as the ERROR
            // item state.
            assertTrue(cache.downloadFile(uri, false));
            assertTrue(uri, device.waitUntil(() -> cache.getItemState(uri) == CacheItem.DownloadState.ERROR, 15000));
            assertFalse(uri, new File(cache.getFilePath(uri)).exists());
            assertFalse(cache.hasFile(uri));
            assertNull(uri, progressNotification(device));
        }

        cache.downloadFile(EPISODE1, false);
        assertTrue(device.waitUntil(() -> cache.hasFile(EPISODE1), 15000));
        // A second request for a file already cached still returns true, but the state stays READY
        // and no notification is posted.
        assertTrue(cache.downloadFile(EPISODE1, false));
        device.settle();
        assertEquals(CacheItem.DownloadState.READY, cache.getItemState(EPISODE1));
        assertNull(progressNotification(device));

        ConnectivityManager network = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile refuses at once and returns false.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(EPISODE2, false));
        assertNull(progressNotification(device));
    }

    @Test
    public void cancelMidWayStopsTheDownloadAndRemovesThePartialFile() {
        HttpServer slow = slowHost();
        try {
            Device device = new Device();
            AudioCacheService cache = device.service(AudioCacheService.class);
            String uri = "http://localhost:" + slow.getAddress().getPort() + "/slow.mp3";
            cache.downloadFile(uri, false);
            File file = new File(cache.getFilePath(uri));
            // The test waits until some bytes have arrived and checks that progress is below its
            // maximum, so the cancel happens mid-file.
            assertTrue(device.waitUntil(() -> progressNotification(device).extras.getInt(Notification.EXTRA_PROGRESS) > 0, 15000));
            Notification notification = progressNotification(device);
            assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) < notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals(CacheItem.DownloadState.DOWNLOADING, cache.getItemState(uri));
            // A partial file is already on disk here, so its absence after the cancel shows that
            // cancelling removed it.
            assertTrue(file.length() > 0);

            cache.cancelDownload(uri);
            assertTrue(device.waitUntil(() -> cache.getItemState(uri) == CacheItem.DownloadState.CANCELLED, 15000));
            assertFalse(file.exists());
            assertFalse(cache.hasFile(uri));
            assertNull(progressNotification(device));
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void deleteOfAMissingFileOnlyResetsItsEntry() {
        Device device = new Device();
        AudioCacheService cache = device.service(AudioCacheService.class);
        // With no entry for the URI, delete returns false.
        assertFalse(cache.deleteCachedFile(EPISODE1));

        // The entry now claims a saved, downloaded file that is not on disk.
        cache.setItemSaved(EPISODE1, true);
        cache.setItemState(EPISODE1, CacheItem.DownloadState.DOWNLOADED);
        List<Intent> deleted = new ArrayList<>();
        onBroadcast(device, "AudioCache.broadcast.DELETED", deleted::add);
        // Delete still returns true and resets the entry to READY, yet no DELETED broadcast is
        // sent.
        assertTrue(cache.deleteCachedFile(EPISODE1));
        device.settle();
        assertFalse(cache.hasFile(EPISODE1));
        assertEquals(CacheItem.DownloadState.READY, cache.getItemState(EPISODE1));
        assertTrue(deleted.isEmpty());
    }

    /** The podcast's own cache file is merged into audio_cache.dat (the current data wins) and deleted. */
    @Test
    public void podcastCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws IOException {
        Device device = new Device();
        String directory = device.service(AudioCacheService.class).getCacheDirectory();
        byte[] audio = Files.readAllBytes(new File("stubs/www/podcast/episode1.mp3").toPath());
        new File(directory).mkdirs();
        Files.write(new File(directory, "episode1.mp3").toPath(), audio);
        Files.write(new File(directory, "episode2.mp3").toPath(), audio);

        // The current file holds EPISODE1 as downloaded; the podcast file holds a cancelled
        // EPISODE1 entry with progress 7000 and a downloaded EPISODE2.
        AudioCacheMap current = new AudioCacheMap(16, null);
        current.setPath(EPISODE1, new File(directory, "episode1.mp3").getPath());
        current.setSaved(EPISODE1, true);
        current.setState(EPISODE1, CacheItem.DownloadState.DOWNLOADED);
        current.save(device.app, CACHE_FILE);
        AudioCacheMap podcast = new AudioCacheMap(16, null);
        podcast.setProgressState(EPISODE1, 7000, CacheItem.DownloadState.CANCELLED);
        podcast.setPath(EPISODE2, new File(directory, "episode2.mp3").getPath());
        podcast.setSaved(EPISODE2, true);
        podcast.setState(EPISODE2, CacheItem.DownloadState.DOWNLOADED);
        podcast.save(device.app, PODCAST_CACHE_FILE);

        openPodcast(device);
        AudioCacheService cache = device.service(AudioCacheService.class);
        assertTrue(device.waitUntil(() -> cache.hasFile(EPISODE2), 15000));
        assertTrue(cache.hasFile(EPISODE1));
        // The merged entry keeps the current DOWNLOADED state but takes the progress of 7000,
        // which only the podcast file had.
        assertEquals(CacheItem.DownloadState.DOWNLOADED, cache.getItemState(EPISODE1));
        assertEquals(7000, cache.getItemProgress(EPISODE1));
        // The podcast cache file must be deleted after the merge.
        assertTrue(device.waitUntil(() -> !device.app.getFileStreamPath(PODCAST_CACHE_FILE).exists(), 15000));
        assertTrue(device.waitForText("row_title: Episode Two\n  row_subtitle: Jan 13, 2020\n  row_status: Downloaded", 5000));
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static Device openPodcast(Device device) {
        device.launch();
        device.act("drawer Podcast");
        assertTrue(device.waitForText("row_title: Episode One", 10000));
        return device;
    }

    private static Notification progressNotification(Device device) {
        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private interface Receiver {
        void onReceive(Intent intent);
    }

    private static void onBroadcast(Device device, String action, Receiver receiver) {
        IntentFilter filter = new IntentFilter("com.telretra.tigrignaaudiobible." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(intent);
            }
        }, filter);
    }

    /** A host on localhost that sends a 256 KB audio file 1 KB at a time, 20 times a second. */
    private static HttpServer slowHost() {
        try {
            // Port 0 lets the system pick a free port, which the tests read back through
            // getAddress.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared length of 256 KB gives the download a known total, so progress can
                // be compared with its maximum.
                exchange.sendResponseHeaders(200, 256 * 1024);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < 256; i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        // At 50 ms for each 1 KB the whole file takes about 12.8 seconds, long
                        // enough to cancel it mid-way.
                        Thread.sleep(50);
                    }
                } catch (IOException | InterruptedException e) {
                    // the download was cancelled
                }
            });
            server.start();
            return server;
        } catch (IOException e) {
            // A failure to open the server is turned into an unchecked error, which fails the
            // test.
            throw new IllegalStateException(e);
        }
    }
}
