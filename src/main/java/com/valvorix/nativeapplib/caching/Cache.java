/*
 * Keeps a two-tier on-disk cache under the app's private storage: a "cache" tree that is wiped
 * when it grows too large and a "cache_p" tree kept for persistent entries, each with a media
 * subfolder. Result lists are serialized, Base64-encoded, encrypted and stored under their
 * URL-encoded request URL. Bitmaps are stored as encrypted PNG. Reads check the persistent tree
 * first, then the other one. initCache must run first, since it sets the shared directory paths
 * and the key that every other method uses. Media fields inside cached objects are found by
 * reflection, both to prefetch images and to flag them offline.
 */
package com.valvorix.nativeapplib.caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.data.DataCollection;
import com.valvorix.nativeapplib.data.MediaType;
import com.valvorix.nativeapplib.ui.BitmapHelper;
import com.valvorix.nativeapplib.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.Key;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.message.BasicNameValuePair;

public class Cache {
	/**
	 * Absolute paths set once by initCache and left null until then; only CACHE_DIR is ever
	 * cleared by the size cap.
	 */
	private static String CACHE_DIR;
	private static String MEDIA_CACHE_DIR;
	private static String CACHE_DIR_PERSISTENT;
	private static String MEDIA_CACHE_DIR_PERSISTENT;
	
	private final static String PKEY_DEF = "REPLACE_WITH_32_CHAR_KEY_VALUE__";
	/**
	 * Starts equal to PKEY_DEF; initCache uses that equality to derive the per-device key only
	 * once.
	 */
	private static String PKEY = PKEY_DEF;
	
	private static final String CHARSET = "utf-8";
	/**
	 * 30 MiB, which is 31,457,280 bytes, checked only against the non-persistent data tree.
	 */
	private static final long MAX_CACHE_SIZE = 1024 * 1024 * 30;
	private static final int PKL = 32;
	/**
	 * Levels 0 through 4 are walked, so nested data is followed at most five objects deep.
	 */
	private static final int MAX_MEDIA_CACHE_LEVEL = 4;
	
	public static void initCache(Context context){
		// Directories are resolved only on the first call; later calls reuse the stored paths.
		if (CACHE_DIR == null){
			File dir = context.getDir("cache", Context.MODE_PRIVATE);
			CACHE_DIR = dir.getAbsolutePath();
			
			dir = new File(dir, "media");
			if (!dir.exists())
				dir.mkdirs();
			
			MEDIA_CACHE_DIR = dir.getAbsolutePath();
			
			dir = context.getDir("cache_p", Context.MODE_PRIVATE);
			CACHE_DIR_PERSISTENT = dir.getAbsolutePath();
			
			dir = new File(dir, "media_p");
			if (!dir.exists())
				dir.mkdirs();
			
			MEDIA_CACHE_DIR_PERSISTENT = dir.getAbsolutePath();		
		}
		
		// the key is derived from the device id, cut or padded to PKL characters
		if (PKEY.equals(PKEY_DEF)){
			String id = Utils.getUUID(context);
			// For example, a 36-character id is cut to 32 and a 20-character id gets 12 dots, so
			// an ASCII id yields a 32-byte AES key.
			if (id.length() > PKL)
				id = id.substring(0, PKL);
			else if (id.length() < PKL){
				while (id.length() < PKL)
					id += ".";
			}
			
			PKEY = id;
		}
	}
	
	public static String getURLForCaching(String url, List<BasicNameValuePair> params){
		String f = url;
		
		String d = "";
		if (params != null && params.size() > 0){
			for (BasicNameValuePair p : params){
				// These two parameters are left out so that repeated requests differing only in
				// them share one cache entry.
				if (!p.getName().equals("timestamp") && !p.getName().equals("request_type"))
					d += "&" + p.getName() + "=" + p.getValue();
			}
		}
		
		if (d.length() > 0 && url.indexOf('?') < 0){
			d = "?" + d.substring(1, d.length());
		}
		
		return f + d;
	}
	
	public static boolean isDataCached(String url, List<BasicNameValuePair> params){
		url = Cache.getURLForCaching(url, params);

		boolean cached = false;
		try
		{
			// File names are the URL-encoded key, so a hit in either tree counts, and an encoding
			// failure reports not cached.
			File f = new File(CACHE_DIR_PERSISTENT + "/" + URLEncoder.encode(url, CHARSET));
			cached = f.exists();
			
			if (!cached){
				f = new File(CACHE_DIR + "/" + URLEncoder.encode(url, CHARSET));
				cached = f.exists();
			}			
		}
		catch (Exception ex){}
		
		return cached;
	}
	
	/**
	 * Url is used as the file name exactly as given, so getDataFromCache finds the entry only if
	 * Url equals getURLForCaching's output for the same request.
	 */
	public static <T extends BaseData> void cacheData(final String Url, ArrayList<T> result, boolean persistent, int cacheInterval){
		String dir = CACHE_DIR;
		 if (persistent)
			 dir = CACHE_DIR_PERSISTENT;
		
		File ddir = new File(dir);
		if (!ddir.exists())
			ddir.mkdirs();
		
		// The size check looks at the non-persistent tree even on persistent writes; wiping it
		// also deletes its media folder, which is then recreated.
		if (Utils.getDirectorySize(CACHE_DIR) > MAX_CACHE_SIZE){
			Utils.deleteDirectoryRecursively(CACHE_DIR);
			new File(MEDIA_CACHE_DIR).mkdirs();
		}

		File file = null;
		ObjectOutputStream os = null;
		FileOutputStream fs = null;
		long ts = Calendar.getInstance().getTimeInMillis();
		try{
			//first deleting old cached entries for this URL
			FilenameFilter fNameFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					boolean ret = false;
					try{
						// Exact name match, so at most one existing file is found per directory.
						ret = (filename.equals(URLEncoder.encode(Url, CHARSET)));
					}catch(Exception ex){}
					return ret;
				}
			};

			String[] ccFiles = ddir.list(fNameFilter);
			if (ccFiles != null && ccFiles.length > 0){
				for (int i = 0; i<ccFiles.length; i++){
					File ff = new File(ddir, ccFiles[i]);
					long cts = ff.lastModified();
					// cacheInterval is in milliseconds; e.g. a file written 5,000 ms ago with an
					// interval of 60,000 is kept and nothing is written, although the finally
					// block still caches media.
					if (ts - cts < cacheInterval){
						// an entry within the cache interval exists, nothing to write
						return;
					}

					ff.delete();
				}
			}			
			
			file = new File(dir, URLEncoder.encode(Url, CHARSET));
			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			os = new ObjectOutputStream(fos);
			
			// Write pipeline: serialize the list, Base64-encode it, encrypt it with PKEY, then
			// write the bytes; getDataFromCache undoes these steps in reverse order.
			os.reset();
			os.writeObject(result);
			os.flush();
			byte[] cd = fos.toByteArray();
			cd = Base64.encode(cd, Base64.DEFAULT);			
			cd = encrypt(cd, PKEY);
			fos.close();
			
			
			fs = new FileOutputStream(file);
			fs.write(cd);
		}
		catch (OptionalDataException ode){
			Log.e("Cache", "OptionalDataException while caching data to local storage.");
			ode.printStackTrace();			
		}
		catch (IOException ie){
			Log.e("Cache", "IOException while caching data to local storage.");
			ie.printStackTrace();
		}
		catch (Exception ex) {
			Log.e("Cache", "Error caching data to local storage.");
			ex.printStackTrace();
		}
		finally{
			try {
				if (os != null)
					os.close();
				if (fs != null)
					fs.close();
			} catch (IOException e){};
			
			// Runs after success, failure or the early return alike, so media prefetching does not
			// depend on the data write.
			cacheMedia(result, persistent);
		}
	}
	
	private static <T extends BaseData> void cacheMedia(ArrayList<T> result, boolean persistent){
		if (result != null && result.size() > 0){
			T d = result.get(0);
			
			if (d != null){
				// Public fields of the first element's class, inherited ones included, are reused
				// for every element, so the list is assumed to hold one class.
				Field[] fields = d.getClass().getFields();
				for (T r : result){
					if (r != null)
						cacheMedia(r, fields, 0, persistent);
				}
			}
		}
	}
	
	private static <T extends BaseData> void cacheMedia(T data,
			Field[] fields, int level, boolean persistent) {
		if (level <= MAX_MEDIA_CACHE_LEVEL && fields != null){
			final int cnt = fields.length;
			for (int i = 0; i<cnt; i++){
				try{
					if (MediaType.class.isAssignableFrom(fields[i].getType())){
						MediaType m = (MediaType)fields[i].get(data);
						// Media marked cache-on-load is skipped here; the rest is downloaded now
						// if its URL is non-empty once urlPrefix is removed.
						if (m != null && !m.isCacheOnLoad()){
							String url = m.url.replace(m.urlPrefix, "").trim();
							if (url.length() > 0){
								cacheMedia(m, persistent);
							}
						}
					}
					else if (BaseData.class.isAssignableFrom(fields[i].getType())){
						BaseData bd = (BaseData)fields[i].get(data);
						Field[] fields1 = bd.getClass().getFields();
						
						// A null nested object throws inside this try, so only that field is
						// skipped and the loop goes on.
						cacheMedia(bd, fields1, level+1, persistent);
					}
					else if (List.class.isAssignableFrom(fields[i].getType())){
						List<?> rec = (List<?>)fields[i].get(data);
						if (rec != null && rec.size() > 0){
							// Field layout comes from the first list element and is applied to all
							// of them; a non-BaseData element fails the cast and that field is
							// skipped.
							BaseData bd = (BaseData)rec.get(0);
							Field[] fields1 = bd.getClass().getFields();
							
							for (Object o : rec){
								bd = (BaseData)o;
								cacheMedia(bd, fields1, level + 1, persistent);
							}
						}
					}
				}
				catch (Exception ex){}
			}
		}
	}
	
	public static <T extends BaseData> DataCollection<T> getDataFromCache(final String Url, List<BasicNameValuePair> params){
		String url = Cache.getURLForCaching(Url, params);
		
		DataCollection<T> cachedData = null;
		FilenameFilter fNameFilter = null;
		if (CACHE_DIR != null){
			File ddir = new File(CACHE_DIR_PERSISTENT);

			if (!ddir.exists())
				ddir.mkdirs();

			fNameFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					boolean ret = false;
					try{
						// url is the normalized key from getURLForCaching, unlike cacheData, which
						// takes its key as given.
						ret = (filename.equals(URLEncoder.encode(url, CHARSET)));
					}catch(Exception ex){}
					return ret;
				}
			};

			String[] ccFiles = ddir.list(fNameFilter);
			if (ccFiles == null || ccFiles.length == 0){
				// ddir is switched here so the read below opens the file in whichever tree
				// matched.
				ddir = new File(CACHE_DIR);
				if (!ddir.exists())
					ddir.mkdirs();
				
				fNameFilter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						boolean ret = false;
						try{
							ret = (filename.equals(URLEncoder.encode(url, CHARSET)));
						}catch(Exception ex){}
						
						return ret;
					}
				};

				ccFiles = ddir.list(fNameFilter);
			}

			if (ccFiles != null && ccFiles.length > 0){
				FileInputStream fi = null;
				ObjectInputStream os = null;
				File f = null;
				try{
					f = new File(ddir, ccFiles[0]);
					if (f.exists()){
						fi = new FileInputStream(f);

						// The whole file is read in one call into a buffer sized by the file
						// length.
						int size = (int) f.length();
						byte[] buffer = new byte[size];
						BufferedInputStream bis = new BufferedInputStream(fi);
						bis.read(buffer);
						bis.close();

						// Decryption and Base64 decoding reverse cacheData's write steps before
						// the list is deserialized.
						buffer = decrypt(buffer, PKEY);
						buffer = Base64.decode(buffer, Base64.DEFAULT);

						os = new ObjectInputStream(new ByteArrayInputStream(buffer));					

						ArrayList<T> cachedData1 = (ArrayList<T>)(os.readObject());
						if (cachedData == null)
							cachedData = new DataCollection<T>(url);
						cachedData.addAll(cachedData1);							
						long ts = f.lastModified();
						// The file's modification time becomes the collection timestamp, which
						// tells callers how old the data is.
						cachedData.setTimestamp(ts);
					}
				}
				catch (Exception ex) {
					Log.e("Cache", "Error loading cached data from local storage.");
					ex.printStackTrace();

					if (f != null)
						f.delete();
				}
				finally{
					try {
						if (os != null)
							os.close();

						if (fi != null)
							fi.close();
					} catch (IOException e) {}
				}				
			}
		}		
		
		if (cachedData != null && cachedData.size() > 0){
			T d = cachedData.get(0);
			Field[] fields = d.getClass().getFields();
			
			for (T data : cachedData){
				setMediaOffline(data, fields, 0);
			}
		}
	
		// Null when no entry exists, when initCache has not run, or when loading failed.
		return cachedData;
	}
	
	private static <T extends BaseData> void setMediaOffline(T data, Field[] fields, int level){
		if (level <= MAX_MEDIA_CACHE_LEVEL && fields != null){
			final int cnt = fields.length;
			for (int i = 0; i<cnt; i++){
				try{
					if (MediaType.class.isAssignableFrom(fields[i].getType())){
						MediaType m = (MediaType)fields[i].get(data);
						
						// A null media field throws here and is skipped by the catch; offlineMode
						// is only ever set to true, never cleared.
						if (isCachedMedia(m.url))
							m.offlineMode = true;
						
						// Writes back the same object, whose flag was already changed in place.
						fields[i].set(data, m);							
					}
					else if (BaseData.class.isAssignableFrom(fields[i].getType())){
						BaseData bd = (BaseData)fields[i].get(data);
						Field[] fields1 = bd.getClass().getFields();
						
						setMediaOffline(bd, fields1, level+1);
					}
					else if (List.class.isAssignableFrom(fields[i].getType())){
						List<?> rec = (List<?>)fields[i].get(data);
						if (rec != null && rec.size() > 0){
							BaseData bd = (BaseData)rec.get(0);
							Field[] fields1 = bd.getClass().getFields();
							
							for (Object o : rec){
								bd = (BaseData)o;
								setMediaOffline(bd, fields1, level + 1);
							}
						}
					}
				}
				catch (Exception ex){}
			}
		}		
	}
	
	public static void cacheMedia(MediaType mt, boolean persistent){
		try{
			String url = mt.url;
			// Skips the download when the image already exists in either media tree.
			if (!Cache.isCachedMedia(url)){
				Bitmap bmp = BitmapHelper.loadBitmapOnline(url, mt.inSampleSize, mt.maxRetryTimes, mt.username, mt.password);
				if (bmp != null){
					cacheMedia(url, bmp, persistent);
				}
			}
		}catch (Exception ex){}
	}
	
	public static void cacheMedia(String url, Bitmap bmp, boolean persistent){
		cacheMedia(url, bmp, persistent, true);
	}
	
	public static void cacheMedia(String url, Bitmap bmp, boolean persistent, boolean recycleOnEnd){
		try{
			// The persistent flag picks the media folder; the file name is the URL-encoded image
			// URL, matching isCachedMedia and getBitmapFromCache.
			File f = new File((persistent?MEDIA_CACHE_DIR_PERSISTENT:MEDIA_CACHE_DIR) + "/" + URLEncoder.encode(url, CHARSET));
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect on the stored image.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, bs);
			FileOutputStream os = new FileOutputStream(f.getAbsoluteFile());
			
			// Media is encrypted without the Base64 step used for data entries, so
			// getBitmapFromCacheFile only decrypts.
			byte[] enc = encrypt(bs.toByteArray(), PKEY);
			try {
				os.write(enc);
			} finally {
				os.close();
			}
			bs.close();
			
			if (recycleOnEnd)
			{
				// Recycling frees the bitmap's pixels, so callers must not use it afterwards
				// unless they pass false.
				bmp.recycle();
			}
		}catch (Exception ex){}
	}
	
	public static boolean isCachedMedia(String url){
		boolean cached = false;
		try
		{
			File f = new File(MEDIA_CACHE_DIR_PERSISTENT + "/" + URLEncoder.encode(url, CHARSET));
			cached = f.exists();
			
			if (!cached){
				f = new File(MEDIA_CACHE_DIR + "/" + URLEncoder.encode(url, CHARSET));
				cached = f.exists();
			}			
		}
		catch (Exception ex){}
		
		return cached;
	}
	
	public static Bitmap getBitmapFromCache(String url, int inSampleSize, int maxRetry){
		Bitmap bmp = null;
		
		try{
			String path = MEDIA_CACHE_DIR_PERSISTENT + "/" + URLEncoder.encode(url, CHARSET);
			bmp = getBitmapFromCacheFile(path, inSampleSize, maxRetry);
			// A missing file throws inside getBitmapFromCacheFile and comes back as null, which
			// triggers the fallback to the non-persistent tree.
			if (bmp == null){
				path = MEDIA_CACHE_DIR + "/" + URLEncoder.encode(url, CHARSET);
				bmp = getBitmapFromCacheFile(path, inSampleSize, maxRetry);
			}
		}
		catch (Exception ex){}
		
		return bmp;
	}
	
	private static Bitmap getBitmapFromCacheFile(String path, int inSampleSize, int maxRetry){
		Bitmap bmp = null;
		FileInputStream fi = null;
		
		try{
			File file = new File(path);
			fi = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fi);
			byte bs[] = new byte[(int)file.length()];
			bis.read(bs);
			
			byte[] ds = decrypt(bs, PKEY);
			bmp = BitmapHelper.loadBitmap(ds, inSampleSize, maxRetry);
			
			bis.close();
		}
		catch (Exception ex){}		
		finally {
			try {
				if (fi != null)
					fi.close();
			} catch (IOException e) {}
		}
		
		return bmp;		
	}
	
	/**
	 * Returns null on any failure; the key string must encode to 16, 24 or 32 bytes for AES to
	 * accept it.
	 */
	static byte[] encrypt(byte[] clear, String pkey) {
		byte[] encrypted = null;
		try {
			Key key = new SecretKeySpec(pkey.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			encrypted = cipher.doFinal(clear);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return encrypted;
	}

	/**
	 * Returns null on failure; callers pass that result on, and their own catch blocks turn the
	 * resulting exception into a cache miss.
	 */
	static byte[] decrypt(byte[] encrypted, String pkey) {
		byte[] clear = null;
		try {
			Key key = new SecretKeySpec(pkey.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			clear = cipher.doFinal(encrypted);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return clear;
	}	
	
}
