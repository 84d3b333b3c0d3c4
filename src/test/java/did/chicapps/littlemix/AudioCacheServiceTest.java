/*
 * Tests the audio cache service under Robolectric, using the Android helper to create services,
 * collect local broadcasts and tear both down after each test. One test binds to the service and
 * checks that a status change reaches both its listener and a STATUS_CHANGE broadcast. The others
 * drive it through start intents built by action. They check that DELETE removes only a known
 * item's file, and that after a connectivity broadcast reports no network, DOWNLOAD starts nothing
 * while DELETE still works.
 */
package did.chicapps.littlemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import did.chicapps.littlemix.CacheItem.ItemStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String TRACK = "https://music.example/tracks/song.mp3";

	@After
	public void tearDown() {
		Android.tearDown();
	}

	private static Intent action(String name) {
		// Each action is an explicit intent to the service with the AudioCache action prefix and
		// TRACK as FROM_URI; callers override FROM_URI with a later putExtra.
		return new Intent("did.chicapps.littlemix.AudioCache.action." + name, null, Android.context(),
				AudioCacheService.class).putExtra("did.chicapps.littlemix.extra.FROM_URI", TRACK);
	}

	@Test
	public void boundClientPinsATrackAndHearsItsStatus() {
		List<Intent> changes = Android.listen("did.chicapps.littlemix.AudioCache.broadcast.STATUS_CHANGE");
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) Android.create(
				AudioCacheService.class, null).get().onBind(new Intent(Android.context(), AudioCacheService.class));
		AudioCacheService service = binder.getService();
		List<ItemStatus> heard = new ArrayList<>();
		service.setListener((fromUri, status) -> heard.add(status));

		service.setItemPinned(TRACK, true);
		service.setItemStatus(TRACK, ItemStatus.QUEUED);
		// idle delivers the queued local broadcasts, so the STATUS_CHANGE one has reached the
		// receiver before the asserts.
		Android.idle();

		assertTrue(service.hasItem(TRACK));
		// The assert expects pinning alone to make the item count as cached.
		assertTrue(service.isItemCached(TRACK));
		assertEquals(ItemStatus.QUEUED, service.getItem(TRACK).status);
		assertTrue(service.getCacheDirectory().endsWith("/Music/littlemix"));
		assertEquals(List.of(ItemStatus.QUEUED), heard);
		assertEquals(1, changes.size());
		assertEquals("QUEUED", changes.get(0).getStringExtra("did.chicapps.littlemix.extra.STATUS"));
		assertEquals(TRACK, changes.get(0).getStringExtra("did.chicapps.littlemix.extra.FILE"));
	}

	@Test
	public void deleteRemovesACachedFileAndIgnoresAnUnknownTrack() throws Exception {
		// Runs AsyncTask work on the calling thread, so it has finished by the asserts that
		// follow.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		List<Intent> deleted = Android.listen("did.chicapps.littlemix.AudioCache.broadcast.DELETED");
		AudioCacheService service = Android.create(AudioCacheService.class, null).get();
		File file = File.createTempFile("song", ".mp3");
		// currentMap is set directly to give the item a path to a real temp file.
		service.currentMap.setItemPath(TRACK, file.getPath());
		service.setItemPinned(TRACK, true);

		// An unknown URI must neither delete the file, broadcast DELETED nor add an item.
		service.onStartCommand(action("DELETE").putExtra("did.chicapps.littlemix.extra.FROM_URI", "https://music.example/none.mp3"), 0, 1);
		Android.idle();
		assertTrue(file.exists());
		assertTrue(deleted.isEmpty());
		assertFalse(service.hasItem("https://music.example/none.mp3"));

		service.onStartCommand(action("DELETE"), 0, 2);
		Android.idle();
		assertFalse(file.exists());
		assertFalse(service.isItemCached(TRACK));
		assertEquals(1, deleted.size());
		assertEquals(file.getPath(), deleted.get(0).getStringExtra("did.chicapps.littlemix.extra.TO_PATH"));
	}

	@Test
	public void withoutConnectivityDownloadQueuesNothingButDeleteStillWorks() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService service = Android.create(AudioCacheService.class, null).get();
		File file = File.createTempFile("song", ".mp3");
		service.currentMap.setItemPath("https://music.example/kept.mp3", file.getPath());
		service.setItemPinned("https://music.example/kept.mp3", true);
		Context context = Android.context();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = connectivity.getActiveNetworkInfo();
		// The broadcast that follows lets ConnectivityChecker find no active network and record
		// that none is connected.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Android.idle();
		try {
			service.onStartCommand(action("DOWNLOAD"), 0, 1);
			// Offline, no service start, no item and no foreground notification are expected.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
			assertFalse(service.hasItem(TRACK));
			assertNull(shadowOf(service).getLastForegroundNotification());

			service.onStartCommand(action("DELETE").putExtra("did.chicapps.littlemix.extra.FROM_URI",
					"https://music.example/kept.mp3"), 0, 2);
			Android.idle();
			assertFalse(file.exists());
		}
		finally {
			// Connected again, for the tests that follow
			shadowOf(connectivity).setActiveNetworkInfo(connected);
			context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			Android.idle();
		}
		assertTrue(ConnectivityChecker.isAvailable());
	}
}
