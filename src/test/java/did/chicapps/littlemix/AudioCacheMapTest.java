/*
 * Tests the cache map on its own under Robolectric: least recently used eviction with file
 * deletion and its report, merging in which the other map's items win, and unique item paths with
 * a JSON round trip through writeTo and readFrom.
 */
package did.chicapps.littlemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import did.chicapps.littlemix.CacheItem.ItemStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void oneItemPastCapacityDropsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
		List<String> reports = new ArrayList<>();
		// With capacity 2, adding a third URI drops the least recently used one.
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) ->
				reports.add(fromUri + " " + toPath + " " + success));
		File oldest = File.createTempFile("oldest", ".mp3");
		map.setItemPath("https://music.example/a.mp3", oldest.getPath());
		map.setCached("https://music.example/b.mp3", true);
		// Using a makes b the least recently used
		map.getItem("https://music.example/a.mp3");
		// c is the third item, so b, now least recently used, is dropped; b's path is empty, so no
		// file is deleted and nothing is reported.
		map.setCached("https://music.example/c.mp3", true);
		assertFalse(map.hasItem("https://music.example/b.mp3"));
		assertTrue(reports.isEmpty());

		// d makes three again, and a is now the eldest because it was last used before c was
		// added. Its temp file exists, so it is deleted and reported with success true.
		map.setCached("https://music.example/d.mp3", true);
		assertFalse(map.hasItem("https://music.example/a.mp3"));
		assertFalse(oldest.exists());
		assertEquals(List.of("https://music.example/a.mp3 " + oldest.getPath() + " true"), reports);
		assertTrue(map.hasItem("https://music.example/c.mp3"));
	}

	@Test
	public void mergeFromReplacesItemsOfTheSameUri() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setItemStatus("https://music.example/a.mp3", ItemStatus.ERROR);
		map.setItemStatus("https://music.example/b.mp3", ItemStatus.QUEUED);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setItemSizeAndStatus("https://music.example/a.mp3", 5, ItemStatus.DOWNLOADED);
		other.setCached("https://music.example/c.mp3", true);

		map.mergeFrom(other);
		assertEquals(ItemStatus.DOWNLOADED, map.getItem("https://music.example/a.mp3").status);
		assertEquals(5, map.getItem("https://music.example/a.mp3").size);
		assertEquals(ItemStatus.QUEUED, map.getItem("https://music.example/b.mp3").status);
		assertTrue(map.isCached("https://music.example/c.mp3"));
	}

	@Test
	public void itemPathsAreUniqueAndSurviveAWriteAndRead() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		String first = map.createItemPath("https://one.example/song.mp3");
		map.setItemPath("https://one.example/song.mp3", first);
		// Both URIs end in song.mp3, so the second gets a numbered name. The first URI gets its
		// own path back because isPathOfAnother skips the asking URI.
		String second = map.createItemPath("https://two.example/song.mp3");
		assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
		assertNotEquals(first, second);
		assertEquals(first, map.createItemPath("https://one.example/song.mp3"));
		map.setItemPath("https://two.example/song.mp3", second);
		map.setItemSizeAndStatus("https://two.example/song.mp3", 42, ItemStatus.DOWNLOADED);
		map.setCached("https://two.example/song.mp3", true);
		File file = File.createTempFile("cache", ".json");
		map.writeTo(file);

		AudioCacheMap read = new AudioCacheMap(10, null);
		read.readFrom(file);
		// Fields come back from readFrom as written; the first item was only given a path, so its
		// cached flag stays false.
		assertEquals(first, read.getItemPath("https://one.example/song.mp3"));
		assertEquals(new File(second).getName(), read.getItemFileName("https://two.example/song.mp3"));
		CacheItem item = read.getItem("https://two.example/song.mp3");
		assertEquals(42, item.size);
		assertEquals(ItemStatus.DOWNLOADED, item.status);
		assertTrue(item.cached);
		assertFalse(read.isCached("https://one.example/song.mp3"));
	}
}
