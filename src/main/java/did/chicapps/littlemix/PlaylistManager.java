/*
 * Runs playlist work for the app on a single background worker: loading a stored playlist,
 * expanding the current playlist with tracks from string-array resources, and saving it. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so other components read
 * progress through the static readStatus and isLoading-style helpers. Results go out as local
 * broadcasts, and AudioService is told about loaded or expanded playlists. A static
 * currentPlaylist links the steps: load and expand set it, while expand and save read it. A CANCEL
 * intent is caught in onStartCommand, which flags the running storage or builder and stops the
 * service.
 */
package did.chicapps.littlemix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE fail with an error status
     * when it is null.
     */
    private static Playlist currentPlaylist;
    /**
     * These three are written on the worker thread and changed from the main thread in
     * onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.Storage storage;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager()
    {
        super ("PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent (Context context, String filename)
    {
        Intent intent = new Intent("did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
        intent.putExtra("did.chicapps.littlemix.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("did.chicapps.littlemix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist is accepted: cancelled or failed storage, a stale file, a
     * missing file or a read error. For example, a max age of 86400000 and a file stored 25 hours
     * ago gives STALE. A timestamp later than now makes the age negative, which is rejected when a
     * max age is set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        long time;

        storage = new Playlist.Storage();
        if (storage == null)
        {
            return playlist;
        }

        try
        {
            time = System.currentTimeMillis();
            storage.load(this, filename);
            if (!storage.isCancelled() && storage.state != Playlist.Storage.State.FAILED)
            {
                // A non-positive maximum age accepts a stored playlist of any age
                long ageMillisecs = time - storage.timestamp;
                if (maxAgeMillisecs <= 0L || ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)
                {
                    playlist = new Playlist(storage, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }

            return playlist;
        }
        catch (FileNotFoundException fnfe)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when
     * nothing has been stored; valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        SharedPreferences preferences;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        preferences = context.getSharedPreferences("did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            return preferences.contains("STATUS") ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return "did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager.";
    }

    static void setCurrentPlaylist (Playlist value)
    {
        currentPlaylist = value;
    }

    /**
     * A null or empty filename or a null playlist ends in ERROR_SAVING with an error broadcast,
     * whose filename extra is left out when filename is null.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
            return;
        }

        setStatus (PlaylistStatus.SAVING);
        storage = new Playlist.Storage(playlist);
        if (storage == null)
        {
            return;
        }

        try
        {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved (filename);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status must be set before broadcastError, because the broadcast carries the field's
     * current value.
     */
    private void setStatus (PlaylistStatus status)
    {
        this.status = status;
        storeStatusPreference("STATUS", status);
    }

    private void broadcastPlaylistSaved (String filename)
    {
        Intent intent = new Intent ();

        intent.setAction("did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.littlemix.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatusPreference (String key, PlaylistStatus status)
    {
        SharedPreferences preferences;

        preferences = getSharedPreferences("did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError (String filename, String playlistId)
    {
        Intent intent = new Intent ();

        intent.setAction("did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.littlemix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("did.chicapps.littlemix.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            intent.putExtra("did.chicapps.littlemix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Pass a ContextWrapper such as an Activity or Service; these read only the persisted status,
     * not a running instance's field.
     */
    static boolean isExpanding (ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading (ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // Expansion counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast uses this manager, so it must be set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not marked cancelled; a pending or running load is.
        if (this.status != PlaylistStatus.SAVING && storage != null && (storage.state == Playlist.Storage.State.PENDING || storage.state == Playlist.Storage.State.RUNNING))
        {
            storage.state = Playlist.Storage.State.CANCELLED;
        }

        if (expander != null && (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent can arrive when the system restarts the service.
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if ("did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus (PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("did.chicapps.littlemix.PlaylistManager.extra.FILENAME");
            // Without the extra, a playlist older than 24 hours counts as stale.
            final long maxAgeMillisecs = intent.getLongExtra("did.chicapps.littlemix.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename))
            {
                setStatus (PlaylistStatus.ERROR_LOADING);
                broadcastError (filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loading, so a cancel that comes during the load discards even a
            // playlist that loaded successfully.
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus (PlaylistStatus.CANCELLED_LOADING);
                broadcastError (filename, null);
                return;
            }

            // The status extra gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING. It
            // stays LOADING when storage reported FAILED, because loadPlaylist sets no status in
            // that case.
            if (playlist == null)
            {
                Intent notLoadedIntent = new Intent ();
                notLoadedIntent.setAction("did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("did.chicapps.littlemix.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("did.chicapps.littlemix.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else
            {
                if (playlist != null)
                {

                    Intent loadedIntent = new Intent ();
                    loadedIntent.setAction("did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so receivers that call getCurrentPlaylist see the new
                    // playlist.
                    PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra("did.chicapps.littlemix.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("did.chicapps.littlemix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
        }
        else if ("did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager.action.EXPAND".equals(action))
        {
            // Expansion builds on the playlist from the last load or expansion.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist origPlaylist = currentPlaylist;
            if (origPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null, null);
                return;
            }

            final String origPlaylistId = origPlaylist.id;
            // Four parallel string-array resource IDs give each new track's file, title,
            // description and type; each defaults to 0 when its extra is missing.
            final int filesResId = intent.getIntExtra("did.chicapps.littlemix.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("did.chicapps.littlemix.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("did.chicapps.littlemix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("did.chicapps.littlemix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("did.chicapps.littlemix.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty check, so with the flag set savePlaylist is still
            // called and reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("did.chicapps.littlemix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;

            if (cancelled)
            {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylist.id);
            }
            else if (origPlaylist == null)
            {
            }
            else
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The builder takes the original id, title and metadata, then appends the
                    // resource tracks and produces a new playlist.
                    expander = new Playlist.Builder(origPlaylist.id, origPlaylist.title);
                    if (expander != null)
                    {
                        String[] filesResArray = resources.getStringArray(filesResId);
                        String[] titleResArray = resources.getStringArray(titlesResId);
                        String[] descriptionResArray = resources.getStringArray(descriptionsResId);
                        String[] trackTypeResArray = resources.getStringArray(trackTypesResId);
                        expander.description = origPlaylist.description;
                        expander.artwork = origPlaylist.artwork;
                        expander.author = origPlaylist.author;
                        expander.options = origPlaylist.options;
                        expandedPlaylist = expander.addTracks(filesResArray, titleResArray, descriptionResArray, trackTypeResArray).build();
                    }
                }

            }

            // Checked after building, so a cancel that comes mid-build wins over a built playlist.
            if (expander != null && expander.isCancelled())
            {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null, origPlaylistId);
            }
            else
            {
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent ();
                        expandedIntent.setAction ("did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        // Replacing the current playlist here means a later SAVE writes the
                        // expanded version.
                        PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra ("did.chicapps.littlemix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save runs on the same worker right after expansion, so the status moves
                    // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, origPlaylistId);
                }
            }
        }
        else if ("did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager.action.SAVE".equals(action))
        {
            // Saves whatever is current at the moment this intent is handled, which may be a
            // playlist loaded or expanded by earlier queued intents.
            setStatus (PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("did.chicapps.littlemix.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }
        else if ("did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager.action.CANCEL".equals(action))
        {
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker. The flags set here
     * are seen by the running load or expansion, and stopSelf leads to onDestroy. The CANCEL
     * intent is still passed to the superclass, so it is also queued for onHandleIntent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Cancellation is handled here, as onHandleIntent runs queued work one item at a time
        if (intent != null && "did.chicapps.littlemix.Audioplayer_1595428127_1a28f6099a.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (storage != null)
            {
                storage.state = Playlist.Storage.State.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
