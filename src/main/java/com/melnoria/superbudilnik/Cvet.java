package com.melnoria.superbudilnik;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * Screen for picking the clock text color with three channel sliders. The colors are saved to the
 * "alarm" preferences only when tv_colorGotovo is tapped.
 */
public class Cvet extends AppCompatActivity {

    private TextView tv_clock, tv_colorGotovo, tv_clock1;
    private SeekBar sb_red, sb_green, sb_blue;
    private SharedPreferences sp_cvet;
    private int redValue, greenValue, blueValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cvet);

        tv_clock = (TextView) findViewById(R.id.tv_clock);
        tv_clock1 = (TextView) findViewById(R.id.tv_clock1);
        tv_colorGotovo = (TextView) findViewById(R.id.tv_colorGotovo);
        sb_red = (SeekBar) findViewById(R.id.sb_red);
        sb_green = (SeekBar) findViewById(R.id.sb_green);
        sb_blue = (SeekBar) findViewById(R.id.sb_blue);
        // Listeners are attached before the saved values are restored below, so restoring fires
        // updateColor. A setProgress to the value a bar already has fires nothing, so updateColor
        // is also called once after them.
        sb_red.setOnSeekBarChangeListener(seekBarChangeListener);
        sb_green.setOnSeekBarChangeListener(seekBarChangeListener);
        sb_blue.setOnSeekBarChangeListener(seekBarChangeListener);
        //Подключаем шрифт времени
        String fontPathDSDIGII = "fonts/DS-DIGII.TTF";
        // Загрузка шрифта из папки шриптов
        Typeface typefaceDSDIGII = Typeface.createFromAsset(getAssets(), fontPathDSDIGII);
        // Применяем к TextView
        tv_clock.setTypeface(typefaceDSDIGII);
        tv_clock1.setTypeface(typefaceDSDIGII);
        //Подключаем шрифт для нажатия
        String fontPathLCDNOVA = "fonts/CRISTAL.TTF";
        // Загрузка шрифта из папки шриптов
        Typeface typefaceLCDNOVA = Typeface.createFromAsset(getAssets(), fontPathLCDNOVA);
        // Применяем к TextView
        tv_colorGotovo.setTypeface(typefaceLCDNOVA);


        //Sharedpreferences
        // получаем данные из sharedpreferences
        sp_cvet = getSharedPreferences("alarm", MODE_PRIVATE);
        sb_red.setProgress(sp_cvet.getInt("cvetRed", 0));
        // The default with nothing saved is red 0, green 255, blue 0, which gives opaque green.
        sb_green.setProgress(sp_cvet.getInt("cvetGreen", 255));
        sb_blue.setProgress(sp_cvet.getInt("cvetBlue", 0));
        updateColor();
        // tv_clock1 keeps this fixed grey; the sliders never change it.
        tv_clock1.setTextColor(Color.parseColor("#777e77"));


        //рисуем на layout фон, путь к которому сохранен в SP
        LinearLayout ll_Cvet = (LinearLayout) findViewById(R.id.ll_Cvet);
        Bitmap bitmap;
        try {
            // The background URI is read from "fonMain". On an IOException the stack trace is
            // printed and ll_Cvet keeps its layout background.
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(sp_cvet.getString("fonMain", Uri.parse("android.resource://com.melnoria.superbudilnik/" + R.drawable.gallery).toString())));
            //создаем новый обьект и передаем его в setBackground
            Drawable d = new BitmapDrawable(getResources(), bitmap);
            ll_Cvet.setBackground(d);
        } catch (IOException e) {
            e.printStackTrace();
        }


        //Слушатель для выхода
        tv_colorGotovo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the only place the colors are saved; leaving the screen any other way
                // keeps the previous values.
                SharedPreferences.Editor ed = sp_cvet.edit();
                ed.putInt("cvetRed", sb_red.getProgress());
                ed.putInt("cvetGreen", sb_green.getProgress());
                ed.putInt("cvetBlue", sb_blue.getProgress());
                ed.apply();

                finish();
            }
        });
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateColor();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // No action needed when the user starts tracking the SeekBar
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // No action needed when the user stops tracking the SeekBar
        }
    };

    private void updateColor() {
        redValue = sb_red.getProgress();
        greenValue = sb_green.getProgress();
        blueValue = sb_blue.getProgress();

        // Непрозрачный цвет ARGB из значений ползунков
        tv_clock.setTextColor(redValue * 0x010000 - 0x01000000 + greenValue * 0x0100 + blueValue);
        tv_colorGotovo.setTextColor(redValue * 0x010000 - 0x01000000 + greenValue * 0x0100 + blueValue);
    }
}
