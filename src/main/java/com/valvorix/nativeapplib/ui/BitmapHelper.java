package com.valvorix.nativeapplib.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Static bitmap decoders. Each returns null on failure. On OutOfMemoryError each retries with
 * inSampleSize one larger.
 */
public class BitmapHelper {

	public static Bitmap loadBitmapOnline(String imgUrl, int inSampleSize,
			int retryTimes) {
		return loadBitmapOnline(imgUrl, inSampleSize, retryTimes, null, null);
	}

	public static Bitmap loadBitmapOnline(String imgUrl, int inSampleSize,
			int retryTimes, String userName, String password) {
		return loadBitmapOnline(imgUrl, inSampleSize, retryTimes, userName,
				password, 0, 0);
	}

	/**
	 * Returns null on a non-200 status, on an IOException, or once the attempts run out. For
	 * example, inSampleSize 1 with maxAttempts 2 tries sample sizes 1, 2 and 3, downloading again
	 * each time.
	 */
	public static Bitmap loadBitmapOnline(String imgUrl, int inSampleSize,
			int maxAttempts, String userName, String password, int reqW,
			int reqH // use req for decode inSimpleSize for optimizing bitmap
						// memory
	) {
		Bitmap m = null;
		HttpUriRequest request = null;
		try {

			request = new HttpGet(imgUrl);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Credentials are set only when userName is non-null, and only for the image's own host
			// and port.
			if(userName != null){
				httpClient.getCredentialsProvider().setCredentials(new AuthScope(request.getURI().getHost(), request.getURI().getPort()),
				        new UsernamePasswordCredentials(userName, password));
			}
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				byte[] bytes = EntityUtils.toByteArray(response.getEntity());

				// A non-positive inSampleSize is treated as 1.
				int i = inSampleSize > 0 ? inSampleSize : 1;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = false;
				opt.inSampleSize = i;
				// Bound-based sizing only happens when reqW * reqH is positive. Otherwise the
				// caller's sample size is used as is.
				if ((reqW * reqH) > 0) {
					opt  = new BitmapFactory.Options();
					// With inJustDecodeBounds set, the decode only fills outWidth and outHeight
					// and returns no bitmap.
					opt.inJustDecodeBounds = true;
					opt.inSampleSize = i;
					m = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
					int newInsampleSize = calculateInSampleSize(opt, reqW, reqH);
					Log.i("BitmapHelper", "reqW = " + reqW + "; ewqH = " + reqH + "; in="+i + "; newIn="+newInsampleSize);
					opt.inJustDecodeBounds = false;
					// The computed size only ever raises the caller's sample size, never lowers
					// it.
					if(newInsampleSize > i){
						opt.inSampleSize = newInsampleSize;
					}
				}
				m = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);


			}
		}  catch (IOException e) {

		}catch (OutOfMemoryError e) {
			if (maxAttempts > 0) {
				m = loadBitmapOnline(imgUrl, inSampleSize + 1, maxAttempts - 1, userName, password, reqW, reqH);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// Aborting the request releases its connection.
			if(request != null){
				request.abort();
			}
		}

		return m;
	}

	/***
	 * Loads a Bitmap from local image file.
	 * 
	 * @param imgPath
	 *            the local image file to load.
	 * @param inSampleSize
	 *            the sample ratio for loaded bitmap. For example: if inSimpleSize = 2,
	 *            then the size of loaded image is divided by 2.
	 * @param retryTimes
	 *            the number of retry times if failed to load bitmap.
	 * @return the loaded bitmap, or null if it could not be loaded.
	 */
	public static Bitmap loadLocalBitmap(String imgPath, int inSampleSize,
			int retryTimes) {
		Bitmap m = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = (inSampleSize > 0 ? inSampleSize : 1);
			m = BitmapFactory.decodeFile(imgPath, opt);
		} catch (OutOfMemoryError e) {
			Log.w("DataLoader.AsynchronousImageLoader",
					"Can not load image with inSampleSize=" + inSampleSize
							+ ": MemoryLeakException. Retrying to load it again...");
			if (retryTimes > 0) {
				m = loadLocalBitmap(imgPath, inSampleSize + 1, retryTimes - 1);
			}
		} catch (Exception e) {
			// ignore these kind of exceptions!
		}
		return m;
	}

	/**
	 * Same retry rule as loadLocalBitmap(), but decoding from an in-memory byte array.
	 */
	public static Bitmap loadBitmap(byte[] bmpData, int inSampleSize,
			int retryTimes) {
		Bitmap m = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = (inSampleSize > 0 ? inSampleSize : 1);
			m = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length, opt);
		} catch (OutOfMemoryError e) {
			Log.w("DataLoader.AsynchronousImageLoader",
					"Can not load image with inSampleSize=" + inSampleSize
							+ ": MemoryLeakException. Retrying to load it again...");
			if (retryTimes > 0) {
				m = loadBitmap(bmpData, inSampleSize + 1, retryTimes - 1);
			}
		} catch (Exception e) {
			// ignore these kind of exceptions!
		}
		return m;
	}

	/**
	 * Starts at sample size 1 and allows up to 3 retries on OutOfMemoryError.
	 */
	public static Bitmap loadBitmapResource(Resources res, int resId) {
		return loadBitmapResource(res, resId, 1, 3);
	}

	public static Bitmap loadBitmapResource(Resources res, int resId,
			int maxAttempts) {
		return loadBitmapResource(res, resId, 1, maxAttempts);
	}

	static Bitmap loadBitmapResource(Resources res, int resId, int inSampleSize,
			int maxAttempts) {
		Bitmap m = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = (inSampleSize > 0 ? inSampleSize : 1);
			m = BitmapFactory.decodeResource(res, resId, opt);
		} catch (OutOfMemoryError e) {
			if (maxAttempts > 0) {
				m = loadBitmapResource(res, resId, inSampleSize + 1,
						maxAttempts - 1);
			}
		} catch (Exception e) {
			// ignore these kind of exceptions!
		}
		return m;
	}


	/**
	 * Expects options filled by a bounds-only decode. For a 2000x1000 image with a 500x500
	 * request, heightRatio is round(2) = 2 and widthRatio is round(4) = 4. The smaller, 2, is
	 * chosen, which decodes to 1000x500. Returns 1 when the image already fits or when the product
	 * of the requested sizes is not positive.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if(reqWidth * reqHeight > 0){
			if (height > reqHeight || width > reqWidth) {
				// Calculate ratios of height and width to requested height and width
				final int heightRatio = Math.round((float) height / (float) reqHeight);
				final int widthRatio = Math.round((float) width / (float) reqWidth);
				// Choose the smallest ratio as inSampleSize value
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}
		}
		return inSampleSize;
	}

}
