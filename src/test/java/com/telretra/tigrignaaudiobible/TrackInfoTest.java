/*
 * Tests the track info dialog of Audio195042 for each item kind and the Shoutcast status lookup
 * behind it. For streams it makes itself, a test starts a local HttpServer that serves statusPage
 * at /7.html, counts requests and can hold each reply until statusHeld is released. stopStatusHost
 * releases and stops that server after every test. lookup sets pendingTrackInfoItem and calls
 * showDialog(3) directly, so any item can be looked up. assertProgressShownAndGone checks that a
 * progress dialog appeared and was closed by the time the info shows.
 */
package com.telretra.tigrignaaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.sun.net.httpserver.HttpServer;
import com.telretra.tigrignaaudiobible.device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info on Audio195042, for each kind of item, and the rules its lookups rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * JUnit makes a new test instance per test, so each test gets a new Device.
     */
    private final Device device = new Device();
    private HttpServer statusHost;
    /**
     * Written by the test thread and read by the server's handler threads, hence volatile.
     */
    private volatile String statusPage;
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Count of one: a single countDown releases every held request, including later ones.
     */
    private final CountDownLatch statusHeld = new CountDownLatch(1);
    private volatile boolean holdStatus;

    @After
    public void stopStatusHost() {
        // Releasing first lets a handler still waiting return; stop(0) then closes the server
        // without waiting for open exchanges.
        statusHeld.countDown();
        if (statusHost != null) {
            statusHost.stop(0);
        }
    }

    @Test
    public void assetShowsItsTagsAndDescription() {
        String info = trackInfo(0, "artist_text: Reader One");
        assertTrue(info, info.contains("title_text: Morning Reading\n"));
        assertTrue(info, info.contains("album_text: Audio Bible Volume 1\n"));
        assertTrue(info, info.contains("year_text: 2012\n"));
        assertTrue(info, info.contains("description_text: A short reading bundled with the app.\n"));
        assertFalse(info, info.contains("shoutcast_heading"));
    }

    @Test
    public void remoteFileShowsItsTagsAndDescription() {
        String info = trackInfo(1, "artist_text: Reader Three");
        assertTrue(info, info.contains("title_text: Evening Reading\n"));
        assertTrue(info, info.contains("album_text: Audio Bible Volume 2\n"));
        assertTrue(info, info.contains("year_text: 2014\n"));
        assertTrue(info, info.contains("description_text: A reading downloaded from the web.\n"));
        assertFalse(info, info.contains("shoutcast_heading"));
    }

    @Test
    public void liveStreamShowsItsStatusLines() {
        String info = trackInfo(2, "shoutcast_text: Stream online");
        // The stream title, a blank line, then the current song.
        assertTrue(info, info.contains("title_text: Live Radio\n\nMorning Song\n"));
        assertTrue(info, info.contains("Current listeners: 3 (2 unique)\nPeak listeners: 10\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps\n"));
        assertTrue(info, info.contains("description_text: The live radio stream.\n"));
        assertFalse(info, info.contains("artist_heading"));
    }

    /** The context menu's Track info: the progress dialog, then the info dialog; returns the screen. */
    private String trackInfo(int row, String awaited) {
        device.launch();
        device.act("longrow " + row);
        device.act("context Track info");
        // The awaited text appears only once the info dialog of that kind is filled in.
        assertTrue(device.screen(), device.waitForText(awaited, 10000));
        assertProgressShownAndGone();
        return device.screen();
    }

    @Test
    public void statusPageFieldsAreReadInShoutcastOrder() throws IOException {
        // The fields map as the assertions below show: 5 current, 0 for offline, 7 peak, 50
        // maximum, 4 unique, 64 kbps, and the rest is the song, so the song's own comma survives.
        startStatusHost("<html><body>5,0,7,50,4,64,Song, with a comma</body></html>");
        device.launch();
        lookup(stream("Night Radio", "/night"));
        assertTrue(device.screen(), device.waitForText("shoutcast_text: Stream offline", 10000));
        String info = device.screen();
        assertTrue(info, info.contains("title_text: Night Radio\n\nSong, with a comma\n"));
        assertTrue(info, info.contains("Current listeners: 5 (4 unique)\nPeak listeners: 7\n"
                + "Maximum listeners: 50\nBitrate: 64 kbps\n"));
        // A page that parses leaves no URI marked as bad.
        assertNull(screen().lastBadStreamUri);
        assertProgressShownAndGone();
    }

    @Test
    public void badStatusPageIsRememberedAndNotAskedAgain() throws IOException {
        startStatusHost("");
        device.launch();
        // The three pages are too few fields, a non-numeric first field, and a body with no field
        // list.
        String[] badPages = {"<html><body>1,1,10</body></html>", "<html><body>x,1,1,1,1,1,Song</body></html>",
                "<html>not a status page</html>"};
        for (int i = 0; i < badPages.length; i++) {
            statusPage = badPages[i];
            AudioItem item = stream("Radio " + i, "/radio" + i);
            int asked = statusRequests.get();
            lookup(item);
            assertTrue(device.screen(), device.waitForText("title_text: Radio " + i + "\n", 10000));
            // Each first lookup asks the host exactly once.
            assertEquals(asked + 1, statusRequests.get());
            assertEquals(item.uri, screen().lastBadStreamUri);
            String info = device.screen();
            assertFalse(info, info.contains("shoutcast_heading"));
            assertTrue(info, info.contains("description_text: Radio " + i + " on the air.\n"));
            assertProgressShownAndGone();
            // Closes the info dialog before the same item is looked up again.
            device.act("button positive");

            lookup(item);
            device.settle();
            assertTrue(device.screen(), device.screen().contains("title_text: Radio " + i + "\n"));
            // The count is unchanged, so a URI remembered as bad is not requested again, yet the
            // title still shows.
            assertEquals(asked + 1, statusRequests.get());
        }
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() {
        device.launch();
        // No asset with this name exists, so the lookup cannot open it and shows only title and
        // description.
        lookup(new AudioItem("missing.mp3", "Lost Reading", "Not bundled.", AudioItem.TrackType.ASSET));
        assertTrue(device.screen(), device.waitForText("title_text: Lost Reading\n", 10000));
        String info = device.screen();
        assertTrue(info, info.contains("description_text: Not bundled.\n"));
        assertFalse(info, info.contains("artist_heading"));
        assertProgressShownAndGone();
        assertNull(screen().pendingTrackInfoItem);
    }

    @Test
    public void pendingLookupAndDialogSurviveRotation() throws IOException {
        startStatusHost("<html><body>2,1,4,20,2,96,Held Song</body></html>");
        // Set before the lookup, so the first request blocks on statusHeld until the countDown
        // below.
        holdStatus = true;
        device.launch();
        lookup(stream("Held Radio", "/held"));
        // Rotating while the request is held: the recreated activity must show the progress dialog
        // and own it.
        device.act("rotate");
        Audio195042 rotated = screen();
        assertTrue(device.screen(), device.screen().contains("Getting track info…"));
        assertSame(rotated, ShadowDialog.getLatestDialog().getOwnerActivity());

        statusHeld.countDown();
        assertTrue(device.screen(), device.waitForText("title_text: Held Radio\n\nHeld Song\n", 10000));
        assertSame(rotated, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertProgressShownAndGone();

        device.act("rotate");
        // A second rotation after the info arrived creates yet another instance, which must
        // rebuild the info dialog from saved state.
        assertNotSame(rotated, screen());
        String info = device.screen();
        assertTrue(info, info.contains("title_text: Held Radio\n\nHeld Song\n"));
        assertTrue(info, info.contains("Current listeners: 2 (2 unique)\n"));
        assertSame(screen(), ShadowDialog.getLatestDialog().getOwnerActivity());
    }

    private Audio195042 screen() {
        return (Audio195042) device.activity();
    }

    /** What the context menu's Track info does with an item the list does not hold. */
    private void lookup(AudioItem item) {
        screen().pendingTrackInfoItem = item;
        screen().showDialog(3);
    }

    private AudioItem stream(String title, String path) {
        // The server listens on an ephemeral port, so the URI reads the port it actually got.
        String uri = "http://localhost:" + statusHost.getAddress().getPort() + path;
        return new AudioItem(uri, title, title + " on the air.", AudioItem.TrackType.STREAM);
    }

    private void assertProgressShownAndGone() {
        boolean shown = false;
        // getShownDialogs keeps dialogs that were already dismissed; each ProgressDialog among
        // them must be closed, and none at all fails the check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                shown = true;
                assertFalse("progress dialog still showing", dialog.isShowing());
            }
        }
        assertTrue("no progress dialog", shown);
    }

    /** A second stream host whose Shoutcast status page (7.html) the test sets. */
    private void startStatusHost(String page) throws IOException {
        statusPage = page;
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        statusHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads, so a held request does not block the requests that follow it.
        statusHost.setExecutor(Executors.newCachedThreadPool());
        statusHost.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            try {
                if (holdStatus) {
                    // The wait is capped at 10 s, so a test that never releases the latch cannot
                    // hang the server thread for good.
                    statusHeld.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // statusPage is read on every request, so a test can change the page between lookups.
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        statusHost.start();
    }
}
