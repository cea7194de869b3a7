/*
 * Drives the Audio195042 screen through the Device helper under Robolectric and checks the
 * AudioService and Playlist behind it: playing a tapped row, the on-screen controls, the shuffle
 * and repeat modes with their toasts and saved preferences, sharing, a failing data source, and
 * the intent carried by the notification. Most tests begin with playing(), then send text commands
 * through Device.act and read the screen back as text lines such as "track_title: ..." or
 * "[pause]". Two tests work on a Playlist directly to pin down how advance and previous choose the
 * next index, including -1 for the end of the list.
 */
package com.telretra.tigrignaaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import com.telretra.tigrignaaudiobible.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Playback, controls, shuffle and repeat, and share on Audio195042, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Launches the app and taps the given list row. It returns right after the tap, so callers
     * wait for screen text before relying on playback having started.
     */
    private static Device playing(String row) {
        Device device = new Device();
        device.launch();
        device.act("row " + row);
        return device;
    }

    @Test
    public void tappedTrackPlaysAndGoesOnToTheNextAtItsEnd() {
        Device device = playing("0");
        assertTrue(device.waitForText("track_title: Morning Reading", 5000));
        assertTrue(device.waitForText("time_current: 0:02", 5000));
        String screen = device.screen();
        assertTrue(screen, screen.contains("time_total: 0:30") && screen.contains("[pause]"));
        // Seeking to 29.5 s of the 30 s track lets it complete inside the wait, so completion has
        // to move on to index 1.
        device.act("seek 29500");
        assertTrue(device.waitForText("track_title: Evening Reading", 5000));
        assertEquals(1, device.service(AudioService.class).currentTrackIndex);
    }

    @Test
    public void pauseBlinksTheTimeAndSeekPlayNextPreviousStopControlThePlayer() {
        Device device = playing("0");
        AudioService service = device.service(AudioService.class);
        // Right after the pause, time_current is hidden, and 500 ms later it shows again, which is
        // the blinking pause display.
        device.act("tap pause");
        assertTrue(service.isPaused());
        assertFalse(device.screen().contains("time_current"));
        device.waitMs(500);
        assertTrue(device.screen().contains("time_current"));
        // The seek is made while paused, so resuming must start from at least 15000 ms, shown as
        // 0:15.
        device.act("seek 15000");
        device.act("tap play");
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 15000);
        assertTrue(device.screen().contains("time_current: 0:15"));
        device.act("tap next");
        assertTrue(device.waitForText("track_title: Evening Reading", 5000));
        device.act("tap prev");
        assertTrue(device.waitForText("track_title: Morning Reading", 5000));
        // Stop comes from the options menu, and the button then offers play again.
        device.act("option stop");
        assertTrue(service.isStopped());
        assertTrue(device.screen().contains("[play]"));
    }

    @Test
    public void buttonsAndSubmenusSetTheModesWithToastIndicatorAndPreferences() {
        Device device = playing("0");
        AudioService service = device.service(AudioService.class);
        // The modes are stored as enum names in the preferences file named after AudioActivity,
        // under PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs = device.app.getSharedPreferences("com.telretra.tigrignaaudiobible.AudioActivity",
                Context.MODE_PRIVATE);
        // Indicator taps change the mode step by step, while the submenu options set a mode
        // directly; each change shows its own toast.
        device.act("tap indicator_shuffle");
        assertTrue(device.screen().contains("toast: Shuffle is on"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        device.act("option shuffle_mode_off");
        assertTrue(device.screen().contains("toast: Shuffle is off"));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // From the state this test starts in, one tap on the repeat indicator gives one-track
        // repeat.
        device.act("tap indicator_repeat");
        assertTrue(device.screen().contains("toast: Repeating current track"));
        device.act("option repeat_mode_all");
        assertTrue(device.screen().contains("toast: Repeating all tracks"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // The repeat submenu marks the mode just chosen as checked.
        assertTrue(device.menuText(), device.menuText().contains("All (checked)"));
    }

    @Test
    public void shareSendsWhatIsPlayingAndTheContextMenuSharesOneItem() {
        Device device = playing("1");
        // Waiting for the pause button makes sure row 1 is the playing track before share reads
        // it.
        assertTrue(device.waitForText("[pause]", 5000));
        device.act("option share");
        assertTrue(device.screen().contains(
                "sent: android.intent.action.SEND text=Listening to Evening Reading " + Device.HOST + "audio/track2.mp3"));
        // The context menu of row 0 shares that item's own entry, sent without the host part, even
        // though row 1 is the one playing.
        device.act("longrow 0");
        device.act("context Share");
        assertTrue(device.screen().contains("sent: android.intent.action.SEND text=Listening to Morning Reading track1.mp3"));
    }

    @Test
    public void failedDataSourceStopsAndShowsTheError() {
        // Makes preparing track2 throw an IOException, so tapping row 1 fails; the title then
        // carries an "Error: " prefix and the service ends stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Device.HOST + "audio/track2.mp3"), new IOException());
        Device device = playing("1");
        assertTrue(device.screen(), device.screen().contains("track_title: Error: Evening Reading"));
        assertTrue(device.service(AudioService.class).isStopped());
    }

    @Test
    public void notificationBringsBackTheScreenThatOwnsThePlaylist() throws Exception {
        Device device = playing("0");
        // Leaves the playing screen, so the check below shows that the notification returns to
        // Audio195042, the screen that owns the list, and not to the screen now in front.
        device.act("drawer More Audio");
        Notification notification = shadowOf(device.service(AudioService.class)).getLastForegroundNotification();
        // The content intent carries fromNotification=true; sending it brings Audio195042 back in
        // front, still showing the same track.
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("fromNotification", false));
        notification.contentIntent.send();
        device.settle();
        assertEquals("Audio195042", device.activity().getClass().getSimpleName());
        assertTrue(device.screen().contains("track_title: Morning Reading"));
    }

    /**
     * Builds a Playlist of size ASSET items, t0.mp3/T0 upward, so index rules can be tested
     * without a device or service.
     */
    private static Playlist list(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("t" + i + ".mp3", "T" + i, null, AudioItem.TrackType.ASSET));
        }
        return new Playlist("id", "name", items);
    }

    @Test
    public void repeatModesDecideTheNextTrackAndTheEndOfTheList() {
        Playlist list = list(3);
        list.setCurrentIndex(1);
        // In the list's starting mode, completing index 1 goes to 2, and completing the last of
        // the three gives -1, the end marker.
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, list.getCurrentIndex());

        // One-track repeat replays index 2 on completion, but a MANUAL advance still leaves the
        // list with -1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(2);
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, list.getCurrentIndex());

        // All-tracks repeat wraps 2 to 0 on completion, and previous wraps 0 back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        // With repeat OFF, previous at index 0 stays at 0.
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        list.previous();
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void pickedTrackStartsTheShuffledOrderAndEachOtherTrackFollowsOnce() {
        Device device = new Device();
        device.launch();
        device.act("tap indicator_shuffle");
        AudioService service = device.service(AudioService.class);
        // The order made when shuffle was switched on; its last track is picked.
        Playlist list = service.getPlaylist();
        int last;
        do {
            // The index seen just before -1 is the last track of the order, so picking it would
            // end the order at once unless picking starts the shuffle from that track.
            last = list.getCurrentIndex();
            list.advance(Playlist.AdvanceReason.COMPLETED);
        } while (list.getCurrentIndex() != -1);
        device.act("row " + last);
        Set<Integer> played = new HashSet<>();
        played.add(last);
        for (int i = 0; i < 2; i++) {
            device.act("tap next");
            // Next can leave the service still preparing, so either playing or Preparing passes.
            assertTrue(service.isPlaying() || service.getPlaybackState() == AudioService.PlaybackState.Preparing);
            // HashSet.add returns false for a track already seen, so any repeat fails here.
            assertTrue(played.add(service.currentTrackIndex));
        }
        // After the picked track and the two others, a third next ends the order and stops the
        // service.
        device.act("tap next");
        assertTrue(service.isStopped());
    }
}
