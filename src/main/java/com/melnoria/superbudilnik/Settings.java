/*
 * Offers two choices through one click listener. Tapping the background row opens a gallery image
 * pick once read access to external storage is granted. Tapping the clock-colour row opens Cvet.
 * Request code 7 for the permission and request code 5 for the pick tie the asynchronous callbacks
 * back to the background action. The chosen image's URI string is written under "fonMain" in the
 * "alarm" preferences.
 */
package com.melnoria.superbudilnik;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Settings of the main screen: its background image, saved as the URI "fonMain", and the
 * clock colour, chosen in Cvet.
 */
public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_fonMain:
                        // The picker is shown once read access to the storage is granted, as in
                        // NewAlarm; otherwise it follows from onRequestPermissionsResult.
                        if (ActivityCompat.checkSelfPermission(Settings.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            vyborFona();
                        } else {
                            ActivityCompat.requestPermissions(Settings.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
                        }
                        break;
                    case R.id.tv_cvetChasov:
                        startActivity(new Intent(getApplicationContext(), Cvet.class));
                        break;
                }
            }
        };
        findViewById(R.id.tv_fonMain).setOnClickListener(onClickListener);
        findViewById(R.id.tv_cvetChasov).setOnClickListener(onClickListener);
    }

    /**
     * Asks any app that can pick an image; the answer comes back to onActivityResult under code 5.
     */
    private void vyborFona() {
        Intent opustFile = new Intent(Intent.ACTION_PICK);
        opustFile.setType("image/*");
        startActivityForResult(opustFile, 5);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant array, as when the request is interrupted, or a denial leaves the screen
        // without a picker; the user can tap the row again to ask once more.
        if (requestCode == 7 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            vyborFona();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a code other than RESULT_OK and leaves the stored "fonMain" as
        // it was.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            // MainActivity and Cvet read the image from this URI.
            SharedPreferences.Editor ed = getSharedPreferences("alarm", MODE_PRIVATE).edit();
            // Only the URI string is kept, not the image bytes, so the picture must still be
            // readable at that URI when the main screen loads it.
            ed.putString("fonMain", data.getData().toString());
            ed.apply();
        }
    }
}
