/*
 * Keeps a parallel list of getBaseId() strings aligned index by index with the elements, so items
 * can be found, replaced or removed by id. Each add, remove, set and clear override updates both
 * lists at the same position. merge applies a batch of changes, removing inactive items and adding
 * or replacing the rest. set also strips inactive nested data from the object it stores.
 */
package com.valvorix.nativeapplib.data;

import com.valvorix.nativeapplib.jsonparser.JSonArrayListOfBaseDataField;
import com.valvorix.nativeapplib.jsonparser.JSonArrayListOfBaseDataField2;
import com.valvorix.nativeapplib.jsonparser.JSonBaseDataField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BaseDataArrayList<T extends BaseData> extends ArrayList<T> {

	private static final long serialVersionUID = 7552723027691131452L;
	
	/**
	 * ids.get(i) holds get(i)'s id as of when it was stored; changing an element's id directly is
	 * not seen until set or updateId. Duplicate ids are kept, and lookups find the first.
	 */
	private ArrayList<String> ids = new ArrayList<String>();

	@Override
	public void add(int index, T object) {
		super.add(index, object);
		// object must be non-null, since its id is read.
		ids.add(index, object.getBaseId());
	}
	
	/**
	 * Sets baseId and, by reflection, any public field named id that accepts the boxed int, then
	 * rewrites the first matching id entry in place. E.g. "tmp" at index 2 with newId 17 leaves
	 * ids[2] = "17". Reflection failures are ignored.
	 */
	public void updateId(String baseId, int newId) {
		int index = ids.indexOf(baseId);
		if (index < 0 || index >= ids.size()) {
			return;
		}
		T data = getById(baseId);
		data.baseId = ""+newId;
		try {
			data.getClass().getField("id").set(data, newId);
		}
		catch (Exception e) {}
		
		ids.remove(baseId);
		ids.add(index, data.getBaseId());
	}
	
	@Override
	public boolean add(T object) {
		boolean ret = super.add(object);
		if (ret) {
			ids.add(object.getBaseId());
		}
		return ret;
	}
	
	@Override
	public boolean addAll(Collection<? extends T> collection) {
		// A null collection adds nothing and returns false instead of throwing.
		boolean ret = collection != null ? super.addAll(collection) : false;
		if (ret) {
			for (T o : collection) {
				ids.add(o.getBaseId());
			}
		}
		
		return ret;
	}
	
	@Override
	public boolean addAll(int index, Collection<? extends T> collection) {
		boolean ret = collection != null ? super.addAll(index, collection) : false;
		if (ret) {
			int i = index;
			for (T o : collection) {
				// Ids are inserted one by one from index, in the elements' order; e.g. adding [a,
				// b] at 1 puts their ids at 1 and 2.
				ids.add(i, o.getBaseId());
				i++;
			}
		}
		
		return ret;
	}
	
	public T remove(int index) {
		T ret = super.remove(index);
		ids.remove(index);
		return ret;
	}
	
	public boolean remove(Object object) {
		// The index is read first because super.remove(Object) removes the first equal element,
		// which is the one at this index.
		int index = indexOf(object);
		boolean ret = super.remove(object);
		if (ret) {
			ids.remove(index);
		}
		return ret;
	}
	
	protected void removeRange(int fromIndex, int toIndex) {
		super.removeRange(fromIndex, toIndex);
		// Removing from the top down keeps the lower positions still to be removed from shifting.
		for (int i = toIndex - 1; i >= fromIndex; i--) {
			ids.remove(i);
		}
	}
	
	/**
	 * Before storing, public single data fields marked JSonBaseDataField are set to null if
	 * inactive, and list fields with either list annotation lose their inactive entries. This
	 * changes object and its lists in place, and errors on any one field are ignored.
	 */
	public T set(int index, T object) {
		// Drop deactivated nested data before storing the object
        Field[] fs = object.getClass().getFields();
		
		if (fs != null && fs.length > 0) {
			for (Field f : fs) {
				try {
					Class<?> dataType = f.getType();
					if (f.isAnnotationPresent(JSonBaseDataField.class)
							&& BaseData.class.isAssignableFrom(dataType)) {
						
						BaseData data = (BaseData)f.get(object);
						if (data != null && !data.isActive) {
							f.set(object, null);
						}
					}
					else if (f.isAnnotationPresent(JSonArrayListOfBaseDataField.class)
							|| f.isAnnotationPresent(JSonArrayListOfBaseDataField2.class)) {
						
						List lst = (List)f.get(object);
						if (lst != null && lst.size() > 0) {
							BaseData data;
							int n = lst.size();
							// Walking backwards means removing at i never shifts entries still to
							// be checked.
							for (int i = n-1; i >= 0; i--) {
								data = (BaseData)lst.get(i);
								if (!data.isActive) {
									lst.remove(i);
								}
							}
						}
						f.set(object, lst);
					}
					
				}
				catch (Exception e) {}
			}
		}
		
		T ret = super.set(index, object);
		// Refreshing the entry means a replacement with a different id is found under its new id.
		ids.set(index, object.getBaseId());
		return ret;
	}
	
	public T setById(String baseId, T object) {
		int index = ids.indexOf(baseId);
		// Returns the element that was replaced, or null if the id is absent.
		return index >= 0 ? set(index, object) : null;
	}
	
	public boolean containsId(String id) {
		return ids.contains(id);
	}
	
	public void addOrSet(T object) {
		// Replaces the first element with the same id, or appends if there is none.
		int index = ids.indexOf(object.getBaseId());
		if (index >= 0) {
			set(index, object);
		}
		else {
			add(object);
		}
	}
	
	public T getById(String baseId) {
		T ret = null;
		int index = ids.indexOf(baseId);
		if (index >= 0) {
			ret = get(index);
		}
		return ret;
	}
	
	public T getById(int id) {
		// Ids are compared as strings, so 5 matches "5" but not "05".
		return getById(""+id);
	}
	
	public boolean removeById(String baseId) {
		boolean ret = false;
		int index = ids.indexOf(baseId);
		if (index >= 0) {
			remove(index);
			ret = true;
		}
		return ret;
	}
	
	public int indexOfId(int id) {
		return ids.indexOf(""+id);
	}

	public void merge(ArrayList<T> changes) {
		// Changes are applied in order, so a later change for the same id wins.
		for (T change : changes) {
			if (!change.isActive) {
				removeById(change.getBaseId());
			}
			else {
				addOrSet(change);
			}
		}
	}
	
	public BaseDataArrayList<T> getSubList(int start, int end) {
		// subList is a view; addAll copies its element references into a new list with its own id
		// index.
		List<T> sub = subList(start, end);
		BaseDataArrayList<T> ret = new BaseDataArrayList<T>();
		ret.addAll(sub);
		return ret;
	}
	
	@Override
	public void clear() {
		super.clear();
		// Both lists are cleared together to keep them aligned.
		ids.clear();
	}
}
