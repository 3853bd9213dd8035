/*
 * Base FragmentActivity that creates fragments by reflection and links them back to itself,
 * switches the app locale, and keeps a small LRU map of DataLoader instances keyed by string id.
 * getDataLoader creates that map on first use, reuses one loader per id, and forces offline mode
 * when there is no network. onResume resumes every held loader. onPause and onStop stop each one
 * and then drop the whole map, so loaders requested later are built afresh. onCreate initialises
 * Cache with this activity.
 */
package com.valvorix.nativeapplib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.valvorix.nativeapplib.caching.Cache;
import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.utils.Utils;
import com.valvorix.nativeapplib.wservice.DataLoader;

import java.util.Locale;
import java.util.Set;

@SuppressLint("Registered")
public class BaseV4FragmentActivity extends FragmentActivity implements
		UIComponent {

	/**
	 * Holds at most four loaders, the capacity set in getDataLoader; null until the first
	 * getDataLoader call and again after release.
	 */
	protected LruCache<String, DataLoader<?>> mLoaders;

	public BaseV4FragmentActivity() {
		super();
	}

	@SuppressWarnings("unchecked")
	public <T extends BaseV4Fragment> T createFragment(Class<T> tClass,
			Bundle args) {
		// Stays null if the class cannot be instantiated, for example when it has no accessible
		// no-argument constructor, so callers must check the result.
		T ret = null;
		try {
			ret = tClass.newInstance();
			ret.setArguments(args);
			ret.setParentActivity(this);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public BaseV4Fragment createFragment(String fragmentClassName, Bundle args) {
		// Any failure, such as an unknown class name or a class that is not a BaseV4Fragment, is
		// swallowed and yields null.
		BaseV4Fragment ret = null;
		try {
			Class<?> fragmentClass = Class.forName(fragmentClassName);
			ret = (BaseV4Fragment) fragmentClass.newInstance();
			ret.setArguments(args);
			ret.setParentActivity(this);
		} catch (Exception e) {

		}

		return ret;
	}

	@SuppressLint("NewApi")
	public boolean setLanguage(String languageCode, boolean recreateActivity) {
		boolean result = false;
		Resources res = this.getResources();
		Locale current = res.getConfiguration().locale;
		String clangId = "";
		if (current != null) {
			clangId = current.getLanguage();
		}
		// Only the language part is compared: current "en" with requested "en" returns false and
		// changes nothing, while "fr" updates the configuration and returns true; a null current
		// locale counts as "" so any non-empty code triggers an update.
		if (!clangId.equals(languageCode)) {
			result = true;
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = new Locale(languageCode);
			res.updateConfiguration(conf, dm);
			// recreate() needs API 11, so on older releases the activity is not recreated even
			// when asked, yet the result is still true.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				if (recreateActivity) {
					this.recreate();
				}
			}
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		Cache.initCache(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mLoaders != null) {
			// Iterates a snapshot copy because LruCache.get reorders the live map by access.
			Set<String> keys = mLoaders.snapshot().keySet();
			for (String key : keys) {
				DataLoader<?> loader = mLoaders.get(key);
				loader.stop();
			}
			// After stopping, every loader is evicted and the map set to null, so onResume finds
			// nothing to resume and getDataLoader builds new loaders.
			release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mLoaders != null) {
			Set<String> keys = mLoaders.snapshot().keySet();
			for (String key : keys) {
				DataLoader<?> loader = mLoaders.get(key);
				loader.resume();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mLoaders != null) {
			Set<String> keys = mLoaders.snapshot().keySet();
			for (String key : keys) {
				DataLoader<?> loader = mLoaders.get(key);
				loader.stop();
			}
			release();
		}
	}

	/* implements UIComponent */
	@Override
	public boolean hasNetworkConnection() {
		return Utils.hasNetworkConnection(this);
	}

	public <T extends BaseData> DataLoader<T> getDataLoader(String loaderId,
			Class<T> tClass) {
		return getDataLoader(loaderId, DataLoader.LOADING_MODE.LAZY, tClass);
	}

	public <T extends BaseData> DataLoader<T> getDataLoader(String loaderId,
			DataLoader.LOADING_MODE mode, Class<T> tClass) {
		if (mLoaders == null) {
			mLoaders = new LruCache<String, DataLoader<?>>(4);
		}
		// Unchecked cast: the caller must use the same data class for a given id.
		@SuppressWarnings("unchecked")
		DataLoader<T> loader = (DataLoader<T>) mLoaders.get(loaderId);
		if (loader == null) {
			loader = new DataLoader<T>(this, mode, tClass);
			mLoaders.put(loaderId, loader);
		}
		// The mode is reapplied on every call, even to a cached loader, so an OFFLINE loader
		// returns to the requested mode once the network is back.
		if (!hasNetworkConnection()) {
			loader.setLoadingMode(DataLoader.LOADING_MODE.OFFLINE);
		} else {
			loader.setLoadingMode(mode);
		}
		return loader;
	}

	public void removeDataLoader(int loaderId) {
		if (mLoaders != null) {
			// Keys are strings, so this removes only a loader registered under the decimal text of
			// the id, e.g. 7 matches "7".
			mLoaders.remove(""+loaderId);
		}
	}

	private void release() {
		if (mLoaders != null) {
			mLoaders.evictAll();
			mLoaders = null;
		}
	}

	/* implements UIComponent END */

	@Override
	public Context getContext() {
		return this;
	}

}
