/*
 * Holds a playlist as an immutable value and moves it to and from JSON in the app's private files.
 * A Builder collects the fields and tracks, and the private constructor copies them. Storage.save
 * writes a given playlist, while Storage.load parses a file into a Builder kept in Storage.loaded,
 * which the public constructor turns into a Playlist. Storage and Builder each keep a volatile
 * state that another thread can set to CANCELLED, and their loops check it between steps so the
 * work stops early.
 */
package did.chicapps.littlemix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist
{
    public final String id;
    public final String title;
    public final String description;
    public final String artwork;
    public final String author;
    public final int options;
    public final List<Track> tracks;

    public static class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    // Takes the playlist that the storage loaded
    public Playlist(Storage storage, Context context)
    {
        // Storage.loaded is set only when load reaches FINISHED; after a cancelled or failed load
        // it is null and the private constructor throws a NullPointerException on its first field.
        // The context is not used.
        this(storage.loaded);
    }

    private Playlist(Builder builder)
    {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        artwork = builder.artwork;
        author = builder.author;
        options = builder.options;
        // The list is copied so that later changes to the builder's list, or a builder reused
        // after build, don't reach this playlist.
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    // Reads and writes a playlist as JSON in a file of the app's files folder
    public static class Storage
    {
        public enum State
        {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        /**
         * Goes PENDING, RUNNING, then FINISHED, FAILED or CANCELLED; CANCELLED comes from outside
         * by writing this field, since Storage has no cancel method.
         */
        public volatile State state = State.PENDING;

        // When the file was saved, in milliseconds since the epoch
        public long timestamp;

        /**
         * Set only for saving; the no-argument constructor leaves it null, so save must be called
         * only on a Storage made with a playlist.
         */
        private final Playlist playlist;
        private Builder loaded;

        // For loading
        public Storage()
        {
            this(null);
        }

        // For saving
        public Storage(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        // Throws FileNotFoundException when there is no such file
        public void load(Context context, String filename) throws IOException
        {
            if (isCancelled())
            {
                return;
            }

            state = State.RUNNING;
            try
            {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename))
                {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the file, which ends the loop; a cancel stops
                    // it after the current 8192-byte chunk.
                    for (int read; (read = in.read(buffer)) > 0 && !isCancelled(); )
                    {
                        text.write(buffer, 0, read);
                    }
                }

                // Returning here skips parsing and leaves state CANCELLED, so the finally block
                // doesn't mark it FAILED and loaded stays null.
                if (isCancelled())
                {
                    return;
                }

                JSONObject json = new JSONObject(text.toString("UTF-8"));
                Builder builder = new Builder(json.getString("id"), json.getString("title"));
                // save's put with a null value drops the key, so an absent key reads back as null
                // here; id, title, options, tracks, each track's file and timestamp are required
                // and throw when missing.
                builder.description = json.optString("description", null);
                builder.artwork = json.optString("artwork", null);
                builder.author = json.optString("author", null);
                builder.options = json.getInt("options");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    builder.tracks.add(new Track(track.getString("file"), track.optString("title", null), track.optString("description", null), track.optString("trackType", null)));
                }

                // timestamp and loaded are set only after every other field has parsed, so a
                // failure part way leaves both as they were.
                timestamp = json.getLong("timestamp");
                loaded = builder;
                state = State.FINISHED;
            }
            catch (JSONException e)
            {
                // Content that isn't a playlist
                throw new IOException(e);
            }
            finally
            {
                // Still RUNNING here only when an exception left the try, from reading or from
                // parsing, so that case becomes FAILED; FINISHED and CANCELLED are kept.
                if (state == State.RUNNING)
                {
                    state = State.FAILED;
                }
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name; save never checks for
            // cancellation.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks)
                {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("trackType", track.trackType));
                }

                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title).put("description", playlist.description).put("artwork", playlist.artwork).put("author", playlist.author).put("options", playlist.options).put("tracks", tracks).put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
                state = State.FINISHED;
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                if (state == State.RUNNING)
                {
                    state = State.FAILED;
                }
            }
        }
    }

    // Makes a playlist, adding tracks from parallel arrays
    public static class Builder
    {
        public enum State
        {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        public String description;
        public String artwork;
        public String author;
        public int options;

        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public Builder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        // Adds a track for each file, from the arrays' entries at the same index
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // A builder cancelled before this call stays CANCELLED and adds nothing.
            if (!isCancelled())
            {
                state = State.RUNNING;
            }

            // Each of the other arrays needs at least files.length entries, or indexing throws
            // ArrayIndexOutOfBoundsException; for example two files with one title fail at index
            // 1. A cancel from another thread stops the loop, keeping the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }

            return this;
        }

        public Playlist build()
        {
            if (!isCancelled())
            {
                state = State.FINISHED;
            }

            // A Playlist is returned even after a cancel, holding only the tracks added before it;
            // callers check isCancelled to tell.
            return new Playlist(this);
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }
}
