/*
 * Edits one alarm's settings and schedules it. onCreate binds the views, then fills the form in
 * one of two ways. When the "alarm" preference is "old_alarm", it loads the row whose _id is
 * stored under "nomerAlarm". Otherwise it applies defaults for a new alarm. Row clicks open
 * single-choice dialogs or child activities that write into the int_ and str_ fields, and child
 * results return through onActivityResult by request code. The menu's save action writes every
 * field into that same row, computes the next trigger time from the picker and the checked
 * weekdays, and registers it with AlarmManager. Pressing back on a new alarm deletes its row
 * instead.
 */
package com.melnoria.superbudilnik;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Every setting lives in a field, so the dialogs, the result handlers and the save step all share
 * one state. The fields' initial values are what a new alarm is saved with unless the user changes
 * them.
 */
public class NewAlarm extends AppCompatActivity{

    /**
     * URI of the chosen sound. It is set from the stored row, from the system default ringtone
     * URI, or from ViborRin's result, and it is saved in string form in the tone column.
     */
    private Uri alarmTone;
    private TimePicker timePicker;
    private AdView adViewNewAlarm;
    private DB db;
    /**
     * Clickable rows of the form; each one is routed to oclBtnOk, and several stay hidden until
     * the matching snooze or turn-off mode is chosen.
     */
    private LinearLayout ll_setTone, ll_maxVol, ll_timeMaxVol, ll_narost, ll_otkladPo, ll_colTextOtklad, ll_colPrimOtklad, ll_colTextOtkl, ll_colPrimOtkl,
            ll_autoOtklad, ll_interMegOtklad, ll_maxOtklad, ll_otklPo, ll_autoOtkl;
    private RelativeLayout rl_vibro;
    /**
     * Value labels drawn in the LCD font next to each setting; the dialogs and the edit path
     * rewrite their text whenever the matching field changes.
     */
    private TextView tv_name_tone, tv_maxVol, tv_timeMaxVol, tv_otkladPo, tv_colTextOtklad, tv_colPrimOtklad, tv_colTextOtkl, tv_colPrimOtkl, tv_autoOtklad,
            tv_interMegOtklad, tv_maxOtklad, tv_viklPo, tv_autoVikl, tv_fon, tv_cvetTexta;
    private CheckBox cb_vibro, cb_narost;
    /**
     * Values mirrored into the alarm row on save. int_vibro and int_narost are 0/1 flags, and
     * int_otkladPo and int_viklPo are positions in array_otkladPo and array_otklPo. int_maxVol is
     * a percent. The time values take the units appended to their labels: timeMaxVol, autoOtklad
     * and autoVikl are seconds, and interMegOtklad is minutes.
     */
    private int int_vibro, int_narost, int_maxVol = 100, int_timeMaxVol = 15, int_otkladPo, int_colTextOtklad = 1, int_colPrimOtklad = 1, int_colTextOtkl = 2,
            int_colPrimOtkl = 2, int_autoOtklad = 30, int_interMegOtklad = 5, int_maxOtklad = 3, int_viklPo = 2, int_autoVikl = 60;
    /**
     * Hold the phrases typed in VvodFrazy for the two phrase modes, the value read from a scanned
     * code, the minute and second suffixes from resources, and the background as a URI string.
     */
    private String str_frazaOtklad = "", str_frazaOtkl = "", str_qrCodOtkl = "", str_min, str_sec, str_fonForUri;
    /**
     * String arrays loaded once in onCreate. The dialogs both display them and parse the chosen
     * entry with Integer.parseInt, so every numeric array must hold plain integers.
     */
    private String[] array_maxVol, array_otkladPo, array_colText, array_autoOtklad, str_interMegOtklad, str_maxOtklad, array_otklPo, str_autoVikl;
    /**
     * Caption labels; onCreate only restyles them with the CRISTAL font.
     */
    private TextView tv_maxVol1, tv_narost, tv_timeMaxVol1, tv_otkladPo1, tv_colTextOtklad1, tv_colPrimOtklad1, tv_colTextOtkl1, tv_colPrimOtkl1,
            tv_autoOtklad1, tv_interMegOtklad1, tv_maxOtklad1, tv_otklPo1, tv_autoOtk1, tv_vibro, tv_tone;
    /**
     * The shared "alarm" preferences carry the id of the row being edited ("nomerAlarm"), whether
     * it is new ("alarm"), the ad switch ("otklRekl") and the rating-prompt counter
     * ("ocenkaPril").
     */
    private SharedPreferences sp_alarm;
    private EditText et_nameAlarm;
    /**
     * Weekday flags are 1 while their toggle is on. Phrase repeat counts default to 1 for snooze
     * and 2 for turn-off, and the text colour components default to pure green (0, 255, 0).
     */
    private int int_pon, int_vto, int_sre, int_che, int_pyt, int_sub, int_vos, int_colFrazaOtklad = 1, int_colFrazaOtkl = 2, int_redValue = 0 , int_greenValue = 255, int_blueValue = 0;
    private ToggleButton tb_pon, tb_vto, tb_sre, tb_che, tb_pyt, tb_sub, tb_vos;
    private PendingIntent pendingIntent;

    /**
     * Builds the form in a fixed order: views and fonts, listeners, hidden sub-rows, stored
     * values, then the rating prompt. The weekday listener must be attached before stored weekdays
     * are applied, because setChecked fires it, and that call is what sets int_pon through int_vos
     * and their colours.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_alarm);

        sp_alarm = getSharedPreferences("alarm", Context.MODE_PRIVATE);

        // Ads load only while "otklRekl" is 0; otherwise adViewNewAlarm stays null, and the
        // lifecycle methods below check for that before forwarding calls.
        if (sp_alarm.getInt("otklRekl", 0) == 0){
            adViewNewAlarm = (AdView) findViewById(R.id.ad_adViewNewAlarm);
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewNewAlarm.loadAd(adRequest);
        }

        // Each view is bound before any listener or stored value is applied, since everything
        // after this point uses these fields.
        et_nameAlarm = (EditText) findViewById(R.id.et_nameAlarm);
        ll_setTone = (LinearLayout) findViewById(R.id.ll_setTone);
        tv_name_tone = (TextView) findViewById(R.id.tv_name_tone);
        rl_vibro = (RelativeLayout) findViewById(R.id.rl_vibro);
        cb_vibro = (CheckBox) findViewById(R.id.cb_vibro);
        ll_narost = (LinearLayout) findViewById(R.id.ll_narost);
        cb_narost = (CheckBox) findViewById(R.id.cb_narost);
        ll_maxVol = (LinearLayout) findViewById(R.id.ll_maxVol);
        tv_maxVol = (TextView) findViewById(R.id.tv_maxVol);

        ll_timeMaxVol = (LinearLayout) findViewById(R.id.ll_timeMaxVol);
        tv_timeMaxVol = (TextView) findViewById(R.id.tv_timeMaxVol);

        ll_otkladPo = (LinearLayout) findViewById(R.id.ll_otkladPo);
        tv_otkladPo = (TextView) findViewById(R.id.tv_otkladPo);

        ll_colTextOtklad = (LinearLayout) findViewById(R.id.ll_colTextOtklad);
        tv_colTextOtklad = (TextView) findViewById(R.id.tv_colTextOtklad);

        ll_colPrimOtklad = (LinearLayout) findViewById(R.id.ll_colPrimOtklad);
        tv_colPrimOtklad = (TextView) findViewById(R.id.tv_colPrimOtklad);

        ll_colTextOtkl = (LinearLayout) findViewById(R.id.ll_colTextOtkl);
        tv_colTextOtkl = (TextView) findViewById(R.id.tv_colTextOtkl);

        ll_colPrimOtkl = (LinearLayout) findViewById(R.id.ll_colPrimOtkl);
        tv_colPrimOtkl = (TextView) findViewById(R.id.tv_colPrimOtkl);

        ll_autoOtklad = (LinearLayout) findViewById(R.id.ll_autoOtklad);
        tv_autoOtklad = (TextView) findViewById(R.id.tv_autoOtklad);

        ll_interMegOtklad = (LinearLayout) findViewById(R.id.ll_interMegOtklad);
        tv_interMegOtklad = (TextView) findViewById(R.id.tv_interMegOtklad);

        ll_maxOtklad = (LinearLayout) findViewById(R.id.ll_maxOtklad);
        tv_maxOtklad = (TextView) findViewById(R.id.tv_maxOtklad);

        ll_otklPo = (LinearLayout) findViewById(R.id.ll_otklPo);
        tv_viklPo = (TextView) findViewById(R.id.tv_otklPo);

        ll_autoOtkl = (LinearLayout) findViewById(R.id.ll_autoOtkl);
        tv_autoVikl = (TextView) findViewById(R.id.tv_autoOtkl);

        tv_fon = (TextView) findViewById(R.id.tv_fon);

        tv_cvetTexta = (TextView) findViewById(R.id.tv_cvetTexta);

        tv_vibro = (TextView) findViewById(R.id.tv_vibro);
        tv_tone = (TextView) findViewById(R.id.tv_tone);
        tv_maxVol1 = (TextView) findViewById(R.id.tv_maxVol1);
        tv_narost = (TextView) findViewById(R.id.tv_narost);
        tv_timeMaxVol1 = (TextView) findViewById(R.id.tv_timeMaxVol1);
        tv_otkladPo1 = (TextView) findViewById(R.id.tv_otkladPo1);
        tv_colTextOtklad1 = (TextView) findViewById(R.id.tv_colTextOtklad1);
        tv_colPrimOtklad1 = (TextView) findViewById(R.id.tv_colPrimOtklad1);
        tv_colTextOtkl1 = (TextView) findViewById(R.id.tv_colTextOtkl1);
        tv_colPrimOtkl1 = (TextView) findViewById(R.id.tv_colPrimOtkl1);
        tv_autoOtklad1 = (TextView) findViewById(R.id.tv_autoOtklad1);
        tv_interMegOtklad1 = (TextView) findViewById(R.id.tv_interMegOtklad1);
        tv_maxOtklad1 = (TextView) findViewById(R.id.tv_maxOtklad1);
        tv_otklPo1 = (TextView) findViewById(R.id.tv_otklPo1);
        tv_autoOtk1 = (TextView) findViewById(R.id.tv_autoOtk1);

        timePicker = (TimePicker) findViewById(R.id.timePicker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));//формат времяпикера по системным настройкам
        // setHour and setMinute exist from API 23; older devices use setCurrentHour and
        // setCurrentMinute. New alarms start at 05:30, and the edit path below overwrites that
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(5);
            timePicker.setMinute(30);
        }else{
            timePicker.setCurrentHour(5);
            timePicker.setCurrentMinute(30);
        }


        tb_pon = (ToggleButton) findViewById(R.id.tb_pn);
        tb_vto = (ToggleButton) findViewById(R.id.tb_vt);
        tb_sre = (ToggleButton) findViewById(R.id.tb_sr);
        tb_che = (ToggleButton) findViewById(R.id.tb_ct);
        tb_pyt = (ToggleButton) findViewById(R.id.tb_pt);
        tb_sub = (ToggleButton) findViewById(R.id.tb_sb);
        tb_vos = (ToggleButton) findViewById(R.id.tb_vs);

        String fontPathLCDNOVA = "fonts/LCDNOVA.ttf";
        String fontPathCRISTAL = "fonts/CRISTAL.TTF";// путь к файлу шрифта, который находиться в папке assets
        Typeface typefaceLCDNOVA = Typeface.createFromAsset(getAssets(), fontPathLCDNOVA);//Типлфейс заголовков
        Typeface typefaceCRISTAL = Typeface.createFromAsset(getAssets(), fontPathCRISTAL);//Типлфейс текста

        tb_pon.setTypeface(typefaceCRISTAL);
        tb_vto.setTypeface(typefaceCRISTAL);
        tb_sre.setTypeface(typefaceCRISTAL);
        tb_che.setTypeface(typefaceCRISTAL);
        tb_pyt.setTypeface(typefaceCRISTAL);
        tb_sub.setTypeface(typefaceCRISTAL);
        tb_vos.setTypeface(typefaceCRISTAL);
        tv_name_tone.setTypeface(typefaceLCDNOVA);
        tv_maxVol.setTypeface(typefaceLCDNOVA);
        tv_timeMaxVol.setTypeface(typefaceLCDNOVA);
        tv_otkladPo.setTypeface(typefaceLCDNOVA);
        tv_colTextOtklad.setTypeface(typefaceLCDNOVA);
        tv_colPrimOtklad.setTypeface(typefaceLCDNOVA);
        tv_colTextOtkl.setTypeface(typefaceLCDNOVA);
        tv_colPrimOtkl.setTypeface(typefaceLCDNOVA);
        tv_autoOtklad.setTypeface(typefaceLCDNOVA);
        tv_interMegOtklad.setTypeface(typefaceLCDNOVA);
        tv_maxOtklad.setTypeface(typefaceLCDNOVA);
        tv_viklPo.setTypeface(typefaceLCDNOVA);
        tv_autoVikl.setTypeface(typefaceLCDNOVA);
        et_nameAlarm.setTypeface(typefaceLCDNOVA);
        tv_vibro.setTypeface(typefaceCRISTAL);
        tv_tone.setTypeface(typefaceCRISTAL);
        tv_maxVol1.setTypeface(typefaceCRISTAL);
        tv_narost.setTypeface(typefaceCRISTAL);
        tv_timeMaxVol1.setTypeface(typefaceCRISTAL);
        tv_otkladPo1.setTypeface(typefaceCRISTAL);
        tv_colTextOtklad1.setTypeface(typefaceCRISTAL);
        tv_colPrimOtklad1.setTypeface(typefaceCRISTAL);
        tv_colTextOtkl1.setTypeface(typefaceCRISTAL);
        tv_colPrimOtkl1.setTypeface(typefaceCRISTAL);
        tv_autoOtklad1.setTypeface(typefaceCRISTAL);
        tv_interMegOtklad1.setTypeface(typefaceCRISTAL);
        tv_maxOtklad1.setTypeface(typefaceCRISTAL);
        tv_otklPo1.setTypeface(typefaceCRISTAL);
        tv_autoOtk1.setTypeface(typefaceCRISTAL);
        tv_fon.setTypeface(typefaceCRISTAL);
        tv_cvetTexta.setTypeface(typefaceCRISTAL);

        // Arrays and unit strings are read here, before the edit path, which indexes
        // array_otkladPo and array_otklPo with stored positions and appends the unit strings to
        // labels.
        array_maxVol = getResources().getStringArray(R.array.array_maxVol);
        str_min = getResources().getString(R.string.min);
        str_sec = getResources().getString(R.string.seconds);
        array_otkladPo = getResources().getStringArray(R.array.array_otkladPo);
        array_colText = getResources().getStringArray(R.array.array_colText);
        array_autoOtklad = getResources().getStringArray(R.array.array_autoOtklad);
        str_interMegOtklad = getResources().getStringArray(R.array.array_interMegSig);
        str_maxOtklad = getResources().getStringArray(R.array.array_maxOtklad);
        array_otklPo = getResources().getStringArray(R.array.array_otklPo);
        str_autoVikl = getResources().getStringArray(R.array.array_autoOtkl);



        // One listener serves all seven weekday toggles. Switching a toggle on sets its flag to 1
        // and paints it green; switching it off sets 0 and restores the semi-transparent white.
        // Because setChecked also triggers it, loading a stored alarm keeps the flags and colours
        // in step.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()){
                    case R.id.tb_pn:
                        if(isChecked) {int_pon = 1; tb_pon.setTextColor(Color.GREEN);}
                        else {int_pon = 0; tb_pon.setTextColor(Color.parseColor("#b3ffffff"));}
                        break;
                    case R.id.tb_vt:
                        if(isChecked){int_vto=1; tb_vto.setTextColor(Color.GREEN);}
                        else {int_vto = 0; tb_vto.setTextColor(Color.parseColor("#b3ffffff"));}
                        break;
                    case R.id.tb_sr:
                        if(isChecked){ tb_sre.setTextColor(Color.GREEN); int_sre = 1;}
                        else {int_sre = 0; tb_sre.setTextColor(Color.parseColor("#b3ffffff"));}
                        break;
                    case R.id.tb_ct:
                        if(isChecked){int_che = 1; tb_che.setTextColor(Color.GREEN);}
                        else {int_che = 0; tb_che.setTextColor(Color.parseColor("#b3ffffff"));}
                        break;
                    case R.id.tb_pt:
                        if(isChecked){int_pyt = 1; tb_pyt.setTextColor(Color.GREEN);}
                        else {int_pyt = 0; tb_pyt.setTextColor(Color.parseColor("#b3ffffff"));}
                        break;
                    case R.id.tb_sb:
                        if(isChecked){int_sub = 1; tb_sub.setTextColor(Color.GREEN);}
                        else {int_sub = 0; tb_sub.setTextColor(Color.parseColor("#b3ffffff"));}
                        break;
                    case R.id.tb_vs:
                        if(isChecked){int_vos = 1; tb_vos.setTextColor(Color.GREEN);}
                        else {int_vos = 0; tb_vos.setTextColor(Color.parseColor("#b3ffffff"));}
                        break;
                }
            }
        };

        tb_pon.setOnCheckedChangeListener(checkedChangeListener);//Реализация слушателя для тогглов
        tb_vto.setOnCheckedChangeListener(checkedChangeListener);
        tb_sre.setOnCheckedChangeListener(checkedChangeListener);
        tb_che.setOnCheckedChangeListener(checkedChangeListener);
        tb_pyt.setOnCheckedChangeListener(checkedChangeListener);
        tb_sub.setOnCheckedChangeListener(checkedChangeListener);
        tb_vos.setOnCheckedChangeListener(checkedChangeListener);


        // One click handler serves every row. Each case opens a choice dialog, flips a
        // checkbox-backed flag, or starts a child activity whose result arrives in
        // onActivityResult under the given request code.
        View.OnClickListener oclBtnOk = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ll_setTone:
                        // Request code 1: ViborRin returns the chosen sound under the "uriSong"
                        // extra.
                        Intent startRin = new Intent(getApplicationContext(), ViborRin.class);
                        startActivityForResult(startRin, 1);
                        break;
                    case R.id.ll_maxVol:
                        showDialogMaxVol();
                        break;
                    // The whole row toggles the checkbox. int_vibro is set here because save reads
                    // the field, not the checkbox state.
                    case R.id.rl_vibro:
                        if(cb_vibro.isChecked()){
                            cb_vibro.setChecked(false);
                            int_vibro = 0;
                        }else{
                            cb_vibro.setChecked(true);
                            int_vibro = 1;
                        }
                        break;
                    // Turning volume ramp-up on also reveals the ramp-time row, and turning it off
                    // hides that row. int_timeMaxVol keeps its last value and is saved either way.
                    case R.id.ll_narost:
                        if(cb_narost.isChecked()){
                            cb_narost.setChecked(false);
                            int_narost = 0;
                            ll_timeMaxVol.setVisibility(View.GONE);
                        }else{
                            cb_narost.setChecked(true);
                            int_narost = 1;
                            ll_timeMaxVol.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.ll_timeMaxVol:
                        showDialogTimeMaxVol();
                        break;
                    case R.id.ll_otkladPo:
                        showDialogOtkladPo();
                        break;
                    case R.id.ll_colTextOtklad:
                        showDialogColTextOtklad();
                        break;
                    case R.id.ll_colPrimOtklad:
                        showDialogColPrimOtklad();
                        break;
                    case R.id.ll_colTextOtkl:
                        showDialogColTextOtkl();
                        break;
                    case R.id.ll_colPrimOtkl:
                        showDialogColPrimOtkl();
                        break;
                    case R.id.ll_autoOtklad:
                        showDialogAutoOtklad();
                        break;
                    case R.id.ll_interMegOtklad:
                        showDialoginterMegOtklad();
                        break;
                    case R.id.ll_maxOtklad:
                        showDialogMaxOtklad();
                        break;
                    case R.id.ll_otklPo:
                        showDialogOtklPo();
                        break;
                    case R.id.ll_autoOtkl:
                        showDialogAutoOtkl();
                        break;

                    // Choosing a background goes through the storage permission check first,
                    // because showDialogFon decodes the current image from its URI.
                    case R.id.tv_fon:
                        fonRazreshenie();
                        break;

                    case R.id.tv_cvetTexta:

                        // Request code 6: the current background and RGB are sent so FonICvetTexta
                        // can start from them, and it returns new "red", "green" and "blue"
                        // extras.
                        Intent cvetTexta = new Intent(getApplicationContext(), FonICvetTexta.class);
                        cvetTexta.putExtra("fon", str_fonForUri);
                        cvetTexta.putExtra("red", int_redValue);
                        cvetTexta.putExtra("green", int_greenValue);
                        cvetTexta.putExtra("blue", int_blueValue);
                        startActivityForResult(cvetTexta, 6);
                        break;
                }
            }
        };

        ll_setTone.setOnClickListener(oclBtnOk);
        rl_vibro.setOnClickListener(oclBtnOk);
        ll_narost.setOnClickListener(oclBtnOk);
        ll_maxVol.setOnClickListener(oclBtnOk);
        ll_timeMaxVol.setOnClickListener(oclBtnOk);
        ll_otkladPo.setOnClickListener(oclBtnOk);
        ll_colTextOtklad.setOnClickListener(oclBtnOk);
        ll_colPrimOtklad.setOnClickListener(oclBtnOk);
        ll_colTextOtkl.setOnClickListener(oclBtnOk);
        ll_colPrimOtkl.setOnClickListener(oclBtnOk);
        ll_autoOtklad.setOnClickListener(oclBtnOk);
        ll_interMegOtklad.setOnClickListener(oclBtnOk);
        ll_maxOtklad.setOnClickListener(oclBtnOk);
        ll_otklPo.setOnClickListener(oclBtnOk);
        ll_autoOtkl.setOnClickListener(oclBtnOk);
        tv_fon.setOnClickListener(oclBtnOk);
        tv_cvetTexta.setOnClickListener(oclBtnOk);

        // These rows start hidden. They are shown again only by the chosen snooze or turn-off
        // mode, either in the edit path below or in the mode dialogs.
        ll_colTextOtklad.setVisibility(View.GONE);
        ll_colPrimOtklad.setVisibility(View.GONE);
        ll_colTextOtkl.setVisibility(View.GONE);
        ll_colPrimOtkl.setVisibility(View.GONE);
        ll_autoOtklad.setVisibility(View.GONE);
        ll_interMegOtklad.setVisibility(View.GONE);
        ll_maxOtklad.setVisibility(View.GONE);
        ll_autoOtkl.setVisibility(View.GONE);

        // Edit path: every column of the stored row is read back into fields and labels. The row
        // is matched by _id equal to "nomerAlarm", and the first result is used.
        if(sp_alarm.getString("alarm", "new_alarm").equals("old_alarm")) { //При редактировании старого алярма
            db = new DB(this);
            SQLiteDatabase md_DrawAlarm = db.openOldAlarm();
            Cursor userCursor;
            userCursor = md_DrawAlarm.query("alarm", null, "_id = ?",
                    new String[] { String.valueOf(sp_alarm.getLong("nomerAlarm", 0))} , null ,null , null);
            userCursor.moveToFirst();

            // time_long holds a full trigger timestamp. Formatting it with HH and mm in the
            // default time zone recovers the local hour and minute for the picker; for example, a
            // stamp for 07:45 tomorrow yields "07" and "45".
            SimpleDateFormat sdf_Hour = new SimpleDateFormat("HH");
            SimpleDateFormat sdf_Min = new SimpleDateFormat("mm");

            String timeHour = sdf_Hour.format(userCursor.getLong(userCursor.getColumnIndex("time_long")));
            String timeMin = sdf_Min.format(userCursor.getLong(userCursor.getColumnIndex("time_long")));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(Integer.parseInt(timeHour));
                timePicker.setMinute(Integer.parseInt(timeMin));
            }else{
                timePicker.setCurrentHour(Integer.parseInt(timeHour));
                timePicker.setCurrentMinute(Integer.parseInt(timeMin));
            }

            // Weekday columns are compared with the string "1". Any other value leaves the toggle
            // off and its flag at 0.
            if(userCursor.getString(userCursor.getColumnIndex("pon")).equals("1")) tb_pon.setChecked(true);
            if(userCursor.getString(userCursor.getColumnIndex("vto")).equals("1")) tb_vto.setChecked(true);
            if(userCursor.getString(userCursor.getColumnIndex("sre")).equals("1")) tb_sre.setChecked(true);
            if(userCursor.getString(userCursor.getColumnIndex("che")).equals("1")) tb_che.setChecked(true);
            if(userCursor.getString(userCursor.getColumnIndex("pyt")).equals("1")) tb_pyt.setChecked(true);
            if(userCursor.getString(userCursor.getColumnIndex("sub")).equals("1")) tb_sub.setChecked(true);
            if(userCursor.getString(userCursor.getColumnIndex("vos")).equals("1")) tb_vos.setChecked(true);

            et_nameAlarm.setText(userCursor.getString(userCursor.getColumnIndex("name")));

            // The stored tone string is parsed back into a URI, and RingtoneManager supplies its
            // title for the label.
            alarmTone = Uri.parse(userCursor.getString(userCursor.getColumnIndex("tone")));
            Ringtone ringtone_title = RingtoneManager.getRingtone(this, alarmTone);
            tv_name_tone.setText(ringtone_title.getTitle(this));

            // int_vibro is set alongside the checkbox because the checkbox alone does not feed the
            // saved value.
            if(userCursor.getString(userCursor.getColumnIndex("vibro")).equals("1")){
                cb_vibro.setChecked(true);
                int_vibro = 1;
            }

            // maxVol is read as text and parsed, so the column must hold digits only; the label
            // shows it as a percent, e.g. 70 becomes "70%".
            int_maxVol = Integer.parseInt(userCursor.getString(userCursor.getColumnIndex("maxVol")));
            tv_maxVol.setText(int_maxVol+"%");
            if(userCursor.getString(userCursor.getColumnIndex("narost")).equals("1")){
                cb_narost.setChecked(true);
                int_narost = 1;
                ll_timeMaxVol.setVisibility(View.VISIBLE);
            }

            // Ramp time is read even when ramp-up is off, so the value survives turning ramp-up on
            // again.
            int_timeMaxVol = userCursor.getInt(userCursor.getColumnIndex("timeMaxVol"));
            tv_timeMaxVol.setText(int_timeMaxVol+" "+str_sec);

            // otkladPo stores a position in array_otkladPo, and that position is used directly as
            // the label index.
            int_otkladPo = userCursor.getInt(userCursor.getColumnIndex("otkladPo"));
            tv_otkladPo.setText(array_otkladPo[int_otkladPo]);

            // The text and note repeat counts are loaded regardless of mode, so their rows show
            // the stored numbers once a mode reveals them.
            int_colTextOtklad = userCursor.getInt(userCursor.getColumnIndex("colTextOtklad"));
            int_colPrimOtklad = userCursor.getInt(userCursor.getColumnIndex("colPrimOtklad"));
            tv_colTextOtklad.setText(String.valueOf(int_colTextOtklad));
            tv_colPrimOtklad.setText(String.valueOf(int_colPrimOtklad));

            str_frazaOtklad = userCursor.getString(userCursor.getColumnIndex("frazaOtklad"));
            int_colFrazaOtklad = userCursor.getInt(userCursor.getColumnIndex("colFrazaOtklad"));

            // These are the same visibility rules as in showDialogOtkladPo. Mode 0 hides every
            // snooze row. Any other mode shows the interval and maximum count, plus auto-snooze
            // for 1, text count for 5 and note count for 6. For mode 7 the label gains the phrase
            // repeat count, e.g. "... (3)".
            if(int_otkladPo == 0){
                ll_autoOtklad.setVisibility(LinearLayout.GONE);
                ll_interMegOtklad.setVisibility(LinearLayout.GONE);
                ll_maxOtklad.setVisibility(LinearLayout.GONE);
            }else {
                if (int_otkladPo == 1) {
                    ll_autoOtklad.setVisibility(View.VISIBLE);
                } else ll_autoOtklad.setVisibility(View.GONE);

                if (int_otkladPo == 5) {
                    ll_colTextOtklad.setVisibility(View.VISIBLE);
                } else ll_colTextOtklad.setVisibility(View.GONE);
                if (int_otkladPo == 6) {
                    ll_colPrimOtklad.setVisibility(View.VISIBLE);
                } else ll_colPrimOtklad.setVisibility(View.GONE);
                if (int_otkladPo == 7) {
                    tv_otkladPo.setText(array_otkladPo[int_otkladPo] + " (" + int_colFrazaOtklad + ")");
                }
                ll_interMegOtklad.setVisibility(LinearLayout.VISIBLE);
                ll_maxOtklad.setVisibility(LinearLayout.VISIBLE);
            }

            // Auto-snooze delay, interval and maximum count are read whatever the mode is, so
            // switching modes later shows the stored numbers.
            int_autoOtklad = userCursor.getInt(userCursor.getColumnIndex("autoOtklad"));
            tv_autoOtklad.setText(int_autoOtklad + " " + str_sec);

            int_interMegOtklad = userCursor.getInt(userCursor.getColumnIndex("interMegOtklad"));
            tv_interMegOtklad.setText(int_interMegOtklad + " " + str_min);

            int_maxOtklad = userCursor.getInt(userCursor.getColumnIndex("maxOtklad"));
            tv_maxOtklad.setText(String.valueOf(int_maxOtklad));

            // otklPo stores a position in array_otklPo. Mode 0 reveals auto turn-off, 4 the text
            // count and 5 the note count, and 6 appends the phrase repeat count to the label.
            int_viklPo = userCursor.getInt(userCursor.getColumnIndex("otklPo"));
            tv_viklPo.setText(array_otklPo[int_viklPo]);

            int_colTextOtkl = userCursor.getInt(userCursor.getColumnIndex("colTextOtkl"));
            int_colPrimOtkl = userCursor.getInt(userCursor.getColumnIndex("colPrimOtkl"));
            tv_colTextOtkl.setText(String.valueOf(int_colTextOtkl));
            tv_colPrimOtkl.setText(String.valueOf(int_colPrimOtkl));

            str_frazaOtkl = userCursor.getString(userCursor.getColumnIndex("frazaOtkl"));
            int_colFrazaOtkl = userCursor.getInt(userCursor.getColumnIndex("colFrazaOtkl"));

            if (int_viklPo == 0) {
                ll_autoOtkl.setVisibility(View.VISIBLE);
            }
            if (int_viklPo == 4) {
                ll_colTextOtkl.setVisibility(View.VISIBLE);
            }
            if (int_viklPo == 5) {
                ll_colPrimOtkl.setVisibility(View.VISIBLE);
            }
            if (int_viklPo == 6) {
                tv_viklPo.setText(array_otklPo[int_viklPo] + " (" + int_colFrazaOtkl + ")");
            }

            // The scanned code value is kept as it is for saving; the label for mode 7 already
            // comes from the array lookup above.
            str_qrCodOtkl = userCursor.getString(userCursor.getColumnIndex("qrCodOtkl"));

            int_autoVikl = userCursor.getInt(userCursor.getColumnIndex("autoOtkl"));
            tv_autoVikl.setText(int_autoVikl + " " + str_sec);

            // A null fonAlarm falls back to the built-in background resource URI. The new-alarm
            // path and the standard button in showDialogFon use the same string.
            str_fonForUri = userCursor.getString(userCursor.getColumnIndex("fonAlarm"));
            if(str_fonForUri == null){
                String uriPathHelper = "android.resource://com.melnoria.superbudilnik/2131165298";//Стандартный фон;
                str_fonForUri = uriPathHelper;
            }
            // getString works as a null check here: a null colour column keeps the field's default
            // instead of being read as a number.
            if (userCursor.getString(userCursor.getColumnIndex("redValue")) != null) {
                int_redValue = userCursor.getInt(userCursor.getColumnIndex("redValue"));
            }

            if (userCursor.getString(userCursor.getColumnIndex("greenValue")) != null) {
                int_greenValue = userCursor.getInt(userCursor.getColumnIndex("greenValue"));
            }

            if (userCursor.getString(userCursor.getColumnIndex("blueValue")) != null) {
                int_blueValue = userCursor.getInt(userCursor.getColumnIndex("blueValue"));
            }

            db.close();
            userCursor.close();
        }else{//При создании нового алярма
            // New-alarm path: the system default ringtone and the built-in background are applied,
            // and every other field keeps its declared initial value.
            alarmTone = Uri.parse("content://settings/system/ringtone");//Получаем путь к стандартной мелодии
            Ringtone ringtone_title = RingtoneManager.getRingtone(this, alarmTone);
            tv_name_tone.setText(ringtone_title.getTitle(this));
            String uriPathHelper = "android.resource://com.melnoria.superbudilnik/2131165298";//Стандартный фон;
            str_fonForUri = uriPathHelper;
        }

        // Counts screen openings in "ocenkaPril" up to 10. The prompt appears only at exactly 10
        // and only with an active network. Answering stores 11 or 12, which matches neither
        // branch, so the prompt never returns. Leaving it unanswered keeps the count at 10, so the
        // prompt appears on every opening.
        if(sp_alarm.getInt("ocenkaPril", 0) < 10) {
            SharedPreferences.Editor ed = sp_alarm.edit();
            int int_ocenka = (sp_alarm.getInt("ocenkaPril", 0)) + 1;
            ed.putInt("ocenkaPril", int_ocenka);
            ed.apply();
        }
        if(sp_alarm.getInt("ocenkaPril", 0) == 10&&((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null){
            final LinearLayout ll_ocenkaTop = (LinearLayout) findViewById(R.id.ll_ocenkaTop);
            Button btn_daTop = (Button) findViewById(R.id.btn_daTop);
            TextView tv_posjeTop = (TextView) findViewById(R.id.tv_posjeTop);
            TextView tv_ocenkaTop = (TextView) findViewById(R.id.tv_ocenkaTop);
            tv_ocenkaTop.setTypeface(typefaceLCDNOVA);

            View.OnClickListener oclBtnOcenka = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.btn_daTop:
                            ll_ocenkaTop.setVisibility(View.GONE);
                            SharedPreferences.Editor ed = sp_alarm.edit();
                            ed.putInt("ocenkaPril", 11);
                            ed.apply();
                            //----------------------------Переход в маркет
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melnoria.superbudilnik"));
                            startActivity(intent);
                            //-----------------
                            break;
                        // Later records 12 and hides the prompt without leaving the screen.
                        case R.id.tv_posjeTop:
                            SharedPreferences.Editor ed1 = sp_alarm.edit();
                            ed1.putInt("ocenkaPril", 12);
                            ed1.apply();
                            ll_ocenkaTop.setVisibility(View.GONE);
                            break;
                    }
                }
            };
            btn_daTop.setOnClickListener(oclBtnOcenka);
            tv_posjeTop.setOnClickListener(oclBtnOcenka);

            ll_ocenkaTop.setVisibility(View.VISIBLE);

        }



    }

    /**
     * Ad lifecycle calls are forwarded only when onCreate created an ad view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adViewNewAlarm != null) {
            adViewNewAlarm.resume();
        }
    }

    @Override
    protected void onPause() {
        // The ad view is paused before the activity itself pauses.
        if (adViewNewAlarm != null) {
            adViewNewAlarm.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before the activity is torn down.
        if (adViewNewAlarm != null) {
            adViewNewAlarm.destroy();
        }
        super.onDestroy();
    }

    /**
     * Results are handled by request code. Codes 1, 2, 3, 5 and 6 apply only on RESULT_OK. Code 4,
     * the barcode scan, is tested against CommonStatusCodes.SUCCESS in a separate switch, so it
     * runs whatever the first check decided.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) { // проверяем, что результат успешный

            switch (requestCode) {
                case 1: // получаем URI выбранного рингтона
                    // The returned URI replaces alarmTone, and its title is shown at once.
                    alarmTone = data.getParcelableExtra("uriSong");
                    Ringtone ringtone_title = RingtoneManager.getRingtone(this, alarmTone);
                    tv_name_tone.setText(ringtone_title.getTitle(this));
                    break;

                case 2: // Ввод объемной фразы отклада
                    // The phrase and its repeat count arrive under the "frazaOtklad" and
                    // "colFrazaOtklad" extras. Only this successful return commits snooze mode 7,
                    // because the dialog leaves int_otkladPo unchanged for item 7.
                    str_frazaOtklad = data.getStringExtra("frazaOtklad");
                    int_colFrazaOtklad = data.getIntExtra("colFrazaOtklad", 1);
                    tv_otkladPo.setText(array_otkladPo[7] + " (" + int_colFrazaOtklad + ")");// 7 - пункт меню ввода фразы
                    int_otkladPo = 7;//Заносить в переменную и базу
                    break;

                case 3: // Ввод объемной фразы отключения
                    // The turn-off phrase comes back under the same extra names as the snooze
                    // phrase. A successful return commits mode 6 and shows the count, which
                    // defaults to 2 when the extra is absent.
                    str_frazaOtkl = data.getStringExtra("frazaOtklad");
                    int_colFrazaOtkl = data.getIntExtra("colFrazaOtklad", 2);
                    tv_viklPo.setText(array_otklPo[6] + " (" + int_colFrazaOtkl + ")");
                    int_viklPo = 6;//Заносить в переменную и базу
                    break;

                case 5:
                    // Request code 5: the content URI of the picked image becomes the background,
                    // stored as a string.
                    str_fonForUri = data.getData().toString();
                    break;

                case 6:
                    // Extras that are absent fall back to the same green defaults as the fields.
                    int_redValue = data.getIntExtra("red", 0);
                    int_greenValue = data.getIntExtra("green", 255);
                    int_blueValue = data.getIntExtra("blue", 0);

                    break;

            }
        }

        switch (requestCode){
            case  4:
                // A successful scan stores the barcode's displayValue as the code needed to turn
                // the alarm off and commits mode 7. A null intent or any other status only logs,
                // leaving the previous mode in place.
                if (resultCode == CommonStatusCodes.SUCCESS) {
                    if (data != null) {
                        Barcode barcode = data.getParcelableExtra("Barcode");
                        str_qrCodOtkl = barcode.displayValue;
                        Log.e("TAG", "Barcode read: " + barcode.displayValue);
                        tv_viklPo.setText(array_otklPo[7]);
                        int_viklPo = 7;//Заносить в переменную и базу

                    } else {
                        Log.e("TAG", "No barcode captured, intent data is null");
                    }
                } else {
                    Log.e("QR-Code", String.format(getString(R.string.barcode_error),
                            CommonStatusCodes.getStatusCodeString(resultCode)));
                }
                break;
        }
    }

    /**
     * Inflates the menu that holds the save action handled below.
     */
    public boolean onCreateOptionsMenu (Menu menu){
        getMenuInflater().inflate(R.menu.menu_newalarm, menu);
        return true;
    }

    /**
     * Save writes all fields into the existing row with update, not insert, so the row for
     * "nomerAlarm" must already exist. It then schedules the alarm, stores the computed trigger
     * time, shows the time left and closes the screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_alarm: // кнопка "сохранить" текущий будильник

                timePicker.clearFocus();//Снимаем фокус, чтобы введённое время применилось

                DB db = new DB(this);
                SQLiteDatabase md_alarmLn = db.openForSave();

                ContentValues cv = new ContentValues();
                cv.put("name", et_nameAlarm.getText().toString());

                // Saving always switches the alarm on.
                cv.put("on_off", 1);
                cv.put("pon", int_pon);
                cv.put("vto", int_vto);
                cv.put("sre", int_sre);
                cv.put("che", int_che);
                cv.put("pyt", int_pyt);
                cv.put("sub", int_sub);
                cv.put("vos", int_vos);
                // Both onCreate paths assign alarmTone, so a tone is present here.
                cv.put("tone", alarmTone.toString());
                cv.put("vibro", int_vibro);
                cv.put("maxVol", int_maxVol);
                cv.put("narost", int_narost);
                cv.put("timeMaxVol", int_timeMaxVol);
                // Positions are saved for both modes, not labels, so reordering array_otkladPo or
                // array_otklPo would change what stored alarms mean.
                cv.put("otkladPo", int_otkladPo);
                cv.put("colTextOtklad", int_colTextOtklad);
                cv.put("colPrimOtklad", int_colPrimOtklad);
                cv.put("colTextOtkl", int_colTextOtkl);
                cv.put("colPrimOtkl", int_colPrimOtkl);
                cv.put("autoOtklad", int_autoOtklad);
                cv.put("interMegOtklad", int_interMegOtklad);
                cv.put("maxOtklad", int_maxOtklad);
                cv.put("otklPo", int_viklPo);
                cv.put("autoOtkl", int_autoVikl);
                cv.put("frazaOtklad", str_frazaOtklad);
                cv.put("colFrazaOtklad", int_colFrazaOtklad);
                cv.put("frazaOtkl", str_frazaOtkl);
                cv.put("colFrazaOtkl", int_colFrazaOtkl);
                cv.put("qrCodOtkl", str_qrCodOtkl);
                cv.put("fonAlarm", str_fonForUri);
                cv.put("redValue", int_redValue);
                cv.put("greenValue", int_greenValue);
                cv.put("blueValue", int_blueValue);


                // Starts from today at the picker's hour and minute with seconds zeroed; the
                // weekday logic below only ever moves the date forward.
                Calendar calendar = Calendar.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());//Даем в календарь знаение времени выбранное на времяпикере
                    calendar.set(Calendar.MINUTE, timePicker.getMinute());
                }else{
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());//Даем в календарь знаение времени выбранное на времяпикере
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                }
                calendar.set(Calendar.SECOND, 0);//обнуляем секунды


                Calendar calendar_currentTime = Calendar.getInstance();

                // Runs only when at least one weekday is on. With none on, the alarm is one-shot,
                // and the overdue check below moves it to tomorrow if its time has passed.
                if (int_pon == 1 || int_vto == 1 || int_sre == 1 || int_che == 1 || int_pyt == 1 || int_sub == 1 || int_vos == 1) {
                    int int_current_day_of_week = calendar_currentTime.get(Calendar.DAY_OF_WEEK); // получаем текущий день недели
                    Log.e("calendar", "Текущий день: " + int_current_day_of_week);
                    // days_of_week is indexed by Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) and
                    // repeats the week, so index today+k for k up to 6 reads the day k ahead
                    // without wrapping; the largest index reached is 13. Example: on a Wednesday
                    // (4) with only Friday on, indexes 5 and 6 give 0 then int_pyt=1, so the date
                    // moves 2 days.
                    int[] days_of_week = {0, int_vos, int_pon, int_vto, int_sre, int_che, int_pyt, int_sub, int_vos, int_pon, int_vto, int_sre, int_che, int_pyt, int_sub};

                    // If today is selected but its time has passed, the alarm jumps to the next
                    // selected day. When none of the next six days is selected, today is the only
                    // one, so the alarm moves a full week. A time still ahead today is kept.
                    if (days_of_week[int_current_day_of_week] == 1) {//Проверяем является ли день недели установленным
                        if (calendar.before(calendar_currentTime)) { //Если день недели установлен, проверяем не прошло ли уже его время на сегодня
                            if (days_of_week[int_current_day_of_week + 1] == 0 && days_of_week[int_current_day_of_week + 2] == 0 && days_of_week[int_current_day_of_week + 3] == 0 &&
                                    days_of_week[int_current_day_of_week + 4] == 0 && days_of_week[int_current_day_of_week + 5] == 0 && days_of_week[int_current_day_of_week + 6] == 0){
                                        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 7);
                                    }else{
                                        if (days_of_week[int_current_day_of_week + 1] == 1) calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
                                        else if  (days_of_week[int_current_day_of_week + 2] == 1) calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 2);
                                        else if  (days_of_week[int_current_day_of_week + 3] == 1) calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 3);
                                        else if  (days_of_week[int_current_day_of_week + 4] == 1) calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 4);
                                        else if  (days_of_week[int_current_day_of_week + 5] == 1) calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 5);
                                        else if  (days_of_week[int_current_day_of_week + 6] == 1) calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 6);

                            }

                        }

                    }else{
                        // Today is not selected, so the alarm moves to the nearest selected day
                        // among the next six; the guard above ensures one exists.
                        if (days_of_week[int_current_day_of_week + 1] == 1) calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
                        else if  (days_of_week[int_current_day_of_week + 2] == 1) calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 2);
                        else if  (days_of_week[int_current_day_of_week + 3] == 1) calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 3);
                        else if  (days_of_week[int_current_day_of_week + 4] == 1) calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 4);
                        else if  (days_of_week[int_current_day_of_week + 5] == 1) calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 5);
                        else if  (days_of_week[int_current_day_of_week + 6] == 1) calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 6);
                    }
                }

                Log.e("calendar", calendar.get(Calendar.HOUR_OF_DAY) + " " + calendar.get(Calendar.MINUTE) + " " + calendar.get(Calendar.DAY_OF_WEEK)+" День недели в месяце: "+calendar.get(Calendar.DAY_OF_MONTH));

                // Covers the no-weekday case: a time already past today moves to tomorrow. For
                // example, 06:00 saved at 09:00 rings at 06:00 the next day.
                if (calendar.before(calendar_currentTime)) {//Если будильник просрочен, то ставим на след. день
                    Log.e("Просрочен", "ха ха");
                    calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
                }


                // The broadcast carries the row id, so AlarmReceiver can read the remaining
                // settings from the database when it fires.
                Intent intent = new Intent(this, AlarmReceiver.class); // создаем интент для будильника на бродкаст
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("nomerBud", sp_alarm.getLong("nomerAlarm", 0));//Передаем на бродкаст ид записи будильника в базе, что бы достать оттуда другие параметры будильника
                // The row id doubles as the PendingIntent request code. Saving the same alarm
                // again therefore yields a matching PendingIntent, which replaces its earlier
                // AlarmManager entry, while FLAG_UPDATE_CURRENT refreshes the extras.
                pendingIntent = PendingIntent.getBroadcast(this, (int) sp_alarm.getLong("nomerAlarm", 0), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);  // с помощью AlarmManager запускаем будильник
                // Uses the most exact call available: setExactAndAllowWhileIdle from API 23 still
                // fires in Doze, setExact is used from API 19, and plain set before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() ,pendingIntent);
                }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() ,pendingIntent);
                }else alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() ,pendingIntent);

                Log.e("calendar", calendar.get(Calendar.HOUR_OF_DAY) + " " + calendar.get(Calendar.MINUTE));

                // The computed trigger time is stored, and onCreate later formats it back into the
                // picker's hour and minute.
                cv.put("time_long", calendar.getTimeInMillis());

                md_alarmLn.update("alarm", cv, "_id= ?",
                        new String[] { String.valueOf(sp_alarm.getLong("nomerAlarm", 0))} );

                db.close();

                //---------------------------
                long l_ostalos = calendar.getTimeInMillis() - calendar_currentTime.getTimeInMillis();

                // Under one day (86,400,000 ms) the toast shows HH:MM:SS; e.g. 18,187,000 ms gives
                // 05:03:07. Otherwise it lists days, hours, minutes and seconds with their unit
                // strings; e.g. 90,061,000 ms gives 1 day, 1 hour, 1 minute, 1 second.
                if ((l_ostalos / 86400000) == 0) {
                    String hms = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(l_ostalos),
                            TimeUnit.MILLISECONDS.toMinutes(l_ostalos) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l_ostalos)),
                            TimeUnit.MILLISECONDS.toSeconds(l_ostalos) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l_ostalos)));

                    Toast toast = Toast.makeText(this, getString(R.string.budSrabCherez) + hms, Toast.LENGTH_LONG);
                    // The message text is centred when the toast's default view exposes
                    // android.R.id.message; if the lookup returns null, the toast shows unchanged.
                    TextView toastText = (TextView) toast.getView().findViewById(android.R.id.message);
                    if(toastText != null) {
                        toastText.setGravity(Gravity.CENTER);
                    }
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.budSrabCherez) + '\n' + (l_ostalos / 86400000) + getString(R.string.day) + ((l_ostalos / 3600000) % 24) + getString(R.string.hour) + ((l_ostalos / 60000) % 60) + getString(R.string.min_s_probel) + ((l_ostalos / 1000) % 60) + getString(R.string.sec_s_probel), Toast.LENGTH_LONG);
                    TextView toastText = (TextView) toast.getView().findViewById(android.R.id.message);
                    if (toastText != null) {
                        toastText.setGravity(Gravity.CENTER);
                    }
                    toast.show();
                }
                //---------------------------





                finish();
                break;
        }
        return super	.onOptionsItemSelected(item);
    }

    /**
     * Every choice dialog follows one pattern: a pick copies or parses the chosen entry into the
     * field, updates its label and closes, while Cancel closes without change. Here the entry is a
     * percent, so choosing "80" sets int_maxVol to 80 and the label to "80%".
     */
    private void showDialogMaxVol() {// Диалоговое окно максимальной громкости будильника
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.MaxVolProc); // заголовок для диалога
        builder.setSingleChoiceItems(array_maxVol, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                int_maxVol = Integer.parseInt(array_maxVol[item]);
                tv_maxVol.setText(int_maxVol+"%");
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Ramp-up time dialog. The array is reread on each pick, and the choice is stored as seconds.
     */
    private void showDialogTimeMaxVol() {// Диалоговое окно выбора периода наростания громкости будильника
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.timeMaxVolSec); // заголовок для диалога

        builder.setSingleChoiceItems(R.array.array_timeMaxVol, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String[] strm_timeMaxVol = getResources().getStringArray(R.array.array_timeMaxVol);
                int_timeMaxVol = Integer.parseInt(strm_timeMaxVol[item]);
                tv_timeMaxVol.setText(int_timeMaxVol+" "+ str_sec);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Snooze mode dialog, with the current mode preselected. Items other than 7 are committed at
     * once. Item 7 opens VvodFrazy with the current phrase and count under request 2, and that
     * mode is committed only in onActivityResult. Row visibility follows the same rules as the
     * edit path in onCreate.
     */
    private void showDialogOtkladPo() {// Диалог выбора по чему будет отклад (Запускается при нажатии на ll_otkladPo)
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.otkladPo);
        builder.setSingleChoiceItems(array_otkladPo, int_otkladPo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if(item != 7) {
                    tv_otkladPo.setText(array_otkladPo[item]);
                    int_otkladPo = item;
                }
                if(item == 0){
                    ll_colTextOtklad.setVisibility(View.GONE); ll_colPrimOtklad.setVisibility(View.GONE);
                    ll_autoOtklad.setVisibility(View.GONE);
                    ll_interMegOtklad.setVisibility(View.GONE);
                    ll_maxOtklad.setVisibility(View.GONE);
                }else {
                    if (item == 1) { ll_autoOtklad.setVisibility(View.VISIBLE); } else ll_autoOtklad.setVisibility(View.GONE);
                    if (item == 5) { ll_colTextOtklad.setVisibility(View.VISIBLE); } else ll_colTextOtklad.setVisibility(View.GONE);
                    if (item == 6) { ll_colPrimOtklad.setVisibility(View.VISIBLE); } else ll_colPrimOtklad.setVisibility(View.GONE);
                    if (item == 7) {

                        Intent startColFraza = new Intent(getApplicationContext(), VvodFrazy.class);
                        startColFraza.putExtra("frazaOtklad", str_frazaOtklad);//Передаем на activity фразу для отклада
                        startColFraza.putExtra("colFrazaOtklad", int_colFrazaOtklad);//и ее кол.
                        startActivityForResult(startColFraza, 2);
                    }
                    ll_interMegOtklad.setVisibility(View.VISIBLE);
                    ll_maxOtklad.setVisibility(View.VISIBLE);
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * The preselected position is the count minus one, so this assumes array_colText lists 1, 2, 3
     * and so on in order; e.g. a stored 3 highlights position 2.
     */
    private void showDialogColTextOtklad() {// Диалоговое окно выбора количество повторов текста
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.colText); // заголовок для диалога
        builder.setSingleChoiceItems(array_colText, int_colTextOtklad-1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                tv_colTextOtklad.setText(array_colText[item]);
                int_colTextOtklad = Integer.parseInt(array_colText[item]);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Same pattern for the snooze note repeat count, which shares array_colText and its
     * count-minus-one preselection.
     */
    private void showDialogColPrimOtklad() {// Диалоговое окно выбора количество повторов примечаний
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.colPrim); // заголовок для диалога
        builder.setSingleChoiceItems(array_colText, int_colPrimOtklad-1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                tv_colPrimOtklad.setText(array_colText[item]);
                int_colPrimOtklad = Integer.parseInt(array_colText[item]);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Auto-snooze delay in seconds; no item is preselected.
     */
    private void showDialogAutoOtklad() {// Диалоговое окно авто отклада
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.autoOtkladSec); // заголовок для диалога
        builder.setSingleChoiceItems(array_autoOtklad, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                tv_autoOtklad.setText(array_autoOtklad[item]+ " "+str_sec);
                int_autoOtklad = Integer.parseInt(array_autoOtklad[item]);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Interval between snooze rings, in minutes. The dialog lists the resource array while the
     * pick is read from the copy loaded in onCreate, so both refer to the same array.
     */
    private void showDialoginterMegOtklad() {// Диалоговое окно интервал между сигналами отклада
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.interMegSigMin); // заголовок для диалога
        builder.setSingleChoiceItems(R.array.array_interMegSig, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                int_interMegOtklad = Integer.parseInt(str_interMegOtklad[item]);
                tv_interMegOtklad.setText(str_interMegOtklad[item]+" "+ str_min);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Maximum number of snoozes; as above, the list comes from the resource and the pick from the
     * copy loaded in onCreate.
     */
    private void showDialogMaxOtklad() {// Диалоговое окно максимальное количество отклада
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.maxOtklad); // заголовок для диалога
        builder.setSingleChoiceItems(R.array.array_maxOtklad, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                tv_maxOtklad.setText(str_maxOtklad[item]);
                int_maxOtklad = Integer.parseInt(str_maxOtklad[item]);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Turn-off mode dialog. Items 6 and 7 are not committed here: 6 opens VvodFrazy under request
     * 3, and 7 opens the barcode scanner under request 4. onActivityResult sets those modes on
     * success. The auto-off, text-count and note-count rows follow items 0, 4 and 5.
     */
    private void showDialogOtklPo() {// Диалоговое окно выбора  по чему будет отключено
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.otklPo); // заголовок для диалога
        builder.setSingleChoiceItems(R.array.array_otklPo, int_viklPo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if(item != 6 && item != 7) {
                    tv_viklPo.setText(array_otklPo[item]);
                    int_viklPo = item;
                }
                if(item == 0) ll_autoOtkl.setVisibility(View.VISIBLE);
                else ll_autoOtkl.setVisibility(View.GONE);
                if(item == 4) ll_colTextOtkl.setVisibility(View.VISIBLE);
                else ll_colTextOtkl.setVisibility(View.GONE);
                if(item == 5) ll_colPrimOtkl.setVisibility(View.VISIBLE);
                else ll_colPrimOtkl.setVisibility(View.GONE);
                if(item == 6) {
                    Intent startColFraza = new Intent(getApplicationContext(), VvodFrazy.class);
                    startColFraza.putExtra("frazaOtklad", str_frazaOtkl);//Передаем на activity фразу для отключения
                    startColFraza.putExtra("colFrazaOtklad", int_colFrazaOtkl);//и ее кол.
                    startActivityForResult(startColFraza, 3);
                }
                if(item == 7) {
                    Intent startColCod = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
                    startActivityForResult(startColCod, 4);
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Auto turn-off delay in seconds, shown with the seconds suffix.
     */
    private void showDialogAutoOtkl() {// Диалоговое окно авто отключения
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.autoOtklSec); // заголовок для диалога
        builder.setSingleChoiceItems(R.array.array_autoOtkl, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                tv_autoVikl.setText(str_autoVikl[item]+ " "+str_sec);
                int_autoVikl = Integer.parseInt(str_autoVikl[item]);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Turn-off text repeat count, with the same count-minus-one preselection as the snooze
     * version.
     */
    private void showDialogColTextOtkl() {// Диалоговое окно выбора количество повторов текста отключения
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.colText); // заголовок для диалога
        builder.setSingleChoiceItems(array_colText, int_colTextOtkl-1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                tv_colTextOtkl.setText(array_colText[item]);
                int_colTextOtkl = Integer.parseInt(array_colText[item]);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Turn-off note repeat count, again using array_colText and count-minus-one preselection.
     */
    private void showDialogColPrimOtkl() {// Диалоговое окно выбора количество повторов примечаний отключения
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.colPrim); // заголовок для диалога
        builder.setSingleChoiceItems(array_colText, int_colPrimOtkl-1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                tv_colPrimOtkl.setText(array_colText[item]);
                int_colPrimOtkl = Integer.parseInt(array_colText[item]);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Background dialog. The current background is decoded as the dialog icon, and a failed read
     * leaves no icon. The positive button opens the image picker; the negative one resets to the
     * built-in background URI.
     */
    private void showDialogFon(){//Диалоговое окно выбора фона будильника
        Drawable d = null;
        try {
            String fon = str_fonForUri;
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(fon));
            d = new BitmapDrawable(getResources(), bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.vibrat, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent opustFile = new Intent(Intent.ACTION_PICK);//Намерение перехода в диспетчер файлов чтобы пользователь выбрал оттуда файл фона
                opustFile.setType("image/*");//Устанавливаем тип файла на Изображения
                // Request code 5: onActivityResult stores the URI of the chosen image in
                // str_fonForUri.
                startActivityForResult(opustFile, 5);
                dialog.cancel();
            }
        }).setIcon(d).setTitle(R.string.fon).setNegativeButton(R.string.standart, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            str_fonForUri = "android.resource://com.melnoria.superbudilnik/2131165298";//Стандартный фон;
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Back discards a new alarm by deleting its row, which already exists because save only
     * updates. An edited alarm keeps its row untouched. In both cases the screen closes without
     * saving and the key is consumed, while other keys get default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) { //Что будет при если нажат кн. назад
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(sp_alarm.getString("alarm", "new_alarm").equals("new_alarm")) { //При отмене создания нового алярма удаляем его запись
                    db = new DB(this);
                    db.open();
                    Log.e("NewAlarm", "Delete: "+sp_alarm.getLong("nomerAlarm", 0));
                    db.delRec(sp_alarm.getLong("nomerAlarm", 0));
                    db.close();
                }

                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //-------------------------------------------------------Проверка разрешений в Marshmallow (API > 22)-------------------------------------------------------
    private void fonRazreshenie(){
        // Goes straight to the background dialog when read permission for storage is already held;
        // otherwise it asks, and the answer lands in onRequestPermissionsResult.
        int rc = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if(rc == PackageManager.PERMISSION_GRANTED){ //Проверяем уже выданно ли разрешение
            showDialogFon();
        }else{
            requestReadExtrenalStoragePermission();
        }
    }

    /**
     * Requests READ_EXTERNAL_STORAGE under request code 7, the code onRequestPermissionsResult
     * matches.
     */
    private void requestReadExtrenalStoragePermission(){
        final String[] PERMISSION_READ_EXTERNAL_STORAGE = { android.Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Разрешение еще не выдано, запрашиваем его
            ActivityCompat.requestPermissions(this, PERMISSION_READ_EXTERNAL_STORAGE, 7);
        }else{
            final String[] PERMISSION_READ_EXTERNAL_STORAGE1 = { android.Manifest.permission.READ_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(this, PERMISSION_READ_EXTERNAL_STORAGE1, 7);
        }
    }

    /**
     * For code 7, a grant opens the background dialog. A denial offers to open this app's system
     * settings page, and Cancel there does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 7:
                // An empty grantResults, returned when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDialogFon();
                }else{
                    // Диалоговое окно для перехода к настройкам приложения, чтобы разрешить разрешение,
                    // а если пользователь откажет и на это, чтож... ничего не поделаешь )
                    DialogInterface.OnClickListener listener_ok_over_sms = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    };
                    DialogInterface.OnClickListener listener_cancel_over_sms = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) { }//Просто ничего не делать при отказе пользователя
                    };
                    new AlertDialog.Builder(this).setMessage(R.string.permission_read_extrenal_storage_rationale).setPositiveButton(android.R.string.ok, listener_ok_over_sms).setNegativeButton(android.R.string.cancel, listener_cancel_over_sms).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
