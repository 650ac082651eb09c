/*
 * Exercises MainActivity and the screens reached from its menu under Robolectric, checking the
 * database and preferences through TestSupport. The two seeded alarms are expected at list
 * positions 0 and 1 with ids 1 and 2, and none is on at first. Tests toggle an alarm, add one and
 * back out of the editor, delete one by long press, and follow Settings into the main background
 * and clock colour. Switching an alarm on must schedule it with AlarmManager, post notice 5 and
 * update the next-alarm line; switching it off must undo all three.
 */
package com.melnoria.superbudilnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.content.Intent;
import android.support.v4.widget.CursorAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        TestSupport.registerTone(TestSupport.RINGTONE);
    }

    @Test
    public void listShowsTheSeededAlarmsAndNoActiveAlarm() {
        MainActivity activity = TestSupport.startMain();
        ListView list = (ListView) activity.findViewById(R.id.lv_main);
        // Two seeded alarms. The second shows 6:00 with its Monday toggle, and the first shows the
        // today toggle.
        assertEquals(2, list.getAdapter().getCount());

        View weekdays = list.getAdapter().getView(1, null, list);
        assertTrue(((TextView) weekdays.findViewById(R.id.tv_timeHM)).getText().toString().contains("6:00"));
        assertEquals(View.VISIBLE, weekdays.findViewById(R.id.tb_pon).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.tb_today).getVisibility());
        // No alarm is on at the start, so the next-alarm line reads activeBudNet.
        assertEquals(activity.getString(R.string.activeBudNet), ((TextView) activity.findViewById(R.id.tv_nextAlarm)).getText().toString());
        // with no picture chosen, the standard background shows
        assertTrue(activity.findViewById(R.id.activity_main).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void addedAlarmIsDeletedByBackInTheEditor() {
        MainActivity activity = TestSupport.startMain();
        // Adding inserts the row before the editor opens, taking the count from 2 to 3. Back in
        // the editor then removes that new row, id 3.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_alarm));
        assertEquals(3, TestSupport.count());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewAlarm.class.getName(), started.getComponent().getClassName());
        NewAlarm editor = Robolectric.buildActivity(NewAlarm.class, started).setup().get();
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(2, TestSupport.count());
        assertNull(TestSupport.row(3));
    }

    @Test
    public void switchingOnSchedulesTheNextFireTimeAndOffCancelsIt() {
        MainActivity activity = TestSupport.startMain();
        ListView list = (ListView) activity.findViewById(R.id.lv_main);
        CursorAdapter adapter = (CursorAdapter) list.getAdapter();
        ToggleButton toggle = (ToggleButton) adapter.getView(1, null, list).findViewById(R.id.tb_on_off);
        // Alarm 2 starts off, so one tap switches it on.
        toggle.performClick();

        ContentValues row = TestSupport.row(2);
        assertEquals(1, (int) row.getAsInteger("on_off"));
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals((long) row.getAsLong("time_long"), scheduled.triggerAtTime);
        // The scheduled broadcast carries the alarm's id as the long extra "nomerBud".
        assertEquals(2L, shadowOf(scheduled.operation).getSavedIntent().getLongExtra("nomerBud", 0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.budSrabCherez)));
        String nextAlarm = ((TextView) activity.findViewById(R.id.tv_nextAlarm)).getText().toString();
        assertTrue(nextAlarm.startsWith(activity.getString(R.string.next_alarm)));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 5 is the next-alarm notice.
        assertNotNull(shadowOf(nm).getNotification(5));

        // waitForList is given the old cursor. The row view built after it must show the toggle
        // checked from the updated data.
        adapter = TestSupport.waitForList(activity, adapter.getCursor());
        toggle = (ToggleButton) adapter.getView(1, null, list).findViewById(R.id.tb_on_off);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertEquals(0, TestSupport.onOff(2));
        // Switching off must cancel the exact PendingIntent that was scheduled, remove notice 5
        // and reset the line to activeBudNet.
        assertTrue(shadowOf(scheduled.operation).isCanceled());
        assertNull(shadowOf(nm).getNotification(5));
        assertEquals(activity.getString(R.string.activeBudNet), ((TextView) activity.findViewById(R.id.tv_nextAlarm)).getText().toString());
        TestSupport.waitForList(activity, adapter.getCursor());
    }

    @Test
    public void leftLineCarriesTheRoundedUpMinuteIntoTheHours() {
        // With every day flag at 0 and the seconds zeroed, time_long lies three hours after the
        // moment it was computed.
        for (String day : new String[]{"vos", "pon", "vto", "sre", "che", "pyt", "sub"}) TestSupport.set(1, day, 0);
        Calendar time = Calendar.getInstance();
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.add(Calendar.HOUR_OF_DAY, 3);
        TestSupport.set(1, "on_off", 0, "time_long", time.getTimeInMillis());
        MainActivity activity = TestSupport.startMain();
        ListView list = (ListView) activity.findViewById(R.id.lv_main);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tb_on_off).performClick();

        // The second line of tv_nextAlarm gives the time left. A few milliseconds pass before the
        // tap, leaving just under three hours. The rounded-up minute must carry into the hours, so
        // 2 h 60 min fails; 3 h 0 min and 3 h 1 min pass.
        String left = ((TextView) activity.findViewById(R.id.tv_nextAlarm)).getText().toString().split("\n")[1];
        String hours = activity.getString(R.string.ostalos) + 3 + activity.getString(R.string.hour);
        String min = activity.getString(R.string.min_s_odnim_probelom);
        assertTrue(left, left.equals(hours + 0 + min) || left.equals(hours + 1 + min));
        TestSupport.waitForList(activity, ((CursorAdapter) list.getAdapter()).getCursor());
    }

    @Test
    public void longPressDeletesTheAlarm() {
        MainActivity activity = TestSupport.startMain();
        ListView list = (ListView) activity.findViewById(R.id.lv_main);
        // Runs queued work for 100 ms so the list has child views before the first one is
        // long-pressed.
        TestSupport.idleFor(100);
        list.showContextMenuForChild(list.getChildAt(0));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delBud), menu.getListView().getAdapter().getItem(0).toString());
        // The first context item, delBud, removes alarm 1, and the reloaded list holds one row.
        menu.getListView().performItemClick(null, 0, 0);

        assertNull(TestSupport.row(1));
        assertEquals(1, TestSupport.waitForList(activity, null).getCount());
    }

    @Test
    public void unpaidUserGetsTheAdsBack() {
        // Starting the main screen must turn a stored otklRekl of 1 back into 0.
        TestSupport.prefs().edit().putInt("otklRekl", 1).apply();
        TestSupport.startMain();
        assertEquals(0, TestSupport.prefs().getInt("otklRekl", 1));
    }

    @Test
    public void settingsSetTheMainBackgroundAndTheClockColour() throws Exception {
        MainActivity activity = TestSupport.startMain();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        settings.findViewById(R.id.tv_fonMain).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(settings).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The gallery's answer is a file URI to a PNG in the app's files directory. Settings
        // stores it as "fonMain", and a new MainActivity shows it as a 120-pixel-wide background.
        File image = new File(settings.getFilesDir(), "fon.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            TestSupport.qrPicture("fon").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(Uri.fromFile(image).toString(), TestSupport.prefs().getString("fonMain", null));
        MainActivity again = TestSupport.startMain();
        assertEquals(120, ((BitmapDrawable) again.findViewById(R.id.activity_main).getBackground()).getBitmap().getWidth());

        settings.findViewById(R.id.tv_cvetChasov).performClick();
        Cvet cvet = Robolectric.buildActivity(Cvet.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ((SeekBar) cvet.findViewById(R.id.sb_red)).setProgress(200);
        ((SeekBar) cvet.findViewById(R.id.sb_green)).setProgress(100);
        ((SeekBar) cvet.findViewById(R.id.sb_blue)).setProgress(50);
        cvet.findViewById(R.id.tv_colorGotovo).performClick();
        // Cvet's bars are set to 200, 100 and 50. Alarm 2 is switched on in the database, and its
        // time text in a newly built list must then be rgb(200, 100, 50).
        TestSupport.set(2, "on_off", 1);
        ListView list = (ListView) TestSupport.startMain().findViewById(R.id.lv_main);
        TextView time = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_timeHM);
        assertEquals(Color.rgb(200, 100, 50), time.getCurrentTextColor());
    }
}
