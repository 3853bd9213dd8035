package com.valvorix.nativeapplib.ui;

import static ait.com.locationfaker.TestSupport.settle;
import static ait.com.locationfaker.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ait.com.locationfaker.TestSupport;
import ait.com.locationfaker.R;

import com.sun.net.httpserver.HttpServer;
import com.valvorix.nativeapplib.WebServiceTest.Place;
import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.data.FormatableBooleanDataType;
import com.valvorix.nativeapplib.wservice.DataLoader;
import com.valvorix.nativeapplib.wservice.DataLoadingObserver;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndScreensTest {

	public static class Row extends BaseData {
		private static final long serialVersionUID = 1L;
		public String tvName;
		public FormatableBooleanDataType tvType;
		public Integer tvAdd;

		Row(String name, boolean open) {
			tvName = name;
			tvType = new FormatableBooleanDataType(open, "Open", "Closed");
		}
	}

	public static class PlainFragment extends BaseV4Fragment {
	}

	HttpServer server;
	String base;
	ArrayList<Place> loaded;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.serve(exchange -> {
			byte[] out = "[{\"id\":\"1\",\"name\":\"A\"}]".getBytes("UTF-8");
			try {
				Thread.sleep(exchange.getRequestURI().getPath().equals("/slow") ? 400 : 0);
			} catch (InterruptedException e) {
			}
			TestSupport.respond(exchange, 200, out);
		});
		base = TestSupport.baseUrl(server);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void dataBoundViewFillsTheChildViewsNamedAfterFields() {
		DataBoundView view = DataBoundView.create(RuntimeEnvironment.getApplication(), R.layout.venture_row, null);
		view.findViewById(R.id.tvAdd).setVisibility(View.GONE);
		Row row = new Row("Lake", true);
		row.tvAdd = 5;
		view.setDataSources(row);
		assertEquals("Lake", text(view, R.id.tvName));
		assertEquals("Open", text(view, R.id.tvType));
		assertEquals("", text(view, R.id.tvAdd));

		view.setDataSources(new Row(null, false));
		assertEquals("", text(view, R.id.tvName));
		assertEquals("Closed", text(view, R.id.tvType));
	}

	@Test
	public void dataItemAdapterRendersItemsAlsoLoadedFromAServerPage() throws Exception {
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		DataItemAdapter<Row> rows = new DataItemAdapter<Row>(RuntimeEnvironment.getApplication(), R.layout.venture_row,
				Arrays.asList(new Row("Lake", true), new Row("Theater", false)));
		View second = rows.getView(1, null, parent);
		assertEquals("Theater", text(second, R.id.tvName));
		assertSame(second, rows.getView(0, second, parent));
		assertEquals("Lake", text(second, R.id.tvName));

		DataItemAdapter<Place> fromServer = new DataItemAdapter<Place>(RuntimeEnvironment.getApplication(),
				R.layout.venture_row, Place.class, base + "/page", new ArrayList<>());
		fromServer.setDataLoadingObserver(new DataLoadingObserver<Place>() {
			@Override
			public void onLoadingCompleted(ArrayList<Place> items) {
				loaded = items;
			}
		});
		waitFor(() -> loaded != null);
		assertEquals(1, fromServer.getCount());
		assertEquals("A", fromServer.getItem(0).name);
	}

	@Test
	public void activitiesStopAndDropTheirLoadersWithTheScreen() throws Exception {
		ActivityController<BaseActivity> plain = Robolectric.buildActivity(BaseActivity.class).setup();
		DataLoader<Place> loader = plain.get().getDataLoader(1, Place.class);
		assertSame(loader, plain.get().getDataLoader(1, Place.class));
		loader.startLoadingItems(base + "/slow", null, new DataLoadingObserver<Place>() {
			@Override
			public void onLoadingCompleted(ArrayList<Place> items) {
				loaded = items;
			}
		}, null);
		plain.pause().stop();
		settle();
		assertNull(loaded);
		assertNotSame(loader, plain.get().getDataLoader(1, Place.class));

		ActivityController<BaseV4FragmentActivity> v4 = Robolectric.buildActivity(BaseV4FragmentActivity.class).setup();
		DataLoader<Place> v4Loader = v4.get().getDataLoader("a", Place.class);
		assertSame(v4Loader, v4.get().getDataLoader("a", Place.class));
		v4.pause();
		assertNotSame(v4Loader, v4.get().getDataLoader("a", Place.class));
	}

	@Test
	public void removeDataLoaderDropsTheLoaderKeptUnderThatId() {
		BaseV4FragmentActivity activity = Robolectric.buildActivity(BaseV4FragmentActivity.class).setup().get();
		DataLoader<Place> loader = activity.getDataLoader("7", Place.class);
		activity.removeDataLoader(7);
		assertNotSame(loader, activity.getDataLoader("7", Place.class));
	}

	@Test
	public void fragmentsAreCreatedWithTheirArgumentsAndDropTheirLoadersOnPause() {
		ActivityController<BaseV4FragmentActivity> controller = Robolectric.buildActivity(BaseV4FragmentActivity.class)
				.setup();
		BaseV4FragmentActivity activity = controller.get();
		Bundle args = new Bundle();
		args.putString("k", "v");
		PlainFragment fragment = activity.createFragment(PlainFragment.class, args);
		assertEquals("v", fragment.getArguments().getString("k"));
		assertSame(activity, fragment.getParentActivity());
		assertNull(activity.createFragment("no.such.Fragment", args));

		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		DataLoader<Place> loader = fragment.getDataLoader("x", Place.class);
		assertSame(fragment.getBitmapLoader(3), fragment.getBitmapLoader());
		controller.pause();
		assertNotSame(loader, fragment.getDataLoader("x", Place.class));
	}

	@Test
	public void setLanguageChangesTheLocaleOnce() {
		BaseV4FragmentActivity activity = Robolectric.buildActivity(BaseV4FragmentActivity.class).setup().get();
		assertTrue(activity.setLanguage("vi", false));
		assertEquals("vi", activity.getResources().getConfiguration().locale.getLanguage());
		assertFalse(activity.setLanguage("vi", false));
	}

	@Test
	public void autoFlipViewPagerFlipsAndWraps() throws Exception {
		BaseV4FragmentActivity activity = Robolectric.buildActivity(BaseV4FragmentActivity.class).setup().get();
		final AutoFlipViewPager pager = new AutoFlipViewPager(activity);
		activity.setContentView(pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(container.getContext());
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		pager.setFlipInterval(30);
		pager.startFliping();
		waitFor(() -> pager.getCurrentItem() == 1);
		waitFor(() -> pager.getCurrentItem() == 0);
		pager.stopFliping();
		pager.startFliping();
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getEnclosingClass() == AutoFlipViewPager.class).count() == 1);
		pager.stopFliping();
	}
}
