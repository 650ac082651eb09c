/*
 * Screen for a ringing alarm. It loads the alarm's row from the SQLite "alarm" table and styles
 * the screen from it. The user snoozes or switches off by whichever method the otkladPo and otklPo
 * columns select: plain or long press, volume keys, typed text, arithmetic, a phrase, a QR code,
 * shaking, or timed services. State that must survive the activity being recreated lives in the
 * "alarm" SharedPreferences and is read back on each onCreate; this covers snoozes left, challenge
 * counters and the snoozed flag. Snoozing goes through otkladBud; switching off goes through
 * viklBud, which resets that state, reschedules or disables the alarm, refreshes the next-alarm
 * notification and finishes.
 */
package com.melnoria.superbudilnik;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class Alarm extends AppCompatActivity implements SensorEventListener {
    /**
     * Opened through DB.openOldAlarm; every query and the on_off/time_long updates in viklBud go
     * through this handle, and onDestroy closes the DB helper.
     */
    private SQLiteDatabase database;
    /**
     * After onCreate's second query this holds the one row whose _id matches the nomerBud
     * preference. Every listener, onKeyDown, onSensorChanged and the lifecycle methods read the
     * alarm's settings from its current position, so it must stay open and positioned until
     * onDestroy.
     */
    private Cursor userCursor;
    private DB db;
    private LinearLayout ll_activityAlarm;
    /**
     * The view fields are static, so they are shared through the class rather than per instance;
     * each onCreate that shows an alarm reassigns them from the new layout.
     */
    static TextView tv_otkladInfo;
    private TextView tv_nameAlarm;
    static TextView tv_otkladTime;
    static TextView tv_Otkl;
    static TextView tv_et;
    static Button btn_otkladBud, btn_otklBud;
    static EditText et_otklad;
    static EditText et_alarm;
    static ImageButton btn_audioOtklad;
    static ImageButton btn_editTextOtklad;
    static ImageButton btn_editText;
    private PowerManager pm;
    private PowerManager.WakeLock wl;
    private String str_nomerBud;
    /**
     * Snoozes still allowed in this ring. It is loaded from maxOtklad on the first launch and from
     * the colOtklad preference afterwards; otkladBud lowers it by one, and zero closes every
     * snooze path.
     */
    static int int_colOtklad;
    private int int_perZap;
    /**
     * Expected results of the arithmetic shown for snoozing (set by mathPrimer(0)) and for
     * switching off (set by mathPrimer(1)); the typed entry is compared with their decimal text.
     */
    private int int_otvetOtklad;
    private int int_otvetOtkl;
    /**
     * Expected strings for the random-text challenges, written by textRandom(0) and textRandom(1)
     * and replaced each time a new text is shown.
     */
    private String pravTextOtklad;
    private String pravTextOtkl;
    /**
     * Remaining correct entries for each challenge. Each is saved to a preference of the same name
     * after every correct answer, so a recreated activity resumes the count instead of starting
     * over.
     */
    private int int_colFrazaOtkl;
    private int int_colFrazaOtklad;
    private int int_colTextOtkl;
    private int int_colTextOtklad;
    private int int_colPrimOtkl;
    private int int_colPrimOtklad;
    /**
     * Set once a shake has acted, so further sensor events from the same shake do nothing until
     * onNewIntent clears it.
     */
    private boolean boo_sensor;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * The "alarm" preferences file shared with the services started here. Keys such as nomerBud,
     * otklad, perZap, colOtklad and the perZapCol* flags carry the ring's state between launches.
     */
    private SharedPreferences sp_nomerBud;
    /**
     * Looked up only when the otklRekl preference is 0 and stays null otherwise, which is why
     * onResume, onPause and onDestroy check it first.
     */
    private AdView adViewAlarm;
    /**
     * Builds the ringing screen, or leaves at once when no row has on_off = 2. Preferences and the
     * wake lock are created before that check because the early-exit branch reads preferences and
     * onDestroy, which still runs after finish, uses wl, db and userCursor. Views are bound before
     * any visibility is set, and listeners are attached last so they see the state already loaded.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        db = new DB(this);
        database = db.openOldAlarm();
        String table = "alarm";
        String selection1 = "on_off = ?";
        String[] selectionArgs1 = {"2"};
        // This first query only checks that some alarm row has on_off = 2; the row actually shown
        // is fetched again below by the id stored in nomerBud.
        userCursor = database.query(table, null, selection1, selectionArgs1, null, null, null);
        userCursor.moveToFirst();
        sp_nomerBud = getSharedPreferences("alarm", MODE_PRIVATE);
        pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The lock is only
        // taken with timeouts (5 s or 120 s), and otkladBud and onDestroy release it early if it
        // is still held.
        wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |PowerManager.FULL_WAKE_LOCK, "My Tag");
        if (userCursor.getCount() != 0) {
            // Ads are requested only while the otklRekl preference is 0; the view stays hidden
            // until the listener reports a loaded ad.
            if (sp_nomerBud.getInt("otklRekl", 0) == 0) {
                adViewAlarm = (AdView) findViewById(R.id.ad_adViewAlarm);
                adViewAlarm.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adViewAlarm.setVisibility(View.VISIBLE);
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                adViewAlarm.loadAd(adRequest);
            }
            // FLAG_SHOW_WHEN_LOCKED lets this screen appear over the keyguard; onNewIntent adds it
            // again for later starts.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            Log.e("Alarm", "kwnfvkjernvjernvkernvblblkbwkbnktr");
            btn_otkladBud = (Button) findViewById(R.id.btn_otkladBud);
            btn_otklBud = (Button) findViewById(R.id.btn_otklBud);
            tv_otkladTime = (TextView) findViewById(R.id.tv_Otklad);
            tv_otkladInfo = (TextView) findViewById(R.id.tv_otkladInfo);
            tv_Otkl = (TextView) findViewById(R.id.tv_Otkl);
            tv_et = (TextView) findViewById(R.id.tv_et);
            et_otklad = (EditText) findViewById(R.id.et_otklad);
            btn_editTextOtklad = (ImageButton) findViewById(R.id.btn_editTextOtklad);
            et_alarm = (EditText) findViewById(R.id.et_alarm);
            btn_editText = (ImageButton) findViewById(R.id.btn_editText);
            btn_audioOtklad = (ImageButton) findViewById(R.id.btn_audioOtklad);
            tv_nameAlarm = (TextView) findViewById(R.id.tv_nameAlarm);
            // Two fonts from assets: LCDNOVA for the labels and input fields, DS-DIGII for the
            // time view only.
            String fontPathLCDNOVA = "fonts/LCDNOVA.ttf";
            String fontPathDSDIGI = "fonts/DS-DIGII.TTF";
            Typeface typefaceLCDNOVA = Typeface.createFromAsset(getAssets(), fontPathLCDNOVA);
            Typeface typefaceDSDIGI = Typeface.createFromAsset(getAssets(), fontPathDSDIGI);
            tv_otkladInfo.setTypeface(typefaceLCDNOVA);
            tv_otkladTime.setTypeface(typefaceDSDIGI);
            tv_Otkl.setTypeface(typefaceLCDNOVA);
            tv_et.setTypeface(typefaceLCDNOVA);
            et_otklad.setTypeface(typefaceLCDNOVA);
            et_alarm.setTypeface(typefaceLCDNOVA);
            tv_nameAlarm.setTypeface(typefaceLCDNOVA);
            // Id of the ringing alarm as text, default "0". It selects the row here and, in
            // viklBud, the row to update.
            str_nomerBud = sp_nomerBud.getString("nomerBud", "0");
            String selection = "_id = ?";
            String[] selectionArgs = {str_nomerBud};
            database = db.openOldAlarm();
            // The earlier cursor is closed before the field is replaced by the row for this id.
            userCursor.close();
            userCursor = database.query(table, null, selection, selectionArgs, null, null, null);
            // Precondition: the stored id must match a row, because the columns below are read
            // from this position without a count check.
            userCursor.moveToFirst();
            ll_activityAlarm = (LinearLayout) findViewById(R.id.activity_alarm);
            // If no image was chosen (NULL), or it cannot be read, the layout keeps its own
            // background; a read failure is logged.
            if (userCursor.getString(userCursor.getColumnIndex("fonAlarm")) != null) try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(userCursor.getString(userCursor.getColumnIndex("fonAlarm"))));
                Drawable d = new BitmapDrawable(getResources(), bitmap);
                ll_activityAlarm.setBackground(d);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.e("Alarm", "Background " + userCursor.getString(userCursor.getColumnIndex("fonAlarm")));
            // Text color defaults to pure green (0, 255, 0); each component is replaced only when
            // its column is not NULL, which is tested through getString before the number is read.
            int int_red = 0;
            int int_green = 255;
            int int_blue = 0;
            if (userCursor.getString(userCursor.getColumnIndex("redValue")) != null) {
                int_red = userCursor.getInt(userCursor.getColumnIndex("redValue"));
            }
            if (userCursor.getString(userCursor.getColumnIndex("greenValue")) != null) {
                int_green = userCursor.getInt(userCursor.getColumnIndex("greenValue"));
            }
            if (userCursor.getString(userCursor.getColumnIndex("blueValue")) != null) {
                int_blue = userCursor.getInt(userCursor.getColumnIndex("blueValue"));
            }
            // Packs opaque ARGB: alpha 0xff, red moved up 16 bits, green 8 bits. Red 255, green
            // 128, blue 0 gives 0xffff8000, and the default gives 0xff00ff00. A component above
            // 255 would carry into the next channel.
            tv_nameAlarm.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
            tv_otkladInfo.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
            tv_otkladTime.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
            tv_et.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
            tv_Otkl.setTextColor(0xff000000 + 65536 * int_red + 256 * int_green + int_blue);
            // Typed text in both input fields uses a fixed grey, independent of the alarm's color.
            et_otklad.setTextColor(Color.parseColor("#777e77"));
            et_alarm.setTextColor(Color.parseColor("#777e77"));
            tv_nameAlarm.setText(userCursor.getString(userCursor.getColumnIndex("name")));
            // Not snoozed, snoozing not automatic (otkladPo not 1), and switching off not
            // automatic (otklPo not 0): the user has to act, so the screen is kept on for two
            // minutes.
            if (sp_nomerBud.getInt("otklad", 0) == 0 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) != 1 && userCursor.getInt(userCursor.getColumnIndex("otklPo")) != 0) {
                keepScreen();
            }
            // perZap is 1 on the first launch of a ring. The snooze allowance is then copied from
            // maxOtklad into colOtklad and perZap is cleared, so later launches continue from the
            // saved count; viklBud sets perZap back to 1. Example: maxOtklad 3 gives 3 on first
            // launch, one snooze saves 2, and the next launch reads 2.
            int_perZap = sp_nomerBud.getInt("perZap", 1);
            if (int_perZap == 1) {
                int_colOtklad = userCursor.getInt(userCursor.getColumnIndex("maxOtklad"));
                SharedPreferences.Editor ed = sp_nomerBud.edit();
                ed.putInt("perZap", 0);
                ed.putInt("colOtklad", int_colOtklad);
                ed.apply();
            } else {
                int_colOtklad = sp_nomerBud.getInt("colOtklad", 0);
            }
            // With no snoozes left, the snooze button is hidden and the prevMaxOtklad notice is
            // shown. If switching off is also automatic (otklPo "0"), the off button is hidden too
            // and only the time view stays visible.
            if (int_colOtklad == 0) {
                tv_otkladInfo.setText(R.string.prevMaxOtklad);
                tv_otkladInfo.setVisibility(View.VISIBLE);
                btn_otkladBud.setVisibility(View.INVISIBLE);
                tv_otkladTime.setVisibility(View.INVISIBLE);
                if (userCursor.getString(userCursor.getColumnIndex("otklPo")).equals("0")) {
                    btn_otklBud.setVisibility(View.INVISIBLE);
                    tv_otkladTime.setVisibility(View.VISIBLE);
                }
            }
            // While snoozed (otklad = 1, set by otkladBud), the snooze button is hidden and the
            // info and time views are shown.
            if (sp_nomerBud.getInt("otklad", 0) == 1) {
                tv_otkladInfo.setVisibility(View.VISIBLE);
                btn_otkladBud.setVisibility(View.INVISIBLE);
                tv_otkladTime.setVisibility(View.VISIBLE);
            }
            // Same two-minute hold when switching off is automatic but snoozes remain and snoozing
            // is manual, since the user may still snooze by hand.
            if (sp_nomerBud.getInt("otklad", 0) == 0 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) != 1 && userCursor.getInt(userCursor.getColumnIndex("otklPo")) == 0 && int_colOtklad != 0) {
                keepScreen();
            }
            // otkladPo picks the snooze method: "0" none, "1" AutoOtkladService, "2" plain press,
            // "3" long press, "4" volume keys, "5" typed text, "6" arithmetic, "7" phrase, "8"
            // shake. This switch only sets labels and starts the automatic mode; the listeners,
            // onKeyDown and onSensorChanged do the rest.
            switch (userCursor.getString(userCursor.getColumnIndex("otkladPo"))) {
                case "0":
                    tv_otkladInfo.setText(R.string.vi_zapretOtklad);
                    tv_otkladInfo.setVisibility(View.VISIBLE);
                    btn_otkladBud.setVisibility(View.INVISIBLE);
                    tv_otkladTime.setVisibility(View.INVISIBLE);
                    // With snoozing disabled and switching off automatic, both buttons are gone
                    // and only the time view is left.
                    if (userCursor.getString(userCursor.getColumnIndex("otklPo")).equals("0")) {
                        btn_otklBud.setVisibility(View.INVISIBLE);
                        tv_otkladTime.setVisibility(View.VISIBLE);
                        // The autoOtkl preference, reset to 1 only by viklBud, keeps a relaunch in
                        // the same ring from starting AutoOtklService twice. The delay is copied
                        // from the autoOtkl column into autoOtklCherez before the service starts.
                        if (sp_nomerBud.getInt("autoOtkl", 1) == 1) {
                            Intent serviceIntent = new Intent(this, AutoOtklService.class);
                            SharedPreferences.Editor ed = sp_nomerBud.edit();
                            ed.putInt("autoOtklCherez", userCursor.getInt(userCursor.getColumnIndex("autoOtkl")));
                            ed.putInt("autoOtkl", 0);
                            ed.apply();
                            Log.e("int_autoOtklCherez", userCursor.getString(userCursor.getColumnIndex("autoOtkl")));
                            startService(serviceIntent);
                        }
                    }
                    break;
                case "1":
                    // Automatic snooze runs only while snoozes remain; the autoOtklad preference
                    // keeps a recreated activity from starting AutoOtkladService again in the same
                    // ring.
                    if (int_colOtklad != 0) {
                        tv_otkladInfo.setText(R.string.vi_nasrt_autoOtklad);
                        tv_otkladInfo.setVisibility(View.VISIBLE);
                        btn_otkladBud.setVisibility(View.INVISIBLE);
                        tv_otkladTime.setVisibility(View.VISIBLE);
                        if (sp_nomerBud.getInt("autoOtklad", 1) == 1) {
                            autoOtkladBud();
                        }
                    }
                    // Only a five-second wake here, because the snooze happens without the user.
                    if (sp_nomerBud.getInt("otklad", 0) == 0 && int_colOtklad != 0) {
                        wl.acquire(5000);
                        Log.e("Activity", "Auto1");
                    }
                    // Once the automatic snoozes are used up and switching off needs the user, the
                    // screen is held for two minutes instead.
                    if (sp_nomerBud.getInt("otklad", 0) == 0 && int_colOtklad == 0 && userCursor.getInt(userCursor.getColumnIndex("otklPo")) != 0) {
                        keepScreen();
                        Log.e("Activity", "Auto1");
                    }
                    break;
                case "3":
                    btn_otkladBud.setText(R.string.zahm_knopOtklad);
                    break;
                case "4":
                    btn_otkladBud.setText(R.string.nasm_knopVolume);
                    break;
                case "5":
                    btn_otkladBud.setText(R.string.vvediteKontrText);
                    break;
                case "6":
                    btn_otkladBud.setText(R.string.reshitePrimerOtklad);
                    break;
                case "7":
                    btn_otkladBud.setText(R.string.vvediteFrazuOtklad);
                    break;
                case "8":
                    btn_otkladBud.setText(R.string.vsrtyahOtklad);
                    break;
            }
            // The accelerometer is looked up only when shaking is the snooze or off method.
            // onResume and onPause test the same condition before touching mSensorManager, which
            // stays null otherwise.
            if (userCursor.getString(userCursor.getColumnIndex("otkladPo")).equals("8") || userCursor.getString(userCursor.getColumnIndex("otklPo")).equals("8")) {
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            // otklPo picks the off method: "0" press gives only a notice, "1" plain press, "2"
            // long press, "3" volume keys, "4" typed text, "5" arithmetic, "6" phrase, "7" QR
            // code, "8" shake.
            switch (userCursor.getString(userCursor.getColumnIndex("otklPo"))) {
                case "0":
                    btn_otklBud.setText(R.string.vi_nasroy_autoOtkl);
                    // Automatic switch-off with no snoozes left gets only a five-second wake, as
                    // nothing waits for the user.
                    if (sp_nomerBud.getInt("otklad", 0) == 0 && int_colOtklad == 0) {
                        wl.acquire(5000);
                        Log.e("Activity", "onNewIntent2ProstoAuto1=1");
                    }
                    break;
                case "2":
                    btn_otklBud.setText(R.string.zahmOtkl);
                    break;
                case "3":
                    btn_otklBud.setText(R.string.nashm_volume);
                    break;
                case "4":
                    btn_otklBud.setText(R.string.vvedite_contrTextOtkl);
                    break;
                case "5":
                    btn_otklBud.setText(R.string.primOtkl);
                    break;
                case "6":
                    btn_otklBud.setText(R.string.vvediteFrazuOtkl);
                    break;
                case "7":
                    btn_otklBud.setText(R.string.vvediteQR);
                    break;
                case "8":
                    btn_otklBud.setText(R.string.vstryahVikl);
                    break;
            }
            // One listener serves both buttons and branches on the view id. Each challenge mode
            // swaps the buttons for an input field on first press and attaches the submit and
            // audio handlers then.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_otkladBud:

                            // Long-press mode "3" is handled by the long-click listener. That
                            // listener returns false, so a normal click still arrives here after a
                            // long press and must do nothing.
                            if (userCursor.getInt(userCursor.getColumnIndex("otkladPo")) != 3) {
                                switch (userCursor.getString(userCursor.getColumnIndex("otkladPo"))) {
                                    // Automatic snooze: a press does nothing.
                                    case "1":
                                        break;
                                    case "2":
                                        otkladBud();
                                        break;
                                    // Mode "4" waits for a volume key, handled in onKeyDown.
                                    case "4":
                                        Toast.makeText(getApplicationContext(), R.string.press_bokKnop, Toast.LENGTH_SHORT).show();
                                        break;
                                    // Typed-text challenge. Both buttons give way to the input
                                    // field, and the SHOW_FORCED toggle opens the soft keyboard;
                                    // the second toggle on completion closes it again.
                                    case "5":
                                        btn_otkladBud.setVisibility(View.INVISIBLE);
                                        btn_otklBud.setVisibility(View.GONE);
                                        et_otklad.setVisibility(View.VISIBLE);
                                        btn_audioOtklad.setVisibility(View.VISIBLE);
                                        tv_nameAlarm.setVisibility(View.GONE);
                                        et_otklad.requestFocus();
                                        InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(Alarm.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        // The first press in a ring loads the required count from
                                        // colTextOtklad and clears the flag, and later presses
                                        // resume from the saved remainder. otkladBud and viklBud
                                        // set the flag back to 1.
                                        if (sp_nomerBud.getInt("perZapColTextOtklad", 1) == 1) {
                                            int_colTextOtklad = userCursor.getInt(userCursor.getColumnIndex("colTextOtklad"));
                                            SharedPreferences.Editor ed = sp_nomerBud.edit();
                                            ed.putInt("perZapColTextOtklad", 0);
                                            ed.putInt("colTextOtklad", int_colTextOtklad);
                                            ed.apply();
                                        } else {
                                            int_colTextOtklad = sp_nomerBud.getInt("colTextOtklad", userCursor.getInt(userCursor.getColumnIndex("colTextOtklad")));
                                        }
                                        // Progress reads (total - remaining + 1)/total:
                                        // colTextOtklad 3 with 3 remaining shows (1/3), and after
                                        // one correct entry (2/3). textRandom(0) also stores the
                                        // expected string in pravTextOtklad.
                                        tv_et.setText(textRandom(0) + " (" + String.valueOf(userCursor.getInt(userCursor.getColumnIndex("colTextOtklad")) - int_colTextOtklad + 1) + "/" + userCursor.getInt(userCursor.getColumnIndex("colTextOtklad")) + ")");
                                        tv_et.setVisibility(View.VISIBLE);
                                        btn_editTextOtklad.setVisibility(View.VISIBLE);
                                        btn_editTextOtklad.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Exact, case-sensitive comparison with the last
                                                // text shown. A correct entry lowers and saves the
                                                // counter; at zero the normal screen returns and
                                                // otkladBud snoozes, otherwise a fresh random text
                                                // is shown.
                                                if (et_otklad.getText().toString().equals(pravTextOtklad)) {
                                                    et_otklad.setText("");
                                                    int_colTextOtklad--;
                                                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                                                    ed.putInt("colTextOtklad", int_colTextOtklad);
                                                    ed.apply();
                                                    if (int_colTextOtklad == 0) {
                                                        et_otklad.setVisibility(View.INVISIBLE);
                                                        btn_editTextOtklad.setVisibility(View.INVISIBLE);
                                                        tv_et.setVisibility(View.INVISIBLE);
                                                        btn_audioOtklad.setVisibility(View.INVISIBLE);
                                                        btn_otklBud.setVisibility(View.VISIBLE);
                                                        tv_nameAlarm.setVisibility(View.VISIBLE);
                                                        InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(Alarm.INPUT_METHOD_SERVICE);
                                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                        otkladBud();
                                                    } else {
                                                        tv_et.setText(textRandom(0) + " (" + String.valueOf(userCursor.getInt(userCursor.getColumnIndex("colTextOtklad")) - int_colTextOtklad + 1) + "/" + userCursor.getInt(userCursor.getColumnIndex("colTextOtklad")) + ")");
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), R.string.Ne_verno, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        // The extra button hides itself and starts AlarmService
                                        // with vklOrVikl set to "2". It acts once per showing of
                                        // the challenge.
                                        btn_audioOtklad.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                btn_audioOtklad.setVisibility(View.INVISIBLE);
                                                SharedPreferences.Editor ed = sp_nomerBud.edit();
                                                ed.putString("vklOrVikl", "2");
                                                ed.apply();
                                                final Intent serviceIntent = new Intent(getApplicationContext(), AlarmService.class);
                                                startService(serviceIntent);
                                            }
                                        });
                                        break;
                                    // Long-press and shake snoozes are handled by the long-click
                                    // listener and onSensorChanged.
                                    case "3":
                                    case "8":
                                        break;
                                    // Arithmetic challenge with the same flow as the text one;
                                    // mathPrimer(0) stores the expected number in int_otvetOtklad.
                                    case "6":
                                        btn_otkladBud.setVisibility(View.INVISIBLE);
                                        et_otklad.setVisibility(View.VISIBLE);
                                        et_otklad.setHint("?");
                                        btn_audioOtklad.setVisibility(View.VISIBLE);
                                        btn_otklBud.setVisibility(View.GONE);
                                        tv_nameAlarm.setVisibility(View.GONE);
                                        et_otklad.requestFocus();
                                        InputMethodManager imm11 = (android.view.inputmethod.InputMethodManager) getSystemService(Alarm.INPUT_METHOD_SERVICE);
                                        imm11.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        if (sp_nomerBud.getInt("perZapColPrimOtklad", 1) == 1) {
                                            int_colPrimOtklad = userCursor.getInt(userCursor.getColumnIndex("colPrimOtklad"));
                                            SharedPreferences.Editor ed = sp_nomerBud.edit();
                                            ed.putInt("perZapColPrimOtklad", 0);
                                            ed.putInt("colPrimOtklad", int_colPrimOtklad);
                                            ed.apply();
                                        } else {
                                            int_colPrimOtklad = sp_nomerBud.getInt("colPrimOtklad", userCursor.getInt(userCursor.getColumnIndex("colPrimOtklad")));
                                        }
                                        tv_et.setText(mathPrimer(0) + " = ? (" + String.valueOf(userCursor.getInt(userCursor.getColumnIndex("colPrimOtklad")) - int_colPrimOtklad + 1) + "/" + userCursor.getInt(userCursor.getColumnIndex("colPrimOtklad")) + ")");
                                        tv_et.setVisibility(View.VISIBLE);
                                        btn_editTextOtklad.setVisibility(View.VISIBLE);
                                        btn_editTextOtklad.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The answer is compared as text: for 7 * 8 - 20
                                                // only "36" is accepted, while "036" or " 36" are
                                                // refused.
                                                if (et_otklad.getText().toString().equals(String.valueOf(int_otvetOtklad))) {
                                                    et_otklad.setText("");
                                                    int_colPrimOtklad--;
                                                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                                                    ed.putInt("colPrimOtklad", int_colPrimOtklad);
                                                    ed.apply();
                                                    if (int_colPrimOtklad == 0) {
                                                        et_otklad.setVisibility(View.INVISIBLE);
                                                        btn_editTextOtklad.setVisibility(View.INVISIBLE);
                                                        tv_et.setVisibility(View.INVISIBLE);
                                                        btn_audioOtklad.setVisibility(View.INVISIBLE);
                                                        btn_otklBud.setVisibility(View.VISIBLE);
                                                        tv_nameAlarm.setVisibility(View.VISIBLE);
                                                        InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(Alarm.INPUT_METHOD_SERVICE);
                                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                        otkladBud();
                                                    } else {
                                                        tv_et.setText(mathPrimer(0) + " = ? (" + String.valueOf(userCursor.getInt(userCursor.getColumnIndex("colPrimOtklad")) - int_colPrimOtklad + 1) + "/" + userCursor.getInt(userCursor.getColumnIndex("colPrimOtklad")) + ")");
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), R.string.Ne_verno, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        btn_audioOtklad.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                btn_audioOtklad.setVisibility(View.INVISIBLE);
                                                SharedPreferences.Editor ed = sp_nomerBud.edit();
                                                ed.putString("vklOrVikl", "2");
                                                ed.apply();
                                                final Intent serviceIntent = new Intent(getApplicationContext(), AlarmService.class);
                                                startService(serviceIntent);
                                            }
                                        });
                                        break;
                                    // Phrase challenge. Input is forced to capitals and the check
                                    // upper-cases the entry, so only a stored frazaOtklad in
                                    // capitals can match; a stored "WAKE UP" accepts a typed "wake
                                    // up".
                                    case "7":
                                        btn_otkladBud.setVisibility(View.GONE);
                                        btn_otklBud.setVisibility(View.GONE);
                                        et_otklad.setVisibility(View.VISIBLE);
                                        btn_audioOtklad.setVisibility(View.VISIBLE);
                                        tv_nameAlarm.setVisibility(View.GONE);
                                        et_otklad.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                                        et_otklad.requestFocus();
                                        InputMethodManager imm111 = (android.view.inputmethod.InputMethodManager) getSystemService(Alarm.INPUT_METHOD_SERVICE);
                                        imm111.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        if (sp_nomerBud.getInt("perZapColFrazaOtklad", 1) == 1) {
                                            int_colFrazaOtklad = userCursor.getInt(userCursor.getColumnIndex("colFrazaOtklad"));
                                            SharedPreferences.Editor ed = sp_nomerBud.edit();
                                            ed.putInt("perZapColFrazaOtklad", 0);
                                            ed.putInt("colFrazaOtklad", int_colFrazaOtklad);
                                            ed.apply();
                                        } else {
                                            int_colFrazaOtklad = sp_nomerBud.getInt("colFrazaOtklad", userCursor.getInt(userCursor.getColumnIndex("colFrazaOtklad")));
                                        }
                                        tv_et.setText(userCursor.getString(userCursor.getColumnIndex("frazaOtklad")) + " (" + String.valueOf(userCursor.getInt(userCursor.getColumnIndex("colFrazaOtklad")) - int_colFrazaOtklad + 1) + "/" + userCursor.getInt(userCursor.getColumnIndex("colFrazaOtklad")) + ")");
                                        tv_et.setVisibility(View.VISIBLE);
                                        btn_editTextOtklad.setVisibility(View.VISIBLE);
                                        btn_editTextOtklad.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (et_otklad.getText().toString().toUpperCase().equals(userCursor.getString(userCursor.getColumnIndex("frazaOtklad")))) {
                                                    et_otklad.setText("");
                                                    int_colFrazaOtklad--;
                                                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                                                    ed.putInt("colFrazaOtklad", int_colFrazaOtklad);
                                                    ed.apply();
                                                    if (int_colFrazaOtklad == 0) {
                                                        et_otklad.setVisibility(View.INVISIBLE);
                                                        btn_editTextOtklad.setVisibility(View.INVISIBLE);
                                                        tv_et.setVisibility(View.INVISIBLE);
                                                        btn_audioOtklad.setVisibility(View.INVISIBLE);
                                                        btn_otklBud.setVisibility(View.VISIBLE);
                                                        tv_nameAlarm.setVisibility(View.VISIBLE);
                                                        InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(Alarm.INPUT_METHOD_SERVICE);
                                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                        otkladBud();
                                                    } else {
                                                        tv_et.setText(userCursor.getString(userCursor.getColumnIndex("frazaOtklad")) + " (" + String.valueOf(userCursor.getInt(userCursor.getColumnIndex("colFrazaOtklad")) - int_colFrazaOtklad + 1) + "/" + userCursor.getInt(userCursor.getColumnIndex("colFrazaOtklad")) + ")");
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), R.string.Ne_verno, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        btn_audioOtklad.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                btn_audioOtklad.setVisibility(View.INVISIBLE);
                                                SharedPreferences.Editor ed = sp_nomerBud.edit();
                                                ed.putString("vklOrVikl", "2");
                                                ed.apply();
                                                final Intent serviceIntent = new Intent(getApplicationContext(), AlarmService.class);
                                                startService(serviceIntent);
                                            }
                                        });
                                        break;
                                }
                            }
                            break;
                        // Long-press off mode "2" is handled by the long-click listener, whose
                        // false return lets this click through afterwards.
                        case R.id.btn_otklBud:
                            if (userCursor.getInt(userCursor.getColumnIndex("otklPo")) != 2) {
                                switch (userCursor.getString(userCursor.getColumnIndex("otklPo"))) {
                                    // A press only shows a long, centered notice. The message view
                                    // lookup may return null, hence the check.
                                    case "0":
                                        Toast toast=Toast.makeText(getApplicationContext(), R.string.autoOtklSrab, Toast.LENGTH_LONG);
                                        TextView toastText = (TextView) toast.getView().findViewById(android.R.id.message);
                                        if (toastText != null) {
                                            toastText.setGravity(Gravity.CENTER);
                                        }
                                        toast.show();
                                        break;
                                    // Plain press switches the alarm off.
                                    case "1":
                                        viklBud();
                                        break;
                                    // Volume-key off mode: the notice depends on whether the
                                    // volume keys also snooze (otkladPo 4). Each branch ends in
                                    // its own break, so neither falls through to case "4".
                                    case "3":
                                        if (userCursor.getInt(userCursor.getColumnIndex("otkladPo")) == 4) {
                                            Toast toast1=Toast.makeText(getApplicationContext(), R.string.otklSrab, Toast.LENGTH_LONG);
                                            TextView toastText1 = (TextView) toast1.getView().findViewById(android.R.id.message);
                                            if (toastText1 != null) {
                                                toastText1.setGravity(Gravity.CENTER);
                                            }
                                            toast1.show();
                                            break;
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.press_bokKnop, Toast.LENGTH_SHORT).show();
                                            break;
                                        }
                                    // Typed-text off challenge, mirroring the snooze one with
                                    // et_alarm, tv_Otkl and the *Otkl counters. The info and time
                                    // views are removed from the layout while typing.
                                    case "4":
                                        btn_otkladBud.setVisibility(View.INVISIBLE);
                                        btn_otklBud.setVisibility(View.INVISIBLE);
                                        tv_nameAlarm.setVisibility(View.GONE);
                                        tv_otkladInfo.setVisibility(View.GONE);
                                        tv_otkladTime.setVisibility(View.GONE);
                                        et_alarm.setVisibility(View.VISIBLE);
                                        et_alarm.requestFocus();
                                        InputMethodManager imm11 = (android.view.inputmethod.InputMethodManager) getSystemService(Alarm.INPUT_METHOD_SERVICE);
                                        imm11.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        if (sp_nomerBud.getInt("perZapColTextOtkl", 1) == 1) {
                                            int_colTextOtkl = userCursor.getInt(userCursor.getColumnIndex("colTextOtkl"));
                                            SharedPreferences.Editor ed = sp_nomerBud.edit();
                                            ed.putInt("perZapColTextOtkl", 0);
                                            ed.putInt("colTextOtkl", int_colTextOtkl);
                                            ed.apply();
                                        } else {
                                            int_colTextOtkl = sp_nomerBud.getInt("colTextOtkl", userCursor.getInt(userCursor.getColumnIndex("colTextOtkl")));
                                        }
                                        tv_Otkl.setText(textRandom(1) + " (" + String.valueOf(userCursor.getInt(userCursor.getColumnIndex("colTextOtkl")) - int_colTextOtkl + 1) + "/" + userCursor.getInt(userCursor.getColumnIndex("colTextOtkl")) + ")");
                                        tv_Otkl.setVisibility(View.VISIBLE);
                                        btn_editText.setVisibility(View.VISIBLE);
                                        btn_editText.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Exact, case-sensitive match with pravTextOtkl.
                                                // Each correct entry lowers and saves the counter
                                                // and shows a new text until it reaches zero.
                                                if (et_alarm.getText().toString().equals(pravTextOtkl)) {
                                                    et_alarm.setText("");
                                                    int_colTextOtkl--;
                                                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                                                    ed.putInt("colTextOtkl", int_colTextOtkl);
                                                    ed.apply();
                                                    // Reaching zero goes straight to viklBud, which
                                                    // finishes the activity, so the views are not
                                                    // restored here.
                                                    if (int_colTextOtkl == 0) {
                                                        InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(Alarm.INPUT_METHOD_SERVICE);
                                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                        viklBud();
                                                    } else {
                                                        tv_Otkl.setText(textRandom(1) + " (" + String.valueOf(userCursor.getInt(userCursor.getColumnIndex("colTextOtkl")) - int_colTextOtkl + 1) + "/" + userCursor.getInt(userCursor.getColumnIndex("colTextOtkl")) + ")");
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), R.string.Ne_verno, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        // The extra audio button is offered only when the ring is
                                        // not snoozed.
                                        if (sp_nomerBud.getInt("otklad", 0) == 0) {
                                            btn_audioOtklad.setVisibility(View.VISIBLE);
                                            btn_audioOtklad.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    btn_audioOtklad.setVisibility(View.INVISIBLE);
                                                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                                                    ed.putString("vklOrVikl", "2");
                                                    ed.apply();
                                                    final Intent serviceIntent = new Intent(getApplicationContext(), AlarmService.class);
                                                    startService(serviceIntent);
                                                }
                                            });
                                        }
                                        break;
                                    // Arithmetic off challenge; mathPrimer(1) stores the expected
                                    // number in int_otvetOtkl, compared as decimal text.
                                    case "5":
                                        btn_otkladBud.setVisibility(View.INVISIBLE);
                                        btn_otklBud.setVisibility(View.INVISIBLE);
                                        et_alarm.setVisibility(View.VISIBLE);
                                        et_alarm.setHint("?");
                                        tv_Otkl.setVisibility(View.VISIBLE);
                                        tv_nameAlarm.setVisibility(View.GONE);
                                        tv_otkladInfo.setVisibility(View.GONE);
                                        tv_otkladTime.setVisibility(View.GONE);
                                        et_alarm.requestFocus();
                                        InputMethodManager imm1 = (android.view.inputmethod.InputMethodManager) getSystemService(Alarm.INPUT_METHOD_SERVICE);
                                        imm1.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        if (sp_nomerBud.getInt("perZapColPrimOtkl", 1) == 1) {
                                            int_colPrimOtkl = userCursor.getInt(userCursor.getColumnIndex("colPrimOtkl"));
                                            SharedPreferences.Editor ed = sp_nomerBud.edit();
                                            ed.putInt("perZapColPrimOtkl", 0);
                                            ed.putInt("colPrimOtkl", int_colPrimOtkl);
                                            ed.apply();
                                        } else {
                                            int_colPrimOtkl = sp_nomerBud.getInt("colPrimOtkl", userCursor.getInt(userCursor.getColumnIndex("colPrimOtkl")));
                                        }
                                        tv_Otkl.setText(mathPrimer(1) + " = ? (" + String.valueOf(userCursor.getInt(userCursor.getColumnIndex("colPrimOtkl")) - int_colPrimOtkl + 1) + "/" + userCursor.getInt(userCursor.getColumnIndex("colPrimOtkl")) + ")");
                                        btn_editText.setVisibility(View.VISIBLE);
                                        btn_editText.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (et_alarm.getText().toString().equals(String.valueOf(int_otvetOtkl))) {
                                                    et_alarm.setText("");
                                                    int_colPrimOtkl--;
                                                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                                                    ed.putInt("colPrimOtkl", int_colPrimOtkl);
                                                    ed.apply();
                                                    if (int_colPrimOtkl == 0) {
                                                        InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(Alarm.INPUT_METHOD_SERVICE);
                                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                        viklBud();
                                                    } else {
                                                        tv_Otkl.setText(mathPrimer(1) + " = ? (" + String.valueOf(userCursor.getInt(userCursor.getColumnIndex("colPrimOtkl")) - int_colPrimOtkl + 1) + "/" + userCursor.getInt(userCursor.getColumnIndex("colPrimOtkl")) + ")");
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), R.string.Ne_verno, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        if (sp_nomerBud.getInt("otklad", 0) == 0) {
                                            btn_audioOtklad.setVisibility(View.VISIBLE);
                                            btn_audioOtklad.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    btn_audioOtklad.setVisibility(View.INVISIBLE);
                                                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                                                    ed.putString("vklOrVikl", "2");
                                                    ed.apply();
                                                    final Intent serviceIntent = new Intent(getApplicationContext(), AlarmService.class);
                                                    startService(serviceIntent);
                                                }
                                            });
                                        }
                                        break;
                                    // Phrase off challenge with frazaOtkl. The same capitals rule
                                    // applies: the entry is upper-cased before comparing with the
                                    // stored phrase.
                                    case "6":
                                        btn_otkladBud.setVisibility(View.INVISIBLE);
                                        btn_otklBud.setVisibility(View.INVISIBLE);
                                        et_alarm.setVisibility(View.VISIBLE);
                                        et_alarm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                                        tv_Otkl.setVisibility(View.VISIBLE);
                                        tv_nameAlarm.setVisibility(View.GONE);
                                        tv_otkladInfo.setVisibility(View.GONE);
                                        tv_otkladTime.setVisibility(View.GONE);
                                        et_alarm.requestFocus();
                                        InputMethodManager imm2 = (android.view.inputmethod.InputMethodManager) getSystemService(Alarm.INPUT_METHOD_SERVICE);
                                        imm2.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        if (sp_nomerBud.getInt("perZapColFrazaOtkl", 1) == 1) {
                                            int_colFrazaOtkl = userCursor.getInt(userCursor.getColumnIndex("colFrazaOtkl"));
                                            SharedPreferences.Editor ed = sp_nomerBud.edit();
                                            ed.putInt("perZapColFrazaOtkl", 0);
                                            ed.putInt("colFrazaOtkl", int_colFrazaOtkl);
                                            ed.apply();
                                        } else {
                                            int_colFrazaOtkl = sp_nomerBud.getInt("colFrazaOtkl", userCursor.getInt(userCursor.getColumnIndex("colFrazaOtkl")));
                                        }
                                        tv_Otkl.setText(userCursor.getString(userCursor.getColumnIndex("frazaOtkl")) + " (" + String.valueOf(userCursor.getInt(userCursor.getColumnIndex("colFrazaOtkl")) - int_colFrazaOtkl + 1) + "/" + userCursor.getInt(userCursor.getColumnIndex("colFrazaOtkl")) + ")");
                                        btn_editText.setVisibility(View.VISIBLE);
                                        btn_editText.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (et_alarm.getText().toString().toUpperCase().equals(userCursor.getString(userCursor.getColumnIndex("frazaOtkl")))) {
                                                    et_alarm.setText("");
                                                    int_colFrazaOtkl--;
                                                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                                                    ed.putInt("colFrazaOtkl", int_colFrazaOtkl);
                                                    ed.apply();
                                                    if (int_colFrazaOtkl == 0) {
                                                        InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(Alarm.INPUT_METHOD_SERVICE);
                                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                        viklBud();
                                                    } else {
                                                        tv_Otkl.setText(userCursor.getString(userCursor.getColumnIndex("frazaOtkl")) + " (" + String.valueOf(userCursor.getInt(userCursor.getColumnIndex("colFrazaOtkl")) - int_colFrazaOtkl + 1) + "/" + userCursor.getInt(userCursor.getColumnIndex("colFrazaOtkl")) + ")");
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), R.string.Ne_verno, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        if (sp_nomerBud.getInt("otklad", 0) == 0) {
                                            btn_audioOtklad.setVisibility(View.VISIBLE);
                                            btn_audioOtklad.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    btn_audioOtklad.setVisibility(View.INVISIBLE);
                                                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                                                    ed.putString("vklOrVikl", "2");
                                                    ed.apply();
                                                    final Intent serviceIntent = new Intent(getApplicationContext(), AlarmService.class);
                                                    startService(serviceIntent);
                                                }
                                            });
                                        }
                                        break;
                                    // QR mode: scanning runs in BarcodeCaptureActivity under
                                    // request code 1, and onActivityResult checks the result. When
                                    // not snoozed, AlarmService is also started with vklOrVikl "2"
                                    // as the scanner opens.
                                    case "7":
                                        Intent intent = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
                                        startActivityForResult(intent, 1);
                                        if (sp_nomerBud.getInt("otklad", 0) == 0) {
                                            SharedPreferences.Editor ed = sp_nomerBud.edit();
                                            ed.putString("vklOrVikl", "2");
                                            ed.apply();
                                            final Intent serviceIntent = new Intent(getApplicationContext(), AlarmService.class);
                                            startService(serviceIntent);
                                        }
                                        break;
                                    // Shake mode is handled in onSensorChanged.
                                    case "8":
                                        break;
                                }
                            }
                            break;
                    }
                }
            };
            // A long press acts only in the long-press modes: otklPo "2" switches off, and
            // otkladPo "3" snoozes.
            View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_otklBud:
                            switch (userCursor.getString(userCursor.getColumnIndex("otklPo"))) {
                                case "0":
                                case "1":
                                    break;
                                case "2":
                                    viklBud();
                                    break;
                                case "3":
                                case "4":
                                case "5":
                                case "6":
                                case "7":
                                case "8":
                                    break;
                            }
                            break;
                        case R.id.btn_otkladBud:
                            switch (userCursor.getString(userCursor.getColumnIndex("otkladPo"))) {
                                case "0":
                                case "1":
                                case "2":
                                case "4":
                                case "5":
                                case "6":
                                case "7":
                                    break;
                                case "3":
                                    otkladBud();
                                    break;
                            }
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the click listener also runs
                    // after a long press; its guards for these two modes make that call do
                    // nothing.
                    return false;
                }
            };
            btn_otkladBud.setOnClickListener(onClickListener);
            btn_otklBud.setOnClickListener(onClickListener);
            btn_otkladBud.setOnLongClickListener(onLongClickListener);
            btn_otklBud.setOnLongClickListener(onLongClickListener);
        } else {
            if (sp_nomerBud.getInt("nadoLiMain", 0) == 1) {
                SharedPreferences.Editor ed = sp_nomerBud.edit();
                ed.putInt("nadoLiMain", 0);
                ed.apply();
            } else {
                final Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the QR scan started for otklPo "7". A barcode whose displayValue equals
        // qrCodOtkl switches the alarm off, and a different code shows a notice so the user can
        // press and scan again. A success without data, or any other result code, is only logged.
        if (requestCode == 1) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    if (barcode.displayValue.equals(userCursor.getString(userCursor.getColumnIndex("qrCodOtkl")))) {
                        viklBud();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.Ne_verno), Toast.LENGTH_SHORT);
                        TextView toastText = (TextView) toast.getView().findViewById(android.R.id.message);
                        if (toastText != null) {
                            toastText.setGravity(Gravity.CENTER);
                        }
                        toast.show();
                    }
                } else {
                    Log.e("TAG", "No barcode captured, intent data is null");
                }
            } else {
                Log.e("QR_Alrm", String.format(getString(R.string.barcode_error),
                        CommonStatusCodes.getStatusCodeString(resultCode)));
            }
        }
    }
    /**
     * Starts the automatic snooze. The autoOtklad column is copied into the autoOtkladCherez
     * preference and the autoOtklad preference is cleared, so onCreate does not start the service
     * again in this ring; viklBud sets it back to 1.
     */
    public void autoOtkladBud() {
        final Intent serviceIntent = new Intent(this, AutoOtkladService.class);
        SharedPreferences.Editor ed = sp_nomerBud.edit();
        ed.putInt("autoOtkladCherez", userCursor.getInt(userCursor.getColumnIndex("autoOtklad")));
        ed.putInt("autoOtklad", 0);
        ed.apply();
        Log.e("int_autoOtkladCherez", userCursor.getString(userCursor.getColumnIndex("autoOtklad")));
        startService(serviceIntent);
    }
    /**
     * Snoozes once. It lowers and saves the allowance, marks the ring as snoozed (otklad = 1) and
     * stores interMegOtklad in otkladCherez. It also sets the three snooze challenge flags so the
     * next snooze challenge starts from its full count. Preferences are applied before
     * AlarmService and OtkladService start. Example: colOtklad 3 becomes 2.
     */
    public void otkladBud() {
        Log.e("\u041a\u043e\u043b \u043e\u0442\u043a\u043b\u0430\u0434\u044b\u0432\u0430\u043d\u0438\u0439 \u0434\u043e", "" + int_colOtklad);
        int_colOtklad--;
        SharedPreferences.Editor ed = sp_nomerBud.edit();
        ed.putString("vklOrVikl", "0");
        ed.putInt("colOtklad", int_colOtklad);
        ed.putInt("otklad", 1);
        ed.putInt("otkladCherez", userCursor.getInt(userCursor.getColumnIndex("interMegOtklad")));
        ed.putInt("perZapColTextOtklad", 1);
        ed.putInt("perZapColPrimOtklad", 1);
        ed.putInt("perZapColFrazaOtklad", 1);
        ed.apply();
        final Intent serviceIntent = new Intent(this, AlarmService.class);
        startService(serviceIntent);
        Log.e("\u041a\u043e\u043b \u043e\u0442\u043a\u043b\u0430\u0434\u044b\u0432\u0430\u043d\u0438\u0439 \u043f\u043e\u0441\u043b\u0435", "" + int_colOtklad);
        tv_otkladInfo.setVisibility(View.VISIBLE);
        btn_otkladBud.setVisibility(View.INVISIBLE);
        tv_otkladTime.setVisibility(View.VISIBLE);
        final Intent serviceOtkladIntent = new Intent(this, OtkladService.class);
        startService(serviceOtkladIntent);
        Log.e("int_otkladCherez", userCursor.getString(userCursor.getColumnIndex("interMegOtklad")));
        // The screen no longer needs holding once snoozed.
        if (wl.isHeld()) {
            wl.release();
        }
    }
    /**
     * Switches the ringing alarm off and ends this screen. It resets every per-ring preference,
     * starts AlarmService with vklOrVikl "0", and cancels and stops the snooze and auto-snooze
     * services. It then reschedules the alarm for its next selected weekday or turns it off,
     * updates the next-alarm notification, and calls finish.
     */
    public void viklBud() {
        SharedPreferences.Editor ed = sp_nomerBud.edit();
        // If the ring was snoozed, nadoLiMain is set; an onCreate that then finds nothing ringing
        // clears it instead of opening MainActivity.
        if (sp_nomerBud.getInt("otklad", 0) == 1) {
            ed.putInt("nadoLiMain", 1);
        }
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
        final Intent serviceIntent = new Intent(this, AlarmService.class);
        startService(serviceIntent);
        // The services' static timers are cancelled before the services are stopped; a null timer
        // is skipped.
        if (OtkladService.timer != null) {
            OtkladService.timer.cancel();
        }
        if (AutoOtkladService.timer != null) {
            AutoOtkladService.timer.cancel();
        }
        final Intent serviceIntent2 = new Intent(this, OtkladService.class);
        stopService(serviceIntent2);
        final Intent serviceIntent3 = new Intent(this, AutoOtkladService.class);
        stopService(serviceIntent3);
        // Weekday flags of the alarm, where 1 marks a selected day. With at least one selected the
        // alarm repeats and gets a new trigger time; with none it is only switched off (on_off =
        // 0).
        int int_pon = userCursor.getInt(userCursor.getColumnIndex("pon"));
        int int_vto = userCursor.getInt(userCursor.getColumnIndex("vto"));
        int int_sre = userCursor.getInt(userCursor.getColumnIndex("sre"));
        int int_che = userCursor.getInt(userCursor.getColumnIndex("che"));
        int int_pyt = userCursor.getInt(userCursor.getColumnIndex("pyt"));
        int int_sub = userCursor.getInt(userCursor.getColumnIndex("sub"));
        int int_vos = userCursor.getInt(userCursor.getColumnIndex("vos"));
        if (int_pon == 1 || int_vto == 1 || int_sre == 1 || int_che == 1 || int_pyt == 1 || int_sub == 1 || int_vos == 1) {
            final Calendar calendar = Calendar.getInstance();
            final Calendar calendar_currentTime = Calendar.getInstance();
            // Hour and minute are taken from the stored time_long in the default time zone and
            // placed on today's date with seconds zeroed; the day is moved forward below.
            SimpleDateFormat sdf_Hour = new SimpleDateFormat("HH");
            SimpleDateFormat sdf_Min = new SimpleDateFormat("mm");
            String dateStringHour = sdf_Hour.format(userCursor.getLong(userCursor.getColumnIndex("time_long")));
            String dateStringMinute = sdf_Min.format(userCursor.getLong(userCursor.getColumnIndex("time_long")));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateStringHour));
            calendar.set(Calendar.MINUTE, Integer.parseInt(dateStringMinute));
            calendar.set(Calendar.SECOND, 0);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the current index plus 6 is at
            // most 13, inside the 15-entry table.
            int int_current_day_of_week = calendar_currentTime.get(Calendar.DAY_OF_WEEK);
            Log.e("Alarm", "\u0422\u0435\u043a\u0443\u0449\u0438\u0439 \u0434\u0435\u043d\u044c: " + int_current_day_of_week);
            // Indexed by Calendar.DAY_OF_WEEK (1 = Sunday), repeated so that the next six days can be looked up without wrapping
            int[] days_of_week = new int[15];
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
            // Today is selected: today is kept if the time is still ahead. Otherwise the alarm
            // moves to the nearest selected day among the next six, or to the same weekday a week
            // later if today is the only one. Example: Wednesday (4), 07:00 passed, Wed and Fri
            // set: index 5 is 0 and index 6 is 1, so +2 days.
            if (days_of_week[int_current_day_of_week] == 1) {
                if (calendar.before(calendar_currentTime)) {
                    if (days_of_week[int_current_day_of_week + 1] == 0 && days_of_week[int_current_day_of_week + 2] == 0 && days_of_week[int_current_day_of_week + 3] == 0 && days_of_week[int_current_day_of_week + 4] == 0 && days_of_week[int_current_day_of_week + 5] == 0 && days_of_week[int_current_day_of_week + 6] == 0) {
                        calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 7);
                    } else if (days_of_week[int_current_day_of_week + 1] == 1) {
                        calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 1);
                    } else if (days_of_week[int_current_day_of_week + 2] == 1) {
                        calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 2);
                    } else if (days_of_week[int_current_day_of_week + 3] == 1) {
                        calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 3);
                    } else if (days_of_week[int_current_day_of_week + 4] == 1) {
                        calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 4);
                    } else if (days_of_week[int_current_day_of_week + 5] == 1) {
                        calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 5);
                    } else if (days_of_week[int_current_day_of_week + 6] == 1) {
                        calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 6);
                    }
                }
            } else if (days_of_week[int_current_day_of_week + 1] == 1) {
                // Today is not selected: the alarm moves to the nearest selected day within six
                // days, which exists because some day is set. Example: Friday (6) with only Monday
                // set: indices 7 and 8 are 0 and 9 is 1, so +3. A day-of-month overflow such as 30
                // + 3 rolls into the next month because Calendar is lenient by default.
                calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 1);
            } else if (days_of_week[int_current_day_of_week + 2] == 1) {
                calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 2);
            } else if (days_of_week[int_current_day_of_week + 3] == 1) {
                calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 3);
            } else if (days_of_week[int_current_day_of_week + 4] == 1) {
                calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 4);
            } else if (days_of_week[int_current_day_of_week + 5] == 1) {
                calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 5);
            } else if (days_of_week[int_current_day_of_week + 6] == 1) {
                calendar.set(Calendar.DAY_OF_MONTH, calendar_currentTime.get(Calendar.DAY_OF_MONTH) + 6);
            }
            // The broadcast carries the alarm id as nomerBud.
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("nomerBud", userCursor.getLong(userCursor.getColumnIndex("_id")));
            // The request code is the alarm's _id, so each alarm gets its own PendingIntent and
            // scheduling it again replaces that alarm's earlier trigger.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, userCursor.getInt(userCursor.getColumnIndex("_id")), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // API 23 and above use setExactAndAllowWhileIdle so the alarm fires in Doze; 19 to 22
            // need setExact because set is inexact there; older versions use set.
            if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
            Log.e("Alarm", calendar.get(Calendar.HOUR_OF_DAY) + " " + calendar.get(Calendar.MINUTE) + " " + calendar.get(Calendar.DAY_OF_WEEK) + " \u0414\u0435\u043d\u044c \u043d\u0435\u0434\u0435\u043b\u0438 \u0432 \u043c\u0435\u0441\u044f\u0446\u0435: " + calendar.get(Calendar.DAY_OF_MONTH));
            // The new trigger time is stored with on_off = 1, which the next-alarm scan below
            // selects.
            ContentValues cv = new ContentValues();
            cv.put("time_long", calendar.getTimeInMillis());
            cv.put("on_off", 1);
            database.update("alarm", cv, "_id= ?", new String[]{str_nomerBud});
        } else {
            // A one-off alarm is turned off in the table.
            ContentValues cv = new ContentValues();
            cv.put("on_off", 0);
            database.update("alarm", cv, "_id= ?", new String[]{str_nomerBud});
        }
        String table = "alarm";
        String selection = "on_off = ?";
        String[] selectionArgs = {"1"};
        // This local cursor hides the field of the same name for the rest of the method. It lists
        // every enabled alarm and is closed in both branches.
        Cursor userCursor = database.query(table, null, selection, selectionArgs, null, null, null);
        Log.e("userCursor", "getCount: " + userCursor.getCount());
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // With no enabled alarm, notification 5 is removed.
        if (userCursor.getCount() == 0) {
            nm.cancel(5);
            userCursor.close();
        } else {
            userCursor.moveToFirst();
            // Seconds until each enabled alarm; a time already past gives a negative value. The
            // int cast holds about 68 years of seconds.
            final int[] next_alarm = new int[userCursor.getCount()];
            Calendar calendar = Calendar.getInstance();
            Calendar calendar_currentTime = Calendar.getInstance();
            int i;
            for (i = 0; i < userCursor.getCount(); i++) {
                calendar.setTimeInMillis(userCursor.getLong(userCursor.getColumnIndex("time_long")));
                long l_ostalos = calendar.getTimeInMillis() - calendar_currentTime.getTimeInMillis();
                next_alarm[i] = (int) (l_ostalos / 1000);
                Log.e("ostalos_sec", "int: " + (int) (l_ostalos / 1000) + " long " + l_ostalos / 1000);
                userCursor.moveToNext();
            }
            // Pick the alarm with the fewest seconds remaining
            int int_nextAlarm = 0;
            for (i = 0; i < next_alarm.length; i++) {
                // The strict comparison keeps the first row on ties: {3600, 120, 120} picks index
                // 1.
                if (next_alarm[int_nextAlarm] > next_alarm[i]) {
                    int_nextAlarm = i;
                }
            }
            Log.e("int_nextAlarm", " " + int_nextAlarm);
            userCursor.moveToPosition(int_nextAlarm);
            String dateString;
            // The pattern follows the device's 12/24-hour setting, in the default locale: "Monday,
            // 7:05 AM" or "Monday, 07:05".
            if (!DateFormat.is24HourFormat(this)) {
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, h:mm a");
                dateString = sdf.format(userCursor.getLong(userCursor.getColumnIndex("time_long")));
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, HH:mm");
                dateString = sdf.format(userCursor.getLong(userCursor.getColumnIndex("time_long")));
            }
            // Tapping the notification opens MainActivity; FLAG_CANCEL_CURRENT replaces any
            // earlier PendingIntent with request code 0.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_next_alarm).setContentTitle(getString(R.string.next_alarm)).setContentText(dateString);
            Notification notification = builder.build();
            // FLAG_ONGOING_EVENT keeps the notification from being swiped away. Id 5 matches the
            // cancel call above, so each update replaces the previous one.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            nm.notify(5, notification);
            userCursor.close();
        }
        // The activity closes after every switch-off, whichever path called viklBud.
        finish();
    }
    /**
     * Builds a ten-part random string from the first ten entries of array_123 (indices 0 to 9,
     * repeats allowed) and keeps it as the expected answer. i == 0 is for the snooze challenge and
     * any other value for switching off. The array needs at least ten entries.
     */
    public String textRandom(int i) {
        String[] abc = getResources().getStringArray(R.array.array_123);
        String pravText;
        Random random = new Random();
        if (i == 0) {
            pravTextOtklad = abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)];
            pravText = pravTextOtklad;
        } else {
            pravTextOtkl = abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)] + abc[random.nextInt(10)];
            pravText = pravTextOtkl;
        }
        return pravText;
    }
    /**
     * Creates a random arithmetic task, stores its result for the snooze (i == 0) or off (other i)
     * check, and returns only the expression. Half the tasks add or subtract three numbers from 0
     * to 100. The rest mix one single-digit product with a number from 0 to 100, in either order;
     * standard precedence applies, so 5 + 3 * 4 is 17.
     */
    public String mathPrimer(int i) {
        final Random random = new Random();
        String str_primer = "";
        int int_first, int_second, int_third;
        int int_tablUmn = random.nextInt(2);
        int int_otvet = 0;
        if (int_tablUmn == 0) {
            // Redraws until the result is not negative; a negative draw leaves str_primer
            // unchanged. Example: 10 - 40 - 5 = -35 is rejected, while 50 - 20 + 7 = 37 is kept.
            do {
                int_first = random.nextInt(101);
                int_second = random.nextInt(101);
                int_third = random.nextInt(101);
                switch (random.nextInt(4)) {
                    case 0:
                        int_otvet = int_first + int_second + int_third;
                        if (int_otvet >= 0) {
                            str_primer = int_first + " + " + int_second + " + " + int_third;
                        }
                        break;
                    case 1:
                        int_otvet = int_first + int_second - int_third;
                        if (int_otvet >= 0) {
                            str_primer = int_first + " + " + int_second + " - " + int_third;
                        }
                        break;
                    case 2:
                        int_otvet = int_first - int_second - int_third;
                        if (int_otvet >= 0) {
                            str_primer = int_first + " - " + int_second + " - " + int_third;
                        }
                        break;
                    case 3:
                        int_otvet = int_first - int_second + int_third;
                        if (int_otvet >= 0) {
                            str_primer = int_first + " - " + int_second + " + " + int_third;
                        }
                        break;
                }
            } while (int_otvet < 0);
        } else {
            // Product first: a and b are 0 to 9 and c is 0 to 100, e.g. 7 * 8 - 20 = 36. A
            // subtraction that goes below zero is redrawn.
            int int_tablUmn1or2 = random.nextInt(2);
            if (int_tablUmn1or2 == 0) {
                do {
                    int_first = random.nextInt(10);
                    int_second = random.nextInt(10);
                    int_third = random.nextInt(101);
                    switch (random.nextInt(2)) {
                        case 0:
                            int_otvet = int_first * int_second + int_third;
                            if (int_otvet >= 0) {
                                str_primer = int_first + " * " + int_second + " + " + int_third;
                            }
                            break;
                        case 1:
                            int_otvet = int_first * int_second - int_third;
                            if (int_otvet >= 0) {
                                str_primer = int_first + " * " + int_second + " - " + int_third;
                            }
                            break;
                    }
                } while (int_otvet < 0);
            } else {
                do {
                    // Product last: 5 - 3 * 4 = -7 is redrawn, while 100 - 9 * 9 = 19 is kept.
                    int_first = random.nextInt(101);
                    int_second = random.nextInt(10);
                    int_third = random.nextInt(10);
                    switch (random.nextInt(2)) {
                        case 0:
                            int_otvet = int_first + int_second * int_third;
                            if (int_otvet >= 0) {
                                str_primer = int_first + " + " + int_second + " * " + int_third;
                            }
                            break;
                        case 1:
                            int_otvet = int_first - int_second * int_third;
                            if (int_otvet >= 0) {
                                str_primer = int_first + " - " + int_second + " * " + int_third;
                            }
                            break;
                    }
                } while (int_otvet < 0);
            }
        }
        // The answer goes to int_otvetOtklad or int_otvetOtkl, which the submit handlers compare
        // with the typed text.
        if (i == 0) {
            int_otvetOtklad = int_otvet;
        } else {
            int_otvetOtkl = int_otvet;
        }
        return str_primer;
    }
    /**
     * Volume up, down and mute act alike: they switch off when the volume keys are the off method,
     * and snooze when they are the snooze method and snoozes remain. These keys, power and back
     * are consumed (true); every other key gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The three checks exclude one another, so one press does at most one thing. It
                // switches off when only the off method uses the keys, or when both use them and
                // no snoozes remain; otherwise it snoozes if not yet snoozed. Example: otklPo 3,
                // otkladPo 4, two snoozes left: the press snoozes.
                if (userCursor.getInt(userCursor.getColumnIndex("otklPo")) == 3 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) != 4) {
                    viklBud();
                }
                if (userCursor.getInt(userCursor.getColumnIndex("otklPo")) == 3 && int_colOtklad == 0 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) == 4) {
                    viklBud();
                }
                if (userCursor.getInt(userCursor.getColumnIndex("otkladPo")) == 4 && sp_nomerBud.getInt("otklad", 0) == 0 && int_colOtklad != 0) {
                    otkladBud();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (userCursor.getInt(userCursor.getColumnIndex("otklPo")) == 3 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) != 4) {
                    viklBud();
                }
                if (userCursor.getInt(userCursor.getColumnIndex("otklPo")) == 3 && int_colOtklad == 0 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) == 4) {
                    viklBud();
                }
                if (userCursor.getInt(userCursor.getColumnIndex("otkladPo")) == 4 && sp_nomerBud.getInt("otklad", 0) == 0 && int_colOtklad != 0) {
                    otkladBud();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if (userCursor.getInt(userCursor.getColumnIndex("otklPo")) == 3 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) != 4) {
                    viklBud();
                }
                if (userCursor.getInt(userCursor.getColumnIndex("otklPo")) == 3 && int_colOtklad == 0 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) == 4) {
                    viklBud();
                }
                if (userCursor.getInt(userCursor.getColumnIndex("otkladPo")) == 4 && sp_nomerBud.getInt("otklad", 0) == 0 && int_colOtklad != 0) {
                    otkladBud();
                }
                break;
            // The power key is consumed without action.
            case KeyEvent.KEYCODE_POWER:
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back leaves the screen only when otklPo is 0; in every other mode it is
                // swallowed.
                if (userCursor.getInt(userCursor.getColumnIndex("otklPo")) == 0) {
                    finish();
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    /**
     * Turns the screen on and keeps it on for 120000 ms (two minutes). The timeout releases it
     * unless otkladBud or onDestroy does first.
     */
    public void keepScreen() {
        wl.acquire(120000);
        Log.e("KeepScreen", "\u0414\u0435\u0440\u0436\u0438\u043c \u044d\u043a\u0440\u0430\u043d");
    }
    /**
     * Releases what onCreate opened. wl, db and userCursor are created before the ringing check,
     * so they exist even when onCreate finished early.
     */
    @Override
    protected void onDestroy() {
        db.close();
        userCursor.close();
        if (adViewAlarm != null) {
            adViewAlarm.destroy();
        }
        if (wl.isHeld()) {
            wl.release();
        }
        Log.e("Activity", "onDestroy");
        super.onDestroy();
    }
    /**
     * The accelerometer is listened to only while the screen is in the foreground and only in the
     * shake modes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adViewAlarm != null) {
            adViewAlarm.resume();
        }
        if (userCursor.getString(userCursor.getColumnIndex("otkladPo")).equals("8") || userCursor.getString(userCursor.getColumnIndex("otklPo")).equals("8")) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    /**
     * Unregisters under the same condition, since mSensorManager is set only in those modes.
     */
    @Override
    protected void onPause() {
        if (adViewAlarm != null) {
            adViewAlarm.pause();
        }
        super.onPause();
        if (userCursor.getString(userCursor.getColumnIndex("otkladPo")).equals("8") || userCursor.getString(userCursor.getColumnIndex("otklPo")).equals("8")) {
            mSensorManager.unregisterListener(this);
        }
    }
    /**
     * Runs when a new start intent reaches the already running activity. It repeats onCreate's
     * wake-up choices for the current state and re-arms the shake.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Two-minute hold whenever the user must act. The five-second wakes cover the automatic
        // cases: auto snooze with snoozes left, or auto switch-off with none left.
        if (sp_nomerBud.getInt("otklad", 0) == 0 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) != 1 && userCursor.getInt(userCursor.getColumnIndex("otklPo")) != 0) {
            keepScreen();
        }
        if (sp_nomerBud.getInt("otklad", 0) == 0 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) == 1 && int_colOtklad != 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            wl.acquire(5000);
        }
        if (sp_nomerBud.getInt("otklad", 0) == 0 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) == 1 && int_colOtklad == 0 && userCursor.getInt(userCursor.getColumnIndex("otklPo")) != 0) {
            keepScreen();
        }
        if (sp_nomerBud.getInt("otklad", 0) == 0 && userCursor.getInt(userCursor.getColumnIndex("otklPo")) == 0 && int_colOtklad == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            wl.acquire(5000);
        }
        if (sp_nomerBud.getInt("otklad", 0) == 0 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) != 1 && userCursor.getInt(userCursor.getColumnIndex("otklPo")) == 0 && int_colOtklad != 0) {
            keepScreen();
        }
        // Lets the next shake act again.
        boo_sensor = false;
    }
    /**
     * The shake threshold is 25 m/s² above gravity. The branches mirror onKeyDown with mode 8 and
     * exclude one another, and boo_sensor stops one shake from acting twice.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float x_acceleration = sensorEvent.values[0];
        float y_acceleration = sensorEvent.values[1];
        float z_acceleration = sensorEvent.values[2];
        // Acceleration beyond gravity; a hard shake triggers the action
        float Gforce = (float) Math.sqrt(x_acceleration * x_acceleration + y_acceleration * y_acceleration + z_acceleration * z_acceleration);
        float ForceG = Gforce - SensorManager.GRAVITY_EARTH;
        // Example: readings (20, 15, 25) m/s² give a magnitude of about 35.36; minus about 9.81
        // that is about 25.55, just above the threshold.
        if (ForceG > 25 && !boo_sensor) {
            if (userCursor.getInt(userCursor.getColumnIndex("otklPo")) == 8 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) != 8) {
                viklBud();
                boo_sensor = true;
            } else if (userCursor.getInt(userCursor.getColumnIndex("otklPo")) == 8 && int_colOtklad == 0 && userCursor.getInt(userCursor.getColumnIndex("otkladPo")) == 8) {
                viklBud();
                boo_sensor = true;
            } else if (userCursor.getInt(userCursor.getColumnIndex("otkladPo")) == 8 && sp_nomerBud.getInt("otklad", 0) == 0 && int_colOtklad != 0) {
                otkladBud();
                boo_sensor = true;
            }
        }
    }
    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}
