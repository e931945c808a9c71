/*
 * Holds a section's ordered tracks and a play position that moves through them by the repeat mode,
 * with booleans reporting whether it moved. PlaylistExpander turns a section's resource arrays
 * into tracks, expanding M3U entries from assets or HTTP, and build() snapshots them into a
 * Playlist. PlaylistLoader writes a Playlist as JSON into the app's private files and reads it
 * back. load must succeed before createPlaylist is called.
 */
package com.elravia.super_music_2pac;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one section, in play order, with the section's id, asset folder, shuffle and
 * repeat modes, the current track and the player's state. The activity and AudioService share
 * one instance, so the service's index and state changes show in the list.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a next button; COMPLETED is a track that played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    /** The owning section's class name: the same id means the same section. */
    public String id;
    public String title;
    /** The asset folder: asset tracks open as folder + "/" + uri. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Stored here for the service; nothing in this class changes it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** When the tracks were built (expanded); saved in the file, it gives the playlist's age. */
    public long timestamp;

    /**
     * Built only by the two nested classes, and reordered only by shuffle.
     */
    private final List<AudioItem> items;
    /**
     * Always -1 or a valid index: setCurrentIndex, previous, next and shuffle only ever store one
     * of these.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when an entry of the arrays expands into the tracks it lists (type word "playlist"). */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // The first PLAYLIST type ends the scan; the file array is never read.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called right before isEqualTo; the comparison needs no preparation. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for a bad index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The location of the track at index, null for a bad index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** -1 clears the current track; any other bad index leaves it unchanged. */
    public void setCurrentIndex(int index) {
        // Example with three tracks: 2 is stored, -1 clears the current track, and 3 or -5 are
        // ignored.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The same section's playlist, possibly another instance of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two instances built from the same section match. A null id never
        // matches, not even its own instance.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // A size difference settles the answer at once; otherwise the tracks are compared pairwise
        // with AudioItem.areSame.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Every track of other is in this list, in any order (Audio572667's reshuffle test). */
    public boolean containsAll(Playlist other) {
        for (AudioItem item : other.items) {
            // Matched by uri, so duplicate locations in other all match one entry here, and a
            // track with a null uri makes the result false. An empty other gives true.
            if (indexOfUri(item.uri) == -1) {
                return false;
            }
        }
        return true;
    }

    /** By identity; -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses == rather than equals, so a separate copy with the same fields is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The first track at this location; -1 when absent. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so looking one up gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track; ALL_TRACKS wraps from the first to the last. Returns false when
     * it stays put.
     */
    public boolean previous() {
        // From -1 (no current track) this moves only under ALL_TRACKS, to the last index.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next track in the current order. A completed track repeats under ONE_TRACK;
     * ALL_TRACKS wraps from the last to the first; under OFF the last track stays current and this
     * returns false.
     */
    public boolean next(AdvanceReason reason) {
        // Only an automatic advance repeats under ONE_TRACK: the index stays put, and true tells
        // the caller to play the track again. A MANUAL next under ONE_TRACK behaves as under OFF.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this moves to 0 when there are tracks. Example with three tracks at index 2:
        // ALL_TRACKS gives 0 and true, while OFF keeps 2 and returns false.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Reorders the tracks at random; the current track moves to the front and stays current. */
    public void shuffle() {
        // Read before shuffling, because afterwards currentIndex would point at another track.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // Example: [A,B,C] with B current may shuffle to [C,A,B], and moving B gives [B,C,A]
            // with index 0. With no current track the index stays -1.
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /**
     * Builds a playlist from the four parallel arrays of a section. The activities fill it with
     * addTracks(Context, ...) and build a fixed list, or build a definition with no tracks for the
     * manager; the managers rebuild the tracks on their worker thread, where an entry of type
     * "playlist" is replaced by the tracks of the M3U list it names (an asset in the folder, or a
     * URL). cancel() may be called from the main thread while addTracks runs.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until addTracks starts, RUNNING during it, and DONE afterwards, whether it
         * finished, failed or was cancelled.
         */
        private enum State { PENDING, RUNNING, DONE }

        /** The asset folder, "AudioNNN/playlist_..." */
        public String key;
        /** The owning section's class name: the playlist's id. */
        public String ownerClassName;
        public String title;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Opens the asset M3U lists. */
        public Context context;

        /**
         * Collects tracks across addTracks calls; build copies the list, so later additions do not
         * reach a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        /**
         * These flags are volatile because cancel() on the main thread and addTracks on a worker
         * use them at the same time.
         */
        private volatile boolean cancelled;
        /**
         * Set when an M3U list cannot be read. It stops addTracks and makes build return null.
         */
        private volatile boolean failed;
        /**
         * Holds the open M3U download, if any, so cancel() can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        /**
         * context stays null here, so asset M3U entries need the context field set before
         * addTracks runs.
         */
        public PlaylistExpander(String id, String title) {
            this.ownerClassName = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops addTracks between entries, and breaks off a download under way. */
        public void cancel() {
            cancelled = true;
            // Read once into a local because addM3u may clear the field at any moment.
            // Disconnecting makes a blocked connect or read fail, which addM3u treats as a cancel.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        /** Reads the four arrays of the section. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            this.context = context;
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** One track per index; an entry of type "playlist" adds the tracks of its M3U list. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // files sets the count. A shorter titles, descriptions or trackTypes array gives null
            // for the missing entries; with 3 files and 2 types, the third type is parsed from
            // null.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.Type type = AudioItem.Type.parse(i < trackTypes.length ? trackTypes[i] : null);
                String description = i < descriptions.length ? descriptions[i] : null;
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        addM3u(files[i], description);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Only an IOException marks failure. The remaining entries are skipped and
                        // build returns null.
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null, description, type));
                }
            }
            // Also reached after a cancel or a failure, so DONE means only that the run is over.
            state = State.DONE;
            return this;
        }

        /** Lines are locations (URLs, or assets of the folder); "#EXTINF:secs,title" names the next. */
        private void addM3u(String location, String description) throws IOException {
            InputStream in = null;
            try {
                // A location containing "://" is fetched over HTTP; anything else is an asset.
                // With key "x", "a.m3u" opens "x/a.m3u", and with no key the location is used
                // alone.
                if (location.contains("://")) {
                    HttpURLConnection open = (HttpURLConnection) new URL(location).openConnection();
                    open.setConnectTimeout(15000);
                    open.setReadTimeout(15000);
                    // Published before connect, so cancel() can break a connect that is blocking.
                    connection = open;
                    open.connect();
                    // A cancel during connect ends here without reading; the finally still closes
                    // the stream and clears the field.
                    if (cancelled) {
                        return;
                    }
                    in = open.getInputStream();
                } else {
                    in = context.getAssets().open(key == null || key.isEmpty() ? location : key + "/" + location);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                String title = null;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Example: "#EXTINF:215,Intro" names the next location "Intro"; without a
                        // comma the title is dropped. Other # lines and blank lines are skipped.
                        title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Each entry is typed by its own form: a URL becomes FILE and anything
                        // else ASSET, wherever the list itself came from.
                        AudioItem.Type type = line.contains("://") ? AudioItem.Type.FILE : AudioItem.Type.ASSET;
                        // Without an #EXTINF title the file name is used, so "music/track.mp3"
                        // gives "track.mp3". Every entry shares the description of the playlist
                        // entry.
                        items.add(new AudioItem(line, title != null ? title : line.substring(line.lastIndexOf('/') + 1),
                                description, type));
                        title = null;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A disconnect from cancel() can break the connection mid-call in either form.
                if (!cancelled) {
                    // Errors after a cancel are swallowed, so a cancelled run is not marked
                    // failed. Other errors reach addTracks, which catches only IOException.
                    throw e;
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                // Cleared so that a later cancel() does not disconnect a finished connection.
                connection = null;
            }
        }

        /** Null when an entry could not be expanded. */
        public Playlist build() {
            // A cancelled run is not a failure: it still builds, with the tracks read so far.
            if (failed) {
                return null;
            }
            // A copy, so shuffling the playlist leaves the expander's list alone.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = ownerClassName;
            playlist.title = title;
            playlist.folder = key;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Stamped when build runs, not when addTracks ran.
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }
    }

    /**
     * The playlist file in the app's files: JSON with the id, title, folder, modes, timestamp and
     * tracks. The main thread may set state to CANCELLED while load or save runs on a worker.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set on the main thread is seen by the worker's checks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The saved playlist's timestamp, set by load. */
        public long timestamp;

        /**
         * Null with the no-argument constructor, which can only load; save needs a playlist.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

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

        private void finish(LoaderState end) {
            // CANCELLED never changes once set. A cancelled loader's later load opens the file,
            // reads nothing and returns.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        /** Throws FileNotFoundException when no playlist is saved under filename. */
        public void load(Context context, String filename) throws IOException {
            finish(LoaderState.LOADING);
            StringBuilder text = new StringBuilder();
            // Opened before the try, so a missing file throws FileNotFoundException with nothing
            // to close.
            InputStream in = context.openFileInput(filename);
            try {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[4096];
                int n;
                // Checked before each read of up to 4096 chars. A cancel stops between chunks, and
                // the text read so far is dropped.
                while (!isCancelled() && (n = reader.read(buffer)) > 0) {
                    text.append(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without a numeric timestamp ends FAILED, as unparsable JSON does.
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist that load read. */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                // Needs a load that ended DONE; otherwise json is null.
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // A missing title or description reads back as null. This matches save, where
                    // org.json drops any key whose value is null.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                // An unknown mode or type name makes valueOf throw IllegalArgumentException, which
                // is wrapped in an IOException below along with JSON errors.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Keeps the saved timestamp rather than the load time, so the playlist's age
                // carries over.
                loaded.timestamp = timestamp;
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String filename) throws IOException {
            finish(LoaderState.SAVING);
            String text;
            try {
                JSONArray tracks = new JSONArray();
                // Reads the tracks directly, so a shuffled playlist is saved in its shuffled
                // order.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // A playlist with timestamp 0 is saved with the current time.
                text = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("timestamp", playlist.timestamp != 0 ? playlist.timestamp : System.currentTimeMillis())
                        .put("items", tracks).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // The last cancel check. A cancel after this point still writes the whole file, and
            // finish then leaves the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            finish(LoaderState.DONE);
        }
    }
}
