/*
 * Shows the alarms from the 'alarm' table in a list, lets the user open, add or delete them, and
 * shows the soonest active alarm in a header text and an ongoing notification. A CursorLoader with
 * id 0 fills the list adapter from the shared DB. It is forced to reload after a delete, on
 * restart and whenever the refresh toggle flips. Screens opened from here are told which row to
 * work on through the 'alarm' preferences file, under keys 'alarm' and 'nomerAlarm'. Billing setup
 * queries purchases asynchronously, and that result decides whether the banner ad is loaded. The
 * static nextAlarm writes to the static header view, so onCreate must have run first.
 */
package com.melnoria.superbudilnik;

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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnoria.superbudilnik.util.IabHelper;
import com.melnoria.superbudilnik.util.IabResult;
import com.melnoria.superbudilnik.util.Inventory;
import com.melnoria.superbudilnik.util.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int CM_DELETE_ID = 1;

    /**
     * Static field; any change to its checked state forces loader 0 to reload, so flipping it from
     * anywhere refreshes the list.
     */
    static ToggleButton tb_obnovList;
    private DB db;
    private SimpleCursorAdapter scAdapter;
    private ListView lvData;
    private TextView tv_emptyView;
    /**
     * Shared by the click handler and the add action; each use runs a new query and closes the
     * cursor before returning.
     */
    private Cursor userCursor;
    /**
     * Preferences file 'alarm', read here for the background image URI under 'fonMain' and the ad
     * flag 'otklRekl', and written with the row to edit.
     */
    private SharedPreferences sp_nomerBud;
    private AdView adViewMain;

    /**
     * Static so the static nextAlarm can write to it; it holds the view of the most recently
     * created instance.
     */
    private static TextView tv_nextAlarm;

    private IabHelper mHelper;
    /**
     * Set only by the inventory callback, so it stays false until that query succeeds.
     */
    private boolean mIsPremium = false;

    /**
     * Product id looked up in the purchase inventory to decide premium status.
     */
    private static final String SKU_PREMIUM = "premium";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sp_nomerBud = getSharedPreferences("alarm", MODE_PRIVATE);


        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);
        // Setup runs asynchronously; on success the callback starts the purchase query, whose
        // result arrives in mGotInventoryListener.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
               if (!result.isSuccess()) {
                    String tag = "TAG";
                    Log.d(tag, "Problem setting up In-app Billing: " + result);
                    return;
                }
                // mHelper is set to null in onDestroy, so this guard skips the query if setup
                // finishes after the activity is gone.
                if (mHelper != null) {
                    try {
                        // запрос о покупках пользователя
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        LinearLayout ll_activityMain = (LinearLayout)findViewById(R.id.activity_main);
        try {
            // The background comes from the URI saved under 'fonMain', falling back to a bundled
            // resource; if it cannot be read, the IOException is logged and the layout keeps its
            // own background.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(sp_nomerBud.getString("fonMain", "android.resource://com.melnoria.superbudilnik/2131165298")));
            Drawable d = new BitmapDrawable(getResources(), bitmap);
            ll_activityMain.setBackground(d);
        } catch (IOException e) {
            e.printStackTrace();
        }

        tv_nextAlarm = (TextView)findViewById(R.id.tv_nextAlarm);
        tb_obnovList = (ToggleButton) findViewById(R.id.tb_obnovList);
        tv_emptyView = (TextView)findViewById(R.id.tv_emptyView);

        String fontPathLCDNOVA = "fonts/LCDNOVA.ttf";

        // One typeface is loaded from assets and shared by the header and the empty-list text.
        Typeface typefaceLCDNOVA = Typeface.createFromAsset(getAssets() , fontPathLCDNOVA);

        tv_nextAlarm.setTypeface(typefaceLCDNOVA);
        tv_emptyView.setTypeface(typefaceLCDNOVA);

        db = new DB(this);
        db.open();
        // Columns and view ids pair by position, so 'name' fills tv_name_alarm; both arrays must
        // keep the same length and order.
        String[] from = new String[] { "_id", "time_long", "name", "on_off", "pon", "vto", "sre", "che", "pyt", "sub", "vos"};
        int[] to = new int[] {R.id.tv_idDB, R.id.tv_timeLong, R.id.tv_name_alarm, R.id.tv_on_off, R.id.tvPon, R.id.tvVto, R.id.tvSre, R.id.tvChe, R.id.tvPyt, R.id.tv_Sub, R.id.tvVos};

        // Starts with no cursor; onLoadFinished swaps one in when loader 0 delivers.
        scAdapter = new MyAdapter(this, R.layout.item, null, from, to, 0);
        lvData = (ListView)findViewById(R.id.lv_main);

        //если пусто то включаем emptyView
        lvData.setEmptyView(findViewById(R.id.emptyView));

        lvData.setAdapter(scAdapter);

        registerForContextMenu(lvData);

        // Loader id 0 is the one that each forceLoad call in this class looks up.
        getSupportLoaderManager().initLoader(0, null, this);

        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The id passed in is the row's _id, which the cursor adapter reports as the item
                // id.
                SQLiteDatabase database = db.openOldAlarm();

                String table = "alarm";
                String selection = "_id = ?";
                String[] selectionArgs = new String[] {String.valueOf(id)};
                userCursor = database.query(table, null, selection, selectionArgs, null, null, null);
                userCursor.moveToFirst();

                // A row with on_off 2 opens the Alarm screen. Any other value opens the editor,
                // after storing the row id under 'nomerAlarm' with mode 'old_alarm'.
                if (userCursor.getInt(userCursor.getColumnIndex("on_off")) != 2) {
                    SharedPreferences sp = getSharedPreferences("alarm", MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("alarm", "old_alarm");
                    ed.putLong("nomerAlarm", id);
                    ed.apply();

                    Intent intent = new Intent(getApplicationContext(), NewAlarm.class);
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(getApplicationContext(), Alarm.class);
                    startActivity(intent);
                }

                userCursor.close();
            }
        });


        tb_obnovList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both check states trigger a reload, so the toggle acts as a refresh signal
                // rather than a setting.
                getSupportLoaderManager().getLoader(0).forceLoad();
                Log.e("MainActivity", "ToggleButton");
            }
        });



    }

    /**
     * Runs when the purchase query ends. Without a premium purchase, ads are loaded and 'otklRekl'
     * is reset to 0. With one, ads still load unless 'otklRekl' holds a non-zero value.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper != null) {
                if (result.isFailure()) {
                    Log.e("Pokupki", " " + result);
                    return;
                }

                // проверяем, есть ли у пользователя премиум
                Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
                // verifyDeveloperPayload returns true for any purchase, so any non-null premium
                // purchase counts as premium.
                mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));

                if (mIsPremium == false){
                    vklRekl();
                    SharedPreferences.Editor ed = sp_nomerBud.edit();
                    ed.putInt("otklRekl", 0);
                    ed.apply();

                } else if (mIsPremium == true){
                    if (sp_nomerBud.getInt("otklRekl", 0) == 0){
                        vklRekl();
                    }
                }
            } // end if

        }
    };

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    // подключаем рекламу
    private void vklRekl()
    {
        // Finds the banner view and requests an ad; the lifecycle methods below only forward to
        // adViewMain once this has set it.
        adViewMain = (AdView) findViewById(R.id.ad_adViewMain);
        AdRequest adRequest = new AdRequest.Builder().build();
        adViewMain.loadAd(adRequest);

    }

    // Создаем Context Menu
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every list row gets the same single entry, the delete action.
        menu.add(0, CM_DELETE_ID, 0, R.string.delBud);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CM_DELETE_ID) {
            // Получаем из пункта контекстного меню данные по пункту списка
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            int nomer_bud = (int)acmi.id;
            // The request code is the row _id cast to int, so this only matches a PendingIntent
            // that was created with the same code and an equal AlarmReceiver intent.
            PendingIntent pendingIntentForProb = PendingIntent.getBroadcast(this, nomer_bud, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntentForProb.cancel();

            // After the row is removed, the list reloads and the header and notification are
            // recomputed, because the deleted alarm may have been the next one.
            db.delRec(acmi.id);
            getSupportLoaderManager().getLoader(0).forceLoad();
            nextAlarm(this);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_add_alarm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_settings:
                Intent intent = new Intent(getApplicationContext(), Settings.class);
                startActivity(intent);
                break;
            case R.id.action_add_alarm:
                // Inserts a row of default settings, then opens the editor on it in 'new_alarm'
                // mode.
                SQLiteDatabase database = db.openOldAlarm();

                Calendar calendar = Calendar.getInstance();

                        ContentValues cv = new ContentValues();
                        // time_long is set to the current moment, separately from the '06' and
                        // '00' hour and minute strings stored beside it.
                        cv.put("time_long", calendar.getTimeInMillis());
                        cv.put("time_houre", "06");
                        cv.put("time_minute", "00");
                        cv.put("on_off", 0);
                        cv.put("per_zap", 1);
                        cv.put("job_autootklad", 1);
                        cv.put("job_autootkl", 1);
                        cv.put("pon", 0);
                        cv.put("vto", 0);
                        cv.put("sre", 0);
                        cv.put("che", 0);
                        cv.put("pyt", 0);
                        cv.put("sub", 0);
                        cv.put("vos", 0);
                        String dir = "content://settings/system/ringtone";
                        cv.put("tone", dir);
                        cv.put("vibro", 0);
                        cv.put("maxVol", 100);
                        cv.put("narost", 0);
                        cv.put("timeMaxVol", 15);
                        cv.put("bezZvuka", 1);

                        cv.put("otkladPo", 0);
                        cv.put("colTextOtklad", 1);
                        cv.put("colPrimOtklad", 1);
                        cv.put("colTextOtkl", 2);
                        cv.put("colPrimOtkl", 2);
                        cv.put("autoOtklad", 30);
                        cv.put("interMegOtklad", 5);
                        cv.put("socrOtklad", 0);
                        cv.put("maxOtklad", 3);

                        cv.put("otklPo", 2);
                        cv.put("autoOtkl", 60);

                        cv.put("redValue", 0);
                        cv.put("greenValue", 255);
                        cv.put("blueValue", 0);
                        database.insert("alarm", null, cv);

                        String table = "alarm";
                        // The new row is taken as the last row of a full-table query with no ORDER
                        // BY; its _id is saved under 'nomerAlarm' for the editor.
                        userCursor = database.query(table, null, null, null, null, null, null);
                        userCursor.moveToLast();

                        SharedPreferences sp = getSharedPreferences("alarm", MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString("alarm", "new_alarm");
                        ed.putLong("nomerAlarm", userCursor.getLong(userCursor.getColumnIndex("_id")));
                        ed.apply();

                        Log.e("MainActivity", "nomerBud:" + userCursor.getLong(userCursor.getColumnIndex("_id")));

                userCursor.close();

                Intent intent1 = new Intent(getApplicationContext(), NewAlarm.class);
                startActivity(intent1);
                break;
        }
        // Both handled cases break rather than return, so the item is still passed on to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Recomputes the header and notification from every row with on_off = 1. It opens its own DB
     * connection from the given Context and closes it before returning.
     */
    public static void nextAlarm(Context context){
        DB db = new DB(context);
        SQLiteDatabase database = db.openForSave();

        String table = "alarm";
        String[] selectionArgs = new String[] {"1"};
        String selection = "on_off = ?";
        Cursor userCursor = database.query(table, null, selection, selectionArgs, null, null, null);

        NotificationManager nm = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // With no active alarms, the 'none' text is shown and notification 5 is removed.
        if (userCursor.getCount() == 0) {
            tv_nextAlarm.setText(R.string.activeBudNet);
            nm.cancel(5);

        } else {
            userCursor.moveToFirst();
            int[] next_alarm = new int[userCursor.getCount()];

            Calendar calendar = Calendar.getInstance();
            Calendar calendar_currentTime = Calendar.getInstance();

            for (int i = 0; i < userCursor.getCount(); i++) {

                calendar.setTimeInMillis(userCursor.getLong(userCursor.getColumnIndex("time_long")));

                long l_ostalos = calendar.getTimeInMillis() - calendar_currentTime.getTimeInMillis();

                // Seconds until each alarm, truncated toward zero and stored as int.
                next_alarm[i] = (int) (l_ostalos / 1000);
                Log.e("ostalos_sec", "int: " + (int) (l_ostalos / 1000) + " long " + (l_ostalos / 1000));

                userCursor.moveToNext();

            }//for

            // Index of the smallest remaining time, with ties keeping the earlier row. For
            // example, {3600, 120, 900} ends at index 1.
            int int_nextAlarm = 0;
            for (int i = 0; i < next_alarm.length; i++) {
                if (next_alarm[int_nextAlarm] > next_alarm[i]) {
                    int_nextAlarm = i;
                }//if
            }//for

            Log.e("int_nextAlarm", " " + int_nextAlarm);

            userCursor.moveToPosition(int_nextAlarm);

            // The pattern follows the device's 12/24-hour setting; EEEE adds the weekday name in
            // the default locale.
            boolean is24HourFormat =  android.text.format.DateFormat.is24HourFormat(context);
            String dateString = null;
            //форматируем время для отображения в tv_nextAlarm и уведомлении
            if (is24HourFormat == false) {
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, h:mm a");
                dateString = sdf.format(userCursor.getLong(userCursor.getColumnIndex("time_long")));
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, HH:mm");
                dateString = sdf.format(userCursor.getLong(userCursor.getColumnIndex("time_long")));
            }
            calendar.setTimeInMillis(userCursor.getLong(userCursor.getColumnIndex("time_long")));

            // One minute is added before truncating, so a partial minute counts as a whole one.
            // For example, 2 h 30 min 20 s ahead is 9,020,000 ms; adding 60,000 gives 9,080,000,
            // which is 0 days, 2 h (9,080,000/3,600,000) and 151 min % 60 = 31 min.
            long l_ostalos = calendar.getTimeInMillis() - calendar_currentTime.getTimeInMillis() + 60000;

            // Under one full day only hours and minutes are shown; otherwise the whole day count
            // comes first, so 26 h 5 min reads as 1 day 2 h 5 min.
            if ((l_ostalos / 86400000) == 0) {
                String nachaloFraza = context.getString(R.string.next_alarm);
                String nextAlarmN = nachaloFraza + dateString + "\n";

                String konecFraza = context.getString(R.string.ostalos);
                String konecFraza2 = context.getString(R.string.hour);
                String konecFraza3 = context.getString(R.string.min_s_odnim_probelom);

                tv_nextAlarm.setText(nextAlarmN + konecFraza + (l_ostalos / 3600000) % 24 + konecFraza2 + (l_ostalos / 60000) % 60 + konecFraza3);

            } else {

                String nachaloFraza = context.getString(R.string.next_alarm);
                String nextAlarmN = nachaloFraza + dateString + "\n";

                String konecFraza = context.getString(R.string.ostalos);
                String konecFraza2 = context.getString(R.string.hour);
                String konecFraza3 = context.getString(R.string.min_s_odnim_probelom);
                String konecFraza4 = context.getString(R.string.day);

                tv_nextAlarm.setText(nextAlarmN + konecFraza + (l_ostalos / 86400000) + konecFraza4 + (l_ostalos / 3600000) % 24 + konecFraza2 + (l_ostalos / 60000) % 60 + konecFraza3);
            }


            Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
            // Tapping the notification reopens this activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_next_alarm)
                    .setContentTitle(context.getString(R.string.next_alarm))
                    .setContentText(dateString);
            Notification notification = builder.build();
            // The ongoing flag keeps the notification from being swiped away; id 5 is the same one
            // cancelled above when no alarm is active.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            nm.notify(5, notification);
        }
        db.close();
        userCursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adViewMain != null) {
            adViewMain.resume();
        }

    }

    @Override
    protected void onPause() {
        if (adViewMain != null) {
            adViewMain.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adViewMain != null) {
            adViewMain.destroy();
        }
        // Closes the activity's DB after the ad view, then releases billing. Setting mHelper to
        // null makes late billing callbacks skip their work.
        db.close();
        super.onDestroy();
        if (mHelper != null) mHelper.disposeWhenFinished();
        mHelper = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from another screen reloads the list, since that screen may have changed rows.
        getSupportLoaderManager().getLoader(0).forceLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The header and notification are refreshed on every start, including returns from the
        // editor.
        nextAlarm(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader queries through the activity's own DB instance, opened in onCreate.
        return new MyCursorLoader(this, db);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Hands the freshly loaded cursor to the list adapter; the CursorLoader closes the cursors
        // it delivered.
        scAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * A static nested class holds no reference to the activity; it queries through the DB passed
     * in, which the activity closes in onDestroy.
     */
    static class MyCursorLoader extends CursorLoader {
        DB db;

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread; the returned cursor reaches onLoadFinished
            // on the main thread.
            return db.getAllData();
        }
    }
}
