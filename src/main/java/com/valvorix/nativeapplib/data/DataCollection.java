/*
 * A by-id data list tagged with its source URL and a timestamp. The timestamp is taken in local
 * milliseconds when the list is created, can be replaced with setTimestamp and is also offered
 * converted to GMT+07:00.
 */
package com.valvorix.nativeapplib.data;

import com.valvorix.nativeapplib.utils.Utils;

public class DataCollection<T extends BaseData> extends BaseDataArrayList<T> {

	private static final long serialVersionUID = 2874682775718360272L;

	public String url;
	
	private long timestamp = System.currentTimeMillis();
	
	public DataCollection() {}
	
	public DataCollection(String url) {
		this();
		this.url = url;
	}
	
	public long getLocalTimestamp() {
		return timestamp;
	}
	
	public long getTimestampAtGMT7() {
		return Utils.convertLocalTime(timestamp, "GMT+07:00");
	}
	
	public void setTimestamp(long localTimestamp) {
		timestamp = localTimestamp;
	}
}
