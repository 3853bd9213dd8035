/*
 * Names the JSON key whose value is converted into a plain field.
 */
package com.valvorix.nativeapplib.jsonparser;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSonField {
	String name();
}
