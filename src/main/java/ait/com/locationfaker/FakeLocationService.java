package ait.com.locationfaker;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

public class FakeLocationService extends Service {

    /**
     * Shared by every worker; it is set true to end their loops and reset to false for each new
     * worker.
     */
    public static volatile boolean mCancelled = false;
    LocationManager mLocMan;
    /**
     * Volatile so that a worker sees at once when onStart replaces it, and its loop then exits.
     */
    volatile Thread mThread;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocMan = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Replaces the GPS provider with a test provider that has all seven capability flags
        // false, low power use and fine accuracy, then enables it so it can be given points.
        mLocMan.addTestProvider(
                LocationManager.GPS_PROVIDER,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                Criteria.POWER_LOW,
                Criteria.ACCURACY_FINE
        );
        mLocMan.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mLocMan.addTestProvider(
                LocationManager.NETWORK_PROVIDER,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                Criteria.POWER_LOW,
                Criteria.ACCURACY_FINE
        );
        mLocMan.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // Notification id 1 keeps the service in the foreground for as long as it runs.
        startForeground(1, generateNotification());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the worker loop, and the interrupt cuts short its current 100 ms sleep. The worker
        // is waited for, so it never sets a location on a provider removed below.
        mCancelled = true;
        if (mThread != null && mThread.isAlive()) {
            mThread.interrupt();
            try {
                // If join is interrupted, the exception is ignored and the providers are still
                // torn down.
                mThread.join();
            } catch (InterruptedException e) {
            }
            mThread = null;
        }

        if (mLocMan != null) {
            // Any failure while clearing or removing the providers is printed and ignored, so
            // stopForeground still runs.
            try {
                mLocMan.clearTestProviderLocation(LocationManager.GPS_PROVIDER);
                mLocMan.clearTestProviderLocation(LocationManager.NETWORK_PROVIDER);
                mLocMan.clearTestProviderEnabled(LocationManager.GPS_PROVIDER);
                mLocMan.clearTestProviderEnabled(LocationManager.NETWORK_PROVIDER);
                mLocMan.removeTestProvider(LocationManager.GPS_PROVIDER);
                mLocMan.removeTestProvider(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        stopForeground(true);
    }

    @SuppressLint("NewApi")
    private Notification generateNotification() {
        PendingIntent pendingIntent;

        // Tapping the notification opens MainActivityEdit on a cleared task.
        Intent appIntent = new Intent(this, MainActivityEdit.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0 and the same
        // intent before creating this one.
        pendingIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification;
        // Before API 11 the notification is filled in field by field; later versions use
        // Notification.Builder.
        if (Build.VERSION.SDK_INT < 11) {
            notification = new Notification();
            notification.when = System.currentTimeMillis();
            notification.contentIntent = pendingIntent;
            notification.icon = R.drawable.ic_launcher;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            notification.setLatestEventInfo(this,
                    getString(R.string.app_name),
                    getString(R.string.msg_fake_location_service_is_running),
                    pendingIntent);
        } else {
            Notification.Builder mBuilder =
                    new Notification.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.msg_fake_location_service_is_running))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true);
            notification = mBuilder.getNotification();
        }

        if (notification != null)
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return notification;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Final so the anonymous worker below can read it.
        final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // The old worker is interrupted but not joined, so it may finish its current pass while
        // the new one starts.
        if (mThread != null && mThread.isAlive()) {
            mCancelled = true;
            mThread.interrupt();
            mThread = null;
        }

        // Cleared so that the new worker's loop runs. A replaced worker still ends, since it is no
        // longer mThread.
        mCancelled = false;
        mThread = new Thread() {

            @Override
            public void run() {


                while (!mCancelled && mThread == this) {

                    // stopSelf leads to onDestroy, whose join returns once this loop has broken
                    // out.
                    if (!LocationHelper.isMockLocationEnabled(FakeLocationService.this)) {
                        FakeLocationService.this.stopSelf();
                        break;
                    }

                    // No real latitude equals -20000, so this default only matches when no "lat"
                    // value has been stored.
                    if (prefs.getFloat("lat", -20000) == -20000) {
                        FakeLocationService.this.stopSelf();
                        break;
                    }

                    // The location is built under the network provider's name but is set on both
                    // providers; if no "lng" is stored, longitude is 0.
                    Location loc = new Location(LocationManager.NETWORK_PROVIDER);
                    loc.setLatitude(prefs.getFloat("lat", 0));
                    loc.setLongitude(prefs.getFloat("lng", 0));
                    if (loc != null) {

                        loc = LocationHelper.correct(loc);

                        // mLocMan is normally set in onCreate; both test providers are set up
                        // again here only if it is null.
                        if (mLocMan == null) {
                            mLocMan = (LocationManager) getSystemService(LOCATION_SERVICE);
                            mLocMan.addTestProvider(
                                    LocationManager.GPS_PROVIDER,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    Criteria.POWER_LOW,
                                    Criteria.ACCURACY_FINE
                            );
                            mLocMan.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
                            //Add network provider
                            mLocMan.addTestProvider(
                                    LocationManager.NETWORK_PROVIDER,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    false,
                                    Criteria.POWER_LOW,
                                    Criteria.ACCURACY_FINE
                            );
                            mLocMan.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
                        }
                        mLocMan.setTestProviderLocation(LocationManager.GPS_PROVIDER, loc);
                        mLocMan.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, loc);
                    }

                    try {
                        // Sets the 100 ms pace; an interrupt ends the sleep early, and the loop
                        // condition is then checked again.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        mThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Sends every start command to onStart, so each one replaces the worker; START_STICKY asks
        // the system to restart the service after it is killed.
        onStart(intent, startId);
        return START_STICKY;
    }


}
