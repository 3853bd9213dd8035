package com.valvorix.nativeapplib.jsonparser;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Wraps the field's existing value with format, not a JSON value.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface JSonFormatableNumberField {
	String name();
	String format();
}
