/*
 * Runs the playlist manager services through their intents and local broadcasts, and checks the
 * order of what they report. It covers the podcast feed being expanded and saved on first open, a
 * saved list being loaded on reopening, refresh with its spinner, a host that drops the
 * connection, stale and unreadable saved files, Audio195042's manager driven by hand, feed parsing
 * by PlaylistBuilder, and cancelling an expansion. record() turns each broadcast into "NAME" or
 * "NAME STATUS". Network requests go to a local HttpServer that can become the default proxy. Its
 * handler blocks on the release latch, so a test can observe the busy state before letting a fetch
 * finish; stopOwnHost restores the proxy and frees any waiting handler.
 */
package com.telretra.tigrignaaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telretra.tigrignaaudiobible.device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Playlists are loaded, expanded (feeds fetched) and saved by the playlist managers, as the
 * podcast screen and Audio45139 start them; then the rules: age limit, feed items, cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Name under which the podcast manager saves its list in app file storage; tests check that it
     * exists and edit it.
     */
    private static final String PODCAST_FILE = "Podcast_1578385080_d66d5105f3_playlist.json";
    /**
     * Prefix of the extra keys that the managers read and send, such as FILENAME, STATUS and
     * MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000, made a long by the L suffix.
     */
    private static final long DAY_MS = 24 * 3600 * 1000L;

    /**
     * Captured when the test object is created, so stopOwnHost can put back whatever selector was
     * in place before startOwnHost replaced it.
     */
    private final ProxySelector defaultProxy = ProxySelector.getDefault();
    /**
     * Every request the host takes waits on this latch until a test counts it down. One countDown
     * frees all current and later waits, and extra calls do nothing.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final Map<String, String> pages = new HashMap<>();
    /**
     * When false, the host closes connections without sending a response. It is volatile because
     * the server's threads read it.
     */
    private volatile boolean answer = true;
    /**
     * Read by the test thread to learn that a fetch has reached the host.
     */
    private volatile int requests;
    private HttpServer server;

    @After
    public void stopOwnHost() {
        // Restores the proxy so later code does not reach a stopped server. It then opens the
        // latch so a handler still waiting can finish before stop(0) closes the server without
        // delay.
        ProxySelector.setDefault(defaultProxy);
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void podcastFirstOpenExpandsAndSavesThenReopenLoadsSavedList() throws IOException {
        Device device = new Device();
        device.launch();
        // Recording starts before the drawer opens, so the first load broadcast is caught.
        List<String> seen = record(device, Podcast_1578385080_d66d5105f3_PlaylistManager.getActionPrefix());
        File saved = device.app.getFileStreamPath(PODCAST_FILE);
        device.act("drawer Podcast");
        assertTrue(device.screen(), device.waitForText("row_title: Episode One", 10000));
        assertTrue(device.waitUntil(() -> seen.contains("PLAYLIST_SAVED"), 15000));
        // With no saved file, LOAD reports NOT_FOUND; the manager then expands the feed and saves
        // it.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString());
        assertTrue(saved.exists());

        // Leaving saves the list again; the saved file is then marked so that a reload shows.
        device.act("drawer Audio");
        // The fourth broadcast is the save made when the podcast screen is left. The test waits
        // for it before editing the file, because that save would otherwise overwrite the edit.
        assertTrue(device.waitUntil(() -> seen.size() == 4, 15000));
        rewrite(saved, "Episode One", "Saved Episode One");
        seen.clear();
        device.act("drawer Podcast");
        assertTrue(device.screen(), device.waitForText("row_title: Saved Episode One", 10000));
        // Seeing the edited title with no expansion shows that the saved file was used as it
        // stands.
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        assertFalse(seen.toString(), seen.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshExpandsAgainWithSpinnerWhileItRuns() throws IOException {
        Device device = new Device();
        device.launch();
        List<String> seen = record(device, Audio45139_PlaylistManager.getActionPrefix());
        device.act("drawer More Audio");
        assertTrue(device.waitUntil(() -> seen.contains("PLAYLIST_SAVED"), 15000));
        assertTrue(device.screen(), device.screen().contains("row_title: Part Two"));
        seen.clear();
        // Set up only after the first list is saved, so only the refresh's requests are held by
        // the latch.
        startOwnHost(true);

        device.act("option refresh");
        // The spinner shows as soon as refresh is chosen, while its request is still held.
        assertTrue(device.screen(), device.screen().contains("refresh_progress: (busy)"));
        assertTrue(device.waitUntil(() -> Audio45139_PlaylistManager.isExpanding(device.app), 15000));
        release.countDown();
        assertTrue(device.waitUntil(() -> seen.contains("PLAYLIST_SAVED"), 15000));
        // A refresh expands and saves with no load step before it.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString());
        String screen = device.screen();
        assertFalse(screen, screen.contains("(busy)"));
        // The trailing newline checks the whole title, not the start of a longer one.
        assertTrue(screen, screen.contains("row_title: Introduction\n"));
        assertTrue(screen, screen.contains("row_title: Part Two\n"));
    }

    @Test
    public void hostThatDoesNotAnswerLeavesErrorStatusAndStopsSpinner() throws IOException {
        Device device = new Device();
        device.launch();
        List<String> seen = record(device, Podcast_1578385080_d66d5105f3_PlaylistManager.getActionPrefix());
        startOwnHost(true);
        // The host still holds the request on the latch; once released, it closes the connection
        // without any response.
        answer = false;
        device.act("drawer Podcast");
        assertTrue(device.screen(), device.waitForText("refresh_progress: (busy)", 10000));
        release.countDown();
        assertTrue(device.waitUntil(() -> seen.size() == 2, 15000));
        // The failure is also kept as the manager's status. The spinner stops, no rows show, and
        // no file is saved.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, ERROR ERROR_EXPANDING]", seen.toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast_1578385080_d66d5105f3_PlaylistManager.getStatus(device.app));
        String screen = device.screen();
        assertFalse(screen, screen.contains("(busy)"));
        assertFalse(screen, screen.contains("row_title"));
        assertFalse(device.app.getFileStreamPath(PODCAST_FILE).exists());
    }

    // ---- rules ----------------------------------------------------------------------------------

    @Test
    public void staleSavedListIsExpandedAgain() throws IOException {
        Device device = new Device();
        device.launch();
        List<String> seen = record(device, Podcast_1578385080_d66d5105f3_PlaylistManager.getActionPrefix());
        device.act("drawer Podcast");
        assertTrue(device.waitUntil(() -> seen.contains("PLAYLIST_SAVED"), 15000));
        device.act("drawer Audio");
        assertTrue(device.waitUntil(() -> seen.size() == 4, 15000));
        File saved = device.app.getFileStreamPath(PODCAST_FILE);
        rewrite(saved, "Episode One", "Saved Episode One");
        // Makes the file 25 hours old, so the load reports STALE instead of using the edited list.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - DAY_MS - 3600 * 1000L));
        seen.clear();

        device.act("drawer Podcast");
        assertTrue(device.waitUntil(() -> seen.contains("PLAYLIST_SAVED"), 15000));
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString());
        // Expanding again brings back the feed's title, and the save that follows overwrites the
        // edited file.
        assertTrue(device.screen(), device.waitForText("row_title: Episode One\n", 5000));
        assertFalse(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Saved"));
    }

    /** A saved file that is not a playlist is an ERROR_LOADING, and the list is expanded again. */
    @Test
    public void unreadableSavedListIsALoadErrorAndIsExpandedAgain() throws IOException {
        Device device = new Device();
        // Both files are written before launch, so the first load of each screen reads them;
        // mkdirs creates the files directory if it is not there yet.
        for (String name : new String[]{PODCAST_FILE, "Audio45139_playlist.json"}) {
            File file = device.app.getFileStreamPath(name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        device.launch();
        List<String> podcast = record(device, Podcast_1578385080_d66d5105f3_PlaylistManager.getActionPrefix());
        List<String> more = record(device, Audio45139_PlaylistManager.getActionPrefix());
        device.act("drawer Podcast");
        assertTrue(device.waitUntil(() -> podcast.contains("PLAYLIST_SAVED"), 15000));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", podcast.toString());
        assertTrue(device.screen(), device.waitForText("row_title: Episode One", 5000));
        device.act("drawer More Audio");
        assertTrue(device.waitUntil(() -> more.contains("PLAYLIST_SAVED"), 15000));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", more.toString());
    }

    /** Audio195042's manager is not started by the data; its EXPAND, SAVE and LOAD still work, a bad file is a load error. */
    @Test
    public void audio195042ManagerExpandsSavesAndLoadsUnderTheAgeLimit() throws IOException {
        Device device = new Device();
        String prefix = Audio195042_PlaylistManager.getActionPrefix();
        List<String> seen = record(device, prefix);
        // No screen starts this manager, so the test sets an empty current playlist and sends
        // EXPAND itself, using the Audio45139 track arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio195042", "Audio195042/playlist_1");
        Audio195042_PlaylistManager.setCurrentPlaylist(builder.build());
        device.app.startService(new Intent(prefix + "action.EXPAND", null, device.app, Audio195042_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio45139_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio45139_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio45139_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio45139_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio195042_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // SAVE_AFTER_EXPANDING makes the manager save on its own, and the list then holds the
        // three Audio45139 tracks.
        assertTrue(device.waitUntil(() -> seen.contains("PLAYLIST_SAVED"), 15000));
        assertEquals(3, Audio195042_PlaylistManager.getCurrentPlaylist().size());

        Intent load = new Intent(prefix + "action.LOAD", null, device.app, Audio195042_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio195042_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY_MS);
        // Clearing the current playlist makes the title check below depend on the LOAD alone.
        Audio195042_PlaylistManager.setCurrentPlaylist(null);
        device.app.startService(load);
        assertTrue(device.waitUntil(() -> seen.size() == 3, 15000));
        assertEquals("PLAYLIST_LOADED", seen.get(2));
        assertEquals("Part Two", Audio195042_PlaylistManager.getCurrentPlaylist().getItem(2).title);

        // Two days old: stale under a day's limit, still loaded with no limit (the retry intent).
        device.app.getFileStreamPath("Audio195042_playlist.json").setLastModified(System.currentTimeMillis() - 2 * DAY_MS);
        device.app.startService(load);
        // createLoadIntent sets no age limit, so the same two-day-old file still loads.
        device.app.startService(Audio195042_PlaylistManager.createLoadIntent(device.app, "Audio195042_playlist.json"));
        // A name that does not exist gives NOT_FOUND, and a file that is not a playlist gives
        // ERROR_LOADING.
        device.app.startService(new Intent(load).putExtra(EXTRA + "FILENAME", "none.json"));
        Files.write(device.app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        device.app.startService(new Intent(load).putExtra(EXTRA + "FILENAME", "bad.json"));
        // The four intents give broadcasts 3 to 6, and the test expects them in the order the
        // intents were sent.
        assertTrue(device.waitUntil(() -> seen.size() == 7, 15000));
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED ERROR_LOADING]",
                seen.subList(3, 7).toString());
    }

    @Test
    public void feedItemWithoutEnclosureIsSkippedAndUnreadableFeedFails() throws IOException {
        // Without the proxy role the latch opens at once, and requests go straight to the returned
        // localhost address.
        String host = startOwnHost(false);
        pages.put("/feed.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\""
                + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Feed</title><itunes:summary>Summary</itunes:summary><language>ti</language>"
                + "<itunes:author>Host</itunes:author><itunes:image href=\"http://localhost/i.png\"/>"
                + "<item><title>No enclosure</title></item>"
                + "<item><title>Talk</title><description>About it</description><author>Guest</author>"
                + "<pubDate>Tue, 3 Mar 2020 10:20:30 +0100</pubDate><itunes:duration>1:02:03</itunes:duration>"
                + "<enclosure url=\"http://localhost/talk.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>");
        pages.put("/page.html", "<html><body>not a feed</body></html>");

        // The item with no enclosure is skipped, so the list is the intro asset followed by the
        // Talk item alone.
        Playlist list = build(host + "feed.xml").build();
        assertEquals(2, list.size());
        assertEquals("intro.mp3", list.getUri(0));
        AudioItem item = list.getItem(1);
        // Duration 1:02:03 becomes 1×3600 + 2×60 + 3 = 3723 seconds, and a track taken from the
        // feed gets type FILE.
        assertEquals("Talk|About it|Guest|http://localhost/talk.mp3|3723|FILE", item.title + "|" + item.description
                + "|" + item.artist + "|" + item.uri + "|" + item.duration + "|" + item.trackType);
        // The asserted value is the pubDate in epoch milliseconds with its +0100 offset applied;
        // text that is not a date parses to null.
        assertEquals(1583227230000L, DateParser.parse(item.date).getTime());
        assertNull(DateParser.parse("yesterday"));
        // The channel's title, itunes:summary, itunes:author, itunes:image href and language fill
        // the playlist's own fields.
        assertEquals("Feed|Summary|Host|http://localhost/i.png|ti",
                list.title + "|" + list.description + "|" + list.author + "|" + list.imageUrl + "|" + list.language);

        // An HTML page and a 404 response each make build() return null.
        assertNull(build(host + "page.html").build());
        assertNull(build(host + "missing.xml").build());
    }

    @Test
    public void cancelEndsTheRunningExpansion() throws IOException {
        Device device = new Device();
        device.launch();
        String prefix = Podcast_1578385080_d66d5105f3_PlaylistManager.getActionPrefix();
        List<String> seen = record(device, prefix);
        startOwnHost(true);
        device.act("drawer Podcast");
        // The request has reached the host, so the builder is running.
        assertTrue(device.waitUntil(() -> requests > 0, 15000));
        // CANCEL goes to the same service while its feed request is still held at the host.
        device.app.startService(new Intent(prefix + "action.CANCEL", null, device.app,
                Podcast_1578385080_d66d5105f3_PlaylistManager.class));
        device.settle();
        // Releasing only after the cancel lets the held fetch end. The manager then reports
        // CANCELLED_EXPANDING, shows no rows and writes no file.
        release.countDown();
        assertTrue(device.waitUntil(() -> seen.size() == 2, 15000));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, ERROR CANCELLED_EXPANDING]", seen.toString());
        assertFalse(device.screen(), device.screen().contains("row_title"));
        assertFalse(device.app.getFileStreamPath(PODCAST_FILE).exists());
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static Playlist.PlaylistBuilder build(String feedUrl) {
        // Two source tracks: an "asset" intro and the feed URL typed "feed", each with an empty
        // description.
        return new Playlist.PlaylistBuilder("test", "test/playlist").addTracks(new String[]{"intro.mp3", feedUrl},
                new String[]{"Intro", "Feed"}, new String[]{"", ""}, new String[]{"asset", "feed"});
    }

    /**
     * Starts the test's own host. Each request waits for release, then gets the page set in pages,
     * else the stand-in file under stubs/www, or (answer off, or neither) a closed connection.
     * As a proxy it answers for every HTTP host the app asks.
     */
    private String startOwnHost(boolean asProxy) throws IOException {
        // Without the proxy role the latch opens now, so requests are answered at once.
        if (!asProxy) {
            release.countDown();
        }
        // Port 0 takes any free port on loopback, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        if (asProxy) {
            // Every URI the app opens through the default selector goes to this server, so
            // requests for other hosts land here too and are matched by path alone.
            final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(proxy);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
        }
        // The base ends in a slash so callers can append a page name.
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests++;
        try {
            // Waits at most 30 s, so a test that never counts down cannot block a server thread
            // forever.
            release.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then answers anyway.
            Thread.currentThread().interrupt();
        }
        String path = exchange.getRequestURI().getPath();
        File file = new File("stubs/www" + path);
        // pages wins over stubs/www, and body is null when neither has the path.
        byte[] body = pages.containsKey(path) ? pages.get(path).getBytes(StandardCharsets.UTF_8)
                : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        if (answer && body != null) {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else if (answer) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        }
        // When answer is false no headers were sent, so closing drops the connection with no
        // response.
        exchange.close();
    }

    /** Records the manager's broadcasts as "NAME" or "NAME STATUS". */
    private static List<String> record(Device device, String prefix) {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Every category on an intent must also be in the filter, so adding the default category
        // lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the text after the last dot; for example, prefix + "broadcast.ERROR" with
                // STATUS ERROR_EXPANDING is recorded as "ERROR ERROR_EXPANDING".
                seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        return seen;
    }

    private static void rewrite(File file, String text, String replacement) throws IOException {
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Fails first if the text is absent, so an edit cannot quietly do nothing; replace changes
        // every occurrence.
        assertTrue(json, json.contains(text));
        Files.write(file.toPath(), json.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
    }
}
