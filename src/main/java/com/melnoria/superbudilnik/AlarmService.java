/*
 * Plays a due alarm as a foreground service, driven by the command string "vklOrVikl" in the
 * "alarm" preferences. onCreate opens the Alarm screen, loads the alarm's row by its stored id and
 * posts the ongoing notification. Each onStartCommand then re-reads the command. Value 1 starts
 * the tone, vibration and an optional volume ramp, 2 silences everything for 15 seconds before a
 * 25-second ramp back up, and 0 tears playback down and stops the service. The cursor, player,
 * timers and ramp values are shared fields, so onCreate must run before any command reads the
 * cursor.
 */
package com.melnoria.superbudilnik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import java.io.IOException;

public class AlarmService extends Service {

    private SharedPreferences sp_nomerBud;
    private String str_nomerBud;

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager; //System Service
    /**
     * f_narost is the volume added per timer tick, and f_narostStart is the running volume passed
     * to the player, on the 0..1 scale that MediaPlayer.setVolume takes.
     */
    private float  f_narost, f_narostStart = 0;
    private int int_vklOrVikl;
    private CounterClass timer; //таймер нарастания
    private CounterClassMute timerMute;
    private Vibrator vibrator; //System Service

    private DB db;
    private Cursor userCursor;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {

        Intent intent1 = new Intent(this, Alarm.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent1);

        //Считывание из памяти номера выбранного будильника
        sp_nomerBud = getSharedPreferences("alarm", MODE_PRIVATE);
        str_nomerBud = sp_nomerBud.getString("nomerBud", "0");
        int_vklOrVikl = Integer.parseInt(sp_nomerBud.getString("vklOrVikl","1"));
        db = new DB(this);
        SQLiteDatabase database = db.openOldAlarm();
        // The cursor stays open for the life of the service, is read again by every command and by
        // the mute timer, and is closed in onDestroy.
        userCursor =  database.query("alarm" ,null, "_id = ?", new String[]{str_nomerBud},null, null, null);
        userCursor.moveToFirst();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        //создание уведомления
        Intent intent_snpp = new Intent(this, Alarm.class);
        PendingIntent pendingIntent_Alarm = PendingIntent.getActivity(this, 0, intent_snpp, 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.bud_zvon))
                .setContentText(userCursor.getString(userCursor.getColumnIndex("name")))
                .setSmallIcon(R.drawable.ic_notif_alarm_service)
                .setContentIntent(pendingIntent_Alarm)
                .build();
        // Running in the foreground with this notification keeps the service, and so the ringing,
        // from being stopped as an idle background service, and tapping the notification reopens
        // Alarm.
        startForeground(1, notification);

        //закрытие прежнего уведомления
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(5);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The command is re-read on every call, since the value read in onCreate may no longer be
        // current when a later start arrives.
        int_vklOrVikl = Integer.parseInt(sp_nomerBud.getString("vklOrVikl","1"));

        switch (int_vklOrVikl){

            case 0:
                // A null player means no tone has been started, so only the command flag and any
                // vibration are cleared.
                if (mediaPlayer == null) { //проверка, включен ли звонок (ложное включение звонка)
                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                    ed.putString("vklOrVikl", "1");
                    ed.apply();

                    if (vibrator != null) vibrator.cancel();
                    // stopSelf(startId) stops the service only if no newer start request has
                    // arrived since this one.
                    stopSelf(startId);

                } else {//проверка, включен ли звонок
                    mediaPlayer.stop(); //отключение музыки
                    mediaPlayer.release();
                    mediaPlayer = null;

                    if (timer != null) timer.cancel();

                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                    ed.putString("vklOrVikl", "1");
                    ed.apply();

                    if (vibrator != null) vibrator.cancel();
                    if (timerMute != null)  timerMute.cancel();

                    stopSelf(startId);
                }
            break;

            case 1:
                //при ошибке выбранной мелодии играет стандартная
                try {
                    mediaPlayer = new MediaPlayer();
                    // The tone column holds a URI string, and a missing or unreadable file makes
                    // setDataSource or prepare throw IOException, which falls through to the
                    // bundled tone.
                    mediaPlayer.setDataSource(this, Uri.parse(userCursor.getString(userCursor.getColumnIndex("tone"))));
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        // The bundled default tone is addressed by its resource id in an
                        // android.resource URI. reset() takes the player out of the state the
                        // failed tone left it in, so a new data source can be set.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(this, Uri.parse("android.resource://com.melnoria.superbudilnik/" + R.raw.alarm_default));
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                        mediaPlayer.prepare();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // The system alarm stream is raised to its maximum so that the player's own 0..1
                // volume alone sets loudness, and the flag suppresses the sound and vibration a
                // volume change would otherwise play.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if ((userCursor.getString(userCursor.getColumnIndex("narost"))).equals("1")) {//проверка нарастание громкости
                    mediaPlayer.setVolume(0, 0);//устанавливает нулевую стартовую громкость

                    //нарастание
                    f_narost = userCursor.getFloat(userCursor.getColumnIndex("maxVol")) / 100 / userCursor.getFloat(userCursor.getColumnIndex("timeMaxVol"));
                    timer = new CounterClass(userCursor.getInt(userCursor.getColumnIndex("timeMaxVol")) * 1000, 1000);
                    timer.start();
                } else {//если без нарастания
                    mediaPlayer.setVolume(userCursor.getFloat(userCursor.getColumnIndex("maxVol")) / 100, (userCursor.getFloat(userCursor.getColumnIndex("maxVol"))) / 100);
                    Log.e("MaxVol", "" + (userCursor.getFloat(userCursor.getColumnIndex("maxVol")) / 100));
                }

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });

                Log.e("Volume", "" + audioManager.getStreamVolume(AudioManager.STREAM_ALARM));

                // Restarting on completion loops the tone until command 0 or 2 stops or mutes it.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        arg0.start();
                    }
                });

                if (userCursor.getInt(userCursor.getColumnIndex("vibro")) == 1) {
                    long[] pattern = {500, 1000}; //массив интервалов - таймингов, на которые значения постоянно меняют свое включенное или выключенное состояние.
                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // The pattern starts with 500 ms off, then 1000 ms on, and repeat index 0
                    // repeats the whole pattern until cancel() is called.
                    vibrator.vibrate(pattern, 0);
                }

            break;
            case 2:

                // With no player there is nothing to mute, so only the flag is reset and vibration
                // stopped.
                if (mediaPlayer == null) {

                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                    ed.putString("vklOrVikl", "1");
                    ed.apply();

                    if (vibrator != null) vibrator.cancel();

                } else {

                    if (timerMute != null) timerMute.cancel();
                    if (timer != null) timer.cancel();


                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                    ed.putString("vklOrVikl", "1");
                    ed.apply();

                    if (vibrator != null) vibrator.cancel();
                    // Muting through the player volume keeps the track running, so the ramp after
                    // the mute raises the same playback instead of restarting it.
                    mediaPlayer.setVolume(0,0);

                    // This gives 15 seconds of silence with ticks that do nothing, and its
                    // onFinish starts the ramp back up.
                    timerMute = new CounterClassMute(15000 ,1000);
                    timerMute.start();
                }

            break;

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        Log.e("Servise","onDesroy");
        db.close();
        userCursor.close();
    }

    /**
     * Ends a mute period by restarting the ramp from zero over a fixed 25 seconds, whatever the
     * alarm's own timeMaxVol is. It also turns vibration back on if the alarm has it and shows the
     * Alarm screen's btn_audioOtklad button again.
     */
    public class CounterClassMute extends CountDownTimer {
        CounterClassMute(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            //нарастание
            f_narost = userCursor.getFloat(userCursor.getColumnIndex("maxVol")) / 100 / 25;
            f_narostStart = 0;
            timer = new CounterClass(25000, 1000);
            timer.start();

            if (userCursor.getInt(userCursor.getColumnIndex("vibro")) == 1) {
                long[] pattern = {500, 1000}; //массив интервалов - таймингов, на которые значения постоянно меняют свое включенное или выключенное состояние.
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(pattern, 0);
            }

            Alarm.btn_audioOtklad.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Each one-second tick adds f_narost to the current volume and applies it to both channels.
     * onFinish does nothing, so the volume stays at the last level reached.
     */
    public class CounterClass extends CountDownTimer {
        CounterClass(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {

            f_narostStart+=f_narost;
            mediaPlayer.setVolume(f_narostStart,f_narostStart);
            Log.e("Narost", "+ " + f_narost + " " + f_narostStart);

        }

        @Override
        public void onFinish() {

        }
    }
}
