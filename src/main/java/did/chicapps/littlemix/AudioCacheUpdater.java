package did.chicapps.littlemix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import did.chicapps.littlemix.CacheItem.ItemStatus;

import java.io.File;
import java.io.IOException;

/**
 * Service that records a downloaded track in the {@link AudioCacheMap} of a cache file other than the current one,
 * and saves that file
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Id 3 keeps this notification apart from AudioCacheSaver's, which uses 2.
		AudioCacheSaver.showForegroundNotification(this, 3);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("did.chicapps.littlemix.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("did.chicapps.littlemix.extra.KEY");
		String path = intent.getStringExtra("did.chicapps.littlemix.extra.PATH");
		String result = "SAVED";
		try {
			// The registered map of the file, else the one saved in it, else a new one
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				if (file.exists()) {
					map.readFrom(file);
				}
			}
			// The path is set before the size is read from the file at that path. A missing file
			// has length 0. The int cast wraps sizes past Integer.MAX_VALUE.
			map.setItemPath(key, path);
			map.setCached(key, true);
			map.setItemSizeAndStatus(key, (int) new File(path).length(), ItemStatus.DOWNLOADED);
			// Written even when a registered map was used, so the file always holds this download.
			map.writeTo(file);
		}
		catch (IOException e) {
			result = "ERROR";
		}
		// Hands on KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
		Intent resultIntent = new Intent("did.chicapps.littlemix.AudioCacheUpdater.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so FILENAME, KEY and PATH reach the receiver too.
		resultIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
