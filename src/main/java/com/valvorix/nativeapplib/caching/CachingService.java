/*
 * Queues lists of data objects to be cached under a URL. addDataToQueue packs the URL, list,
 * timestamp and persistence flag into an intent and starts this service. The service reads those
 * extras back in onHandleIntent and hands the list to Cache on a new thread. The cache is set up
 * in onCreate, which runs before any queued intent is handled.
 */
package com.valvorix.nativeapplib.caching;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.valvorix.nativeapplib.data.BaseData;

import java.util.ArrayList;

public class CachingService extends IntentService {

    /**
     * Extra keys shared by addDataToQueue, which writes them, and onHandleIntent, which reads
     * them; both sides must use the same keys.
     */
    static final String EXTRA_IS_PERSISTENT_DATA = "com.valvorix.nativeapplib.CachingService.extra.isPersistentData";
    static final String EXTRA_DATA_URL = "com.valvorix.nativeapplib.CachingService.extra.dataUrl";
    static final String EXTRA_DATA_TIMESTAMP = "com.valvorix.nativeapplib.CachingService.extra.dataTimestamp";
    static final String EXTRA_DATA = "com.valvorix.nativeapplib.CachingService.extra.data";
    public CachingService() {
        // IntentService uses this name for its worker thread.
        super("com.valvorix.nativeapplib.CachingService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound: returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("CachingService", "onCreate");
        super.onCreate();
        // Runs once per service instance, before onHandleIntent sees any intent, so the cache is
        // ready when the first list arrives.
        Cache.initCache(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void addDataToQueue(Context c, String url, ArrayList<? extends BaseData> data, long timestamp, boolean isPersistentData) {
        Log.i("CachingService", "adding data to queue");
        Intent it  = new Intent(c, CachingService.class);
        it.putExtra(EXTRA_IS_PERSISTENT_DATA, isPersistentData);
        it.putExtra(EXTRA_DATA_URL, url);
        it.putExtra(EXTRA_DATA_TIMESTAMP, timestamp);
        // ArrayList is Serializable, so this picks the Serializable overload and the elements,
        // which are BaseData and so Serializable, are serialized into the intent.
        it.putExtra(EXTRA_DATA, data);
        // Each call queues one intent, and IntentService hands them to onHandleIntent one at a
        // time.
        c.startService(it);
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            Log.i("CachingService", "onStartCommand");
            // Raw cast with no element check; a missing extra gives null, which the thread's size
            // check skips.
            final ArrayList data = (ArrayList)intent.getSerializableExtra(EXTRA_DATA);
            final String url = intent.getStringExtra(EXTRA_DATA_URL);
            // An intent without the flag is cached as non-persistent.
            final boolean isPersistent = intent.getBooleanExtra(EXTRA_IS_PERSISTENT_DATA, false);
            // The values above are final so this anonymous thread can capture them; onHandleIntent
            // returns right after start and does not wait for the write.
            Thread t = new Thread() {
                @Override
                public void run() {
                    // A null or empty list caches nothing. IntentService stops itself once its
                    // queue is empty, so intents queued meanwhile are still handled.
                    if (data != null && data.size() > 0) {
                        try {
                            // A failure is caught and logged inside the thread, so later intents
                            // still get handled.
                            Cache.cacheData(url, data, isPersistent, 10000);
                            Log.e("CachingService", "Cached successfully URL: " + url);
                        } catch (Exception e) {
                            Log.e("CachingService", "Error caching url " + url);
                            e.printStackTrace();
                        }
                    }
                }
            };
            t.start();
        } catch (Exception ee) {
            Log.e("CachingService", "We've had a problem starting Cache service :(");
            ee.printStackTrace();
        }


    }
}
