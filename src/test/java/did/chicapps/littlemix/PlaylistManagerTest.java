/*
 * Tests PlaylistManager's save, load, expand and cancel actions through its broadcasts, its stored
 * status and the files it writes. The current playlist is static, so each test builds and sets one
 * with saveMix and resets it in tearDown. handle starts a single manager with each intent in turn
 * and idles until the work is done. lastBroadcast reduces the most recent broadcast to its action
 * and any STATUS extra, so a result reads as, for example, "broadcast.ERROR ERROR_SAVING".
 */
package did.chicapps.littlemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String PREFIX = "did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager.";
    private static final String EXTRA = "did.chicapps.littlemix.PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The listener is set up per test instance and, given the actions listed, collects saved,
     * loaded, not-loaded, expanded and error broadcasts.
     */
    private final List<Intent> broadcasts = Android.listen(PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");

    @After
    public void tearDown()
    {
        Android.tearDown();
        // Without this reset, a playlist set by one test would still be current in the next one.
        PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent action(String name)
    {
        return new Intent(PREFIX + "action." + name, null, context, PlaylistManager.class);
    }

    // Starts one manager with each intent in turn, as Android would, and lets it finish
    private void handle(Intent... intents)
    {
        // All the intents go to this one manager, with start ids 1, 2 and so on; this is what lets
        // a CANCEL reach a later load.
        ServiceController<PlaylistManager> manager = Android.create(PlaylistManager.class, intents[0]);
        for (int i = 0; i < intents.length; i++)
        {
            manager.withIntent(intents[i]).startCommand(0, i + 1);
        }

        Android.idle();
    }

    // The last broadcast's action, less the prefix, and its status, if any
    private String lastBroadcast()
    {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        return intent.getAction().substring(PREFIX.length()) + (status == null ? "" : " " + status);
    }

    private void saveMix()
    {
        Playlist.Builder builder = new Playlist.Builder("mix", "Little mix");
        builder.author = "chic";
        builder.options = 3;
        // The mix has a single track, given as parallel one-element arrays of file, title,
        // description and type.
        PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[] {"file:///one.mp3"}, new String[] {"One"}, new String[] {"The one"}, new String[] {"audio"}).build());
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "mix.json"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutOne()
    {
        saveMix();
        assertEquals("broadcast.PLAYLIST_SAVED", lastBroadcast());
        assertTrue(context.getFileStreamPath("mix.json").exists());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(context));
        assertFalse(PlaylistManager.isSavingOrExpanding(context));

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, saving fails with ERROR_SAVING and writes no file.
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("broadcast.ERROR ERROR_SAVING", lastBroadcast());
        assertFalse(context.getFileStreamPath("none.json").exists());
    }

    @Test
    public void loadMakesASavedPlaylistCurrentUnlessMissingStaleOrNotAPlaylist() throws Exception
    {
        saveMix();
        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.createLoadIntent(context, "mix.json"));
        assertEquals("broadcast.PLAYLIST_LOADED", lastBroadcast());
        assertEquals("mix", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Little mix", loaded.title);
        assertEquals("chic", loaded.author);
        // The builder never set a description, so none should come back from the file.
        assertNull(loaded.description);
        assertEquals(3, loaded.options);
        assertEquals("file:///one.mp3", loaded.tracks.get(0).file);
        assertEquals("The one", loaded.tracks.get(0).description);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(context));
        assertFalse(PlaylistManager.isLoading(context));

        handle(PlaylistManager.createLoadIntent(context, "missing.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

        // After a 20 ms sleep the file is older than the 10 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(20);
        handle(PlaylistManager.createLoadIntent(context, "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", lastBroadcast());

        try (OutputStream out = context.openFileOutput("text.json", 0))
        {
            // A JSON array is valid JSON but not a playlist, so the load reports ERROR_LOADING
            // rather than NOT_FOUND.
            out.write("[\"not a playlist\"]".getBytes("UTF-8"));
        }
        handle(PlaylistManager.createLoadIntent(context, "text.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());
    }

    @Test
    public void expandGivesTheCurrentPlaylistTheArraysTracksAndSavesIt()
    {
        saveMix();
        handle(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types).putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // EXPANDED must come second to last, just before the SAVED broadcast that
        // SAVE_AFTER_EXPANDING triggers.
        assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction().substring(PREFIX.length()));
        assertEquals("broadcast.PLAYLIST_SAVED", lastBroadcast());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // The expanded playlist must be the same object that AudioService holds, not a copy.
        assertSame(expanded, AudioService.playlist);
        // The mix's id and title survive the expansion, while its tracks come from the resource
        // arrays.
        assertEquals("mix", expanded.id);
        assertEquals("Little mix", expanded.title);
        assertEquals(2, expanded.tracks.size());
        assertEquals("Second", expanded.tracks.get(1).title);
        assertEquals("audio", expanded.tracks.get(1).trackType);
        assertTrue(context.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void cancelThenLoadInTheSameManagerIsCancelled()
    {
        saveMix();
        // The load runs in the manager that has already had CANCEL, so it ends as
        // CANCELLED_LOADING and that status is stored.
        handle(action("CANCEL"), PlaylistManager.createLoadIntent(context, "mix.json"));
        assertEquals("broadcast.ERROR CANCELLED_LOADING", lastBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(context));
    }
}
