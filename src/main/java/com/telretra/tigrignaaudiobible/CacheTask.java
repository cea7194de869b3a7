package com.telretra.tigrignaaudiobible;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * CacheTask
 *
 * Reads the tags of an audio file. Executed with the file's URI: a URL, or the absolute path of a file on
 * the device. Serves both callback shapes (FileInfoTask).
 */
public class CacheTask extends FileInfoTask<String> {

    public CacheTask(TrackInfoCallback trackInfoCallback) {
        super(trackInfoCallback, null);
    }

    public CacheTask(TrackInfoLoader.Callback callback) {
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("/")) {
            retriever.setDataSource(uri);
        } else {
            retriever.setDataSource(uri, new HashMap<String, String>());
        }
    }
}
