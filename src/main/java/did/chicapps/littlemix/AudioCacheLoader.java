/*
 * Loads a cache map saved in an app-private file and registers it with AudioCacheService under
 * that file's name. The outcome goes out as a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR. That broadcast carries the filename and passes on the request's
 * MERGE_AND_DELETE flag, which defaults to false.
 */
package did.chicapps.littlemix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that reads an {@link AudioCacheMap} from a file and registers it with {@link AudioCacheService} under
 * that filename
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("did.chicapps.littlemix.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
			map.readFrom(getFileStreamPath(filename));
			AudioCacheService.registerCacheMap(filename, map);
			result = "LOADED";
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e) {
			result = "ERROR";
		}
		Intent resultIntent = new Intent("did.chicapps.littlemix.AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("did.chicapps.littlemix.extra.FILENAME", filename);
		resultIntent.putExtra("did.chicapps.littlemix.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("did.chicapps.littlemix.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
