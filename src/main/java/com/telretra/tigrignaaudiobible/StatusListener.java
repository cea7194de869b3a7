package com.telretra.tigrignaaudiobible;

/**
 * Told when the state of a cache entry changes. fileName is the entry's key (the audio URI).
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.DownloadState state);
}
