/*
 * Tests the workers that AudioCacheService starts, against a loopback HTTP server that serves the
 * same bytes under an audio type and under a web page type. Each test sends an action intent to
 * the service's onStartCommand, then drains the started services with Android.runStartedServices.
 * It checks the broadcasts gathered by Android.listen, the files in app storage and the items in
 * the cache map. AsyncTasks run inline, so every worker has finished before the next assertion.
 */
package did.chicapps.littlemix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import did.chicapps.littlemix.CacheItem.ItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The services that AudioCacheService starts, each handed the intent it was started with
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {

	private static final String BROADCAST = "did.chicapps.littlemix.AudioCache.broadcast.";
	private static final byte[] SONG = "not really an mp3".getBytes();

	private HttpServer server;
	private String song;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Running each AsyncTask at once on the calling thread makes the workers' results visible
		// as soon as runStartedServices returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free loopback port, which is read back into the song URL
		// once the server is bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Both paths reply with the same bytes, so refusing the text/html one can only come from
		// its Content-Type header.
		for (String type : new String[] {"audio/mpeg", "text/html"}) {
			server.createContext("/" + type, exchange -> {
				exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
				// A fixed length equal to the body is sent, so the client reads exactly 17 bytes
				// for "not really an mp3".
				exchange.sendResponseHeaders(200, SONG.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(SONG);
				}
			});
		}
		server.start();
		// The song URL ends in "/audio/mpeg", so it hits the audio context; swapping that path for
		// "/text/html" gives the web page.
		song = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/mpeg";
		service = Android.create(AudioCacheService.class, null).get();
	}

	@After
	public void tearDown() {
		Android.tearDown();
		// A delay of 0 stops the server at once, freeing the port before the next test.
		server.stop(0);
	}

	private static Intent action(String name) {
		return new Intent("did.chicapps.littlemix.AudioCache.action." + name, null, Android.context(),
				AudioCacheService.class);
	}

	private static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : intents) {
			// Strips the shared prefix, so
			// "did.chicapps.littlemix.AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED"; only
			// broadcasts registered with that prefix are listened for.
			actions.add(intent.getAction().substring(BROADCAST.length()));
		}
		return actions;
	}

	@Test
	public void downloadCachesTheServedTrackOnceAndRefusesAWebPage() throws Exception {
		List<Intent> broadcasts = Android.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
				BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");
		// The autoplay PendingIntent carries a test-only action, so it can be picked out from the
		// application's sent broadcasts.
		PendingIntent autoplay = PendingIntent.getBroadcast(Android.context(), 0,
				new Intent("did.chicapps.littlemix.test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(action("DOWNLOAD").putExtra("did.chicapps.littlemix.extra.FROM_URI", song)
				.putExtra("did.chicapps.littlemix.extra.AUTOPLAY", true)
				.putExtra("did.chicapps.littlemix.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
		Android.runStartedServices();

		assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions(broadcasts));
		assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(song)).toPath()));
		assertTrue(service.isItemCached(song));
		assertEquals(ItemStatus.DOWNLOADED, service.getItem(song).status);
		// The first broadcast the application sent must be the autoplay intent, which shows that
		// the AUTOPLAY extra made the download fire it.
		assertEquals("did.chicapps.littlemix.test.AUTOPLAY",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

		// The listener list keeps growing, so it is cleared to check only the second request.
		broadcasts.clear();
		service.onStartCommand(action("DOWNLOAD").putExtra("did.chicapps.littlemix.extra.FROM_URI", song), 0, 2);
		Android.runStartedServices();
		assertEquals(List.of("ALREADY_IN_CACHE"), actions(broadcasts));
		// On a cache hit the cache service must not have posted a foreground notification.
		assertNull(shadowOf(service).getLastForegroundNotification());

		broadcasts.clear();
		String page = song.replace("audio/mpeg", "text/html");
		service.onStartCommand(action("DOWNLOAD").putExtra("did.chicapps.littlemix.extra.FROM_URI", page), 0, 3);
		Android.runStartedServices();
		assertEquals(List.of("DOWNLOADING", "ERROR"), actions(broadcasts));
		// The refused page is still kept as an item, in the ERROR state, but it is not counted as
		// cached.
		assertEquals(ItemStatus.ERROR, service.getItem(page).status);
		assertFalse(service.isItemCached(page));
	}

	@Test
	public void aSavedCacheComesBackAfterARestartAndAMissingOneIsAnError() throws Exception {
		List<Intent> broadcasts = Android.listen(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
		// The pinned song is the only entry, so seeing it cached after the load shows that it came
		// from saved.json.
		service.setItemPinned(song, true);
		service.onStartCommand(action("SAVE_CACHE").putExtra("did.chicapps.littlemix.extra.FILENAME", "saved.json"),
				0, 1);
		Android.runStartedServices();
		assertEquals(List.of("SAVED"), actions(broadcasts));

		// As after a restart, no map is registered any more
		AudioCacheService.registerCacheMap("saved.json", null);
		// A fresh service stands in for the restarted process and has to read the file rather than
		// reuse a registered map.
		AudioCacheService restarted = Android.create(AudioCacheService.class, null).get();
		restarted.onStartCommand(action("LOAD_CACHE").putExtra("did.chicapps.littlemix.extra.FILENAME",
				"saved.json"), 0, 1);
		Android.runStartedServices();
		// The list is not cleared in this test, so each check sees every broadcast so far, in
		// order.
		assertEquals(List.of("SAVED", "LOADED"), actions(broadcasts));
		assertTrue(restarted.isItemCached(song));
		// Without a filename the current file is loaded again
		restarted.onStartCommand(action("LOAD_CACHE"), 0, 2);
		Android.runStartedServices();
		assertEquals(List.of("SAVED", "LOADED", "LOADED"), actions(broadcasts));

		// Switching to a file that was never saved makes the load worker broadcast ERROR.
		restarted.switchCache("missing.json", false);
		Android.runStartedServices();
		assertEquals(List.of("SAVED", "LOADED", "LOADED", "ERROR"), actions(broadcasts));
	}

	@Test
	public void mergeAndDeleteJoinsASavedFileToTheCurrentMap() throws Exception {
		List<Intent> loaded = Android.listen(BROADCAST + "LOADED");
		service.setItemPinned(song, true);
		service.onStartCommand(action("SAVE_CACHE").putExtra("did.chicapps.littlemix.extra.FILENAME", "old.json"),
				0, 1);
		Android.runStartedServices();
		// A queued item that exists only in the current map shows that the merge keeps current
		// entries as well as adding saved ones.
		service.setItemStatus("https://music.example/new.mp3", ItemStatus.QUEUED);

		// The loader is driven directly with MERGE_AND_DELETE, so old.json is merged into the
		// current map and then removed.
		Android.create(AudioCacheLoader.class, new Intent(Android.context(), AudioCacheLoader.class)
				.putExtra("did.chicapps.littlemix.extra.FILENAME", "old.json")
				.putExtra("did.chicapps.littlemix.extra.MERGE_AND_DELETE", true)).startCommand(0, 1);
		Android.idle();
		// The merge reports itself with one LOADED broadcast.
		assertEquals(1, loaded.size());
		assertTrue(service.isItemCached(song));
		assertTrue(service.hasItem("https://music.example/new.mp3"));
		assertFalse(Android.context().getFileStreamPath("old.json").exists());
	}

	@Test
	public void aTrackDownloadedForAnotherCacheFileIsRecordedThere() throws Exception {
		List<Intent> downloaded = Android.listen(BROADCAST + "DOWNLOADED");
		service.switchCache("first.json", false);
		service.onStartCommand(action("DOWNLOAD").putExtra("did.chicapps.littlemix.extra.FROM_URI", song), 0, 1);
		// The cache is switched after the download is queued but before the worker runs, so the
		// track has to be recorded in first.json, not in the now-current map.
		service.switchCache("second.json", false);
		Android.runStartedServices();

		assertEquals(1, downloaded.size());
		assertFalse(service.hasItem(song));
		// The saved first.json is read into a separate map, so the check does not depend on the
		// service's current map.
		AudioCacheMap first = new AudioCacheMap(10, null);
		first.readFrom(Android.context().getFileStreamPath("first.json"));
		assertTrue(first.isCached(song));
		assertEquals(ItemStatus.DOWNLOADED, first.getItem(song).status);
		// The recorded size is the served body length, 17 bytes.
		assertEquals(SONG.length, first.getItem(song).size);
	}
}
