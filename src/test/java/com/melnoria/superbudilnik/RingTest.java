/*
 * Drives the ringing path: an alarm fires, either from AlarmManager or from a direct broadcast to
 * AlarmReceiver; AlarmService starts a MediaPlayer; and the Alarm screen opens. Volume is read as
 * the shadow player's left volume, so expected values are fractions of 1. Timed behaviour is
 * checked by moving the looper clock with TestSupport.idleFor and running queued services with
 * TestSupport.runServices between steps. GoneToneShadow replaces the player for one test so that a
 * single Uri fails to prepare, which exercises the fallback to the bundled default tone.
 */
package com.melnoria.superbudilnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** An alarm fires and rings: AlarmReceiver, AlarmService and the Alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class RingTest {

    @Before
    public void setUp() {
        // Registered before each test so the shadow player can use the default ringtone as a data
        // source.
        TestSupport.registerTone(TestSupport.RINGTONE);
    }

    /**
     * Reads the value set by the player's setVolume.
     */
    private static float volume() {
        return shadowOf(TestSupport.player()).getLeftVolume();
    }

    @Test
    public void seededAlarmSwitchedOnInTheListRings() {
        MainActivity main = TestSupport.startMain();
        ListView list = (ListView) main.findViewById(R.id.lv_main);
        // Clicks the on/off toggle of the list's second row, which the later assertions read as
        // alarm 2.
        list.getAdapter().getView(1, null, list).findViewById(R.id.tb_on_off).performClick();
        TestSupport.waitForList(main, null);

        AlarmManager alarmManager = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is fired by hand. Idle then delivers its broadcast, runServices
        // starts the service, and the Alarm activity is built from the intent that was started.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).peekNextScheduledAlarm();
        shadowOf(alarmManager).fireAlarm(scheduled);
        TestSupport.idle();
        TestSupport.runServices();
        Alarm alarm = Robolectric.buildActivity(Alarm.class, shadowOf(TestSupport.app()).getNextStartedActivity()).setup().get();

        // 2 is the on_off value a ringing alarm holds throughout these tests.
        assertEquals(2, TestSupport.onOff(2));
        assertEquals(1f, volume(), 0.001f);
        // AlarmService runs in the foreground with notification id 1.
        assertEquals(1, shadowOf(TestSupport.service(AlarmService.class)).getLastForegroundNotificationId());
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.btn_otklBud).getVisibility());
        assertEquals(alarm.getString(R.string.zahmOtkl), ((Button) alarm.findViewById(R.id.btn_otklBud)).getText().toString());
    }

    /** A device's player for a tone that is gone: prepare throws and leaves it in its error state. */
    @Implements(MediaPlayer.class)
    public static class GoneToneShadow extends ShadowMediaPlayer {
        /**
         * The one Uri this shadow treats as missing.
         */
        static final Uri GONE = Uri.parse("content://media/external/audio/media/404");

        @Implementation
        @Override
        protected void prepare() {
            // Every other data source prepares as the normal shadow does.
            if (!getDataSource().equals(DataSource.toDataSource(TestSupport.app(), GONE))) {
                super.prepare();
                return;
            }
            // EMULATE makes later calls in the error state behave as a device's player would,
            // rather than being ignored or failing an assertion.
            setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
            setState(State.ERROR);
            // This prepare() override declares no IOException. Calling sneakyThrow with T bound to
            // RuntimeException lets the checked exception reach the caller, as a device's prepare
            // would throw it.
            GoneToneShadow.<RuntimeException>sneakyThrow(new IOException("Prepare failed."));
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void sneakyThrow(Throwable e) throws T {
            // The cast is to an erased type, so it performs no check at run time and the original
            // exception is thrown unchanged.
            throw (T) e;
        }
    }

    @Test
    @Config(shadows = GoneToneShadow.class)
    public void toneThatFailsToPrepareGivesWayToTheDefaultTone() {
        // The bundled tone's Uri is built from the package name and the raw resource id. It is
        // registered as well so the fallback player can prepare it.
        Uri standard = Uri.parse("android.resource://com.melnoria.superbudilnik/" + R.raw.alarm_default);
        TestSupport.registerTone(GoneToneShadow.GONE);
        TestSupport.registerTone(standard);
        TestSupport.set(1, "tone", GoneToneShadow.GONE);
        TestSupport.ring(1);

        // After the failed prepare, the player must hold the default tone and be started.
        assertEquals(DataSource.toDataSource(TestSupport.app(), standard), shadowOf(TestSupport.player()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(TestSupport.player()).getState());
    }

    @Test
    public void secondAlarmWhileOneRingsIsCancelledWithANotification() {
        TestSupport.ring(1);
        TestSupport.set(2, "on_off", 1);
        // Fires alarm 2 directly, with its id as the long extra nomerBud, while alarm 1 is still
        // ringing.
        TestSupport.app().sendBroadcast(new Intent(TestSupport.app(), AlarmReceiver.class).putExtra("nomerBud", 2L));
        TestSupport.idle();

        // The second alarm is switched off and no service is started for it, while alarm 1 keeps
        // ringing.
        assertEquals(0, TestSupport.onOff(2));
        assertEquals(2, TestSupport.onOff(1));
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The cancellation is reported in notification 6 under the budOtmenen title.
        assertEquals(TestSupport.app().getString(R.string.budOtmenen),
                shadowOf(nm).getNotification(6).extras.getString("android.title"));
    }

    @Test
    public void volumeComesFromMaxVolAndVibrationFromVibro() {
        // maxVol 60 gives a volume of 0.6, and vibro 1 turns vibration on.
        TestSupport.set(1, "maxVol", 60, "vibro", 1);
        TestSupport.ring(1);
        assertEquals(0.6f, volume(), 0.001f);
        Vibrator vibrator = (Vibrator) TestSupport.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void risingVolumeClimbsStepByStepToMaxVol() {
        // With narost set, maxVol 80 is reached over timeMaxVol 10 steps of 0.08 each.
        TestSupport.set(1, "maxVol", 80, "narost", 1, "timeMaxVol", 10);
        TestSupport.ring(1);
        // a step of maxVol / timeMaxVol at once, then one a second
        assertEquals(0.08f, volume(), 0.001f);
        // Four more seconds add four steps: 0.08 + 4 × 0.08 = 0.40.
        TestSupport.idleFor(4000);
        assertEquals(0.4f, volume(), 0.001f);
    }

    @Test
    public void muteDuringAChallengeLastsFifteenSecondsThenTheVolumeRises() {
        // With otklPo 4, clicking the switch-off button brings up the mute button checked below.
        TestSupport.set(1, "otklPo", 4);
        Alarm alarm = TestSupport.ring(1);
        alarm.findViewById(R.id.btn_otklBud).performClick();
        View mute = alarm.findViewById(R.id.btn_audioOtklad);
        assertEquals(View.VISIBLE, mute.getVisibility());

        // The mute button hides itself and the volume drops to 0 for 15 s.
        mute.performClick();
        TestSupport.runServices();
        assertEquals(View.INVISIBLE, mute.getVisibility());
        assertEquals(0f, volume(), 0.001f);
        TestSupport.idleFor(14000);
        assertEquals(0f, volume(), 0.001f);

        // At 15 s the button returns and the first step back has been taken.
        TestSupport.idleFor(1000);
        assertEquals(View.VISIBLE, mute.getVisibility());
        // back up over 25 s, a step of maxVol / 25 a second
        assertEquals(0.04f, volume(), 0.001f);
        // Five more seconds add five steps: 0.04 + 5 × 0.04 = 0.24.
        TestSupport.idleFor(5000);
        assertEquals(0.24f, volume(), 0.001f);
    }
}
