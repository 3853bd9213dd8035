/*
 * Builds objects of BaseData subclasses from Android org.json objects by reflection. The public
 * parse starts at level 0, creates the instance through its no-arg constructor, and keeps only
 * public fields that carry some annotation and whose names are not excluded. It then picks one
 * branch per field by its annotation. Nested objects, lists and maps recurse with level + 1 while
 * the level stays below mMaxRecursiveLevel. Fields no branch takes go to the onParsing hook.
 * Credentials from setAuthentication are copied into each image and video object created, so they
 * must be set before parsing.
 */
package com.valvorix.nativeapplib.jsonparser;

import android.util.Log;

import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.data.DateTimeType;
import com.valvorix.nativeapplib.data.FormatableBooleanDataType;
import com.valvorix.nativeapplib.data.FormatedNumberDataType;
import com.valvorix.nativeapplib.data.HashmapType;
import com.valvorix.nativeapplib.data.ImageType;
import com.valvorix.nativeapplib.data.VideoType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	/**
	 * Recursive annotations are followed only while the calling level is below this; with 2,
	 * objects at levels 0, 1 and 2 are built, and level-2 objects hand those fields to onParsing.
	 */
	protected int mMaxRecursiveLevel = 5;
	/**
	 * Overwritten by every parse call, nested ones included, so after a child returns it holds the
	 * child's depth. The depth limit is checked against each call's own level instead.
	 */
	protected int mLevel = 0;
	/**
	 * Matched against Java field names, not JSON keys, and applied at every nesting level; null
	 * excludes nothing.
	 */
	List<String> mExcludedFields; 
	
	/**
	 * The given value replaces the field's initial depth limit.
	 */
	public JSONParser(int maxRecursiveLevel){		
		mMaxRecursiveLevel=maxRecursiveLevel;
	}
	
	
	/**
	 * Copied as-is into each ImageType and VideoType built afterwards; objects already parsed keep
	 * the values they were given.
	 */
	private String mUsername,mPassword;
	public void setAuthentication(String u,String p){
		mUsername=u;
		mPassword=p;
	}
	
	public void setMaxRecursiveLevel(int level){
		mMaxRecursiveLevel=level;
	}
	
	public void setExcludedFields(List<String> fields){
		mExcludedFields=fields;
	}
	
	/**
	 * Converts each element's text with the parser for the component type. Returns null for a null
	 * or empty array and for component types not listed. It also returns null when any element
	 * fails to convert, because the exception is swallowed and the whole array is dropped. For
	 * example, ["1","2"] with int gives {1, 2}, but ["1","x"] gives null.
	 */
	private Object getArrayFromJSONArray(JSONArray arr, Class<?> arrayType) {
		Object ret = null;
		try {
			if (arr != null && arr.length() > 0) {
				int arrLen = arr.length();
				if (arrayType == int.class) {
					int[] a =new int[arrLen];
					int l=a.length;
					for(int ai=0;ai<l;ai++){
						a[ai]=Integer.parseInt(arr.get(ai).toString());
					}
					ret=a;
				}else if (arrayType == long.class) {
					long[] a =new long[arrLen];
					int l=a.length;
					for(int ai=0;ai<l;ai++){
						a[ai]=Long.parseLong(arr.get(ai).toString());
					}
					ret=a;
				}else if (arrayType == double.class) {
					double[] a =new double[arrLen];
					int l=a.length;
					for(int ai=0;ai<l;ai++){
						a[ai]=Double.parseDouble(arr.get(ai).toString());
					}
					ret=a;
				}else if (arrayType == float.class) {
					float[] a =new float[arrLen];
					int l=a.length;
					for(int ai=0;ai<l;ai++){
						a[ai]=Float.parseFloat(arr.get(ai).toString());
					}
					ret=a;
				}else if (arrayType == boolean.class) {
					boolean[] a =new boolean[arrLen];
					int l=a.length;
					for(int ai=0;ai<l;ai++){
						// Only the text "true", in any case, becomes true here; "1" gives false,
						// unlike plain boolean fields in parse.
						a[ai]=Boolean.parseBoolean(arr.get(ai).toString().toLowerCase());
					}
					ret=a;
				}else if (arrayType == String.class) {
					String[] a =new String[arrLen];
					int l=a.length;
					for(int ai=0;ai<l;ai++){
						a[ai]=arr.get(ai).toString();
					}
					ret=a;
				}else if (arrayType == Object.class) {
					Object[] a =new Object[arrLen];
					int l=a.length;
					for(int ai=0;ai<l;ai++){
						Object eVal = arr.get(ai);
						if (eVal.getClass() == JSONArray.class) {
							eVal = getArrayFromJSONArray((JSONArray) eVal, arrayType);
						}
						a[ai]=eVal;
					}
					ret=a;
				}
			}
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Returns null when the class cannot be instantiated. Every per-field exception is swallowed,
	 * so a failing field just keeps the value the constructor gave it.
	 */
	protected <T extends BaseData> T parse(Class<T> clazz, JSONObject jso,
			int level) {
		mLevel = level;
		T item = null;
		try {
			item = clazz.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {			
		}
		if (item != null) {
			// getFields returns public fields only, including inherited ones.
			Field[] allFields = clazz.getFields();
			ArrayList<Field> fs = new ArrayList<Field>();
			// only annotated, non-excluded fields are parsed
			if (allFields != null && allFields.length > 0) {
				int len = allFields.length;
				for (int i = 0; i < len; i++) {
					Field f = allFields[i];
					Annotation[] anns = f.getAnnotations();
					// Any annotation qualifies, even ones no branch below handles; those fields
					// reach onParsing.
					if (anns.length > 0){
						if(mExcludedFields==null || !mExcludedFields.contains(f.getName())){
							fs.add(f);
						}
					}
				}
			}
			for (Field f : fs) {
				try {
					Class<?> dataType = f.getType();
					// When both annotations are present, the name lookup runs last and wins, even
					// setting fVal back to null when the key is missing.
					if (f.isAnnotationPresent(JSonField.class) || f.isAnnotationPresent(JSonFieldIndex.class)) {
						Object fVal = null;
						if(!f.isAnnotationPresent(JSonField.class)){
							JSonFieldIndex jsI = f.getAnnotation(JSonFieldIndex.class);							
							// Takes the index-th key in the order jso.keys() yields; an index past
							// the last key leaves fVal null and the field untouched.
							Iterator<?> keys = jso.keys();
							int jI=0;
							while( keys.hasNext() ) {
							 String key = keys.next().toString();
							 if(jI==jsI.index()){
								 fVal = jso.get(key);
								 break;
							 }
							 jI++;
							}							
						}
						if(f.isAnnotationPresent(JSonField.class)){
							JSonField jsI = f.getAnnotation(JSonField.class);
							if(jso.has(jsI.name()))
								fVal = jso.get(jsI.name());
							else
								fVal=null;
						}
						// Null here means no value was found. A JSON null arrives as
						// JSONObject.NULL, whose text "null" makes numeric parses throw (field
						// unchanged) and String fields receive "null".
						if (fVal != null) {
							if (dataType == int.class) {
								f.set(item, Integer.parseInt(fVal.toString()));
							} else if (dataType == long.class) {
								f.set(item, Long.parseLong(fVal.toString()));
							} else if (dataType == double.class) {
								f.set(item, Double.parseDouble(fVal.toString()));
							} else if (dataType == float.class) {
								f.set(item, Float.parseFloat(fVal.toString()));
							} else if (dataType == boolean.class) {
								// Integer text is true only when it equals 1, so "2" and "0" give
								// false; other text is true only for "true" in any case.
								String sval = fVal.toString();
								try {
									int ival = Integer.parseInt(sval);
									f.set(item, ival == 1);
								} catch (NumberFormatException nfe) {
									boolean bval = Boolean.parseBoolean(sval
											.toLowerCase());
									if (sval.equals("1"))
										bval = true;
									f.set(item, bval);
								}
							} else if (dataType == String.class) {
								f.set(item, fVal.toString());
							} else if(dataType.isArray()){
								// A value that is not a JSONArray throws and leaves the field
								// unchanged; an empty array sets the field to null.
								JSONArray jarr=(JSONArray)fVal;
								Object theArrVal=getArrayFromJSONArray(jarr,dataType.getComponentType());
								f.set(item, theArrVal);
							}else{
								// The raw JSON value is set as-is; a type mismatch makes f.set
								// throw and the field is skipped.
								f.set(item, fVal);
							}
						}
					} else if (f.isAnnotationPresent(JSonImageField.class)) {
						if (dataType == ImageType.class) {
							JSonImageField jsI = f
									.getAnnotation(JSonImageField.class);
							// A missing key throws from jso.get. The check then rejects JSON null
							// and blank text; prefix "img/" and value "a.png" give "img/a.png".
							Object iurl = jso.get(jsI.imageUrlFieldName());
							if (iurl != null && !iurl.toString().equals("null") && iurl.toString().trim().length() > 0) {
								String imageUrl = jsI.urlPrefix()
										+ iurl.toString();
								ImageType media = new ImageType(imageUrl, null,
										jsI.defaultImageResId());
								media.inSampleSize = jsI.inSampleSize();
								media.maxRetryTimes = jsI.maxRetryTimes();
								media.username = mUsername;
								media.password = mPassword;
								media.urlPrefix=jsI.urlPrefix();
								f.set(item, media);
							}
						} else {
							Log.w("DataLoader",
									"ImageField must be type of ImageType.");
						}
					}else if (f.isAnnotationPresent(JSonLazyCacheImageField.class)) {
						if (dataType == ImageType.class) {
							JSonLazyCacheImageField jsI = f
									.getAnnotation(JSonLazyCacheImageField.class);
							// Built the same way as plain image fields, but the media is then
							// marked to cache on load.
							Object iurl = jso.get(jsI.imageUrlFieldName());
							if (iurl != null && !iurl.toString().equals("null") && iurl.toString().trim().length() > 0) {
								String imageUrl = jsI.urlPrefix()
										+ iurl.toString();
								ImageType media = new ImageType(imageUrl, null,
										jsI.defaultImageResId());
								media.inSampleSize = jsI.inSampleSize();
								media.maxRetryTimes = jsI.maxRetryTimes();
								media.username = mUsername;
								media.password = mPassword;
								media.urlPrefix=jsI.urlPrefix();
								media.setCacheOnLoad(true, jsI.usePersistentCache());
								f.set(item, media);
							}
						} else {
							Log.w("DataLoader",
									"ImageField must be type of ImageType.");
						}
					} else if (f.isAnnotationPresent(JSonVideoField.class)) {
						if (dataType == VideoType.class) {
							JSonVideoField jsI = f
									.getAnnotation(JSonVideoField.class);
							// getString throws if either key is missing, and neither URL is
							// checked for null or blank text.
							String videoUrl = jso.getString(jsI.videoUrlFieldName());
							String thumbUrl=jso.getString(jsI.thumbnailUrlFieldName());
							VideoType media = new VideoType(videoUrl,thumbUrl,null,jsI.defaultImageResId());
							media.inSampleSize = jsI.inSampleSize();
							media.maxRetryTimes = jsI.maxRetryTimes();
							media.username = mUsername;
							media.password = mPassword;							
							f.set(item, media);
							
						} else {
							Log.w("DataLoader",
									"VideoField must be type of VideoType.");
						}
					} else if (f.isAnnotationPresent(JSonDateTimeField.class)) {
						if (dataType == DateTimeType.class) {
							JSonDateTimeField jsI = f
									.getAnnotation(JSonDateTimeField.class);
							long timestamp=0; 
							// A numeric value is used directly as the timestamp, while a parsed
							// string yields milliseconds from Date.getTime.
							try{
								timestamp = jso.getLong(jsI.name());
							}catch(JSONException je){
								//coba string
								String sDateTime=jso.getString(jsI.name());
								try{
									SimpleDateFormat format=new SimpleDateFormat(jsI.formatSource());
									timestamp=format.parse(sDateTime).getTime();									
								}catch(Exception e){
								}
								
							}
							// Only positive timestamps set the field, so 0 (also the result of a
							// failed date parse) and earlier instants leave it unset.
							if(timestamp>0){
								String formatSource=jsI.formatSource();
								String formatDestination=jsI.formatDestination();
								DateTimeType dt = new DateTimeType(formatSource,formatDestination,timestamp);										
								f.set(item, dt);
							}														
						}
					} else if (f.isAnnotationPresent(JSonFormatableNumberField.class)) {
						if (dataType == FormatedNumberDataType.class) {
							JSonFormatableNumberField jsI = f
									.getAnnotation(JSonFormatableNumberField.class);
							// Any JSON value is wrapped, not only numbers; a missing key throws
							// and leaves the field unset.
							Object number = jso.get(jsI.name());
							String format = jsI.format();															
							FormatedNumberDataType dt = new FormatedNumberDataType(number,format);										
							f.set(item, dt);																					
						}
					} else if (f.isAnnotationPresent(JSonFormatableBooleanField.class)) {
						if (dataType == FormatableBooleanDataType.class) {
							JSonFormatableBooleanField jsI = f
									.getAnnotation(JSonFormatableBooleanField.class);
							Object val = jso.get(jsI.name());
							boolean boolVal = false;
							// Only text "true", in any case, gives true; a JSON 1 gives false
							// here.
							if(val!=null && Boolean.parseBoolean(val.toString()))
								boolVal=true;							
							String yes=jsI.yes();
							String no=jsI.no();
							FormatableBooleanDataType dt = new FormatableBooleanDataType(boolVal,yes,no);										
							f.set(item, dt);
						}
					}
					else if (f.isAnnotationPresent(JSonBaseDataField.class) && level < mMaxRecursiveLevel) {
						if (BaseData.class.isAssignableFrom(dataType)) {
							JSonBaseDataField jsI = f
									.getAnnotation(JSonBaseDataField.class);
							// A missing or non-object value throws, leaving the field unset; a
							// failed child instantiation sets it to null.
							JSONObject subJso = jso.getJSONObject(jsI.name());
							BaseData o = parse(jsI.clazz(), subJso, level + 1);
							f.set(item, o);
						}
					} else if (f.isAnnotationPresent(JSonArrayListOfBaseDataField.class) && level < mMaxRecursiveLevel) {
						if (dataType == java.util.ArrayList.class) {
							JSonArrayListOfBaseDataField jsI = f
									.getAnnotation(JSonArrayListOfBaseDataField.class);
							// The value is read as text and parsed again. This accepts a JSON
							// array or a string holding array text. An empty array leaves the
							// field unset. Any element that is not an object throws and discards
							// the whole list.
							String jsonArrVal = jso.getString(jsI.name());
							JSONArray subJa = new JSONArray(jsonArrVal);
							if (subJa != null && subJa.length() > 0) {
								ArrayList<BaseData> lst = new ArrayList<BaseData>();
								int slen = subJa.length();
								for (int sJaI = 0; sJaI < slen; sJaI++) {
									JSONObject subJso = subJa
											.getJSONObject(sJaI);
									lst.add(parse(jsI.clazz(), subJso,
											level + 1));
								}
								f.set(item, lst);
							}
						}
					}  else if (f.isAnnotationPresent(JSonArrayListOfBaseDataField2.class) && level < mMaxRecursiveLevel) {
						if (dataType == java.util.ArrayList.class) {
							JSonArrayListOfBaseDataField2 jsI = f
									.getAnnotation(JSonArrayListOfBaseDataField2.class);
							String jsonArrVal = jso.getString(jsI.name());
							// The unchecked cast is not verified here; an unknown class name
							// throws and the field is skipped.
							Class<? extends BaseData> claxx = (Class<? extends BaseData>) Class
							.forName(jsI.fullClassName());
							JSONArray subJa = new JSONArray(jsonArrVal);
							if (subJa != null && subJa.length() > 0) {
								ArrayList<BaseData> lst = new ArrayList<BaseData>();
								int slen = subJa.length();
								for (int sJaI = 0; sJaI < slen; sJaI++) {
									JSONObject subJso = subJa
											.getJSONObject(sJaI);
									lst.add(parse(claxx, subJso,
											level + 1));
								}
								f.set(item, lst);
							}
						}
					}
					else if (f.isAnnotationPresent(JSonHasmapOfBaseDataField.class) && level < mMaxRecursiveLevel) {
						if (dataType == HashmapType.class) {
							JSonHasmapOfBaseDataField jsI = f
									.getAnnotation(JSonHasmapOfBaseDataField.class);
							String jsonArrVal = jso.getString(jsI.name());															
							JSONArray subJa = new JSONArray(jsonArrVal);
							if (subJa != null && subJa.length() > 0) {
								HashmapType<BaseData> lst = new HashmapType<BaseData>();
								int slen = subJa.length();
								for (int sJaI = 0; sJaI < slen; sJaI++) {
									JSONObject subJso = subJa
											.getJSONObject(sJaI);
									BaseData o = parse(jsI.clazz(), subJso,
											level + 1);
									// Keyed by the text of each child's baseId; a child whose
									// instantiation failed is null and throws, dropping the whole
									// map.
									lst.put(""+o.baseId,o);
								}
								f.set(item, lst);
							}
						}
					}
					else{
						// Reached for fields whose annotation no branch matched, including
						// recursive annotations at the depth limit.
						onParsing(clazz, item, f, dataType, jso, level);
					}
				} catch (Exception e) {	
				}
			}
			// Runs once, after every field has been handled.
			item.onDataFetched();
		}
		return item;
	}

	/**
	 * Does nothing by default. Subclasses can override it to fill fields carrying other
	 * annotations, using the level passed in for any nesting of their own.
	 */
	protected <T extends BaseData> void onParsing(Class<T> clazz, T item,
			Field f, Class<?> fieldDataType, JSONObject jso, int level) {

	}

	/**
	 * Entry point at level 0; returns null when tClass cannot be instantiated.
	 */
	public <T extends BaseData> T parse(Class<T> tClass, JSONObject json) {
		T data=parse(tClass, json, 0);
		return data;	
	}
}
