package com.melnoria.superbudilnik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Entry of the snooze or switch-off phrase and how many times it must be typed. Both come in
 * and go back as "frazaOtklad" and "colFrazaOtklad".
 */
public class VvodFrazy extends AppCompatActivity {

    private EditText et_fraza;
    private Spinner sp_colFraza;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vvod_frazy);

        et_fraza = (EditText) findViewById(R.id.et_fraza);
        sp_colFraza = (Spinner) findViewById(R.id.sp_colFraza);

        Intent intent = getIntent();
        et_fraza.setText(intent.getStringExtra("frazaOtklad"));
        // Entry i of array_colText is the count i + 1.
        sp_colFraza.setSelection(intent.getIntExtra("colFrazaOtklad", 1) - 1);

        findViewById(R.id.btn_gotovo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // Alarm compares the typed text upper-cased with the stored phrase.
                result.putExtra("frazaOtklad", et_fraza.getText().toString().toUpperCase());
                result.putExtra("colFrazaOtklad", Integer.parseInt(sp_colFraza.getSelectedItem().toString()));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
