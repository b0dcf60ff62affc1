/*
 * Collects a four-digit PIN from an on-screen keypad and stores it in the app's private
 * SharedPreferences under the USER_PIN_CODE key. Each digit or delete press updates pinCode and
 * calls checkLengthPin, which fills one indicator circle per digit and acts once four digits are
 * reached. With no stored PIN the first four digits are saved at once; with a stored PIN the new
 * one must be typed twice and match actualPinCode before it replaces the old. In both cases the
 * activity finishes with RESULT_OK after saving.
 */
package me.tordatix.speakon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ChangePINActivity extends AppCompatActivity implements View.OnClickListener {

    TextView closeWindow;
    TextView deleteNum;
    TextView num0;
    TextView num1;
    TextView num2;
    TextView num3;
    TextView num4;
    TextView num5;
    TextView num6;
    TextView num7;
    TextView num8;
    TextView num9;
    View code1;
    View code2;
    View code3;
    View code4;
    TextView titleEnter;
    TextView titlePin;
    String pinCode;
    String actualPinCode;
    /**
     * True when no PIN is stored yet, as decided in onCreate; then a single entry is saved with no
     * confirmation step.
     */
    boolean config = true;
    /**
     * Set once the first four-digit entry has been captured in actualPinCode; validation2 is set
     * when the second entry matches it.
     */
    boolean validation1 = false;
    boolean validation2 = false;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        sharedPreferences = getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), Context.MODE_PRIVATE);
        sharedPreferencesEdit = sharedPreferences.edit();

        getSupportActionBar().hide();

        closeWindow = (TextView) findViewById(R.id.close_window);
        deleteNum = (TextView) findViewById(R.id.delete_num);
        num1 = (TextView) findViewById(R.id.num_1);
        num2 = (TextView) findViewById(R.id.num_2);
        num3 = (TextView) findViewById(R.id.num_3);
        num4 = (TextView) findViewById(R.id.num_4);
        num5 = (TextView) findViewById(R.id.num_5);
        num6 = (TextView) findViewById(R.id.num_6);
        num7 = (TextView) findViewById(R.id.num_7);
        num8 = (TextView) findViewById(R.id.num_8);
        num9 = (TextView) findViewById(R.id.num_9);
        num0 = (TextView) findViewById(R.id.num_0);
        code1 = findViewById(R.id.code_1);
        code2 = findViewById(R.id.code_2);
        code3 = findViewById(R.id.code_3);
        code4 = findViewById(R.id.code_4);
        titleEnter = (TextView) findViewById(R.id.title_enter);
        titlePin = (TextView) findViewById(R.id.title_pin);

        // A non-empty stored value means a PIN exists, so the two-step change flow is used; a
        // missing value falls back to "" and selects first-time setup.
        if (sharedPreferences.getString(getString(R.string.USER_PIN_CODE), "").length() > 0) { //tiene pin

            config = false;

        } else { //configuración

            config = true;

        }

        pinCode = "";
        actualPinCode = "";

        closeWindow.setOnClickListener(this);
        deleteNum.setOnClickListener(this);
        num1.setOnClickListener(this);
        num2.setOnClickListener(this);
        num3.setOnClickListener(this);
        num4.setOnClickListener(this);
        num5.setOnClickListener(this);
        num6.setOnClickListener(this);
        num7.setOnClickListener(this);
        num8.setOnClickListener(this);
        num9.setOnClickListener(this);
        num0.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.num_1:
                pinCode = pinCode + "1";
                checkLengthPin();
                break;
            case R.id.num_2:
                pinCode = pinCode + "2";
                checkLengthPin();
                break;
            case R.id.num_3:
                pinCode = pinCode + "3";
                checkLengthPin();
                break;
            case R.id.num_4:
                pinCode = pinCode + "4";
                checkLengthPin();
                break;
            case R.id.num_5:
                pinCode = pinCode + "5";
                checkLengthPin();
                break;
            case R.id.num_6:
                pinCode = pinCode + "6";
                checkLengthPin();
                break;
            case R.id.num_7:
                pinCode = pinCode + "7";
                checkLengthPin();
                break;
            case R.id.num_8:
                pinCode = pinCode + "8";
                checkLengthPin();
                break;
            case R.id.num_9:
                pinCode = pinCode + "9";
                checkLengthPin();
                break;
            case R.id.num_0:
                pinCode = pinCode + "0";
                checkLengthPin();
                break;
            case R.id.close_window:
                finish();
                break;
            case R.id.delete_num:

                // Delete on an empty entry is ignored, so the substring never gets a negative end;
                // after removing a digit the circles are repainted.
                if (pinCode.length() > 0) {
                    pinCode = pinCode.substring(0,pinCode.length()-1);
                    checkLengthPin();
                }

                break;

        }
    }

    /**
     * Paints the four circles from pinCode's length, filled for each digit entered and outlined
     * for the rest, and at four digits either saves or moves to the confirmation step.
     */
    private void checkLengthPin() {

        if (pinCode.length() == 4) {
            code1.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
            code2.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
            code3.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
            code4.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));

            if (config) {

                sharedPreferencesEdit.putString(getString(R.string.USER_PIN_CODE), pinCode).apply();
                setResult(RESULT_OK, getIntent());
                finish();

            } else {

                // First entry: keep it in actualPinCode, clear pinCode and call this method again
                // so the circles repaint empty before the confirmation entry.
                if (!validation1) {
                    validation1 = true;
                    actualPinCode = pinCode;

                    pinCode = "";
                    checkLengthPin();

                } else if (!validation2) {

                    // Example: first entry 1234, second 1243 gives a mismatch, so pinCode is
                    // cleared and a toast shown; validation1 stays true, so the next four digits
                    // are again compared against 1234.
                    if (pinCode.equals(actualPinCode)) {

                        validation2 = true;
                        sharedPreferencesEdit.putString(getString(R.string.USER_PIN_CODE), pinCode).apply();
                        setResult(RESULT_OK, getIntent());
                        finish();

                    } else {
                        validation2 = false;
                        pinCode = "";
                        checkLengthPin();
                        Toast.makeText(this, "Los PIN no coinciden", Toast.LENGTH_SHORT).show();
                    }

                }
                // Runs after the nested repaint; once validation1 is set the titles switch to the
                // confirmation prompt.
                checkTitleEnter();
            }
        }
        // After a save or reset the length is 4 or 0, so at most one of the following branches
        // repaints; the 0 branch repeats what the nested call already painted.
        if (pinCode.length() == 3) {
            code1.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
            code2.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
            code3.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
            code4.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_border_red));
        }
        if (pinCode.length() == 2) {
            code1.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
            code2.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
            code3.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_border_red));
            code4.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_border_red));
        }
        if (pinCode.length() == 1) {
            code1.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
            code2.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_border_red));
            code3.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_border_red));
            code4.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_border_red));
        }

        if (pinCode.length() == 0) {
            code1.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_border_red));
            code2.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_border_red));
            code3.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_border_red));
            code4.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_border_red));
        }
    }

    /**
     * Changes the titles only while a step is pending; once validation2 is set they are left as
     * they are, since the activity is finishing.
     */
    private void checkTitleEnter() {

        if (!validation1) {
            titlePin.setText("Ingresa tu PIN");
            titleEnter.setText("Ingresa el PIN que usaras de ahora en adelante.");
        } else if (!validation2) {
            titlePin.setText("Confirma tu PIN");
            titleEnter.setText("Confirma tu PIN");
        }
    }


}
