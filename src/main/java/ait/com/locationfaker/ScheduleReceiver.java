/*
 * On any broadcast it receives, it clears the "prefs" SharedPreferences file, sets
 * FakeLocationService's static mCancelled flag, stops that service and sends a FAKE_LOC_CLEARED
 * broadcast. The incoming intent's action and extras are not read.
 */
package ait.com.locationfaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ScheduleReceiver extends BroadcastReceiver {

    public ScheduleReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so the cleared preferences are stored before the service is
        // stopped and the broadcast goes out.
        prefs.edit().clear().commit();
        Intent fakeService = new Intent(context, FakeLocationService.class);
        FakeLocationService.mCancelled = true;
        context.stopService(fakeService);
        Intent fakeLocationCleared = new Intent("ait.com.locationfaker.actions.FAKE_LOC_CLEARED");
        context.sendBroadcast(fakeLocationCleared);
    }
}
