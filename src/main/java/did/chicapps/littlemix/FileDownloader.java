/*
 * Downloads the file at a request's FROM_URI into TO_PATH on the service's worker thread,
 * reporting each stage as a local broadcast. DOWNLOADING is sent first, then PROGRESS at most
 * about every half second while bytes arrive. The last is DOWNLOADED or, on any IOException, ERROR
 * with the exception's message. Every broadcast carries the request's FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME, so receivers can match it to its download, and the DOWNLOADED one also
 * copies every extra of the request. The connection is disconnected whether the download succeeds
 * or fails.
 */
package did.chicapps.littlemix;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Service that downloads the file at an HTTP(S) URI into a local path, broadcasting its progress
 */
public class FileDownloader extends IntentService {

	/**
	 * Least time between two progress broadcasts, in milliseconds
	 */
	private static final long PROGRESS_INTERVAL = 500;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("did.chicapps.littlemix.extra.FROM_URI");
		String toPath = intent.getStringExtra("did.chicapps.littlemix.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("did.chicapps.littlemix.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes =
				intent.getStringArrayListExtra("did.chicapps.littlemix.extra.UNACCEPTABLE_MIME_TYPES");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.sendBroadcast(broadcastIntent(intent, "DOWNLOADING"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			// Codes of 400 and above become an IOException, so they end in the ERROR broadcast
			// instead of writing an error page to the file.
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// The content type without its parameters
			String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType);
			}
			// getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long progress = 0;
			long lastBroadcastTime = SystemClock.elapsedRealtime();
			// The output file is opened only after the status and type checks pass, so a rejected
			// response leaves TO_PATH untouched; a failure while reading can leave a partial file.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, read);
					progress += read;
					// Broadcast the progress now and then, not for every buffer
					if (SystemClock.elapsedRealtime() - lastBroadcastTime >= PROGRESS_INTERVAL) {
						lastBroadcastTime = SystemClock.elapsedRealtime();
						Intent progressIntent = broadcastIntent(intent, "PROGRESS");
						progressIntent.putExtra("did.chicapps.littlemix.extra.PROGRESS_BYTES", progress);
						progressIntent.putExtra("did.chicapps.littlemix.extra.TOTAL_BYTES", total);
						broadcastManager.sendBroadcast(progressIntent);
					}
				}
			}
			// The receiver hands the extras of the download request on, the autoplay ones among them
			Intent downloadedIntent = broadcastIntent(intent, "DOWNLOADED");
			downloadedIntent.putExtras(intent);
			broadcastManager.sendBroadcast(downloadedIntent);
		}
		catch (IOException e) {
			Intent errorIntent = broadcastIntent(intent, "ERROR");
			errorIntent.putExtra("did.chicapps.littlemix.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
			broadcastManager.sendBroadcast(errorIntent);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Help function makes a broadcast of the given kind about the download of the request
	 */
	private Intent broadcastIntent(Intent request, String kind) {
		Intent intent = new Intent("did.chicapps.littlemix.FileDownloader.broadcast." + kind);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A request without one of these extras still yields the key with a null value, so every
		// broadcast holds all three keys.
		for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
			extra = "did.chicapps.littlemix.extra." + extra;
			intent.putExtra(extra, request.getStringExtra(extra));
		}
		return intent;
	}
}
