/*
 * Marks a HashmapType field filled from the array of objects under name, keyed by each child's
 * baseId.
 */
package com.valvorix.nativeapplib.jsonparser;

import com.valvorix.nativeapplib.data.BaseData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSonHasmapOfBaseDataField {
	String name();
	Class<? extends BaseData> clazz();	
}
