/*
 * Loads lists of T items parsed from a JSON web service, either on the calling thread through
 * loadItemsSynchronously or on a LoadingThread that reports to a DataLoadingObserver, optionally
 * through a Handler. The loading mode picks the route. OFFLINE reads the cache. ONLINE posts to
 * the service and caches the result. LAZY and PERSISTENT_CACHE return cached items first, then ask
 * the service for changes since the cached timestamp, merge them and cache the result. Both routes
 * share one lazily created JSONParser, which gets the current credentials and excluded fields at
 * every start. A load is cancelled through the volatile mHalted flag and by replacing
 * mLoadingThread; the worker checks both, and whether its loader still exists, before each step
 * and each callback.
 */
package com.valvorix.nativeapplib.wservice;

import android.os.Handler;
import android.util.Log;

import com.valvorix.nativeapplib.caching.Cache;
import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.data.BaseDataArrayList;
import com.valvorix.nativeapplib.data.DataCollection;
import com.valvorix.nativeapplib.jsonparser.JSONParser;
import com.valvorix.nativeapplib.ui.UIComponent;
import com.valvorix.nativeapplib.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the settings a load reads (mode, credentials, cache flag, parser) and the current worker
 * thread. Settings changed while a LoadingThread runs do not reach it, because the thread copies
 * them when it starts.
 */
public class DataLoader<T extends BaseData> {

/**
 * Created on the first load with mMaxParsingLevel and reused by every later load;
 * LoadingThread.loadDataOnline reads it through the owner reference instead of keeping its own.
 */
protected JSONParser mParser;
    
    /**
     * LAZY and PERSISTENT_CACHE take the same cache-first path and differ only in the persistent
     * flag passed to Cache.cacheData. NO_UPDATE matches no branch: loadItemsSynchronously returns
     * the empty DataCollection it creates up front, and the thread posts only onStartLoading.
     */
    public enum LOADING_MODE {LAZY, PERSISTENT_CACHE, ONLINE, OFFLINE, NO_UPDATE}
    
    protected LOADING_MODE mLoadingMode;
    
    /**
     * Handed to the parser and to each ServiceConnection; LoadingThread.run copies both at its
     * start.
     */
    protected String mUsername = null;
    protected String mPassword = null;
    
    /**
     * Class that every JSON object in a response is parsed into.
     */
    protected Class<T> mTClass;
    protected OnlineDataLoader<T> onlineLoader;
    
    // setting to disable caching of loaded data
    protected boolean mEnableCache = true;

    /**
     * Read only where mParser is created, so a change after the first load has no effect unless
     * setJSONParser(null) is called first.
     */
    protected int mMaxParsingLevel = 5;

    /**
     * Written by stop and startLoadingItems on the caller's thread and read by the worker and by
     * posted runnables, so it is volatile.
     */
    private volatile boolean mHalted = false;
    
    /**
     * A weak reference, so the loader does not keep the component alive; shouldStop treats a
     * collected component as a stop signal.
     */
    private WeakReference<UIComponent> mWOwner;
    
    protected Thread mMainLoadingThread;
    
    /**
     * The parser is not created here; it is made on the first load, so a setJSONParser or
     * setMaxParsingLevel call before that still takes effect.
     */
    public DataLoader(UIComponent comp, LOADING_MODE loadingMode, Class<T> tClass) {
        mLoadingMode = loadingMode;
        this.mTClass = tClass;
        mWOwner = new WeakReference<UIComponent>(comp);
    }
    
    
    /**
     * Sets the username and password required for authorized access to the remote service.
     * @param username
     * @param password
     */
    public void setAuthenticationInfo(String username, String password){
        mUsername = username;
        mPassword = password;
    }   
    
    /**
     * Set cache enabled.
     * @param enabled
     */
    public void setCacheEnabled(boolean enabled) {
       mEnableCache = enabled; 
    }
    
    /**
     * Applies only when the parser is next created; see mParser.
     */
    public void setMaxParsingLevel(int maxDataLevel) {
        mMaxParsingLevel = maxDataLevel;
    }
    
    /**
     * Loads keep this parser and only set authentication and excluded fields on it, so its own
     * parsing level is kept.
     */
    public void setJSONParser(JSONParser parser) {
        mParser = parser;
    }
    
    /**
     * Set <code>LOADING_MODE</code> of this DataLoader.
     * @param mode
     */
    public void setLoadingMode(LOADING_MODE mode) {
        mLoadingMode = mode;
    }
    
    protected boolean shouldStop(){
        // True when the owning component has been collected or has no context. Only
        // postLoadingCompleted uses this check.
        return mWOwner == null || mWOwner.get() == null || mWOwner.get().getContext() == null;
    }
    
    /**
     * Will also do the stopping automatically
     */
    public void pause(){
        // Sets the halt flag and interrupts the worker. resume has an empty body, so
        // startLoadingItems must be called again after a pause.
        stop();
    }
    
    public void resume(){
        
    }
    
    public void startLoadingItems(String url, List<BasicNameValuePair> postParams, DataLoadingObserver<T> ob, Handler handler){
        // Same as the full overload with no extra parameters.
        startLoadingItems(url, postParams, null, ob, handler);
    }
    
    /**
     * The default behavior of DataLoader: loads the items synchronously in a separate thread.
     * Is completely based on the value of mLoadingMode 
     * @param url The base url required for the connection to the server. The user should make sure that this URL is valid.
     * @param postParams The POST parameters that are expected to be appended to the base url
     * @param ob The observer (callback object) which is to be notified when the loading operation has ended (whether it was successful or not). Can accept <code>null</code>. 
     * @param handler The handler object that makes sure the calls to the observer are synchronized to the UI thread. 
     */
    public void startLoadingItems(String url, List<BasicNameValuePair> postParams, List<BasicNameValuePair> advPostParams, DataLoadingObserver<T> ob, Handler handler){
        
        // Stops a running worker first. Even without this, the old thread would treat itself as
        // halted once mLoadingThread points to the new one.
        if (mLoadingThread != null && mLoadingThread.isAlive()) {       
            stop();
        }
        // Must be cleared after stop, or the new thread would see itself halted at its first check
        // and post nothing.
        mHalted = false;
        
        // Create the parser if it was not previously created.
        // Else, don't create a new parser. Just reset it.
        if (mParser == null) {
            mParser = new JSONParser(mMaxParsingLevel);
        }
        // Set again on every start, so credentials or excluded fields changed since the last load
        // are used.
        mParser.setAuthentication(mUsername, mPassword);
        mParser.setExcludedFields(mExcludedFields);
              
        // Assigned before start() so the new thread's identity check in isHalted passes from its
        // first step.
        mLoadingThread = new LoadingThread<T>(url, postParams, advPostParams, this, ob, handler);
        mLoadingThread.start();
    }
    

    
    protected void startLoadingNoUpdateMethod(String url, List<BasicNameValuePair> postParams, DataLoadingObserver<T> ob, Handler handler) {
    }
    
    
    /**
     * Return null if something went wrong
     * @param url
     * @param postParams
     * @return
     */
    public DataCollection<T> loadItemsSynchronously(String url, List<BasicNameValuePair> postParams){    
        
        // Create the parser if it was not previously created.
        // Else, don't create a new parser. Just reset it.
        if (mParser == null) {
            mParser = new JSONParser(mMaxParsingLevel);
        }
        
        mParser.setAuthentication(mUsername, mPassword);
        mParser.setExcludedFields(mExcludedFields);
        
        // In this default implementation, the items will be loaded in synchronous order using (if required) an OnlineDataLoader
        DataCollection<T> list = new DataCollection<T>(url);
        
        // Each mode is handled on the calling thread here, unlike startLoadingItems.
        if (mLoadingMode == LOADING_MODE.OFFLINE) {
            list = loadDataOffline(url, postParams);
        } else if (mLoadingMode == LOADING_MODE.ONLINE){
            list = loadDataOnlineSynchronously(url, postParams);
            // Null means the online load failed, and nothing is cached; otherwise caching happens
            // on a separate CacheThread.
            if (list != null) {
                doCache(list, url, postParams);
            }
        } else if (mLoadingMode == LOADING_MODE.LAZY || mLoadingMode == LOADING_MODE.PERSISTENT_CACHE) {
            list = loadDataOffline(url, postParams);
            
            // A missing or empty cache entry falls through to a full online load in the else
            // branch.
            if (list != null && list.size() > 0) {
                // Means we successfully loaded data
                String getUpdateUrl = url;
                // TODO: come up with better way to perform incremental updates
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                if (postParams != null) {
                    params.addAll(postParams);
                }
                params.add(new BasicNameValuePair("request_type", "1"));
                
                // The cached timestamp is divided by 1000 with integer division, so 5999 becomes
                // "5".
                params.add(new BasicNameValuePair("timestamp", "" + (list.getTimestampAtGMT7()/1000)));
                // Shares this loader's parser, so the update request uses the same authentication
                // and parsing settings.
                OnlineDataLoader<T> updateLoader = new OnlineDataLoader<T>(mTClass, null, null);
                
                updateLoader.setJSONParser(mParser);
                
                if (mExcludedFields != null) {
                    updateLoader.setExcludedFields(mExcludedFields.toArray(new String[0]));
                }
                
                // Null updates leave the cached list as it is, and the cache is not rewritten.
                ArrayList<T> updates = updateLoader.loadItemsSynchronously(getUpdateUrl, params);
                
                if (updates != null) {
                    // The merge changes the cached collection in place, then the cache entry is
                    // rewritten on this thread, not on a CacheThread as in the ONLINE branch.
                    list.merge(updates);
                    
                    // We rewrite the cache with the new content
                    if (mEnableCache)
                        Cache.cacheData(Cache.getURLForCaching(url, postParams), list, mLoadingMode == LOADING_MODE.PERSISTENT_CACHE, 10000);
                }
            } else {
                // Same online load as ONLINE mode, but the result is cached on the calling thread.
                list = loadDataOnlineSynchronously(url, postParams);
                if (list != null && mEnableCache) {
                    Cache.cacheData(Cache.getURLForCaching(url, postParams), list, mLoadingMode == LOADING_MODE.PERSISTENT_CACHE, 10000);
                }
                
            }
        }
        
        // Null when an online load failed; empty for NO_UPDATE or an empty cache hit in OFFLINE
        // mode.
        return list;
    }
    
    /**
     * Starts one new CacheThread per call and does not wait for it. Errors thrown while starting
     * it are printed and the call returns normally.
     */
    protected void doCache(ArrayList<? extends BaseData> list, String url, List<BasicNameValuePair> urlParams) {
        // We perform the actual caching on a different thread to avoid blocking the current one
        if (mEnableCache){
            
            try{
                // The cache write is persistent only for PERSISTENT_CACHE.
                boolean isPersistent = mLoadingMode == LOADING_MODE.PERSISTENT_CACHE;
                long timestamp = Calendar.getInstance().getTimeInMillis();
                new CacheThread(list, url, urlParams, isPersistent, timestamp).start();
            } catch (Exception e){
                e.printStackTrace();
            }
        }     
    }
    
    /**
     * An inner class, so it can read the outer loader's mWOwner when naming itself.
     */
    private class CacheThread extends Thread {
        
        ArrayList<BaseData> _list;
        String _url;
        boolean _isPersistent;
        long _timestamp;

        public CacheThread(ArrayList list, String url, List<BasicNameValuePair> urlParams, boolean isPersistent, 
                long timestamp) {
            super();
            _list = list;
            // The cache key is built here from the url and params, before the thread starts.
            _url = Cache.getURLForCaching(url, urlParams);
            _isPersistent = isPersistent;
            _timestamp = timestamp;
            
            // Named after the owner component's toString, or after this thread's hashCode when the
            // owner is gone.
            setName("CacheThread_" + (mWOwner != null && mWOwner.get() != null ? mWOwner.get().toString() : "" + hashCode()));
        }

        @Override
        public void run() {
            Cache.cacheData(_url, _list, _isPersistent, 10000);
        }
    }

    
    /**
     * Holds the latest worker. isHalted compares against it, so starting a new load silences the
     * previous thread's callbacks.
     */
    volatile LoadingThread<T> mLoadingThread;
    /**
     * Set from Arrays.asList in setExcludedFields and passed to the parser at every load.
     */
    protected List<String> mExcludedFields;


    /**
     * Static and holds the loader only weakly, so a running thread does not keep the loader alive;
     * every step rechecks it through isHalted.
     */
    public static class LoadingThread<T extends BaseData> extends Thread {
        
        private DataLoadingObserver<T> _observer;
        private String _url;
        private List<BasicNameValuePair> _params;
        private List<BasicNameValuePair> _advParams;
        private Handler _handler;
        private WeakReference<DataLoader<T>> _wOwner;
 
        public LoadingThread(String url, List<BasicNameValuePair> postParams, List<BasicNameValuePair> advPostParams, DataLoader<T> owner, DataLoadingObserver<T> observer, Handler handler) {
            super();
            _wOwner = new WeakReference<DataLoader<T>>(owner);
            _observer = observer;
            _url = url;
            _params = postParams;            
            _advParams = advPostParams;
            _handler = handler;
        }

        @Override
        public void run() {
            
            // Read once; later halt checks go through _wOwner again.
            DataLoader<T> loader = _wOwner.get();
            
            String url = _url;
            List<BasicNameValuePair> postParams = _params;
            
            BaseDataArrayList<T> items = null;
            
            // Checked before the loader's fields are read, so a collected or halted loader posts
            // nothing.
            if (!isHalted()) {
                // A snapshot of the loader's settings for the rest of this run.
                LOADING_MODE loadingMode = loader.mLoadingMode;
                String username = loader.mUsername;
                String password = loader.mPassword;
                Class<T> clazz = loader.mTClass;
                boolean isCacheEnabled = loader.mEnableCache;
        
                // Posted before any mode check, so the observer gets onStartLoading in every mode
                // that reaches this point.
                postOnStart();
                
                if (!isHalted() && loadingMode == LOADING_MODE.OFFLINE) {
                    DataCollection<T> list = loadDataOffline(url, postParams);
                    
                    // A null or empty cache result is still posted as the end result.
                    postOnEnd(list);
                } else if (!isHalted() && loadingMode == LOADING_MODE.ONLINE) {
                    // The request sends postParams followed by _advParams, but the cache key at
                    // doCache uses postParams only. So two loads that differ only in advanced
                    // params share one cache entry.
                    List<BasicNameValuePair> allParams = new ArrayList<>();
                    
                    if (postParams != null) {
                        allParams.addAll(postParams);
                    }
                    
                    if (_advParams != null) {
                        allParams.addAll(_advParams);
                    }
                    
                    
                    // Null on failure, which is then posted to onEndLoading as it is.
                    items = loadDataOnline(url, allParams, username, password, clazz, 10);
                    
                    if (!isHalted() && isCacheEnabled && items != null){
                        doCache(items, url, postParams);
                    }
                    
                    postOnEnd(items);
                } else if (!isHalted() && (loadingMode == LOADING_MODE.LAZY || loadingMode == LOADING_MODE.PERSISTENT_CACHE)) {
                    
                    items = loadDataOffline(url, postParams);
                    
                    // Cached items go to the observer at once; the update check then runs on this
                    // thread and may add a later onResultUpdated.
                    if (items != null && items.size() > 0) {
                        // Means we successfully loaded data
                        postOnEnd(items);
                        
                        // TODO: come up with better way to perform incremental updates
                        
                        long currentTimestamp = ((DataCollection<T>) items).getTimestampAtGMT7()/1000;
                        
                        // The timestamp is cast from a DataCollection, which loadDataOffline
                        // always returns.
                        Log.d("DataLoader", "Checking for updates: " + currentTimestamp);
                        
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        if (postParams != null) {
                            params.addAll(postParams);
                        }
                        // Update request: the original params, then request_type and timestamp,
                        // then any advanced params.
                        params.add(new BasicNameValuePair("request_type", "1"));
                        
                        params.add(new BasicNameValuePair("timestamp", "" + currentTimestamp));
                        if (_advParams != null) {
                            params.addAll(_advParams);
                        }
                        
                        BaseDataArrayList<T> updatedItems = loadDataOnline(url, params, username, password, clazz, 10);
                        
                        // A failed update request posts nothing more, so the observer keeps the
                        // cached result.
                        if (updatedItems != null) {
                            Log.d("DataLoader", "Found updates: " + updatedItems.toString());
                            
                            // Merges into a copy, so the list passed to onEndLoading above is not
                            // changed while the UI thread reads it.
                            DataCollection<T> all = new DataCollection<T>(url);
                            all.addAll(items);
                            items = all;
                            items.merge(updatedItems);
                            
                            // We rewrite the cache with the new content
                            if (!isHalted() && isCacheEnabled && items != null){
                                // The merged collection replaces the cache entry under the
                                // postParams-only key.
                                doCache(items, url, postParams);
                            }
                            
                            // The observer receives the changed items first and the full merged
                            // list second.
                            postOnUpdate(items, updatedItems);
                        }
                    } else {
                        // No usable cache entry, so this does a full online load, the same way as
                        // ONLINE mode.
                        List<BasicNameValuePair> allParams = new ArrayList<>();
                        
                        if (postParams != null) {
                            allParams.addAll(postParams);
                        }
                        
                        if (_advParams != null) {
                            allParams.addAll(_advParams);
                        }
                        // Now we perform the loading of items if we still need to
                            items = loadDataOnline(url, allParams, username, password, clazz, 10);
                            
                            if (!isHalted() && isCacheEnabled && items != null){
                                doCache(items, url, postParams);
                            }
                            
                            // Posted even when null, so the observer learns that the load failed.
                            postOnEnd(items);
                    }
                }
            }
        }

        /**
         * True once the owning loader has been collected or stopped, or has started a newer
         * thread. Logs on every call.
         */
        private boolean isHalted() {
          Log.d("NewDataLoader", "" 
                  + (_wOwner.get() == null ? "owner is null. " : "") 
                  + (_wOwner.get() != null && _wOwner.get().mHalted ? " halted somewhere " : ""));
          
            // Three stop conditions. For example, after a second startLoadingItems, the first
            // thread fails the identity test, so it posts nothing more and the runnables it
            // already posted do nothing.
            return _wOwner.get() == null || _wOwner.get().mHalted || _wOwner.get().mLoadingThread != this; 
        }

        /**
         * With a Handler, the halt check runs again when the runnable executes on the handler's
         * thread; without one, the callback runs on this worker thread.
         */
        private void postOnStart() {
            
            final DataLoadingObserver<T> observer = _observer;
            Handler handler = _handler;
            
            if (observer != null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!isHalted()) {
                                observer.onStartLoading();
                            }
                        }
                    });
                } else {
                    if (!isHalted()) {
                        observer.onStartLoading();
                    }
                }
            }
        }
        
        
        /**
         * Same pattern as postOnStart. items may be null and is passed through as it is.
         */
        private void postOnEnd(final BaseDataArrayList<T> items) {
            final DataLoadingObserver<T> observer = _observer;
            Handler handler = _handler;
            
            if (observer != null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!isHalted()) {
                                observer.onEndLoading(items);
                            }
                        }
                    });
                } else {
                    if (!isHalted()) {
                        observer.onEndLoading(items);
                    }
                }
            }
        }
        
        /**
         * Same pattern as postOnStart; note the observer's argument order is reversed relative to
         * this method's parameters.
         */
        private void postOnUpdate(final BaseDataArrayList<T> allItems, final BaseDataArrayList<T> changedItems) {
            final DataLoadingObserver<T> observer = _observer;
            Handler handler = _handler;
            
            if (observer != null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!isHalted()) {
                                observer.onResultUpdated(changedItems, allItems);
                            }
                        }
                    });
                } else {
                    if (!isHalted()) {
                        observer.onResultUpdated(changedItems, allItems);
                    }
                }
            }
        }
        
        /**
         * Reads the cache with the raw url and params; the cache key is built inside Cache.
         */
        DataCollection<T> loadDataOffline(String url, List<BasicNameValuePair> postParams){
            return Cache.getDataFromCache(url, postParams);
        }
        
        /**
         * Returns null when halted, when the request or top-level parse fails, or when no entry
         * could be parsed, or when an entry fails with anything but a JSONException.
         */
        BaseDataArrayList<T> loadDataOnline(String url, List<BasicNameValuePair> postParams, 
                String username, String password, Class<T> clazz, int maxRecursiveParsingLevel){
            
            // Stays null on every early exit, so callers get null when halted or when the request
            // fails.
            BaseDataArrayList<T> items = null;
            
            if (isHalted()) {
                return items;
            }
            
            try {
                // A new connection for each request, using the credentials copied at the start of
                // run.
                ServiceConnection conn = new ServiceConnection(username, password);
                JSONParser mParser = _wOwner.get().mParser;
                mParser.setAuthentication(username, password);
                
                String json = conn.post(url, postParams);
                
                // A response that is neither an array nor an object returns null.
                if (Utils.isJSonArray(json)){
                    
                    JSONArray ja = null;
                    try {
                        ja = new JSONArray(json);    
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return items;
                    }
                    
                    
                    int jaLen = ja.length();
                    
                    // Stops as soon as the loader halts, returning whatever was parsed up to that
                    // point.
                    for (int i = 0; i < jaLen && !isHalted(); i++){
                        JSONObject jso = null;
                        T item = null;
                        try{                                
                            // For example, [ {..}, 3, {..} ] yields two items, because a
                            // JSONException skips only that one entry. Any other parse error ends
                            // the loop and drops the list.
                            jso = ja.getJSONObject(i);
                            
                            item = mParser.parse(clazz, jso);
                        } catch(JSONException e){
                            // Skip entries that can't be read as JSON objects
                            continue;
                        } catch(Exception e){
                            // Any non-JSON failure discards the items already parsed.
                            items = null;
                            break;
                        }
                        
                        // Created lazily, so [] or an array whose entries are all non-objects,
                        // such as [1, 2], yields null rather than an empty list.
                        if (items == null){
                            items = new BaseDataArrayList<T>();
                        }
                        
                        items.add(item);
                    }
                    
                } else if (Utils.isJsonObject(json)) {
                    JSONObject jso;
                    T item = null;
                    try {
                        // A single top-level object becomes a one-item list.
                        jso = new JSONObject(json);
                        item = mParser.parse(clazz, jso);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return items;
                    }                    
                    
                    
                    if (items == null){
                        items = new BaseDataArrayList<T>();
                    }
                    
                    items.add(item);
                }
                
            } catch (Exception e) {
                
            }
            
            return items;

        }
        
        /**
         * Uses the loader's current mode for the persistent flag, and non-persistent if the loader
         * has been collected. Callers check mEnableCache before calling.
         */
        void doCache(ArrayList<T> items, String url, List<BasicNameValuePair> params) {
            DataLoader<T> loader = _wOwner.get();
            boolean isPersistent = loader != null && loader.mLoadingMode == LOADING_MODE.PERSISTENT_CACHE;
            Cache.cacheData(Cache.getURLForCaching(url, params), items, isPersistent, 10000);
        }
        
    }
    
    
    /**
     * Takes effect at the next startLoadingItems or loadItemsSynchronously.
     */
    public void setExcludedFields(String ... fieldNames) {
        mExcludedFields = Arrays.asList(fieldNames);
    }

    /**
     * Expects mParser to be set already. Unlike the thread version, any per-element failure stops
     * the array at that element and yields null, as does any other exception.
     */
    private DataCollection<T> loadDataOnlineSynchronously(String url, List<BasicNameValuePair> postParams) {
              
        // Stays null unless at least one item is parsed, or when any error occurs.
        DataCollection<T> items = null;
        
        mParser.setExcludedFields(mExcludedFields);
        
        mParser.setAuthentication(mUsername, mPassword);
        
        try {
            Class<T> clazz = mTClass;
            ServiceConnection conn = new ServiceConnection(mUsername, mPassword);
            String json = conn.post(url, postParams);
            
            if (Utils.isJSonArray(json)){
                // A malformed array is caught by the outer catch, and the method returns null.
                JSONArray ja = new JSONArray(json);    
                
                int jaLen = ja.length();
                
                for (int i = 0; i < jaLen ; i++){
                    JSONObject jso = null;
                    T item = null;
                    try{                                
                        // Every entry must parse: [{..}, 3] yields null here, where the thread
                        // version would return one item.
                        jso = ja.getJSONObject(i);
                        
                        item = mParser.parse(clazz, jso);
                        
                        if (items == null){
                            items = new DataCollection<T>(url);
                        }
                        
                        items.add(item);
                        
                    } catch(Exception e){
                        items = null;
                        break;
                    }
                    
                }
                
                return items;
            } else if (Utils.isJsonObject(json)) {
                // A top-level object becomes a one-item collection keyed by url.
                JSONObject jso = new JSONObject(json);
                T item = mParser.parse(clazz, jso);
                
                if (items == null){
                    items = new DataCollection<T>(url);
                }
                
                items.add(item);
                
                return items;
            }
            
        } catch (Exception e) {
        
        }

        // Reached when the response is neither an array nor an object, or after any exception;
        // items is still null in both cases.
        return items;
    }

    /**
     * The synchronous path's cache read; same lookup as LoadingThread.loadDataOffline.
     */
    public DataCollection<T> loadDataOffline(String url, List<BasicNameValuePair> postParams){
        return Cache.getDataFromCache(url, postParams);
    }
        
    
    public void stop(){
        // Set first, so a worker that finishes before the interrupt still drops its callbacks.
        mHalted = true;
        
        // A finished thread stays referenced in mLoadingThread; the halt flag alone silences
        // anything it posted.
        if (mLoadingThread != null && mLoadingThread.isAlive()) {
            mLoadingThread.interrupt();
            mLoadingThread = null;
        }
    }
    
    /**
     * ob must not be null. The halt and owner checks run before posting and again on the handler's
     * thread; without a Handler, onEndLoading runs on the caller's thread.
     */
    protected void postLoadingCompleted(final DataLoadingObserver<T> ob, final ArrayList<T> items, Handler handler){
         if (mHalted || shouldStop()) return;
        
        if (handler != null){
            handler.post(new Runnable() {
                public void run() {
                    if (mHalted || shouldStop()) return;
                    
                    ob.onEndLoading(items);
                }
            });
        } else {
            ob.onEndLoading(items);
        }
    }

}
