package com.telretra.tigrignaaudiobible;

/**
 * Holder of the playback marker interfaces the list screens implement. They declare no method:
 * nothing calls one.
 */
public final class PlaybackEventListener {

    private PlaybackEventListener() {
    }

    public interface PlaybackStartListener {
    }

    public interface PlaybackStopListener {
    }
}
