/*
 * Rings alarm 1 with snooze settings in its row, then snoozes it by a click or through
 * AutoOtkladService, moving the clock with idleFor and running started services with runServices
 * between steps. A snooze stops the player and schedules OtkladReceiver, one minute ahead when
 * interMegOtklad is 1. When that fires, AlarmService is started and the alarm rings again. The
 * snoozes taken are read from Alarm.int_colOtklad or the colOtklad preference, and once maxOtklad
 * is reached the snooze button stays hidden.
 */
package com.melnoria.superbudilnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** Snoozes: Alarm.otkladBud, OtkladService and AutoOtkladService. */
@RunWith(RobolectricTestRunner.class)
public class SnoozeTest {

    @Before
    public void setUp() {
        TestSupport.registerTone(TestSupport.RINGTONE);
    }

    /**
     * Peeks at the next started service without taking it off the queue, so a later runServices
     * still runs it.
     */
    private static String nextStartedService() {
        return shadowOf(TestSupport.app()).peekNextStartedService().getComponent().getClassName();
    }

    @Test
    public void clickSnoozesForTheIntervalThenRingsAgainUpToTheMaximum() {
        // otkladPo 2 snoozes on a plain click, for interMegOtklad 1 minute, at most maxOtklad 2
        // times.
        TestSupport.set(1, "otkladPo", 2, "maxOtklad", 2, "interMegOtklad", 1);
        Alarm alarm = TestSupport.ring(1);
        View snooze = alarm.findViewById(R.id.btn_otkladBud);
        TextView countdown = (TextView) alarm.findViewById(R.id.tv_Otklad);
        TextView info = (TextView) alarm.findViewById(R.id.tv_otkladInfo);

        snooze.performClick();
        TestSupport.runServices();
        // A null player means the ringing has stopped.
        assertNull(TestSupport.player());
        AlarmManager alarmManager = (AlarmManager) alarm.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm wake = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(OtkladReceiver.class.getName(), shadowOf(wake.operation).getSavedIntent().getComponent().getClassName());
        // The 2 s tolerance covers the gap between the click and this clock read.
        assertEquals(Calendar.getInstance().getTimeInMillis() + 60000, wake.triggerAtTime, 2000);
        TestSupport.idleFor(1000);
        assertEquals(View.INVISIBLE, snooze.getVisibility());
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // One second after the snooze, 59 s of the minute are left.
        assertEquals("00:00:59", countdown.getText().toString());
        assertEquals(alarm.getString(R.string.otkladInfo), info.getText().toString());

        // At 60 s the wake-up has fired: vklOrVikl is back to "1" and AlarmService is queued.
        TestSupport.idleFor(59000);
        assertEquals("1", TestSupport.prefs().getString("vklOrVikl", null));
        assertEquals(AlarmService.class.getName(), nextStartedService());
        TestSupport.runServices();
        assertNotNull(TestSupport.player());
        assertEquals(2, TestSupport.onOff(1));
        assertEquals(View.VISIBLE, snooze.getVisibility());
        assertEquals(1, Alarm.int_colOtklad);

        // The second snooze reaches maxOtklad 2. It still rings again after its minute, but the
        // snooze button stays hidden and the info line shows prevMaxOtklad.
        snooze.performClick();
        TestSupport.runServices();
        TestSupport.idleFor(60000);
        TestSupport.runServices();
        assertNotNull(TestSupport.player());
        assertEquals(View.INVISIBLE, snooze.getVisibility());
        assertEquals(alarm.getString(R.string.prevMaxOtklad), info.getText().toString());
    }

    @Test
    public void runningOutOfSnoozesStartsTheAutomaticSwitchOff() {
        // maxOtklad 1 makes the first snooze the last, and autoOtkl 30 sets the delay checked
        // below.
        TestSupport.set(1, "otkladPo", 2, "otklPo", 0, "maxOtklad", 1, "interMegOtklad", 1, "autoOtkl", 30);
        Alarm alarm = TestSupport.ring(1);
        alarm.findViewById(R.id.btn_otkladBud).performClick();
        TestSupport.runServices();
        TestSupport.idleFor(60000);
        // On the wake-up the automatic switch-off delay is stored as autoOtklCherez.
        assertEquals(30, TestSupport.prefs().getInt("autoOtklCherez", 0));
        TestSupport.runServices();
        // While it rings the second time the switch-off button is hidden and on_off stays at 2.
        assertEquals(View.INVISIBLE, alarm.findViewById(R.id.btn_otklBud).getVisibility());
        assertEquals(2, TestSupport.onOff(1));

        // After the 30 s delay the player stops and the alarm is switched off.
        TestSupport.idleFor(30000);
        TestSupport.runServices();
        assertNull(TestSupport.player());
        assertEquals(0, TestSupport.onOff(1));
    }

    @Test
    public void automaticSnoozeRunsAgainAfterEachSnooze() {
        // otkladPo 1 with autoOtklad 10 snoozes by itself 10 s after each ring.
        TestSupport.set(1, "otkladPo", 1, "autoOtklad", 10, "maxOtklad", 2, "interMegOtklad", 1);
        Alarm alarm = TestSupport.ring(1);
        // AutoOtkladService is queued as soon as the alarm rings.
        assertEquals(AutoOtkladService.class.getName(), nextStartedService());
        TestSupport.runServices();
        TestSupport.idleFor(10000);
        TestSupport.runServices();
        assertNull(TestSupport.player());
        assertEquals(1, TestSupport.prefs().getInt("colOtklad", 0));

        // After the minute-long snooze it rings again and is snoozed automatically once more.
        TestSupport.idleFor(60000);
        TestSupport.runServices();
        assertNotNull(TestSupport.player());
        TestSupport.idleFor(10000);
        TestSupport.runServices();
        assertNull(TestSupport.player());
        // The default −1 shows that 0 was actually stored once the second of maxOtklad 2 snoozes
        // was taken.
        assertEquals(0, TestSupport.prefs().getInt("colOtklad", -1));
        assertEquals(View.INVISIBLE, alarm.findViewById(R.id.btn_otkladBud).getVisibility());
    }
}
