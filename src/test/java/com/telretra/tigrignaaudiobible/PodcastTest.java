/*
 * Robolectric tests drive the podcast list, the episode screen and the player-mode preference
 * through Device. Each test issues text actions with act and asserts on the text that screen() and
 * menuText() render. Playback and loading run off the main thread, so the tests poll with
 * waitForText and waitUntil instead of reading the screen once. All helpers share the device
 * field, so openPodcast, or a test that builds its own Device, must run before any of them.
 * player() reaches the AudioService instance that Device keeps, so a test can check position and
 * play state directly.
 */
package com.telretra.tigrignaaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import com.telretra.tigrignaaudiobible.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The podcast list, the episode screen and the player mode preference. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    /**
     * Simple class name of the episode activity, compared with device.activity() to confirm which
     * screen is on top.
     */
    private static final String EPISODE = "Podcast_1578385080_d66d5105f3_Episode";

    /**
     * Set by openPodcast or by the test itself; every helper below dereferences it.
     */
    private Device device;

    private void openPodcast() {
        device = new Device();
        device.launch();
        device.act("drawer Podcast");
        // The list fills from the feed on the local host, so the test waits up to 10 s; the screen
        // text is the failure message, so a failure shows what was actually rendered.
        assertTrue(device.screen(), device.waitForText("row_title: Episode One", 10000));
    }

    private void assertShows(String text) {
        assertTrue(device.screen(), device.waitForText(text, 10000));
    }

    private AudioService player() {
        // Device caches one instance per service class, so every call returns the same player for
        // this Device.
        return device.service(AudioService.class);
    }

    private void waitForPosition(int ms) {
        // The lambda fetches the player again on each poll; waitUntil advances the looper and real
        // time in 100 ms steps between checks.
        assertTrue(device.waitUntil(() -> player().getCurrentPosition() >= ms, 10000));
    }

    /** The items of the context menu a long press on the row opens. */
    private String contextMenu(int row) {
        // The long press stores the window's context menu in Device, so the screen() that follows
        // includes a "context menu:" block.
        device.act("longrow " + row);
        String screen = device.screen();
        StringBuilder items = new StringBuilder();
        // If the block is missing, indexOf gives -1 and substring throws, so asking for the menu
        // of a row that opens none fails the test.
        for (String line : screen.substring(screen.indexOf("context menu:")).split("\n")) {
            if (line.startsWith("  - ")) {
                // Device writes each item as "  - Title"; substring(4) drops that prefix, so "  -
                // Stream" then "  - Download" join to "Stream, Download".
                items.append(items.length() > 0 ? ", " : "").append(line.substring(4));
            }
        }
        return items.toString();
    }

    @Test
    public void listShowsEpisodesAndTapOpensTheEpisodeScreen() {
        openPodcast();
        String screen = device.screen();
        // Each row prints as title, subtitle and status lines in this order; Episode Three sits at
        // row 0.
        assertTrue(screen, screen.contains("row_title: Episode Three\n  row_subtitle: Jan 20, 2020\n"
                + "  row_status: Not downloaded\n"));
        String menu = device.menuText();
        assertTrue(menu, menu.contains("Refresh") && menu.contains("Stop") && menu.contains("Settings"));
        // Nothing plays yet, so the menu offers no jump to a current track.
        assertFalse(menu, menu.contains("Go to current track"));

        device.act("row 1");
        // A row tap must replace the list with the episode activity on top of Device's stack.
        assertEquals(EPISODE, device.activity().getClass().getSimpleName());
        screen = device.screen();
        assertTrue(screen, screen.contains("title_text: Episode Two\n  track_text: 2 of 3\n  date_text: Jan 13, 2020\n"
                + "  description_text: The second episode: a reading and a talk.\n  status_text: Not downloaded\n"));
        // 0:30 follows from Device.DURATION_MS, the 30000 ms that every decodable source reports.
        assertTrue(screen, screen.contains("time_total: 0:30"));
    }

    @Test
    public void episodeScreenPlaysSeeksPausesAndResumes() {
        openPodcast();
        device.act("row 1");
        device.act("tap play");
        assertShows("status_text: Streaming");
        assertShows("[pause]");
        // The position advances with the clock that waitForText moves forward in 100 ms steps.
        assertShows("time_current: 0:02");

        // The user drags the seek bar
        SeekBar bar = (SeekBar) device.view("seekbar");
        bar.setProgress(20000);
        // setProgress only moves the bar; calling the shadow's listener with fromUser true makes
        // the app treat the change as a drag and seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        device.settle();
        assertTrue(player().getCurrentPosition() >= 20000);
        // "0:2" matches any time from 0:20 to 0:29, because playback keeps moving after the seek.
        assertShows("time_current: 0:2");

        device.act("tap pause");
        assertShows("status_text: Paused");
        assertShows("[play]");
        assertTrue(player().isPaused());
        // The current time blinks while paused
        assertTrue(device.screen(), blinks());

        device.act("tap play");
        assertShows("status_text: Streaming");
        // Resuming keeps the paused position instead of starting from 0:00.
        assertTrue(device.screen().contains("time_current: 0:2"));
        assertTrue(player().isPlaying());
    }

    @Test
    public void rowContextMenuFollowsTheEpisodeState() {
        openPodcast();
        // Row 1 is idle, so it gets only the three start choices.
        assertEquals("Download and play, Download, Stream", contextMenu(1));
        device.act("context Stream");
        assertShows("row_status: Streaming");
        assertTrue(device.menuText(), device.menuText().contains("Go to current track"));
        waitForPosition(1000);
        // Waiting until past 1000 ms first gives the Rewind check at the end of this test a
        // position to move back from.
        assertEquals("Download, Pause, Stop, Rewind", contextMenu(1));
        // Another row while this one streams
        assertEquals("Download and play, Download, Stream", contextMenu(0));

        // Each "context" action needs a freshly opened menu, because act closes the menu before
        // any other action and after choosing an item.
        contextMenu(1);
        device.act("context Pause");
        assertShows("row_status: Paused");
        assertTrue(player().isPaused());
        assertEquals("Download and play, Download, Stream, Stop, Rewind", contextMenu(1));
        device.act("context Stream");
        assertShows("row_status: Streaming");
        assertTrue(player().isPlaying());
        contextMenu(1);
        device.act("context Rewind");
        assertTrue(player().getCurrentPosition() < 1000);

        contextMenu(1);
        device.act("context Stop");
        assertShows("row_status: Stopped");
        assertTrue(player().isStopped());
        assertEquals("Download and play, Download, Stream", contextMenu(1));
    }

    @Test
    public void episodeKeepsItsPositionAndFollowsTheService() {
        openPodcast();
        device.act("row 1");
        device.act("tap play");
        waitForPosition(2000);
        device.act("tap pause");
        assertShows("status_text: Paused");
        // Stop clears the status line and the time; the paused position stays saved
        device.act("option stop");
        assertShows("[play]");
        String screen = device.screen();
        assertFalse(screen, screen.contains("status_text"));
        assertTrue(screen, screen.contains("time_current: 0:00"));
        device.act("back");
        // The row shows the saved 2 s position after Stop.
        assertShows("row_status: Stopped 0:02");

        // Reopened, it shows the saved position and plays on from it
        device.act("row 1");
        assertShows("time_current: 0:02");
        device.act("tap play");
        assertShows("status_text: Streaming");
        assertTrue(player().getCurrentPosition() >= 2000);
        device.act("option rewind");
        assertTrue(player().getCurrentPosition() < 1000);
        assertShows("time_current: 0:00");

        // At the end the service goes on to the next episode, and the screen follows it
        SeekBar bar = (SeekBar) device.view("seekbar");
        // 29500 of the 30000 ms leaves half a second, so playback completes and the service moves
        // on to the next episode.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 29500, true);
        // Episode One is "3 of 3", the track after Episode Two.
        assertShows("title_text: Episode One\n  track_text: 3 of 3");
        assertShows("status_text: Streaming");

        // Another episode offers to go to the one playing
        device.act("back");
        device.act("row 0");
        assertShows("title_text: Episode Three");
        assertTrue(device.screen().contains("[play]"));
        assertTrue(device.menuText(), device.menuText().contains("Go to current track"));
        // Device resolves goto_current_track as a resource id before trying to match by title.
        device.act("option goto_current_track");
        assertShows("title_text: Episode One");
        assertShows("[pause]");
        assertFalse(device.menuText(), device.menuText().contains("Go to current track"));
    }

    /** Audio195042's track goes on to the next one while an episode is shown: the episode stays as it is. */
    @Test
    public void episodeScreenIsNotMovedByAnotherListsPlayback() {
        // This test builds its own Device because it starts a track on the launcher list before
        // opening the podcast.
        device = new Device();
        device.launch();
        device.act("row 0");
        device.act("drawer Podcast");
        assertShows("row_title: Episode One");
        device.act("row 0");
        // Seeking near the end of the list's track makes the service advance it to index 1.
        player().seekTo(29500);
        assertTrue(device.waitUntil(() -> player().currentTrackIndex == 1, 10000));
        // Half a second gives the episode screen time to react if it did follow the other list's
        // playback.
        device.waitMs(500);
        String screen = device.screen();
        assertTrue(screen, screen.contains("title_text: Episode Three\n  track_text: 1 of 3\n"));
        assertTrue(screen, screen.contains("status_text: Not downloaded\n  [play]"));
    }

    /**
     * Polls up to 30 times, 100 ms apart (about 3 s), and returns true at the first screen without
     * time_current; Device omits views that are not shown, so a hidden time line drops out.
     */
    private boolean blinks() {
        for (int i = 0; i < 30; i++) {
            if (!device.screen().contains("time_current")) {
                return true;
            }
            device.waitMs(100);
        }
        return false;
    }

    @Test
    public void preferenceSetsPlayerModeAndPlayFollowsIt() {
        openPodcast();
        // A fresh preference store starts in stream mode.
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayerMode(device.app));
        device.act("row 1");
        device.act("option preferences");
        assertEquals("PodcastPreferences", device.activity().getClass().getSimpleName());
        assertShows("Player mode\n  Stream\n");
        // The first choose opens the preference's list dialog, and the second picks in that
        // dialog's ListView.
        device.act("choose Player mode");
        device.act("choose Download, then play");
        assertShows("Player mode\n  Download, then play\n");
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getPlayerMode(device.app));

        device.act("back");
        assertEquals(EPISODE, device.activity().getClass().getSimpleName());
        device.act("tap play");
        // Download mode does not stream: it takes the download branch (completed by the downloads)
        String screen = device.screen();
        assertFalse(screen, screen.contains("Streaming"));
        // Either result of the download branch passes: a storage toast, or a cache entry for
        // episode2 whose state is no longer NONE.
        assertTrue(screen, screen.contains("toast: External storage is not available")
                || device.service(AudioCacheService.class).getItemState(Device.HOST + "podcast/episode2.mp3")
                != CacheItem.DownloadState.NONE);
    }
}
