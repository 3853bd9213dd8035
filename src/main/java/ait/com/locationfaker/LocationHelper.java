package ait.com.locationfaker;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

public class LocationHelper {

	/**
	 * From API 23 the mock-location app-op decides for this app; before it, the
	 * ALLOW_MOCK_LOCATION setting.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isMockLocationEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= 23) {
			AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			return ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
					context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
		}
		return !"0".equals(Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ALLOW_MOCK_LOCATION));
	}

	/**
	 * Fills in what a test provider requires of a location: accuracy, time and elapsed-realtime
	 * nanos.
	 */
	public static Location correct(Location loc) {
		if (!loc.hasAccuracy()) {
			loc.setAccuracy(1);
		}
		loc.setTime(System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= 17) {
			loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		}
		return loc;
	}
}
