/*
 * A media item for a video: url holds the thumbnail address, videoUrl the video itself, and
 * isImage is false.
 */
package com.valvorix.nativeapplib.data;

import android.graphics.Bitmap;

public class VideoType extends MediaType {

	private static final long serialVersionUID = 2888117236133159370L;
	public String videoUrl;

	public VideoType(String videoUrl, String thumbUrl, Bitmap thumb, int defaultImage) {
		super(thumbUrl, thumb);
		this.videoUrl = videoUrl;
		isImage = false;
		defaultImageResId = defaultImage;
	}
}
