/*
 * Robolectric tests of the static Cache API: cache keys, data and media round trips, what the
 * cache directory holds on disk, and the queue-driven CachingService. setUp calls Cache.initCache
 * before each test, and each test uses its own URLs. Two tests read the private CACHE_DIR field by
 * reflection to inspect or fill the cache directory.
 */
package com.valvorix.nativeapplib;

import static ait.com.locationfaker.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valvorix.nativeapplib.BaseDataArrayListTest.Thing;
import com.valvorix.nativeapplib.caching.Cache;
import com.valvorix.nativeapplib.caching.CachingService;
import com.valvorix.nativeapplib.data.DataCollection;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Cache.initCache(app);
	}

	/**
	 * Builds Thing items with the given ids so tests can check results with containsId.
	 */
	private static ArrayList<Thing> things(String... ids) {
		ArrayList<Thing> ret = new ArrayList<Thing>();
		for (String id : ids) {
			ret.add(new Thing(id));
		}
		return ret;
	}

	@Test
	public void cacheKeysLeaveOutTheUpdateParams() {
		BasicNameValuePair a = new BasicNameValuePair("a", "1"), b = new BasicNameValuePair("b", "x");
		BasicNameValuePair ts = new BasicNameValuePair("timestamp", "5"), rt = new BasicNameValuePair("request_type", "1");
		// The timestamp and request_type pairs are left out. The rest are appended in order after
		// "?", joined by "&".
		assertEquals("http://h/p?a=1&b=x", Cache.getURLForCaching("http://h/p", Arrays.asList(a, ts, rt, b)));
		// A URL that already has a query gets the extra pairs after "&".
		assertEquals("http://h/p?z=0&a=1", Cache.getURLForCaching("http://h/p?z=0", Arrays.asList(a)));
		// When every pair is left out, no "?" is added.
		assertEquals("http://h/p", Cache.getURLForCaching("http://h/p", Arrays.asList(ts)));
		assertEquals("http://h/p", Cache.getURLForCaching("http://h/p", null));
	}

	@Test
	public void cachedDataComesBackEncryptedAtRestAndIsNotRewrittenWithinTheInterval() throws Exception {
		String url = "http://h/round?a=1";
		Cache.cacheData(url, things("r1", "r2"), false, 10000);
		DataCollection<Thing> back = Cache.getDataFromCache("http://h/round", Arrays.asList(new BasicNameValuePair("a", "1")));
		assertEquals(2, back.size());
		assertTrue(back.containsId("r2"));
		Field dir = Cache.class.getDeclaredField("CACHE_DIR");
		dir.setAccessible(true);
		File[] files = new File((String) dir.get(null)).listFiles();
		assertTrue(files.length > 0);
		for (File f : files) {
			// ISO-8859-1 maps each byte to one character, so any file can be searched this way. No
			// cache file may hold the text "r2" as raw bytes.
			assertFalse(f.isFile() && new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("r2"));
		}

		// Rewriting within 10000 leaves the old entry in place, so "r1" is still there. With 0 the
		// entry is replaced and holds 1 item.
		Cache.cacheData(url, things("new"), false, 10000);
		assertTrue(Cache.getDataFromCache(url, null).containsId("r1"));
		Cache.cacheData(url, things("new"), false, 0);
		assertEquals(1, Cache.getDataFromCache(url, null).size());
		// A URL never cached gives null, not an empty collection.
		assertNull(Cache.getDataFromCache("http://h/never", null));
	}

	@Test
	public void anEntryBelongsToExactlyItsOwnUrl() {
		Cache.cacheData("http://h/regions?area=inland", things("i1"), false, 10000);
		Cache.cacheData("http://h/regions", things("r1", "r2", "r3"), false, 10000);
		// Three items come back, so the entry written under the "?area=inland" URL was not picked
		// up for the bare URL.
		assertEquals(3, Cache.getDataFromCache("http://h/regions", null).size());
	}

	@Test
	public void isDataCachedFindsWhatCacheDataWrote() {
		List<BasicNameValuePair> params = Arrays.asList(new BasicNameValuePair("q", "kept"));
		assertFalse(Cache.isDataCached("http://h/check", params));
		// Data written under the key from getURLForCaching is what isDataCached looks up for the
		// same URL and pairs.
		Cache.cacheData(Cache.getURLForCaching("http://h/check", params), things("c"), false, 3600);
		assertTrue(Cache.isDataCached("http://h/check", params));
	}

	@Test
	public void aFullCacheIsEmptiedAndStillTakesDataAndMedia() throws Exception {
		Field dir = Cache.class.getDeclaredField("CACHE_DIR");
		dir.setAccessible(true);
		RandomAccessFile big = new RandomAccessFile(new File((String) dir.get(null), "big"), "rw");
		// A 31 MB file fills the cache directory. The test expects data and media writes to
		// succeed after it.
		big.setLength(31 * 1024 * 1024);
		big.close();
		Cache.cacheData("http://h/after-full", things("f"), false, 0);
		assertTrue(Cache.getDataFromCache("http://h/after-full", null).containsId("f"));
		Cache.cacheMedia("http://h/after-full.png", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), false, false);
		assertTrue(Cache.isCachedMedia("http://h/after-full.png"));
	}

	@Test
	public void persistentDataIsFoundFirst() {
		Cache.cacheData("http://h/both", things("plain"), false, 10000);
		Cache.cacheData("http://h/both", things("kept"), true, 10000);
		// The same URL is written plainly and then with true. The lookup returns the true write
		// ("kept").
		assertTrue(Cache.getDataFromCache("http://h/both", null).containsId("kept"));
	}

	@Test
	public void mediaFilesRoundTrip() {
		String url = "http://h/img.png";
		assertFalse(Cache.isCachedMedia(url));
		Cache.cacheMedia(url, Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888), true, false);
		assertTrue(Cache.isCachedMedia(url));
		// The cached 6×4 bitmap comes back 6 wide when read with 1 and 0.
		assertEquals(6, Cache.getBitmapFromCache(url, 1, 0).getWidth());
	}

	@Test
	public void cachingServiceCachesQueuedDataInTheBackground() throws Exception {
		CachingService.addDataToQueue(app, "http://h/queued", things("q1"), 0, false);
		// addDataToQueue only starts the service with an intent, which Robolectric records without
		// running. The test takes that intent and drives the service's create and startCommand
		// itself.
		Intent queued = shadowOf(app).getNextStartedService();
		Robolectric.buildService(CachingService.class, queued).create().startCommand(0, 1);
		// Polled, because the service writes the data in the background.
		waitFor(() -> Cache.getDataFromCache("http://h/queued", null) != null);
		assertTrue(Cache.getDataFromCache("http://h/queued", null).containsId("q1"));
	}
}
