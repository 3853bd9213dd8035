package com.valvorix.nativeapplib.wservice;

import android.os.Handler;
import android.util.Log;

import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.data.BaseDataArrayList;
import com.valvorix.nativeapplib.data.DataCollection;
import com.valvorix.nativeapplib.jsonparser.JSONParser;
import com.valvorix.nativeapplib.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineDataLoader<T extends BaseData> {
	private String mUsername = null;
	private String mPassword = null;
	
	private int mMaxDataParsingLevel = 10;
	
	private volatile Thread mMainLoadingThread;
	
	private boolean mLoadingDataCompleted = false;
	
	protected Class<T> mTClass;
	
	private volatile boolean mHalted = false;
	
	protected DataLoadingObserver<T> observer;
	
	protected Handler mHandler;
	
	private JSONParser 	mParser;
	
	List<String> mExcludedFields; 
	
	public OnlineDataLoader(Class<T> tClass, Handler handler, DataLoadingObserver<T> observer){
		mTClass = tClass;
		
		mHandler = handler;
		
		this.observer = observer;
		
		mParser = getJSONParser();
	}
	
	public void setAuthenticationInfo(String username, String password){
		mUsername = username;
		mPassword = password;
	}
	
	/**
	 * Passing null restores a default parser built with the current maximum level.
	 */
	public void setJSONParser(JSONParser parser){
		mParser = parser;
		
		if (mParser == null){
			mParser = new JSONParser(mMaxDataParsingLevel);
		}
	}
	
	/**
	 * Returns the parser used for the downloaded data, creating one with the current
	 * maximum parsing level if none is set yet.
	 * @return the JSON parser
	 */
	public JSONParser getJSONParser(){
		if (mParser == null){
			mParser = new JSONParser(mMaxDataParsingLevel);
		}
		
		return mParser;
	}
	
	public void setMaxParsingLevel(int maxDataParsingLevel){
		mMaxDataParsingLevel = maxDataParsingLevel;
		
		// Make sure a parser exists before updating its level
		mParser = getJSONParser();
		mParser.setMaxRecursiveLevel(maxDataParsingLevel);
	}
	
	public void setExcludedFields(String... fields){
		mExcludedFields = Arrays.asList(fields);
	}
	
	public boolean isLoadingCompleted(){
		return mLoadingDataCompleted;
	}
	
	public final void startLoadingItems(final String url, final List<BasicNameValuePair> postParams){
		startLoadingItems(url, postParams, true);
	}
	
	public final void startLoadingItems(final String url, final List<BasicNameValuePair> postParams, final boolean postOrGet){
		// Interrupts any previous loading thread but keeps the observer, then clears the halt flag
		// for this run.
		stop(false);
		mHalted = false;
		mLoadingDataCompleted = false;
		
		// Parser settings are applied at each start, so setter calls made afterwards take effect
		// on the next load.
		mParser.setExcludedFields(mExcludedFields);
		mParser.setAuthentication(mUsername, mPassword);
		
		mMainLoadingThread = new Thread(){
			@Override
			public void run() {
				BaseDataArrayList<T> aItems = null;
				try{
					
					Class<T> tClass = mTClass;
					
					ServiceConnection service = new ServiceConnection(mUsername, mPassword);
					
					String data;
					
					if (postOrGet){
						data = service.post(url, postParams);
					}
					else{
						data = service.get(url, postParams);
					}
					
					T item;
					
					if (Utils.isJSonArray(data)){
						
						JSONArray aJSOs = new JSONArray(data);
						
						int len = aJSOs.length();
						
						JSONObject jo;
						
						for(int i = 0; i < len; i++){
							
							// Checked between items, so stop() or a newer start ends the loop early
							// and the halted run then delivers nothing.
							if (mHalted || mMainLoadingThread != this) break;
							
							jo = aJSOs.getJSONObject(i);
							
							item = mParser.parse(tClass, jo);
							
							if (aItems == null){
								aItems = new BaseDataArrayList<T>();
							}
							
							aItems.add(item);
						}
						
					}
					else if (Utils.isJsonObject(data)){
						
						JSONObject jo = new JSONObject(data);
						
						item = mParser.parse(tClass, jo);
						
						if (aItems == null){
							aItems = new BaseDataArrayList<T>();
						}
						
						aItems.add(item);
					}
				}
				catch(Exception e){
					// A failure partway through drops the items parsed so far, so the observer
					// receives null.
					aItems = null;
					if (e instanceof InterruptedException){
						Log.e("Test", "Thread has been interrupted.");
					}
				}
				finally{
					// Results reach the observer only if the run was not halted or replaced and an
					// observer is still set. The list may be null when the response is neither an array nor an
					// object, or when parsing fails before the first item.
					if (observer != null && !mHalted && mMainLoadingThread == this){
						postLoadingCompleted(observer, aItems);
					}
				}
				
			}
		};
		
		// The hash code separates threads started by different loaders.
		final String tName = "OnLineDataLoader_" + this.hashCode();
		
		mMainLoadingThread.setName(tName);
		
		mMainLoadingThread.start();
	}
	
	public DataCollection<T> loadItemsSynchronously(final String url, final List<BasicNameValuePair> postParams){
		
		DataCollection<T> aItems = null;
		mParser.setExcludedFields(mExcludedFields);
		mParser.setAuthentication(mUsername, mPassword);
		
		try{
			
			Class<T> tClass = mTClass;
			
			ServiceConnection service = new ServiceConnection(mUsername, mPassword);
			
			// The synchronous variant always uses POST.
			String data = service.post(url, postParams);
			
			T item;
			
			if (Utils.isJSonArray(data)){
				
				JSONArray aJSOs = new JSONArray(data);
				
				int len = aJSOs.length();
				
				JSONObject jo;
				
				for(int i = 0; i < len; i++){
					
					jo = aJSOs.getJSONObject(i);
					
					item = mParser.parse(tClass, jo);
					
					if (aItems == null){
						aItems = new DataCollection<T>(url);
					}
					
					aItems.add(item);
				}
				
			}
			else if (Utils.isJsonObject(data)){
				
				JSONObject jo = new JSONObject(data);
				
				item = mParser.parse(tClass, jo);
				
				if (aItems == null){
					aItems = new DataCollection<T>(url);
				}
				
				aItems.add(item);
			}
			
		}
		catch(Exception e){
			// A failure drops whatever was collected before it
			aItems = null;
		}
		
		// Null when nothing was parsed or the load failed.
		return aItems;
	}
	
	public void stop(){
		stop(true);
	}
	
	void stop(final boolean removeObserver){
		mHalted = true;
		
		if (removeObserver){
			// Without an observer, a thread that finishes late has no callback to invoke.
			observer = null;
		}
		
		if (mMainLoadingThread != null){
			mMainLoadingThread.interrupt();
		}
	}
	
	void postLoadingCompleted(final DataLoadingObserver<T> ob, final BaseDataArrayList<T> items){
		if (ob != null){
			mLoadingDataCompleted = true;
			
			// With a handler the callback runs on the handler's thread, otherwise on the loading
			// thread.
			if (mHandler != null){
				mHandler.post(new Runnable(){
					
					@Override
					public void run() {
						ob.onEndLoading(items);
					}
					
				});
			}
			else{
				ob.onEndLoading(items);
			}
		}
	}
}
