package com.telretra.tigrignaaudiobible;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playlist
 *
 * The tracks of one screen, with the current track, the repeat and shuffle modes and the
 * metadata of the feed it came from. A {@link PlaylistBuilder} makes it from the *_track_* arrays
 * (expanding feeds into their episodes); a {@link PlaylistLoader} saves it as JSON and reads it back.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Who made the list: the app from its resources, or the user. Carried and saved only. */
    public enum PlaylistSource {
        AUTOMATIC,
        MANUAL
    }

    /** Why the player moves on: the user asked for the next track, or the track ended. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** Identifies the list: the class name of the screen that built it. */
    final String id;
    /** The list's name, e.g. "Audio195042/playlist_1"; may be null. */
    final String name;
    /** Simple class name of the owning screen (the last part of id); the episode screen matches on it. */
    final String activityTag;

    // Metadata, filled from the feed's channel when the list is expanded.
    String title;
    String description;
    String author;
    String imageUrl;
    String language;
    /** The feed's itunes:type (e.g. "episodic"). */
    String type;
    /** The feed's channel link. */
    String baseUrl;
    /** Folder of the bundled assets under the assets root; "" = the root. */
    String audioFolder = "";
    /** Class name of the screen to open for this list (the list screen, or the podcast's episode screen). */
    String activityClassName;
    PlaylistSource source = PlaylistSource.AUTOMATIC;

    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    // Track indexes in shuffled play order; made by shuffle() (or on first need).
    private int[] shuffleOrder;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.activityTag = (id != null ? id.substring(id.lastIndexOf('.') + 1) : "");
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * True when the arrays hold a feed, which must be expanded into its tracks before use.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.FEED
                    && i < files.length && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the start of handing a new list to the service. Lists share no state, so there is
     * nothing to prepare; the screens call it before comparing the two lists.
     */
    public static void beginSync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns the item at the index, or null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the index of the current track, -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes the index the current track; an index out of range leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Returns the index of the item (or a copy of it, see {@link AudioItem#isSameItem}), -1 when absent.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first item with the URI, -1 when absent.
     */
    public int indexOf(String uri) {
        if (uri == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the other list is the same playlist (same id and name), whatever tracks each
     * copy holds now. False for null.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /**
     * True only for this very object.
     */
    public boolean isSameObject(Playlist other) {
        return this == other;
    }

    /**
     * True when the other list holds the same tracks in the same order. False for null.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order for SHUFFLE mode, starting with the current track.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track as the modes say. On COMPLETED with ONE_TRACK the current track
     * stays current (it is played again); a MANUAL advance always moves on. After the last track
     * ALL_TRACKS wraps to the first; otherwise the list ends and the current index becomes -1.
     * With no current track it goes to the first. SHUFFLE follows the order made by shuffle().
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        int position = positionOf(currentIndex);
        if (position == -1) {
            position = 0;
        } else if (position + 1 < items.size()) {
            position++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        } else {
            currentIndex = -1;
            return;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the previous track in play order. At the first track ALL_TRACKS wraps to the last;
     * otherwise the first track stays current. With no current track it goes to the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int position = positionOf(currentIndex);
        if (position > 0) {
            position--;
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            position = items.size() - 1;
        } else {
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    // Position of a track index in play order (-1 for none).
    private int positionOf(int index) {
        if (!isValidIndex(index)) return -1;
        if (shuffleMode != ShuffleMode.SHUFFLE) return index;
        int[] order = playOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    // Track index at a position in play order.
    private int indexAt(int position) {
        return shuffleMode != ShuffleMode.SHUFFLE ? position : playOrder()[position];
    }

    // The shuffled order, made when missing.
    private int[] playOrder() {
        if (shuffleOrder == null) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * PlaylistBuilder
     *
     * Collects tracks and settings and builds a Playlist. build() expands each feed track: it
     * fetches the RSS 2.0 feed and adds one track per item with an enclosure. It runs on a worker
     * thread when there are feeds (the playlist managers); it can be cancelled from another thread.
     */
    public static class PlaylistBuilder {

        private static final int CONNECT_TIMEOUT_MS = 15000;
        private static final int READ_TIMEOUT_MS = 30000;

        private final String id;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        String playlistName;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        String activityClassName;
        /** Copied to Playlist.audioFolder. */
        String assetFolder = "";

        // Metadata; build() replaces each with the feed's value when the feed has one.
        String title;
        String description;
        String author;
        String imageUrl;
        String language;
        String type;
        String baseUrl;

        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * A builder for the screen given as context; the list's id is its class name.
         */
        public PlaylistBuilder(Context context) {
            this.id = context.getClass().getName();
        }

        /**
         * A builder for a list already known by id and name (used to expand it again).
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.playlistName = name;
        }

        /**
         * Adds the tracks named by four parallel string-array resources.
         */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
                                         int descriptionsRes, int typesRes) {
            return addTracks(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /**
         * Adds one track per file; titles, descriptions and type codes are read at the same index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i],
                        i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        AudioItem.TrackType.fromCode(i < types.length ? types[i] : null)));
            }
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True until build() starts. */
        public boolean isPending() {
            return pending;
        }

        /** True while build() runs. */
        public boolean isRunning() {
            return running;
        }

        /**
         * Builds the playlist, expanding feeds. Returns null when a feed cannot be fetched or read,
         * or when the build was cancelled.
         */
        public Playlist build() {
            pending = false;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                boolean channelRead = false;
                for (AudioItem track : tracks) {
                    if (cancelled) return null;
                    if (track.trackType == AudioItem.TrackType.FEED) {
                        // Only the first feed fills the list's metadata.
                        if (!readFeed(track.uri, items, !channelRead)) return null;
                        channelRead = true;
                    } else {
                        items.add(track);
                    }
                }
                if (cancelled) return null;

                Playlist playlist = new Playlist(id, playlistName, items);
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.language = language;
                playlist.type = type;
                playlist.baseUrl = baseUrl;
                playlist.audioFolder = assetFolder;
                playlist.activityClassName = activityClassName;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                return playlist;
            } finally {
                running = false;
            }
        }

        // Fetches the feed and adds its items; false when it cannot be fetched or read.
        private boolean readFeed(String feedUrl, List<AudioItem> items, boolean readChannel) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // Xml.newPullParser() processes namespaces; parseFeed matches "itunes:" names.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);
                    return parseFeed(parser, items, readChannel);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /*
         * Reads an RSS 2.0 document: <rss><channel> (depth 2) with its metadata (depth 3) and
         * its <item>s (depth 3, their fields at depth 4). Namespaces are not processed, so
         * iTunes tags keep their "itunes:" prefix.
         */
        private boolean parseFeed(XmlPullParser parser, List<AudioItem> items, boolean readChannel)
                throws XmlPullParserException, IOException {
            boolean sawChannel = false;
            boolean inImage = false;
            AudioItem item = null;
            String itemAuthor = null;
            String channelDescription = null;
            String channelSummary = null;

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (cancelled) return false;
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    int depth = parser.getDepth();
                    if (depth == 2 && "channel".equals(tag)) {
                        sawChannel = true;
                    } else if (!sawChannel) {
                        // Not inside the channel yet.
                    } else if (depth == 3 && "item".equals(tag)) {
                        item = new AudioItem();
                        itemAuthor = null;
                    } else if (item != null && depth == 4) {
                        if ("title".equals(tag)) {
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText().trim();
                        } else if ("itunes:summary".equals(tag)) {
                            if (item.description == null) {
                                item.description = parser.nextText().trim();
                            }
                        } else if ("pubDate".equals(tag)) {
                            item.date = parser.nextText().trim();
                        } else if ("itunes:duration".equals(tag)) {
                            item.duration = parseDuration(parser.nextText());
                        } else if ("itunes:author".equals(tag)) {
                            item.artist = parser.nextText().trim();
                        } else if ("author".equals(tag)) {
                            itemAuthor = parser.nextText().trim();
                        } else if ("enclosure".equals(tag)) {
                            if (item.uri == null) {
                                item.uri = parser.getAttributeValue(null, "url");
                            }
                        }
                    } else if (depth == 3 && "image".equals(tag)) {
                        inImage = true;
                    } else if (inImage && depth == 4 && "url".equals(tag)) {
                        if (readChannel && imageUrl == null) {
                            imageUrl = parser.nextText().trim();
                        }
                    } else if (readChannel && depth == 3) {
                        if ("title".equals(tag)) {
                            title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            channelDescription = parser.nextText().trim();
                        } else if ("itunes:summary".equals(tag)) {
                            channelSummary = parser.nextText().trim();
                        } else if ("link".equals(tag)) {
                            baseUrl = parser.nextText().trim();
                        } else if ("language".equals(tag)) {
                            language = parser.nextText().trim();
                        } else if ("itunes:author".equals(tag)) {
                            author = parser.nextText().trim();
                        } else if ("itunes:type".equals(tag)) {
                            type = parser.nextText().trim();
                        } else if ("itunes:image".equals(tag)) {
                            String href = parser.getAttributeValue(null, "href");
                            if (href != null) {
                                imageUrl = href;
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    if (item != null && "item".equals(tag)) {
                        // Only items with an enclosure are tracks.
                        if (item.hasUri()) {
                            if (item.artist == null) {
                                item.artist = itemAuthor;
                            }
                            items.add(item);
                        }
                        item = null;
                    } else if (inImage && "image".equals(tag)) {
                        inImage = false;
                    }
                }
                event = parser.next();
            }
            if (readChannel) {
                if (channelDescription != null) {
                    description = channelDescription;
                } else if (channelSummary != null) {
                    description = channelSummary;
                }
            }
            return sawChannel;
        }

        // itunes:duration is seconds ("3723") or clock time ("1:02:03", "62:03"); 0 when unreadable.
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * PlaylistLoader
     *
     * Saves a playlist as JSON in the app's files (openFileOutput) and reads it back. The
     * managers keep it in a field, so another thread may set state to CANCELLED at any time.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        volatile LoaderState state = LoaderState.IDLE;
        /** Modification time of the loaded file (ms since the epoch). */
        long lastModified;

        private Playlist playlist;

        /** A loader for load(). */
        public PlaylistLoader() {
        }

        /** A loader for save(). */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        // Sets the state unless the loader was cancelled meanwhile.
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the playlist saved under the file name. Throws FileNotFoundException when there is
         * none and IOException when it cannot be read; a file that is not a playlist leaves the
         * loader failed (isFailed) without throwing.
         */
        public void load(Context context, String file) throws IOException {
            setState(LoaderState.LOADING);
            String text;
            try {
                File path = context.getFileStreamPath(file);
                FileInputStream in = context.openFileInput(file);
                lastModified = path.lastModified();
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            if (isCancelled()) return;
            try {
                playlist = fromJson(new JSONObject(text));
                setState(LoaderState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                // Not a saved playlist (bad JSON or an unknown enum name).
                e.printStackTrace();
                setState(LoaderState.FAILED);
            }
        }

        /**
         * Returns the loaded playlist (or the one given for saving).
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist as JSON under the file name, replacing any earlier file.
         */
        public void save(Context context, String file) throws IOException {
            setState(LoaderState.SAVING);
            try {
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            setState(LoaderState.SAVED);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // put() drops a key whose value is null; fromJson reads a missing key as null.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("language", playlist.language);
            json.put("type", playlist.type);
            json.put("baseUrl", playlist.baseUrl);
            json.put("audioFolder", playlist.audioFolder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("date", item.date);
                track.put("uri", item.uri);
                track.put("duration", item.duration);
                track.put("trackType", item.trackType.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"),
                        AudioItem.TrackType.valueOf(track.getString("trackType")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                item.date = string(track, "date");
                item.duration = track.optInt("duration", 0);
                items.add(item);
            }
            Playlist playlist = new Playlist(string(json, "id"), string(json, "name"), items);
            playlist.title = string(json, "title");
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.language = string(json, "language");
            playlist.type = string(json, "type");
            playlist.baseUrl = string(json, "baseUrl");
            playlist.audioFolder = json.optString("audioFolder", "");
            playlist.activityClassName = string(json, "activityClassName");
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
