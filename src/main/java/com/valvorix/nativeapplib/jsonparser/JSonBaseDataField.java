/*
 * Marks a BaseData field filled by parsing the nested object under name as clazz.
 */
package com.valvorix.nativeapplib.jsonparser;

import com.valvorix.nativeapplib.data.BaseData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSonBaseDataField {
	String name();
	Class<? extends BaseData> clazz();
}
