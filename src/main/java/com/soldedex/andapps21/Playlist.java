package com.soldedex.andapps21;

import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A podcast's list of tracks with a cursor on the current one. Built by PlaylistBuilder from the podcast's resource
 * arrays (expanding its feed), stored and read back by PlaylistLoader.
 *
 * The track-type array names each entry's kind: "remote" (a file on a server), "asset" (a file bundled in the app,
 * inside the playlist's folder), "live" (a live stream) or "feed" (an RSS 2.0 feed whose items become the episodes).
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

    public enum PlaylistType {
        MANUAL
    }

    /** Who moves the cursor: the user (next button) or the player when a track completes. */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    static final String TRACK_TYPE_FEED = "feed";
    static final String TRACK_TYPE_REMOTE = "remote";
    static final String TRACK_TYPE_ASSET = "asset";
    static final String TRACK_TYPE_LIVE = "live";

    public String id;
    public String title;
    /** The asset folder: an asset item is opened as folder + "/" + uri. */
    public String folder;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String category;
    public String language;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The audio service's player state while it holds this playlist, so the screens can show it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The class name of the episode screen that shows this playlist's items. */
    public String ownerClassName;
    /** A part of the owner screens' class names (the podcast's name), so any screen of the podcast knows the list. */
    public String classNameFragment;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    private final Random random = new Random();

    Playlist() {
    }

    /**
     * Whether the arrays hold an entry to be expanded (a feed). Such a playlist is built by the playlist manager on
     * its worker thread and stored; otherwise it is built at once from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        try {
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            String[] files = resources.getStringArray(filesResId);
            for (int i = 0; i < trackTypes.length && i < files.length; i++) {
                if (TRACK_TYPE_FEED.equals(trackTypes[i]) && files[i].length() > 0) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            return false;
        }
        return false;
    }

    /** Called by the screens before comparing playlists; there is nothing to set up. */
    public static void prepare() {
    }

    /** The very same playlist object. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** The same logical playlist: the same id, whatever its instance or contents. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Moves to the index; false (and no current item) when the index is not in the list. */
    public boolean setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
        return currentIndex != -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The index of this very item, -1 if absent. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with this uri, -1 if absent. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The uri (cache key) of the item at index, or null for an invalid index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves the cursor back one item; from the first item it wraps to the last when all tracks repeat. Returns false
     * when the cursor did not move.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == -1) {
            currentIndex = 0;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves the cursor to the next item: a random other one when shuffling, otherwise the following one, wrapping
     * around when all tracks repeat. When a track completes (AUTOMATIC) while one track repeats, the cursor stays.
     * Returns false at the end of the list, when there is no next item to play.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int next = random.nextInt(currentIndex >= 0 ? items.size() - 1 : items.size());
            currentIndex = (currentIndex >= 0 && next >= currentIndex) ? next + 1 : next;
            return true;
        }
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Fills a playlist from the four resource arrays (files, titles, descriptions, track types). A "feed" entry is
     * fetched over HTTP and each of its items becomes an episode, so it must be added on a worker thread. Building
     * can be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        /** The playlist's id, "Podcast_<id>/podcast_playlist_<n>", which is also its asset folder. */
        public String id;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String category;
        public String language;
        public PlaylistType playlistType = PlaylistType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The class name of the episode screen for the items. */
        public String itemClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private boolean failed;

        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per entry, or the episodes of a feed entry. A feed that cannot be read makes build() return
         * null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String trackTitle = i < titles.length ? titles[i] : null;
                    String trackDescription = i < descriptions.length ? descriptions[i] : null;
                    String trackType = i < trackTypes.length ? trackTypes[i] : TRACK_TYPE_REMOTE;

                    if (TRACK_TYPE_FEED.equals(trackType)) {
                        if (title == null) {
                            title = trackTitle;
                        }
                        if (description == null) {
                            description = trackDescription;
                        }
                        try {
                            addFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            if (!cancelled) {
                                e.printStackTrace();
                                failed = true;
                            }
                        } catch (RuntimeException e) {
                            // cancel() disconnects from another thread, which can break the connection's
                            // own state mid-request; that is the cancellation, not a fault.
                            if (!cancelled) {
                                throw e;
                            }
                        }
                    } else {
                        AudioItem.TrackType type = TRACK_TYPE_ASSET.equals(trackType) ? AudioItem.TrackType.ASSET
                                : TRACK_TYPE_LIVE.equals(trackType) ? AudioItem.TrackType.LIVE
                                : AudioItem.TrackType.REMOTE;
                        items.add(new AudioItem(files[i], trackTitle, trackDescription, type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Fetches an RSS 2.0 feed and adds each of its items (title, description, pubDate, enclosure url). */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            connection = http;
            try {
                if (cancelled) {
                    return;
                }
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + ": HTTP " + http.getResponseCode());
                }
                InputStream in = http.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);

                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        } else if (item != null && "title".equals(tag)) {
                            item.title = parser.nextText().trim();
                        } else if (item != null && "description".equals(tag)) {
                            item.description = parser.nextText().trim();
                        } else if (item != null && "pubDate".equals(tag)) {
                            item.date = parser.nextText().trim();
                        } else if (item != null && "enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection = null;
                http.disconnect();
            }
        }

        /** The playlist built so far, or null when a feed could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.language = language;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = itemClassName;
            playlist.classNameFragment = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : id;
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops adding tracks; a feed download in progress is broken off. Called from another thread. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Created, tracks not added yet. */
        public boolean isPending() {
            return !started && !cancelled;
        }

        /** Adding tracks. */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Writes a playlist to an app-private JSON file and reads it back. The file is one object whose first member is
     * a header holding the save time, so the playlist's age can be checked before the whole file is read:
     * {"header":{"timestamp":ms},"playlist":{...}}.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a read. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The header's save time, ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private String filename;

        /** A loader for reading. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader for writing the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its header into timestamp. A file without a readable header sets the FAILED
         * state. Throws FileNotFoundException when there is no such file.
         */
        public void readHeader(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.READING;
            this.filename = filename;
            JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                reader.beginObject();
                if (!reader.hasNext() || !"header".equals(reader.nextName())) {
                    state = LoaderState.FAILED;
                    return;
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    if ("timestamp".equals(reader.nextName())) {
                        timestamp = reader.nextLong();
                    } else {
                        reader.skipValue();
                    }
                }
            } catch (IllegalStateException | NumberFormatException e) {
                state = LoaderState.FAILED;
            } finally {
                reader.close();
            }
        }

        /** Reads the playlist of the file whose header was read; null when the loader was cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            state = LoaderState.READING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                char[] buffer = new char[8192];
                for (int n; (n = reader.read(buffer)) != -1 && !isCancelled(); ) {
                    text.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            if (isCancelled()) {
                return null;
            }
            try {
                Playlist result = fromJson(new JSONObject(text.toString()).getJSONObject("playlist"));
                state = LoaderState.DONE;
                return result;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /** Writes the playlist given to the constructor, with the current time in the header. */
        public void write(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            String json;
            try {
                JSONObject file = new JSONObject();
                file.put("header", new JSONObject().put("timestamp", System.currentTimeMillis()));
                file.put("playlist", toJson(playlist));
                json = file.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(json);
            } finally {
                writer.close();
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Created, nothing read or written yet. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** Reading or writing. */
        public boolean isRunning() {
            return state == LoaderState.READING || state == LoaderState.WRITING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("classNameFragment", playlist.classNameFragment);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("date", item.date);
                entry.put("duration", item.duration);
                entry.put("trackType", item.trackType.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.link = json.optString("link", null);
            playlist.category = json.optString("category", null);
            playlist.language = json.optString("language", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.classNameFragment = json.optString("classNameFragment", null);
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("trackType")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                item.date = entry.optString("date", null);
                item.duration = entry.optInt("duration");
                playlist.items.add(item);
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
