/*
 * Fragment base that holds up to four DataLoaders by string id in an LruCache and one
 * AsyncBitmapLoader created on first request. onPause stops bitmap tasks, optionally clears the
 * bitmap memory cache, and stops and drops the data loaders; onStop stops and drops them too, and
 * onResume resumes whatever remains. Before the fragment is attached, a parent activity set by the
 * host stands in for getActivity. onActivityCreated is final and calls the two-argument hook with
 * a flag telling subclasses whether they are coming back.
 */
package com.valvorix.nativeapplib.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;

import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.utils.Utils;
import com.valvorix.nativeapplib.wservice.DataLoader;

import java.util.Set;

public abstract class BaseV4Fragment extends Fragment implements
		UIComponent {

	/**
	 * Set in onPause and cleared at the end of onActivityCreated, so onActivityCreated can tell a
	 * return after a pause from a first creation.
	 */
	private boolean mIsPaused = false;

	/**
	 * Holds at most four loaders; a fifth id evicts the least recently used one, which this
	 * fragment then no longer pauses, resumes or stops.
	 */
	protected LruCache<String, DataLoader<?>> mLoaders;
	private AsyncBitmapLoader mBLoader;

	/**
	 * Generates an ID for a BaseFragment-derived class
	 * 
	 * @param fragmentClass
	 */
	public static String getFragmentId(
			Class<? extends BaseV4Fragment> fragmentClass) {
		// The full class name, so all instances of one class share the same id.
		return fragmentClass.getName();
	}

	public String getFragmentId() {
		return this.getClass().getName();
	}

	/**
	 * Used by getParentActivity only while getActivity returns null; it is cleared once
	 * getActivity works and in onActivityCreated.
	 */
	private BaseV4FragmentActivity mParentActivity;

	void setParentActivity(BaseV4FragmentActivity activity) {
		mParentActivity = activity;
	}

	public BaseV4FragmentActivity getParentActivity() {

		// The host must be a BaseV4FragmentActivity, or this cast throws ClassCastException.
		BaseV4FragmentActivity act = (BaseV4FragmentActivity) super
				.getActivity();
		if (act == null) {
			act = mParentActivity;
		} else {
			mParentActivity = null; // no need to keep if super getActivity
									// works
		}

		return act;
	}

	@Override
	public Context getContext() {
		return getParentActivity();
	}

	protected <T extends BaseV4Fragment> T createFragment(Class<T> tClass,
			Bundle args) {
		return getParentActivity().createFragment(tClass, args);
	}

	protected BaseV4Fragment createFragment(String fragmentClassName, Bundle args) {
		return getParentActivity().createFragment(fragmentClassName, args);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// True when returning after a pause or being rebuilt from saved state; doResume then runs
		// before the subclass hook.
		boolean isResume = mIsPaused || savedInstanceState != null;

		if (isResume) {
			doResume();
		}

		mParentActivity = null;
		onActivityCreated(savedInstanceState, isResume);
		mIsPaused = false;
	}

	protected void onActivityCreated(Bundle savedInstanceState, boolean isResume) {
	}

	@Override
	public void onPause() {

		super.onPause();

		mIsPaused = true;
		if (mBLoader != null) {
			// Stopping sets the loader's stop flag, which resumeAllLoadingTasks clears again in
			// doResume.
			mBLoader.stopAllLoadingTasks();
			if (clearBitmapCacheOnPause()) {
				mBLoader.clearMemCache();
			}
		}

		if (mLoaders != null) {

			// Iterates a snapshot, because get on an LruCache reorders its entries, and the loop
			// also ends by releasing the cache.
			Set<String> keys = mLoaders.snapshot().keySet();
			DataLoader<?> loader = null;
			for (String key : keys) {
				loader = mLoaders.get(key);
				loader.stop();
			}

			// The loaders are dropped here, so after onResume a subclass must fetch them again
			// through getDataLoader.
			releaseDataLoaders();
		}
	}

	/**
	 * Hook for subclasses; returning false keeps the cached bitmaps through a pause.
	 */
	protected boolean clearBitmapCacheOnPause() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		doResume();
	}

	private void doResume() {
		if (mBLoader != null) {
			mBLoader.resumeAllLoadingTasks();
		}
		if (mLoaders != null) {
			Set<String> keys = mLoaders.snapshot().keySet();
			DataLoader<?> loader = null;
			for (String key : keys) {
				loader = mLoaders.get(key);
				loader.resume();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mLoaders != null) {
			Set<String> keys = mLoaders.snapshot().keySet();
			DataLoader<?> loader = null;
			for (String key : keys) {
				loader = mLoaders.get(key);
				loader.stop();
			}

			releaseDataLoaders();
		}
	}

	@Override
	public boolean hasNetworkConnection() {
		Context context = getParentActivity();
		if (context != null) {
			return Utils.hasNetworkConnection(context);
		}
		// With no activity to ask, a connection is assumed.
		return true;
	}

	public <T extends BaseData> DataLoader<T> getDataLoader(String loaderId,
			Class<T> tClass) {
		return getDataLoader(loaderId, DataLoader.LOADING_MODE.ONLINE, tClass);
	}

	public <T extends BaseData> DataLoader<T> getDataLoader(String loaderId,
			DataLoader.LOADING_MODE mode, Class<T> tClass) {
		if (mLoaders == null) {
			mLoaders = new LruCache<String, DataLoader<?>>(4);
		}

		DataLoader<T> loader = (DataLoader<T>) mLoaders.get(loaderId);
		if (loader == null) {
			loader = new DataLoader<T>(this, mode, tClass);
			mLoaders.put(loaderId, loader);
		}
		// Applied on every call, even to an existing loader: no network always forces OFFLINE,
		// otherwise the requested mode replaces the previous one.
		if (!hasNetworkConnection()) {
			loader.setLoadingMode(DataLoader.LOADING_MODE.OFFLINE);
		} else {
			loader.setLoadingMode(mode);
		}

		return loader;
	}

	/**
	 * Creates a fragment-alive version of a bitmap loader with the given memory
	 * cache size. If the loader already exists, the latter is returned
	 * 
	 * @param memCacheSize
	 *            - maximum number of bitmaps kept in the memory cache
	 */
	public AsyncBitmapLoader getBitmapLoader(int memCacheSize) {
		// The size applies only when the loader is first created; later calls return the same
		// loader whatever size they pass, and a loader first made by getBitmapLoader() keeps no
		// memory cache.
		if (mBLoader == null) {
			mBLoader = new AsyncBitmapLoader(getResources(), memCacheSize);
		}

		return mBLoader;
	}

	/**
	 * Creates a fragment-alive version of a bitmap loader without a memory
	 * cache. If the loader already exists, the latter is returned
	 */
	public AsyncBitmapLoader getBitmapLoader() {
		if (mBLoader == null) {
			mBLoader = new AsyncBitmapLoader(getResources(), 0);
		}

		return mBLoader;
	}

	private void releaseDataLoaders() {
		if (mLoaders != null) {
			// Emptying the cache before dropping it leaves no references to the stopped loaders.
			mLoaders.evictAll();
			mLoaders = null;
		}
	}
}
