package com.valvorix.nativeapplib.jsonparser;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Wraps the JSON value under name with format.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface JSonFormatableNumberField {
	String name();
	String format();
}
