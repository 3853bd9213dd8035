/*
 * Marks an ArrayList field whose element class is loaded by fullClassName during parsing.
 */
package com.valvorix.nativeapplib.jsonparser;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSonArrayListOfBaseDataField2 {
	String name();
	String fullClassName();
}
