/*
 * ArrayAdapter that renders each item through a DataBoundView inflated from one layout, binding
 * the item's fields by name. Items come from a list, from add calls, or from an OnlineDataLoader
 * started in the constructor, which appends its results on completion and then notifies an
 * optional observer. The bitmap loader, placeholder and fade duration set here are passed on to
 * the row views.
 */
package com.valvorix.nativeapplib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.wservice.DataLoadingObserver;
import com.valvorix.nativeapplib.wservice.OnlineDataLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class DataItemAdapter<T extends BaseData> extends ArrayAdapter<T> {

	private AsyncBitmapLoader mBLoader;
	private Bitmap mBlankBitmap;
	private int mLayoutResId;

	private OnGetViewListener mOnGetViewListener;
	private int mFadeInEffectDuration; // ms

	private DataLoadingObserver<T> mObserver;

	public DataItemAdapter(Context context, int layoutResId) {
		super(context, layoutResId);

		mLayoutResId = layoutResId;
	}


	/* declare attributes for loading data from server */
	private Handler mHandler	= new Handler();
	/**
	 * Created only by the server-backed constructor; the Handler it receives is bound to the
	 * thread that constructs the adapter.
	 */
	private OnlineDataLoader<T> mLoader;	

	public DataItemAdapter(Context context, int layoutResId, Class<T> tClass, String serverPageToGetDataSource, ArrayList<BasicNameValuePair> params) {
		super(context, layoutResId);

		mLoader = new OnlineDataLoader<T>(tClass, mHandler, new DataLoadingObserver<T>(){
			@Override
			public void onLoadingCompleted(ArrayList<T> items) {
				// Each add notifies the list by default, so rows appear as results are added; the
				// external observer runs only after every item is added.
				for(T item : items){
					add(item);
				}

				if(mObserver != null){
					mObserver.onLoadingCompleted(items);
				}

			}                    	
		});
		// Loading starts inside the constructor, so the observer is only notified if
		// setDataLoadingObserver is called before loading completes.
		mLoader.startLoadingItems(serverPageToGetDataSource, params);

		mLayoutResId = layoutResId;

	}

	public DataItemAdapter(Context context, int layoutResId, List<T> objects) {
		super(context, layoutResId, objects);

		mLayoutResId = layoutResId;

	}

	public AsyncBitmapLoader getBitmapLoader(){
		return mBLoader;
	}

	public void setBitmapLoader(AsyncBitmapLoader loader,
			Bitmap defaultBitmap, int fadeInEffectDuration) { // ms
		mBLoader = loader;
		mBlankBitmap = defaultBitmap;
		mFadeInEffectDuration = fadeInEffectDuration;
	}

	public void setBitmapLoader(AsyncBitmapLoader loader,
			Bitmap defaultBitmap) {
		mBLoader = loader;
		mBlankBitmap = defaultBitmap;
		mFadeInEffectDuration = 0;
	}

	public interface OnGetViewListener {
		public void onViewCreated(int position, View convertView, ViewGroup parent);
	}

	public void setDataLoadingObserver(DataLoadingObserver<T> observer){
		mObserver = observer;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The cast assumes every recycled view was created by this adapter.
		DataBoundView v = (DataBoundView) convertView;

		if (v == null) {
			v = DataBoundView.create(getContext(), mLayoutResId, parent);
			// Loader and placeholder reach only newly created rows, so a later setBitmapLoader
			// does not affect recycled ones; the fade duration, by contrast, is reapplied on every
			// call.
			v.setBitmapLoader(mBLoader, mBlankBitmap);
		}

		v.setFadeInEffectForImageViews(mFadeInEffectDuration);
		v.setDataSources(getItem(position));

		if (mOnGetViewListener != null) {
			mOnGetViewListener.onViewCreated(position, v, parent);
		}

		return v;

	}

	public void setOnGetViewListener(OnGetViewListener l) {
		mOnGetViewListener = l;
	}



}
