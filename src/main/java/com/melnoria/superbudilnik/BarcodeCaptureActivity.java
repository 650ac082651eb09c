/*
 * Turns one camera snapshot into decoded QR text for the screen that started this one. onCreate
 * asks the camera app for a picture straight away. onActivityResult takes the small bitmap from
 * the "data" extra and passes its ARGB pixels through a luminance source and a hybrid binarizer to
 * the ZXing QR reader. It then wraps the text in a Play-services Barcode. Every path ends in
 * finish, so the screen lives for a single capture.
 */
package com.melnoria.superbudilnik;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads a QR code from a photo taken by the device's camera app. A read code goes back as a
 * Barcode under "Barcode" with CommonStatusCodes.SUCCESS; with no code, or no photo, the screen
 * finishes with no data.
 */
public class BarcodeCaptureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request code 1 is not checked on return, because this is the only request the screen
        // makes.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            if (bitmap != null) {
                // One int per pixel, row by row, so the stride given to getPixels is the width; a
                // 120x120 picture fills 14400 entries.
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
                try {
                    Barcode barcode = new Barcode();
                    // Only displayValue is filled in. When no QR code is found, decode throws
                    // ReaderException and setResult is skipped.
                    barcode.displayValue = new QRCodeReader().decode(binaryBitmap).getText();
                    setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
                } catch (ReaderException e) {
                    Log.e("BarcodeCapture", "No QR code in the picture", e);
                }
            }
        }
        finish();
    }
}
