package me.tordatix.speakon;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Asks for the stored PIN on ChangePINActivity's keypad. RESULT_OK once the four digits match.
 */
public class PinToOpenActivity extends AppCompatActivity implements View.OnClickListener {

    static final int[] NUMS = {R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4,
            R.id.num_5, R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9};
    View[] codes;
    String pinCode = "";
    String storedPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);
        getSupportActionBar().hide();

        storedPin = getSharedPreferences(getString(R.string.SPEAKON_PREFERENCES), MODE_PRIVATE)
                .getString(getString(R.string.USER_PIN_CODE), "");
        codes = new View[]{findViewById(R.id.code_1), findViewById(R.id.code_2),
                findViewById(R.id.code_3), findViewById(R.id.code_4)};
        ((TextView) findViewById(R.id.title_pin)).setText(R.string.pin_enter);
        ((TextView) findViewById(R.id.title_enter)).setText(R.string.pin_enter_text);

        // Each digit key carries its digit as its tag.
        for (int i = 0; i < NUMS.length; i++) {
            View num = findViewById(NUMS[i]);
            num.setTag(String.valueOf(i));
            num.setOnClickListener(this);
        }
        findViewById(R.id.close_window).setOnClickListener(this);
        findViewById(R.id.delete_num).setOnClickListener(this);
        showDots();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_window) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (v.getId() == R.id.delete_num) {
            if (pinCode.length() > 0) {
                pinCode = pinCode.substring(0, pinCode.length() - 1);
            }
        } else if (pinCode.length() < 4) {
            pinCode = pinCode + v.getTag();
        }
        showDots();

        if (pinCode.length() == 4) {
            if (pinCode.equals(storedPin)) {
                setResult(RESULT_OK);
                finish();
            } else {
                pinCode = "";
                showDots();
                Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // One filled dot per digit typed.
    private void showDots() {
        for (int i = 0; i < codes.length; i++) {
            codes[i].setBackgroundResource(i < pinCode.length() ? R.drawable.circle_red : R.drawable.circle_border_red);
        }
    }
}
