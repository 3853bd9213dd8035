/*
 * Marks an ImageType field whose URL is urlPrefix followed by the value under imageUrlFieldName,
 * with loading settings.
 */
package com.valvorix.nativeapplib.jsonparser;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSonImageField {
	String imageUrlFieldName();
	int defaultImageResId();
	int inSampleSize();
	int maxRetryTimes();
	String urlPrefix();
}
