/*
 * Runs when a broadcast arrives. It first resets a fixed set of values in the "alarm" preferences,
 * then schedules with AlarmManager each alarm row whose on_off is 1 or more. Rows whose stored
 * time has already passed are switched off in the database instead of being scheduled. For each
 * scheduled row it records the seconds remaining. If at least one row was scheduled, it then picks
 * the row with the smallest entry and posts an ongoing notification showing that alarm's weekday
 * and time.
 */
package com.melnoria.superbudilnik;

import android.app.AlarmManager;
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
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {


    /**
     * Stays 0 unless the loop schedules at least one alarm. It is then set to 1, which is the only
     * condition for building the notification.
     */
    private int int_budilnik;


    @Override
    public void onReceive(Context context, Intent intent) {
        /////////////////////////////
        //Устанавливаем в SP некоторые параметры budilnik для отображения в различных activity.
        /////////////////////////////
        //Получаем доступ к SP для работы с настройками экрана будильник
        SharedPreferences sp_nomerBud = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        // All eleven values go into one editor and are committed together by apply, which writes
        // to disk in the background.
        SharedPreferences.Editor ed = sp_nomerBud.edit();
        ed.putString("vklOrVikl", "0");
        ed.putInt("perZap", 1);
        ed.putInt("otklad", 0);
        ed.putInt("autoOtklad", 1);
        ed.putInt("autoOtkl", 1);
        ed.putInt("perZapColTextOtkl", 1);
        ed.putInt("perZapColTextOtklad", 1);
        ed.putInt("perZapColPrimOtkl", 1);
        ed.putInt("perZapColPrimOtklad", 1);
        ed.putInt("perZapColFrazaOtklad", 1);
        ed.putInt("perZapColFrazaOtkl", 1);
        ed.apply();
        //////////////////////////////
        SQLiteDatabase db;

        DB DbForOldAlarm = new DB(context);
        // openForSave opens the "alarm" database writable, which is needed because expired rows
        // are updated in the loop below.
        db = DbForOldAlarm.openForSave();

        // Выбираем все включенные будильники
        Cursor userCursor = db.query(DB.DB_TABLE,
                null, DB.COLUMN_ON_OFF + " >= ?", new String[]{"1"}, null, null, null);


        Log.e("userCursor", "getCount: " + userCursor.getCount());
        if (userCursor.getCount() != 0) {


//////////////////////
            NotificationManager nm = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

////////////
            Intent intent1 = new Intent(context,
                    AlarmReceiver.class);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            //Ставим курсор на первую запись
            userCursor.moveToFirst();

////////////

            ///////РАБОТА С БУДИЛЬНИКОМ
            ///////*****************************************************

//Высчитываем время для запуска после перезагрузки

            // Секунды до срабатывания каждого будильника
            int next_alarm[] = new int[userCursor.getCount()];


            Calendar calendar = Calendar.getInstance();
            int i;
            // calendar is reused for each row through setTimeInMillis, while calendar_currentTime
            // is taken once. Every row is therefore compared against the same moment.
            Calendar calendar_currentTime = Calendar.getInstance();


            for (i = 0; i < userCursor.getCount(); i++) {


                calendar.setTimeInMillis(userCursor.getLong(userCursor.getColumnIndex(DB.COLUMN_TIME_LONG)));


                // Milliseconds until the row's time_long; zero or negative means the time is now
                // or already past. Example: an alarm 90 seconds ahead gives 90000 here and 90 in
                // next_alarm.
                long l_ostalos = calendar.getTimeInMillis() - calendar_currentTime.getTimeInMillis();
                if (l_ostalos <= 0) {
                    // Время будильника прошло - выключаем его
                    Log.e("BOOT", "COLUMN_ON_OFF, 0: " + userCursor.getLong(userCursor.getColumnIndex(DB.COLUMN_ID)));

                    // Writing on_off = 0 means the row no longer matches the on_off >= 1 query the
                    // next time this receiver runs.
                    ContentValues cv = new ContentValues();
                    cv.put(DB.COLUMN_ON_OFF, 0);
                    db.update(DB.DB_TABLE
                            , cv, "_id= ?", new String[]{userCursor.getString(userCursor.getColumnIndex(DB.COLUMN_ID))});

                    // 691,200,000 is stored for an expired row, so it loses the nearest-alarm
                    // search to any scheduled row with fewer remaining seconds.
                    next_alarm[i] = 8 * 24 * 60 * 60 * 1000;
                } else {
                    // Whole seconds, truncated; for example 90500 ms becomes 90.
                    next_alarm[i] = (int) (l_ostalos / 1000);
                    // The same intent1 is reused for every row. Repeating addFlags has no further
                    // effect, and putExtra overwrites nomerBud with this row's id before the
                    // PendingIntent is made.
                    intent1.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent1.putExtra("nomerBud", userCursor.getLong(userCursor.getColumnIndex(DB.COLUMN_ID)));


                    Log.e("userCursor", "BOOT_ColumID: " + userCursor.getLong(userCursor.getColumnIndex(DB.COLUMN_ID)));

                    // The row id is the request code, so each alarm gets its own PendingIntent.
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id
                    // rather than keeping the old ones.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, userCursor.getInt(userCursor.getColumnIndex(DB.COLUMN_ID)), intent1, PendingIntent.FLAG_UPDATE_CURRENT);

                    // From API 23, setExactAndAllowWhileIdle lets the alarm fire in Doze. From 19,
                    // set became inexact, so setExact is used there. Older versions use set, which
                    // is exact on them.
                    if (Build.VERSION.SDK_INT >= 23)
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    else if (Build.VERSION.SDK_INT >= 19) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    }
                    int_budilnik = 1;
                }
                Log.e("BOOT_ostalos_sec", "int: " + (int) (l_ostalos / 1000) + " long " + l_ostalos / 1000);


                userCursor.moveToNext();
            }


            ////////////////////////////////////////////////////////////////////////////////////
            // NOTIFICATION
            ////////////////////////////////////////////////////////////////////////////////////

            if (int_budilnik == 1) {

                // Ищем ближайший будильник
                int int_nextAlarm = 0;
                // Linear search for the smallest entry, starting at index 0; ties keep the earlier
                // index. Example: {691200000, 3600, 120} ends with int_nextAlarm = 2.
                for (i = 0; i < next_alarm.length; i++) {
                    if (next_alarm[int_nextAlarm] > next_alarm[i])
                        int_nextAlarm = i;
                }
                Log.e("BOOT_int_nextAlarm", " " + int_nextAlarm);
                // The cursor is moved back to the chosen row so its time_long can be formatted
                // below.
                userCursor.moveToPosition(int_nextAlarm);


                String dateString;
                // The pattern follows the device's 12/24-hour setting and the default locale,
                // giving text such as "Monday, 6:00 AM" or "Monday, 06:00".
                if (!DateFormat.is24HourFormat(context)) {
                    // 12-часовой формат времени
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEE, h:mm a");
                    dateString = sdf.format(userCursor.getLong(userCursor.getColumnIndex(DB.COLUMN_TIME_LONG)));
                } else {
                    // 24-часовой формат времени
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEE, HH:mm");
                    dateString = sdf.format(userCursor.getLong(userCursor.getColumnIndex(DB.COLUMN_TIME_LONG)));
                }// переводим милисекунды в дату


                // A fixed id means each run replaces the earlier next-alarm notification instead
                // of adding another one.
                int NOTIFICATION_ID = 5;

                Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);

                PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());

                builder.setContentIntent(contentIntent) // открыть MainActivity
                        .setSmallIcon(R.drawable.ic_next_alarm) // маленькая иконка
                        .setContentTitle(context.getString(R.string.next_alarm)) // заголовок уведомления
                        .setContentText(dateString); // текст уведомления

                Notification notification = builder.build();
                // FLAG_ONGOING_EVENT keeps the notification from being swiped away.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                nm.notify(NOTIFICATION_ID, notification);
            }
        }


        // Both paths reach this point, so the database and cursor are released whether or not any
        // rows matched.
        db.close();
        userCursor.close();
    }
}
