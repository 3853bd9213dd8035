/*
 * Writes debug messages under one tag, only when Constant.DEBUGABLE is set.
 */
package ait.com.locationfaker;

import android.util.Log;

public class MyLog {
	public static void showLog(String content) {
		if(Constant.DEBUGABLE){
			Log.d("LocationFaker",content);
		}
	}
}
