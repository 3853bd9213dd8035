/*
 * Describes media to load: URL, credentials, sample size, retry count, URL prefix, offline flag
 * and caching choice. The caching choice is a nullable Boolean with three states.
 */
package com.valvorix.nativeapplib.data;

import android.graphics.Bitmap;

import java.io.Serializable;

public class MediaType implements Serializable {

	private static final long serialVersionUID = 6520155921184508679L;
	public String  url;
	public String  username;
	public String  password;
	public boolean isImage          = true;
	public int     inSampleSize     = 1;
	public int     maxRetryTimes    = 3;
	public String  urlPrefix        = "";
	public int     defaultImageResId = 0;
	public boolean offlineMode      = false;
	/**
	 * null means no caching on load; true caches to the persistent directory; false caches
	 * elsewhere.
	 */
	private Boolean cacheToPersistent = null;
	
	public MediaType(String url, Bitmap m) {
		this.url = url;
		this.urlPrefix = "";
	}
	
	public MediaType(String url, Bitmap m, int inSampleSize, int maxRetries) {
		this.url = url;
		this.inSampleSize = inSampleSize;
		this.maxRetryTimes = maxRetries;
		this.urlPrefix = "";
	}
	
	public void setCacheOnLoad(boolean enable, boolean cacheToPersistent) {
		// Disabling overrides the second argument: setCacheOnLoad(false, true) leaves null, so
		// isCacheOnLoad and isCacheToPersistentCacheDir both return false.
		this.cacheToPersistent = cacheToPersistent;
		if (!enable) {
			this.cacheToPersistent = null;
		}
	}
	
	public boolean isCacheOnLoad() {
		return cacheToPersistent != null;
	}
	
	public boolean isCacheToPersistentCacheDir() {
		return cacheToPersistent != null && cacheToPersistent;
	}
}
