/*
 * Keeps a track list with a cursor (currentIndex), a play order and a repeat mode; next and
 * previous walk the tracks in play order, which is the index order or a shuffle permutation that
 * is built lazily. PlaylistExpander gathers list fields and tracks, downloads and parses RSS feeds
 * for FEED entries, and build copies everything into a new Playlist under the Playlist.class lock.
 * PlaylistFile turns a Playlist into JSON with a write timestamp and parses it back under the same
 * lock, which syncState takes so another thread sees the finished result. Both helpers keep a
 * state that another thread may set to CANCELLED, and their loops poll it.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

//*****************************************************************************
//
// A list of tracks with a cursor (the current track), the play order
// (sequential or shuffled) and the repeat mode. Playlists are built by a
// PlaylistExpander (from the content arrays, expanding podcast feeds) and
// saved to and read from the app's private files by a PlaylistFile.
//
//*****************************************************************************

public class Playlist {
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    /**
     * Any mode other than OFF makes next and previous wrap around the ends; ONE_TRACK also keeps
     * the cursor on an automatic advance.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // MANUAL: the user asked for the next track; AUTOMATIC: the current track finished.
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC, MANUAL }

    public String id;
    public String title;
    public String folder;
    public String ownerClassName;

    // Channel fields (a podcast feed's).
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    public String link;
    public String language;

    /**
     * These defaults hold for a new Playlist; PlaylistExpander and PlaylistFile overwrite them.
     */
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public PlaybackOrder shuffleMode = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Replaced with a fresh list by build and fromJson, so callers may hold an older list after a
     * reload.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    // A permutation of the track indices, the current track first when shuffled.
    public List<Integer> shuffleOrder;
    /**
     * Not written by PlaylistFile, so a playlist read from a file starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track; setCurrentIndex does not check the range, so readers re-check it
     * through isValidIndex.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    //*************************************************************************
    // Tracks and the current index.
    //*************************************************************************

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The shuffle permutation is not rebuilt; position() looks the new index up in the existing
     * one.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the first track that AudioItem.isSameAs matches, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri matches the first track that has
     * no uri.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    //*************************************************************************
    // Comparing playlists.
    //*************************************************************************

    // The same logical list: the same id.
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null also count as the same list.
        return other != null && TextUtils.equals(id, other.id);
    }

    // The same list with the same tracks in the same order.
    public boolean matchesExactly(Object o) {
        // The current index, modes and titles are not compared; only the id and the identity of
        // the track at each position.
        if (!(o instanceof Playlist) || !isSameAs((Playlist) o))
            return false;
        List<AudioItem> others = ((Playlist) o).tracks;
        if (others.size() != tracks.size())
            return false;
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(others.get(i)))
                return false;
        }
        return true;
    }

    //*************************************************************************
    // Cursor moves. Both return false at an end of the list that repeat does
    // not wrap (the cursor stays), true when the cursor is on a track to play.
    //*************************************************************************

    public boolean next(AdvanceMode mode) {
        // An empty list never moves and reports nothing to play.
        if (tracks.isEmpty())
            return false;
        // A finished track plays again when repeating one track; a manual
        // move goes on to the next track.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // With no current track the position is -1, so next goes to play-order position 0.
        // Example: sequential, 3 tracks, current 2, repeat OFF: moveTo(3) returns false and the
        // cursor stays on 2; with any repeat it wraps to 0.
        return moveTo(position() + 1);
    }

    public boolean previous() {
        if (tracks.isEmpty())
            return false;
        // From no current track this asks for position -2, which fails with repeat OFF and lands
        // on the last play-order position when repeating.
        return moveTo(position() - 1);
    }

    /**
     * The current track is left out of the shuffle and put back in front, so it is play-order
     * position 0 and the remaining tracks play before any wrap. With no valid current index all
     * tracks are shuffled and nothing is put in front.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex)
                shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex))
            shuffleOrder.add(0, currentIndex);
    }

    // Position of the current track in play order (-1 for none).
    private int position() {
        // The permutation is rebuilt when missing or when its size no longer equals the track
        // count; a change that keeps the count keeps the old permutation.
        if (shuffleMode == PlaybackOrder.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != tracks.size())
                shuffle();
            // -1 when the current index is not in the permutation, which next then treats like no
            // current track.
            return shuffleOrder.indexOf(currentIndex);
        }
        return currentIndex;
    }

    /**
     * Positions are in play order; out of range they wrap only when repeating, below 0 to the last
     * position and past the end to the first. In SHUFFLE this relies on position() having just
     * built a permutation as long as the track list. Example: order [2,0,1] with current 2 is
     * position 0, so next moves to position 1, track 0.
     */
    private boolean moveTo(int position) {
        if (position < 0 || position >= tracks.size()) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = position < 0 ? tracks.size() - 1 : 0;
        }
        currentIndex = shuffleMode == PlaybackOrder.SHUFFLE ? shuffleOrder.get(position) : position;
        return true;
    }

    //*************************************************************************
    // Static helpers.
    //*************************************************************************

    // True when the content arrays hold an entry that expands (a feed).
    public static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
        // The two arrays are read in parallel by index; files must be at least as long as types.
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            // A FEED entry whose file is empty does not count as expandable.
            if (trackType(types[i]) == AudioItem.TrackType.FEED && !TextUtils.isEmpty(files[i]))
                return true;
        }
        return false;
    }

    // Playlists are built and read on the managers' worker threads under this
    // class's lock; taking the lock here makes all of them visible, complete,
    // to the calling thread.
    public static synchronized void syncState() {
    }

    private static AudioItem.TrackType trackType(String type) {
        // Trimmed and upper-cased with Locale.US so " feed " maps to FEED under any device locale;
        // an unknown name makes valueOf throw IllegalArgumentException.
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    //*************************************************************************
    // Builds a playlist from the content arrays; feed entries are downloaded
    // and replaced by their episodes.
    //*************************************************************************

    public static class PlaylistExpander {
        /**
         * Elements are taken as iTunes ones when the parser reports this namespace uri, whatever
         * prefix the feed uses.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * PENDING until addTracks starts, then RUNNING until DONE or FAILED; cancel sets CANCELLED
         * from any state.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String id;
        public String title;
        public String folder;
        public String ownerClassName;
        public String artist;
        public String album;
        public String artwork;
        public String genre;
        public String link;
        public String language;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaybackOrder shuffleMode = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collects tracks across loadTracks and addTracks calls; build only copies it.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Atomic because cancel runs on another thread while addTracks and parseFeed poll it.
         */
        private final AtomicReference<State> state = new AtomicReference<>(State.PENDING);
        /**
         * Volatile so that cancel on another thread sees the feed connection that is currently
         * open.
         */
        private volatile HttpURLConnection connection;

        // A list titled with the app's name.
        public PlaylistExpander(Context context) {
            // Only the title is set here; the id stays null.
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        // The tracks of the resource arrays as they are, without expanding.
        public PlaylistExpander loadTracks(Context context, int filesResId, int titlesResId, int descsResId, int typesResId) {
            // The four arrays are read in parallel by index, so each must be at least as long as
            // files. FEED entries are kept as unexpanded items, and the state is not touched.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descs = res.getStringArray(descsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++)
                tracks.add(new AudioItem(files[i], titles[i], descs[i], trackType(types[i])));
            return this;
        }

        // Adds the entries in order; each feed entry is replaced by its
        // episodes. A feed that cannot be read fails the expansion.
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            // Moves only from PENDING, so an expander cancelled beforehand stays cancelled and the
            // loop below does nothing.
            state.compareAndSet(State.PENDING, State.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = trackType(types[i]);
                if (type != AudioItem.TrackType.FEED) {
                    tracks.add(new AudioItem(files[i], titles[i], descs[i], type));
                    continue;
                }
                try {
                    addFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    // When cancel disconnects the connection, the read throws here, but the state
                    // is already CANCELLED, so this exchange fails and the cancel is neither
                    // overwritten by FAILED nor logged.
                    if (state.compareAndSet(State.RUNNING, State.FAILED))
                        e.printStackTrace();
                    // Tracks added before the failing feed stay in the list, but build returns
                    // null for a failed expansion.
                    return this;
                }
            }
            // After a cancel this exchange fails and the state stays CANCELLED.
            state.compareAndSet(State.RUNNING, State.DONE);
            return this;
        }

        // Null when the expansion failed or was cancelled.
        public Playlist build() {
            // PENDING and RUNNING are not excluded, so a playlist built from loadTracks alone or
            // during an expansion is returned.
            if (state.get() == State.FAILED || state.get() == State.CANCELLED)
                return null;
            // Holding the Playlist.class lock while filling the new object lets a later syncState
            // call on another thread see every field.
            synchronized (Playlist.class) {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.folder = folder;
                playlist.ownerClassName = ownerClassName;
                playlist.artist = artist;
                playlist.album = album;
                playlist.artwork = artwork;
                playlist.genre = genre;
                playlist.link = link;
                playlist.language = language;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // A copy, so tracks added to the expander later do not appear in the built
                // playlist; the AudioItem objects themselves are shared.
                playlist.tracks = new ArrayList<>(tracks);
                return playlist;
            }
        }

        // May be called from another thread; a download in progress is cut off.
        public void cancel() {
            // The state is set first so polling loops stop; the disconnect then makes a blocked
            // read throw.
            state.set(State.CANCELLED);
            HttpURLConnection current = connection;
            if (current != null)
                current.disconnect();
        }

        public boolean isCancelled() {
            return state.get() == State.CANCELLED;
        }

        public boolean isPending() {
            return state.get() == State.PENDING;
        }

        public boolean isRunning() {
            return state.get() == State.RUNNING;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection current = (HttpURLConnection) new URL(url).openConnection();
            // Published before the request is made, so cancel can cut off connecting as well as
            // reading.
            connection = current;
            // Each feed gets 15 seconds to connect and 15 seconds per read.
            current.setConnectTimeout(15000);
            current.setReadTimeout(15000);
            try (InputStream in = current.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser determine the encoding from the document itself.
                parser.setInput(in, null);
                parseFeed(parser);
            } finally {
                // Cleared before disconnecting so a later cancel does not act on a finished
                // connection.
                connection = null;
                current.disconnect();
            }
        }

        // RSS 2.0: rss > channel > item. Each item with an enclosure is an
        // episode; the channel's title and author are its album and artist.
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Episodes are added to the tracks only after the loop, so an exception thrown
            // mid-feed adds none of this feed's episodes.
            List<AudioItem> episodes = new ArrayList<>();
            String channelTitle = null;
            String author = null;
            AudioItem item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                // Depths are rss 1, channel 2, item 3 and item children 4; an end tag at depth 3
                // while an item is open closes that item, which is kept only when an enclosure
                // gave it a uri.
                if (event == XmlPullParser.END_TAG && item != null && parser.getDepth() == 3) {
                    if (item.uri != null)
                        episodes.add(item);
                    item = null;
                }
                if (event != XmlPullParser.START_TAG)
                    continue;
                String name = parser.getName();
                boolean itunes = ITUNES.equals(parser.getNamespace());
                // A namespace-aware parser reports the empty string for elements with no
                // namespace, so plain RSS elements match only without a prefix.
                boolean plain = "".equals(parser.getNamespace());
                if (parser.getDepth() == 3 && "item".equals(name)) {
                    // Each episode starts with an empty title and no uri and is typed URL.
                    item = new AudioItem(null, "", null, AudioItem.TrackType.URL);
                } else if (item != null && parser.getDepth() == 4) {
                    // The enclosure is matched in any namespace, and a later enclosure in the same
                    // item replaces the uri of an earlier one.
                    if ("enclosure".equals(name))
                        item.uri = parser.getAttributeValue(null, "url");
                    else if (itunes && "duration".equals(name))
                        item.durationSeconds = parseDuration(parser.nextText());
                    else if (plain && "title".equals(name))
                        item.title = parser.nextText().trim();
                    else if (plain && "description".equals(name))
                        item.description = parser.nextText().trim();
                    else if (plain && "pubDate".equals(name))
                        item.date = parser.nextText().trim();
                } else if (parser.getDepth() == 3) {
                    // Image, category, link and language keep the first value found, including one
                    // already set by an earlier feed or by the caller, while the channel title and
                    // author are per-feed locals overwritten by each occurrence.
                    if (itunes && "image".equals(name) && artwork == null)
                        artwork = parser.getAttributeValue(null, "href");
                    else if (itunes && "category".equals(name) && genre == null)
                        genre = parser.getAttributeValue(null, "text");
                    else if (itunes && "author".equals(name))
                        author = parser.nextText().trim();
                    else if (plain && "title".equals(name))
                        channelTitle = parser.nextText().trim();
                    else if (plain && "link".equals(name) && link == null)
                        link = parser.nextText().trim();
                    else if (plain && "language".equals(name) && language == null)
                        language = parser.nextText().trim();
                }
            }
            // The playlist's album and artist come from the first feed that supplies them unless
            // set beforehand; each episode below gets its own feed's values.
            if (album == null)
                album = channelTitle;
            if (artist == null)
                artist = author;
            for (AudioItem episode : episodes) {
                episode.album = channelTitle;
                episode.artist = author;
            }
            tracks.addAll(episodes);
        }

        // itunes:duration is seconds, m:ss or h:mm:ss; 0 when unreadable.
        private static int parseDuration(String text) {
            // Each part multiplies the running total by 60 before adding. Example: "1:02:03" gives
            // ((1*60)+2)*60+3 = 3723, "95" gives 95, and "12:3a" or an empty string gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":"))
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    //*************************************************************************
    // A playlist saved as JSON in the app's private files, with the time it
    // was written.
    //*************************************************************************

    public static class PlaylistFile {
        public enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        // Set to CANCELLED by the managers from another thread.
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds since the epoch: taken from the file by read, or set to the current time by
         * write.
         */
        public long timestamp;
        /**
         * Set by the constructor for writing, or replaced by read; null until then for the
         * no-argument constructor.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        // A missing file throws FileNotFoundException; a file that is not a
        // saved playlist leaves the state FAILED.
        public void read(Context context, String filename) throws IOException {
            // Cancellation is polled between buffers of 8192 bytes.
            state = LoaderState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
            }
            // After a cancel the bytes are discarded and the playlist is left as it was.
            if (isCancelled())
                return;
            try {
                // Decoded as UTF-8, the encoding that write uses.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Parsed under the Playlist.class lock, so syncState on another thread sees the
                // complete result.
                synchronized (Playlist.class) {
                    playlist = fromJson(json);
                }
                // A file without a timestamp throws JSONException here and ends FAILED.
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            byte[] bytes;
            try {
                JSONObject json = toJson(playlist);
                // The timestamp is the time the JSON was built, before the file is written.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
            finish(LoaderState.DONE);
        }

        /**
         * Returns the playlist last read or the one given to the constructor; the context is not
         * used.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        // A cancel from another thread is kept.
        private void finish(LoaderState end) {
            // A state of CANCELLED is never replaced, so a caller polling isCancelled keeps seeing
            // the cancel after read or write ends.
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        /**
         * Android's JSONObject.put removes a key whose value is null, so null fields are simply
         * absent and fromJson reads them back as null through optString.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("artist", playlist.artist);
            json.put("album", playlist.album);
            json.put("artwork", playlist.artwork);
            json.put("genre", playlist.genre);
            json.put("link", playlist.link);
            json.put("language", playlist.language);
            // Enums are stored by name and read back with valueOf, so renaming a constant makes
            // older files fail to load.
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The cursor and any shuffle permutation are saved so play order and position survive
            // a reload.
            json.put("currentIndex", playlist.currentIndex);
            if (playlist.shuffleOrder != null)
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("date", item.date);
                track.put("durationSeconds", item.durationSeconds);
                track.put("trackType", item.trackType.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        /**
         * Required keys are source, shuffleMode, repeatMode, currentIndex and tracks, and for each
         * track uri, trackType and durationSeconds; a missing one throws JSONException and the
         * read ends FAILED.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.artist = json.optString("artist", null);
            playlist.album = json.optString("album", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.genre = json.optString("genre", null);
            playlist.link = json.optString("link", null);
            playlist.language = json.optString("language", null);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = PlaybackOrder.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Restored as saved without a range check; readers of the index check it themselves.
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++)
                    playlist.shuffleOrder.add(order.getInt(i));
            }
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // A track saved with a null uri has no uri key, so getString throws and the whole
                // file is treated as FAILED.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                item.date = track.optString("date", null);
                item.durationSeconds = track.getInt("durationSeconds");
                playlist.tracks.add(item);
            }
            return playlist;
        }
    }
}
