/*
 * Drives the alarm editor, NewAlarm, under Robolectric from the main list and checks the stored
 * alarm row through TestSupport. Each test opens alarm 1 by tapping its list row and changes
 * settings through list dialogs or child screens: tone picker, phrase entry, QR scan, background
 * and text colour. It then saves through the options menu and reads the row back. Several tests
 * reopen the editor to see the saved values loaded again. Child screens are opened with
 * TestSupport.open, and their results go back to the editor through TestSupport.giveResult.
 */
package com.melnoria.superbudilnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The alarm editor, NewAlarm, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * Every test starts with TestSupport.RINGTONE registered; chosenToneIsSaved registers a second
     * tone on top.
     */
    @Before
    public void setUp() {
        TestSupport.registerTone(TestSupport.RINGTONE);
    }

    /** Opens alarm id for editing by tapping its row in the list. */
    private static NewAlarm edit(long id) {
        // The list position is the id minus one, which holds while rows are listed in id order as
        // the seeded ones are; id 1 taps position 0.
        MainActivity main = TestSupport.startMain();
        ListView list = (ListView) main.findViewById(R.id.lv_main);
        int position = (int) id - 1;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, id);
        // The tap makes MainActivity start NewAlarm, and that started intent is replayed into a
        // fully set-up editor.
        return Robolectric.buildActivity(NewAlarm.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Picks item in the list dialog that a row opened. */
    private static void pick(int item) {
        // Uses the newest dialog, so call it right after the tap that opened the list. item is a
        // zero-based position.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    private static void save(NewAlarm editor) {
        // Saves the same way the toolbar's save action does.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_alarm));
    }

    @Test
    public void editedAlarmIsSavedAndScheduled() {
        NewAlarm editor = edit(1);
        TimePicker picker = (TimePicker) editor.findViewById(R.id.timePicker);
        // Time 7:45 with tb_sb toggled; the reload check at the end asserts only the hour and the
        // volume label.
        picker.setHour(7);
        picker.setMinute(45);
        editor.findViewById(R.id.tb_sb).performClick();
        ((EditText) editor.findViewById(R.id.et_nameAlarm)).setText("Work");
        editor.findViewById(R.id.rl_vibro).performClick();
        editor.findViewById(R.id.ll_maxVol).performClick();
        // The sixth volume item is stored as "60" and shown again as "60%".
        pick(5);
        editor.findViewById(R.id.ll_narost).performClick();
        // The time-to-max-volume row must be visible once the rising-volume row has been tapped.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_timeMaxVol).getVisibility());
        editor.findViewById(R.id.ll_timeMaxVol).performClick();
        pick(3);
        editor.findViewById(R.id.ll_otkladPo).performClick();
        // Snooze item 6 is stored as "6" and brings up the repetitions row.
        pick(6);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_colPrimOtklad).getVisibility());
        editor.findViewById(R.id.ll_colPrimOtklad).performClick();
        pick(2);
        editor.findViewById(R.id.ll_interMegOtklad).performClick();
        pick(3);
        editor.findViewById(R.id.ll_maxOtklad).performClick();
        pick(3);
        editor.findViewById(R.id.ll_otklPo).performClick();
        // Switch-off item 0 is stored as "0" and brings up the automatic switch-off row.
        pick(0);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_autoOtkl).getVisibility());
        editor.findViewById(R.id.ll_autoOtkl).performClick();
        pick(2);
        save(editor);

        // Method rows store the picked position itself (otkladPo 6, otklPo 0), while count and
        // time rows store the item's value. Position 2 of colPrimOtklad gives "3", position 3 of
        // interMegOtklad "10", position 3 of maxOtklad "5", position 3 of timeMaxVol "30" and
        // position 2 of autoOtkl "120".
        ContentValues row = TestSupport.row(1);
        assertEquals("Work", row.getAsString("name"));
        assertEquals("1", row.getAsString("on_off"));
        assertEquals("1", row.getAsString("sub"));
        assertEquals("1", row.getAsString("vibro"));
        assertEquals("60", row.getAsString("maxVol"));
        assertEquals("1", row.getAsString("narost"));
        assertEquals("30", row.getAsString("timeMaxVol"));
        assertEquals("6", row.getAsString("otkladPo"));
        assertEquals("3", row.getAsString("colPrimOtklad"));
        assertEquals("10", row.getAsString("interMegOtklad"));
        assertEquals("5", row.getAsString("maxOtklad"));
        assertEquals("0", row.getAsString("otklPo"));
        assertEquals("120", row.getAsString("autoOtkl"));
        AlarmManager alarmManager = (AlarmManager) editor.getSystemService(Context.ALARM_SERVICE);
        // The alarm scheduled next must fire exactly at the saved time_long, and the toast must
        // start with budSrabCherez.
        assertEquals((long) row.getAsLong("time_long"), shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(editor.getString(R.string.budSrabCherez)));
        assertTrue(editor.isFinishing());

        // A second edit of the same row reads the stored values back into the views.
        NewAlarm again = edit(1);
        assertEquals(7, ((TimePicker) again.findViewById(R.id.timePicker)).getHour());
        assertEquals("60%", ((TextView) again.findViewById(R.id.tv_maxVol)).getText().toString());
    }

    @Test
    public void chosenToneIsSaved() {
        // A tone URI different from the default, registered the same way, so the saved value shows
        // the pick really came through.
        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        TestSupport.registerTone(tone);
        NewAlarm editor = edit(1);
        editor.findViewById(R.id.ll_setTone).performClick();
        ViborRin choice = TestSupport.open(editor, ViborRin.class);
        Intent picker = shadowOf(choice).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Feeds the system picker's answer into ViborRin, which hands the URI back to the editor
        // as "uriSong".
        shadowOf(choice).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        TestSupport.giveResult(editor, choice);
        save(editor);
        assertEquals(tone.toString(), TestSupport.row(1).getAsString("tone"));
    }

    /**
     * The spinner position is count − 1, the mapping VvodFrazy also uses to preselect. Tapping
     * btn_gotovo returns the phrase upper-cased with the count.
     */
    private static void enterPhrase(NewAlarm editor, String phrase, int count) {
        VvodFrazy entry = TestSupport.open(editor, VvodFrazy.class);
        ((EditText) entry.findViewById(R.id.et_fraza)).setText(phrase);
        ((Spinner) entry.findViewById(R.id.sp_colFraza)).setSelection(count - 1);
        entry.findViewById(R.id.btn_gotovo).performClick();
        TestSupport.giveResult(editor, entry);
    }

    @Test
    public void snoozeAndSwitchOffPhrasesAreSavedUpperCased() {
        NewAlarm editor = edit(1);
        editor.findViewById(R.id.ll_otkladPo).performClick();
        // Snooze item 7 and switch-off item 6 are each followed by phrase entry, and the
        // lower-case text typed there is saved upper-cased with its own count.
        pick(7);
        enterPhrase(editor, "wake up", 2);
        editor.findViewById(R.id.ll_otklPo).performClick();
        pick(6);
        enterPhrase(editor, "good morning", 3);
        save(editor);

        ContentValues row = TestSupport.row(1);
        assertEquals("7", row.getAsString("otkladPo"));
        assertEquals("WAKE UP", row.getAsString("frazaOtklad"));
        assertEquals("2", row.getAsString("colFrazaOtklad"));
        assertEquals("6", row.getAsString("otklPo"));
        assertEquals("GOOD MORNING", row.getAsString("frazaOtkl"));
        assertEquals("3", row.getAsString("colFrazaOtkl"));

        // Reopening and picking phrase entry again must prefill the stored phrase and count, which
        // arrive through the "frazaOtklad" and "colFrazaOtklad" extras.
        NewAlarm again = edit(1);
        again.findViewById(R.id.ll_otklPo).performClick();
        pick(6);
        VvodFrazy entry = TestSupport.open(again, VvodFrazy.class);
        assertEquals("GOOD MORNING", ((EditText) entry.findViewById(R.id.et_fraza)).getText().toString());
        assertEquals("3", ((Spinner) entry.findViewById(R.id.sp_colFraza)).getSelectedItem().toString());
    }

    /**
     * Switch-off item 7 leads to BarcodeCaptureActivity. The camera's reply is given with picture
     * under "data", the extra that screen reads.
     */
    private static void scan(NewAlarm editor, Bitmap picture) {
        editor.findViewById(R.id.ll_otklPo).performClick();
        pick(7);
        BarcodeCaptureActivity scan = TestSupport.open(editor, BarcodeCaptureActivity.class);
        Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        TestSupport.giveResult(editor, scan);
    }

    @Test
    public void scannedQrCodeBecomesTheSwitchOffKey() {
        NewAlarm editor = edit(1);
        // A blank 120x120 bitmap holds no QR code, so the scan returns no data and otklPo is saved
        // as "2" instead of the picked 7.
        scan(editor, Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888));
        save(editor);
        assertEquals("2", TestSupport.row(1).getAsString("otklPo"));

        editor = edit(1);
        // A readable code keeps otklPo at 7 and stores its text as qrCodOtkl.
        scan(editor, TestSupport.qrPicture("KITCHEN-42"));
        save(editor);
        assertEquals("7", TestSupport.row(1).getAsString("otklPo"));
        assertEquals("KITCHEN-42", TestSupport.row(1).getAsString("qrCodOtkl"));
    }

    @Test
    public void backgroundAndTextColourAreSaved() {
        NewAlarm editor = edit(1);
        editor.findViewById(R.id.tv_fon).performClick();
        // The first tap only requests storage access. The grant is then applied to the app, and
        // the callback is called by hand with code 7.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        editor.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog's positive button, queued work runs so the gallery pick has been
        // started before its intent is read.
        TestSupport.idle();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery hands back a content URI, which is kept whole so the picture loads later.
        Uri sea = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        TestSupport.qrPicture("sea").compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver serves the PNG bytes for that URI, so the colour screen can decode
        // the background from it.
        shadowOf(editor.getContentResolver()).registerInputStreamSupplier(sea, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(sea));

        editor.findViewById(R.id.tv_cvetTexta).performClick();
        FonICvetTexta colour = TestSupport.open(editor, FonICvetTexta.class);
        assertEquals(sea.toString(), colour.getIntent().getStringExtra("fon"));
        // The background bitmap must be 120 pixels wide, the width the qrPicture PNG decodes to,
        // which shows it was loaded from the URI.
        assertEquals(120, ((BitmapDrawable) colour.findViewById(R.id.ll_fonICvetTexta).getBackground()).getBitmap().getWidth());
        ((SeekBar) colour.findViewById(R.id.sb_red2)).setProgress(255);
        ((SeekBar) colour.findViewById(R.id.sb_green2)).setProgress(128);
        colour.findViewById(R.id.tv_fonICvetTextaGotovo).performClick();
        TestSupport.giveResult(editor, colour);
        save(editor);

        ContentValues row = TestSupport.row(1);
        assertEquals(sea.toString(), row.getAsString("fonAlarm"));
        assertEquals("255", row.getAsString("redValue"));
        assertEquals("128", row.getAsString("greenValue"));
        assertEquals("0", row.getAsString("blueValue"));
    }

    @Test
    public void ratingIsAskedOnceAtTheTenthOpeningWithANetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The counter starts at 9, so the next opening is the tenth.
        TestSupport.prefs().edit().putInt("ocenkaPril", 9).apply();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the banner stays hidden, yet the count still rises to 10.
        NewAlarm editor = edit(1);
        assertEquals(View.GONE, editor.findViewById(R.id.ll_ocenkaTop).getVisibility());
        assertEquals(10, TestSupport.prefs().getInt("ocenkaPril", 0));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        editor = edit(1);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_ocenkaTop).getVisibility());
        // Yes opens the store page for this package and moves the counter to 11, after which a
        // further opening shows no banner.
        editor.findViewById(R.id.btn_daTop).performClick();
        assertEquals(Uri.parse("market://details?id=com.melnoria.superbudilnik"), shadowOf(editor).getNextStartedActivity().getData());
        assertEquals(11, TestSupport.prefs().getInt("ocenkaPril", 0));
        assertEquals(View.GONE, edit(1).findViewById(R.id.ll_ocenkaTop).getVisibility());
    }
}
