/*
 * Tests start SetRingtoneService with the extras the list screen would send and read its outcome
 * from local broadcasts. listen registers a receiver that records the last dotted segment of each
 * action. setTrackAsSound queues the start intent, and waitForResult lets Device deliver it and
 * waits for the reply. listen must run before the start, or the broadcast arrives with no
 * receiver; each Device resets LocalBroadcastManager, so receivers from earlier tests collect
 * nothing.
 */
package com.telretra.tigrignaaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.telretra.tigrignaaudiobible.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService, started with the intent Audio195042.setTrackAsSound builds. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    @Test
    public void bundledAssetBecomesTheRingtone() throws IOException {
        Device device = new Device();
        device.launch();
        List<String> results = listen(device);
        // Row 0 is the bundled asset track1.mp3.
        setTrackAsSound(device, 0, RingtoneManager.TYPE_RINGTONE);
        assertTrue(waitForResult(device, results));
        assertEquals("RINGTONE_SET", results.get(0));

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.mp3");
        // The file copied into the public Ringtones folder must match the asset byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/track1.mp3").toPath()), Files.readAllBytes(copy.toPath()));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE);
        // The "media" authority is the provider Device registers, and getType returns the
        // mime_type of the row the service inserted.
        assertEquals("media", sound.getAuthority());
        assertEquals("audio/mpeg", device.app.getContentResolver().getType(sound));
    }

    /** The live stream, and the remote file that has no downloaded copy. */
    @Test
    public void itemsWithNoAudioToCopyEndInError() {
        Device device = new Device();
        device.launch();
        List<String> results = listen(device);
        // Position 2 is the live stream and position 1 the remote file with no download; results
        // is cleared so each run reads only its own broadcast.
        for (int position : new int[]{2, 1}) {
            results.clear();
            setTrackAsSound(device, position, RingtoneManager.TYPE_NOTIFICATION);
            assertTrue(waitForResult(device, results));
            assertEquals("ERROR", results.get(0));
        }
        // Neither failed run may leave a notification sound set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    // As Audio195042.setTrackAsSound builds it, for the row at position of the list the screen gave AudioService.
    private static void setTrackAsSound(Device device, int position, int sound) {
        Playlist playlist = device.service(AudioService.class).getPlaylist();
        Intent intent = new Intent(device.activity(), SetRingtoneService.class);
        intent.putExtra("com.telretra.tigrignaaudiobible.SetRingtoneService.AUDIO_ITEM", playlist.getItem(position));
        intent.putExtra("com.telretra.tigrignaaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.telretra.tigrignaaudiobible.SetRingtoneService.RINGTONE_TYPE", sound);
        // The start is only queued here; Device delivers it to onStartCommand during the settle
        // that waitForResult runs.
        device.activity().startService(intent);
    }

    private static List<String> listen(Device device) {
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.telretra.tigrignaaudiobible.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.telretra.tigrignaaudiobible.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example "com.telretra.tigrignaaudiobible.SetRingtoneService.RINGTONE_SET" is
                // recorded as "RINGTONE_SET".
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        return results;
    }

    private static boolean waitForResult(Device device, List<String> results) {
        // The wait's own result is ignored; checking for exactly one entry fails on both no reply
        // and a duplicate broadcast.
        device.waitUntil(() -> !results.isEmpty(), 10000);
        return results.size() == 1;
    }
}
