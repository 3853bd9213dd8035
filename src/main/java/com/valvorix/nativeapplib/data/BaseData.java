/*
 * Base for serializable data objects read from JSON, each with an id, a modified date and an
 * active flag. getBaseId supplies the key lists use for lookups. exportToXml walks the public
 * fields by reflection and writes them as XML, recursing into single fields, arrays and lists
 * whose type directly extends BaseData. clone copies public fields into a new instance of a given
 * class.
 */
package com.valvorix.nativeapplib.data;

import com.valvorix.nativeapplib.jsonparser.JSonDateTimeField;
import com.valvorix.nativeapplib.jsonparser.JSonField;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public abstract class BaseData implements Serializable {

    // Every data object carries an id; falls back to toString() when empty
    @JSonField(name = "id")
	public String baseId = null;
	public String getBaseId() {
		// An id that is null or only whitespace counts as missing; for "  " the result is this
		// object's toString(), by default Object's class@hex-hash text plus "_" and the decimal
		// hashCode.
		return (baseId != null && baseId.trim().length() > 0) ? baseId : toString();
	}
	
	protected void setBaseId(String baseId) {
		this.baseId = baseId;
	}
	
	@Override
	public String toString() {
		return super.toString() + "_" + hashCode();
	}
	
	/**
	 * recursiveLevel counts depth from 0; a maxRecursiveLevel of -1 removes the limit for single
	 * nested objects.
	 */
	String exportToXml(int recursiveLevel, int maxRecursiveLevel) {
		Class<?> clazz = getClass();
		String ret = "<data-object class=\"" + clazz.getName() + "\">";
		
		// getFields returns public fields only, inherited ones included, so baseId, lastUpdated
		// and isActive are exported too.
		Field[] fields = getClass().getFields();
		for (Field f : fields) {
			try {
				String tag = f.getName();
				Class<?> type = f.getType();
				Type genericType = f.getGenericType();
				String value = null;
				Object oval = f.get(this);
				value = oval != null ? oval.toString() : "null";
				
				// Only classes whose direct superclass is BaseData are nested. Deeper subclasses,
				// or any beyond the depth limit, are written with toString(), and a null one as
				// null.
				if (type.getSuperclass() == BaseData.class) {
					// The depth limit is checked only here; arrays and lists below still recurse
					// with the level raised by one.
					if (oval != null && (recursiveLevel < maxRecursiveLevel || maxRecursiveLevel == -1)) {
						// nested data objects are exported as child nodes
						BaseData bv = (BaseData)f.get(this);
						value = bv.exportToXml(recursiveLevel + 1, maxRecursiveLevel);
					}
				}
				else if (type.isArray() && type.getComponentType().getSuperclass() == BaseData.class) {
					if (oval != null) {
						value = "";
					
						// A null element throws, and the empty catch below then leaves the whole
						// field out of the output.
						Object[] arr = (Object[])oval;
						for (int i = 0, len = arr.length; i < len; i++) {
							value += ((BaseData)arr[i]).exportToXml(recursiveLevel + 1, maxRecursiveLevel);
						}
					}
				}
				else if (genericType instanceof ParameterizedType) {
					ParameterizedType gpType = (ParameterizedType)genericType;
					// Only the first type argument is checked, e.g. List<Item> where Item directly
					// extends BaseData.
					Type arg = gpType.getActualTypeArguments()[0];
					if (arg instanceof Class && ((Class<?>)arg).getSuperclass() == BaseData.class) {
						if (oval != null) {
							value = "";
							List arr = (List)oval;
							for (Object o : arr) {
								value += ((BaseData)o).exportToXml(recursiveLevel + 1, maxRecursiveLevel);
							}
						}
					}
				}

				// E.g. isActive = true is written as <isActive type="boolean">true</isActive>.
				ret += "<" + tag + " type=\"" + type.getName() + "\">";
				ret += value;
				ret += "</" + tag + ">";
			}
			catch (Exception ee) {
				
			}
		}
		
		ret += "</data-object>";
		return ret;
	}
	
	public String exportToXml() {
		// Objects up to level 5 are expanded; single fields deeper than that are written with
		// toString().
		return exportToXml(0, 5);
	}
	
	/**
	 * The base version ignores url and returns null.
	 */
	protected BaseData importFromUrl(String url) {
		return null;
	}
	
	/**
	 * The result of importFromUrl is ignored and the new instance is returned; it is null if the
	 * no-argument constructor throws, or if importFromUrl throws.
	 */
	public static <T extends BaseData> T createFromXml(Class<T> tClazz, String url) {
		T ret = null;
		try {
			ret = tClazz.newInstance();
			ret.importFromUrl(url);
		} catch (Exception e) {
		}
		return ret;
	}

	public void onDataFetched() {
		
	}

	// Shallow copy: public fields of the clone point to the same objects as this instance
	@SuppressWarnings("unchecked")
	public <T extends BaseData> T clone(Class<T> tClass) {
		T ret = null;
		try {
			// Needs a public no-argument constructor; f.get(this) throws IllegalArgumentException,
			// which reaches the caller, if this is not an instance of the class that declares f.
			ret = tClass.newInstance();
			
			Field[] fs = tClass.getFields();
			if (fs != null && fs.length > 0) {
				for (int i = 0, len = fs.length; i < len; i++) {
					Field f = fs[i];
					f.set(ret, f.get(this)); 
				}
			}
			// Copies the effective id, so an empty baseId becomes this object's toString() in the
			// clone.
			ret.setBaseId(getBaseId());
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return ret;
	}

    /**
     * Read from the JSON field modified; source and destination patterns are the same.
     */
    @JSonDateTimeField(name = "modified", formatSource = "yyyy-MM-dd HH:mm:ss", formatDestination = "yyyy-MM-dd HH:mm:ss")
    public DateTimeType lastUpdated;

    /**
     * Defaults to true; BaseDataArrayList.merge removes inactive changes and set drops inactive
     * nested data.
     */
    @JSonField(name = "is_active")
    public boolean isActive = true;
}
