/*
 * Renders each alarm row of a cursor-backed list and lets its toggle switch the alarm on or off.
 * getView builds a fresh row, lets bindView fill hidden text views from the cursor, then reads
 * their text back as the row's data: time in millis, row id, on/off state and seven weekday flags.
 * It formats the time, picks colours from saved preferences and shows a today/tomorrow label for
 * one-shot alarms. The toggle listener schedules or cancels an AlarmManager broadcast to
 * AlarmReceiver keyed by the row id, writes on_off and time_long to the "alarm" table, then calls
 * MainActivity.nextAlarm and flips MainActivity.tb_obnovList.
 */
package com.melnoria.superbudilnik;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Everything getView and its listener know about a row comes from the text bindView puts into
 * tv_timeLong, tv_idDB, tv_on_off and the tvPon…tvVos flag views, so the from/to mapping must fill
 * those ids.
 */
public class MyAdapter extends SimpleCursorAdapter {

    /**
     * Database helper; the toggle listener opens it through openOldAlarm and closes it after each
     * update.
     */
    private DB db;
    private Context ctx;
    private SharedPreferences sp_nomerBud;
    /**
     * Handle returned by db.openOldAlarm, reassigned on every toggle and used only for that one
     * update.
     */
    private SQLiteDatabase database;
    /**
     * Read once in the constructor, so rows keep the system 12/24-hour setting that held when the
     * adapter was built.
     */
    private boolean is24HourFormat;
    /**
     * Colour components are fields shared by all rows: each getView rewrites them from
     * preferences, and every listener reads them when its toggle fires, so all rows use the values
     * loaded by the latest getView.
     */
    private int int_red;
    private int int_green;
    private int int_blue;

    public MyAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        is24HourFormat = DateFormat.is24HourFormat(context);
        ctx = context;
        db = new DB(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Same guards CursorAdapter.getView applies: an invalid cursor or a position it cannot
        // reach throws instead of binding the wrong record.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        // convertView is ignored, so every call inflates and binds a new row; no listener or
        // colour from a recycled row carries over.
        View v = newView(mContext, mCursor, parent);
        bindView(v, mContext, mCursor);

        // tv_timeLong holds epoch milliseconds and tv_idDB the row _id as text; both are parsed
        // with Long/Integer.parseInt, so non-numeric text throws NumberFormatException.
        final TextView tv_timeLong = (TextView) v.findViewById(R.id.tv_timeLong);
        final TextView tv_timeHM = (TextView) v.findViewById(R.id.tv_timeHM);
        final TextView tv_idDB = (TextView) v.findViewById(R.id.tv_idDB);
        final TextView tv_nameAlarm = (TextView) v.findViewById(R.id.tv_name_alarm);

        String fontPathDSDIGII = "fonts/DS-DIGII.TTF";
        String fontPathLCDNOVA = "fonts/LCDNOVA.ttf";
        String fontPathCRISTAL = "fonts/CRISTAL.TTF";

        // Шрифт
        Typeface typefaceDSDIGII = Typeface.createFromAsset(ctx.getAssets(), fontPathDSDIGII);
        Typeface typefaceLCDNOVA = Typeface.createFromAsset(ctx.getAssets(), fontPathLCDNOVA);
        Typeface typefaceCRISTAL = Typeface.createFromAsset(ctx.getAssets(), fontPathCRISTAL);

        tv_timeHM.setTypeface(typefaceDSDIGII);
        tv_nameAlarm.setTypeface(typefaceLCDNOVA);

        final ToggleButton tb_onOff = (ToggleButton) v.findViewById(R.id.tb_on_off);

        final TextView tb_today = (TextView) v.findViewById(R.id.tb_today);
        tb_today.setTypeface(typefaceLCDNOVA);

        final TextView tb_pon = (TextView) v.findViewById(R.id.tb_pon);
        final TextView tb_vto = (TextView) v.findViewById(R.id.tb_vto);
        final TextView tb_sre = (TextView) v.findViewById(R.id.tb_sre);
        final TextView tb_che = (TextView) v.findViewById(R.id.tb_che);
        final TextView tb_pyt = (TextView) v.findViewById(R.id.tb_pyt);
        final TextView tb_sub = (TextView) v.findViewById(R.id.tb_sub);
        final TextView tb_vos = (TextView) v.findViewById(R.id.tb_vos);

        tb_pon.setTypeface(typefaceCRISTAL);
        tb_vto.setTypeface(typefaceCRISTAL);
        tb_sre.setTypeface(typefaceCRISTAL);
        tb_che.setTypeface(typefaceCRISTAL);
        tb_pyt.setTypeface(typefaceCRISTAL);
        tb_sub.setTypeface(typefaceCRISTAL);
        tb_vos.setTypeface(typefaceCRISTAL);

        final StateListDrawable shapeDrawable = (StateListDrawable) tb_onOff.getBackground();

        final TextView tv_on_off = (TextView) v.findViewById(R.id.tv_on_off);
        final TextView tv_pon = (TextView) v.findViewById(R.id.tvPon);
        final TextView tv_vto = (TextView) v.findViewById(R.id.tvVto);
        final TextView tv_sre = (TextView) v.findViewById(R.id.tvSre);
        final TextView tv_che = (TextView) v.findViewById(R.id.tvChe);
        final TextView tv_pyt = (TextView) v.findViewById(R.id.tvPyt);
        final TextView tv_sub = (TextView) v.findViewById(R.id.tv_Sub);
        final TextView tv_vos = (TextView) v.findViewById(R.id.tvVos);

        // Formats the stored instant in the default time zone: an instant at 19:05 shows as "7:05
        // PM" in 12-hour mode and "19:05" in 24-hour mode.
        if (is24HourFormat == false) {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            String dateString = sdf.format(Long.parseLong(tv_timeLong.getText().toString()));
            tv_timeHM.setText(dateString);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String dateString = sdf.format(Long.parseLong(tv_timeLong.getText().toString()));
            tv_timeHM.setText(dateString);
        }


        // Every weekday flag "0" marks a one-shot alarm; only then is the today/tomorrow label
        // shown instead of the weekday labels.
        if (tv_pon.getText().equals("0") && tv_vto.getText().equals("0") && tv_sre.getText().equals("0")
                && tv_che.getText().equals("0") && tv_pyt.getText().equals("0") &&
                tv_sub.getText().equals("0") && tv_vos.getText().equals("0")) { //без повторов

            // Only the hour and minute of the stored time are used; the calendar keeps today's
            // date, so the label compares against today's alarm time, not the stored date.
            Calendar calendar_currentTime = Calendar.getInstance();
            final Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf_Hour = new SimpleDateFormat("HH");
            SimpleDateFormat sdf_Min = new SimpleDateFormat("mm");

            String dateStringHour = sdf_Hour.format(Long.parseLong(tv_timeLong.getText().toString()));//с базы данных время будильника
            String dateStringMinute = sdf_Min.format(Long.parseLong(tv_timeLong.getText().toString())); //с базы данных время будильника

            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateStringHour));
            calendar.set(Calendar.MINUTE, Integer.parseInt(dateStringMinute));
            calendar.set(Calendar.SECOND, 0);

            // Example: alarm 07:00, now 08:15, so the current time is after today's 07:00 and the
            // label reads tomorrow; at 06:30 it reads today.
            if (calendar_currentTime.after(calendar)) {
                tb_today.setText(R.string.tomorrow);
            } else {
                tb_today.setText(R.string.today);
            }

            // A one-shot row shows just the label and hides all seven weekday labels.
            tb_today.setVisibility(View.VISIBLE);
            tb_pon.setVisibility(View.GONE);
            tb_vto.setVisibility(View.GONE);
            tb_sre.setVisibility(View.GONE);
            tb_che.setVisibility(View.GONE);
            tb_pyt.setVisibility(View.GONE);
            tb_sub.setVisibility(View.GONE);
            tb_vos.setVisibility(View.GONE);
        }

        // Colour comes from the "alarm" preferences; without saved values the defaults are red 0,
        // green 255, blue 0.
        sp_nomerBud = ctx.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        int_red = sp_nomerBud.getInt("cvetRed", 0);
        int_green = sp_nomerBud.getInt("cvetGreen", 255);
        int_blue = sp_nomerBud.getInt("cvetBlue", 0);

        // on_off text picks the look: "0" dimmed, "1" checked and coloured, "2" toggle hidden; any
        // other text leaves the layout's defaults.
        switch (tv_on_off.getText().toString()) {

            // Off: time is grey and label and name use white with alpha 0x35; only weekdays
            // flagged "1" are greyed, others keep the layout colour.
            case "0":
                tv_timeHM.setTextColor(Color.parseColor("#777e77"));
                tb_today.setTextColor(Color.parseColor("#35ffffff"));
                tv_nameAlarm.setTextColor(Color.parseColor("#35ffffff"));

                if (tv_pon.getText().equals("1")) {
                    tb_pon.setTextColor(Color.parseColor("#777e77"));
                }
                if (tv_vto.getText().equals("1")) {
                    tb_vto.setTextColor(Color.parseColor("#777e77"));
                }
                if (tv_sre.getText().equals("1")) {
                    tb_sre.setTextColor(Color.parseColor("#777e77"));
                }
                if (tv_che.getText().equals("1")) {
                    tb_che.setTextColor(Color.parseColor("#777e77"));
                }
                if (tv_pyt.getText().equals("1")) {
                    tb_pyt.setTextColor(Color.parseColor("#777e77"));
                }
                if (tv_sub.getText().equals("1")) {
                    tb_sub.setTextColor(Color.parseColor("#777e77"));
                }
                if (tv_vos.getText().equals("1")) {
                    tb_vos.setTextColor(Color.parseColor("#777e77"));
                }

                break;
            case "1":
                // Checked here, before the listener is attached below, so rendering an enabled row
                // does not schedule the alarm again.
                tb_onOff.setChecked(true);

                // цвет из сохранённых RGB-компонентов
                shapeDrawable.setColorFilter(0xff000000 + 65536 * int_red + 256 * int_green + int_blue, PorterDuff.Mode.MULTIPLY);
                // Packs the components as opaque ARGB: with defaults 0, 255, 0 the value is
                // 0xFF000000 + 0xFF00 = 0xFF00FF00, green; each component must stay within 0–255
                // or it spills into the next channel.
                tv_timeHM.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                tb_today.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                tv_nameAlarm.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);

                if (tv_pon.getText().equals("1")) {
                    tb_pon.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                }
                if (tv_vto.getText().equals("1")) {
                    tb_vto.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                }
                if (tv_sre.getText().equals("1")) {
                    tb_sre.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                }
                if (tv_che.getText().equals("1")) {
                    tb_che.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                }
                if (tv_pyt.getText().equals("1")) {
                    tb_pyt.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                }
                if (tv_sub.getText().equals("1")) {
                    tb_sub.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                }
                if (tv_vos.getText().equals("1")) {
                    tb_vos.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                }

                break;
            case "2":
                // Invisible, not gone, so the row keeps its layout, but this row cannot be
                // switched from the list.
                tb_onOff.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        // The listener captures this row's views, so it reads the id, time and flags of the row it
        // was attached to even after the cursor moves.
        tb_onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on recolours the row, works out the next firing instant, schedules it,
                // stores it and shows how long remains.
                if (isChecked) {

                    // цвет из сохранённых RGB-компонентов
                    shapeDrawable.setColorFilter(0xff000000 + 65536 * int_red + 256 * int_green + int_blue, PorterDuff.Mode.MULTIPLY);
                    tv_timeHM.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                    tb_today.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                    tv_nameAlarm.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);

                    if (tv_pon.getText().equals("1")) {
                        tb_pon.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                    }
                    if (tv_vto.getText().equals("1")) {
                        tb_vto.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                    }
                    if (tv_sre.getText().equals("1")) {
                        tb_sre.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                    }
                    if (tv_che.getText().equals("1")) {
                        tb_che.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                    }
                    if (tv_pyt.getText().equals("1")) {
                        tb_pyt.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                    }
                    if (tv_sub.getText().equals("1")) {
                        tb_sub.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                    }
                    if (tv_vos.getText().equals("1")) {
                        tb_vos.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
                    }

                    // Starts from today at the alarm's hour and minute with seconds zeroed; the
                    // stored date is ignored and rebuilt below.
                    final Calendar calendar = Calendar.getInstance();

                    SimpleDateFormat sdf_Hour = new SimpleDateFormat("HH");
                    SimpleDateFormat sdf_Min = new SimpleDateFormat("mm");

                    String dateStringHour = sdf_Hour.format(Long.parseLong(tv_timeLong.getText().toString()));//с базы данных время будильника
                    String dateStringMinute = sdf_Min.format(Long.parseLong(tv_timeLong.getText().toString()));//с базы данных время будильника

                    if (Build.VERSION.SDK_INT >= 23) {
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateStringHour));
                        calendar.set(Calendar.MINUTE, Integer.parseInt(dateStringMinute));
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateStringHour));
                        calendar.set(Calendar.MINUTE, Integer.parseInt(dateStringMinute));
                    }
                    calendar.set(Calendar.SECOND, 0);

                    Calendar calendar_currentTime = Calendar.getInstance();

                    // Each flag text must be a number; only 1 counts as a repeat day in the checks
                    // below.
                    int int_pon = Integer.parseInt(tv_pon.getText().toString());
                    int int_vto = Integer.parseInt(tv_vto.getText().toString());
                    int int_sre = Integer.parseInt(tv_sre.getText().toString());
                    int int_che = Integer.parseInt(tv_che.getText().toString());
                    int int_pyt = Integer.parseInt(tv_pyt.getText().toString());
                    int int_sub = Integer.parseInt(tv_sub.getText().toString());
                    int int_vos = Integer.parseInt(tv_vos.getText().toString());

                    // переносим срабатывание на ближайший день недели с включённым повтором
                    if (int_pon == 1 || int_vto == 1 || int_sre == 1 || int_che == 1 || int_pyt == 1 ||
                            int_sub == 1 || int_vos == 1) {

                        int int_current_day_of_week = calendar_currentTime.get(Calendar.DAY_OF_WEEK);
                        // 1 - воскресение, 2 - понеденик и тд до 7 - суббота
                        Log.e("calendar", "Текущий день: " + int_current_day_of_week);

                        // дни недели повторены дважды, чтобы смещение до +6 не выходило за массив
                        final int[] days_of_week = {
                                0,
                                int_vos,//воскресение
                                int_pon,
                                int_vto,
                                int_sre,
                                int_che,
                                int_pyt,
                                int_sub,
                                int_vos,//воскресение
                                int_pon,
                                int_vto,
                                int_sre,
                                int_che,
                                int_pyt,
                                int_sub,
                        };

                        // Example: today Wednesday (DAY_OF_WEEK 4, index 4 is the Wednesday flag)
                        // with Monday and Friday set: index 4 is 0, so the else branch scans index
                        // 5 (0) then index 6 (Friday, 1) and moves the date two days ahead.
                        if (days_of_week[int_current_day_of_week] == 1) {//если это день равен сегодня
                            // If today is a repeat day but its time has not come yet, the date
                            // stays today.
                            if (calendar.before(calendar_currentTime)) {//если время меньше при вкл-и
                                // Today is the only repeat day and its time has passed, so the
                                // next firing is the same weekday one week later.
                                if (days_of_week[int_current_day_of_week + 1] == 0 && days_of_week[int_current_day_of_week + 2] == 0 &&
                                        days_of_week[int_current_day_of_week + 3] == 0 && days_of_week[int_current_day_of_week + 4] == 0 &&
                                        days_of_week[int_current_day_of_week + 5] == 0 && days_of_week[int_current_day_of_week + 6] == 0) {
                                    // Calendar is lenient by default, so a day past the month's
                                    // end rolls over: 28 + 7 in a 30-day month becomes the 5th of
                                    // the next month.
                                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 7);//добавляем неделю
                                } else if (days_of_week[int_current_day_of_week + 1] == 1) {
                                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);//добавляем день
                                } else if (days_of_week[int_current_day_of_week + 2] == 1) {
                                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 2);//добавляем день
                                } else if (days_of_week[int_current_day_of_week + 3] == 1) {
                                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 3);//добавляем день
                                } else if (days_of_week[int_current_day_of_week + 4] == 1) {
                                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 4);//добавляем день
                                } else if (days_of_week[int_current_day_of_week + 5] == 1) {
                                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 5);//добавляем день
                                } else if (days_of_week[int_current_day_of_week + 6] == 1) {
                                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 6);//добавляем день
                                }
                            }//если время будильника меньше чем текущее тогда это уже время для проверки следующий день или даже неделя

                        } else { //если это день не равен сегодня
                            // Takes the first repeat day within the next six days; today's own
                            // flag is 0 here, so one of these always matches when any flag is set.
                            if (days_of_week[int_current_day_of_week + 1] == 1) {
                                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);//добавляем день
                            } else if (days_of_week[int_current_day_of_week + 2] == 1) {
                                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 2);//добавляем день
                            } else if (days_of_week[int_current_day_of_week + 3] == 1) {
                                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 3);//добавляем день
                            } else if (days_of_week[int_current_day_of_week + 4] == 1) {
                                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 4);//добавляем день
                            } else if (days_of_week[int_current_day_of_week + 5] == 1) {
                                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 5);//добавляем день
                            } else if (days_of_week[int_current_day_of_week + 6] == 1) {
                                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 6);//добавляем день
                            }
                        }
                    }

                    Log.e("calendarMyAdapter", calendar.get(Calendar.HOUR_OF_DAY) + " " + calendar.get(Calendar.MINUTE) + " " +
                            calendar.get(Calendar.DAY_OF_WEEK) + " День недели в месяце: " + calendar.get(Calendar.DAY_OF_MONTH));

                    // Catches one-shot alarms whose time today has passed: alarm 07:00 at 08:15 is
                    // moved to 07:00 tomorrow.
                    if (calendar.before(calendar_currentTime)) {
                        Log.e("Просрочен", "ха ха" );
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
                    }

                    // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the receiver even if
                    // the app is in the stopped state.
                    Intent intent = new Intent(ctx, AlarmReceiver.class);
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    // The receiver gets the row id as a long under "nomerBud".
                    intent.putExtra("nomerBud", Long.parseLong(tv_idDB.getText().toString()));

                    // The row id is the request code, so each alarm owns one PendingIntent;
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing one, and rescheduling
                    // an alarm replaces its earlier time.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            ctx, Integer.parseInt(tv_idDB.getText().toString()), intent, PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    // Get the AlarmManager service
                    AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

                    // From API 23 setExactAndAllowWhileIdle fires even in Doze; from 19 set() is
                    // inexact, so setExact is used; below 19 set() is already exact.
                    if (Build.VERSION.SDK_INT >= 23) {

                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

                    } else if (Build.VERSION.SDK_INT >= 19) {

                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    }

                    Log.e("calendar", calendar.get(Calendar.HOUR_OF_DAY) + " " + calendar.get(Calendar.MINUTE));

                    // Writes back the instant just scheduled, so the next render of this row shows
                    // that hour and minute and the stored date matches the firing date.
                    database = db.openOldAlarm();
                    ContentValues cv = new ContentValues();
                    cv.put("time_long", calendar.getTimeInMillis());
                    cv.put("on_off", 1);

                    database.update("alarm", cv, "_id= ?", new String[]{tv_idDB.getText().toString()});
                    db.close();

                    // Recomputed only after the database update, so nextAlarm sees this alarm's
                    // new state.
                    MainActivity.nextAlarm(ctx);

                    // Flips the checked state whatever it was, so that toggle changes on every
                    // call from here.
                    if (MainActivity.tb_obnovList.isChecked()) {
                        MainActivity.tb_obnovList.setChecked(false);
                    } else{
                        MainActivity.tb_obnovList.setChecked(true);
                    }

                    // Milliseconds from now to the firing instant; positive, since the date was
                    // pushed past the current time above.
                    long l_ostalos = calendar.getTimeInMillis() - calendar_currentTime.getTimeInMillis();

                    // Under one day shows HH:MM:SS: 5,400,000 ms gives 01:30:00, with minutes and
                    // seconds taken as remainders after whole hours and minutes.
                    if (l_ostalos / 86400000 == 0) {
                        String hms = String.format("%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(l_ostalos),
                                TimeUnit.MILLISECONDS.toMinutes(l_ostalos) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l_ostalos)),
                                TimeUnit.MILLISECONDS.toSeconds(l_ostalos) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l_ostalos))
                        );

                        Toast toast = Toast.makeText(ctx,
                                ctx.getString(R.string.budSrabCherez) + hms, Toast.LENGTH_LONG);

                        // Centres the message text when the toast view has a standard message
                        // view; the null check skips centring otherwise.
                        TextView toastText = (TextView) toast.getView().findViewById(android.R.id.message);
                        if (toastText != null) toastText.setGravity(Gravity.CENTER);
                        toast.show();

                    } else {
                        // One day or more shows each unit: 90,061,000 ms gives 1 day, 1 hour, 1
                        // minute, 1 second, using division and remainders by 24, 60 and 60.
                        Toast toast = Toast.makeText(ctx,
                                ctx.getString(R.string.budSrabCherez) + "\n"
                                        +l_ostalos / 86400000 + ctx.getString(R.string.day)
                                        + l_ostalos / 3600000%24 + ctx.getString(R.string.hour)
                                        + l_ostalos / 60000%60 + ctx.getString(R.string.min_s_probel)
                                        + l_ostalos / 1000%60 + ctx.getString(R.string.sec_s_probel), Toast.LENGTH_LONG);

                        TextView toastText = (TextView) toast.getView().findViewById(android.R.id.message);
                        if (toastText != null) toastText.setGravity(Gravity.CENTER);
                        toast.show();

                    }

                    Log.e("MyAdapter", "ToggleButton On");

                } else {
                    // Switching off greys the row the same way as rendering an off row.
                    tv_timeHM.setTextColor(Color.parseColor("#777e77"));
                    tb_today.setTextColor(Color.parseColor("#35ffffff"));
                    tv_nameAlarm.setTextColor(Color.parseColor("#35ffffff"));

                    if (tv_pon.getText().equals("1")) {
                        tb_pon.setTextColor(Color.parseColor("#777e77"));
                    }
                    if (tv_vto.getText().equals("1")) {
                        tb_vto.setTextColor(Color.parseColor("#777e77"));
                    }
                    if (tv_sre.getText().equals("1")) {
                        tb_sre.setTextColor(Color.parseColor("#777e77"));
                    }
                    if (tv_che.getText().equals("1")) {
                        tb_che.setTextColor(Color.parseColor("#777e77"));
                    }
                    if (tv_pyt.getText().equals("1")) {
                        tb_pyt.setTextColor(Color.parseColor("#777e77"));
                    }
                    if (tv_sub.getText().equals("1")) {
                        tb_sub.setTextColor(Color.parseColor("#777e77"));
                    }
                    if (tv_vos.getText().equals("1")) {
                        tb_vos.setTextColor(Color.parseColor("#777e77"));
                    }

                    // Rebuilds an intent with the same component and request code; extras are not
                    // part of PendingIntent matching, so this finds the one scheduled above.
                    Intent intent = new Intent(ctx, AlarmReceiver.class);
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
                            Integer.parseInt(tv_idDB.getText().toString()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Cancelling the PendingIntent means AlarmManager can no longer send this
                    // alarm's broadcast.
                    pendingIntent.cancel();

                    database = db.openOldAlarm();
                    ContentValues cv = new ContentValues();
                    // Only on_off changes; time_long keeps the last scheduled instant, which is
                    // still displayed.
                    cv.put("on_off", 0);
                    //Обновляем в базе только запись с id этого будильника
                    database.update("alarm", cv, "_id= ?", new String[]{tv_idDB.getText().toString()});
                    db.close();

                    // Same refresh steps as the on path, after the database write.
                    MainActivity.nextAlarm(ctx);

                    if (MainActivity.tb_obnovList.isChecked()) {
                        MainActivity.tb_obnovList.setChecked(false);
                    } else{
                        MainActivity.tb_obnovList.setChecked(true);
                    }

                    Log.e("MyAdapter", "ToggleButton Off");
                }
            }
        });

        // Returns the freshly built row; nothing is cached between calls.
        return v;
    }
}
