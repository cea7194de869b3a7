package com.telretra.tigrignaaudiobible;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * AssetInfoTask
 *
 * Reads the tags of a bundled asset. Executed with the asset's open AssetFileDescriptor, which it closes.
 * Serves both callback shapes, as CacheTask does (FileInfoTask).
 */
public class AssetInfoTask extends FileInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback trackInfoCallback) {
        super(trackInfoCallback, null);
    }

    public AssetInfoTask(TrackInfoLoader.Callback callback) {
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Override
    void close(AssetFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
