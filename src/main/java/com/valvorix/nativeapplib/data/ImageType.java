/*
 * A media item marked as an image, with a resource id for the default image.
 */
package com.valvorix.nativeapplib.data;

import android.graphics.Bitmap;

public class ImageType extends MediaType {

	private static final long serialVersionUID = -3989948073657307442L;
	
	public ImageType(String url, Bitmap m, int defaultImage) {
		super(url, m);
		this.defaultImageResId = defaultImage;
		isImage = true;
	}

}
