package did.chicapps.littlemix;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Service that writes the {@link AudioCacheMap} registered under a filename to that file
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Help function puts a service started by startForegroundService in the foreground, as Android requires, with
	 * a notification on the audio cache's channel
	 */
	static void showForegroundNotification(Service service, int id) {
		// The channel is "audio_cache". Each caller passes its own id, 2 here and 3 in
		// AudioCacheUpdater, so their notifications stay apart.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Done in onCreate, so it runs once per service instance, before the first intent is
		// handled.
		showForegroundNotification(this, 2);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("did.chicapps.littlemix.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// ERROR stays the result both when no map is registered under the filename, in which case
		// nothing is written, and when writing fails.
		String result = "ERROR";
		if (map != null) {
			try {
				map.writeTo(getFileStreamPath(filename));
				result = "SAVED";
			}
			catch (IOException e) {
				// reported as an error
			}
		}
		Intent resultIntent = new Intent("did.chicapps.littlemix.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("did.chicapps.littlemix.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
