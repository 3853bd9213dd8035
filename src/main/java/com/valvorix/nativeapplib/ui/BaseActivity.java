/*
 * Activity base that keeps DataLoaders by integer id in a SparseArray, created on demand by
 * getDataLoader. It forwards lifecycle events to every loader: pause in onPause and resume in
 * onResume. In onStop it stops them all and drops the whole set, so a later getDataLoader builds
 * fresh loaders.
 */
package com.valvorix.nativeapplib.ui;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.utils.Utils;
import com.valvorix.nativeapplib.wservice.DataLoader;

public class BaseActivity extends Activity implements UIComponent {

	/**
	 * Null until the first getDataLoader and again after onStop.
	 */
	SparseArray<DataLoader<?>> mLoaders;

	@Override
	protected void onPause() {
		super.onPause();
		int len;
		if (mLoaders != null) {
			len = mLoaders.size();
			for (int i = 0; i < len; i++) {
				DataLoader<?> loader = mLoaders.get(mLoaders.keyAt(i));
				loader.pause();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		int len;
		if (mLoaders != null) {
			len = mLoaders.size();
			for (int i = 0; i < len; i++) {
				DataLoader<?> loader = mLoaders.get(mLoaders.keyAt(i));
				loader.resume();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		int len;
		if (mLoaders != null) {
			len = mLoaders.size();
			for (int i = 0; i < len; i++) {
				DataLoader<?> loader = mLoaders.get(mLoaders.keyAt(i));
				loader.stop();
			}
			// After this, onResume finds no loaders to resume; callers must fetch them again
			// through getDataLoader.
			release();
		}
	}

	protected <T extends BaseData> DataLoader<T> getDataLoader(int loaderId, Class<T> tClass) {
		// Defaults to LAZY mode.
		return getDataLoader(loaderId, DataLoader.LOADING_MODE.LAZY, tClass);
	}

	protected <T extends BaseData> DataLoader<T> getDataLoader(int loaderId, DataLoader.LOADING_MODE mode,
			Class<T> tClass) {
		if (mLoaders == null) {
			mLoaders = new SparseArray<DataLoader<?>>();
		}

		// An id already in use returns the existing loader; the mode and class passed now are then
		// ignored.
		DataLoader<T> loader = (DataLoader<T>) mLoaders.get(loaderId);
		if (loader == null) {
			loader = new DataLoader<T>(this, mode, tClass);
			mLoaders.put(loaderId, loader);
		}

		return loader;
	}

	private void release() {
		if (mLoaders != null) {
			mLoaders.clear();
			mLoaders = null;
		}
	}

	@Override
	public boolean hasNetworkConnection() {
		return Utils.hasNetworkConnection(this);
	}

	@Override
	public Context getContext() {
		return this;
	}
}
