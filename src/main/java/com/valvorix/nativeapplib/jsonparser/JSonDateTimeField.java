/*
 * Marks a DateTimeType field read from name as a number or as formatSource text.
 */
package com.valvorix.nativeapplib.jsonparser;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSonDateTimeField {
	String name();
	String formatSource();
	String formatDestination();
}
