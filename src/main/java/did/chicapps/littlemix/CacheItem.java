package did.chicapps.littlemix;

/**
 * One track of an {@link AudioCacheMap}: where its file is kept, how large it is, what is happening to it and
 * whether its file is cached
 */
public class CacheItem {

	/**
	 * What is happening to an item
	 */
	public enum ItemStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	/**
	 * The local path of the item's file
	 */
	public String path = "";

	/**
	 * The size of the item's file, in bytes
	 */
	public int size;

	/**
	 * The item's status
	 */
	public ItemStatus status = ItemStatus.READY;

	/**
	 * True when the item's file is cached
	 */
	public boolean cached;

	/**
	 * Returns an item that stands for a URI that isn't in a map
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
