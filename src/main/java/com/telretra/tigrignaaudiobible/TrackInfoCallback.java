package com.telretra.tigrignaaudiobible;

/**
 * Receives the result of a file or asset lookup (CacheTask, AssetInfoTask) on the main thread.
 */
public interface TrackInfoCallback {

    /** The file's tags, or null when the file could not be read. Not called when the task is cancelled. */
    void onTrackInfo(TrackInfo trackInfo);
}
