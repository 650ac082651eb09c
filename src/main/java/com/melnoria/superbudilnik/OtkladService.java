/*
 * Runs a snooze as a foreground service. On start it reads the snooze length in minutes from the
 * "alarm" preferences and schedules a wake-up broadcast to OtkladReceiver for the end time. It
 * also starts a one-second countdown that writes the remaining time into Alarm's static views.
 * When the countdown finishes, it marks the snooze as over, restarts AlarmService and reads the
 * current alarm row by "nomerBud". That row decides what the Alarm screen offers next: the snooze
 * button, automatic snooze or automatic switch-off. The service then stops itself, and onDestroy
 * closes the database and cursor opened at the finish.
 */
package com.melnoria.superbudilnik;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Counts a snooze down. Alarm.otkladBud and AutoOtkladService write "otkladCherez" (minutes)
 * before starting it; when the time is up the alarm rings again.
 */
public class OtkladService extends Service {
    /**
     * The "alarm" preferences shared with Alarm and the other services; read in onStartCommand and
     * written in onFinish.
     */
    private SharedPreferences sp_nomerBud;
    private DB db;
    private Cursor userCursor;
    /**
     * Static so Alarm.viklBud and AutoOtklService can cancel this countdown through the class.
     */
    static CounterClass timer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        sp_nomerBud = getSharedPreferences("alarm", MODE_PRIVATE);

        Intent intent_snpp = new Intent(getApplicationContext(), Alarm.class);
        // Tapping the foreground notification opens the Alarm screen.
        PendingIntent pendingIntent_Alarm = PendingIntent.getActivity(this, 0, intent_snpp, 0);

        Notification notification = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.otkladInfo))
                .setSmallIcon(R.drawable.ic_auto_otklad_otkl)
                .setContentIntent(pendingIntent_Alarm)
                .build();
        // Id 2 is left free by the others: 1 AlarmService, 3 and 4 the automatic services, 5 the
        // next-alarm notice, 6 the cancelled alarm.
        startForeground(2, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Minutes from preferences become milliseconds with a one-second tick.
        long l_otkladCherez = sp_nomerBud.getInt("otkladCherez", 0) * 60000L;
        Log.e("int_otkladCherez", l_otkladCherez + "");

        // OtkladReceiver wakes the screen when the snooze ends.
        Intent intentReceiver = new Intent(this, OtkladReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every start, so
        // AlarmManager replaces an earlier wake-up instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
        // Five stored minutes become 300000 ms, so the end time is now plus 300000. The 60000L
        // literal keeps the multiplication in long. A missing key gives 0, and CountDownTimer then
        // calls onFinish straight from start.
        long l_konecOtklada = Calendar.getInstance().getTimeInMillis() + l_otkladCherez;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Exact scheduling that is also allowed while idle from API 23 on, so Doze does not defer
        // the wake-up; exact scheduling from API 19; plain set before that.
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, l_konecOtklada, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, l_konecOtklada, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, l_konecOtklada, pendingIntent);
        }

        // CountDownTimer posts to the looper of the thread that creates it, here the service's
        // main thread, which lets onTick and onFinish change Alarm's views.
        timer = new CounterClass(l_otkladCherez, 1000);
        timer.start();
        return super.onStartCommand(intent, flags, startId);
    }

    public class CounterClass extends CountDownTimer {

        public CounterClass(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            // Splits the remaining milliseconds by subtracting the whole larger units. For 3725000
            // ms: 1 hour, 62 − 60 = 2 minutes, 3725 − 3720 = 5 seconds, shown as 01:02:05.
            String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(l),
                    TimeUnit.MILLISECONDS.toMinutes(l) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l)),
                    TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l)));
            // Alarm's static views must already be set by the Alarm screen when a tick arrives.
            Alarm.tv_otkladTime.setText(hms);
            Alarm.tv_otkladInfo.setText(R.string.otkladInfo);
        }

        @Override
        public void onFinish() {
            Log.e("OtkladService", "Finish");
            SharedPreferences.Editor ed = sp_nomerBud.edit();
            // Marks the snooze as over, with "otklad" back to 0 and "vklOrVikl" to "1". This is
            // applied before AlarmService is started below.
            ed.putInt("otklad", 0);
            ed.putString("vklOrVikl", "1");
            ed.apply();

            // Its onCreate brings the Alarm screen forward again.
            Intent serviceIntent = new Intent(OtkladService.this, AlarmService.class);
            startService(serviceIntent);

            db = new DB(OtkladService.this);
            SQLiteDatabase database = db.openOldAlarm();
            // Reads the alarm whose id was saved as "nomerBud", or "0" when none was saved. The
            // column reads below need moveToFirst to land on a row.
            userCursor = database.query("alarm", null, "_id = ?", new String[]{sp_nomerBud.getString("nomerBud", "0")}, null, null, null);
            userCursor.moveToFirst();

            // The ringing view for the snoozes left, as Alarm.onCreate sets it.
            if (Alarm.int_colOtklad > 0) {
                // With otkladPo 1, the info line asks for the automatic snooze and
                // AutoOtkladService takes over; any other value hides the countdown and shows the
                // snooze button again.
                if (userCursor.getInt(userCursor.getColumnIndex("otkladPo")) == 1) {
                    Alarm.tv_otkladInfo.setText(R.string.vi_nasrt_autoOtklad);
                    Intent serviceAutoOtkladIntent = new Intent(OtkladService.this, AutoOtkladService.class);
                    startService(serviceAutoOtkladIntent);
                } else {
                    Alarm.tv_otkladInfo.setVisibility(View.INVISIBLE);
                    Alarm.tv_otkladTime.setVisibility(View.INVISIBLE);
                    Alarm.btn_otkladBud.setVisibility(View.VISIBLE);
                }
            } else {
                // No snoozes are left, so the info line says so and the countdown text hides.
                Alarm.tv_otkladInfo.setText(R.string.prevMaxOtklad);
                Alarm.tv_otkladTime.setVisibility(View.INVISIBLE);
                // With otklPo 0, the switch-off button hides and the time line shows again. The
                // row's "autoOtkl" is copied to "autoOtklCherez", "autoOtkl" is reset to 0, and
                // then AutoOtklService starts.
                if (userCursor.getInt(userCursor.getColumnIndex("otklPo")) == 0) {
                    Alarm.btn_otklBud.setVisibility(View.INVISIBLE);
                    Alarm.tv_otkladTime.setVisibility(View.VISIBLE);
                    ed.putInt("autoOtklCherez", userCursor.getInt(userCursor.getColumnIndex("autoOtkl")));
                    ed.putInt("autoOtkl", 0);
                    ed.apply();
                    Intent serviceAutoOtklIntent = new Intent(OtkladService.this, AutoOtklService.class);
                    startService(serviceAutoOtklIntent);
                }
            }

            // Stopping leads to onDestroy, which closes the database and cursor opened above.
            OtkladService.this.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Both stay null when the service stops before the countdown reaches onFinish.
        if (db != null) {
            db.close();
        }
        if (userCursor != null) {
            userCursor.close();
        }
    }
}
