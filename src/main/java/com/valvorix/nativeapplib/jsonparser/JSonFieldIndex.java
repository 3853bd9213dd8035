/*
 * Selects a field's JSON value by its position among the object's keys.
 */
package com.valvorix.nativeapplib.jsonparser;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSonFieldIndex {
	int index();
}
