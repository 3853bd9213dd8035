/*
 * Marks an ArrayList field filled by parsing each object in the array under name as clazz.
 */
package com.valvorix.nativeapplib.jsonparser;

import com.valvorix.nativeapplib.data.BaseData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSonArrayListOfBaseDataField {
	String name();
	Class<? extends BaseData> clazz();
}
