/*
 * Marks a FormatableBooleanDataType field built from the value under name plus yes/no labels.
 */
package com.valvorix.nativeapplib.jsonparser;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSonFormatableBooleanField {
	String name();
	String yes();
	String no();
}
