/*
 * Process-wide values: configuration strings, package names of other Android apps, menu position
 * indices and a request code. The static final String and int constants are inlined at compile
 * time into each class that reads them, so changing one means rebuilding those classes. DEBUGABLE
 * and NUM_SHOW are plain static fields that any code can change at runtime.
 */
package ait.com.locationfaker;

public class Constant {

	public static boolean DEBUGABLE = false;
	public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
	public static final String CHARTBOOST_APPID = "YOUR_CHARTBOOST_APP_ID";
	public static final String CHARTBOOST_APPSIGN = "YOUR_CHARTBOOST_APP_SIGNATURE" ;
	public static final String LOG_USE = "LOG_USE";
	public static final String LOG_USE_FB = "LOG_USE_FB";
	public static final String LOG_USE_FQ = "LOG_USE_FQ";
	public static final String ADMOB_ID = "YOUR_ADMOB_ID";
	public static final String TWITTER_PKG = "com.twitter.android";
	public static final String FACEBOOK_PKG = "com.facebook.katana";
	public static final String GOOGLEPLUS_PKG = "com.google.android.apps.plus";
	public static final String LINE_PKG = "jp.naver.line.android";
	public static final String VIBER_PKG = "com.viber.voip";
	public static final String WHATSAPP_PKG = "com.whatsapp";
	public static final String ZALO_PKG = "com.zing.zalo";
	public static final String FOURSQUARE_PKG = "com.joelapenna.foursquared";
	/**
	 * The menu indices run from 0 to 7 with no gaps or repeats; NUM_SHOW sits among them but is
	 * not one of them.
	 */
	public static final int _MENU_FOUSQUARE = 0;
	public static int NUM_SHOW = 6 ;
	public static final int _MENU_TWITTER = 1;
	public static final int _MENU_FACEBOOK = 2;
	public static final int _MENU_GOOGLEPLUS = 3;
	public static final int _MENU_LINE = 4;
	public static final int _MENU_VIBER = 5;
	public static final int _MENU_WHATSAPP = 6;
	public static final int _MENU_ZALO = 7;
	public static final int REQ_CODE = 10003;
}
