/*
 * Record keyed by an integer id; getBaseId gives the id as text when it is positive (42 gives
 * "42") and otherwise defers to BaseData's own id.
 */
package ait.com.locationfaker;

import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.jsonparser.JSonField;

public class Data extends BaseData{
	@JSonField(name="id")
	public int id;
	
	

	public int getId() {
		return id;
	}
	@Override
	public String getBaseId() {
		int id = getId();
		return id>0? ""+id: super.getBaseId();
	}
}
