package did.chicapps.littlemix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import did.chicapps.littlemix.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to manage an {@link AudioCacheMap} instance that loads and saves a mapping of audio track file URLs
 * to local file paths.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements CacheController {

	// Persistent map of all cache files loaded and saved
	private static Map<String, AudioCacheMap> cacheMaps;

	// The singular changed status messsage listener of a bound client
	private CacheListener listener;

	/**
	 * Sets the listener of a bound client, or null for none
	 */
	public final void setListener(CacheListener listener) {
		// Only one client listener is kept; setting a new one replaces the old one.
		this.listener = listener;
	}

	// Manager for all broadcasts from the service
	@SuppressWarnings("WeakerAccess")
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/*
	 * Callback reporting the result of deleting a cached file
	 */
	private AudioCacheMap.DeleteListener deleteListener = (fromUri, toPath, success) -> {
		if (success) {
			broadcastDeleted(fromUri, toPath);
		}
		else {
			// A failed delete from the map is reported with the item URI as FILE and the file path
			// in the message.
			broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	/**
	 * The current cache map that this service is operating on, which can differ from the most recently
	 * loaded (or saved) set
	 */
	AudioCacheMap currentMap = new AudioCacheMap(getCacheCapacity(), deleteListener);

	/**
	 * The filename of the map that this service is currently handling
	 */
	String currentFilename = "";

	/**
	 * The filename of the map, if any, that should be loaded and switched to as soon as the current filename
	 * save finishes
	 */
	private String queuedFilename = "";

	/*
	 * Callback for changes to any map loaded
	 */
	private CacheController.CacheListener itemListener = (fromUri, status) -> {
		// Each map operated on by this service has the same listener
		lastChangeTime = System.currentTimeMillis();
		// Setting lastChangeTime above makes hasChangedSinceSave true, so the next saveIfChanged
		// writes the map. broadcastManager is only set in onCreate, so this must not run before
		// then.
		Intent intent = new Intent();
		intent.setAction("did.chicapps.littlemix.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.littlemix.extra.STATUS", status.name());
		intent.putExtra("did.chicapps.littlemix.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
		// Notify a bound client of the change
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	};

	/**
	 * Listener for Saved, Cancelled, and Error messages from an {@link AudioCacheSaver}
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("did.chicapps.littlemix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("did.chicapps.littlemix.extra.FILENAME");
				// Results for saves this service did not start, or no longer waits for, are
				// ignored.
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					Intent callbackIntent = new Intent();
					callbackIntent.setAction("did.chicapps.littlemix.AudioCache.broadcast.SAVED");
					callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					callbackIntent.putExtra("did.chicapps.littlemix.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(callbackIntent);
					// Clearing savingFilename lets startSaver run again for this filename, since
					// startSaver skips a filename that is already being saved.
					savingFilename = "";
					// Start loading the queued filename after the save completes
					if (queuedFilename != null && queuedFilename.length() > 0) {
						// A queued load waits until the save has ended, whether it succeeded, was
						// cancelled or failed.
						loadCacheFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("did.chicapps.littlemix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("did.chicapps.littlemix.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					// Start loading the queued filename after the save is cancelled
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCacheFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("did.chicapps.littlemix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("did.chicapps.littlemix.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					// Start loading the queued filename after the save fails
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCacheFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Listener for Loaded, File Not Found, Cancelled, and Error broadcast messages from an {@link AudioCacheLoader}
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("did.chicapps.littlemix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("did.chicapps.littlemix.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// If the merge option is in effect, merge the current map into the loaded one, make it the
					// current map and then delete both the file and the stored map on which it was based.
					// Otherwise just begin editing a loaded file.
					if (intent.getBooleanExtra("did.chicapps.littlemix.extra.MERGE_AND_DELETE", false)) {
						boolean changed = false;
						// Merging a file into itself is skipped. The merge only happens when a map
						// for the filename is already stored; otherwise nothing changes and no
						// LOADED broadcast is sent.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								if (map != null) {
									map.deleteListener = deleteListener;
									map.statusListener = itemListener;
									// Add everything in the current map to the newly-loaded map
									if (map != currentMap && currentMap != null) {
										map.mergeFrom(currentMap);
									}
									// Now use it as the current map
									currentMap = map;
									// The merged map is stored under currentFilename. The entry
									// under the loaded filename is removed further down, and that
									// file is deleted.
									registerCacheMap(currentFilename, currentMap);
								}
								// Delete the file to which the filename is mapped
								File saveFile = getFileStreamPath(filename);
								// Kept for the error message, because the deletion result arrives
								// later on the callback.
								String filePath = saveFile.getAbsolutePath();
								if (saveFile.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(success -> {
										if (!success) {
											broadcastErrorMessage(filename, getString(R.string
													.unable_to_delete_file, filePath));
										}
									});
									deleteTask.execute(filePath);
								}
								// The merged file is flagged as not found even while its
								// asynchronous deletion is still running.
								markNotFound(AudioCacheService.this, filename);
								// Set only when a stored map existed for the filename.
								changed = true;
								// Remove the map
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
							}
						}
						if (changed) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
						// loadingFilename still equals filename at this point, so when switchCache
						// finds no stored map its own loadCacheFile call is skipped rather than
						// starting the same load again. loadingFilename is cleared only after the
						// LOADED broadcast.
						switchCache(filename, true);
						// Loading a queued filename also satisfies the queue.
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						// Here it's safe to send a broadcast saying this file is loaded and ready for
						// editing
						broadcastLoaded(filename);
						// Cleared last, after switchCache and the broadcast.
						loadingFilename = "";
					}
				}
			}
			else if ("did.chicapps.littlemix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("did.chicapps.littlemix.extra.FILENAME");
				// A cancel for any file other than the one being loaded is ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("did.chicapps.littlemix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("did.chicapps.littlemix.extra.FILENAME");
				// Errors during a merge are ignored; otherwise report the error
				if (!intent.getBooleanExtra("did.chicapps.littlemix.extra.MERGE_AND_DELETE", false)
						&& filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("did.chicapps.littlemix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("did.chicapps.littlemix.extra.FILENAME");
				// A missing file to merge is only recorded
				if (intent.getBooleanExtra("did.chicapps.littlemix.extra.MERGE_AND_DELETE", false)) {
					// With MERGE_AND_DELETE only the preference flag is set; no error is
					// broadcast.
					markNotFound(AudioCacheService.this, filename);
				}
				// A file not found for the currently-loaded filename must generate an error
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Listener for broadcasts indicating a cached item (i.e., its filesize and path) has been updated
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The AudioCacheUpdater has recorded a download in another cache file.
			if ("did.chicapps.littlemix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("did.chicapps.littlemix.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("did.chicapps.littlemix.extra.PATH");
					if (intent.getBooleanExtra("did.chicapps.littlemix.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(
								"did.chicapps.littlemix.extra.AUTOPLAY_INTENT");
						// Send the autoplay if one has been supplied
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException cancelled) {
								// ignore
							}
						}
					}
					// The download is tracked by this service...
					if (isPendingDownload(fromUri)) {
						// The set is dropped when it becomes empty; isPendingDownload treats null
						// as "nothing pending".
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Only downloads tracked in pendingDownloads hold a share of the
						// foreground notification.
						activeDownloads--;
						// Stop the foreground notification once all pending downloads have finished
						if (activeDownloads <= 0) {
							// The count is clamped, so an extra result for an untracked download
							// cannot push it below zero.
							activeDownloads = 0;
							// The map is saved before leaving foreground mode, once the last
							// download has finished.
							saveIfChanged();
							stopForeground(true);
						}
					}					// ...or not
					else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("did.chicapps.littlemix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("did.chicapps.littlemix.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						// Stop the foreground notification once all pending downloads have finished
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("did.chicapps.littlemix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("did.chicapps.littlemix.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						// Stop the foreground notification once all pending downloads have finished
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Listener for messages from a {@link FileDownloader}, sent when an item was downloaded
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String myAudioCacheFilename =
					intent.getStringExtra("did.chicapps.littlemix.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was started while this filename was current, because
			// startDownload puts currentFilename into this extra. After a switch, results for the
			// old file arrive with myCurrentMapDownload false.
			boolean myCurrentMapDownload = myAudioCacheFilename != null && myAudioCacheFilename.equals
					(currentFilename);
			// Messages may also arrive for downloads started for another cache file; those are only handled
			// when the current map already knows the item
			if ("did.chicapps.littlemix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("did.chicapps.littlemix.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (myCurrentMapDownload || currentMap
						.hasItem(fromUri))) {
					String toPath = intent.getStringExtra("did.chicapps.littlemix.extra.TO_PATH");
					currentMap.setItemStatus(fromUri, ItemStatus.DOWNLOADING);
					addPendingDownload(fromUri);
					Intent callbackIntent = new Intent();
					callbackIntent.setAction("did.chicapps.littlemix.AudioCache.broadcast.DOWNLOADING");
					callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					callbackIntent.putExtra("did.chicapps.littlemix.extra.FROM_URI", fromUri);
					callbackIntent.putExtra("did.chicapps.littlemix.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(callbackIntent);
				}
			}
			if ("did.chicapps.littlemix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("did.chicapps.littlemix.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (myCurrentMapDownload || currentMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("did.chicapps.littlemix.extra.TO_PATH");
						currentMap.setCached(fromUri, true);
						currentMap.setItemStatus(fromUri, ItemStatus.DOWNLOADED);
						if (intent.getBooleanExtra("did.chicapps.littlemix.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(
									"did.chicapps.littlemix.extra.AUTOPLAY_INTENT");
							// Send the autoplay if one has been supplied
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException cancelled) {
									// ignore
								}
							}
						}
						// Read before the entry is removed below; once it is removed,
						// isPendingDownload would return false and activeDownloads would never be
						// decremented for this download.
						boolean pendingDownload = myCurrentMapDownload || isPendingDownload(fromUri);
						// Remove the completed pending download entry
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Only a download of this service holds the foreground notification
						if (pendingDownload) {
							activeDownloads--;
							// Stop the foreground notification once all pending downloads have finished
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for another cache file is recorded in that file by an AudioCacheUpdater
					if (!myCurrentMapDownload) {
						String audioCacheFileToPath = intent.getStringExtra("did.chicapps.littlemix.extra.TO_PATH");
						// Send the request if the parameters are valid
						if (myAudioCacheFilename != null && !myAudioCacheFilename.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() && audioCacheFileToPath != null &&
								!audioCacheFileToPath.isEmpty()) {
							Intent updaterIntent = new Intent(
									"did.chicapps.littlemix.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							// All extras are copied, AUTOPLAY and AUTOPLAY_INTENT included, so the
							// updater reply can still trigger autoplay.
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("did.chicapps.littlemix.extra.AUDIO_CACHE_FILENAME",
									myAudioCacheFilename);
							updaterIntent.putExtra("did.chicapps.littlemix.extra.KEY", fromUri);
							updaterIntent.putExtra("did.chicapps.littlemix.extra.PATH", audioCacheFileToPath);
							// The same startForeground obligation applies to AudioCacheUpdater.
							android.support.v4.content.ContextCompat.startForegroundService
									(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}			// Ignore unexpected file downloads
			else if ("did.chicapps.littlemix.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("did.chicapps.littlemix.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (myCurrentMapDownload || currentMap
						.hasItem(fromUri))) {
					long progress = intent.getLongExtra("did.chicapps.littlemix.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("did.chicapps.littlemix.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("did.chicapps.littlemix.extra.TO_PATH");
					// Retrieve just the basename of the file for display
					String filename = "";
					if (toPath != null) {
						filename = toPath;
						int slash = toPath.lastIndexOf('/');
						if (slash < 0) {
							slash = toPath.lastIndexOf('\\');
						}
						if (slash >= 0) {
							filename = filename.substring(slash + 1);
						}
					}
					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)total, (int)progress, false)
							.build();
					// Same id as startForeground, so this replaces the content of the foreground
					// notification.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}			// Ignore unexpected messages
			else if ("did.chicapps.littlemix.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("did.chicapps.littlemix.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (myCurrentMapDownload || currentMap
						.hasItem(fromUri))) {
					// The status changes for any item the current map knows; the counters change
					// only for tracked downloads.
					currentMap.setItemStatus(fromUri, ItemStatus.CANCELLED);
					// Only a download of this service or one we're already tracking holds the
					// foreground notification
					if (myCurrentMapDownload || isPendingDownload(fromUri)) {
						// Remove the cancelled pending download entry
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}			// Ignore the error if it's a download we didn't request
			else if ("did.chicapps.littlemix.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("did.chicapps.littlemix.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (myCurrentMapDownload || currentMap
						.hasItem(fromUri))) {
					currentMap.setItemStatus(fromUri, ItemStatus.ERROR);
					// Retrieve an error message from the caller
					String errorMessage = intent.getStringExtra("did.chicapps.littlemix.extra.ERROR_MESSAGE");
					// A non-empty message is sent in the FILE extra. broadcastErrorMessage puts
					// its message in ERROR_MESSAGE instead.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent callbackIntent = new Intent();
						callbackIntent.setAction("did.chicapps.littlemix.AudioCache.broadcast.ERROR");
						callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
						callbackIntent.putExtra("did.chicapps.littlemix.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(callbackIntent);
					}
					else {
						broadcastError();
					}
					// See comment for "Cancelled" above
					if (myCurrentMapDownload || isPendingDownload(fromUri)) {
						// Remove the failed pending download entry
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}


	/**
	 * URIs of the downloads started or tracked by this service
	 */
	private Set<String> pendingDownloads;

	/**
	 * Number of downloads holding the foreground notification
	 */
	private int activeDownloads;

	/**
	 * Timestamp of the last time the an {@link AudioCacheMap} file was saved
	 */
	private long lastSaveTime;

	/**
	 * Timestamp of the last time the an {@link AudioCacheMap} file was updated
	 */
	private long lastChangeTime;

	/**
	 * Filename, if any, that is currently invloved in a load or a save operation
	 */
	private String savingFilename;
	private String loadingFilename;

	/*
	 * Listeners for broadcasts from any outstanding downloads, saves, loads and updates
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private ConnectivityChecker connectivityChecker = new ConnectivityChecker();

	/*
	 * Notification to be shown during downloads
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Help function returns the capacity of all audio cache maps
	 * @return          The filecache's capacity, in number of files
	 */
	static int getCacheCapacity() {
		// Every cache map holds at most 1024 files.
		return 1024;
	}

	/**
	 * Add the given file name and cache map to the stored map of all cached audio caches
	 * @param filename  Filename of the cache
	 * @param map       An {@link AudioCacheMap}, or null to remove a stored map
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		// Add the map to the collection of all cache maps
		if (filename != null && filename.length() > 0) {
			// The map is created on first registration and shared by all instances.
			// ConcurrentHashMap rejects null values, so a null map removes the entry instead of
			// being put.
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Find the cache map with the given filename stored in the persistent map of such
	 * @param filename      The filename that was used to load or save the map
	 * @return              The stored map, or null if none was found
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		// Null for a null or empty filename, or when nothing has been registered yet.
		AudioCacheMap result = null;
		// Look the map up in the collection of all cache maps
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				result = cacheMaps.get(filename);
			}
		}
		return result;
	}

	/**
	 * Flag the given cache file as not found in the service's shared preferences
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			// The flag is stored under "notfound_" plus the filename, for example
			// "notfound_mix.cache". apply writes asynchronously.
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Create the intent sender to notify broadcast receivers of this service's current state
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		// Manager for the download notification
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8.0 or greater requires notification channels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Must match the channel id given to the builder in getNotificationBuilder.
			final String channelId = "audio_cache";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string
					.audio_manager_notification_channel), importance);
			// The channel has low importance, which means no sound. It is hidden on the lock
			// screen and has no badge, light or vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// This is a context-wide receiver, unlike the local ones below, and is unregistered first
		// in onDestroy.
		registerReceiver(connectivityChecker, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		// Create the current map, if necessary
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
		}
		// Register to listen for callbacks from all maps we use
		currentMap.statusListener = itemListener;
		// Create the managed downloader listener if necessary
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("did.chicapps.littlemix.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("did.chicapps.littlemix.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("did.chicapps.littlemix.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("did.chicapps.littlemix.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("did.chicapps.littlemix.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		// Create the saver receiver if necessary
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("did.chicapps.littlemix.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("did.chicapps.littlemix.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("did.chicapps.littlemix.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Comparisons against savingFilename and loadingFilename start from an empty
				// string.
				savingFilename = "";
			}
		}
		// Create the loader receiver if necessary
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("did.chicapps.littlemix.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("did.chicapps.littlemix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("did.chicapps.littlemix.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("did.chicapps.littlemix.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		// Create the updater receiver if necessary
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("did.chicapps.littlemix.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("did.chicapps.littlemix.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("did.chicapps.littlemix.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Help function starts the foreground notification and increments the active download count by one
	 */
	private void startForegroundNotification(Notification notification) {
		// Every call pairs with exactly one decrement when that download finishes, is cancelled or
		// fails. The foreground notification is dropped only when the count reaches zero.
		activeDownloads++;
		// The same notification id is reused for every download and for PROGRESS updates, so there
		// is only ever one download notification.
		startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(connectivityChecker);
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Cleared before the final saveIfChanged below, so startSaver does not skip the last
			// save because an earlier save of the same filename never reported back.
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Last chance to save the current map
		saveIfChanged();
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		// After destruction the item getters fall back to their empty defaults.
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returning START_NOT_STICKY means the system does not restart the service with a null
		// intent.
		String action = intent.getAction();
		// Start the service
		if (action.equals("did.chicapps.littlemix.AudioCache.action.START")) {
		}		// Save the current map, or the map with the filename in the intent
		else if (action.equals("did.chicapps.littlemix.AudioCache.action.SAVE_CACHE")) {
			// Caller can provide a filename to save
			String filename = intent.getStringExtra("did.chicapps.littlemix.extra.FILENAME");
			// Without a filename extra the current filename is used. If both are empty, startSaver
			// ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null &&
					currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// Are we saving only if something changed?
			boolean onlyIfChanged = intent.getBooleanExtra("did.chicapps.littlemix.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save is skipped unless a status change came after the last
			// completed save.
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(filename);
			}
		}		// Cause a load of the filename in the intent
		else if (action.equals("did.chicapps.littlemix.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("did.chicapps.littlemix.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null &&
					currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// A load of a file that is already loading is ignored by loadCacheFile.
			loadCacheFile(filename);
		}
		// The caller wants to directly make changes to the current cache
		else if (action.equals("did.chicapps.littlemix.AudioCache.action.SET_ITEM")) {
			// Not implemented
		}		// Download the item whose from: URI is in the intent extras
		else if (action.equals("did.chicapps.littlemix.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("did.chicapps.littlemix.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("did.chicapps.littlemix.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("did.chicapps.littlemix.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.littlemix.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}		// Directly delete the item whose tracking URI is in the intent extras
		else if (action.equals("did.chicapps.littlemix.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("did.chicapps.littlemix.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// We want onRebind() to be called
		return true;
	}

	final void saveCache(String filename) {
		// The current map is saved under the given filename, which may differ from
		// currentFilename; startSaver also registers the map under that name.
		startSaver(filename, currentMap);
	}

	@SuppressWarnings("WeakerAccess")
	public final void setItemSize(String fromUri, int size) {
		if (currentMap != null) {
			currentMap.setItemSize(fromUri, size);
		}
	}

	public final void setItemSizeAndStatus(String fromUri, int size, ItemStatus status) {
		if (currentMap != null) {
			currentMap.setItemSizeAndStatus(fromUri, size, status);
		}
	}

	public final void setItemStatus(String fromUri, ItemStatus status) {
		if (currentMap != null) {
			currentMap.setItemStatus(fromUri, status);
		}
	}

	@Override
	public final void setItemPinned(String fromUri, boolean pinned) {
		if (currentMap != null) {
			// Pinning maps directly onto the item's cached flag.
			currentMap.setCached(fromUri, pinned);
		}
	}

	@Override
	public final boolean queueDownload(String fromUri) {
		// No overwrite and no autoplay. The result is false when nothing was cached or queued.
		return startDownload(fromUri, false, false, null);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.littlemix.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.littlemix.extra.FROM_URI", fromUri);
		intent.putExtra("did.chicapps.littlemix.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.littlemix.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.littlemix.extra.FROM_URI", fromUri);
		intent.putExtra("did.chicapps.littlemix.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.littlemix.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.littlemix.extra.FROM_URI", fromUri);
		intent.putExtra("did.chicapps.littlemix.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.littlemix.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Generic error with an empty FILE extra, used where no item or message is known.
		intent.putExtra("did.chicapps.littlemix.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.littlemix.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.littlemix.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("did.chicapps.littlemix.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			// Created lazily and set back to null when it empties.
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	final boolean isPendingDownload(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Help function to save the current map, if it has changed
	 */
	private void saveIfChanged() {
		// Detect any changes since the last save and kick off a save in response
		if (hasChangedSinceSave()) {
			// An empty currentFilename means nothing is saved.
			startSaver(currentFilename, currentMap);
		}
	}

	/**
	 * Load a saved cache map from the given filename if not already loading
	 */
	final void loadCacheFile(String filename) {
		// Process the filename if it's valid
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			// Create an intent to launch the service that loads the designated filename.
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("did.chicapps.littlemix.extra.FILENAME", filename);
			// Set before the loader starts, so a repeat request for the same file is skipped until
			// a result clears it.
			loadingFilename = filename;
			startService(intent);
			// The queued filename is now being loaded
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * Replace the current {@link AudioCacheMap} with the one stored to match the given filename in the
	 * internal collection, or otherwise create a new map with that filename
	 * @param filename      Filename of the new map to use
	 * @param merging       True to merge the current map into the stored one
	 */
	final void switchCache(String filename, boolean merging) {
		// Is the desired cache map currently in use?
		AudioCacheMap map = getCacheMap(filename);
		// No stored map means a fresh empty map becomes current at once, and its contents are
		// loaded from the file.
		if (map == null) {
			// Create a new cache map
			currentMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
			currentMap.statusListener = itemListener;
			// Store it under the filename
			registerCacheMap(filename, currentMap);
			// Load the current cache map from its file
			loadCacheFile(filename);
		}
		else {
			// Replace the map listeners
			map.deleteListener = deleteListener;
			map.statusListener = itemListener;
			// Merge the current map into it
			if (merging && currentMap != null && map != currentMap) {
				map.mergeFrom(currentMap);
			}
			currentMap = map;
		}
		// The filename changes in both branches, after the map has been replaced.
		currentFilename = filename;
	}

	/**
	 * Has the current {@link AudioCacheMap} changed since the last time it was saved?
	 */
	private boolean hasChangedSinceSave() {
		// Strictly greater, so a change and a save in the same millisecond count as saved. For
		// example, a change at 1000 and a save at 1000 give false.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Start an {@link AudioCacheSaver} if there isn't one already working on filename
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		// The intent carries only the filename, so the map must be registered under that name
		// before the saver starts.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
			// Create an intent to launch the service that saves the designated filename.
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// Register the current filename and map so they will be saved
			AudioCacheService.registerCacheMap(filename, map);
			intent.putExtra("did.chicapps.littlemix.extra.FILENAME", filename);
			savingFilename = filename;
			// On Android 8.0 and later, startForegroundService obliges the started service to call
			// startForeground shortly after starting.
			android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	/**
	 * Help function gets the download notification builder, creating it on first use
	 * @return              An initialized builder
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		// One builder is shared, so settings from earlier builds, such as progress, stay on it
		// until they are overwritten.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)	// Notification can't be swiped away while downloads continue
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Queue the item at the given URI for download into the current map, unless it is already being
	 * downloaded or is already cached and present
	 * @param fromUri           The URI of the item
	 * @param overwrite         True to download the item even if it is already cached
	 * @param playWhenDownloaded    True to start playback when the item has been downloaded
	 * @param autoplayIntent    If not null, the intent to send to autoplay the item
	 * @return                  True if the item is cached, pending or queued up for download
	 */
	@Override
	public final boolean startDownload(String fromUri, boolean overwrite, boolean playWhenDownloaded,
			PendingIntent autoplayIntent) {
		// Already being downloaded
		if (isPendingDownload(fromUri)) {
			// A repeated request for a download already in progress succeeds without starting a
			// second one.
			return true;
		}
		// Test conditions for running the download in this service
		if (currentMap != null && fromUri != null && fromUri.length() > 0) {
			// Item is cached and the caller doesn't allow overwrites, so report that the file is in the
			// map if it exists
			if (!overwrite && currentMap.isCached(fromUri)) {
				String toPath = currentMap.getItemPath(fromUri);
				// A cached item whose file is gone falls through and is downloaded again.
				if (new File(toPath).exists()) {
					currentMap.setItemStatus(fromUri, ItemStatus.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}
			// Without connectivity nothing is queued, no notification is shown, and the method
			// returns false.
			if (ConnectivityChecker.isAvailable()) {
				// Foreground mode starts before the downloader is launched and counts this
				// download in activeDownloads.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				currentMap.setItemStatus(fromUri, ItemStatus.QUEUED);
				// Ensure the download folder exists
				new File(currentMap.getDirectory()).mkdirs();
				// Generate the path for the downloaded file and store it in the map
				String toPath = currentMap.createItemPath(fromUri);
				currentMap.setItemPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("did.chicapps.littlemix.extra.FROM_URI", fromUri);
				intent.putExtra("did.chicapps.littlemix.extra.TO_PATH", currentMap.getItemPath(fromUri));
				intent.putExtra("did.chicapps.littlemix.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("did.chicapps.littlemix.extra.AUTOPLAY", playWhenDownloaded);
				intent.putExtra("did.chicapps.littlemix.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("did.chicapps.littlemix.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("did.chicapps.littlemix.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The overwrite argument only decides whether the cache check above is bypassed;
				// the downloader always receives false here.
				intent.putExtra("did.chicapps.littlemix.extra.OVERWRITE", false);
				ArrayList<String> extraMimeTypes = new ArrayList<>();
				// Don't allow a generic web page
				extraMimeTypes.add("text/html");
				intent.putStringArrayListExtra("did.chicapps.littlemix.extra.UNACCEPTABLE_MIME_TYPES",
						extraMimeTypes);
				startService(intent);
				// Added after the downloader starts. A later DOWNLOADING broadcast adds it again,
				// which the set ignores.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean deleteItem(String fromUri) {
		boolean result = false;
		// Only a cached item of the current map can be deleted
		if (currentMap != null && fromUri != null && fromUri.length() > 0) {
			if (currentMap.isCached(fromUri)) {
				// The result is true for any cached item, even when the path is empty or the
				// asynchronous delete later fails.
				result = true;
				final String toPath = currentMap.getItemPath(fromUri);
				if (toPath != null && toPath.length() > 0) {
					File existing = new File(toPath);
					if (existing.exists()) {
						// The map is marked uncached only after the file is actually deleted.
						FileDeleteTask deleteTask = new FileDeleteTask(success -> {
							if (success) {
								currentMap.setCached(fromUri, false);
								currentMap.setItemStatus(fromUri, ItemStatus.READY);
								broadcastDeleted(fromUri, toPath);
							}
							else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
										toPath));
							}
						});
						deleteTask.execute(toPath);
					}
					else {
						// The file is already gone, so the item is marked uncached without a
						// DELETED broadcast.
						currentMap.setCached(fromUri, false);
						currentMap.setItemStatus(fromUri, ItemStatus.READY);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the item of the current map, or an empty item without a current map
	 */
	public final CacheItem getItem(String fromUri) {
		if (currentMap != null) {
			return currentMap.getItem(fromUri);
		}
		// Callers always get an item, never null, even without a current map.
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String fromUri) {
		if (currentMap != null) {
			return currentMap.hasItem(fromUri);
		}
		return false;
	}

	@Override
	public final boolean isItemCached(String fromUri) {
		if (currentMap != null) {
			return currentMap.isCached(fromUri);
		}
		return false;
	}

	@Override
	public final String getCacheDirectory() {
		if (currentMap != null) {
			return currentMap.getDirectory();
		}
		return "";
	}

	/**
	 * Help method returns the item's path, or an empty string without a current map
	 */
	@Override
	public final String getItemPath(String fromUri) {
		if (currentMap != null) {
			return currentMap.getItemPath(fromUri);
		}
		return "";
	}

	// The item's file name, or an empty string without a current map
	@Override
	public final String getItemFileName(String fromUri) {
		if (currentMap != null) {
			return currentMap.getItemFileName(fromUri);
		}
		return "";
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.littlemix.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.littlemix.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.littlemix.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.littlemix.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
}
