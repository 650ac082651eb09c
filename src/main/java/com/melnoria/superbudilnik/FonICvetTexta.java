/*
 * Lets the user pick a text colour with three red, green and blue sliders, previews it on four
 * labels over a chosen background picture, and returns the picked channels to the caller. The
 * starting channels and the picture URI arrive as intent extras. All three sliders share one
 * listener that calls updateColor, which recolours the labels and stores the channels in fields.
 * The done label reads those fields and sends them back with RESULT_OK. A banner ad loads only
 * when the "otklRekl" preference is 0, and the lifecycle methods pass resume, pause and destroy on
 * to it when it exists.
 */
package com.melnoria.superbudilnik;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class FonICvetTexta extends AppCompatActivity {

    private TextView tv_fonICvetTexta;
    private TextView tv_fonICvetTexta2;
    private TextView tv_fonICvetTexta3;
    private TextView tv_fonICvetTextaGotovo;
    private LinearLayout ll_fonICvetTexta;
    private SeekBar sb_red2;
    private SeekBar sb_green2;
    private SeekBar sb_blue2;
    /**
     * Last channel values read from the sliders by updateColor; these, not the bars themselves,
     * are what the done label returns.
     */
    private int redValue, greenValue, blueValue;
    private SharedPreferences sp_alarm;
    /**
     * Stays null when ads are switched off, which is why every lifecycle method checks it first.
     */
    private AdView adViewFonICvet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fon_icvet_texta);

        sp_alarm = getSharedPreferences("alarm", MODE_PRIVATE);
        int otklRekl = sp_alarm.getInt("otklRekl", 0);
        // Any other stored value skips the ad completely, so the ad view is never looked up or
        // loaded.
        if (otklRekl == 0) {
            adViewFonICvet = (AdView) findViewById(R.id.ad_adViewFonICvet);
            adViewFonICvet.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The banner becomes visible only after an ad has actually loaded.
                    adViewFonICvet.setVisibility(View.VISIBLE);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewFonICvet.loadAd(adRequest);
        }
        tv_fonICvetTexta = (TextView)findViewById(R.id.tv_fonICvetTexta);
        tv_fonICvetTexta2 = (TextView)findViewById(R.id.tv_fonICvetTexta2);
        tv_fonICvetTexta3 = (TextView)findViewById(R.id.tv_fonICvetTexta3);
        tv_fonICvetTextaGotovo = (TextView)findViewById(R.id.tv_fonICvetTextaGotovo);
        ll_fonICvetTexta = (LinearLayout)findViewById(R.id.ll_fonICvetTexta);
        String fontPathDSDIGI = "fonts/DS-DIGII.TTF";
        Typeface typefaceDSDIGI = Typeface.createFromAsset(getAssets(), fontPathDSDIGI);
        tv_fonICvetTexta.setTypeface(typefaceDSDIGI);
        String fontPathCRISTAL = "fonts/CRISTAL.TTF";
        Typeface typefaceCRISTAL = Typeface.createFromAsset(getAssets(), fontPathCRISTAL);
        tv_fonICvetTextaGotovo.setTypeface(typefaceCRISTAL);
        String fontPathLCDNOVA = "fonts/LCDNOVA.ttf";
        Typeface typefaceLCDNOVA = Typeface.createFromAsset(getAssets(), fontPathLCDNOVA);
        tv_fonICvetTexta2.setTypeface(typefaceLCDNOVA);
        tv_fonICvetTexta3.setTypeface(typefaceLCDNOVA);

        sb_red2 = (SeekBar)findViewById(R.id.sb_red2);
        sb_green2 = (SeekBar)findViewById(R.id.sb_green2);
        sb_blue2 = (SeekBar)findViewById(R.id.sb_blue2);
        // Listeners are attached before the setProgress calls below, so each bar that moves to its
        // extra's value recolours the preview at once.
        sb_red2.setOnSeekBarChangeListener(seekBarChangeListener);
        sb_green2.setOnSeekBarChangeListener(seekBarChangeListener);
        sb_blue2.setOnSeekBarChangeListener(seekBarChangeListener);

        Intent intent = getIntent ( ) ;
        // Missing extras fall back to pure green: red 0, green 255, blue 0.
        sb_red2.setProgress(intent.getIntExtra("red", 0));
        sb_green2.setProgress(intent.getIntExtra("green", 255));
        sb_blue2.setProgress(intent.getIntExtra("blue", 0));
        // A bar set to the value it already has fires nothing, so the colour is applied once here.
        updateColor();
        Log.e("FonICvetTexta", "Cvet: " + intent.getIntExtra("red", 0) + " " + intent.getIntExtra("green", 255) + " " + intent.getIntExtra("blue", 0));
        tv_fonICvetTextaGotovo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result uses the same "red", "green" and "blue" keys this screen reads, so
                // the caller can pass the returned values straight back in next time.
                Intent intent = new Intent();
                intent.putExtra("red", redValue);
                intent.putExtra("green", greenValue);
                intent.putExtra("blue", blueValue);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // The background image comes from the URI in the "fon" extra. A failed read only
        // logs the IOException and leaves the layout's own background.
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver (), Uri.parse(intent.getStringExtra("fon")));
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            ll_fonICvetTexta.setBackground(drawable);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not care which bar moved or whether the user moved it, because updateColor rereads all
     * three bars each time.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateColor();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Subtracting 0x1000000 sets the alpha byte to FF through int wraparound. For example, red 0,
     * green 255, blue 0 gives 0 - 0x1000000 + 0xFF00 + 0 = 0xFF00FF00, which is opaque green. The
     * channels stay in separate bytes only while each progress is in 0..255.
     */
    private void updateColor() {
        int red = sb_red2.getProgress();
        redValue = red;
        int green = sb_green2.getProgress();
        greenValue = green;
        int blue = sb_blue2.getProgress();
        blueValue = blue;
        // Opaque ARGB colour built from the three sliders
        tv_fonICvetTexta.setTextColor((red * 0x10000) - 0x1000000 + (green * 0x100) + blue);
        tv_fonICvetTexta2.setTextColor((red * 0x10000) - 0x1000000 + (green * 0x100) + blue);
        tv_fonICvetTexta3.setTextColor((red * 0x10000) - 0x1000000 + (green * 0x100) + blue);
        tv_fonICvetTextaGotovo.setTextColor((red * 0x10000) - 0x1000000 + (green * 0x100) + blue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adViewFonICvet != null) {
            adViewFonICvet.resume ( );
        }
    }
    @Override
    protected void onPause() {
        if (adViewFonICvet != null) {
            // The ad is paused before super.onPause.
            adViewFonICvet.pause ( );
        }
        super.onPause ( );
    }
    @Override
    protected void onDestroy() {
        if (adViewFonICvet != null) {
            // The ad is destroyed before the activity is torn down by super.onDestroy.
            adViewFonICvet.destroy ( );
        }
        super.onDestroy ( );
    }
}
