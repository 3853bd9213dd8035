/*
 * Keeps up to four DataLoaders keyed by string, creating one the first time a key is asked for. It
 * passes cancel, pause and resume on to every loader it currently holds. A loader evicted by the
 * LRU limit is not cancelled and no longer receives these calls.
 */
package ait.com.foursquare;

import android.content.Context;
import android.support.v4.util.LruCache;

import java.util.Set;

public class DataLoaderPool {
	/**
	 * Capacity counts entries, since LruCache sizes each entry as one by default.
	 */
	final static int MAX_DATALOADERS = 4;
	Context mContext;
	LruCache<String, DataLoader> mMemCache;
	private boolean mIsPaused = false;

	public DataLoaderPool(Context context) {
		mContext = context;
		mMemCache = new LruCache<String, DataLoader>(MAX_DATALOADERS);
	}

	public DataLoader getDataLoader(String key) {
		DataLoader result;
		result = mMemCache.get(key);
		if (result == null) {
			result = new DataLoader(mContext);
			mMemCache.put(key, result);
		}
		return result;
	}

	public void cancelAll() {
		if (mMemCache == null)
			return;
		// Iterating over a snapshot keeps the get calls, which reorder the LRU, from disturbing
		// the loop.
		Set<String> keys = mMemCache.snapshot().keySet();
		if (keys == null)
			return;
		for (String key : keys) {
			DataLoader loader = mMemCache.get(key);
			if (loader != null) {
				loader.cancelLoading();
			}
		}
	}
	
	public boolean isPaused(){
		return this.mIsPaused;
	}

	public void pause() {
		if (mMemCache == null)
			return;
		Set<String> keys = mMemCache.snapshot().keySet();
		if (keys == null)
			return;
		for (String key : keys) {
			DataLoader loader = mMemCache.get(key);
			if (loader != null) {
				// Set only when at least one loader exists; resume clears it unconditionally.
				mIsPaused = true;
				loader.pause();
			}
		}
	}

	public void resume() {
		mIsPaused = false;
		if (mMemCache == null)
		{
			return;
		}
		Set<String> keys = mMemCache.snapshot().keySet();
		if (keys == null)
		{
			return;
		}
		for (String key : keys) {
			DataLoader loader = mMemCache.get(key);
			if (loader != null && loader.isPaused()) {
				loader.resume();
			}
		}
	}

	public void clearPool() {
		if (mMemCache != null)
			mMemCache.evictAll();
	}
}
