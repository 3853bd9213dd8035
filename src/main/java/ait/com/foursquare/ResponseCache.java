/*
 * Stores response strings as files in one directory and reads them back while they are still
 * fresh. Reads and writes both go through fileFor, which names the file by the SHA-1 hex of the
 * url followed by Arrays.deepToString of the params, so the same url and params always map to the
 * same file. A stored entry is answered only while its last-modified time is less than mExpireTime
 * ago. Failures on either side are swallowed: a read gives null and a write is skipped.
 */
package ait.com.foursquare;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Keeps service responses in files, one per url and params, and answers them back while they are
 * younger than the expire time.
 */
public class ResponseCache {

	private final File mDir;
	/**
	 * Ten minutes in milliseconds, 10 * 60 * 1000 = 600000.
	 */
	private long mExpireTime = 10 * 60 * 1000;

	public ResponseCache(File dir) {
		mDir = dir;
	}

	public void setCacheExpireTime(long expireTimeMillis) {
		mExpireTime = expireTimeMillis;
	}

	/**
	 * Returns null when nothing fresh is stored.
	 */
	public String getCachedResponse(String url, Object... params) {
		File f = fileFor(url, params);
		// An expire time of 0 makes every read whose age is not negative a miss.
		if (f == null || !f.exists() || System.currentTimeMillis() - f.lastModified() >= mExpireTime) {
			return null;
		}
		try {
			byte[] data = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(f);
			try {
				int read = 0;
				while (read < data.length) {
					// A single read may return fewer bytes than asked for, so the loop repeats
					// until the array is full.
					read += in.read(data, read, data.length - read);
				}
			} finally {
				in.close();
			}
			return new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public void cacheResponse(String url, String json, Object... params) {
		File f = fileFor(url, params);
		if (f == null || json == null) {
			return;
		}
		try {
			// The directory may not exist yet, and mkdirs creates it before FileOutputStream opens
			// the file.
			mDir.mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private File fileFor(String url, Object[] params) {
		try {
			// deepToString prints array contents, so url U with params "venueId", "p1" hashes the
			// text U + "[venueId, p1]".
			byte[] digest = MessageDigest.getInstance("SHA-1")
					.digest((url + Arrays.deepToString(params)).getBytes("UTF-8"));
			StringBuilder name = new StringBuilder("resp_");
			for (byte b : digest) {
				// Each byte becomes two lowercase hex digits, so 20 digest bytes give 40
				// characters after "resp_".
				name.append(String.format("%02x", b));
			}
			return new File(mDir, name.toString());
		} catch (Exception e) {
			return null;
		}
	}
}
