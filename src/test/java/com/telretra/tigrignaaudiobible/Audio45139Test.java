/*
 * Both tests start from opened(), which launches a new Device, chooses the drawer entry and waits
 * until the Part Two row appears, so the list is already expanded from the feed before any check
 * runs.
 */
package com.telretra.tigrignaaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telretra.tigrignaaudiobible.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Audio45139 screen, opened from the drawer, with its list expanded from the feed. */
@RunWith(RobolectricTestRunner.class)
public class Audio45139Test {

    private static Device opened() {
        Device device = new Device();
        device.launch();
        device.act("drawer More Audio");
        // Waiting for a feed row, not just the screen title, ensures the expansion has finished;
        // the wait lasts up to 10 seconds.
        assertTrue(device.waitForText("row_title: Part Two", 10000));
        return device;
    }

    @Test
    public void drawerOpensItWithItsExpandedList() {
        String screen = opened().screen();
        assertTrue(screen, screen.startsWith("activity: Audio45139\ntitle: More Audio\n"));
        assertTrue(screen, screen.contains("row_title: Introduction\n  row_subtitle: An introduction bundled with the app.\n"
                + "  row_title: Part One\n"));
    }

    @Test
    public void tappedTrackPlays() {
        Device device = opened();
        // Row 2 is Part Two, because row 0 is the bundled Introduction and row 1 is Part One, as
        // the first test shows.
        device.act("row 2");
        assertTrue(device.waitForText("track_title: Part Two", 5000));
        // A current time of 0:01 shows that playback is advancing, not merely that the track was
        // selected.
        assertTrue(device.waitForText("time_current: 0:01", 5000));
        AudioService service = device.service(AudioService.class);
        // The playlist id the service holds is the screen's class name.
        assertEquals(Audio45139.class.getName(), service.getPlaylist().id);
        assertEquals(Device.HOST + "audio45139/part2.mp3", service.getCurrentItem().uri);
    }
}
