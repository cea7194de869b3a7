package com.telretra.tigrignaaudiobible;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * AudioItem
 *
 * One track of a {@link Playlist}: a bundled asset, a file at a URL, a live stream, or (before
 * the playlist is expanded) a feed. Parcelable, so it travels in bundles and intent extras.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, parsed from the codes of the *_track_types arrays.
     */
    public enum TrackType {
        /** A file bundled under the playlist's asset folder. */
        ASSET("asset"),
        /** A file at a URL (or a path on the device). */
        FILE("file"),
        /** A live stream. */
        STREAM("stream"),
        /** An RSS 2.0 feed whose items' enclosures become tracks. */
        FEED("feed");

        /** The code used in the resource arrays. */
        private final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Returns the type with the given code; an unknown or missing code is a plain file.
         */
        public static TrackType fromCode(String code) {
            if (code != null) {
                String value = code.trim();
                for (TrackType type : values()) {
                    if (type.code.equalsIgnoreCase(value)) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    // The "no current item" value.
    private static final AudioItem EMPTY = new AudioItem();

    String title;
    String description;
    String artist;
    String album;
    String year;
    /** Publication date as written in the feed (RFC 822); see {@link DateParser}. */
    String date;
    String uri;
    /** Duration in seconds, 0 when unknown. */
    int duration;
    TrackType trackType = TrackType.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        date = in.readString();
        uri = in.readString();
        duration = in.readInt();
        trackType = TrackType.valueOf(in.readString());
    }

    /**
     * The item that stands for "no current item".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    /**
     * True when there is nothing to play: no URI, or a feed that was not expanded.
     */
    public boolean isUnavailable() {
        return !hasUri() || trackType == TrackType.FEED;
    }

    /**
     * True for a network URI (http or https).
     */
    public boolean isRemote() {
        if (uri == null) return false;
        String value = uri.toLowerCase();
        return value.startsWith("http://") || value.startsWith("https://");
    }

    /**
     * True for a remote file: a network URI that is not a live stream (it can be downloaded).
     */
    public boolean isRemoteFile() {
        return isRemote() && !trackType.isLiveStream();
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * True for an item on the device (an asset or a file path), played without caching.
     */
    public boolean isLocalFile() {
        return hasUri() && !isRemote();
    }

    /**
     * True when the other item is this one or a copy of it (same URI, title and type), for
     * example an item that came back through a parcel or a saved playlist.
     */
    public boolean isSameItem(AudioItem other) {
        if (other == this) return true;
        return other != null
                && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title)
                && trackType == other.trackType;
    }

    /**
     * Null-safe {@link #isSameItem}: two nulls are the same.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(date);
        dest.writeString(uri);
        dest.writeInt(duration);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
