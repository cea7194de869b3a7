/*
 * Checks the launch screen and drawer navigation through Device's screen text and the simple class
 * name of the top activity. Each test builds its own Device, so the activity stack and the reset
 * statics start empty.
 */
package com.telretra.tigrignaaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telretra.tigrignaaudiobible.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start shows Audio195042's list, and the drawer opens each screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsAudioScreenWithItsTracks() {
        Device device = new Device();
        device.launch();
        String screen = device.screen();
        // screen() always opens with the activity line and then the toolbar title.
        assertTrue(screen, screen.startsWith("activity: Audio195042\ntitle: Audio\n"));
        assertTrue(screen, screen.contains("row_title: Morning Reading"));
        assertTrue(screen, screen.contains("row_title: Evening Reading"));
        assertTrue(screen, screen.contains("row_title: Live Radio"));
        // "[play]" is how Device renders a view that has an app id but no text.
        assertTrue(screen, screen.contains("[play]"));
    }

    @Test
    public void drawerOpensEachScreenAndEpisodeGoesUp() {
        Device device = new Device();
        device.launch();
        device.act("drawer More Audio");
        assertEquals("Audio45139", device.activity().getClass().getSimpleName());
        device.act("drawer Podcast");
        assertEquals("Podcast_1578385080_d66d5105f3", device.activity().getClass().getSimpleName());
        // The podcast list loads from the local host, so rows appear only after waiting.
        assertTrue(device.waitForText("row_title: Episode One", 10000));
        device.act("row 0");
        assertEquals("Podcast_1578385080_d66d5105f3_Episode", device.activity().getClass().getSimpleName());
        // Up returns to the list whether the app finishes the episode or starts the list again,
        // since Device handles both finishing and CLEAR_TOP.
        device.act("up");
        assertEquals("Podcast_1578385080_d66d5105f3", device.activity().getClass().getSimpleName());
        device.act("drawer Audio");
        assertEquals("Audio195042", device.activity().getClass().getSimpleName());
    }
}
