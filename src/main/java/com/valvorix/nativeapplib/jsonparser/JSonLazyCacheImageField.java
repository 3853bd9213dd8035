/*
 * Marks an ImageType field built like a plain image field but cached on load, persistently if
 * usePersistentCache is set.
 */
package com.valvorix.nativeapplib.jsonparser;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSonLazyCacheImageField {
	String imageUrlFieldName();
	int defaultImageResId();
	int inSampleSize();
	int maxRetryTimes();
	String urlPrefix();
	boolean usePersistentCache();
}
