/*
 * Counts down a delay stored in the "alarm" preferences and, when it runs out, turns the ringing
 * alarm off for the user. onStartCommand starts a CounterClass timer. Each tick formats the
 * remaining time into hms and writes it into the static views of Alarm. onFinish writes flag
 * values to the preferences, starts AlarmService, and cancels and stops the snooze services. It
 * then reads the alarm row whose id is under "nomerBud": a repeating alarm is rescheduled through
 * AlarmManager for its next selected weekday and saved with on_off 1, while a one-off alarm is
 * saved with on_off 0. Finally it refreshes or cancels the next-alarm notification from the
 * enabled rows and stops the service.
 */
package com.melnoria.superbudilnik;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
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
import android.text.format.DateFormat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class AutoOtklService extends Service {
    private SharedPreferences sp_nomerBud;
    private int int_autoOtklCherez;
    private DB db;
    private Cursor userCursor;
    private PendingIntent pendingIntent;
    /**
     * Static so other services can reach and cancel the running countdown, as this class does with
     * OtkladService.timer and AutoOtkladService.timer; each onStartCommand replaces it with a new
     * instance.
     */
    static CounterClass timer;
    /**
     * Last remaining time as HH:MM:SS, overwritten on every tick.
     */
    static String hms;
    private SQLiteDatabase database;

    public AutoOtklService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        // The helper is opened only in onFinish and closed in onDestroy.
        db = new DB(this);
        sp_nomerBud = getSharedPreferences("alarm", MODE_PRIVATE);

        Intent intent_snpp = new Intent(this, Alarm.class);
        PendingIntent pendingIntent_Alarm = PendingIntent.getActivity(this, 0, intent_snpp, 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.bud_autoOtkl))
                .setSmallIcon(R.drawable.ic_auto_otklad_otkl)
                .setContentIntent(pendingIntent_Alarm)
                .build();
        // Keeps the service in the foreground during the countdown; id 4 differs from id 5 used
        // below for the next-alarm notification and from id 3 used by AutoOtkladService.
        startForeground(4,notification);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int_autoOtklCherez = sp_nomerBud.getInt("autoOtklCherez",0);
        Log.e("int_autoOtklCherez", int_autoOtklCherez+"");
        // The stored value is in seconds, so 90 gives a 90000 ms countdown ticking once per
        // second; a missing or zero value makes the countdown end at once, so onFinish runs
        // immediately.
        timer = new CounterClass(sp_nomerBud.getInt("autoOtklCherez",0)*1000,1000);
        timer.start();
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Inner, non-static class, so onFinish can use the service's context, preferences and DB
     * helper.
     */
    public class CounterClass extends CountDownTimer {

        public CounterClass(long millisInFuture, long countDownInterval) {
            super(millisInFuture,countDownInterval);
        }
        @Override
        public void onTick(long l) {
            Log.e("AutoOtkldService","Заработало!");
            // Splits the remaining milliseconds into whole hours, leftover minutes and leftover
            // seconds: 3725000 ms gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, shown as
            // 01:02:05.
            hms = String.format("%02d:%02d:%02d" ,TimeUnit.MILLISECONDS.toHours(l),
                    TimeUnit.MILLISECONDS.toMinutes(l)-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l)),
                    TimeUnit.MILLISECONDS.toSeconds(l)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l)));
            // Writes straight into Alarm's static views, so those fields must already be set while
            // the countdown runs.
            Alarm.tv_otkladTime.setText(hms);
            Alarm.tv_otkladInfo.setText(R.string.prevMaxOtkladiAutoOtkl);
            Log.e("AutoOtklService",hms);
        }

        @Override
        public void onFinish() {
            Log.e("AutoOtklService","Finish");
            SharedPreferences.Editor ed = sp_nomerBud.edit();

            // These flags are shared through the "alarm" preferences; apply() writes to disk
            // later, but the in-memory values are already visible to AlarmService, which is
            // started just below.
            ed.putString("vklOrVikl", "0");
            ed.putInt("perZap", 1);
            ed.putInt("otklad",0);
            ed.putInt("autoOtklad", 1);
            ed.putInt("autoOtkl", 1);
            ed.putInt("perZapColTextOtkl", 1);
            ed.putInt("perZapColTextOtklad", 1);
            ed.putInt("perZapColPrimOtkl", 1);
            ed.putInt("perZapColPrimOtklad", 1);
            ed.apply();
            Intent serviceIntent = new Intent(AutoOtklService.this, AlarmService.class);
            startService(serviceIntent);

            // The snooze countdowns are cancelled before their services are stopped, so neither
            // reaches its own onFinish after the alarm has been switched off.
            if(OtkladService.timer != null){
                OtkladService.timer.cancel();}
            if (AutoOtkladService.timer != null){
                AutoOtkladService.timer.cancel();
            }

            Intent serviceOtkladIntent = new Intent(AutoOtklService.this, OtkladService.class);
            stopService(serviceOtkladIntent);
            Intent serviceAutoOtkladIntent = new Intent(AutoOtklService.this, AutoOtkladService.class);
            stopService(serviceAutoOtkladIntent);

            // Kept in the field; the later database and userCursor locals shadow the fields, so
            // onDestroy closes the cursor from this first query.
            database = db.openOldAlarm();
            String table = "alarm";
            String selection = "_id = ?";
            // The alarm id is stored as a string under "nomerBud", with "0" used when none is
            // stored.
            String[] selectionArgs = {sp_nomerBud.getString("nomerBud", "0")};
            userCursor = database.query(table, null, selection, selectionArgs, null, null, null);
            // Expects the row with that id to exist; the day and time columns below are read from
            // it.
            userCursor.moveToFirst();

            int int_pon = userCursor.getInt(userCursor.getColumnIndex("pon"));
            int int_vto = userCursor.getInt(userCursor.getColumnIndex("vto"));
            int int_sre = userCursor.getInt(userCursor.getColumnIndex("sre"));
            int int_che = userCursor.getInt(userCursor.getColumnIndex("che"));
            int int_pyt = userCursor.getInt(userCursor.getColumnIndex("pyt"));
            int int_sub = userCursor.getInt(userCursor.getColumnIndex("sub"));
            int int_vos = userCursor.getInt(userCursor.getColumnIndex("vos"));

            //Если есть повторение
            if (int_pon == 1 || int_vto == 1 || int_sre == 1 || int_che == 1 || int_pyt == 1 || int_sub == 1 || int_vos == 1) {
                // calendar becomes the next ring time, while calendar_currentTime stays at now for
                // comparisons and day offsets.
                Calendar calendar = Calendar.getInstance();
                Calendar calendar_currentTime = Calendar.getInstance();

                //Получение часов и минут которые выставлены в бд
                SimpleDateFormat sdf_Hour = new SimpleDateFormat("HH");
                SimpleDateFormat sdf_Min = new SimpleDateFormat("mm");
                // Only the hour and minute of the stored time are kept, read in the default time
                // zone; the date becomes today and is then shifted by the day search below.
                String dateStringHour = sdf_Hour.format(userCursor.getLong(userCursor.getColumnIndex("time_long")));
                String dateStringMinute = sdf_Min.format(userCursor.getLong(userCursor.getColumnIndex("time_long")));

                //Установка времени будильника
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateStringHour));
                calendar.set(Calendar.MINUTE, Integer.parseInt(dateStringMinute));
                calendar.set(Calendar.SECOND, 0);

                //1 воскресенье 2 понедельник ...
                int int_current_day_of_week = calendar_currentTime.get(Calendar.DAY_OF_WEEK);
                Log.e("Alarm", "Текущий день: " + int_current_day_of_week);

                //массив с днями недели воскресенье -[1] и другие
                int[] days_of_week = new int[15];
                // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Indices 1-7 and 8-14
                // hold the same week twice, so today + k for k up to 6 (at most 13) wraps into
                // next week without a modulo. Example: on Friday (6) with only Monday set, indices
                // 7 and 8 are 0 and index 9 is Monday, giving +3 days.
                days_of_week[0] = 0;
                days_of_week[1] = int_vos;
                days_of_week[2] = int_pon;
                days_of_week[3] = int_vto;
                days_of_week[4] = int_sre;
                days_of_week[5] = int_che;
                days_of_week[6] = int_pyt;
                days_of_week[7] = int_sub;
                days_of_week[8] = int_vos;
                days_of_week[9] = int_pon;
                days_of_week[10] = int_vto;
                days_of_week[11] = int_sre;
                days_of_week[12] = int_che;
                days_of_week[13] = int_pyt;
                days_of_week[14] = int_sub;

                //установка даты для будильника
                if (days_of_week[int_current_day_of_week] == 1) {
                    // Today is a selected day: if today's time is still ahead, calendar stays on
                    // today; otherwise the nearest later selected day is used, or the same weekday
                    // next week (+7) when today is the only one.
                    if (calendar.before(calendar_currentTime)) {
                        if (days_of_week[(int_current_day_of_week + 1)] == 0 && days_of_week[(int_current_day_of_week + 2)] == 0 && days_of_week[(int_current_day_of_week + 3)] == 0 && days_of_week[(int_current_day_of_week + 4)] == 0 && days_of_week[(int_current_day_of_week + 5)] == 0 && days_of_week[(int_current_day_of_week + 6)] == 0) {
                            // Calendar is lenient by default, so a day of month past the month's
                            // end rolls into the next month, e.g. 30 + 3 in a 31-day month becomes
                            // the 2nd.
                            calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 7);
                        } else if (days_of_week[(int_current_day_of_week + 1)] == 1) {
                            calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 1);
                        } else if (days_of_week[(int_current_day_of_week + 2)] == 1) {
                            calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 2);
                        } else if (days_of_week[(int_current_day_of_week + 3)] == 1) {
                            calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 3);
                        } else if (days_of_week[(int_current_day_of_week + 4)] == 1) {
                            calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 4);
                        } else if (days_of_week[(int_current_day_of_week + 5)] == 1) {
                            calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 5);
                        } else if (days_of_week[(int_current_day_of_week + 6)] == 1) {
                            calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 6);
                        }
                    }
                } else if (days_of_week[(int_current_day_of_week + 1)] == 1) {
                    // Today is not selected, so the first selected day among the next six is
                    // taken; one always exists, because at least one weekday is set and today is
                    // excluded.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 1);
                } else if (days_of_week[(int_current_day_of_week + 2)] == 1) {
                    calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 2);
                } else if (days_of_week[(int_current_day_of_week + 3)] == 1) {
                    calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 3);
                } else if (days_of_week[(int_current_day_of_week + 4)] == 1) {
                    calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 4);
                } else if (days_of_week[(int_current_day_of_week + 5)] == 1) {
                    calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 5);
                } else if (days_of_week[(int_current_day_of_week + 6)] == 1) {
                    calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 6);
                }

                Intent intent = new Intent(AutoOtklService.this, AlarmReceiver.class);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // nomerBud is parsed as a long for the extra and as an int for the request code,
                // so it must be numeric.
                intent.putExtra("nomerBud", Long.parseLong(sp_nomerBud.getString("nomerBud", "0")));

                // Using the alarm id as the request code with FLAG_UPDATE_CURRENT replaces any
                // pending broadcast already set for the same alarm instead of adding a second one.
                pendingIntent = PendingIntent.getBroadcast(AutoOtklService.this, Integer.parseInt(sp_nomerBud.getString("nomerBud", "0")), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Picks the most exact scheduling call the running API level offers: exact even in
                // idle mode from API 23, exact from API 19, and plain set below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Здесь метод будет точно срабатывать, даже если телефон простаивает, в режиме покоя.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Данный метод является точным, гарантированным способом установки единовременного срабатывания.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                } else {
                    //для версий ниже
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }

                Log.e("Alarm", calendar.get(Calendar.HOUR_OF_DAY) + " " + calendar.get(Calendar.MINUTE) + " " + calendar.get(Calendar.DAY_OF_WEEK) + " День недели в месяце: " + calendar.get(Calendar.DAY_OF_MONTH));

                //записываем информацию о вкл/выкл будильника куда следует

                ContentValues cv = new ContentValues();
                // time_long now holds the next ring moment, which the notification step below
                // reads for this row.
                cv.put("time_long", calendar.getTimeInMillis());
                cv.put("on_off", 1);
                database.update("alarm", cv, "_id= ?",
                        new String[]{sp_nomerBud.getString("nomerBud", "0")});

            //если нет повторения
            } else {
                // A one-off alarm is only disabled, and nothing is scheduled with AlarmManager.
                ContentValues cv = new ContentValues();
                cv.put("on_off", 0);
                database.update("alarm", cv, "_id= ?",
                        new String[]{sp_nomerBud.getString("nomerBud", "0")});
            }

            // Second handle through openForSave for the query over all enabled alarms, which
            // includes the row just updated.
            SQLiteDatabase database = db.openForSave();
            //Получение курсора с включенными будильниками
            Cursor userCursor = database.query("alarm", null, "on_off = ?", new String[]{"1"}, null, null, null);

            Log.e("userCursor", "getCount: " + userCursor.getCount());

            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // With no enabled alarms, the next-alarm notification (id 5) is removed instead of
            // updated.
            if (userCursor.getCount() == 0) {
                nm.cancel(5);
                userCursor.close();
            } else {

                userCursor.moveToFirst();

                int[] next_alarm = new int[userCursor.getCount()];

                Calendar calendar = Calendar.getInstance();
                Calendar calendar_currentTime = Calendar.getInstance();

                for (int i = 0; i < userCursor.getCount(); i++) {
                    calendar.setTimeInMillis(userCursor.getLong(userCursor.getColumnIndex("time_long")));
                    long l_ostalos = calendar.getTimeInMillis() - calendar_currentTime.getTimeInMillis();
                    // Seconds from now until each enabled alarm, truncated toward zero by the
                    // division.
                    next_alarm[i] = (int) (l_ostalos / 1000);
                    Log.e("ostalos_sec", "int: " + (int)(l_ostalos / 1000) + " long " + l_ostalos / 1000);
                    userCursor.moveToNext();
                }

                // Linear scan for the smallest remaining time that keeps the first index on ties:
                // for [3600, 120, 86400] it ends on index 1.
                int int_nextAlarm = 0;
                for (int i = 0; i < next_alarm.length; i++) {
                    if (next_alarm[int_nextAlarm] > next_alarm[i]) {
                        int_nextAlarm = i;
                    }
                }
                Log.e("int_nextAlarm", " " + int_nextAlarm);

                // Moves back to the chosen row so its time_long can be formatted.
                userCursor.moveToPosition(int_nextAlarm);

                String dateString;

                // Follows the device's 12/24-hour setting; EEEE adds the full weekday name in the
                // default locale.
                if (!DateFormat.is24HourFormat(getApplicationContext())) {
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEE, h:mm a");
                    dateString = sdf.format(userCursor.getLong(userCursor.getColumnIndex("time_long")));
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEE, HH:mm");
                    dateString = sdf.format(userCursor.getLong(userCursor.getColumnIndex("time_long")));
                }

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same MainActivity
                // intent before this one is created.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                builder.setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_next_alarm)
                        .setContentTitle(getString(R.string.next_alarm))
                        .setContentText(dateString);
                Notification notification = builder.build();
                // The ongoing flag keeps the user from swiping the notification away; posting
                // under id 5 again replaces the previous one.
                notification.flags|=Notification.FLAG_ONGOING_EVENT;
                nm.notify(5, notification);

                userCursor.close();
            }

            // Ends the service, which triggers onDestroy to close the DB helper and the first
            // cursor.
            AutoOtklService.this.stopSelf();
        }
    }
    @Override
    public void onDestroy() {
        Log.e("ServiseAutoOtkl", "onDesroy");
        // db is set in onCreate, but userCursor is set only in onFinish, hence the null checks.
        if (db != null) {
            db.close();
        }
        if (userCursor  != null) {
            userCursor.close();
        }
    }
}
