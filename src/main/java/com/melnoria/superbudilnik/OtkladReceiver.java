/*
 * Wakes the screen briefly when its broadcast arrives, by taking a full wake lock that turns the
 * screen on and releasing it at once.
 */
package com.melnoria.superbudilnik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class OtkladReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("int_otkladCherez", "OtkladReceiver");
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring turn the screen on; releasing right after means
        // nothing keeps it on afterwards.
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "OtkladReceiver");
        // кратковременно будим экран
        wl.acquire();
        wl.release();
    }
}
