/*
 * Tests DataLoader against a local HTTP server. The handler records each request body and waits
 * delay ms. It answers 404 on /missing, "not json" on /bad, and otherwise a check-in whose id is
 * "c" plus the count of bodies seen so far, so the id shows how many requests reached the server.
 * The listener turns each callback into a string in events, and next skips the "response" entries
 * to return the following completion.
 */
package ait.com.foursquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ait.com.locationfaker.TestSupport;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoursquareDataLoaderTest {

	HttpServer server;
	String base;
	/**
	 * Synchronized because the server thread adds to it while the test thread reads it.
	 */
	List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * volatile because the test writes it and the server thread reads it.
	 */
	volatile long delay;
	LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	DataLoader loader = new DataLoader(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		server = TestSupport.serve(exchange -> {
			Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
			bodies.add(body.hasNext() ? body.next() : "");
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			boolean missing = exchange.getRequestURI().getPath().equals("/missing");
			// The count is taken after the add, so the first request gets c1 and the second gets
			// c2.
			byte[] out = exchange.getRequestURI().getPath().equals("/bad") ? "not json".getBytes("UTF-8") : ("{\"response\":{\"checkin\":{\"id\":\"c" + bodies.size() + "\"}}}").getBytes("UTF-8");
			TestSupport.respond(exchange, missing ? 404 : 200, out);
		});
		base = TestSupport.baseUrl(server);
		loader.setDataLoaderListener(new DataLoader.DataLoaderListener() {
			@Override
			public void onStart(DataLoader sender) {
			}

			@Override
			public void onResponse(DataLoader sender, boolean succeed, Object result) {
				events.add("response");
			}

			@Override
			public void onCompleted(DataLoader sender, boolean succeed, Object result) {
				FoursquareManager.ObjRespCheckIn r = (FoursquareManager.ObjRespCheckIn) result;
				// A failed load has a null result and gives "false:null".
				events.add(succeed + ":" + (r == null ? null : r.response.checkin.id));
			}

			@Override
			public void onCompletedString(String result, boolean success) {
				events.add(success + ":" + result);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String next() throws InterruptedException {
		String e;
		// poll returns null after 10 s, so a missing callback ends the loop with null and the
		// assert fails instead of hanging.
		while ("response".equals(e = events.poll(10, TimeUnit.SECONDS))) {
		}
		return e;
	}

	@Test
	public void formPostWithTheCacheOnIsAnsweredFromTheCacheWithinTheExpireTime() throws Exception {
		// Without the boolean argument the cache is on, and the pairs are sent as a form body,
		// here "venueId=p1&v=1".
		loader.startLoadData(FoursquareManager.ObjRespCheckIn.class, base + "/checkins/add", "venueId", "p1", "v", "1");
		assertEquals("true:c1", next());
		assertEquals("venueId=p1&v=1", bodies.get(0));
		Thread.sleep(100);
		loader.startLoadData(FoursquareManager.ObjRespCheckIn.class, base + "/checkins/add", "venueId", "p1", "v", "1");
		// The same url and params within the expire time still give c1 without a new request; the
		// body count of 2 after p2 confirms this.
		assertEquals("true:c1", next());
		loader.startLoadData(FoursquareManager.ObjRespCheckIn.class, base + "/checkins/add", "venueId", "p2", "v", "1");
		assertEquals("true:c2", next());
		assertEquals(2, bodies.size());

		// With timeout 0 every entry is stale, so the same p1 load reaches the server as its third
		// request.
		loader.setResponseCacheTimeout(0);
		loader.startLoadData(FoursquareManager.ObjRespCheckIn.class, base + "/checkins/add", "venueId", "p1", "v", "1");
		assertEquals("true:c3", next());
	}

	@Test
	public void cacheOffAlwaysAsksTheServiceAndAFailureCompletesUnsuccessfully() throws Exception {
		for (int i = 1; i <= 2; i++) {
			loader.startLoadData(FoursquareManager.ObjRespCheckIn.class, base + "/checkins/add", false, "venueId", "p1");
			assertEquals("true:c" + i, next());
		}
		loader.startLoadData(FoursquareManager.ObjRespCheckIn.class, base + "/missing", false, "venueId", "p1");
		// The 404 yields a null body, so the load completes with false and a null result.
		assertEquals("false:null", next());
	}

	@Test
	public void anUnreadableResponseIsNotCached() throws Exception {
		for (int i = 1; i <= 2; i++) {
			// An unparseable body fails and is not stored, so the second try reaches the server
			// too.
			loader.startLoadData(FoursquareManager.ObjRespCheckIn.class, base + "/bad", "venueId", "p1");
			assertEquals("false:null", next());
		}
		assertEquals(2, bodies.size());
	}

	@Test
	public void objectParamsArePostedAsAJsonBody() throws Exception {
		// With these params the body arrives as JSON, with "p1" under venueId and the int array as
		// [1, 2].
		loader.startLoadData(FoursquareManager.ObjRespCheckIn.class, base + "/json", false, "venueId", (Object) "p1",
				"ids", new int[] { 1, 2 });
		assertEquals("true:c1", next());
		JSONObject body = new JSONObject(bodies.get(0));
		assertEquals("p1", body.getString("venueId"));
		assertEquals(2, body.getJSONArray("ids").getInt(1));
	}

	@Test
	public void getDeliversTheBodyOrAFailure() throws Exception {
		loader.startLoadDataGet(base + "/venues/explore?ll=1,2");
		// A GET result arrives through onCompletedString as the raw body.
		assertEquals("true:{\"response\":{\"checkin\":{\"id\":\"c1\"}}}", next());
		loader.startLoadDataGet(base + "/missing");
		assertEquals("false:null", next());
	}

	@Test
	public void pausedLoaderHoldsTheResultUntilResumed() throws Exception {
		loader.pause();
		loader.startLoadDataGet(base + "/venues/explore");
		// onResponse still fires while paused, but the completion waits, so nothing else arrives
		// within 300 ms.
		assertEquals("response", events.poll(10, TimeUnit.SECONDS));
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
		loader.resume();
		assertTrue(next().startsWith("true:"));
	}

	@Test
	public void cancelledLoadDeliversNoResult() throws Exception {
		// The 300 ms server delay leaves time to cancel before the body arrives.
		delay = 300;
		loader.startLoadDataGet(base + "/venues/explore");
		loader.cancelLoading();
		// onResponse still fires after the cancel, but no completion follows, and cancelling does
		// not leave the loader paused.
		assertEquals("response", events.poll(10, TimeUnit.SECONDS));
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
		assertFalse(loader.isPaused());
	}
}
