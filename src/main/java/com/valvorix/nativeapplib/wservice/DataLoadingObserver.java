package com.valvorix.nativeapplib.wservice;

import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.data.BaseDataArrayList;

import java.util.ArrayList;

/**
 * Subclasses implement only onLoadingCompleted(). onStartLoading() and onResultUpdated() do
 * nothing unless overridden.
 */
public abstract class DataLoadingObserver<T extends BaseData> {
    
    public void onStartLoading(){};
    /**
     * Callback method that should be implemented by the caller in order to receive a reference to the loaded items list.
     * @param items The list of items. Can be <code>null</code> if there were any errors during the loading process.
     */
    public void onEndLoading(ArrayList<T> items){
        // An override that skips this call stops onLoadingCompleted() from being called.
        onLoadingCompleted(items);
    }
    
    public void onResultUpdated(BaseDataArrayList<T> changedItems, BaseDataArrayList<T> allItems) {
        
    }
    
    public abstract void onLoadingCompleted(ArrayList<T> items);
}
