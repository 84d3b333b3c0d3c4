package did.chicapps.littlemix;

// The playback service is not part of this code: these are only the hooks the playlist manager calls,
// each keeping the playlist it is handed as the one to play
public class AudioService
{
    /**
     * volatile, so a playlist set on the manager's worker thread is seen by other threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist value)
    {
        playlist = value;
    }

    static void onPlaylistExpanded(Playlist value)
    {
        playlist = value;
    }
}
