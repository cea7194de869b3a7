/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the three extras,
 * setSound does the work, and its boolean picks which of the two local broadcasts goes out.
 * setSound checks the item and storage first, then opens the audio with openAudio, writes it with
 * copy, registers the copy with addToMediaStore, and only then points the default sound at the
 * returned content URI. Each step relies on the file or row the step before it made. A failing
 * step returns false at once and no later step runs; an IOException while copying also deletes the
 * partly written target.
 */
package com.telretra.tigrignaaudiobible;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SetRingtoneService
 *
 * Sets AUDIO_ITEM as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type). The item's audio (a bundled asset under AUDIO_FOLDER, a file on the device, or the
 * downloaded copy of a remote file in the audio cache) is copied to the shared Ringtones,
 * Notifications or Alarms folder, registered with the MediaStore and made the default sound of
 * that type. Broadcasts RINGTONE_SET, or ERROR when it cannot (a live stream, a remote file
 * without a downloaded copy, no external storage, or no permission to change the setting).
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    /**
     * Intent extra keys; when the type extra is absent, onHandleIntent falls back to
     * TYPE_RINGTONE.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.telretra.tigrignaaudiobible.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.telretra.tigrignaaudiobible.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.telretra.tigrignaaudiobible.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Both actions are sent with CATEGORY_DEFAULT, so a receiver's IntentFilter must add that
     * category to match.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.telretra.tigrignaaudiobible.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.telretra.tigrignaaudiobible.SetRingtoneService.ERROR";

    // The cache file every screen makes current (AudioCacheService.setCurrentFile)
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A type that is neither notification nor alarm is also treated as a ringtone by
        // getDirectoryType.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Exactly one broadcast is sent for each intent, whatever the outcome.
        Intent result = new Intent(setSound(item, folder, type) ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) {
        // hasUri is checked here, before item.uri is used by getFileName and openAudio below.
        if (item == null || !item.hasUri() || item.trackType.isLiveStream()) {
            Log.w(TAG, "No item, or a live stream");
            return false;
        }
        if (!FileUtils.isExternalStorageAvailable()) {
            Log.w(TAG, "External storage is not available");
            return false;
        }

        // The folder follows the type; for example, TYPE_ALARM copies into the public Alarms
        // folder.
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // The result of mkdirs is not checked; if the folder is missing, the FileOutputStream in
        // copy throws an IOException and that path returns false.
        directory.mkdirs();
        // An existing file with the same name in that folder is overwritten by copy.
        File target = new File(directory, getFileName(item.uri));

        InputStream in = null;
        try {
            in = openAudio(item, folder);
            // Null means a remote item with no downloaded copy; nothing has been written yet, so
            // there is nothing to delete.
            if (in == null) {
                Log.w(TAG, "No local or downloaded copy of " + item.uri);
                return false;
            }
            copy(in, target);
        } catch (IOException e) {
            Log.w(TAG, "Unable to copy " + item.uri, e);
            // Removes the partly written copy so that a broken file is not left in the shared
            // folder.
            target.delete();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }

        // Registration comes after copy has closed the output, so the SIZE column reads the final
        // length.
        Uri soundUri = addToMediaStore(item, target, type);
        if (soundUri == null) {
            Log.w(TAG, "Unable to add " + target + " to the media store");
            return false;
        }
        try {
            // The default is set to the MediaStore content URI, not to the file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (SecurityException e) {
            // The WRITE_SETTINGS permission is not granted
            Log.w(TAG, "Unable to change the sound setting", e);
            return false;
        }
        return true;
    }

    // The item's audio: the asset, the file on the device, or the downloaded copy; null if none.
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is put in front of the asset name; for example, folder "audio"
            // and uri "intro.mp3" open "audio/intro.mp3".
            String assetPath = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(assetPath);
        }
        if (item.isLocalFile()) {
            Uri uri = Uri.parse(item.uri);
            // A file: URI is reduced to its path; any other string is opened as a plain path as it
            // stands.
            return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
        }
        // Remote items come from the downloaded copy listed in the current cache map; the result
        // is null if the map is null, has no entry, or the file is gone.
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        if (cache != null && cache.hasFile(item.uri)) {
            File cached = new File(cache.getFilePath(item.uri));
            if (cached.exists()) return new FileInputStream(cached);
        }
        return null;
    }

    // Adds the copied file to the MediaStore (replacing an older row for the same path).
    private Uri addToMediaStore(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // The title falls back to the file name when the item's title is null or empty.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null) values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        if (item.album != null) values.put(MediaStore.Audio.AudioColumns.ALBUM, item.album);
        // Only the flag that matches the type is true, so the row is marked as that one kind of
        // sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Deleting any row with this path first stops a repeated request from leaving two rows for
        // one file.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // insert may return null, which setSound treats as a failure.
        return resolver.insert(contentUri, values);
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    // The last path segment of the URI, without query or fragment.
    private static String getFileName(String uri) {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0) name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        // A URI that ends in '/' leaves an empty name, so the hex hash of the whole URI plus
        // ".mp3" is used; the same URI always gives the same name.
        if (name.length() == 0) name = Integer.toHexString(uri.hashCode()) + ".mp3";
        return name;
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The extension is lowercased before the lookup, so "A.MP3" matches "mp3"; no dot, or an
        // unknown extension, gives audio/mpeg.
        String mimeType = dot >= 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase())
                : null;
        return mimeType != null ? mimeType : "audio/mpeg";
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Only the count read in each pass is written, so a short last chunk of the 8 KB
            // buffer is not padded.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even when a read or write throws; the input is closed by
            // setSound.
            out.close();
        }
    }
}
