/*
 * AsyncTask typed to produce a BaseDataArrayList of T; as shown, the background step returns null,
 * and the post-execute step only calls the superclass.
 */
package com.valvorix.nativeapplib.ui;

import android.os.AsyncTask;

import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.data.BaseDataArrayList;
import com.valvorix.nativeapplib.wservice.DataLoader;
import com.valvorix.nativeapplib.wservice.DataLoadingObserver;

import java.lang.ref.WeakReference;

public class DataLoaderTask<T extends BaseData> extends
		AsyncTask<Object, Void, BaseDataArrayList<T>> {


	/**
	 * A weak reference does not by itself keep the observer reachable.
	 */
	WeakReference<DataLoadingObserver<T>> mRefObserver;


	public DataLoaderTask(UIComponent comp, DataLoader.LOADING_MODE loadingMode,
			Class<T> tClass) {
	}

	private boolean shouldStop() {
		return (this.mRefObserver.get() == null);
	}

	@Override
	protected BaseDataArrayList<T> doInBackground(Object... params) {
		return null;
	}

	@Override
	protected void onPostExecute(BaseDataArrayList<T> result) {
		super.onPostExecute(result);
	}

}
