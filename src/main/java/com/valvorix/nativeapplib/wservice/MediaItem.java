/*
 * Groups a MediaType with the item and the reflected Field it belongs to; the constructor assigns
 * all three public fields.
 */
package com.valvorix.nativeapplib.wservice;

import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.data.MediaType;

import java.lang.reflect.Field;

public class MediaItem<T extends BaseData> {
    
    public MediaType media;
    public T ownerItem;
    public Field ownerField;

    public MediaItem(MediaType media, T item, Field field) {
        this.media = media;
        this.ownerItem = item;
        this.ownerField = field;
    }

}
