/*
 * Robolectric tests run AsyncBitmapLoader and BitmapHelper against a local HTTP server that sends
 * the same 40×20 PNG for every request and counts requests in hits. setUp initialises the cache,
 * encodes the PNG once and starts the server, and tearDown stops it. Each test builds media with
 * image(), whose static counter gives every call a new URL, so nothing cached by an earlier load
 * can answer a later one. Loads finish asynchronously, so tests poll with waitFor until the view
 * shows a loaded drawable. They then use hits to tell a network fetch from a memory hit.
 */
package com.valvorix.nativeapplib;

import static ait.com.locationfaker.TestSupport.settle;
import static ait.com.locationfaker.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ait.com.locationfaker.TestSupport;

import com.sun.net.httpserver.HttpServer;
import com.valvorix.nativeapplib.caching.Cache;
import com.valvorix.nativeapplib.data.ImageType;
import com.valvorix.nativeapplib.ui.AsyncBitmapLoader;
import com.valvorix.nativeapplib.ui.BitmapHelper;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {

	Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	String base;
	/**
	 * Counts requests the server has answered. A load that leaves it unchanged was served from
	 * memory.
	 */
	AtomicInteger hits = new AtomicInteger();
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh loader with an empty
	 * memory cache and no pause or stop state.
	 */
	AsyncBitmapLoader loader = new AsyncBitmapLoader(app.getResources(), 10);
	/**
	 * Static, so it keeps growing across test instances and no image() URL repeats within a run.
	 */
	static int images;
	byte[] bytes;

	@Before
	public void setUp() throws Exception {
		// Media caching needs the cache set up, and fadesInScalesAndCachesTheMediaFile checks
		// Cache.isCachedMedia after a load.
		Cache.initCache(app);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The 40 by 20 size drives the scaling checks: fitting width 20 keeps the 2:1 ratio and
		// gives 20 by 10.
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		bytes = png.toByteArray();
		server = TestSupport.serve(exchange -> {
			hits.incrementAndGet();
			TestSupport.respond(exchange, 200, bytes);
		});
		// The trailing slash lets image() append a file name straight after the prefix it also
		// stores in urlPrefix.
		base = TestSupport.baseUrl(server) + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** An image as JSONParser builds it: the prefix, then the encoded file name. */
	private ImageType image() {
		// Pre-increment, so the first call in a run yields the file name "img 1.png".
		ImageType media = new ImageType(base + "img " + (++images) + ".png", null, 0);
		media.urlPrefix = base;
		return media;
	}

	private static boolean loaded(ImageView view) {
		Drawable d = view.getDrawable();
		// Accepts a plain BitmapDrawable, compared by exact class, or a TransitionDrawable. Any
		// other drawable, a BitmapDrawable subclass included, counts as not loaded.
		return d != null && (d.getClass() == BitmapDrawable.class || d instanceof TransitionDrawable);
	}

	@Test
	public void loadsIntoTheViewAndServesTheSameImageFromMemory() throws Exception {
		ImageType media = image();
		ImageView first = new ImageView(app), second = new ImageView(app);
		loader.loadBitmap(media, first);
		waitFor(() -> loaded(first));
		assertEquals(40, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
		assertEquals(1, loader.getCachedBitmapsCountInMemory());

		// A memory hit lands without waiting: the second view holds the very same drawable
		// instance at once, and hits stays 1.
		loader.loadBitmap(media, second);
		assertTrue(second.getDrawable() == first.getDrawable());
		assertEquals(1, hits.get());
	}

	@Test
	public void pausedLoadsWaitForResumeAndStoppedOnesLoadNothing() throws Exception {
		ImageView view = new ImageView(app);
		// Pausing before the load keeps the queued task from fetching, so after settle nothing is
		// shown and hits is 0.
		loader.pauseAllLoadingTasks();
		loader.loadBitmap(image(), view);
		settle();
		assertTrue(!loaded(view) && hits.get() == 0);
		loader.resumeAllLoadingTasks();
		waitFor(() -> loaded(view));

		ImageView stopped = new ImageView(app);
		// After a stop a new load shows nothing, and hits stays at the 1 left by the resumed load.
		loader.stopAllLoadingTasks();
		loader.loadBitmap(image(), stopped);
		settle();
		assertTrue(!loaded(stopped) && hits.get() == 1);
	}

	@Test
	public void fadesInScalesAndCachesTheMediaFile() throws Exception {
		ImageView faded = new ImageView(app);
		// With 200 and SCALE_NONE, the view ends up with a TransitionDrawable instead of a plain
		// BitmapDrawable.
		loader.loadBitmap(image(), faded, 200, AsyncBitmapLoader.SCALE_NONE);
		waitFor(() -> faded.getDrawable() instanceof TransitionDrawable);

		ImageView scaled = new ImageView(app);
		// The view is 20 pixels wide, so SCALE_FIT_WIDTH turns the 40×20 image into 20×10.
		scaled.layout(0, 0, 20, 20);
		ImageType media = image();
		media.setCacheOnLoad(true, false);
		final Bitmap[] delivered = new Bitmap[1];
		// The wait is on the callback's bitmap, not on the drawable, because the drawable's class
		// is not what changes here.
		loader.loadBitmap(media, scaled, bm -> delivered[0] = bm, 0, null, AsyncBitmapLoader.SCALE_FIT_WIDTH);
		waitFor(() -> delivered[0] != null);
		Bitmap shown = ((BitmapDrawable) scaled.getDrawable()).getBitmap();
		assertEquals(20, shown.getWidth());
		assertEquals(10, shown.getHeight());
		// setCacheOnLoad(true, false) is expected to leave the media in offline mode and its file
		// in the media cache.
		assertTrue(media.offlineMode && Cache.isCachedMedia(media.url));
	}

	@Test
	public void memoryHitsAreScaledAndReportedAndViewsNotLaidOutShowTheImageUnscaled() throws Exception {
		ImageType media = image();
		final Bitmap[] delivered = new Bitmap[2];
		ImageView notLaidOut = new ImageView(app);
		// A view that was never laid out has width 0, and the test expects it to show the full
		// 40-pixel image.
		loader.loadBitmap(media, notLaidOut, bm -> delivered[0] = bm, 0, null, AsyncBitmapLoader.SCALE_FIT_WIDTH);
		waitFor(() -> delivered[0] != null);
		assertEquals(40, ((BitmapDrawable) notLaidOut.getDrawable()).getBitmap().getWidth());

		ImageView scaled = new ImageView(app);
		scaled.layout(0, 0, 20, 20);
		// This load is a memory hit and is checked without waiting. The callback gets the 40-wide
		// cached bitmap, the view shows a 20-wide scaled copy, and hits stays 1.
		loader.loadBitmap(media, scaled, bm -> delivered[1] = bm, 0, null, AsyncBitmapLoader.SCALE_FIT_WIDTH);
		assertEquals(40, delivered[1].getWidth());
		assertEquals(20, ((BitmapDrawable) scaled.getDrawable()).getBitmap().getWidth());
		assertEquals(1, hits.get());
	}

	@Test
	public void credentialsGoToTheImageHostAlone() throws Exception {
		final List<String> elsewhere = new ArrayList<String>();
		// Port 0 lets the system choose a free port. This second server records any Authorization
		// header it gets and answers 401 when none arrives.
		HttpServer other = HttpServer.create(new InetSocketAddress(0), 0);
		other.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth != null) {
				elsewhere.add(auth);
			}
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"other\"");
			TestSupport.respond(exchange, auth == null ? 401 : 200, bytes);
		});
		other.start();
		HttpServer own = TestSupport.serve(exchange -> {
			if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"own\"");
				TestSupport.respond(exchange, 401, new byte[0]);
			} else if (exchange.getRequestURI().getPath().equals("/moved")) {
				// The redirect points to the other server's port, so following it leaves the host
				// that asked for credentials.
				exchange.getResponseHeaders().set("Location", "http://localhost:" + other.getAddress().getPort() + "/img.png");
				TestSupport.respond(exchange, 302, new byte[0]);
			} else {
				TestSupport.respond(exchange, 200, bytes);
			}
		});
		try {
			// The first call checks that credentials work on the server that asked for them. The
			// redirected call must return null, because the other host answers 401. An empty
			// elsewhere shows the credentials were not sent across the redirect.
			assertNotNull(BitmapHelper.loadBitmapOnline(TestSupport.baseUrl(own) + "/img.png", 1, 0, "u", "p"));
			assertNull(BitmapHelper.loadBitmapOnline(TestSupport.baseUrl(own) + "/moved", 1, 0, "u", "p"));
			assertTrue(elsewhere.isEmpty());
		} finally {
			own.stop(0);
			other.stop(0);
		}
	}
}
