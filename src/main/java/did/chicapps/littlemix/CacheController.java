package did.chicapps.littlemix;

import android.app.PendingIntent;

/**
 * What a client can ask of an audio cache, such as {@link AudioCacheService}
 */
public interface CacheController {

	/**
	 * Listener told of each change of an item's status
	 */
	interface CacheListener {
		void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
	}

	void setItemPinned(String fromUri, boolean pinned);

	boolean queueDownload(String fromUri);

	boolean startDownload(String fromUri, boolean overwrite, boolean playWhenDownloaded, PendingIntent autoplayIntent);

	boolean deleteItem(String fromUri);

	boolean hasItem(String fromUri);

	boolean isItemCached(String fromUri);

	String getCacheDirectory();

	String getItemPath(String fromUri);

	String getItemFileName(String fromUri);
}
