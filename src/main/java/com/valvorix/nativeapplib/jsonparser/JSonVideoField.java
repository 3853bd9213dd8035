/*
 * Marks a VideoType field built from the video and thumbnail URLs under two named keys, with
 * loading settings.
 */
package com.valvorix.nativeapplib.jsonparser;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSonVideoField {
	String videoUrlFieldName();
	String thumbnailUrlFieldName();
	int defaultImageResId();
	int inSampleSize();
	int maxRetryTimes();
}
