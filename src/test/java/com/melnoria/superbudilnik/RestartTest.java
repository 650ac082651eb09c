/*
 * Checks how alarm state survives a boot broadcast and the opening of databases written with older
 * alarm table layouts. The boot test seeds three rows and two preferences, sends
 * ACTION_BOOT_COMPLETED, then reads back each row's on_off, the AlarmManager schedule keyed by
 * PendingIntent request code, the text of notification 5 and the preferences. The upgrade test
 * writes the database file by hand at versions 1 to 3, each with one row, reopens it through
 * TestSupport.withDb, and compares its columns and values with those of a freshly made database.
 */
package com.melnoria.superbudilnik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What carries alarms over a restart of the device or an update of the app. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    @Test
    public void bootSetsAlarmsStillAheadSwitchesPassedOnesOffAndNamesTheNearest() {
        // The clock is read once, so every seeded time and every expected value shares this base.
        long now = Calendar.getInstance().getTimeInMillis();
        // Row 1 lies an hour in the past and row 2 three hours ahead, so the boot handling must
        // tell passed alarms from coming ones.
        TestSupport.set(1, "on_off", 1, "time_long", now - 3600000);
        TestSupport.set(2, "on_off", 1, "time_long", now + 3 * 3600000);
        // The third row is inserted directly rather than through TestSupport.set, and the
        // assertions read it back as id 3.
        ContentValues third = new ContentValues();
        third.put("on_off", 1);
        third.put("time_long", now + 3600000);
        TestSupport.withDb(db -> db.insert("alarm", null, third));
        // Non-default values, so the final assertions show that the boot broadcast reset them.
        TestSupport.prefs().edit().putString("vklOrVikl", "1").putInt("otklad", 1).apply();

        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only delivered once the main looper runs.
        TestSupport.idle();

        // The passed alarm ends switched off (0), while both alarms still ahead stay on (1).
        assertEquals(0, TestSupport.onOff(1));
        assertEquals(1, TestSupport.onOff(2));
        assertEquals(1, TestSupport.onOff(3));
        AlarmManager alarmManager = (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
        // each alarm's PendingIntent has its id as the request code
        Map<Integer, Long> scheduled = new HashMap<>();
        // The map's equality with expected requires exactly ids 2 and 3 to be scheduled, at their
        // own times, and nothing for id 1.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            scheduled.put(shadowOf(alarm.operation).getRequestCode(), alarm.triggerAtTime);
        }
        Map<Integer, Long> expected = new HashMap<>();
        expected.put(2, now + 3 * 3600000);
        expected.put(3, now + 3600000);
        assertEquals(expected, scheduled);

        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The pattern follows the test context's 24-hour setting. The notification must name the
        // nearest alarm, row 3 at now + 1 h rather than row 2 at now + 3 h.
        String pattern = DateFormat.is24HourFormat(TestSupport.app()) ? "EEEE, HH:mm" : "EEEE, h:mm a";
        assertEquals(new SimpleDateFormat(pattern).format(now + 3600000),
                shadowOf(nm).getNotification(5).extras.getCharSequence("android.text").toString());
        assertEquals("0", TestSupport.prefs().getString("vklOrVikl", null));
        assertEquals(0, TestSupport.prefs().getInt("otklad", 1));
    }

    /**
     * Columns of the alarm table at version 1. V2 adds five columns and V3 adds one more, giving
     * the layouts the upgrade must accept.
     */
    private static final String V1 = "_id integer primary key autoincrement, time_long LONG, time_houre TEXT, "
            + "time_minute TEXT, name TEXT, on_off INTEGER, per_zap INTEGER, ost_otklad INTEGER, job_autootklad INTEGER, "
            + "job_autootkl INTEGER, pon INTEGER, vto INTEGER, sre INTEGER, che INTEGER, pyt INTEGER, sub INTEGER, "
            + "vos INTEGER, tone TEXT, vibro INTEGER, maxVol INTEGER, narost INTEGER, timeMaxVol INTEGER, "
            + "bezZvuka INTEGER, otkladPo INTEGER, colTextOtklad INTEGER, colPrimOtklad INTEGER, colTextOtkl INTEGER, "
            + "colPrimOtkl INTEGER, autoOtklad INTEGER, interMegOtklad INTEGER, socrOtklad INTEGER, maxOtklad INTEGER, "
            + "otklPo INTEGER, autoOtkl INTEGER";
    private static final String V2 = V1 + ", frazaOtklad TEXT, colFrazaOtklad INTEGER, frazaOtkl TEXT, colFrazaOtkl INTEGER, qrCodOtkl TEXT";
    private static final String V3 = V2 + ", fonAlarm TEXT";

    /**
     * The column names come from a cursor over the whole table, so they keep table order, and the
     * List comparison is order-sensitive.
     */
    private static List<String> columns(SQLiteDatabase db) {
        try (Cursor cursor = db.query("alarm", null, null, null, null, null, null)) {
            return Arrays.asList(cursor.getColumnNames());
        }
    }

    @Test
    public void olderDatabasesAreUpgradedWithTheirRowsKept() {
        // Taken before any file is deleted, so it reflects the database as the current code
        // creates it.
        List<String> current = TestSupport.withDb(RestartTest::columns);
        String[] schemas = {V1, V2, V3};
        for (int version = 1; version <= 3; version++) {
            // The file is deleted so that openOrCreateDatabase writes a new file at the old layout
            // instead of reusing the current one.
            TestSupport.app().deleteDatabase(DB.DB_NAME);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(TestSupport.app().getDatabasePath(DB.DB_NAME), null);
            old.execSQL("create table alarm(" + schemas[version - 1] + ")");
            // Only columns present since V1 are used, so the same insert works on all three
            // layouts. The row becomes id 1.
            old.execSQL("insert into alarm (time_long, name, on_off, pon, otklPo) values (?, ?, 1, 1, 3)", new Object[]{123456789L, "v" + version});
            // Stores the number in the file's user_version, the value an opener compares with its
            // own to decide on an upgrade.
            old.setVersion(version);
            // Closed so the next open reads the finished old file.
            old.close();

            // The message names the version whose upgrade produced different columns.
            assertEquals("version " + version, current, TestSupport.withDb(RestartTest::columns));
            ContentValues row = TestSupport.row(1);
            assertEquals("v" + version, row.getAsString("name"));
            assertEquals(123456789L, (long) row.getAsLong("time_long"));
            // Per-column checks that the values written into the old layout survived the upgrade.
            assertEquals("1", row.getAsString("pon"));
            assertEquals("3", row.getAsString("otklPo"));
        }
    }
}
