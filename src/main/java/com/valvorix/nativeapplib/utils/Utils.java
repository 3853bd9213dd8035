package com.valvorix.nativeapplib.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.Collator;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	public static final String CHARSET = "utf-8";
	public static final boolean DEBUG = false;

	/**
	 * Cache of the total RAM in bytes for getDeviceTotalRAMSize. A value of 0 means not yet known,
	 * so a failed lookup is retried on the next call.
	 */
	private static long MEM_SIZE = 0;



	/**
	 * read text data from assets file
	 * @param context
	 * @param assetsName
	 * @return string data
	 */
	public static String readAssetsFile(Context context, final String assetsName){
		// Returns null on any failure, including a missing asset. Errors are swallowed without
		// logging.
		String ret = null;
		InputStream is = null;
		InputStreamReader r = null;
		try {
			is = context.getAssets().open(assetsName);
			r = new InputStreamReader(is,Charset.forName(CHARSET));
			final int buffLen = 512;
			char [] buff = new char[buffLen];
			StringBuilder builder = new StringBuilder();
			int count;
			while((count = r.read(buff))!=-1){
				builder.append(buff, 0, count);
			}
			ret = builder.toString();
		} catch (Exception e) {
		}finally{
			try {
				// The reader wraps is, so closing both is harmless. If the first close throws, the
				// second is skipped.
				if(is!=null)is.close();
				if(r!=null)r.close();
			} catch (Exception e2) {
			}
		}
		return ret;
	}
	/**
	 * Return application version name(the name that looks like human)
	 * @param context
	 * @return version name
	 */
	public static String getAppVersionName(Context context){
		String s = null;
		try{
			s = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e) {
		}
		return s;
	}
	/**
	 * read text file data from asbolute path
	 * @param path
	 * @return string from text file
	 */
	public static String readTextFile(final String path){
		// Returns null when the file is missing or unreadable. The failure is logged under the
		// NTTAT.Utils tag.
		String ret = null;
		InputStream is = null;
		InputStreamReader r = null;
		try{
			is = new FileInputStream(path);
			r = new InputStreamReader(is,Charset.forName(CHARSET));
			final int buffLen = 512;
			char [] buff = new char[buffLen];
			StringBuilder builder = new StringBuilder();
			int count;
			while((count = r.read(buff))!=-1){
				builder.append(buff, 0, count);
			}
			ret = builder.toString();
		}catch(Exception e){
			Log.e("NTTAT.Utils","Can not read "+path+"!");
			e.printStackTrace();
		}
		finally{
			try {
				if(is!=null)is.close();
				if(r!=null)r.close();
			} catch (Exception e2) {
				Log.e("NTTAT.Utils","close "+path+"!");
				e2.printStackTrace();
			}
		}
		return ret;
	}
	/**
	 * Checks the input string is is a valid email or not
	 * @param target
	 * @return true if it is email not other
	 */
    public static boolean isValidEmail(CharSequence target) {
        return target == null ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    /**
     * Read from <meta-data> </meta-data> tag
     * Example: to read google map key
     * <meta-data android:name="googleMapKey" android:value="blablabla" />
     * @param context
     * @param name
     * @return metadata string
     */
    public static String readMetadata(Context context, String name){
    	String ret = null;
    	try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);  
			Bundle bundle = ai.metaData;  
			// Bundle.getString returns null for a missing key or a non-string value. The
			// NullPointerException catch covers an app with no meta-data at all, where metaData is
			// null.
			ret = bundle.getString(name);
    	} catch (PackageManager.NameNotFoundException e) {
    	} catch (NullPointerException e) {
    	}
    	return ret;
    }
    /**
     * Do division to get round result
     * @param a
     * @param b
     * @return result
     */
	public static int divRound(int a, int b) {
		// Rounds the quotient up when a and b are positive. For example, 7/2 gives 3, and since
		// 3*2=6 < 7 the result becomes 4. A negative a stays truncated toward zero: -7/2 gives -3.
		// A b of 0 throws ArithmeticException.
		int result = a/b;
        if (a > (result * b))
            result++;
        return result;
    }
	/**
	 * Write the asset file to a directory in sdcard
	 * @param context
	 * @param destFile absolute path which represents this asset file
	 * @param assetName asset file in asset directory
	 */
	public static void writeAssetsToSdCard(Context context, String destFile,
			String assetName) {
		InputStream is = null;
		FileOutputStream fout = null;
		try {
			is = context.getAssets().open(assetName);
			fout = new FileOutputStream(destFile);
			// Copies one byte per read call and overwrites any existing file. A failure partway
			// leaves a partial file at destFile.
			int data = is.read();
			while (data != -1) {
				fout.write(data);
				data = is.read();
			}
			fout.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
				if (fout != null)
					fout.close();
			} catch (Exception e2) {
			}
		}
	}
	/**
	 * check if the input string is json array
	 * @param json
	 * @return true if json is array
	 */
	public static boolean isJSonArray(String json){
		boolean ret = false;
		try{
			// Logs the whole input at error level on every call.
			Log.e("Utils","isJsonArray: "+json);
			new JSONArray(json);
			ret = true;
		}catch(JSONException e){
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * check if the input string is json object
	 * @param json
	 * @return true if json is object
	 */
	public static boolean isJsonObject(String json){
		boolean ret = false;
		try{
			new JSONObject(json);
			ret = true;
		}catch(JSONException e){
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * get resource id in R file from the string which denote its name
	 * @param context
	 * @param resName name of the resource ID appearing in the R file
	 * @return id
	 */
	public static int getResIdFromName(Context context, String resName){
		int id = 0;
		if( context != null ){
			// The fully qualified "package:id/name" form is why type and package are passed as
			// null. The result is 0 when the name is not found or context is null.
			String idenf = context.getPackageName()+":id/"+resName;
			id = context.getResources().getIdentifier(idenf, null, null);
		}
		return id;
	}
	/**
	 * get layout resource id in R file from the string which denote its name
	 * @param context
	 * @param resName name of the resource ID appearing in the R file
	 * @return id
	 */
	public static int getLayoutResIdFromName(Context context, String resName){
		int id = 0;
		if( context != null ){
			String idenf = context.getPackageName()+":layout/"+resName;
			id = context.getResources().getIdentifier(idenf, null, null);

		}
		return id;
	}
	/**
	 * get the screen size in pixel unit
	 * @param context
	 * @return screen size
	 */
	public static Point getScreenSize(Context context) {
		Point ret = new Point();
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
		ret.set(w, h);
		return ret;
	}
	/**
	 * delete a directory recursively, all files and sub directory will be deleted
	 * @param path of the directory to be deleted
	 */
	public static void deleteDirectoryRecursively(String path) {
		File f = new File(path);
		if (f.exists()) {
			if (f.isFile())
				f.delete();
			else {
				String[] childs = f.list();
				// A non-empty directory loses its contents first, then is deleted itself.
				if (childs == null || childs.length <= 0)
					f.delete();
				else {
					for (String c : childs)
						deleteDirectoryRecursively(new File(f, c).getPath());
					f.delete();
				}
			}
		}
	}
	/**
	 * delete a directory recursively, all files and sub directory will be deleted
	 * @param dir directory to be deleted
	 */
	public static void deleteDirectoryRecursively( File dir ){
		if( dir.isFile() ){
			dir.delete();
		}
		else{
			File [] files = dir.listFiles();
			if( files != null ) {
				for( File f : files ){
					if( f.isFile() )
						f.delete();
					else
						deleteDirectoryRecursively( f );
				}
			}
			dir.delete();
		}
	}
	/**
	 * get size of the directory in byte unit
	 * @param dir
	 * @return size
	 */
	public static long getDirectorySize(File dir){
		long ret = 0;
		File [] files = dir.listFiles();
		// An unreadable path or a non-directory gives null from listFiles, and the method returns
		// 0.
		if( files != null && files.length > 0 ){
			for( File f : files ){
				if( f.isDirectory() ){
					ret += getDirectorySize( f );
				}
				else{
					ret += f.length();
				}
			}
		}
		return ret;
	}
	/**
	 * get size of the directory in byte unit
	 * @param dir
	 * @return size
	 */
	public static long getDirectorySize( String dir ){
		File d = new File( dir );
		return getDirectorySize( d );
	}
	/**
     * Replace multiple consecutive spaces with one space
     * @param orginal
     * @return processed string
     */
	public static String removeDuplicateSpaces(String orginal){
    	// Collapses runs of the space character only, so "a   b" becomes "a b". Tabs and newlines
    	// are left as they are.
    	return orginal.replaceAll("( )+", " ");
	}
	/**
	 * convert from pixel unit to dp unit
	 * @param context
	 * @param px
	 * @return float data in dp units
	 */
	public static float convertPxToDp(Context context, float px){
		final float scale = context.getResources().getDisplayMetrics().density;
		// For example, at density 2.0, 100 px becomes 50 dp.
		float ret = px/scale;
		return ret;
	}
	/**
	 * convert from dp unit to pixel unit
	 * @param context
	 * @param dp
	 * @return float data in pixel units
	 */
	public static float convertDpToPx(Context context, float dp){
		final float scale = context.getResources().getDisplayMetrics().density;
		float ret = dp * scale;
		return ret;
	}
	/**
	 * convert from sp unit to pixel unit
	 * @param context
	 * @param sp
	 * @return float data in pixel units
	 */
	public static float convertSpToPx(Context context, float sp){
		// scaledDensity includes the user's font-size setting, unlike density.
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		float ret = sp * scale;
		return ret;
	}

	/**
	 * check for connection availabe
	 * @param context
	 * @return true if the wifi, mobile connection is connected
	 */
	public static boolean hasNetworkConnection( Context context ){
		ConnectivityManager cm =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network gives a null NetworkInfo, which is reported as not connected.
		boolean isConnected = activeNetwork != null &&
				activeNetwork.isConnected();
		return isConnected;
	}

    /**
     * Device's UUID, it actually is the imei of the device
     */
	private static String DEVICE_UUID = "";
    public static String getUUID(Context context){
		// The value is computed once and kept in a static field, so context is only used on the
		// first call. An empty string triggers a recompute.
		if( DEVICE_UUID == null || DEVICE_UUID.length() == 0 ){
	    	TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    	// getDeviceId requires READ_PHONE_STATE. A SecurityException from it is not caught
	    	// here and reaches the caller.
	    	DEVICE_UUID = tManager.getDeviceId();
	    	//Fall back to the serial number when there is no device id
	    	if( DEVICE_UUID == null ){
	        	try{
	        		// Any failure of the reflective lookup is swallowed, which leaves null for the
	        		// next fallback.
	        		DEVICE_UUID = Build.class.getField("SERIAL").get(null).toString();
	        	}catch( Exception e ){
	        	}
	    	}
	    	//Fall back to the Android id when neither is available
	    	if( DEVICE_UUID == null ){
	        	DEVICE_UUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
	    	}
		}
		return DEVICE_UUID;
	}

	/**
	 * Create an array list with the data input as a collection including all elements of
	 * the input data, for each elements, it can not be a null
	 * @param element an array of elements
	 * @return List<T> with T is an object
	 */
	public static <T> List<T> createList( T... element ){
		// The copy makes the list resizable, unlike the fixed-size view returned by Arrays.asList.
		return new ArrayList<T>( Arrays.asList(element) );
	}
	/**
	 * Get email address of the main account configured in the device
	 * @param context
	 * @return
	 */
    public static String getPrimaryEmail(Context context){
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        final AccountManager manager = AccountManager.get(context);
        final Account[] accounts = manager.getAccounts();
        for (Account account : accounts) {
            // Returns the first account, in getAccounts order, whose name matches the email
            // pattern. Returns null if none match.
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
    }
    public static String getFirstPrimaryAccountName(Context context){
    	String s = null;
    	AccountManager manager = AccountManager.get(context);
    	Account[] accounts = manager.getAccounts();
    	if(accounts!=null){
    		for(Account a: accounts){
    			// Takes the first account name whatever its format. Returns null when there are no
    			// accounts.
    			s = a.name;
    			break;
    		}
    	}
    	return s;
    }
    /**
     *
     * @return vietnamese locale
     */
    public static Locale getVNLocale(){
    	return new Locale("vi", "VN");
    }
    /**
     * Convert a number to the string that represents a number written in vietnamese format
     * @param locale
     * @param value
     * @param minFractionDigits
     * @param maxFractionDigits
     * @return
     */
    public static String toVNFormat(Locale locale, double value, int minFractionDigits, int maxFractionDigits){
        NumberFormat nf = NumberFormat.getInstance(locale);
        nf.setMinimumFractionDigits(minFractionDigits);
        // NumberFormat lowers the minimum if it exceeds this maximum.
        nf.setMaximumFractionDigits(maxFractionDigits);
        String ret = nf.format(value);
        return ret;
    }
    /**
     * Convert a number to the string that represents a number written in vietnamese format
     * @param value
     * @param minFractionDigits
     * @param maxFractionDigits
     * @return
     */
    public static String toVNFormat(double value, int minFractionDigits, int maxFractionDigits){
    	return toVNFormat(getVNLocale(), value, minFractionDigits, maxFractionDigits);

    }
    /**
     * Convert a number to the string that represents a number written in vietnamese format
     * @param value
     * @param minFractionDigits
     * @param maxFractionDigits
     * @return
     */
    public static String toVNFormat(float value, int minFractionDigits, int maxFractionDigits){
    	return toVNFormat((double)value, minFractionDigits, maxFractionDigits);
    }
	public static int compareUnicodeStrings( String l, String r ){
		Collator coll = Collator.getInstance(Utils.getVNLocale());
		coll.setStrength(Collator.TERTIARY);
		// Both sides are lowercased first, so case does not affect the order, while TERTIARY
		// strength still separates accented letters. A null argument throws NullPointerException.
		return coll.compare(l.toLowerCase(Utils.getVNLocale()), r.toLowerCase(Utils.getVNLocale()));
	}
	/**
	 * convert a local time stamp value to the time stamp of the time zone presented by
	 * the time zone id
	 * @param localTimestamp
	 * @param timezoneId id of the time zone from which the input local time stamp is presented
	 * @return new time stamp
	 */
	public static long convertLocalTime( long localTimestamp, String timezoneId ){
		long ret = 0;
		// An unknown zone id yields the GMT zone.
		TimeZone timeZone = TimeZone.getTimeZone(timezoneId);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(localTimestamp);
        Date tempDate = c.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
			df.setTimeZone(timeZone);
			// The instant is rendered as wall-clock text in the target zone, then parsed back as
			// device-local time. The result is shifted by the difference between the two offsets.
			// For example, on a UTC+7 device, 14:00 local is 07:00 GMT, and parsing "07:00" as
			// local gives a timestamp 7 hours earlier. The pattern keeps seconds and milliseconds.
			// Any failure returns 0.
			Date gmtDate = df1.parse(df.format(tempDate));
			ret = gmtDate.getTime();
		} catch (Exception e) {
		}
        return ret;
	}
	/**
	 * convert a local time stamp value to GMT 0 time, it returns the new version of the same
	 * time stamp which is the time stamp of the GMT time zone
	 * @param localTimestamp
	 * @return time stamp in GMT 0 time zone
	 */
	public static long convertLocalTimeToGMT0(long localTimestamp){
		long ret = convertLocalTime(localTimestamp,"GMT");
		return ret;
	}
	public static int parse( String sInt, int defaultValue ){
		int ret = defaultValue;
		try{
			// Null, empty or malformed input returns defaultValue.
			ret = Integer.parseInt(sInt);
		}
		catch( Exception e ){
		}
		return ret;
	}
	public static float parse( String s, float defaultValue ){
		float ret = defaultValue;
		try{
			ret = Float.parseFloat(s);
		}
		catch( Exception e ){
		}
		return ret;
	}
	public static double parse( String s, double defaultValue ){
		double ret = defaultValue;
		try{
			ret = Double.parseDouble(s);
		}
		catch( Exception e ){
		}
		return ret;
	}

	public static float parseFromVNFormat( String vnFormatedString, float defaultValue ){
		float ret = defaultValue;
		try{
    		// Dots are treated as thousands separators and the comma as the decimal mark, so
    		// "1.234,5" becomes "1234.5" and parses to 1234.5. A null input falls back to
    		// defaultValue.
    		String usString = vnFormatedString.replace(".", "").replace(",", ".");
    		ret = Float.parseFloat(usString);
		}
		catch( Exception e ){
		}
		return ret;
	}
	public static double parseFromVNFormat( String vnFormatedString, double defaultValue ){
		double ret = defaultValue;
		try{
    		String usString = vnFormatedString.replace(".", "").replace(",", ".");
    		ret = Double.parseDouble(usString);
		}
		catch( Exception e ){
		}
		return ret;
	}
	public static boolean hasOSVersion( int versionCode ) {
		return (Build.VERSION.SDK_INT >= versionCode);
	}
	@SuppressLint("NewApi")
	public static long getDeviceTotalRAMSize( Context context ){
		// Returns the cached size once a non-zero value has been found.
		if( MEM_SIZE > 0 ) return MEM_SIZE;
		long ret = 0;
		// API 16 and later report totalMem directly. Earlier versions read it from /proc/meminfo.
		if ( hasOSVersion(16) ) {
			ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			actManager.getMemoryInfo(memInfo);
			ret = memInfo.totalMem;
		}
		else {
			RandomAccessFile reader;
			String load;
			String[] arr = null;
			try {
				reader = new RandomAccessFile("/proc/meminfo", "r");
				load = reader.readLine();
				reader.close();
				// The first line looks like "MemTotal: 2048000 kB", so arr[1] is the kB count.
				// Multiplying by 1024 gives bytes, here 2097152000. Only IOException is caught, so
				// a non-numeric field throws to the caller.
				arr = load.split("\\s+");
				for (String num : arr) {
					Log.i("GetTotalMemSize", num + "\t");
				}
				// first line of /proc/meminfo holds MemTotal in kB
				ret = Long.valueOf(arr[1]) * 1024;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		MEM_SIZE = ret;
		return ret;
	}
}
