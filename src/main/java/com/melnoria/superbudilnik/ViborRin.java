package com.melnoria.superbudilnik;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Choice of the alarm's tone among the device's alarm sounds, through the system's ringtone
 * picker. The chosen Uri goes back to NewAlarm as "uriSong".
 */
public class ViborRin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uriSong = data == null ? null : (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // "Silent" picks no Uri, and NewAlarm needs one: that counts as cancelled.
        if (resultCode == RESULT_OK && uriSong != null) {
            setResult(RESULT_OK, new Intent().putExtra("uriSong", uriSong));
        }
        finish();
    }
}
