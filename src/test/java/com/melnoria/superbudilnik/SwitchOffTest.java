/*
 * Rings an alarm and drives each way out of it: the switch-off button and its long press, typed
 * text, sums and phrases, volume keys, accelerometer events and a scanned QR picture. Each test
 * chooses its challenge with the row's otklPo or otkladPo value. Results are read from on_off (2
 * while ringing, 0 switched off, 1 set again), the otklad preference and Alarm.int_colOtklad.
 * solve and apply work out the sums the screen shows, so the test can answer them without knowing
 * them in advance.
 */
package com.melnoria.superbudilnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Switching a ringing alarm off, and the challenges and keys that snooze or switch it off. */
@RunWith(RobolectricTestRunner.class)
public class SwitchOffTest {

    @Before
    public void setUp() {
        TestSupport.registerTone(TestSupport.RINGTONE);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void clickSetsARepeatingAlarmForItsNextDayAndRenewsTheNotification() {
        // Alarm 2 is the one whose next fire day and time the test expects to be worked out after
        // switch-off.
        TestSupport.set(2, "otklPo", 1);
        Alarm alarm = TestSupport.ring(2);
        alarm.findViewById(R.id.btn_otklBud).performClick();
        TestSupport.runServices();

        ContentValues row = TestSupport.row(2);
        assertEquals(1, (int) row.getAsInteger("on_off"));
        // The new time must be in the future, at hour 6 and on a weekday, Monday to Friday.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(row.getAsLong("time_long"));
        assertTrue(next.after(Calendar.getInstance()));
        assertEquals(6, next.get(Calendar.HOUR_OF_DAY));
        int day = next.get(Calendar.DAY_OF_WEEK);
        assertTrue(day != Calendar.SATURDAY && day != Calendar.SUNDAY);
        AlarmManager alarmManager = (AlarmManager) alarm.getSystemService(Context.ALARM_SERVICE);
        // The stored time and the AlarmManager trigger must agree.
        assertEquals((long) row.getAsLong("time_long"), shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);
        // Notification 5 is renewed with the next_alarm title, and the screen finishes.
        assertEquals(alarm.getString(R.string.next_alarm), shadowOf(notifications()).getNotification(5).extras.getString("android.title"));
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void longPressSwitchesAOneOffAlarmOff() {
        Alarm alarm = TestSupport.ring(1);
        // With the row's own otklPo, a plain click leaves the alarm ringing (2). Only the long
        // press switches it off and clears notification 5.
        alarm.findViewById(R.id.btn_otklBud).performClick();
        assertEquals(2, TestSupport.onOff(1));
        alarm.findViewById(R.id.btn_otklBud).performLongClick();
        assertEquals(0, TestSupport.onOff(1));
        assertNull(shadowOf(notifications()).getNotification(5));
    }

    @Test
    public void randomTextSnoozesAfterTheSetNumberOfRightEntries() {
        // otkladPo 5 asks for colTextOtklad 2 correct entries before a snooze.
        TestSupport.set(1, "otkladPo", 5, "colTextOtklad", 2, "maxOtklad", 3);
        Alarm alarm = TestSupport.ring(1);
        alarm.findViewById(R.id.btn_otkladBud).performClick();
        TextView prompt = (TextView) alarm.findViewById(R.id.tv_et);
        EditText entry = (EditText) alarm.findViewById(R.id.et_otklad);
        View enter = alarm.findViewById(R.id.btn_editTextOtklad);
        // The prompt ends with the progress count, right entries made plus one over the required
        // number.
        assertTrue(prompt.getText().toString().endsWith(" (1/2)"));

        entry.setText("wrong");
        enter.performClick();
        // A wrong entry shows Ne_verno and leaves the count unchanged.
        assertEquals(alarm.getString(R.string.Ne_verno), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.getText().toString().endsWith(" (1/2)"));

        for (int i = 0; i < 2; i++) {
            assertEquals(0, TestSupport.prefs().getInt("otklad", 0));
            // The text to type is the prompt's first space-separated word.
            entry.setText(prompt.getText().toString().split(" ")[0]);
            enter.performClick();
        }
        // After the second correct entry, otklad becomes 1 and Alarm.int_colOtklad reads 2.
        assertEquals(1, TestSupport.prefs().getInt("otklad", 0));
        assertEquals(2, Alarm.int_colOtklad);
    }

    /**
     * Evaluates a prompt of five tokens, "a op b op c", doing * before + and −, otherwise left to
     * right. For example, "3 + 4 * 2" gives apply(3, "+", 8) = 11, and "9 - 2 + 1" gives apply(7,
     * "+", 1) = 8.
     */
    private static int solve(String sum) {
        String[] t = sum.split(" ");
        int a = Integer.parseInt(t[0]), b = Integer.parseInt(t[2]), c = Integer.parseInt(t[4]);
        if (t[1].equals("*")) return apply(a * b, t[3], c);
        if (t[3].equals("*")) return apply(a, t[1], b * c);
        return apply(apply(a, t[1], b), t[3], c);
    }

    private static int apply(int x, String op, int y) {
        // Any operator other than "+" is taken as minus.
        return op.equals("+") ? x + y : x - y;
    }

    @Test
    public void sumsSwitchOffAfterTheSetNumberOfRightAnswers() {
        // otklPo 5 asks for colPrimOtkl 3 correct answers before switching off.
        TestSupport.set(1, "otklPo", 5, "colPrimOtkl", 3);
        Alarm alarm = TestSupport.ring(1);
        alarm.findViewById(R.id.btn_otklBud).performClick();
        TextView prompt = (TextView) alarm.findViewById(R.id.tv_Otkl);
        EditText entry = (EditText) alarm.findViewById(R.id.et_alarm);
        View enter = alarm.findViewById(R.id.btn_editText);

        // −1 can never be correct, since every answer is checked to be 0 or more below, so it
        // shows the Ne_verno toast.
        entry.setText("-1");
        enter.performClick();
        assertEquals(alarm.getString(R.string.Ne_verno), ShadowToast.getTextOfLatestToast());
        for (int i = 1; i <= 3; i++) {
            assertEquals(2, TestSupport.onOff(1));
            String text = prompt.getText().toString();
            // The prompt is the sum followed by " = ? (i/3)". The sum is cut off at " = ?" before
            // solving.
            assertTrue(text, text.endsWith(" = ? (" + i + "/3)"));
            int answer = solve(text.substring(0, text.indexOf(" = ?")));
            assertTrue(answer >= 0);
            entry.setText(String.valueOf(answer));
            enter.performClick();
        }
        assertEquals(0, TestSupport.onOff(1));
    }

    @Test
    public void typedPhraseSwitchesOffWhateverItsCase() {
        // The phrase is stored in upper case. Typing it in lower case matches, while the partial
        // "wake" leaves the alarm ringing.
        TestSupport.set(1, "otklPo", 6, "frazaOtkl", "WAKE UP", "colFrazaOtkl", 1);
        Alarm alarm = TestSupport.ring(1);
        alarm.findViewById(R.id.btn_otklBud).performClick();
        EditText entry = (EditText) alarm.findViewById(R.id.et_alarm);
        entry.setText("wake");
        alarm.findViewById(R.id.btn_editText).performClick();
        assertEquals(2, TestSupport.onOff(1));
        entry.setText("wake up");
        alarm.findViewById(R.id.btn_editText).performClick();
        assertEquals(0, TestSupport.onOff(1));
    }

    @Test
    public void volumeKeysSnoozeWhileSnoozesAreLeftThenSwitchOff() {
        // Volume keys snooze while maxOtklad 1 still allows a snooze, then switch off, as otklPo 3
        // is set.
        TestSupport.set(1, "otkladPo", 4, "otklPo", 3, "maxOtklad", 1, "interMegOtklad", 1);
        Alarm alarm = TestSupport.ring(1);
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Volume down snoozes: otklad becomes 1 and int_colOtklad reads 0.
        alarm.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, key);
        assertEquals(1, TestSupport.prefs().getInt("otklad", 0));
        assertEquals(0, Alarm.int_colOtklad);
        TestSupport.runServices();

        // After the one-minute snooze it rings again. The default 1 in getInt shows that otklad
        // was actually reset to 0.
        TestSupport.idleFor(60000);
        TestSupport.runServices();
        assertEquals(0, TestSupport.prefs().getInt("otklad", 1));
        assertEquals(2, TestSupport.onOff(1));
        // With no snoozes left, volume up switches the alarm off.
        alarm.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, TestSupport.onOff(1));
    }

    @Test
    public void aHardShakeSwitchesOffAndALightOneDoesNot() {
        SensorManager sensors = (SensorManager) TestSupport.app().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the sensor manager so the Alarm screen can register a
        // listener on it when it rings.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        TestSupport.set(1, "otklPo", 8);
        TestSupport.ring(1);

        // The first event, {0, 9.8, 20}, leaves the alarm ringing. The stronger {30, 9.8, 30}
        // switches it off.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 20f}).build());
        assertEquals(2, TestSupport.onOff(1));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30f, 9.8f, 30f}).build());
        assertEquals(0, TestSupport.onOff(1));
    }

    @Test
    public void scannedQrCodeSwitchesOffOnlyWhenItMatches() {
        TestSupport.set(1, "otklPo", 7, "qrCodOtkl", "KITCHEN-42");
        Alarm alarm = TestSupport.ring(1);
        // The wrong code is scanned first and must be refused. The matching code then switches the
        // alarm off.
        for (String code : new String[]{"GARAGE-7", "KITCHEN-42"}) {
            alarm.findViewById(R.id.btn_otklBud).performClick();
            BarcodeCaptureActivity scan = TestSupport.open(alarm, BarcodeCaptureActivity.class);
            // The scan screen asks the camera for a picture through ACTION_IMAGE_CAPTURE for a
            // result.
            Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // The camera result carries the picture in the "data" extra, where
            // ACTION_IMAGE_CAPTURE returns a bitmap when no output Uri is given.
            shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", TestSupport.qrPicture(code)));
            // The scan screen's result is passed back to the Alarm screen, which compares the code
            // with qrCodOtkl.
            TestSupport.giveResult(alarm, scan);
            if (code.startsWith("GARAGE")) {
                assertEquals(alarm.getString(R.string.Ne_verno), ShadowToast.getTextOfLatestToast());
                assertEquals(2, TestSupport.onOff(1));
            }
        }
        assertEquals(0, TestSupport.onOff(1));
    }
}
