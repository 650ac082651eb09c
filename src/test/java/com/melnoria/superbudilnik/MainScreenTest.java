package com.melnoria.superbudilnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.widget.CursorAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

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
        assertEquals(2, list.getAdapter().getCount());

        View weekdays = list.getAdapter().getView(1, null, list);
        assertTrue(((TextView) weekdays.findViewById(R.id.tv_timeHM)).getText().toString().contains("6:00"));
        assertEquals(View.VISIBLE, weekdays.findViewById(R.id.tb_pon).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.tb_today).getVisibility());
        assertEquals(activity.getString(R.string.activeBudNet), ((TextView) activity.findViewById(R.id.tv_nextAlarm)).getText().toString());
    }

    @Test
    public void addedAlarmIsDeletedByBackInTheEditor() {
        MainActivity activity = TestSupport.startMain();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_alarm));
        assertEquals(3, TestSupport.count());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewAlarm.class.getName(), started.getComponent().getClassName());
        NewAlarm editor = Robolectric.buildActivity(NewAlarm.class, started).setup().get();
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(2, TestSupport.count());
        assertNull(TestSupport.row(3));
    }
}
