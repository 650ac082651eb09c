/*
 * Counts down a delay stored in the "alarm" preferences and, when it runs out, snoozes the ringing
 * alarm for the user. Each tick writes the remaining time as HH:MM:SS into the static views of
 * Alarm. onFinish reads the current alarm row for its snooze interval and lowers the snooze count
 * held in Alarm.int_colOtklad. It then stores the count, flags and interval in preferences, starts
 * AlarmService and OtkladService, switches the Alarm views to the snooze display and stops itself.
 */
package com.melnoria.superbudilnik;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import java.util.concurrent.TimeUnit;

public class AutoOtkladService extends Service {
    private SharedPreferences sp_nomerBud;
    private int int_autoOtkladCherez;
    private DB db;
    private Cursor userCursor;
    /**
     * Static so AutoOtklService can cancel this countdown when it switches the alarm off.
     */
    static CounterClass timer;
    static String hms;

    public AutoOtkladService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        sp_nomerBud = getSharedPreferences("alarm", MODE_PRIVATE);

        Intent intent_snpp = new Intent(getApplicationContext(), Alarm.class);
        PendingIntent pendingIntent_Alarm = PendingIntent.getActivity(this, 0, intent_snpp, 0);

        Notification notification = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.autoSnooze))
                .setSmallIcon(R.drawable.ic_auto_otklad_otkl)
                .setContentIntent(pendingIntent_Alarm)
                .build();
        // Foreground id 3, distinct from ids 4 and 5 used by AutoOtklService.
        startForeground(3,notification);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int_autoOtkladCherez = sp_nomerBud.getInt("autoOtkladCherez",0);
        Log.e("int_autoOtkladCherez", int_autoOtkladCherez+"");
        // The delay is in seconds; 0 or a missing value ends the countdown at once.
        timer = new CounterClass(sp_nomerBud.getInt("autoOtkladCherez",0)*1000,1000);
        timer.start();
        return super.onStartCommand(intent, flags, startId);
    }



    public class CounterClass extends CountDownTimer {

        public CounterClass(long millisInFuture, long countDownInterval) {
            super(millisInFuture,countDownInterval);
        }
        @Override
        public void onTick(long l) {
            Log.e("AutoOtkladService","Заработало!");
            // Same split as in AutoOtklService: 65000 ms gives 00:01:05.
            hms = String.format("%02d:%02d:%02d" ,TimeUnit.MILLISECONDS.toHours(l),
                    TimeUnit.MILLISECONDS.toMinutes(l)-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l)),
                    TimeUnit.MILLISECONDS.toSeconds(l)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l)));
            Alarm.tv_otkladTime.setText(hms);
            Alarm.tv_otkladInfo.setText(R.string.vi_nasrt_autoOtklad);
            Log.e("AutoOtkladService",hms);
        }

        @Override
        public void onFinish() {
            Log.e("AutoOtkladService","Finish");

            //Получение данных текущего будильника
            db = new DB(AutoOtkladService.this);
            SQLiteDatabase database = db.openOldAlarm();
            String table = "alarm";
            String selection = "_id = ?";
            String[] selectionArgs = {sp_nomerBud.getString("nomerBud", "0")};
            userCursor = database.query(table, null, selection, selectionArgs, null, null, null);
            userCursor.moveToFirst();

            //уменьшение колва откладываний
            Log.e("Кол откладываний до", "" + Alarm.int_colOtklad);
            // Decremented in Alarm's static field and then stored under "colOtklad": an alarm with
            // 3 snoozes left goes to 2.
            Alarm.int_colOtklad = Alarm.int_colOtklad - 1;
            SharedPreferences.Editor ed = sp_nomerBud.edit();
            ed.putString("vklOrVikl", "0");
            ed.putInt("colOtklad", Alarm.int_colOtklad);
            ed.putInt("otklad", 1);
            // The row's interMegOtklad value is copied into "otkladCherez" before OtkladService is
            // started below.
            ed.putInt("otkladCherez", userCursor.getInt(userCursor.getColumnIndex("interMegOtklad")));
            ed.apply();

            Intent serviceIntent = new Intent(AutoOtkladService.this, AlarmService.class);
            startService(serviceIntent);

            Log.e("Кол откладываний после", Alarm.int_colOtklad + "");

            // Shows the countdown views and hides the snooze button, since the snooze has already
            // been taken.
            Alarm.tv_otkladInfo.setVisibility(View.VISIBLE);
            Alarm.btn_otkladBud.setVisibility(View.INVISIBLE);
            Alarm.tv_otkladTime.setVisibility(View.VISIBLE);

            Intent serviceOtkladIntent = new Intent(AutoOtkladService.this, OtkladService.class);
            // Started after apply(), so the new preference values are already visible in memory.
            startService(serviceOtkladIntent);

            AutoOtkladService.this.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Log.e("ServiseAutoOtklad", "onDesroy");
        if (db != null) {
            db.close();
        }
        if (userCursor  != null) {
            userCursor.close();
        }
    }
}
