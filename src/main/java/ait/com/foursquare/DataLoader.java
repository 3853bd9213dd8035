/*
 * Runs one HTTP request at a time on a background thread and hands the result to a
 * DataLoaderListener. A GET result is passed on as a raw string, and a POST result is parsed by
 * Gson into a Type the caller gives. Each startLoad method marks any running load cancelled,
 * clears the flag and replaces mLoadingThread. Delivery drops results from any thread that is no
 * longer mLoadingThread. pause and resume share this object's monitor with delivery, so a paused
 * loader still fetches but holds back the completion callback. POST loads can read and fill a
 * ResponseCache kept in a private app directory.
 */
package ait.com.foursquare;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Type;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLoader {

	private boolean mPaused = false;
	/**
	 * Volatile because the caller's thread writes it and the worker threads compare against it
	 * during delivery.
	 */
	private volatile Thread mLoadingThread;
	/**
	 * Held weakly so that a queued load does not keep an Activity alive. Once the context is
	 * collected, getContext returns null and the GET and string-pair POST threads skip the request
	 * without any callback.
	 */
	private WeakReference<Context> mContext;
	private boolean mCancelled = false;
	private ResponseCache mCache;
	private DataLoaderListener mDataLoaderListener;

	protected Context getContext() {
		return mContext.get();
	}

	/**
	 * Every callback runs on the loading thread, not the UI thread. onResponse is optional and
	 * sees every delivery, including dropped ones. onCompleted follows a Gson-parsed POST result,
	 * and onCompletedString follows a raw GET result.
	 */
	public abstract static class DataLoaderListener {
		public abstract void onStart(DataLoader sender);

		public void onResponse(DataLoader sender, boolean succeed, Object result) {
		}

		public abstract void onCompleted(DataLoader sender, boolean succeed, Object result);
		
		public abstract void onCompletedString(String result, boolean success);
	}

	public void setDataLoaderListener(DataLoaderListener dataLoaderListener) {
		this.mDataLoaderListener = dataLoaderListener;
	}

	/**
	 * The context is used strongly only here, to find the private "cache" directory that backs the
	 * response cache.
	 */
	public DataLoader(Context context) {
		this.mContext = new WeakReference<Context>(context);
		File cacheDir = context.getDir("cache", Context.MODE_PRIVATE);
		mCache = new ResponseCache(cacheDir);
	}

	protected void postOnStartLoading() {
		if (mDataLoaderListener != null) {
			mDataLoaderListener.onStart(this);
		}
	}

	public void setResponseCacheTimeout(long timeout) {
		mCache.setCacheExpireTime(timeout);
	}

	/**
	 * Shortcut that turns the response cache on.
	 */
	public void startLoadData(final Type resultType, final String url,
			final String... params) {
		this.startLoadData(resultType, url, true, params);
	}
	
	public void startLoadDataGet(final String url) {
		// cancelLoading only sets the flag and wakes a paused delivery. The old thread is not
		// stopped and keeps running, but delivers no result once it is no longer mLoadingThread.
		if (mLoadingThread != null && mLoadingThread.isAlive())
			cancelLoading();

		mCancelled = false;

		mLoadingThread = new Thread() {
			@Override
			public void run() {
				if (DataLoader.this.getContext() != null) {
					postOnStartLoading();
					String json = null;
					try {
						ServiceConnection conn = new ServiceConnection("", "");
						json = conn.get(url);
						// A null body or any exception is delivered as a failure with a null
						// string.
						if (json != null) {
							processResponseStr(true, json);
						} else
							processResponseStr(false, null);
					} catch (Exception e) {
						e.printStackTrace();
						processResponseStr(false, null);
					}
				}
			}
		};
		mLoadingThread.start();
	}

	public void startLoadData(final Type resultType, final String url,
			final boolean useResponseCache, final String... params) {
		if (mLoadingThread != null && mLoadingThread.isAlive())
			cancelLoading();

		mCancelled = false;

		mLoadingThread = new Thread() {
			@Override
			public void run() {
				if (DataLoader.this.getContext() != null) {
					postOnStartLoading();

					// params alternates name and value, so it must have an even length; for
					// example ("q","pizza","limit","5") becomes the two pairs q=pizza and limit=5.
					BasicNameValuePair[] ps = null;
					if (params != null) {
						ps = new BasicNameValuePair[params.length / 2];
						for (int i = 0, n = params.length; i < n; i += 2) {
							BasicNameValuePair p = new BasicNameValuePair(
									params[i], params[i + 1]);
							ps[i / 2] = p;
						}
					}
					// A cached body skips the network and goes straight to parsing.
					String cachedJson = null;
					if (useResponseCache)
						cachedJson = mCache.getCachedResponse(url, params);
					if (cachedJson == null) {
						String json = null;
						try {
							ServiceConnection conn = new ServiceConnection("", "");
							json = conn.post(url, ps);
							if (json != null) {
								processResponse(json, resultType);
							} else
								postLoadingComplete(false,  null);
						} catch (Exception e) {
							e.printStackTrace();
							postLoadingComplete(false,  null);
							// The catch also covers processResponse, so clearing json keeps a body
							// whose Gson parse threw from being cached below.
							json = null;
						}

						// The response is cached only after the listener callbacks have run, and
						// only when it was read.
						if (json != null && useResponseCache)
							mCache.cacheResponse(url, json, params);
					} else
						processResponse(cachedJson, resultType);
				}
			}
		};
		mLoadingThread.start();
	}
	
	public void startLoadData(final Type resultType, final String url,
			final boolean useResponseCache, final Object... params) {
		if (mLoadingThread != null && mLoadingThread.isAlive())
			cancelLoading();

		mCancelled = false;

		mLoadingThread = new Thread() {
			@Override
			public void run() {
				postOnStartLoading();
				
				// Builds the request body from the same alternating key/value layout; it is null
				// if the context was already collected.
				String postJSON = generateJSON(params);
				
				String cachedJson = null;
				if (useResponseCache)
					cachedJson = mCache.getCachedResponse(url, params);
				
				
				if (cachedJson == null) {
					String json = null;
					try {
					ServiceConnection conn = new ServiceConnection("","");						
						json = conn.postJson(url, postJSON);							
						if (json != null) {
							processResponse(json, resultType);
						} else
							postLoadingComplete(false, null);
					} catch (Exception e) {
						postLoadingComplete(false, null);
						json = null;
					}
					
					if(json != null)
						mCache.cacheResponse(url, json, params);
				}
				else
					processResponse(cachedJson, resultType);
			}
		};
		mLoadingThread.start();
	}

	/**
	 * Only delivery is held back; the request itself keeps running while paused.
	 */
	public synchronized void pause() {
		mPaused = true;
	}

	/**
	 * notifyAll needs this monitor, hence synchronized; it wakes a delivery blocked in
	 * postLoadingComplete or postLoadingCompleteStr.
	 */
	public synchronized void resume() {
		mPaused = false;
		try {
			this.notifyAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws on malformed JSON before any callback; the network path catches that and reports it
	 * as a failure.
	 */
	protected void processResponse(String json, Type resultType) {
		Gson gson = new Gson();
		Object result = gson.fromJson(json, resultType);
		postLoadingComplete(true, result);
	}
	
	protected void processResponseStr(boolean success, String result) {
		postLoadingCompleteStr(success, result, 0);
	}

	/**
	 * Going through resume also clears mPaused, so the loader is no longer paused after a cancel.
	 */
	public void cancelLoading() {
		mCancelled = true;
		resume();
	}

	/**
	 * onResponse always fires first. The method stops there if the load was cancelled or a newer
	 * load has started. If paused,
	 * it blocks on this monitor until resume or cancelLoading calls notifyAll, then calls
	 * onCompleted. An interrupted wait drops the result.
	 */
	protected synchronized void postLoadingComplete(boolean succeed,
			Object result) {
		if (mDataLoaderListener != null) {
			mDataLoaderListener.onResponse(this, succeed, result);

			if (mCancelled || Thread.currentThread() != mLoadingThread)
				return;

			if (mPaused) {
				try {
					this.wait();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			mDataLoaderListener.onCompleted(this, succeed, result);
		}
	}
	
	protected synchronized void postLoadingCompleteStr(boolean succeed,
			String result, int temp) {
		if (mDataLoaderListener != null) {
			mDataLoaderListener.onResponse(this, succeed, result);

			if (mCancelled || Thread.currentThread() != mLoadingThread)
				return;

			if (mPaused) {
				try {
					this.wait();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			mDataLoaderListener.onCompletedString(result, succeed);
		}
	}
	
	/**
	 * Reads params as key/value pairs. An array value, even a primitive array (read by
	 * reflection), becomes a JSONArray. Any other value goes through Gson: if the Gson text is a
	 * JSON object it is nested, otherwise the JSONObject constructor throws and the raw value is
	 * stored. So 5 gives "5", fails as an object and is put as the number 5. A JSONException skips
	 * only that pair.
	 */
	private String generateJSON(Object... params){
		if (this.getContext() == null)
			return null;
		
		JSONObject jso = new JSONObject();
		if (params != null) {
			for (int i = 0, n = params.length; i < n; i += 2) {
				try {
					String key = params[i].toString();

					Object val = params[i + 1];
					if (val.getClass().isArray()) {						
						JSONArray jsa = new JSONArray();
						for (int j = 0; j < Array.getLength(val); j++) {
							jsa.put(Array.get(val, j));
						}
						jso.put(key, jsa);
					} else {
						try {
							Gson gson = new Gson();
							JSONObject jsoVal = new JSONObject(gson.toJson(val));
							jso.put(key, jsoVal);
						} catch (JSONException e) {
							jso.put(key, val);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jso.toString();
	}

	public synchronized boolean isPaused() {
		return this.mPaused;
	}
}
