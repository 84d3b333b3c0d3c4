package did.chicapps.littlemix;

import android.net.Uri;
import android.os.Environment;

import did.chicapps.littlemix.CacheItem.ItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of audio track URIs to {@link CacheItem}s that holds at most its capacity, dropping the least recently
 * used item and its file past that. It is written to and read from one file, and is safe to use from several
 * threads.
 */
public class AudioCacheMap {

	/**
	 * Callback reporting the result of deleting a dropped item's file
	 */
	public interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * A map that holds nothing
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Told of a dropped item's deleted file
	 */
	public volatile DeleteListener deleteListener;

	/**
	 * Told of each change of an item's status
	 */
	public volatile CacheController.CacheListener statusListener;

	private final int capacity;

	// Items in the order of their use, the least recently used first
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= AudioCacheMap.this.capacity) {
					return false;
				}
				String path = eldest.getValue().path;
				File file = new File(path);
				DeleteListener listener = AudioCacheMap.this.deleteListener;
				if (!path.isEmpty() && file.exists()) {
					boolean success = file.delete();
					if (listener != null) {
						listener.onDeleted(eldest.getKey(), path, success);
					}
				}
				return true;
			}
		};
	}

	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.cached;
	}

	/**
	 * Returns the item of the URI, or an empty item if the map doesn't have it
	 */
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getItemPath(String fromUri) {
		return getItem(fromUri).path;
	}

	/**
	 * Returns the file name of the item's path
	 */
	public synchronized String getItemFileName(String fromUri) {
		return new File(getItemPath(fromUri)).getName();
	}

	/**
	 * Returns the folder for downloads: littlemix in the public Music folder
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "littlemix")
				.getAbsolutePath();
	}

	/**
	 * Makes a path in the download folder named after the URI's last path segment that no other item of the map
	 * has
	 */
	public synchronized String createItemPath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.isEmpty()) {
			name = "track";
		}
		String path = new File(getDirectory(), name).getAbsolutePath();
		for (int n = 1; isPathOfAnother(fromUri, path); n++) {
			path = new File(getDirectory(), n + "_" + name).getAbsolutePath();
		}
		return path;
	}

	private boolean isPathOfAnother(String fromUri, String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(fromUri) && entry.getValue().path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the item of the URI, adding it if the map doesn't have it
	 */
	private CacheItem obtainItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	public synchronized void setItemPath(String fromUri, String toPath) {
		obtainItem(fromUri).path = toPath;
	}

	public synchronized void setItemStatus(String fromUri, ItemStatus status) {
		obtainItem(fromUri).status = status;
		CacheController.CacheListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	public synchronized void setItemSize(String fromUri, int size) {
		obtainItem(fromUri).size = size;
	}

	public synchronized void setItemSizeAndStatus(String fromUri, int size, ItemStatus status) {
		setItemSize(fromUri, size);
		setItemStatus(fromUri, status);
	}

	public synchronized void setCached(String fromUri, boolean cached) {
		obtainItem(fromUri).cached = cached;
	}

	/**
	 * Copies every item of the other map into this one, replacing the items of the same URIs
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	/**
	 * Writes the items to the file as JSON
	 */
	public synchronized void writeTo(File file) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("uri", entry.getKey())
						.put("path", item.path)
						.put("size", item.size)
						.put("status", item.status.name())
						.put("cached", item.cached));
			}
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Adds the items written to the file by {@link #writeTo(File)}
	 * @throws java.io.FileNotFoundException    If there is no such file
	 */
	public synchronized void readFrom(File file) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, read);
			}
		}
		try {
			JSONArray array = new JSONArray(text.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = obtainItem(json.getString("uri"));
				item.path = json.getString("path");
				item.size = json.getInt("size");
				item.status = ItemStatus.valueOf(json.getString("status"));
				item.cached = json.getBoolean("cached");
			}
		}
		catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
