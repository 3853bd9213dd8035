/*
 * Callback that receives the bitmap a finished load put into a view.
 */
package com.valvorix.nativeapplib.ui;

import android.graphics.Bitmap;

public interface AsyncDrawableListener {
	void onBitmapLoaded(Bitmap rsrc);
}
