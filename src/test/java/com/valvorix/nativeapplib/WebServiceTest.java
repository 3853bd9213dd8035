/*
 * Robolectric tests of ServiceConnection, DataLoader in each LOADING_MODE, and OnlineDataLoader,
 * against a local server started in setUp. The server logs every request into requests and answers
 * a two-item JSON array. A body containing request_type=1 gets an update list instead, "/one" gets
 * a single object, and "/secure" answers 401 unless one exact Authorization value arrives. Each
 * instance takes a fresh "/placesN" path from the static urls counter, so cached entries never
 * cross tests. Asynchronous loads report to a DataLoadingObserver through a main-looper Handler,
 * and tests wait with waitFor.
 */
package com.valvorix.nativeapplib;

import static ait.com.locationfaker.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ait.com.locationfaker.TestSupport;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valvorix.nativeapplib.caching.Cache;
import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.data.BaseDataArrayList;
import com.valvorix.nativeapplib.jsonparser.JSonField;
import com.valvorix.nativeapplib.ui.UIComponent;
import com.valvorix.nativeapplib.wservice.DataLoader;
import com.valvorix.nativeapplib.wservice.DataLoadingObserver;
import com.valvorix.nativeapplib.wservice.OnlineDataLoader;
import com.valvorix.nativeapplib.wservice.ServiceConnection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	public static class Place extends BaseData {
		private static final long serialVersionUID = 1L;
		@JSonField(name = "name")
		public String name;
	}

	HttpServer server;
	String base;
	/** Each request as "METHOD path?query body". */
	List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	static int urls;
	/**
	 * Each test instance increments the shared counter, giving paths "/places1", "/places2" and so
	 * on.
	 */
	String url = "/places" + (++urls);
	/**
	 * Lazy loads send this pair, so their cache key and update requests include area=coast.
	 */
	List<BasicNameValuePair> area = Arrays.asList(new BasicNameValuePair("area", "coast"));

	/**
	 * Supplies the application context and always reports a network connection.
	 */
	UIComponent owner = new UIComponent() {
		@Override
		public Context getContext() {
			return RuntimeEnvironment.getApplication();
		}

		@Override
		public boolean hasNetworkConnection() {
			return true;
		}
	};

	@Before
	public void setUp() throws Exception {
		Cache.initCache(RuntimeEnvironment.getApplication());
		server = TestSupport.serve(exchange -> {
			// The "\\A" delimiter reads the whole body as one token. An empty body has no token
			// and is logged as "".
			Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
			String body = in.hasNext() ? in.next() : "";
			String query = exchange.getRequestURI().getRawQuery();
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
					+ (query == null ? "" : "?" + query) + " " + body);
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			int status = 200;
			// In the update list, item 2 is renamed B2 and item 1 carries is_active "0" with no
			// name.
			String out = body.contains("request_type=1")
					? "[{\"id\":\"2\",\"name\":\"B2\"},{\"id\":\"1\",\"is_active\":\"0\"}]"
					: "[{\"id\":\"1\",\"name\":\"A\"},{\"id\":\"2\",\"name\":\"B\"}]";
			if (exchange.getRequestURI().getPath().equals("/one")) {
				out = "{\"id\":\"7\",\"name\":\"Only\"}";
			} else if (exchange.getRequestURI().getPath().equals("/secure") && !"Basic dTpw".equals(auth)) {
				status = 401;
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"places\"");
			}
			byte[] bytes = out.getBytes("UTF-8");
			TestSupport.respond(exchange, status, bytes);
		});
		base = TestSupport.baseUrl(server);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private DataLoader<Place> loader(DataLoader.LOADING_MODE mode) {
		return new DataLoader<Place>(owner, mode, Place.class);
	}

	/**
	 * Joins "id=name" pairs with commas. A missing name shows as "null", as in "1=null".
	 */
	private static String names(List<Place> items) {
		String s = "";
		for (Place p : items) {
			s += (s.isEmpty() ? "" : ",") + p.getBaseId() + "=" + p.name;
		}
		return s;
	}

	@Test
	public void connectionPostsFormsGetsQueriesAndAnswersBasicAuth() {
		List<BasicNameValuePair> params = Arrays.asList(new BasicNameValuePair("q", "a b"));
		// The form body encodes the space as "+", so the log shows "q=a+b".
		assertTrue(new ServiceConnection(null, null).post(base + "/f", params).startsWith("["));
		// GET adds the pairs after the existing query with "&". The body is empty, so the log line
		// ends in a space.
		new ServiceConnection(null, null).get(base + "/g?x=1", params);
		assertEquals("POST /f q=a+b", requests.get(0));
		assertEquals("GET /g?x=1&q=a+b ", requests.get(1));

		// With no credentials or wrong ones the result is null. Only "u" and "p" get the body.
		assertNull(new ServiceConnection(null, null).get(base + "/secure", null));
		assertNull(new ServiceConnection("u", "wrong").get(base + "/secure", null));
		assertTrue(new ServiceConnection("u", "p").get(base + "/secure", null).startsWith("["));
	}

	@Test
	public void onlineLoadParsesTheItemsAndCachesThemForOfflineLoads() throws Exception {
		DataLoader<Place> online = loader(DataLoader.LOADING_MODE.ONLINE);
		// An array answer gives every item, and the single object from "/one" gives a one-item
		// list.
		assertEquals("1=A,2=B", names(online.loadItemsSynchronously(base + url, null)));
		assertEquals("7=Only", names(online.loadItemsSynchronously(base + "/one", null)));

		DataLoader<Place> offline = loader(DataLoader.LOADING_MODE.OFFLINE);
		// Polled, since the entry written by the online load may not be readable straight away.
		waitFor(() -> offline.loadItemsSynchronously(base + url, null) != null);
		assertEquals("1=A,2=B", names(offline.loadItemsSynchronously(base + url, null)));
		assertNull(offline.loadItemsSynchronously(base + "/never", null));
		// Only the two online loads reached the server. Offline loads, including the null one for
		// "/never", sent no request.
		assertEquals(2, requests.size());
	}

	@Test
	public void lazyLoadServesTheCacheThenMergesTheUpdates() {
		DataLoader<Place> lazy = loader(DataLoader.LOADING_MODE.LAZY);
		assertEquals("1=A,2=B", names(lazy.loadItemsSynchronously(base + url, area)));
		// The second lazy call sends an update request and returns the merged list. Item 2 is now
		// B2, and item 1, marked is_active "0", is dropped.
		assertEquals("2=B2", names(lazy.loadItemsSynchronously(base + url, area)));
		// The update request keeps the caller's pair first, then request_type=1 and a timestamp.
		assertTrue(requests.get(1).contains("area=coast&request_type=1&timestamp="));
	}

	@Test
	public void persistentCacheLoadKeepsItsDataInThePersistentDirectory() {
		assertEquals("1=A,2=B", names(loader(DataLoader.LOADING_MODE.PERSISTENT_CACHE).loadItemsSynchronously(base + url, null)));
		Place plain = new Place();
		plain.name = "plain";
		// A plain write with interval 0 at the same URL does not shadow the persistent entry,
		// which is still what the lookup returns.
		Cache.cacheData(base + url, new ArrayList<Place>(Arrays.asList(plain)), false, 0);
		assertEquals("1=A,2=B", names(Cache.<Place>getDataFromCache(base + url, null)));
	}

	@Test
	public void startLoadingItemsReportsToTheObserverOnTheHandlerThread() throws Exception {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		final List<ArrayList<Place>> handedOn = new ArrayList<ArrayList<Place>>();
		DataLoadingObserver<Place> observer = new DataLoadingObserver<Place>() {
			@Override
			public void onStartLoading() {
				seen.add("start");
			}

			@Override
			public void onLoadingCompleted(ArrayList<Place> items) {
				handedOn.add(items);
				seen.add((Looper.myLooper() == Looper.getMainLooper() ? "main:" : "other:") + names(items));
			}

			@Override
			public void onResultUpdated(BaseDataArrayList<Place> changedItems, BaseDataArrayList<Place> allItems) {
				seen.add("updated:" + names(changedItems) + "/" + names(allItems));
			}
		};
		Handler main = new Handler(Looper.getMainLooper());
		DataLoader<Place> lazy = loader(DataLoader.LOADING_MODE.LAZY);
		lazy.startLoadingItems(base + url, area, observer, main);
		// The first lazy run has no cache, so it reports only start and the downloaded list.
		waitFor(() -> seen.size() == 2);
		lazy.startLoadingItems(base + url, area, observer, main);
		// The second run reports start, then the cached list, then the merged update: five entries
		// in all.
		waitFor(() -> seen.size() == 5);
		// The cached list is handed on before the updates are merged into it.
		assertEquals("[start, main:1=A,2=B, start]", seen.subList(0, 3).toString());
		// Changed items include item 1 with no name, while the full list keeps only B2.
		assertEquals("updated:2=B2,1=null/2=B2", seen.get(4));
		// The list given to onLoadingCompleted still holds the cached contents after the update,
		// so the merge did not change it.
		assertEquals("1=A,2=B", names(handedOn.get(1)));

		DataLoader<Place> stopped = loader(DataLoader.LOADING_MODE.ONLINE);
		stopped.startLoadingItems(base + url, null, observer, main);
		// Stopping right after the start means neither onStartLoading nor onLoadingCompleted
		// reaches the observer, and seen stays at 5.
		stopped.stop();
		ait.com.locationfaker.TestSupport.settle();
		assertEquals(5, seen.size());
	}

	@Test
	public void onlineDataLoaderGetsOrPostsAndReportsThroughTheHandler() throws Exception {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		OnlineDataLoader<Place> loader = new OnlineDataLoader<Place>(Place.class, new Handler(Looper.getMainLooper()),
				new DataLoadingObserver<Place>() {
					@Override
					public void onLoadingCompleted(ArrayList<Place> items) {
						seen.add(names(items));
					}
				});
		// With false the request goes out as a GET with p=1 in the query, while
		// loadItemsSynchronously below sends a POST.
		loader.startLoadingItems(base + "/get", Arrays.asList(new BasicNameValuePair("p", "1")), false);
		waitFor(() -> seen.size() == 1);
		assertEquals("GET /get?p=1 ", requests.get(0));
		assertEquals("1=A,2=B", seen.get(0));
		assertEquals("7=Only", names(loader.loadItemsSynchronously(base + "/one", null)));
		assertTrue(requests.get(1).startsWith("POST /one"));
	}

	@Test
	public void aRestartedLoadDeliversNothingFromTheEarlierRun() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicInteger arrived = new AtomicInteger(), answered = new AtomicInteger();
		// The handler holds each earlier request until release opens, so both first runs are still
		// in flight when they are restarted.
		HttpHandler blocked = exchange -> {
			arrived.incrementAndGet();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			TestSupport.respond(exchange, 200, "[{\"id\":\"0\",\"name\":\"Old\"}]".getBytes("UTF-8"));
			answered.incrementAndGet();
		};
		// Two blocking servers give each loader its own pending request, and arrived reaching 2
		// confirms both are waiting.
		HttpServer slow = TestSupport.serve(blocked), slowToo = TestSupport.serve(blocked);
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		DataLoadingObserver<Place> observer = new DataLoadingObserver<Place>() {
			@Override
			public void onLoadingCompleted(ArrayList<Place> items) {
				seen.add(names(items));
			}
		};
		Handler main = new Handler(Looper.getMainLooper());
		DataLoader<Place> loader = loader(DataLoader.LOADING_MODE.ONLINE);
		OnlineDataLoader<Place> online = new OnlineDataLoader<Place>(Place.class, main, observer);
		loader.startLoadingItems(TestSupport.baseUrl(slow) + url, null, observer, main);
		online.startLoadingItems(TestSupport.baseUrl(slowToo) + url, null);
		waitFor(() -> arrived.get() == 2);
		// Both loads restart against the normal server, and their two results arrive while the old
		// requests are still held.
		loader.startLoadingItems(base + url, null, observer, main);
		online.startLoadingItems(base + url, null);
		waitFor(() -> seen.size() == 2);
		release.countDown();
		waitFor(() -> answered.get() == 2);
		// answered counts sent responses, and settle gives the old runs time to deliver. The
		// assertion then shows that no "0=Old" result reached the observer.
		TestSupport.settle();
		slow.stop(0);
		slowToo.stop(0);
		assertEquals("[1=A,2=B, 1=A,2=B]", seen.toString());
	}
}
