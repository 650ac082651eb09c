/*
 * Handles the broadcast sent when an alarm is due. It counts rows of the alarm table whose on_off
 * is 2, meaning alarms already ringing. If none is ringing, it marks the due alarm as ringing,
 * stores its id and a start command in the "alarm" preferences, and starts AlarmService, which
 * reads them when it is created. Otherwise it writes the due alarm back as off and posts a
 * notification saying the alarm was cancelled.
 */
package com.melnoria.superbudilnik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * Holds the "alarm" preferences file, which carries the alarm id and the ring command over to
     * AlarmService.
     */
    private SharedPreferences sp_nomerBud;
    private String str_nomerBud;
    public void onReceive(Context context, Intent intent) {
        //вэйкЛок
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AlarmReceiver");
        wl.acquire();
        wl.release();

        DB db = new DB(context);
        SQLiteDatabase database = db.openOldAlarm();
        // A non-empty result means an earlier alarm is still ringing and has not been switched
        // off, and that decides the branch below.
        Cursor userCursor =  database.query("alarm",null, "on_off = ?", new String[] {"2"},null, null, null);
        userCursor.moveToFirst();

        Log.e("AlarmReceiver", "Сколько будильников запущено: " + userCursor.getCount());
        // The id arrives as a long extra, and a missing key gives 0, so both updates below then
        // target the row with _id 0.
        str_nomerBud = String.valueOf( (intent.getExtras()).getLong("nomerBud", 0));

        if(userCursor.getCount()==0) {
            //записываем в бд что оно запустилось
            ContentValues cv = new ContentValues();
            cv.put("on_off", 2);
            // Marking this row 2 makes the next due alarm find it as ringing, so that alarm is
            // cancelled instead of starting a second ringing.
            database.update("alarm", cv, "_id= ?", new String[]{str_nomerBud });

            sp_nomerBud = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp_nomerBud.edit();
            // These are written before startService so that AlarmService.onCreate finds this id,
            // and apply() updates the in-memory preferences at once, before the disk write ends.
            // The value "1" makes onStartCommand start playback.
            ed.putString("nomerBud", str_nomerBud);
            ed.putString("vklOrVikl", "1");
            ed.apply();

            //создаем интент для запуска сервиса
            Intent serviceIntent = new Intent(context, AlarmService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                serviceIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            //запускаем сервис
            context.startService(serviceIntent);
            Log.e("Статус ринг в AlarmRece", str_nomerBud);
        } else {//если прошлый будильник не выключен, то отмена

            //записываем в бд что будильник отменен
            ContentValues cv = new ContentValues();
            cv.put("on_off", 0);
            database.update("alarm", cv, "_id= ?", new String[]{str_nomerBud });

            //создание уведомления будильник отменен
            Intent intent1 = new Intent(context, MainActivity.class);
            // Tapping the notification opens MainActivity, and setAutoCancel removes the
            // notification after the tap.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent1, 0);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_bud_otmenen)

                    .setContentTitle(context.getString(R.string.budOtmenen))
                    .setAutoCancel(true);
            Notification notification = builder.build();
            nm.notify(6, notification);
        }

        //закрываем курсор
        userCursor.close();
        db.close();
    }

}
