package com.telretra.tigrignaaudiobible;

/**
 * MediaInfo
 *
 * A live stream's status as its Shoutcast v1 status page (7.html) reports it, in the page's own terms.
 * The stream lookup hands it to StreamInfoTask.Callback.onInfo; empty() stands for "no metadata".
 */
public class MediaInfo {

    // The one "no metadata" instance; callers compare against it by identity.
    private static final MediaInfo EMPTY = new MediaInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    // Nonzero while the stream is online
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    // In kbps
    public final int bitrate;
    private final String songTitle;

    MediaInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no metadata" instance. */
    public static MediaInfo empty() {
        return EMPTY;
    }

    /** The song playing on the stream; never null, empty when the stream names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
