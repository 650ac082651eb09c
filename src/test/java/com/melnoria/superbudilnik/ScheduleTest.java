/*
 * cases builds times and weekday sets relative to the current minute. setUp writes each case onto
 * alarm 1. Each test then drives one path: editor save, editor day buttons, list toggle,
 * switch-off click or automatic switch-off. check compares the time_long stored for alarm 1, cut
 * to whole seconds, with the case's expected fire time. Paths that start from a ringing alarm use
 * only the weekday cases.
 */
package com.melnoria.superbudilnik;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The next fire time by weekdays, as the editor's save, the list's switch, the switch-off and
 * the automatic switch-off each work it out. Calendar reads the real clock, so every case is
 * set relative to the moment of the run, and its expected time holds at any hour.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /** The day columns and the editor's day buttons, by Calendar.DAY_OF_WEEK. */
    private static final String[] DAY_COLUMNS = {null, "vos", "pon", "vto", "sre", "che", "pyt", "sub"};
    /**
     * Index 0 is unused, like the null in DAY_COLUMNS, because DAY_OF_WEEK runs from 1 (Sunday) to
     * 7 (Saturday).
     */
    private static final int[] DAY_BUTTONS = {0, R.id.tb_vs, R.id.tb_pn, R.id.tb_vt, R.id.tb_sr, R.id.tb_ct, R.id.tb_pt, R.id.tb_sb};

    /**
     * A scenario for alarm 1: the set time, its weekdays as DAY_OF_WEEK numbers, and the fire time
     * the app must store.
     */
    private static final class Case {
        final String name;
        final Calendar time;
        final List<Integer> days = new ArrayList<>();
        final Calendar expected;

        Case(String name, Calendar time, Calendar expected, Calendar... days) {
            this.name = name;
            this.time = time;
            this.expected = expected;
            // Only each given calendar's weekday is kept, so passing at(now, 0, 2) means "the
            // weekday two days from now".
            for (Calendar day : days) this.days.add(day.get(Calendar.DAY_OF_WEEK));
        }
    }

    /** Now moved by minutes and days, on the whole minute. */
    private static Calendar at(Calendar from, int minutes, int days) {
        // Cloned so the caller's calendar is left unchanged.
        Calendar calendar = (Calendar) from.clone();
        // Seconds and milliseconds are cleared before moving. For example, 10:15:37 with minutes
        // −2 becomes 10:13:00, matching a time chosen on the minute in the editor.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, minutes);
        // Adding to DATE keeps the clock time of day, so a week later is the same hour and minute.
        calendar.add(Calendar.DATE, days);
        return calendar;
    }

    private static List<Case> cases(boolean oneOff) {
        Calendar now = Calendar.getInstance();
        // Two minutes either side of now, far enough from the run's own moment for the expected
        // result to be unambiguous.
        Calendar ahead = at(now, 2, 0);
        Calendar passed = at(now, -2, 0);
        List<Case> cases = new ArrayList<>();
        cases.add(new Case("today, still ahead", ahead, ahead, ahead));
        // Today is the only day and the time has passed, so the alarm goes off a week later at the
        // same time.
        cases.add(new Case("today alone, passed", passed, at(passed, 0, 7), passed));
        // With today passed, the next chosen day is three days on.
        cases.add(new Case("today and three days on, passed", passed, at(passed, 0, 3), passed, at(passed, 0, 3)));
        // Days +2 and +4 exclude today, so the nearer one, +2, is expected. The time of day
        // matters only as that day's time.
        cases.add(new Case("not today", at(now, 0, 0), at(now, 0, 2), at(now, 0, 4), at(now, 0, 2)));
        // A passed time with no weekdays must fire tomorrow. Only the editor and list paths
        // include this case.
        if (oneOff) cases.add(new Case("one-off, passed", passed, at(passed, 0, 1)));
        return cases;
    }

    /** Gives alarm 1 the case's time and weekdays. */
    private static void setUp(Case c, Object... more) {
        // Every day column is written, with 0 for days outside the case, so no day is left over
        // from the previous case.
        for (int day = 1; day <= 7; day++) {
            TestSupport.set(1, DAY_COLUMNS[day], c.days.contains(day) ? 1 : 0);
        }
        TestSupport.set(1, "time_long", c.time.getTimeInMillis());
        // The extra key/value pairs are passed on as one array to the same setter.
        if (more.length > 0) TestSupport.set(1, more);
    }

    private static void check(String path, Case c) {
        long fires = TestSupport.row(1).getAsLong("time_long");
        // Milliseconds are dropped before comparing, so for example 1700000000123 becomes
        // 1700000000000. The message names both the case and the path.
        assertEquals(c.name + ", " + path, c.expected.getTimeInMillis(), fires / 1000 * 1000);
    }

    @Before
    public void registerTone() {
        TestSupport.registerTone(TestSupport.RINGTONE);
    }

    @Test
    public void editorSave() {
        for (Case c : cases(true)) {
            setUp(c);
            // Set before each build, so the editor opens on alarm 1, whose row check reads.
            TestSupport.prefs().edit().putString("alarm", "old_alarm").putLong("nomerAlarm", 1).apply();
            NewAlarm editor = Robolectric.buildActivity(NewAlarm.class).setup().get();
            TimePicker picker = (TimePicker) editor.findViewById(R.id.timePicker);
            // Hour and minute come from the case, so the save has to choose the day itself.
            picker.setHour(c.time.get(Calendar.HOUR_OF_DAY));
            picker.setMinute(c.time.get(Calendar.MINUTE));
            editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_alarm));
            check("editor", c);
        }
    }

    @Test
    public void editorDayButtons() {
        // Index 3 is the "not today" case, with days at +2 and +4.
        Case c = cases(false).get(3);
        setUp(c);
        // All day columns are cleared, so the days come only from the button clicks below.
        for (int day = 1; day <= 7; day++) TestSupport.set(1, DAY_COLUMNS[day], 0);
        TestSupport.prefs().edit().putString("alarm", "old_alarm").putLong("nomerAlarm", 1).apply();
        NewAlarm editor = Robolectric.buildActivity(NewAlarm.class).setup().get();
        for (int day : c.days) editor.findViewById(DAY_BUTTONS[day]).performClick();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_alarm));
        check("editor's day buttons", c);
    }

    @Test
    public void listSwitch() {
        for (Case c : cases(true)) {
            // Starting with on_off 0 means the toggle click switches the alarm on and sets its
            // time.
            setUp(c, "on_off", 0);
            MainActivity main = TestSupport.startMain();
            ListView list = (ListView) main.findViewById(R.id.lv_main);
            list.getAdapter().getView(0, null, list).findViewById(R.id.tb_on_off).performClick();
            TestSupport.waitForList(main, ((CursorAdapter) list.getAdapter()).getCursor());
            check("list", c);
        }
    }

    @Test
    public void switchOff() {
        for (Case c : cases(false)) {
            // With otklPo 1 a single click on btn_otklBud switches off, as in SwitchOffTest.
            setUp(c, "otklPo", 1);
            TestSupport.ring(1).findViewById(R.id.btn_otklBud).performClick();
            TestSupport.runServices();
            check("switch-off", c);
        }
    }

    @Test
    public void automaticSwitchOff() {
        for (Case c : cases(false)) {
            // No snooze or switch-off challenge, and autoOtkl 1: the first runServices starts the
            // timer, one second of idle lets it run out, and the second runServices performs the
            // switch-off.
            setUp(c, "otkladPo", 0, "otklPo", 0, "autoOtkl", 1);
            TestSupport.ring(1);
            TestSupport.runServices();
            TestSupport.idleFor(1000);
            TestSupport.runServices();
            check("automatic switch-off", c);
        }
    }
}
