/*
 * Loads images into ImageViews in the background, trying an optional in-memory LRU cache first,
 * then the Cache store, and finally a download through BitmapHelper. Each load puts an
 * AsyncDrawable on the view that weakly references its LoaderTask, so a newer request for the same
 * view can find and cancel the older task, and a task only draws if the view still shows its
 * drawable. The pause, resume and stop methods share mPaused, mStopped and mPauseLock with the
 * running tasks: paused tasks block on the lock until resume or a cancellation notifies it. When a
 * load finishes, onPostExecute can scale the bitmap, fade it in and notify an
 * AsyncDrawableListener.
 */
package com.valvorix.nativeapplib.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.valvorix.nativeapplib.caching.Cache;
import com.valvorix.nativeapplib.data.MediaType;
import com.valvorix.nativeapplib.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class AsyncBitmapLoader {

	static final String TAG = "AsyncBitmapLoader";
	private Resources mRes;
	/**
	 * Keyed by the raw media url. It stays null when the size given is zero or less, and every
	 * cache helper below then does nothing.
	 */
	private LruCache<String, BitmapDrawable> mMemCache = null;

	public AsyncBitmapLoader(Resources res, int memCacheSizeForBitmaps) {
		this(res, memCacheSizeForBitmaps, false);
	}

	public AsyncBitmapLoader(Resources res, int memCacheSizeForBitmaps,
			boolean autoInsampleSize) {
		mRes = res;

		// LruCache counts entries by default here, so the size is a number of bitmaps, not bytes.
		if (memCacheSizeForBitmaps > 0) {
			mMemCache = new LruCache<String, BitmapDrawable>(memCacheSizeForBitmaps);
		}
	}

	private void addToMemCache(MediaType media, BitmapDrawable bm) {
		if (mMemCache != null) {
			mMemCache.put(media.url, bm);
		}
	}

	private BitmapDrawable getFromMemCache(MediaType media) {
		BitmapDrawable bm = null;
		if (mMemCache != null) {
			bm = mMemCache.get(media.url);
		}
		return bm;
	}

	/**
	 * Clears the memory cache. Call it from an activity's onPause() or onStop()
	 * method to free some memory.
	 */
	public void clearMemCache() {
		if (mMemCache != null) {
			mMemCache.evictAll();
		}
	}

	/**
	 * Gets the number of bitmaps that have been put into the memory cache.
	 */
	public int getCachedBitmapsCountInMemory() {
		int ret = 0;
		if (mMemCache != null) {
			// putCount counts every put ever made, including replacements of the same url and
			// entries since evicted, so it can exceed the current number of entries.
			ret = mMemCache.putCount();
		}
		return ret;
	}

	/**
	 * mPaused is read and written only under mPauseLock, so waiting tasks see the change when
	 * notified; mStopped is checked by tasks before and after waiting and again in onPostExecute.
	 */
	private boolean mPaused = false;
	private boolean mStopped = false;
	private Object mPauseLock = new Object();
	Bitmap mDefaultBitmap = null;

	/**
	 * Pauses all active loading tasks.
	 */
	public void pauseAllLoadingTasks() {
		synchronized (mPauseLock) {
			mPaused = true;
		}
	}

	/*
	 * Resumes all loading tasks.
	 */
	public void resumeAllLoadingTasks() {
		// Clearing the stop flag here means loads requested after a stop run again once resumed.
		mStopped = false;
		synchronized (mPauseLock) {
			if (mPaused) {
				mPaused = false;
				// Wakes every task blocked in doInBackground; each rechecks mPaused and its
				// cancellation before going on.
				mPauseLock.notifyAll();
			}
		}
	}
	
	/*
	 * Stops all loading tasks.
	 */
	public void stopAllLoadingTasks() {
		// Wakes paused tasks first, since resuming clears the stop flag, then stops them all.
		resumeAllLoadingTasks();
		// Set after the wake-up so that woken tasks reaching the second mStopped check return
		// null, and onPostExecute draws nothing while the flag stays set.
		mStopped = true;
	}
	
	/**
	 * public bitmap loading method. Takes care of caching the loaded bitmap
	 * and checking for older bitmap loading related tasks that applied to the
	 * given image view.
	 * 
	 * @param media
	 * @param imageView
	 */
	public void loadBitmap(MediaType media, ImageView imageView) {
		// Every overload funnels into the six-argument version; missing arguments become no
		// listener, no fade, no default bitmap and SCALE_NONE.
		loadBitmap(media, imageView, null, 0, null, SCALE_NONE);
	}

	/**
	 * Read in LoaderTask.onPostExecute: any value other than SCALE_NONE and SCALE_FIT_HEIGHT
	 * scales to the view's width.
	 */
	public static final int SCALE_NONE = 0;
	public static final int SCALE_FIT_WIDTH = 1;
	public static final int SCALE_FIT_HEIGHT = 2;

	public void loadBitmap(MediaType media, ImageView imageView, int fadeInAnimationDurationMillis,
			int scaleTo) {
		loadBitmap(media, imageView, null, fadeInAnimationDurationMillis, null, scaleTo);
	}

	public void loadBitmap(MediaType media, ImageView imageView, int fadeInAnimationDurationMillis,
			Bitmap defaultBitmap) {
		loadBitmap(media, imageView, null, fadeInAnimationDurationMillis, defaultBitmap, SCALE_NONE);
	}

	public void loadBitmap(MediaType media, ImageView imageView, Bitmap defaultBitmap) {
		loadBitmap(media, imageView, null, 0, defaultBitmap, SCALE_NONE);
	}
	
	public void loadBitmap(MediaType media, ImageView imageView,
			AsyncDrawableListener bitmapListener) {
		loadBitmap(media, imageView, bitmapListener, 0, null, SCALE_NONE);
	}

	public void loadBitmap(MediaType media, ImageView imageView,
			AsyncDrawableListener bitmapListener, Bitmap defaultBitmap) {
		loadBitmap(media, imageView, bitmapListener, 0, defaultBitmap, SCALE_NONE);
	}

	public void loadBitmap(MediaType media, ImageView imageView,
			AsyncDrawableListener bitmapListener,
			int fadeInAnimationDurationMillis, Bitmap defaultBitmap, int scaleTo) {
		mDefaultBitmap = defaultBitmap;
		// The default is shown before any lookup, so it stays on the view when the url is null or
		// blank and nothing else is loaded.
		if (defaultBitmap != null) {
			imageView.setImageBitmap(defaultBitmap);
		}

		if (media != null && media.url != null && media.url.trim().length() > 0) {
			final BitmapDrawable bm = getFromMemCache(media);
			if (bm != null && imageView != null) {
				// Handed through a task, so a memory hit is scaled and reported like a download.
				final LoaderTask task = new LoaderTask(imageView, bitmapListener, 0, scaleTo);
				imageView.setImageDrawable(new AsyncDrawable(bm.getBitmap(), task));
				// The AsyncDrawable set just above makes this task the attached one, which
				// onPostExecute requires before drawing; the fade is 0, so a cached image appears
				// at once.
				task.onPostExecute(bm);
			} else if (cancelPotentialWork(media, imageView)) {
				// Reached only when cancelPotentialWork found no task for this same MediaType on
				// the view, or cancelled a different one.
				final LoaderTask task = new LoaderTask(imageView,
						bitmapListener, fadeInAnimationDurationMillis, scaleTo);
				// Holds the default bitmap, which may be null, and marks the view as owned by this
				// task until another request replaces the drawable.
				final AsyncDrawable asyncDrawable = new AsyncDrawable(
						defaultBitmap, task);
				imageView.setImageDrawable(asyncDrawable);

				// The media is the task's only parameter; doInBackground stores it in _data.
				task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR,
						new MediaType[] { media });
			}
		}
	}

	private BitmapDrawable createBitmapDrawable(Bitmap bm) {
		// Below API 11 a RecyclingBitmapDrawable is used instead; both are bound to mRes.
		return Utils.hasOSVersion(11) ? new BitmapDrawable(
				mRes, bm) : new RecyclingBitmapDrawable(mRes, bm);
	}

	/**
	 * A custom Drawable that will be attached to the imageView while the bitmap
	 * loading takes place in the background.
	 */
	private class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so the drawable does not keep a task alive; a collected task reads as null, which
		 * cancelPotentialWork treats as no task.
		 */
		private final WeakReference<LoaderTask> _loaderTask;

		public AsyncDrawable(Bitmap bitmap, LoaderTask loaderTask) {
			super(mRes, bitmap);
			_loaderTask = new WeakReference<LoaderTask>(loaderTask);
		}

		public LoaderTask getLoaderTask() {
			return _loaderTask.get();
		}
	}

	/**
	 * Uses reference identity, so an equal but distinct MediaType object cancels and restarts the
	 * load. _data is null until doInBackground begins, so a queued task that has not started is
	 * always cancelled.
	 */
	static boolean cancelPotentialWork(MediaType media, ImageView imageView) {
		boolean result = true;
		final LoaderTask loaderTask = getLoaderTask(imageView);

		if (loaderTask != null) {
			final MediaType bitmapData = loaderTask._data;
			if (bitmapData == null || media != bitmapData) {
				loaderTask.cancel(true);
			} else {
				// The same work is already in progress.
				result = false;
			}
		}
		return result;
	}

	/**
	 * Retrieves the loader task attached to the given image view, if any.
	 */
	static LoaderTask getLoaderTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			// Only an AsyncDrawable carries a task; once a load has drawn its result, the view
			// holds a plain or transition drawable and this returns null.
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getLoaderTask();
			}
		}
		return null;
	}

	/**
	 * Returns the smaller of the rounded height and width ratios, so the decoded image stays near
	 * the requested size on at least one side. For a 2000x1000 image and a 500x400 request, the
	 * height ratio rounds 2.5 to 3 and the width ratio is 4, so the result is 3.
	 */
	static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// A zero or negative requested size on either side gives a product of 0 or less, and the
		// sample size stays 1.
		if (reqWidth * reqHeight > 0) {
			if (height > reqHeight || width > reqWidth) {

				final int heightRatio = Math.round((float) height
						/ (float) reqHeight);
				final int widthRatio = Math
						.round((float) width / (float) reqWidth);

				inSampleSize = heightRatio < widthRatio ? heightRatio
						: widthRatio;
			}
		}

		return inSampleSize;
	}

	/**
	 * Bitmap loader task, used to load bmp in the background
	 * 
	 */
	private class LoaderTask extends AsyncTask<MediaType, Void, BitmapDrawable> {

		/**
		 * Set when doInBackground starts and read from the UI thread by cancelPotentialWork to
		 * decide whether the same media is already loading.
		 */
		public MediaType _data = null;
		private final WeakReference<ImageView> _imageViewReference;
		private AsyncDrawableListener _listener;
		int _scaleType;

		public LoaderTask(ImageView imageView,
				AsyncDrawableListener imageViewLoadListener,
				int fadeInAnimationDurationMillis, int scaleTo) {
			_imageViewReference = new WeakReference<ImageView>(imageView);
			_listener = imageViewLoadListener;
			_scaleType = scaleTo;
			_fadeInAnimationDuration = fadeInAnimationDurationMillis;
		}

		@Override
		protected BitmapDrawable doInBackground(MediaType... params) {
			Bitmap bm = null;
			BitmapDrawable bd = null;
			_data = params[0];

			// A stopped loader returns null without touching the caches or the network.
			if (!mStopped) {
				
				synchronized (mPauseLock) {
					// Rechecked after every wake-up, because resume and both onCancelled overrides
					// notify all waiting tasks, not only this one.
					while (mPaused && !isCancelled()) {
						try {
							mPauseLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}

				if (!mStopped) {
					// getAttachedImageView is non-null only while the view exists and still shows
					// this task's drawable, so a replaced or collected view ends the work here.
					if (_data != null && !isCancelled() && _data.url != null
							&& getAttachedImageView() != null) {
						
						String prefix = _data.urlPrefix;
						if (prefix == null) {
							prefix = "";
						}

						String imageUrl = null;
						try {
							imageUrl = prefix
									+ URLEncoder.encode(_data.url.replace(
											prefix, ""), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						if (!isCancelled() && getAttachedImageView() != null) {

							// Looked up by the raw url, not the encoded one, matching the key used
							// by cacheMedia below.
							bm = Cache.getBitmapFromCache(_data.url, 1, 0);

							if (bm == null && !isCancelled()
									&& getAttachedImageView() != null
									&& imageUrl != null) {
								ImageView imgView = getAttachedImageView();
								if (imgView != null) {
									// The view's current size is passed as the requested size; a
									// view not yet laid out reports 0 for both.
									int reqW = imgView.getWidth();
									int reqH = imgView.getHeight();
									bm = BitmapHelper.loadBitmapOnline(imageUrl,
											_data.inSampleSize, _data.maxRetryTimes,
											_data.username, _data.password,
											reqW, reqH);
									if (_data.isCacheOnLoad()) {
										Cache.cacheMedia(_data.url, bm,
												_data.isCacheToPersistentCacheDir(), false);
										// offlineMode is set only when the Cache reports the url
										// as stored after the attempt.
										if (Cache.isCachedMedia(_data.url)) {
											_data.offlineMode = true;
										}
									}
								}
							}
						}
					}
					 	
					bd = null;
					// The memory cache gets the unscaled drawable under the raw url, so a later
					// loadBitmap for that url is served without a new task.
					if (bm != null && !isCancelled()) {
						bd = createBitmapDrawable(bm);
						addToMemCache(_data, bd);
					}
				}
			}
			return bd;
		}

		private int _fadeInAnimationDuration = 0;

		/**
		 * With a positive fade and resources, cross-fades from transparent to the bitmap;
		 * otherwise the bitmap is set directly.
		 */
		@SuppressWarnings("deprecation")
		void setImageView(BitmapDrawable bitmap, ImageView imageView) {
			int fadeInAnimationDurationMillis = _fadeInAnimationDuration;

			final Resources res = mRes;
			if (res != null && fadeInAnimationDurationMillis > 0) {
				final TransitionDrawable td = new TransitionDrawable(
						new Drawable[] {
								new ColorDrawable(res.getColor(android.R.color.transparent)),
								bitmap });

				imageView.setImageDrawable(td);
				td.startTransition(fadeInAnimationDurationMillis);

			} else {
				imageView.setImageDrawable(bitmap);
			}
		}

	
		/**
		 * Returns the view only while its current drawable names this task as its loader;
		 * otherwise null.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = _imageViewReference.get();
			final LoaderTask bitmapWorkerTask = getLoaderTask(imageView);
			if (this == bitmapWorkerTask) {
				return imageView;
			}
			return null;
		}

		@Override
		protected void onPostExecute(BitmapDrawable bitmap) {
			 
			if (!isCancelled() && getAttachedImageView() != null && !mStopped
					&& bitmap != null) {
				final ImageView imageView = getAttachedImageView();
				if (imageView != null) {
					
					// Scales to the view's width keeping the aspect ratio, or to its height for
					// SCALE_FIT_HEIGHT. A 400x300 bitmap in a 200-wide view gives 200x150; in a
					// 100-high view it gives 133x100 after integer division. A view not laid out yet
					// gives a zero size, and the bitmap is then shown unscaled.
					if (_scaleType != SCALE_NONE) {

						int w = bitmap.getBitmap().getWidth();
						int h = bitmap.getBitmap().getHeight();

						int requiredWidth = imageView.getWidth();
						int requiredHeight = (requiredWidth * h) / w;
						
						if (_scaleType == SCALE_FIT_HEIGHT) {
							 
							requiredHeight = imageView.getHeight();
							requiredWidth = (requiredHeight * w) / h;
						}
	
						// The scaled copy is wrapped in a new drawable and not cached, so the
						// memory cache keeps the original size.
						Bitmap om = requiredWidth > 0 && requiredHeight > 0 ? Bitmap.createScaledBitmap(bitmap.getBitmap(),
								requiredWidth, requiredHeight, false) : bitmap.getBitmap();

						if (getAttachedImageView() != null) {
							setImageView(createBitmapDrawable(om), imageView);
						}
					} else {
						if (getAttachedImageView() != null) {
							setImageView(bitmap, imageView);
						}
					}

					if (_listener != null) {
						// The listener receives the unscaled bitmap, even when a scaled copy is
						// displayed.
						_listener.onBitmapLoaded(bitmap.getBitmap());
					}
				}
			}
		}

		/**
		 * Both cancel hooks notify the pause lock so a cancelled task blocked in the wait loop
		 * wakes, sees isCancelled and stops waiting; other waiting tasks go back to waiting while
		 * still paused.
		 */
		@SuppressLint("NewApi")
		@Override
		protected void onCancelled(BitmapDrawable b) {
			super.onCancelled(b);
			synchronized (mPauseLock) {				 
				mPauseLock.notifyAll();				 
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			synchronized (mPauseLock) {				 
				mPauseLock.notifyAll();				 
			}
		}

	}
}
